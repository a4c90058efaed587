/*
 * Fixed-point trigonometry, square roots and random integers. sin folds any angle into [-pi/2,
 * pi/2] and sums a Taylor series, and cos and tan are built on sin. atan2 picks whichever of y/x
 * or x/y is at most 1 and passes it to the private atan series. The only shared state is a static
 * Random used by the random methods.
 */
package unnamed;

import java.util.Random;

// Fixed-point maths: values carry 20 fractional bits (1 << 20 is 1.0), angles are radians << 20.
public final class MathUtil {
    private static final long ONE = 1L << 20;
    private static final long PI = 3294199L;
    private static final long HALF_PI = PI >> 1;
    private static final long QUARTER_PI = PI >> 2;
    private static final long TAN_EIGHTH_PI = 434334L;
    private static Random random = new Random();

    // (a * b) >> 20 without overflowing the 64-bit product.
    public static long multiplyFixed(long a, long b) {
        // Splits a into its integer part and its 20 fractional bits and multiplies each by b
        // separately; e.g. a = 3 << 20 gives 3 * b + 0.
        return (a >> 20) * b + (((a & 0xFFFFF) * b) >> 20);
    }

    // Integer square root (floor); of a sum of squares of fixed values it is a fixed value.
    public static long sqrt(long value) {
        if (value <= 0L) {
            return 0L;
        }
        long root = 0L;
        // Start from the largest power of four not above value.
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        // Each round settles one bit of the root; e.g. value 16 subtracts bit 16 to make root 16,
        // then halves twice to give 4.
        while (bit != 0L) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static long sin(long angle) {
        // The remainder keeps the sign of angle, so one more full turn may be needed to land in
        // [-PI, PI].
        angle %= PI << 1;
        if (angle > PI) {
            angle -= PI << 1;
        } else if (angle < -PI) {
            angle += PI << 1;
        }
        // Reflect with sin(pi - x) = sin x so the series only sees |angle| <= pi/2.
        if (angle > HALF_PI) {
            angle = PI - angle;
        } else if (angle < -HALF_PI) {
            angle = -PI - angle;
        }
        // Taylor series on [-pi/2, pi/2]
        long square = multiplyFixed(angle, angle);
        long term = angle;
        long sum = angle;
        // Each term is the last times -x^2/(n(n+1)), e.g. n = 2 turns x into -x^3/6, ending at
        // x^13/13!.
        for (int n = 2; n <= 12; n += 2) {
            term = -multiplyFixed(term, square) / (n * (n + 1));
            sum += term;
        }
        return sum;
    }

    public static long cos(long angle) {
        return sin(angle + HALF_PI);
    }

    public static long sinFixed(long angle) {
        return sin(angle);
    }

    public static long cosFixed(long angle) {
        return cos(angle);
    }

    public static long tan(long angle) {
        long cos = cos(angle);
        // A zero cosine yields Long.MAX_VALUE instead of dividing by zero.
        if (cos == 0L) {
            return Long.MAX_VALUE;
        }
        return (sin(angle) << 20) / cos;
    }

    // Angle of (x, y) in (-pi, pi].
    public static long atan2(long y, long x) {
        if (x == 0L && y == 0L) {
            return 0L;
        }
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        // For steep vectors atan(y/x) = pi/2 - atan(x/y), which keeps the ratio within atan's [0,
        // 1].
        long angle = ay <= ax ? atan((ay << 20) / ax) : HALF_PI - atan((ax << 20) / ay);
        if (x < 0L) {
            angle = PI - angle;
        }
        return y < 0L ? -angle : angle;
    }

    // atan of a ratio in [0, 1]
    private static long atan(long ratio) {
        long base = 0L;
        // Above tan(pi/8), atan r = pi/4 + atan((r-1)/(r+1)) gives a small ratio the series
        // handles better; r = 1 maps to 0, giving pi/4.
        if (ratio > TAN_EIGHTH_PI) {
            base = QUARTER_PI;
            ratio = ((ratio - ONE) << 20) / (ratio + ONE);
        }
        long square = multiplyFixed(ratio, ratio);
        long power = ratio;
        long sum = ratio;
        for (int n = 3; n <= 17; n += 2) {
            power = -multiplyFixed(power, square);
            sum += power / n;
        }
        return base + sum;
    }

    // A random value in 0..max, both ends included.
    public static int randomInt(int max) {
        return randomInRange(0, max);
    }

    public static int randomIndex(int max) {
        return randomInRange(0, max);
    }

    public static int randomInRange(int low, int high) {
        // Math.abs folds negative remainders, so results run from low to high inclusive.
        return Math.abs(random.nextInt() % (1 + high - low)) + low;
    }
}
