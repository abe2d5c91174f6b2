package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class ForegroundToBackgroundTrans extends BaseTrans {
    private int orientation;

    public ForegroundToBackgroundTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (position < 0) {
            // The leaving page stays in place, shrinking and fading: position -0.5 gives scale
            // 0.75 and alpha 0.5.
            float scale = 1f + 0.5f * position;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha(1f + position);
        } else {
            // The coming page slides in with the pager, at full size.
            if (orientation == 1) {
                view.setTranslationX(0f);
            } else {
                view.setTranslationY(0f);
            }
        }
    }
}
