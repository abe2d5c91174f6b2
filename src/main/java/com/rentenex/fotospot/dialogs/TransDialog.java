/*
 * Lets the user pick a page-scroll effect from a single-choice list, with the current index in the
 * shared Settings preselected. A pick is written to the "pref_name" preferences under
 * MainActivity.TRANS and copied into that same Settings object. It is then pushed to the live
 * pagers through MainActivity.updateTransformer, so the host must be a MainActivity.
 */
package com.rentenex.fotospot.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.constants.Settings;

/**
 * Scroll effect dialog. A pick is stored, applied to the pagers on screen, and closes the dialog.
 */
public class TransDialog extends DialogFragment {

    /**
     * The order must match the positions in MainApplication.getTrans.
     */
    private static final String[] EFFECTS = {"According", "Background to Foreground", "Default", "Cube In",
            "Depth Page", "Flip", "Foreground to Background", "Parallax", "Rotate Down", "Scale In Out", "Stack",
            "Tablet", "Zoom In", "Zoom Out"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is the application's Settings instance, held final so the listener can update it;
        // Settings reads preferences only when it is built.
        final Settings settings = ((MainApplication) getActivity().getApplication()).getSettings();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Scroll Effect")
                .setSingleChoiceItems(EFFECTS, settings.getTransitionEffect(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes the index in the background, so the next Settings built
                        // from "pref_name" starts from this pick.
                        getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit()
                                .putInt(MainActivity.TRANS, which).apply();
                        // Without this the running app would keep the old index, since Settings
                        // caches its values until it is rebuilt.
                        settings.setTransitionEffect(which);
                        ((MainActivity) getActivity()).updateTransformer();
                        // A single-choice list does not close on its own when a row is tapped.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
