/**
 * An integer point. Court points hold (z * 64, x * 64), so getCourtZ reads x and getCourtX reads y;
 * Courier alone builds (x * 64, z * 64) and reads tileX and tileY.
 */
public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int screenX() {
        return x;
    }

    public final int screenY() {
        return y;
    }

    public final int tileX() {
        return x;
    }

    public final int tileY() {
        return y;
    }

    public final int getCourtZ() {
        return x;
    }

    public final int getCourtX() {
        return y;
    }
}
