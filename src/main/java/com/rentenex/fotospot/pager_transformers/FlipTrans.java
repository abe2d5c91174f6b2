/*
 * Flips each page 180 degrees per unit of position about its centre and hides it once it is past
 * edge-on. Orientation 1 flips about the Y axis; any other value flips about X with the sign
 * reversed.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class FlipTrans extends BaseTrans {
    private int orientation;

    public FlipTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (orientation == 1) {
            float rotation = 180f * position;
            // Past 90 degrees the back of the page would face the viewer, so alpha drops to 0.
            // Position 0.6 gives 108 degrees and the page is hidden, while 0.4 gives 72 degrees
            // and it stays opaque.
            view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
            view.setPivotX(view.getWidth() * 0.5f);
            view.setPivotY(view.getHeight() * 0.5f);
            view.setRotationY(rotation);
        } else {
            float rotation = -180f * position;
            view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
            view.setPivotX(view.getWidth() * 0.5f);
            view.setPivotY(view.getHeight() * 0.5f);
            view.setRotationX(rotation);
        }
    }
}
