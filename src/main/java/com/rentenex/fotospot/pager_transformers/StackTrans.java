/*
 * Leaves pages at negative positions untranslated and shifts pages at zero or positive positions
 * back by their size times position. Orientation 1 does this on X and any other value on Y.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class StackTrans extends BaseTrans {
    private int orientation;

    public StackTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (orientation == 1) {
            // A 400-pixel-wide page at position 0.5 gets translationX -200.
            view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
        } else {
            view.setTranslationY(position < 0 ? 0f : -view.getHeight() * position);
        }
    }
}
