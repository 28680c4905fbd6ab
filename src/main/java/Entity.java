import javax.microedition.lcdui.Graphics;

public interface Entity
{
	/**
	 * Ball always returns false and leaves setPosition2 and setTarget empty.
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
	setPosition2(Point point);

	/**
	 * @param point
	 */
	public void 
	setTarget(Point point);
}
