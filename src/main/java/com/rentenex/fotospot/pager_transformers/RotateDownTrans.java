/*
 * Tilts each page by an angle proportional to its position. The pivot is the bottom centre for
 * orientation 1, and otherwise mid-height a tenth of the way in from the left edge.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class RotateDownTrans extends BaseTrans {
    private int orientation;

    public RotateDownTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        // The two negative factors cancel, giving 18.75 degrees per unit of position. Position 0.4
        // yields 7.5 degrees clockwise and -0.4 yields 7.5 degrees anticlockwise.
        final float rotation = -15f * position * -1.25f;
        if (orientation == 1) {
            view.setPivotX(width * 0.5f);
            view.setPivotY(height);
        } else {
            view.setPivotY(height * 0.5f);
            view.setPivotX(width * .1f);
        }
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
