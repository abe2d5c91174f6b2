package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class DepthPageTrans extends BaseTrans {
    private static final float MIN_SCALE = 0.75f;
    private int side;
    private int orientation;

    /**
     * @param side which neighbour waits in depth: 1 the next page, -1 the previous one. With the
     *             reverse drawing order used here, 1 keeps the waiting page behind the current one.
     */
    public DepthPageTrans(int side, int orientation) {
        super(orientation);
        this.side = side < 0 ? -1 : 1;
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        float depth = position * side;
        if (depth <= 0) {
            // The page on the front side slides with the pager, at full size.
            if (orientation == 1) {
                view.setTranslationX(0f);
            } else {
                view.setTranslationY(0f);
            }
        } else if (depth < 1) {
            // The page in depth stays in place, fading and shrinking: depth 0.5 gives alpha 0.5
            // and scale 0.875.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - depth);
            view.setAlpha(1f - depth);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
