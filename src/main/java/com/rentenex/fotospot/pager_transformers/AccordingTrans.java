/*
 * Scales each page along one axis toward the page edge it is pivoted on, by 1 minus the absolute
 * position. Orientation 1 works on the X axis and any other value works on Y.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class AccordingTrans extends BaseTrans {
    private int orientation;

    public AccordingTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (orientation == 1) {
            view.setPivotX(position < 0 ? 0 : view.getWidth());
            // Positions -0.25 and 0.25 both leave the page at 75% width.
            view.setScaleX(position < 0 ? 1f + position : 1f - position);
        } else {
            view.setPivotY(position < 0 ? 0 : view.getHeight());
            view.setScaleY(position < 0 ? 1f + position : 1f - position);
        }
    }
}
