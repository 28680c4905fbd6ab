/**
 * Fixed-point arithmetic in long with 24 fraction bits (1.0 is 16777216), for devices without
 * floating point. Angles given to the trigonometric calls are radians.
 */
public final class MathUtil {
    private static final long ONE = 16777216L;

    public static final long PI = 52707179L;

    private static final long HALF_PI = PI / 2;

    private static final long TWO_PI = PI * 2;

    public static final long toFixed(int value) {
        return (long) value << 24;
    }

    public static final int toInt(long value) {
        return (int) (value >> 24);
    }

    /**
     * Reads decimal text such as "-12.75"; digits past the point are cut, not rounded.
     */
    public static final long parseFixed(String text) {
        boolean negative = text.startsWith("-");
        int point = text.indexOf('.');
        String whole = text.substring(negative ? 1 : 0, point == -1 ? text.length() : point);
        long result = whole.length() == 0 ? 0 : toFixed(Integer.parseInt(whole));
        if (point != -1) {
            long fraction = 0;
            long scale = 1;
            for (int i = point + 1; i < text.length(); i++) {
                fraction = fraction * 10 + (text.charAt(i) - '0');
                scale *= 10;
            }
            result += fraction * ONE / scale;
        }
        return negative ? -result : result;
    }

    /**
     * Decimal text with the given number of digits after the point, cut, not rounded.
     */
    public static final String format(long value, int digits) {
        long magnitude = abs(value);
        long scale = 1;
        for (int i = 0; i < digits; i++) {
            scale *= 10;
        }
        StringBuffer fraction = new StringBuffer(String.valueOf(((magnitude & (ONE - 1)) * scale) >> 24));
        while (fraction.length() < digits) {
            fraction.insert(0, '0');
        }
        return (value < 0 ? "-" : "") + (magnitude >> 24) + (digits > 0 ? "." + fraction : "");
    }

    public static final long mul(long a, long b) {
        return (a * b) >> 24;
    }

    public static final long div(long a, long b) {
        return (a << 24) / b;
    }

    /**
     * Square root; negative values give 0.
     */
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long n = value << 24;
        long x = n;
        long y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return x;
    }

    public static final long sinFixed(long angle) {
        long x = angle % TWO_PI;
        if (x > PI) {
            x -= TWO_PI;
        } else if (x < -PI) {
            x += TWO_PI;
        }
        if (x > HALF_PI) {
            x = PI - x;
        } else if (x < -HALF_PI) {
            x = -PI - x;
        }
        // Taylor series to the thirteenth power, enough for 24 bits on -pi/2..pi/2.
        long term = x;
        long sum = x;
        for (int n = 1; n <= 6; n++) {
            term = -mul(mul(term, x), x) / ((2 * n) * (2 * n + 1));
            sum += term;
        }
        return sum;
    }

    public static final long cosFixed(long angle) {
        return sinFixed(angle + HALF_PI);
    }

    /**
     * Arc cosine in radians, 0 to pi, found by halving on the falling cosine.
     */
    public static final long acos(long value) {
        long low = 0;
        long high = PI;
        while (high - low > 1) {
            long middle = (low + high) / 2;
            if (cosFixed(middle) > value) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * base to the power exponent, for whole exponents.
     */
    public static final long pow(long base, long exponent) {
        long result = ONE;
        for (int i = toInt(exponent); i > 0; i--) {
            result = mul(result, base);
        }
        return result;
    }

    public static final long sumFixed(long a, long b) {
        return a + b;
    }

    public static final long abs(long value) {
        return value < 0 ? -value : value;
    }

    public static final long max(long a, long b) {
        return a > b ? a : b;
    }

    public static final long min(long a, long b) {
        return a < b ? a : b;
    }
}
