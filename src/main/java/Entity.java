import javax.microedition.lcdui.Graphics;

public interface Entity
{
	/**
	 * Ball always returns false and leaves moveTo and placeAt empty.
	 */
	public boolean  
	step();

	/**
	 * @param graphics
	 */
	public void 
	render(Graphics graphics);

	public void 
	checkCollision();

	public Point 
	getPosition();
	
	/**
	 * @param point
	 */
	public void 
	moveTo(Point point);

	/**
	 * @param point
	 */
	public void 
	placeAt(Point point);
}
