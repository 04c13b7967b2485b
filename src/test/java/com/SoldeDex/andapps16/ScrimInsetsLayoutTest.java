/*
 * Draws each of the three scrim-inset layouts into a 200 by 300 bitmap, once before and once after
 * giving it insets, and checks that the red foreground then covers the four inset bands but not
 * the centre. Native graphics mode is needed so drawing writes real pixels.
 */
package com.SoldeDex.andapps16;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void eachLayoutPaintsItsDrawableOverTheInsetsOnly() {
        final Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
        // Red reaches each layout through the insetForeground attribute, as it would from layout
        // XML.
        final AttributeSet attrs=Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        // With a 200 by 300 layout the bands are x under 10, y under 20, x from 170 and y from
        // 260; the probes at (100,5), (100,290), (5,150) and (190,150) fall in top, bottom, left
        // and right, and (100,150) in none.
        final Rect insets=new Rect(10, 20, 30, 40);
        final View[] layouts={
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 300);
            final Bitmap blank=draw(layout);
            // Before any insets nothing is painted at the top; 0 is a fully transparent pixel.
            assertEquals(0, blank.getPixel(100, 5));

            // Called through each concrete type because fitSystemWindows is protected on View.
            if (layout instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            }
            final Bitmap bitmap=draw(layout);
            assertEquals(Color.RED, bitmap.getPixel(100, 5));
            assertEquals(Color.RED, bitmap.getPixel(100, 290));
            assertEquals(Color.RED, bitmap.getPixel(5, 150));
            assertEquals(Color.RED, bitmap.getPixel(190, 150));
            assertEquals(0, bitmap.getPixel(100, 150));
        }
    }

    /**
     * A fresh bitmap, transparent when created, for each draw, so an earlier drawing never shows
     * through.
     */
    private static Bitmap draw(View view) {
        final Bitmap bitmap=Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
