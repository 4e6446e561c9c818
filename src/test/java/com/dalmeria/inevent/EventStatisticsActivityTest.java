/*
 * Checks that check-ins made from the event's presence list show up in the statistics screen's
 * figures. The test reads the checked-in and present counts from the statistics screen. It checks
 * in two attendees on the presence list, confirming each in its dialog and waiting for the row to
 * show the checked-in state. It then opens the statistics again and expects both counts to have
 * risen by two.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventStatisticsActivityTest extends ServerTest {

    /** Opens the statistics from the access-control menu and reads the figure after the label's text. */
    private static int[] figures(StaffAccess staff) throws Exception {
        // The statistics are opened with the same intent that staff access builds for the
        // access-control entry.
        final EventStatisticsActivity screen = Robolectric.buildActivity(EventStatisticsActivity.class,
                staff.entry(QrCodeScannerHelper.TYPE.ACCESS_CONTROL)).setup().get();
        final ViewGroup lines = (ViewGroup) screen.findViewById(R.id.layoutStatistics);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The lines are filled once the server answers, so an empty layout means the load
                // has not finished.
                return lines.getChildCount() > 0;
            }
        }));
        // Fixed positions: the checked-in figure is the second child and the present figure the
        // fourth, so changing the layout's order breaks this reading.
        String checkedIn = ((TextView) lines.getChildAt(1)).getText().toString();
        String present = ((TextView) lines.getChildAt(3)).getText().toString();
        // Formatting each label with an empty argument leaves only its fixed text; removing that
        // from the shown line leaves the bare number for parseInt, which throws if anything else
        // is left.
        return new int[]{Integer.parseInt(checkedIn.replace(screen.getString(R.string.statistics_checked_in, ""), "")),
                Integer.parseInt(present.replace(screen.getString(R.string.statistics_present, ""), ""))};
    }

    /** Checks the attendee in through the event's presence list, as staff do. */
    private static void checkIn(final PresenceActivity presence, final String name) throws Exception {
        final RecyclerView list = (RecyclerView) presence.findViewById(R.id.recyclerView);
        // A one-element array, because the anonymous condition can only capture final locals, yet
        // it has to hand back the row it finds.
        final View[] row = new View[1];
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Laying the list out at 5000 pixels binds many rows at once; the layout is
                // repeated on each poll because the list can fill in after the first try.
                ScreenSteps.layOut(list, 5000);
                for (int i = 0; i < list.getChildCount(); i++)
                    if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                        row[0] = list.getChildAt(i);
                return row[0] != null;
            }
        }));
        // Tapping the row opens a confirm dialog, and the check-in is only sent once its positive
        // button is pressed.
        row[0].performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Waits for the row itself to show the checked-in text, so the next check-in
                // starts only after this one has been saved.
                return presence.getString(R.string.checked_in).contentEquals(
                        ((TextView) row[0].findViewById(R.id.txtCheckedIn)).getText());
            }
        }));
    }

    @Test
    public void twoCheckInsShowInTheEventsFigures() throws Exception {
        StaffAccess staff = new StaffAccess();
        // The counts are read before the check-ins, so the test holds whatever the server's
        // starting figures are.
        int[] before = figures(staff);

        Intent intent = new Intent(staff.app, PresenceActivity.class);
        // Selects the presence list for the whole event.
        intent.putExtra("presenceFor", PresenceFor.EVENT);
        PresenceActivity presence = Robolectric.buildActivity(PresenceActivity.class, intent).setup().get();
        checkIn(presence, "Carla Costa");
        checkIn(presence, "Diego Dias");

        int[] after = figures(staff);
        // Each of the two check-ins adds one to both the checked-in and the present figures.
        assertEquals(before[0] + 2, after[0]);
        assertEquals(before[1] + 2, after[1]);
    }
}
