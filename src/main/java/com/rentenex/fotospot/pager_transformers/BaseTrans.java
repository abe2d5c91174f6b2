package com.rentenex.fotospot.pager_transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Resets each page before a transformer applies its effect, so no transformer leaks state into the
 * next one. Orientation 1 is a horizontal pager, 0 a vertical one.
 */
public abstract class BaseTrans implements ViewPager.PageTransformer {
    private int orientation;

    public BaseTrans(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        float height = page.getHeight();

        page.setRotation(0f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setPivotX(width * 0.5f);
        page.setPivotY(height * 0.5f);
        // Pages at or beyond one position away are hidden, so a page held in place never covers
        // the current one at rest.
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);

        // When paging is off the page is held in place: position 0.5 at width 1000 gives -500,
        // cancelling the pager's own offset, so only the effect moves it.
        boolean held = !isPagingEnabled();
        page.setTranslationX(held && orientation == 1 ? -width * position : 0f);
        page.setTranslationY(held && orientation != 1 ? -height * position : 0f);

        onTransform(page, position);
    }

    /**
     * Applies the effect to a page already reset by {@link #transformPage}.
     */
    protected abstract void onTransform(View page, float position);

    /**
     * @return true if the page keeps the pager's own movement, false if it is held in place
     */
    protected boolean isPagingEnabled() {
        return false;
    }
}
