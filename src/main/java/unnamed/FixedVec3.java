/*
 * Three-component vector of long values in 20-bit fixed point, where 1 << 20 stands for 1.0, with
 * arithmetic that changes the receiver in place. The methods that multiply (scale, dot and cross)
 * and normalize shift by 20 to stay in that scale. Two static scratch vectors are shared by every
 * instance: distance writes into one, and cross returns the other, so a cross result is
 * overwritten by the next cross call on any vector.
 */
package unnamed;

public final class FixedVec3 {
    public long x;
    public long y;
    public long z;
    /**
     * Temporary for distance, shared by all instances; it holds nothing meaningful between calls.
     */
    private static FixedVec3 scratch;
    private static FixedVec3 crossResult;

    static {
        new FixedVector();
        scratch = new FixedVec3();
        crossResult = new FixedVec3();
    }

    public FixedVec3() {
    }

    public FixedVec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public FixedVec3(FixedVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void copyFrom(FixedVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Rescales the vector to unit length in the 20-bit scale, so each component becomes component
     * * 2^20 / length, and a component equal to the length ends up as 1 << 20. A zero-length
     * vector is left unchanged, which also avoids dividing by zero.
     */
    public final void normalize() {
        long length;
        if ((length = this.length()) != 0L) {
            long largestXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
            long largest = largestXZ > Math.abs(this.y) ? largestXZ : Math.abs(this.y);

            long newX;
            long newZ;
            long newY;
            // Large components are divided by a reduced length to avoid overflowing the shift
            if (largest > 8796093022208L) {
                // Shifting the length right by 20, instead of shifting the components left, keeps
                // the same ratio but loses precision in the low bits.
                newX = this.x / (length >> 20);
                newZ = this.z / (length >> 20);
                newY = this.y / (length >> 20);
                this.x = newX;
                this.z = newZ;
                this.y = newY;
            } else {
                newX = this.x << 20;
                newZ = this.z << 20;
                newY = this.y << 20;
                this.x = newX / length;
                this.z = newZ / length;
                this.y = newY / length;
            }
        }

    }

    /**
     * Divides every component by the same divisor before squaring so the squares stay smaller,
     * then multiplies the root back. For example, a component sum of 3 * 2^31 gives divisor 4,
     * while any sum below 2^31 gives divisor 1 and no scaling.
     */
    private long length() {
        long sum;
        if ((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)) > -2147483648L) {
            long divisor = (sum >> 31) + 1L;
            long scaledX = this.x / divisor;
            long scaledZ = this.z / divisor;
            long scaledY = this.y / divisor;
            long root = MathUtil.sqrt(scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY);
            return root * divisor;
        } else {
            return MathUtil.sqrt(this.x * this.x + this.z * this.z + this.y * this.y);
        }
    }

    public final long distance(FixedVec3 other) {
        // Works in the shared scratch vector, so neither this vector nor other is modified.
        scratch.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return scratch.length();
    }

    /**
     * The factor is also in fixed point: with x = 2 << 20 and factor = 1 << 19 (0.5), the product
     * 2^40 shifted right by 20 gives 1 << 20, that is 1.0.
     */
    public final void scale(long factor) {
        if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(factor) > -2147483648L) {
            this.x = MathUtil.multiplyFixed(this.x, factor);
            this.y = MathUtil.multiplyFixed(this.y, factor);
            this.z = MathUtil.multiplyFixed(this.z, factor);
        } else {
            this.x *= factor;
            this.y *= factor;
            this.z *= factor;
            this.x >>= 20;
            this.y >>= 20;
            this.z >>= 20;
        }

    }

    public final long dot(FixedVec3 other) {
        long result;
        if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z) > -2147483648L) {
            result = MathUtil.multiplyFixed(this.x, other.x) + MathUtil.multiplyFixed(this.y, other.y) + MathUtil.multiplyFixed(this.z, other.z);
        } else {
            // The shift applies once to the sum of the products, because addition binds tighter
            // than >> in Java.
            result = this.x * other.x + this.y * other.y + this.z * other.z >> 20;
        }

        return result;
    }

    public final void add(FixedVec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public final void subtract(FixedVec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    public final FixedVec3 cross(FixedVec3 other) {
        if (Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z) > -2147483648L) {
            long crossX = MathUtil.multiplyFixed(this.y, other.z) - MathUtil.multiplyFixed(this.z, other.y);
            long crossY = MathUtil.multiplyFixed(this.z, other.x) - MathUtil.multiplyFixed(this.x, other.z);
            long crossZ = MathUtil.multiplyFixed(this.x, other.y) - MathUtil.multiplyFixed(this.y, other.x);
            crossResult.set(crossX, crossY, crossZ);
        } else {
            long crossX = this.y * other.z - this.z * other.y >> 20;
            long crossY = this.z * other.x - this.x * other.z >> 20;
            long crossZ = this.x * other.y - this.y * other.x >> 20;
            crossResult.set(crossX, crossY, crossZ);
        }

        return crossResult;
    }
}
