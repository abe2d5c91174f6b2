/*
 * Custom RelativeLayout that inflates its own button layout and shows a text label next to a
 * loading indicator. The progress wheel is shown as soon as the view is built. loadFinish switches
 * it to a done icon and loadError switches it to an error icon, and either call can follow the
 * other. The setters change only the label's text and colour.
 */
package com.rentenex.fotospot.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenex.fotospot.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class ButtonLoad extends RelativeLayout {
    private TextView textTv;
    private ProgressWheel progressBar;
    private ImageView imageDone;
    private ImageView imageError;

    /**
     * This two-argument constructor is the only one defined, so the view can be created from XML
     * attributes but offers no context-only constructor.
     */
    public ButtonLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    private void initControl(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children, so the lookups below
        // search this view's own tree.
        final View inflated = layoutInflater.inflate(R.layout.button_load, this);
        textTv = (TextView) inflated.findViewById(R.id.button_load_text_view);
        progressBar = (ProgressWheel) inflated.findViewById(R.id.button_load_progress_bar);
        imageDone = (ImageView) inflated.findViewById(R.id.button_load_done_iv);
        imageError = (ImageView) inflated.findViewById(R.id.button_load_error_iv);

        // Only the wheel is forced visible here; the done and error icons keep whatever visibility
        // the layout XML gives them.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the done icon and hides both the wheel and the error icon, so only one indicator is
     * visible at a time.
     */
    public void loadFinish() {
        imageDone.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);
    }

    /**
     * Mirror of loadFinish: shows the error icon and hides the other two indicators.
     */
    public void loadError() {
        imageError.setVisibility(View.VISIBLE);
        imageDone.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void setTextColor(int color) {
        textTv.setTextColor(color);
    }

    public void setText(CharSequence text) {
        textTv.setText(text);
    }

}
