package fi.solnotec.math;

/**
 * A 4x4 float matrix stored in a 16-element array in the column-major order that
 * SurfaceTexture.getTransformMatrix() writes.
 */
public class Matrix44f {
    /** The identity matrix. */
    public static final Matrix44f IDENTITY = new Matrix44f();

    public float[] array = new float[16];

    /** Creates an identity matrix. */
    public Matrix44f() {
        array[0] = array[5] = array[10] = array[15] = 1.0f;
    }
}
