/**
 * Mutable: translate changes the coordinates in place, so take copy() before changing a point that
 * other objects still hold.
 */
public final class Point3
    extends Vector3
{
	/** 
	 * Creates a new instance of Point3 
	 */
	public Point3(long x, long y, long z) 
	{
		super(x, y, z);
	}

	/**
	 * Creates a new instance of Point3 
	 */
	public Point3(long x, long z) 
	{
		super(x, z);
    }

    /**
	 * Creates a new instance of Point3
	 */
	public Point3(String x, String y, String z) 
	{
		super(MathUtil.parseFixed(x), MathUtil.parseFixed(y), MathUtil.parseFixed(z));
    }    

	/**
	 * @return a copy of this point
	 */
	public final Point3 
	copy()	
	{
		// A new object, so translating either point leaves the other alone.
		return new Point3(this.x, this.y, this.z);
	}

	/**
	 * @param point the point to compare with
	 */
	public final boolean 
	sameAs(Point3 point) 
	{
		// Exact match on all three coordinates, with no tolerance.
		if (point.x == this.x && 
			point.y == this.y &&
            point.z == this.z
		)
        {
			return true;
        }
		else {
			return false;
        }
	}

	/**
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public final void 
	translate(long dx, long dy, long dz) 
	{
		this.x += dx;
        this.y += dy;
        this.z += dz;
	}

	public final String 
	toString()
	{
		return new StringBuffer("P(")
			.append(MathUtil.format(x, 2))
			.append(", ")
			.append(MathUtil.format(y, 2))
			.append(", ")
			.append(MathUtil.format(z, 2))
			.append(")")
			.toString(); 
	}
}
