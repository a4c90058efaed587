/*
 * Holds a 3x4 affine transform in fixed point, where 1.0 is 1 << 20. Callers combine transforms
 * with multiply and then apply the result to vectors, either in place or from one array into
 * another. Each product of two fixed-point values is shifted right by 20 to stay in that scale, so
 * the summed products must fit in a long.
 */
package unnamed;

/**
 * Матрица 3x4 в фиксированной точке (1.0 = 1 << 20).
 */
public final class Matrix3D {
    public long m00 = 1048576L;
    public long m01;
    public long m02;
    public long m03;
    public long m10;
    public long m11 = 1048576L;
    public long m12;
    public long m13;
    public long m20;
    public long m21;
    public long m22 = 1048576L;
    public long m23;

    static {
        // Creating these instances makes sure FixedVec3 is initialized when this class loads.
        new FixedVec3();
        new Matrix3D();
    }

    public final void copyFrom(Matrix3D other) {
        m00 = other.m00;
        m01 = other.m01;
        m02 = other.m02;
        m03 = other.m03;
        m10 = other.m10;
        m11 = other.m11;
        m12 = other.m12;
        m13 = other.m13;
        m20 = other.m20;
        m21 = other.m21;
        m22 = other.m22;
        m23 = other.m23;
    }

    public final void multiply(Matrix3D other) {
        // Replaces this with other × this, so the result applies this transform first and other
        // second. All twelve values go into locals before any field is written, because each row
        // reads every original column. Example: if this translates by m03 = 2 << 20 and other
        // scales by m00 = 2 << 20, then a03 = ((2 << 20) * (2 << 20)) >> 20 = 4 << 20.
        long a00 = other.m00 * m00 + other.m01 * m10 + other.m02 * m20 >> 20;
        long a01 = other.m00 * m01 + other.m01 * m11 + other.m02 * m21 >> 20;
        long a02 = other.m00 * m02 + other.m01 * m12 + other.m02 * m22 >> 20;
        long a03 = other.m00 * m03 + other.m01 * m13 + other.m02 * m23 >> 20;
        // Other's translation is already in fixed-point scale, so it is added without a shift.
        a03 += other.m03;
        long a10 = other.m10 * m00 + other.m11 * m10 + other.m12 * m20 >> 20;
        long a11 = other.m10 * m01 + other.m11 * m11 + other.m12 * m21 >> 20;
        long a12 = other.m10 * m02 + other.m11 * m12 + other.m12 * m22 >> 20;
        long a13 = other.m10 * m03 + other.m11 * m13 + other.m12 * m23 >> 20;
        a13 += other.m13;
        long a20 = other.m20 * m00 + other.m21 * m10 + other.m22 * m20 >> 20;
        long a21 = other.m20 * m01 + other.m21 * m11 + other.m22 * m21 >> 20;
        long a22 = other.m20 * m02 + other.m21 * m12 + other.m22 * m22 >> 20;
        long a23 = other.m20 * m03 + other.m21 * m13 + other.m22 * m23 >> 20;
        a23 += other.m23;
        m00 = a00;
        m01 = a01;
        m02 = a02;
        m03 = a03;
        m10 = a10;
        m11 = a11;
        m12 = a12;
        m13 = a13;
        m20 = a20;
        m21 = a21;
        m22 = a22;
        m23 = a23;
    }

    public final void setIdentity() {
        this.m00 = 1048576L;
        this.m01 = 0L;
        this.m02 = 0L;
        this.m03 = 0L;
        this.m10 = 0L;
        this.m11 = 1048576L;
        this.m12 = 0L;
        this.m13 = 0L;
        this.m20 = 0L;
        this.m21 = 0L;
        this.m22 = 1048576L;
        this.m23 = 0L;
    }

    // Поворот учитывается только в плоскости XZ, Y лишь сдвигается
    public final void transform(FixedVec3[] vectors, FixedVec3[] results, int len) {
        // Walks from index len - 1 down to 0, so both arrays need at least len elements. Results
        // may be the same array as vectors, because each entry is read before it is written.
        int len1 = len - 1;
        while (len1 >= 0) {
            long vx = vectors[len1].x;
            long vy = vectors[len1].y;
            long vz = vectors[len1].z;
            // Only m00, m02, m20 and m22 rotate. For example, vx = 1 << 20 and vz = 0, with m00 =
            // 1 << 20 and m03 = 5, gives x = (1 << 20) + 5.
            results[len1].x = ((vx * m00 + vz * m02) >> 20) + m03;
            results[len1].y = vy + m13;
            results[len1].z = ((vx * m20 + vz * m22) >> 20) + m23;
            len1--;
        }
    }

    public final void transform(FixedVec3 vector) {
        // The copies are needed because x is overwritten before z is computed from the old vx.
        long vx = vector.x;
        long vy = vector.y;
        long vz = vector.z;
        vector.x = ((vx * m00 + vz * m02) >> 20) + m03;
        vector.y = vy + m13;
        vector.z = ((vx * m20 + vz * m22) >> 20) + m23;
    }

    public final String toString() {
        // Prints the raw fixed-point values, with a ';' between rows.
        return "[" + m00 + "," + m01 + "," + m02 + "," + m03 + ";" + m10 + "," + m11 + "," + m12 + "," + m13 + ";" + m20 + "," + m21 + "," + m22 + "," + m23 + "]";
    }
}
