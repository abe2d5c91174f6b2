/*
 * Makes no change to page properties in onTransform and reports paging as enabled.
 */
package com.rentenex.fotospot.pager_transformers;

import android.view.View;

public class DefaultTrans extends BaseTrans {

    public DefaultTrans(int orientation) {
        super(orientation);
    }

    @Override
    protected void onTransform(View page, float position) {
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
