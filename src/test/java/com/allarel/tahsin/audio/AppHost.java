/*
 * Takes one activity through Robolectric's full lifecycle and lets the app run for 1.5 seconds of
 * real time. It then lays out the window at a fixed 480 by 800 pixels, prints every visible
 * non-empty text in tree order and draws the window into a PNG. The screen name must be a simple
 * class name in this package that extends Activity; otherwise the class lookup or asSubclass
 * throws and the test fails.
 */
package com.allarel.tahsin.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The Robolectric host: starts the launcher (or the screen named by -Dscreen), prints the texts on
 * the screen and writes a PNG of the window to target/. Run: mvn test -Dtest=AppHost -Dscreen=NAME
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> type = Class.forName("com.allarel.tahsin.audio." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Steps the looper and hands started services to their instances, so screens that start or
        // bind services show their loaded state.
        AppSystem.run(1500);
        View root = activity.getWindow().getDecorView();
        // Measures and lays out at a fixed size, so the image has the same dimensions on every
        // run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved as target/" + screen + ".png");
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE views end the walk, so a hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
