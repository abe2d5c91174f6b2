package com.rentenex.fotospot.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The eight onboarding pages: tutorials 0 to 5, the Instagram login at 6 and the finish page at 7.
 */
public class LoginAdapter extends FragmentPagerAdapter {

    private static final int LOGIN_POSITION = 6;

    public LoginAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == LOGIN_POSITION)
            return new InstagramLoginFragment();
        return TutorialFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 8;
    }
}
