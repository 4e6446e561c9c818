/*
 * Tests the speaker screen against its two data sources, taken in the order the app may receive
 * them: first only the speakers' preload, then the lectures' preload as well. Each preload is
 * started by posting its load event on the default EventBus and awaited by polling the ORMLite
 * DAOs. After each, the screen is opened with only a speakerID, as the speakers list opens it. The
 * second opening must list the speaker's lectures and start the lecture screen for a tapped row.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.SpeakerService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerActivityTest extends ServerTest {

    /**
     * JUnit creates a new instance for each test, so this field holds the application of the test
     * that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opened as the speakers list opens it: speakerID only. */
    private SpeakerActivity open(int speakerID) {
        return Robolectric.buildActivity(SpeakerActivity.class,
                new Intent(app, SpeakerActivity.class).putExtra("speakerID", speakerID)).setup().get();
    }

    /**
     * A missing id returns null here, and the caller's getText() then throws.
     */
    private static TextView text(SpeakerActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void theSpeakerPreloadIsStoredAndTheSpeakerShowsWithTheLecturesTheyGive() throws Exception {
        Person user = SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        Event event = GlobalContents.getGlobalContents(app).getCurrentEvent();

        // Entering the event preloads the speakers; their answer may come before the schedule's.
        EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(user.getTokenID(), event));
        // queryForId can throw, so the condition counts an error as not stored yet and keeps
        // polling for speaker 202.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getSpeakerDao().queryForId(202) != null;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // Opened before any lecture is stored, so the header must show from the speaker data
        // alone.
        SpeakerActivity activity = open(202);
        assertEquals("Helena Horta", text(activity, R.id.speakerName).getText().toString());
        assertEquals("Head of mobile at Acme", text(activity, R.id.speakerHeadline).getText().toString());

        // Once the schedule's preload stored the lectures, the speaker's two lectures are listed by date.
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event, false));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // Any stored lecture ends the wait. The test then relies on the preload having
                    // stored all of this speaker's lectures.
                    return ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getLectureDao().countOf() > 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // A new screen is built because the first one was filled before any lectures existed.
        activity = open(202);
        ViewGroup lectures = (ViewGroup) activity.findViewById(R.id.layoutLectures);
        // Checking both rows by name fixes the order as well as the count.
        assertEquals(2, lectures.getChildCount());
        assertEquals("Opening keynote", ((TextView) lectures.getChildAt(0).findViewById(R.id.lectureName)).getText().toString());
        assertEquals("Workshop: offline-first apps", ((TextView) lectures.getChildAt(1).findViewById(R.id.lectureName)).getText().toString());

        // Tapping the second row must start the lecture screen for that row's lecture, 1002, read
        // from the application's queue of started activities.
        lectures.getChildAt(1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1002, next.getIntExtra("lectureID", 0));
    }
}
