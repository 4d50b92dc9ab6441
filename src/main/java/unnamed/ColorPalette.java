/*
 * Builds a set of CubicCurve objects once, when the class is first initialized, and exposes one of
 * them as the shared constant PRIMARY_COLOR.
 */
package unnamed;

public abstract class ColorPalette {
    public static final CubicCurve PRIMARY_COLOR;

    static {
        new CubicCurve(0.2f, 0.0f, 0.0f, 1.0f);
        // Only this curve is kept; its four values go to CubicCurve in argument order.
        PRIMARY_COLOR = new CubicCurve(0.3f, 0.0f, 0.8f, 0.15f);
        new CubicCurve(0.05f, 0.7f, 0.1f, 1.0f);
        new CubicCurve(0.4f, 0.0f, 0.2f, 1.0f);
        new CubicCurve(0.4f, 0.0f, 1.0f, 1.0f);
        new CubicCurve(0.0f, 0.0f, 0.2f, 1.0f);
        new CubicCurve(0.0f, 0.0f, 1.0f, 1.0f);
        new CubicCurve(0.2f, 0.0f, 0.0f, 1.0f);
        new CubicCurve(0.3f, 0.0f, 1.0f, 1.0f);
        new CubicCurve(0.0f, 0.0f, 0.0f, 1.0f);
    }
}
