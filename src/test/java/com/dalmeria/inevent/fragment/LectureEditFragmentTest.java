/*
 * Exercises editing a lecture's name from its detail screen. openWorkshop stores lecture 1002 in
 * the user's schedule and opens LectureActivity with that id, as the schedule does. The edit
 * action brings up the edit fragment, and a save returns to the lecture fragment. One test has a
 * staff user rename the lecture and checks both the shown title and the local database; another
 * checks that a blank name is refused with a field error; the last checks that an attendee is not
 * offered the edit action.
 */
package com.dalmeria.inevent.fragment;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.SignedIn;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LectureEditFragmentTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The workshop's screen opened as the schedule opens it, for the given user. */
    private LectureActivity openWorkshop(Person user) throws Exception {
        // The lecture is stored before buildActivity, since setup runs the whole start-up
        // lifecycle in one call.
        ScreenSteps.storeSchedule(user, 1002);
        Intent intent = new Intent(app, LectureActivity.class).putExtra("lectureID", 1002);
        return Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
    }

    private static EditText field(LectureActivity activity, int id) {
        // Idling the main looper first runs any posted work, such as the fragment change queued by
        // the edit click. The view looked up afterwards therefore belongs to the fragment now on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void staffRenameTheLectureAndSeeItShown() throws Exception {
        LectureActivity activity = openWorkshop(SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101));
        assertTrue(activity.findViewById(R.id.actionEdit).isShown());
        activity.findViewById(R.id.actionEdit).performClick();
        // The edit form opens with the current name already filled in.
        assertEquals("Workshop: offline-first apps", field(activity, R.id.editName).getText().toString());

        // The field is looked up again here rather than kept from the earlier call, so the looper
        // is idled before each use.
        field(activity, R.id.editName).setText("Workshop: sync that works");
        activity.findViewById(R.id.buttonSave).performClick();

        final LectureActivity screen = activity;
        // Saving completes asynchronously. The test waits until the current fragment is the
        // lecture view again and that view exists, and only then looks for the new title.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return screen.currentFragment instanceof LectureFragment && screen.currentFragment.getView() != null;
            }
        }));
        assertEquals("Workshop: sync that works", shown(activity, "Workshop: sync that works").getText().toString());
        // The new text must sit in the lectureName view, not merely appear somewhere on screen.
        assertEquals(R.id.lectureName, shown(activity, "Workshop: sync that works").getId());
        // The lecture is read back from the local database through its DAO, so the rename has to
        // be stored and not only shown.
        assertEquals("Workshop: sync that works",
                ContentHelper.getDbHelper(app).getLectureDao().queryForId(1002).getName());
    }

    @Test
    public void anEmptyNameSavesNothing() throws Exception {
        LectureActivity activity = openWorkshop(SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101));
        activity.findViewById(R.id.actionEdit).performClick();
        // A single space still draws the required-field error, so the name check must ignore
        // surrounding whitespace.
        field(activity, R.id.editName).setText(" ");
        activity.findViewById(R.id.buttonSave).performClick();

        // After the refusal the edit fragment stays current and the progress view stays hidden.
        assertEquals(activity.getString(R.string.requiredField), field(activity, R.id.editName).getError().toString());
        assertTrue(activity.currentFragment instanceof LectureEditFragment);
        assertFalse(activity.findViewById(R.id.progress).isShown());
    }

    @Test
    public void anAttendeeHasNoEdit() throws Exception {
        LectureActivity activity = openWorkshop(SignedIn.inEvent("carla@example.com", "carla-pass", 101));
        // For the attendee the edit action is still in the layout, since findViewById finds it,
        // but it is not shown.
        assertFalse(activity.findViewById(R.id.actionEdit).isShown());
    }
}
