/*
 * Stand-in for the RenderScript support library element type, which no registry here serves: only
 * four 8-bit channels (ARGB pixels) are supported.
 */
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
