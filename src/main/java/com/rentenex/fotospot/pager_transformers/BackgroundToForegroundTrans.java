package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class BackgroundToForegroundTrans extends BaseTrans {
    private int orientation;

    public BackgroundToForegroundTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        if (position < 0) {
            // The leaving page slides away with the pager, at full size.
            if (orientation == 1) {
                view.setTranslationX(0f);
            } else {
                view.setTranslationY(0f);
            }
        } else {
            // The coming page waits in place behind and grows: position 1 gives half size, 0.5
            // gives 0.75.
            float scale = 1f - 0.5f * position;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
