/*
 * Fragment base that adds a required back-press hook for subclasses.
 */
package com.rentenex.fotospot.fragments;

public abstract class BaseBackFragment extends BaseFragment {

    public abstract void onBackPressed();
}
