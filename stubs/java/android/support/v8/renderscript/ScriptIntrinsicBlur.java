/*
 * Stand-in for the RenderScript support library blur intrinsic, which no registry here serves: it
 * applies a separable gaussian blur in plain Java, one pass across and one down, to each ARGB
 * channel.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        float[] kernel = kernel(radius);
        int[] across = new int[input.pixels.length];
        blur(input.pixels, across, input.width, input.height, kernel, true);
        blur(across, output.pixels, input.width, input.height, kernel, false);
    }

    /** Gaussian weights for offsets -r..r, r being the radius rounded up, summing to 1. */
    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        // Same spread as the intrinsic: radius 7.5 gives sigma 3.6.
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** One blur pass along rows (across) or columns; samples past the edge repeat the edge pixel. */
    private static void blur(int[] src, int[] dst, int width, int height, float[] kernel,
                             boolean across) {
        int r = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0f, red = 0f, green = 0f, blue = 0f;
                for (int i = -r; i <= r; i++) {
                    int sx = across ? Math.min(width - 1, Math.max(0, x + i)) : x;
                    int sy = across ? y : Math.min(height - 1, Math.max(0, y + i));
                    int color = src[sy * width + sx];
                    float weight = kernel[i + r];
                    a += weight * (color >>> 24);
                    red += weight * ((color >> 16) & 0xff);
                    green += weight * ((color >> 8) & 0xff);
                    blue += weight * (color & 0xff);
                }
                dst[y * width + x] = channel(a) << 24 | channel(red) << 16
                        | channel(green) << 8 | channel(blue);
            }
        }
    }

    private static int channel(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }

    /** Nothing to release: the script is plain Java. */
    public void destroy() {
    }
}
