package fi.solnotec.math;

/**
 * A 2D vector of floats, e.g. a normalized display position or a translation offset.
 */
public class Vec2F {
    public float x;
    public float y;

    public Vec2F(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
