/*
 * Starts one activity of the app under Robolectric with native graphics, lays its window out at
 * 480 by 800 pixels, prints each visible non-empty text and saves the drawn window as a PNG. The
 * service host is reset and built before the activity is created. It is pumped after setup, so the
 * texts and picture are taken only after that.
 */
package com.SoldeDex.andapps16;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start harness: `mvn test -Dtest=Start [-Dactivity=Name]` starts the named activity (by default
 * the manifest's launcher activity) with the podcast host's stand-in served on localhost, prints
 * the texts on its screen and writes its picture to target/Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String PACKAGE="com.SoldeDex.andapps16";

    @Test
    public void start() throws Exception {
        ServiceHost.reset();
        final ServiceHost host=ServiceHost.forScreens();
        final String name=System.getProperty("activity", "");
        // An empty property picks the launcher activity; otherwise the name is a simple class name
        // in the package, so -Dactivity=Main gives com.SoldeDex.andapps16.Main.
        final Intent intent=name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE)
                : new Intent().setClassName(PACKAGE, PACKAGE+"."+name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        final Class<? extends Activity> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity=Robolectric.buildActivity(type, intent).setup().get();
        final View screen=activity.getWindow().getDecorView();
        host.pump();
        // Measure and layout use the same 480 by 800 size as the bitmap, so the drawing fills the
        // picture exactly.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("== "+type.getSimpleName());
        printTexts(screen);
        final Bitmap bitmap=Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File png=new File("target", type.getSimpleName()+".png");
        try (FileOutputStream out=new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: "+png);
    }

    private static void printTexts(View view) {
        // Not VISIBLE covers both INVISIBLE and GONE, and returning here skips the whole subtree.
        if (view.getVisibility()!=View.VISIBLE) {
            return;
        }
        // Texts are printed depth first, in child order; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length()>0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
