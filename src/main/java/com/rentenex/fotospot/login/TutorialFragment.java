/*
 * Shows one tutorial page. newInstance stores the page number in the arguments, and onCreateView
 * inflates the layout and calls setValues. For that number, setValues picks an animated drawable,
 * a caption and a background colour, and hands the drawable to Fresco with autoplay. Numbers 1 to
 * 5 and 7 are handled; any other number leaves the uri null and the text and background as
 * inflated.
 */
package com.rentenex.fotospot.login;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentenex.fotospot.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class TutorialFragment extends Fragment {
    /**
     * Argument key for the page number.
     */
    private static final String POSITION = "position";
    private TextView text;
    private SimpleDraweeView draweeView;
    private FrameLayout backgroundFl;

    /**
     * The number goes into the arguments rather than a field because Android restores arguments
     * when it recreates the fragment.
     */
    public static TutorialFragment newInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, pos);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_tutorial, container, false);
        text = (TextView) view.findViewById(R.id.login_fragment_tut_text_tv);
        backgroundFl = (FrameLayout) view.findViewById(R.id.login_fragment_tut_background_fl);
        draweeView = (SimpleDraweeView) view.findViewById(R.id.login_fragment_tut_background_animated_sdv);
        setValues();
        return view;
    }

    private void setValues() {
        Uri uri = null;
        // Depends on the arguments set by newInstance; a fragment built any other way has none to
        // read.
        switch (getArguments().getInt(POSITION)) {
            case 1:
                uri = Uri.parse("res:///" + R.drawable.swipe_vertical_new);
                text.setText("Swipe vertically to navigate through your feed.");
                backgroundFl.setBackgroundResource(R.color.login_tut_swipe_vertical_new);
                break;
            case 2:
                uri = Uri.parse("res:///" + R.drawable.swipe_horizontal_new);
                text.setText("Swipe horizontally to navigate through users' images.");
                backgroundFl.setBackgroundResource(R.color.login_tut_swipe_horizontal_new);
                break;
            case 3:
                uri = Uri.parse("res:///" + R.drawable.double_tap_new);
                text.setText("Double press an image to like it.");
                backgroundFl.setBackgroundResource(R.color.login_tut_like_new);
                break;
            case 4:
                uri = Uri.parse("res:///" + R.drawable.zoom_new);
                text.setText("Long press an image to zoom out.");
                backgroundFl.setBackgroundResource(R.color.login_tut_zoom_new);
                break;
            case 5:
                uri = Uri.parse("res:///" + R.drawable.navigation_new);
                text.setText("Swipe horizontally from the left of the screen to reveal more options.");
                backgroundFl.setBackgroundResource(R.color.login_tut_navigation_new);
                break;
            // Page 6 has no case here, so it keeps the layout's own content.
            case 7:
                uri = Uri.parse("res:///" + R.drawable.finish);
                text.setText("Press finish to start using Fotospot");
                backgroundFl.setBackgroundResource(R.color.login_tut_finish);
                break;
        }
        // Autoplay starts the animation as soon as the drawable has loaded, with no extra
        // listener.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();
        draweeView.setController(controller);
    }
}
