package com.rentenex.fotospot.pager_transformers;

import android.view.View;

/**
 * Shrinks and fades pages as they leave the centre. Scale and fade work about the page centre, so
 * the same effect suits a horizontal and a vertical pager alike.
 */
public class ZoomOutPageTrans extends BaseTrans {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    public ZoomOutPageTrans() {
        // The orientation is unused: pages keep the pager's own movement.
        super(1);
    }

    @Override
    protected void onTransform(View view, float position) {
        if (position <= -1f || position >= 1f) {
            return;
        }
        // Position 0.1 gives scale 0.9 and alpha about 0.67; from 0.15 on the page stays at 0.85
        // and 0.5.
        float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
