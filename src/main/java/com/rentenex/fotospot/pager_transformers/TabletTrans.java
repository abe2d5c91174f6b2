package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class TabletTrans extends BaseTrans {
    private int orientation;

    public TabletTrans(int orientation) {
        super(orientation);
        this.orientation = orientation;
    }

    @Override
    protected void onTransform(View view, float position) {
        // Each page tilts about its centre as it moves: position 0.5 gives 15 degrees, 1 gives 30.
        if (orientation == 1) {
            view.setRotationY(-30f * position);
        } else {
            // The sign is flipped compared with the other branch, as in FlipTrans.
            view.setRotationX(30f * position);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
