/*
 * Compares MathUtil's fixed-point trigonometry, root, power, parsing and formatting with double
 * arithmetic, and checks Courier's private launchSpeed against the range formula. fixed and real
 * convert at the scale 2^24.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class MathUtilTest {
    private static final double ONE = 16777216.0;

    private static double real(long fixed) {
        return fixed / ONE;
    }

    private static long fixed(double value) {
        // Truncates toward zero: 0.7 × 2^24 = 11744051.2 gives 11744051.
        return (long) (value * ONE);
    }

    @Test
    public void trigonometryOnKnownAngles() {
        assertEquals(0.5, real(MathUtil.sinFixed(fixed(Math.PI / 6))), 1e-5);
        assertEquals(-1.0, real(MathUtil.sinFixed(fixed(3 * Math.PI / 2))), 1e-5);
        assertEquals(0.5, real(MathUtil.cosFixed(fixed(Math.PI / 3))), 1e-5);
        assertEquals(-1.0, real(MathUtil.cosFixed(MathUtil.PI)), 1e-5);
        assertEquals(Math.PI / 3, real(MathUtil.acos(fixed(0.5))), 1e-5);
        // acos(−1) is held to a looser 1e-3.
        assertEquals(Math.PI, real(MathUtil.acos(fixed(-1.0))), 1e-3);
    }

    @Test
    public void rootPowerAndText() {
        assertEquals(Math.sqrt(2), real(MathUtil.sqrt(fixed(2.0))), 1e-6);
        // A negative argument to sqrt must give 0.
        assertEquals(0, MathUtil.sqrt(fixed(-4.0)));
        assertEquals(9.0, real(MathUtil.pow(fixed(3.0), fixed(2.0))), 1e-6);
        // A negative base with exponent 2 must still give 9.
        assertEquals(9.0, real(MathUtil.pow(fixed(-3.0), fixed(2.0))), 1e-6);
        assertEquals(11744051L, MathUtil.parseFixed("0.7"));
        assertEquals(-12.75, real(MathUtil.parseFixed("-12.75")), 1e-9);
        assertEquals("-12.75", MathUtil.format(MathUtil.parseFixed("-12.75"), 2));
    }

    /** Courier.launchSpeed gives the launch speed that carries the ball d metres: sqrt(g d / sin 2a). */
    @Test
    public void launchSpeedForARange() throws Exception {
        // Unsafe.allocateInstance builds a Courier without running any constructor, so its fields
        // keep their defaults. setAccessible opens the private launchSpeed.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object courier = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Courier.class);
        Method launchSpeed = Courier.class.getDeclaredMethod("launchSpeed", long.class, long.class);
        launchSpeed.setAccessible(true);
        for (int angle : new int[] {35, 60, 85}) {
            // The angle goes in as whole degrees through toFixed. For 35°: sin 70° ≈ 0.9397, and
            // sqrt(39.24 / 0.9397) ≈ 6.462.
            long speed = (Long) launchSpeed.invoke(courier, fixed(4.0), MathUtil.toFixed(angle));
            double expected = Math.sqrt(9.81 * 4.0 / Math.sin(Math.toRadians(2 * angle)));
            assertEquals(expected, real(speed), 1e-3);
        }
    }
}
