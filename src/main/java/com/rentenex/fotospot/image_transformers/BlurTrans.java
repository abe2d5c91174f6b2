/*
 * Picasso transformation whose transform builds a blurred, reduced copy by running the
 * RenderScript blur intrinsic from an allocation over the scaled input into one over a second
 * bitmap. It then copies that result back and recycles the source, as Picasso expects when a
 * different bitmap is returned.
 */
package com.rentenex.fotospot.image_transformers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/* Downscales the source and blurs it with RenderScript; on failure the source is returned unchanged. */
public class BlurTrans implements Transformation {
    private Context context;
    private static final float BITMAP_SCALE = 0.4f;
    private static final float BLUR_RADIUS = 7.5f;

    public BlurTrans (Context ctx) {
        context = ctx;
    }
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = null;
        try {
            // Example: a 1000x600 source becomes 400x240, and Math.round turns 333 x 0.4 = 133.2
            // into 133.
            int width = Math.round(source.getWidth() * BITMAP_SCALE);
            int height = Math.round(source.getHeight() * BITMAP_SCALE);
            Bitmap inputBitmap = Bitmap.createScaledBitmap(source, width, height, false);
            // The intrinsic reads from one allocation and writes to another, so the output needs
            // its own bitmap, started as a copy of the scaled input.
            bitmap = Bitmap.createBitmap(inputBitmap);

            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
            // The blur intrinsic accepts radii above 0 up to 25.
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(bitmap);
            // The RenderScript objects hold native memory until they are destroyed.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();
            // The source is recycled only on this path, because the catch path returns it.
            source.recycle();
        }
        catch(Exception e){
            e.printStackTrace();
            bitmap = source;
        }
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso uses this string to tell cached results of different transformations apart.
        return "BlurTransformation(" + "radius=" + BITMAP_SCALE + ")";
    }
}
