/*
 * Drives the app from launch to the event list as a launcher would on a first run, using native
 * graphics so screens can be drawn. The loop builds each activity from the intent the previous one
 * started, lets the main looper run three seconds so delayed posts fire, and taps next on the
 * tutorial. It stops when no activity is started or after five screens. show() lays each screen
 * out at 1080 by 1920, prints its visible texts and saves a PNG, and visibleTexts() walks the view
 * tree to collect them.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: the application, then the launcher activity and each activity that it opens next, as a
 * launcher would run them on a first run (going on from the tutorial), against the stand-in server on loopback.
 * Each screen's visible texts are printed and a picture of it is saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTest {

    @Test
    public void theStartReachesTheCompanysEventList() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity last = activity;
        List<String> order = new ArrayList<>();
        // The cap of five stops a loop of launches from running forever. The expected order has
        // four screens, so a fifth would fail the order assertion.
        for (int screens = 0; activity != null && screens < 5; screens++) {
            show(activity);
            last = activity;
            order.add(activity.getClass().getSimpleName());
            // On a first run the tutorial shows; the user goes on from it.
            if (activity instanceof TutorialActivity)
                activity.findViewById(R.id.buttonNext).performClick();
            // Three seconds of looper time lets delayed posts fire before the next started intent
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A null intent ends the loop. Otherwise the activity class is loaded by name and
            // built with that same intent, extras included.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // MainActivity appears twice: once before the tutorial and again after the user goes on
        // from it.
        assertEquals("[SplashActivity, MainActivity, TutorialActivity, MainActivity]", order.toString());
        // After next is tapped on the tutorial, the first-run flag must read as cleared.
        assertFalse(TutorialActivity.isFirstTime(last));

        final RecyclerView events = (RecyclerView) last.findViewById(R.id.recyclerView);
        // The event list fills later, so the test waits for a non-empty adapter before the second
        // show(), which makes the saved picture include the events.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return events.getAdapter() != null && events.getAdapter().getItemCount() > 0;
            }
        }));
        show(last);
        List<String> texts = visibleTexts(last.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Dalmeria Tech Summit"));
        assertTrue(texts.toString(), texts.contains("Partner Forum"));
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        ScreenSteps.layOut(root, 1920);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + visibleTexts(root));

        // The bitmap has the same size as the layout, so the drawing covers the whole laid-out
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored. If the folder cannot be made, the stream below throws.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Any view that is not VISIBLE ends the walk for its whole subtree, so none of its
        // children's texts are collected.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are skipped. A TextView's own text is added before its children's, so texts
        // come out in pre-order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
