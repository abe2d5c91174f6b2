package com.rentenex.fotospot.fragments;

import android.support.v4.app.Fragment;

/**
 * Base for every content fragment, so a changed scroll effect can be passed down to its pagers.
 */
public abstract class BaseFragment extends Fragment {

    public abstract void updateTransformer();
}
