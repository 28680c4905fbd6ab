import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Name-keyed image cache shared by all callers. initCache must run before any other method,
 * because the cache Vector is only created there.
 */
public final class ImageCache {
	public Image image;
	
	public String name;
	
	private static Vector cache;
	
	private ImageCache(String name, int width, int height, Image image) {
		this.name = name;
		this.image = image;
	}
	
	public final static void initCache() {
		cache = new Vector();
	}
	
	public final static void clearCache() {
		cache.removeAllElements();
	}
	
	/**
	 * Linear search on exact name match. Returns null when the name was never loaded.
	 */
	public final static ImageCache find(String imageName) {
		for (Enumeration e = cache.elements() ; e.hasMoreElements() ; ) {
			ImageCache obj = (ImageCache) e.nextElement();
			
			if (obj.name.compareTo(imageName) == 0) {
				return  obj;
			}
		}
		
		return null;
	}
	
	/**
	 * The first request reads "/<name>.png" from the resources and caches it. Later requests
	 * return that same Image. The stream is read the way Main.loadStrings reads its file:
	 * MicroEmulator's createImage(String) finds nothing until the MIDlet is current, and the
	 * first load runs on a thread that the MIDlet's constructor starts.
	 */
	public final static Image loadImage(String imageName) {
		ImageCache obj = find(imageName);
		
		if (obj == null) {
			try {
				final Image image = Image.createImage(imageName.getClass().getResourceAsStream("/" + imageName + ".png"));
				obj = new ImageCache(imageName, image.getWidth(), image.getHeight(), image);
				
				cache.addElement(obj);
			}
			catch (Exception e) {
				System.out.println("Error loading image GameImage :: createImage(String) " + imageName);
			}
		}
		
		return obj.image;
	}
	
	public final static void drawImage(Graphics g, String imageName, int x, int y) {
		g.drawImage(loadImage(imageName), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
}
