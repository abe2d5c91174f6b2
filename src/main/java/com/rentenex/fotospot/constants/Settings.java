package com.rentenex.fotospot.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentenex.fotospot.activities.MainActivity;

/**
 * The viewing options, read once from the "pref_name" preferences that MainActivity writes.
 * Blur, vibration and zoom start on, and the transition effect starts at 2, Default.
 */
public class Settings {

    /**
     * Key of the Instagram address in "pref_name". Tests and runs can point it at a local
     * stand-in.
     */
    public static final String INSTAGRAM_URL = "instagram_url";
    private static final String DEFAULT_INSTAGRAM_URL = "https://api.instagram.com";

    private boolean blur;
    private boolean vibration;
    private boolean zoom;
    private int transitionEffect;

    public Settings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        blur = sharedPreferences.getBoolean(MainActivity.BLUR, true);
        vibration = sharedPreferences.getBoolean(MainActivity.VIBRATION, true);
        zoom = sharedPreferences.getBoolean(MainActivity.ZOOM, true);
        transitionEffect = sharedPreferences.getInt(MainActivity.TRANS, 2);
    }

    /**
     * Read on every call, so a change to the stored address takes effect without a restart.
     */
    public static String getInstagramUrl(Context context) {
        return context.getSharedPreferences("pref_name", Context.MODE_PRIVATE)
                .getString(INSTAGRAM_URL, DEFAULT_INSTAGRAM_URL);
    }

    public boolean isBlur() {
        return blur;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    /**
     * A position in MainApplication.getTrans.
     */
    public int getTransitionEffect() {
        return transitionEffect;
    }

    public void setTransitionEffect(int transitionEffect) {
        this.transitionEffect = transitionEffect;
    }
}
