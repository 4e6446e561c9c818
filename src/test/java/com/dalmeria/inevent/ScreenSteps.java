package com.dalmeria.inevent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the screen tests share: storing the schedule, finding shown texts, and tapping a popup menu and a dialog. */
public class ScreenSteps {

    /** Stores event 101's schedule as the user's schedule tab does; answers the lecture with the given id. */
    public static Lecture storeSchedule(Person user, int activityID) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lecture found = null;
        for (JsonResponse entry : LectureService.getCalls(app).find(user.getTokenID(), 101).execute().body()) {
            if (entry.self.has("meetingID")) {
                ContentHelper.getDbHelper(app).getMeetingDao().createOrUpdate(new Meeting(entry.self, app));
            } else {
                Lecture lecture = new Lecture(entry.self);
                ContentHelper.getDbHelper(app).getLectureDao().createOrUpdate(lecture);
                if (lecture.getActivityID() == activityID)
                    found = lecture;
            }
        }
        GlobalContents.getGlobalContents(app).setCurrentLecture(found);
        return found;
    }

    /** The first shown view with the given text, once the screen shows it. */
    public static TextView shown(final Activity activity, final String text) throws Exception {
        final TextView[] found = new TextView[1];
        assertTrue(text, TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                found[0] = find(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        }));
        return found[0];
    }

    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Lays the view out as a screen 1080 pixels wide and the given height shows it. */
    public static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Taps the item with the title in the popup menu that the screen showed last (a row's options). */
    public static void popupItem(String title) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(title + " not in the menu");
    }

    /** Taps the positive button of the dialog that the screen showed last. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }
}
