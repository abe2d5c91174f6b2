/*
 * Page transformer that LoginActivity installs on its pager; ViewPager calls transformPage for
 * each visible page with its offset from the centre, where -1, 0 and 1 mean one page left, centred
 * and one page right.
 */
package com.rentenex.fotospot.login;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentenex.fotospot.R;

public class LoginTransform implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        ImageView image = (ImageView) page.findViewById(R.id.login_fragment_image_iv);
        TextView text = (TextView) page.findViewById(R.id.login_fragment_text_tv);
        TextView title = (TextView) page.findViewById(R.id.login_fragment_title_tv);
        TextView tutText = (TextView) page.findViewById(R.id.login_fragment_tut_text_tv);
        int pageWidth = page.getWidth();
    }

}
