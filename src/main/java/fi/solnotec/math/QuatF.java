package fi.solnotec.math;

/**
 * A rotation quaternion of floats, stored w first; (1, 0, 0, 0) is the identity. Angles are
 * right-handed: a positive angle about Y turns the front axis (0, 0, -1) toward -X, and a
 * positive angle about X turns it up toward +Y. Operations return new quaternions.
 */
public class QuatF {
    public float w;
    public float x;
    public float y;
    public float z;

    /** Creates the identity rotation. */
    public QuatF() {
        w = 1.0f;
    }

    public QuatF(float w, float x, float y, float z) {
        set(w, x, y, z);
    }

    public QuatF(QuatF q) {
        this(q.w, q.x, q.y, q.z);
    }

    /** Takes w, x, y, z from the first four array elements. */
    public QuatF(float[] q) {
        this(q[0], q[1], q[2], q[3]);
    }

    public void set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Returns the Hamilton product this * q: q is applied first, then this. */
    public QuatF multiply(QuatF q) {
        return new QuatF(
                w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w);
    }

    /** Returns the rotation d from this to next, so that this * d == next (unit quaternions). */
    public QuatF diff(QuatF next) {
        return new QuatF(w, -x, -y, -z).multiply(next);
    }

    /**
     * Returns the spherical linear interpolation from this (t = 0) to to (t = 1) along the
     * shorter arc. Nearly equal rotations are interpolated linearly and normalized.
     */
    public QuatF slerp(QuatF to, float t) {
        float dot = w * to.w + x * to.x + y * to.y + z * to.z;
        float sign = 1.0f;
        if (dot < 0.0f) {
            sign = -1.0f;
            dot = -dot;
        }
        float a;
        float b;
        if (dot > 0.9995f) {
            a = 1.0f - t;
            b = t;
        } else {
            double theta = Math.acos(dot);
            double sinTheta = Math.sin(theta);
            a = (float) (Math.sin((1.0 - t) * theta) / sinTheta);
            b = (float) (Math.sin(t * theta) / sinTheta);
        }
        b *= sign;
        QuatF q = new QuatF(a * w + b * to.w, a * x + b * to.x, a * y + b * to.y, a * z + b * to.z);
        float len = (float) Math.sqrt(q.w * q.w + q.x * q.x + q.y * q.y + q.z * q.z);
        q.set(q.w / len, q.x / len, q.y / len, q.z / len);
        return q;
    }

    /**
     * Returns the rotation by z (roll) about Z, then x (pitch) about X, then y (yaw) about Y,
     * i.e. Y(y) * X(x) * Z(z). Angles in radians.
     */
    public static QuatF fromEulerAnglesZXY(double z, float x, float y) {
        return fromRotationAxisY(y).multiply(fromRotationAxisX(x).multiply(fromRotationAxisZ((float) z)));
    }

    /** Same as {@link #fromEulerAnglesZXY(double, float, float)} with angles in degrees. */
    public static QuatF fromEulerAnglesZXYDeg(float z, float x, float y) {
        return fromEulerAnglesZXY(Math.toRadians(z), (float) Math.toRadians(x), (float) Math.toRadians(y));
    }

    public static QuatF fromRotationAxisX(float rad) {
        return new QuatF((float) Math.cos(rad / 2), (float) Math.sin(rad / 2), 0.0f, 0.0f);
    }

    public static QuatF fromRotationAxisY(float rad) {
        return new QuatF((float) Math.cos(rad / 2), 0.0f, (float) Math.sin(rad / 2), 0.0f);
    }

    public static QuatF fromRotationAxisZ(float rad) {
        return new QuatF((float) Math.cos(rad / 2), 0.0f, 0.0f, (float) Math.sin(rad / 2));
    }
}
