/*
 * Scales each page evenly by 1 minus the absolute position. It pivots on the left or right edge at
 * mid-height for orientation 1, and otherwise on the top or bottom edge at mid-width.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class ScaleInOutTrans extends BaseTrans {
    private int orientation;

    public ScaleInOutTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (orientation == 1) {
            view.setPivotX(position < 0 ? 0 : view.getWidth());
            view.setPivotY(view.getHeight() / 2.0f);
        } else {
            view.setPivotY(position < 0 ? 0 : view.getHeight());
            view.setPivotX(view.getWidth() / 2.0f);
        }

        // Positions -0.3 and 0.3 both give scale 0.7. At position -1 or 1 the page has shrunk to
        // nothing.
        float scale = position < 0 ? position + 1f : 1f - position;

        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
