/*
 * Two-dimensional vector arithmetic on 64-bit fixed-point components. add, subtract, scale,
 * normalize and setLength change the receiver in place, while length, dot and cross return
 * fixed-point scalars. Products go through MathUtil.multiplyFixed or are formed as full 64-bit
 * products shifted right by 20.
 */
package unnamed;

public final class FixedVector {

    public long fixedX = 0; // Fixed point, 20 fractional bits
    public long fixedY = 0; // Fixed point, 20 fractional bits

    /**
     * One instance is shared by every FixedVector, and perpendicular overwrites and returns it, so
     * callers must copy the result before the next call.
     */
    private static FixedVector scratch = new FixedVector();

    public FixedVector() {
    }

    public FixedVector(long fixedX, long fixedY) {
        this.fixedX = fixedX;
        this.fixedY = fixedY;
    }

    public FixedVector(FixedVector other) {
        this.fixedY = other.fixedY;
        this.fixedX = other.fixedX;
    }

    public final void set(long x, long y) {
        fixedX = x;
        fixedY = y;
    }

    public final void copyFrom(FixedVector other) {
        fixedX = other.fixedX;
        fixedY = other.fixedY;
    }

    public final void add(FixedVector other) {
        fixedX += other.fixedX;
        fixedY += other.fixedY;
    }

    public final void subtract(FixedVector other) {
        fixedX -= other.fixedX;
        fixedY -= other.fixedY;
    }

    // Components are divided down before squaring so the sum cannot overflow.
    public final long length() {
        if (Math.abs(fixedX) + Math.abs(fixedY) > Integer.MIN_VALUE) {
            // The divisor is (|x| + |y|) >> 31, plus one. A sum of 2^32 divides each component by
            // 3, and the root is then multiplied by 3 again.
            long scaled1 = fixedX / (((Math.abs(fixedX) + Math.abs(fixedY)) >> 31) + 1);
            long scaled2 = fixedY / (((Math.abs(fixedX) + Math.abs(fixedY)) >> 31) + 1);
            return MathUtil.sqrt(scaled1 * scaled1 + scaled2 * scaled2) * (((Math.abs(fixedX) + Math.abs(fixedY)) >> 31) + 1);
        }
        return MathUtil.sqrt(fixedX * fixedX + fixedY * fixedY);
    }

    public final long dot(FixedVector other) {
        if (Math.abs(fixedX) + Math.abs(fixedY) + Math.abs(other.fixedX) + Math.abs(other.fixedY) > Integer.MIN_VALUE) {
            return MathUtil.multiplyFixed(fixedX, other.fixedX) + MathUtil.multiplyFixed(fixedY, other.fixedY);
        }
        // Each product carries 40 fractional bits, so shifting by 20 brings the sum back to the
        // 20-bit format.
        return (fixedX * other.fixedX + fixedY * other.fixedY) >> 20;
    }

    public final long cross(FixedVector other) {

        if (Math.abs(fixedX) + Math.abs(fixedY) + Math.abs(other.fixedX) + Math.abs(other.fixedY) > Integer.MIN_VALUE) {
            return MathUtil.multiplyFixed(fixedY, other.fixedX) - MathUtil.multiplyFixed(fixedX, other.fixedY);
        }
        // The sign is y·ox minus x·oy, which is the negation of the usual x·oy minus y·ox.
        return (other.fixedX * fixedY - other.fixedY * fixedX) >> 20;
    }

    public final void normalize() {
        long length = length();
        if (length != 0) {
            long highest = Math.abs(fixedX) > Math.abs(fixedY) ? Math.abs(fixedX) : Math.abs(fixedY);
            // Above 2^43, a 20-bit left shift would leave the long range, so the length is shifted
            // down instead of the components being shifted up.
            if (highest > 0x80000000000L) {
                long x = fixedX;
                long y = fixedY;
                fixedX = x / (length >> 20);
                fixedY = y / (length >> 20);
            } else {
                long x = fixedX << 20;
                long y = fixedY << 20;
                // With x = 3<<20 and length 5<<20, (3<<40) / (5<<20) gives 629145, about 0.6 in
                // fixed point.
                fixedX = x / length;
                fixedY = y / length;
            }

        }
    }

    public final void setLength(long newLength) {
        long length = length();
        if (length != 0) {
            // This is the ratio of target length to current length in fixed point. A length of
            // 2<<20 and a newLength of 1<<20 give 1<<19, which halves each component.
            long adjustmentFactor = (newLength << 20) / length;
            fixedX *= adjustmentFactor;
            fixedX >>= 20;
            fixedY *= adjustmentFactor;
            fixedY >>= 20;
        }
    }

    public final void scale(long factor) {
        if (Math.abs(fixedX) + Math.abs(fixedY) + Math.abs(factor) > Integer.MIN_VALUE) {
            fixedX = MathUtil.multiplyFixed(fixedX, factor);
            fixedY = MathUtil.multiplyFixed(fixedY, factor);
        } else {
            fixedX *= factor;
            fixedX >>= 20;
            fixedY *= factor;
            fixedY >>= 20;
        }
    }

    public final FixedVector perpendicular() {
        // A quarter turn that maps (x, y) to (y, -x).
        scratch.set(fixedY, -fixedX);
        return scratch;
    }
}
