/*
 * Creates a parallax effect by sliding the main and profile images inside each page against the
 * page's own motion. The shift is half the page size per unit of position. It implements
 * ViewPager.PageTransformer directly rather than extending BaseTrans, and either image may be
 * absent from a given page layout.
 */
package com.rentenex.fotospot.pager_transformers;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.rentenex.fotospot.R;

public class ParallaxPagerTrans implements ViewPager.PageTransformer {
    private int orientation;

    public ParallaxPagerTrans(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void transformPage(View view, float position) {
        // findViewById returns null when a page has no view with that id, which is why each image
        // is null-checked below.
        ImageView image = (ImageView) view.findViewById(R.id.fragment_image_main_image_iv);
        ImageView imageProf = (ImageView) view.findViewById(R.id.fragment_image_profile_full_image_iv);
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Pages beyond one page away are only reset to opaque, and their images keep whatever
        // translation they last had.
        if (position < -1) { // [-Infinity,-1)

            view.setAlpha(1);

        } else if (position <= 1) { // [-1,1]
            if (orientation == 1) {
                if (image != null) {
                    // pageWidth / 2 is integer division, so a 1081-pixel page gives 540. At
                    // position 0.5 the image then moves -270 pixels.
                    image.setTranslationX(-position * (pageWidth / 2));
                }
                if (imageProf != null) {
                    imageProf.setTranslationX(-position * (pageWidth / 2));
                }
            } else {
                if (image != null) {
                    image.setTranslationY(-position * (pageHeight / 2));
                }
                if (imageProf != null) {
                    imageProf.setTranslationY(-position * (pageHeight / 2));
                }
            }
        } else { // (1,+Infinity]
            view.setAlpha(1);
        }
    }
}
