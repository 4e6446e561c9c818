/*
 * Tests the materials list in its two modes: a lecture's materials when lectureID is passed, and
 * the event's otherwise. ScreenSteps.shown waits for a row's text and find looks for it. The first
 * test taps a lecture's slides and checks the DownloadManager request and the toast. The second
 * opens the event list and a lecture list on top of it, then checks that the event list still has
 * its three rows.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.find;
import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaterialsActivityTest extends ServerTest {

    @Test
    public void aLecturesMaterialIsDownloadedOnATap() throws Exception {
        // Signs in and makes event 101 current through SignedIn before any screen is built.
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // Opened as the lecture screen opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialsActivity.class).putExtra("lectureID", 1002);
        MaterialsActivity activity = Robolectric.buildActivity(MaterialsActivity.class, intent).setup().get();
        // The lecture list shows its own material but not the event's attendee guide, so the two
        // lists are kept apart.
        shown(activity, "Workshop exercises");
        assertNull(find(activity.getWindow().getDecorView(), "Attendee guide"));

        ListView list = (ListView) activity.findViewById(R.id.listMaterials);
        // getPositionForView turns the row into its adapter position, and getChildAt is given the
        // same number. That only matches while the list is unscrolled, since child indexes count
        // from the first visible row.
        int slides = list.getPositionForView(shown(activity, "Workshop slides"));
        list.performItemClick(list.getChildAt(slides), slides, slides);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is queued, and its URI must be the slides file, so the tap
        // maps to the material that was tapped.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://dalmeria.example/files/offline-first.pdf",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals(activity.getString(R.string.toastDownloadStarted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEventsMaterialsStayWhileALecturesAreListed() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // The event's materials, as the menu opens them, stay behind a lecture's.
        MaterialsActivity event = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
        shown(event, "Attendee guide");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialsActivity.class).putExtra("lectureID", 1002);
        shown(Robolectric.buildActivity(MaterialsActivity.class, intent).setup().get(), "Workshop exercises");
        // The event list still holds 3 rows after the lecture list has loaded, so loading one list
        // does not replace the other's data.
        assertEquals(3, ((ListView) event.findViewById(R.id.listMaterials)).getAdapter().getCount());
    }
}
