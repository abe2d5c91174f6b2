/*
 * Tests MainApplication.getTrans for positions 0 to 13 in both orientations. The first test checks
 * that each position gives the expected transformer class. It also checks that, across three page
 * positions, the effect changes along the pager's axis while nothing moves on the other axis. The
 * second test checks that position 2 and unknown positions give DefaultTrans, which resets a page
 * left changed by another effect.
 */
package com.rentenex.fotospot;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentenex.fotospot.pager_transformers.*;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TransformersTest extends AppTestBase {

    /**
     * The index in this array is the position passed to getTrans.
     */
    private static final Class<?>[] CLASSES = {AccordingTrans.class, BackgroundToForegroundTrans.class, DefaultTrans.class,
            CubeInTrans.class, DepthPageTrans.class, FlipTrans.class, ForegroundToBackgroundTrans.class, ParallaxPagerTrans.class,
            RotateDownTrans.class, ScaleInOutTrans.class, StackTrans.class, TabletTrans.class, ZoomInTrans.class, ZoomOutPageTrans.class};
    /** What each position's effect changes: Scale, Rotation in the plane, 3D turn, Translation, Parallax of the image. */
    private static final String KINDS = "SS-3S3SPRST3SS";

    /**
     * Set by page() and read by effect(), so it refers to the image of the latest page built.
     */
    private static ImageView image;

    private static View page() {
        FrameLayout page = new FrameLayout(app());
        image = new ImageView(app());
        image.setId(R.id.fragment_image_main_image_iv);
        page.addView(image);
        // Measure and layout give the page its 200 by 400 size; without them its width and height
        // would be 0.
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 200, 400);
        return page;
    }

    private static float effect(View p, char kind, boolean across) {
        switch (kind) {
            case 'S': return across ? p.getScaleX() : p.getScaleY();
            case 'R': return p.getRotation();
            case '3': return across ? p.getRotationY() : p.getRotationX();
            case 'T': return across ? p.getTranslationX() : p.getTranslationY();
            // P lands here: parallax moves the inner image, not the page.
            default: return across ? image.getTranslationX() : image.getTranslationY();
        }
    }

    @Test
    public void everyEffectMovesPagesWithPositionOnThePagersAxis() {
        for (int pos = 0; pos < 14; pos++) {
            for (int orientation = 0; orientation < 2; orientation++) {
                ViewPager.PageTransformer trans = MainApplication.getTrans(pos, orientation);
                assertEquals(CLASSES[pos], trans.getClass());
                if (pos == 2) {
                    continue;
                }
                // Orientation 1 reads the X-axis values and orientation 0 the Y-axis ones. A 3D
                // turn across uses rotationY, the turn about the vertical axis.
                boolean across = orientation == 1;
                View page = page();
                float[] seen = new float[3];
                for (int i = 0; i < 3; i++) {
                    // Positions -0.5, 0 and 0.5 are the left neighbour, the centred page and the
                    // right neighbour.
                    trans.transformPage(page, -0.5f + 0.5f * i);
                    seen[i] = effect(page, KINDS.charAt(pos), across);
                    String at = pos + "/" + orientation + " at " + (-0.5f + 0.5f * i);
                    // nothing moves or turns along the other axis
                    assertEquals(at, 0f, across ? page.getTranslationY() : page.getTranslationX(), 0f);
                    assertEquals(at, 0f, across ? page.getRotationX() : page.getRotationY(), 0f);
                    assertEquals(at, 0f, across ? image.getTranslationY() : image.getTranslationX(), 0f);
                }
                // The effect must differ from the centred value on at least one side.
                assertTrue(pos + "/" + orientation, seen[0] != seen[1] || seen[2] != seen[1]);
            }
        }
    }

    @Test
    public void positionTwoAndUnknownPositionsGiveTheDefaultWhichUndoesTheLastEffect() {
        // 14 and -1 fall outside the 14 known positions.
        for (int pos : new int[]{2, 14, -1}) {
            for (int orientation = 0; orientation < 2; orientation++) {
                ViewPager.PageTransformer trans = MainApplication.getTrans(pos, orientation);
                assertEquals(DefaultTrans.class, trans.getClass());
                View page = page();
                // Effect 5 (FlipTrans) is applied first so the default has something to undo.
                MainApplication.getTrans(5, orientation).transformPage(page, 0.6f);
                trans.transformPage(page, 0.6f);
                // At 0.6 the default restores full alpha and zero rotation and translation.
                assertEquals(1f, page.getAlpha(), 0f);
                assertEquals(0f, page.getRotationX() + page.getRotationY() + page.getTranslationX() + page.getTranslationY(), 0f);
                trans.transformPage(page, 1f);
                // At position 1 the default leaves the page fully transparent.
                assertEquals(0f, page.getAlpha(), 0f);
            }
        }
    }
}
