/*
 * Small 4x4 float-matrix helpers in column-major order, used to build identity matrices and to
 * rotate a matrix in place. rotate builds an axis-angle rotation into the first half of the shared
 * static scratch buffer, multiplies the target by it into the second half, and copies the product
 * back. It holds the scratch lock throughout, so concurrent callers cannot interleave their
 * writes. The matrix methods expect 16 floats available from the given offset.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation;

class MatrixUtil {
    // Temporary buffer to hold 2 matrices for internal use
    private static final float[] scratch = new float[32];

    /**
     * Euclidean length of (x, y, z); for example (3, 4, 0) gives 5.
     */
    private static float length(float x, float y, float z){
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Zeroes 16 entries from offset, then writes 1 at steps of 5 (indices 0, 5, 10, 15), which
     * form the diagonal of a 4-column layout.
     */
    public static void setIdentity(float[] m, int offset) {
        for (int i = 0; i < 16; i++) {
            m[offset + i] = 0;
        }
        for (int i = 0; i < 16; i += 5) {
            m[offset + i] = 1.0f;
        }
    }

    // Rotates m in place by angle a (degrees) around the axis (x, y, z)
    public static void rotate(float[] m, int offset,
                              float a, float x, float y, float z) {
        // Every caller shares the static scratch array, so without this lock two rotations could
        // overwrite each other's intermediate matrices.
        synchronized(scratch) {
            // The product is m × R, so R is applied on the right, in m's own frame. Writing the
            // product to scratch[16..31] instead of m keeps multiply's no-overlap rule.
            buildRotation(scratch, 0, a, x, y, z);
            multiply(scratch, 16, m, offset, scratch, 0);
            System.arraycopy(scratch, 16, m, offset, 16);
        }
    }

    /**
     * result = lhs × rhs in column-major order. result must not overlap lhs or rhs, because inputs
     * are still read after earlier outputs are written.
     */
    private static void multiply(float[] result, int resultOffset,
                                 float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
        // Beginning of first column of left matrix
        int iLhs1 = lhsOffset + 0;

        // Beginning of second column of left matrix
        int iLhs2 = lhsOffset + 4;

        // Beginning of third column of left matrix
        int iLhs3 = lhsOffset + 8;

        // Beginning of fourth column of left matrix
        int iLhs4 = lhsOffset + 12;

        // Beginning of first column of right matrix
        int iRhs1 = rhsOffset + 0;

        // Beginning of second column of right matrix
        int iRhs2 = rhsOffset + 4;

        // Beginning of third column of right matrix
        int iRhs3 = rhsOffset + 8;

        // Beginning of fourth column of right matrix
        int iRhs4 = rhsOffset + 12;

        // Entry (row r, column c) sits at c*4 + r and equals row r of lhs dotted with column c of
        // rhs; here r = 0 and c = 0. The remaining fifteen assignments repeat this, switching to
        // iRhs2, iRhs3 and iRhs4 for columns 1 to 3.
        result[resultOffset + 0] =
                lhs[iLhs1 + 0] * rhs[iRhs1 + 0] +
                        lhs[iLhs2 + 0] * rhs[iRhs1 + 1] +
                        lhs[iLhs3 + 0] * rhs[iRhs1 + 2] +
                        lhs[iLhs4 + 0] * rhs[iRhs1 + 3];

        result[resultOffset + 1] =
                lhs[iLhs1 + 1] * rhs[iRhs1 + 0] +
                        lhs[iLhs2 + 1] * rhs[iRhs1 + 1] +
                        lhs[iLhs3 + 1] * rhs[iRhs1 + 2] +
                        lhs[iLhs4 + 1] * rhs[iRhs1 + 3];

        result[resultOffset + 2] =
                lhs[iLhs1 + 2] * rhs[iRhs1 + 0] +
                        lhs[iLhs2 + 2] * rhs[iRhs1 + 1] +
                        lhs[iLhs3 + 2] * rhs[iRhs1 + 2] +
                        lhs[iLhs4 + 2] * rhs[iRhs1 + 3];

        result[resultOffset + 3] =
                lhs[iLhs1 + 3] * rhs[iRhs1 + 0] +
                        lhs[iLhs2 + 3] * rhs[iRhs1 + 1] +
                        lhs[iLhs3 + 3] * rhs[iRhs1 + 2] +
                        lhs[iLhs4 + 3] * rhs[iRhs1 + 3];

        result[resultOffset + 4] =
                lhs[iLhs1 + 0] * rhs[iRhs2 + 0] +
                        lhs[iLhs2 + 0] * rhs[iRhs2 + 1] +
                        lhs[iLhs3 + 0] * rhs[iRhs2 + 2] +
                        lhs[iLhs4 + 0] * rhs[iRhs2 + 3];

        result[resultOffset + 5] =
                lhs[iLhs1 + 1] * rhs[iRhs2 + 0] +
                        lhs[iLhs2 + 1] * rhs[iRhs2 + 1] +
                        lhs[iLhs3 + 1] * rhs[iRhs2 + 2] +
                        lhs[iLhs4 + 1] * rhs[iRhs2 + 3];

        result[resultOffset + 6] =
                lhs[iLhs1 + 2] * rhs[iRhs2 + 0] +
                        lhs[iLhs2 + 2] * rhs[iRhs2 + 1] +
                        lhs[iLhs3 + 2] * rhs[iRhs2 + 2] +
                        lhs[iLhs4 + 2] * rhs[iRhs2 + 3];

        result[resultOffset + 7] =
                lhs[iLhs1 + 3] * rhs[iRhs2 + 0] +
                        lhs[iLhs2 + 3] * rhs[iRhs2 + 1] +
                        lhs[iLhs3 + 3] * rhs[iRhs2 + 2] +
                        lhs[iLhs4 + 3] * rhs[iRhs2 + 3];

        result[resultOffset + 8] =
                lhs[iLhs1 + 0] * rhs[iRhs3 + 0] +
                        lhs[iLhs2 + 0] * rhs[iRhs3 + 1] +
                        lhs[iLhs3 + 0] * rhs[iRhs3 + 2] +
                        lhs[iLhs4 + 0] * rhs[iRhs3 + 3];

        result[resultOffset + 9] =
                lhs[iLhs1 + 1] * rhs[iRhs3 + 0] +
                        lhs[iLhs2 + 1] * rhs[iRhs3 + 1] +
                        lhs[iLhs3 + 1] * rhs[iRhs3 + 2] +
                        lhs[iLhs4 + 1] * rhs[iRhs3 + 3];

        result[resultOffset + 10] =
                lhs[iLhs1 + 2] * rhs[iRhs3 + 0] +
                        lhs[iLhs2 + 2] * rhs[iRhs3 + 1] +
                        lhs[iLhs3 + 2] * rhs[iRhs3 + 2] +
                        lhs[iLhs4 + 2] * rhs[iRhs3 + 3];

        result[resultOffset + 11] =
                lhs[iLhs1 + 3] * rhs[iRhs3 + 0] +
                        lhs[iLhs2 + 3] * rhs[iRhs3 + 1] +
                        lhs[iLhs3 + 3] * rhs[iRhs3 + 2] +
                        lhs[iLhs4 + 3] * rhs[iRhs3 + 3];

        result[resultOffset + 12] =
                lhs[iLhs1 + 0] * rhs[iRhs4 + 0] +
                        lhs[iLhs2 + 0] * rhs[iRhs4 + 1] +
                        lhs[iLhs3 + 0] * rhs[iRhs4 + 2] +
                        lhs[iLhs4 + 0] * rhs[iRhs4 + 3];

        result[resultOffset + 13] =
                lhs[iLhs1 + 1] * rhs[iRhs4 + 0] +
                        lhs[iLhs2 + 1] * rhs[iRhs4 + 1] +
                        lhs[iLhs3 + 1] * rhs[iRhs4 + 2] +
                        lhs[iLhs4 + 1] * rhs[iRhs4 + 3];

        result[resultOffset + 14] =
                lhs[iLhs1 + 2] * rhs[iRhs4 + 0] +
                        lhs[iLhs2 + 2] * rhs[iRhs4 + 1] +
                        lhs[iLhs3 + 2] * rhs[iRhs4 + 2] +
                        lhs[iLhs4 + 2] * rhs[iRhs4 + 3];

        result[resultOffset + 15] =
                lhs[iLhs1 + 3] * rhs[iRhs4 + 0] +
                        lhs[iLhs2 + 3] * rhs[iRhs4 + 1] +
                        lhs[iLhs3 + 3] * rhs[iRhs4 + 2] +
                        lhs[iLhs4 + 3] * rhs[iRhs4 + 3];
    }

    private static void buildRotation(float[] rm, int rmOffset,
                                      float a, float x, float y, float z){
        // The bottom row and the translation column are set to (0, 0, 0, 1) in every branch, so rm
        // holds a pure rotation in homogeneous form.
        rm[rmOffset + 3] = 0;
        rm[rmOffset + 7] = 0;
        rm[rmOffset + 11]= 0;
        rm[rmOffset + 12]= 0;
        rm[rmOffset + 13]= 0;
        rm[rmOffset + 14]= 0;
        rm[rmOffset + 15]= 1;

        // Degrees to radians: a = 90 gives π/2, so s = 1 and c = 0.
        a *= (float)(Math.PI / 180.0f);
        float s = (float)Math.sin(a);
        float c = (float)Math.cos(a);

        // The unit-axis shortcuts skip normalisation. The comparisons are exact, so an axis such
        // as (2, 0, 0) or (0.9999, 0, 0) falls through to the general branch.
        if (1.0f == x && 0.0f == y && 0.0f == z) {
            // Rotation about x: column 0 stays (1, 0, 0), and with a = 90 column 1 becomes (0, 0,
            // 1), so y turns into z.
            rm[rmOffset + 5] = c;   rm[rmOffset+10] = c;
            rm[rmOffset + 6] = s;   rm[rmOffset+ 9] = -s;
            rm[rmOffset + 1] = 0;   rm[rmOffset+ 2] = 0;
            rm[rmOffset + 4] = 0;   rm[rmOffset+ 8] = 0;
            rm[rmOffset + 0] = 1;
        } else if (0.0f == x && 1.0f == y && 0.0f == z) {
            rm[rmOffset + 0] = c;   rm[rmOffset+10] = c;
            rm[rmOffset + 8] = s;   rm[rmOffset+ 2] = -s;
            rm[rmOffset + 1] = 0;   rm[rmOffset+ 4] = 0;
            rm[rmOffset + 6] = 0;   rm[rmOffset+ 9] = 0;
            rm[rmOffset + 5] = 1;
        } else if (0.0f == x && 0.0f == y && 1.0f == z) {
            rm[rmOffset + 0] = c;   rm[rmOffset+ 5] = c;
            rm[rmOffset + 1] = s;   rm[rmOffset+ 4] = -s;
            rm[rmOffset + 2] = 0;   rm[rmOffset+ 6] = 0;
            rm[rmOffset + 8] = 0;   rm[rmOffset+ 9] = 0;
            rm[rmOffset+10] = 1;
        } else {
            // The general axis is scaled to unit length unless its length is exactly 1. A zero
            // axis gives len 0, an infinite reciprocal and NaN components, which then fill the
            // matrix.
            float len = length(x, y, z);
            if (1.0f != len) {
                float recipLen = 1.0f / len;
                x *= recipLen;
                y *= recipLen;
                z *= recipLen;
            }
            float nc = 1.0f - c;
            float xy = x * y;
            float yz = y * z;
            float zx = z * x;
            float xs = x * s;
            float ys = y * s;
            float zs = z * s;
            // Axis-angle formula, with entry (row, column) stored at column*4 + row. Trace: axis
            // (0, 0, 2) normalises to (0, 0, 1); with a = 90 this gives rm[0] = 0, rm[1] = zs = 1,
            // rm[4] = -1 and rm[10] = 1 + 0 = 1, matching the z-axis shortcut.
            rm[rmOffset +  0] = x*x*nc +  c;
            rm[rmOffset +  4] =  xy*nc - zs;
            rm[rmOffset +  8] =  zx*nc + ys;
            rm[rmOffset +  1] =  xy*nc + zs;
            rm[rmOffset +  5] = y*y*nc +  c;
            rm[rmOffset +  9] =  yz*nc - xs;
            rm[rmOffset +  2] =  zx*nc - ys;
            rm[rmOffset +  6] =  yz*nc + xs;
            rm[rmOffset + 10] = z*z*nc +  c;
        }
    }
}
