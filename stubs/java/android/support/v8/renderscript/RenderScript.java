/*
 * Stand-in for the RenderScript support library context, which no registry here serves: there is
 * no native runtime, the scripts run in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing to release: there is no native runtime. */
    public void destroy() {
    }
}
