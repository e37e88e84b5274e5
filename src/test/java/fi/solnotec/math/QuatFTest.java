package fi.solnotec.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Quaternion conventions the callers rely on: w-first Hamilton product, q v q* rotation, the
 * yaw and pitch signs PlayerFragment uses, slerp and the ZXY Euler order.
 */
public class QuatFTest {
    private static final float EPS = 1e-5f;
    private static final float DEG90 = (float) (Math.PI / 2);

    private static void assertVec(float x, float y, float z, Vec3F v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    private static void assertQuat(QuatF expected, QuatF q) {
        assertEquals(expected.w, q.w, EPS);
        assertEquals(expected.x, q.x, EPS);
        assertEquals(expected.y, q.y, EPS);
        assertEquals(expected.z, q.z, EPS);
    }

    @Test
    public void productAndRotationFollowHamiltonOrder() {
        // 90 degrees about Y turns the front axis to the side; the source vector is unchanged.
        assertVec(-1, 0, 0, Vec3F.AXIS_FRONT.rotate(QuatF.fromRotationAxisY(DEG90)));
        assertVec(0, 0, -1, Vec3F.AXIS_FRONT);
        // 90 degrees about X lifts the front axis up.
        assertVec(0, 1, 0, Vec3F.AXIS_FRONT.rotate(QuatF.fromRotationAxisX(DEG90)));
        // a * b applies b first: X turns down to front, then Y turns front to the side.
        QuatF yx = QuatF.fromRotationAxisY(DEG90).multiply(QuatF.fromRotationAxisX(DEG90));
        assertVec(-1, 0, 0, Vec3F.AXIS_DOWN.rotate(yx));
        Vec3F v = new Vec3F();
        v.setRotate(yx, Vec3F.AXIS_DOWN);
        assertVec(-1, 0, 0, v);
        // diff: this * diff == next.
        QuatF a = QuatF.fromRotationAxisZ(0.3f);
        assertQuat(yx, a.multiply(a.diff(yx)));
    }

    @Test
    public void yawAndPitchMatchCameraCompensation() {
        // turnCameraToDefaultYaw: premultiplying Y(getYaw()) leaves no yaw and keeps the pitch.
        QuatF camera = QuatF.fromRotationAxisY(0.7f).multiply(QuatF.fromRotationAxisX(0.4f));
        Vec3F dir = Vec3F.AXIS_FRONT.rotate(camera);
        assertEquals(-0.7f, dir.getYaw(), EPS);
        assertEquals(0.4f, dir.getPitch(), EPS);
        Vec3F compensated = Vec3F.AXIS_FRONT.rotate(QuatF.fromRotationAxisY(dir.getYaw()).multiply(camera));
        assertEquals(0.0f, compensated.getYaw(), EPS);
        assertEquals(0.4f, compensated.getPitch(), EPS);
    }

    @Test
    public void slerpHalfwayTakesShorterArc() {
        QuatF from = new QuatF();
        QuatF to = QuatF.fromRotationAxisY(DEG90);
        QuatF half = QuatF.fromRotationAxisY(DEG90 / 2);
        assertQuat(half, from.slerp(to, 0.5f));
        // -q is the same rotation, so the result must not take the long way round.
        assertQuat(half, from.slerp(new QuatF(-to.w, -to.x, -to.y, -to.z), 0.5f));
    }

    @Test
    public void eulerZXYDegComposesAxisRotations() {
        QuatF expected = QuatF.fromRotationAxisY((float) Math.toRadians(45))
                .multiply(QuatF.fromRotationAxisX((float) Math.toRadians(-60))
                        .multiply(QuatF.fromRotationAxisZ((float) Math.toRadians(30))));
        assertQuat(expected, QuatF.fromEulerAnglesZXYDeg(30, -60, 45));
        // Roll about the view axis does not move the front axis: x is the pitch, y the yaw.
        Vec3F dir = Vec3F.AXIS_FRONT.rotate(QuatF.fromEulerAnglesZXYDeg(30, -60, 45));
        assertEquals(-60.0, Math.toDegrees(dir.getPitch()), 1e-3);
        assertEquals(-45.0, Math.toDegrees(dir.getYaw()), 1e-3);
    }
}
