/*
 * Tests the stream screen for two lectures of event 101, each opened after the participant's
 * schedule has been stored. open() replaces the stored lecture's stream with an older address
 * before building the screen. A test therefore passes only if the screen uses the server's current
 * stream and not the stored copy.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest extends ServerTest {

    /** The screen opened as the lecture screen opens it, from a schedule stored before the stream last changed. */
    private static StreamActivity open(int lectureID) throws Exception {
        // storeSchedule returns the lecture with this ID. An ID not in the schedule returns null,
        // and the next line then throws.
        Lecture stored = ScreenSteps.storeSchedule(SignedIn.inEvent("carla@example.com", "carla-pass", 101), lectureID);
        stored.setStream("https://stream.dalmeria.example/old");
        // Writing the change through the lecture DAO makes the stored copy differ from the
        // server's.
        ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLectureDao().update(stored);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamActivity.class).putExtra("lectureID", lectureID);
        return Robolectric.buildActivity(StreamActivity.class, intent).setup().get();
    }

    @Test
    public void theKeynotesStreamPlaysUnderItsName() throws Exception {
        StreamActivity activity = open(1001);
        assertEquals("Opening keynote", activity.getSupportActionBar().getTitle());
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        // The player is added to the container later, so the test waits for a first child.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return container.getChildCount() > 0;
            }
        }));
        WebView player = (WebView) container.getChildAt(0);
        assertEquals("https://stream.dalmeria.example/keynote", shadowOf(player).getLastLoadedUrl());
        // The player must fill the container's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
    }

    @Test
    public void aLectureWithoutStreamSaysSo() throws Exception {
        StreamActivity activity = open(1002);
        // shown() waits until the empty-stream text is visible and fails if it never appears. For
        // 1002, the old stored stream must therefore not be played.
        shown(activity, activity.getString(R.string.streamEmpty));
    }
}
