/*
 * Zooms each page about its centre by 1 minus the absolute position and sets alpha from that
 * scale. Pages outside -1 to 1 are hidden.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class ZoomInTrans extends BaseTrans {
    private int orientation;

    public ZoomInTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        // Math.abs keeps the scale non-negative past position 1, so 1.5 gives 0.5. Such pages are
        // then hidden by the alpha rule.
        float scale = position < 0 ? position + 1f : Math.abs(1f - position);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        // Inside -1 to 1 the scale is at most 1, so 1 - (scale - 1) is never below 1.
        view.setAlpha(position < -1f || position > 1f ? 0f : 1f - (scale - 1f));
    }
}
