/*
 * Drives the app's launch under Robolectric with native graphics. The splash screen's started
 * intent is checked and then replayed into MainActivity, whose left menu and banner gallery are
 * waited on. The screen is then drawn at 1920x1080 into a PNG, and the texts on it are printed. A
 * second test destroys MainActivity while a page request is still pending, and passes if the late
 * reply throws nothing.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start as a device runs it: SplashActivity, then the MainActivity it starts, with the left
 * menu and the banner from the stub. Saves target/start.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startShowsMenuAndBanner() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts MainActivity later, so the test waits until an intent is recorded;
        // peek leaves it queued for getNextStartedActivity to take on the next line.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Built with the splash's own intent, so MainActivity receives whatever the splash put on
        // it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The menu buttons and the banner adapter are filled separately, so both are waited on:
        // five menu children and a set adapter mean both loads have landed.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.body_menu)).getChildCount() == 5
                && ((Gallery) main.findViewById(R.id.gallery_flow)).getAdapter() != null);
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.body_menu);
        assertEquals(101, menu.getChildAt(0).getId());
        assertEquals(8, ((Gallery) main.findViewById(R.id.gallery_flow)).getAdapter().getCount());

        View root = main.getWindow().getDecorView();
        // The decor view is measured and laid out with EXACTLY specs at the bitmap's own size, so
        // draw below fills the full 1920x1080 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        Bitmap bmp = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        FileOutputStream out = new FileOutputStream(new File("target/start.png"));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("On screen: " + texts(root));
        assertTrue(new File("target/start.png").length() > 0);
    }

    /** Closed while a page loads: the answer to its request comes after MainActivity is gone. */
    @Test
    public void closedWhileAPageLoads() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main.get().findViewById(R.id.fun_button01).performClick();
        // Destroyed before settle lets the click's page reply arrive, so the reply comes to an
        // activity that is gone.
        main.destroy();
        settle();
    }
}
