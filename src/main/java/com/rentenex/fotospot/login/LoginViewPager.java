package com.rentenex.fotospot.login;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off. setCurrentItem still moves it either way.
 */
public class LoginViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public LoginViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves every touch to the page, such as the login WebView.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
