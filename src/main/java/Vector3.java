/**
 * Three fixed-point coordinates: x and z span the court, y is the height.
 */
public class Vector3 {
    public long x;
    public long y;
    public long z;

    public Vector3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(long x, long z) {
        this(x, 0L, z);
    }
}
