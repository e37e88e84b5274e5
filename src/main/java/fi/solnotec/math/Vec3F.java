package fi.solnotec.math;

/**
 * A 3D vector of floats. The camera looks toward {@link #AXIS_FRONT} (0, 0, -1) with +Y up, so
 * a direction's yaw grows toward +X and its pitch grows toward +Y. Rotations return new vectors,
 * except {@link #setRotate(QuatF, Vec3F)}, which writes into this one.
 */
public class Vec3F {
    public static final Vec3F AXIS_DOWN = new Vec3F(0.0f, -1.0f, 0.0f);
    public static final Vec3F AXIS_FRONT = new Vec3F(0.0f, 0.0f, -1.0f);

    public float x;
    public float y;
    public float z;

    public Vec3F() {
    }

    public Vec3F(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3F(Vec3F v) {
        this(v.x, v.y, v.z);
    }

    /** Takes x, y, z from the first three array elements. */
    public Vec3F(float[] v) {
        this(v[0], v[1], v[2]);
    }

    /** Returns a new vector, this one rotated by q (q v q*). */
    public Vec3F rotate(QuatF q) {
        Vec3F result = new Vec3F();
        result.setRotate(q, this);
        return result;
    }

    /** Sets this vector to v rotated by the unit quaternion q; v may be this vector. */
    public void setRotate(QuatF q, Vec3F v) {
        // t = 2 (u x v), v' = v + w t + u x t, where u is the vector part of q
        float tx = 2.0f * (q.y * v.z - q.z * v.y);
        float ty = 2.0f * (q.z * v.x - q.x * v.z);
        float tz = 2.0f * (q.x * v.y - q.y * v.x);
        float nx = v.x + q.w * tx + (q.y * tz - q.z * ty);
        float ny = v.y + q.w * ty + (q.z * tx - q.x * tz);
        float nz = v.z + q.w * tz + (q.x * ty - q.y * tx);
        x = nx;
        y = ny;
        z = nz;
    }

    /** Returns a new vector, this one rotated counter-clockwise about Z by rad radians. */
    public Vec3F rotateZ(float rad) {
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        return new Vec3F(x * c - y * s, x * s + y * c, z);
    }

    /** Returns a new vector, this one scaled by s. */
    public Vec3F multiply(float s) {
        return new Vec3F(x * s, y * s, z * s);
    }

    /**
     * Returns the yaw in radians: 0 toward -Z, positive toward +X. A direction turned by
     * QuatF.fromRotationAxisY(a) has yaw -a, so premultiplying fromRotationAxisY(getYaw())
     * cancels the yaw.
     */
    public float getYaw() {
        return (float) Math.atan2(x, -z);
    }

    /** Returns the pitch in radians above the XZ plane: positive toward +Y. */
    public float getPitch() {
        return (float) Math.atan2(y, Math.sqrt(x * x + z * z));
    }
}
