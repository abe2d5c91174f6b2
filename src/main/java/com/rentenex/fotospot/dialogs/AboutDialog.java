/*
 * Builds the about dialog from a fragment: it inflates a layout, wires four profile icons to this
 * class's own onClick, and makes each child of a licences list open a fixed web page chosen by its
 * position. Every link tap starts a view intent for the page and then cancels the dialog, which
 * the Close button also does.
 */
package com.rentenex.fotospot.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentenex.fotospot.R;

public class AboutDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Kept as fields so that onClick can tell which icon was tapped by comparing view references.
     */
    private ImageView facebookIv, twitterIv, googleIv, googleDesignerIv;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_about, null);
        facebookIv = (ImageView) view.findViewById(R.id.dialog_about_facebook_iv);
        twitterIv = (ImageView) view.findViewById(R.id.dialog_about_twitter_iv);
        googleIv = (ImageView) view.findViewById(R.id.dialog_about_google_iv);
        googleDesignerIv = (ImageView) view.findViewById(R.id.dialog_about_designer_google_iv);
        googleDesignerIv.setOnClickListener(this);
        facebookIv.setOnClickListener(this);
        twitterIv.setOnClickListener(this);
        googleIv.setOnClickListener(this);

        LinearLayout licencesLl = (LinearLayout) view.findViewById(R.id.dialog_about_licences_ll);
        // The child index is the key openUrl switches on, so the order of the TextViews in the
        // layout must match cases 0 to 6; the cast assumes every child is a TextView.
        for (int i = 0; i < licencesLl.getChildCount(); i++) {
            final TextView tv = (TextView) licencesLl.getChildAt(i);
            // The anonymous listener can only capture a final local, so the loop index is copied
            // before the listener is built.
            final int finalI = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(finalI);
                }
            });
            SpannableString string = new SpannableString(tv.getText());
            // The span runs from 0 to the full length, so the whole label is underlined and reads
            // as a link.
            string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
            tv.setText(string);
        }

        builder.setView(view)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AboutDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Any view that is not one of the first three icons falls through to the last branch,
        // which is how the designer icon gets its page.
        String url = "";
        if (v == facebookIv)
            url = "https://www.facebook.com/example.developer";
        else if (v == twitterIv)
            url = "https://twitter.com/exampledeveloper";
        else if (v == googleIv)
            url = "https://plus.google.com/+ExampleDeveloper/posts";
        else
            url = "https://plus.google.com/+ExampleDesigner";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        // Cancelling after startActivity dismisses the dialog, so it is not still open when the
        // user comes back from the page.
        AboutDialog.this.getDialog().cancel();
    }

    private void openUrl(int position) {

        // Position is the licence row index passed in from onCreateDialog; for example, the third
        // row (index 2) opens the image-loading library's page.
        String url = null;
        switch (position) {
            case 0:
                url = "https://developer.android.com/tools/support-library/features.html";
                break;
            case 1:
                url = "https://github.com/sachin-handiekar/jInstagram";
                break;
            case 2:
                url = "http://square.github.io/picasso/";
                break;
            case 3:
                url = "https://github.com/castorflex/VerticalViewPager";
                break;
            case 4:
                url = "https://github.com/ToxicBakery/ViewPagerTransforms";
                break;
            case 5:
                url = "http://www.ocpsoft.org/prettytime";
                break;
            case 6:
                url = "https://github.com/Pkmmte/CircularImageView";
                break;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        AboutDialog.this.getDialog().cancel();
    }
}
