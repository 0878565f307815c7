/*
 * Turns a window mouse position into normalized coordinates on a terminal's pixel plane. capture
 * must run first with the matrix that maps terminal pixels to clip space; it stores that matrix's
 * inverse and the pixel size. hit unprojects the mouse as a ray between the near and far planes,
 * intersects it with z = 0, and returns the point scaled to 0..1, or null on any failure.
 */
package dev.ralvebex.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Maps window mouse positions onto the terminal plane by inverting its captured matrix. */
public final class TerminalPointerProjection {
    public record Point(double u, double v) {}
    private final Matrix4f inverse = new Matrix4f();
    private int width, height;
    private boolean ready;

    /**
     * Returns false, and leaves hit returning null, for a non-positive size or for a determinant
     * that is not finite or too near zero to invert.
     */
    public boolean capture(Matrix4fc matrix, int pixelWidth, int pixelHeight) {
        inverse.set(matrix);
        float determinant = inverse.determinant();
        ready = pixelWidth > 0 && pixelHeight > 0
                && Float.isFinite(determinant) && Math.abs(determinant) >= 1.0e-15f;
        if (!ready) return false;
        inverse.invert();
        width = pixelWidth;
        height = pixelHeight;
        return true;
    }

    public Point hit(double mouseX, double mouseY, int windowWidth, int windowHeight) {
        if (!ready || windowWidth <= 0 || windowHeight <= 0
                || !Double.isFinite(mouseX) || !Double.isFinite(mouseY)) return null;
        // Window pixels become normalized device coordinates, with y flipped because window y
        // grows downward. For a window 800 wide, mouseX 0 gives -1 and 400 gives 0.
        float nx = (float) (mouseX * 2.0 / windowWidth - 1.0);
        float ny = (float) (1.0 - mouseY * 2.0 / windowHeight);
        Vector4f near = new Vector4f(nx, ny, -1.0f, 1.0f).mul(inverse);
        Vector4f far = new Vector4f(nx, ny, 1.0f, 1.0f).mul(inverse);
        if (Math.abs(near.w) < 1.0e-8 || Math.abs(far.w) < 1.0e-8) return null;
        near.div(near.w);
        far.div(far.w);

        double dz = far.z - near.z;
        if (Math.abs(dz) < 1.0e-8) return null; // Ray is parallel to the screen-local plane.
        // Fraction along the near-to-far segment where z reaches 0; outside 0..1 the hit is
        // rejected.
        double t = -near.z / dz;
        double x = near.x + (far.x - near.x) * t;
        double y = near.y + (far.y - near.y) * t;
        if (t < 0 || t > 1 || !Double.isFinite(x) || !Double.isFinite(y)
                || x < 0 || y < 0 || x >= width || y >= height) return null;
        return new Point(x / width, y / height);
    }
}
