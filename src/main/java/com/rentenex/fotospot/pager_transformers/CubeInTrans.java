/*
 * Turns each page like a cube face. The angle is 90 degrees per unit of position, and the turn is
 * made about the page edge that faces its neighbour. Orientation 1 rotates about the Y axis and
 * any other value rotates about X.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class CubeInTrans extends BaseTrans {
    private int orientation;
    public CubeInTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (orientation == 1) {
            view.setPivotX(position < 0 ? view.getWidth() : 0);
            view.setPivotY(view.getHeight() * 0.5f);
            // At position 0.5 the page turns 45 degrees about its left edge. At -0.5 it turns -45
            // degrees about its right edge.
            view.setRotationY(90f * position);
        } else {
            view.setPivotY(position > 0 ? 0 : view.getHeight());
            view.setPivotX(0);
            view.setRotationX(-90f * position);
        }
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
