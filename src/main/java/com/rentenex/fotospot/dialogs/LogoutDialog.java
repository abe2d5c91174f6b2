/*
 * Asks the user to confirm logging out with a Yes/No alert built on the host activity. On Yes the
 * application object wipes stored data, the login screen is started and the host finishes, which
 * takes it off the back stack. On No the dialog is cancelled and nothing else changes.
 */
package com.rentenex.fotospot.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.rentenex.fotospot.MainApplication;
import com.rentenex.fotospot.login.LoginActivity;

/**
 * Logout dialog. Yes clears all app data, including the access token, then opens login and
 * finishes the main screen. No only closes the dialog.
 */
public class LogoutDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // The order is wipe, then start login, then finish the host, and each step
                    // reaches the host through getActivity().
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainApplication) getActivity().getApplication()).clearApplicationData();
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel rather than dismiss, so the dialog ends as cancelled; DrawerTest
                        // checks that the access token survives this path.
                        LogoutDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
