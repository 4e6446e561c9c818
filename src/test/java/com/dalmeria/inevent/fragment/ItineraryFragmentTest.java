/*
 * Checks that the itinerary screen merges an attendee's flights, shuttle transfers and hotel stays
 * into one list in date order. It reuses FlightFragmentTest's sign-in and row-reading helpers and
 * tells the row kinds apart by which view ids each row contains.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalmeria.inevent.ItineraryActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItineraryFragmentTest extends ServerTest {

    @Test
    public void showsFlightsTransfersAndStaysInDateOrder() throws Exception {
        Activity activity = FlightFragmentTest.openAs(ItineraryActivity.class, "carla@example.com", "carla-pass");

        // Flight in, transfer to the hotel, two stays, transfer back, flight home.
        assertEquals("Lisbon airport, Flores Guest House", FlightFragmentTest.rows(activity, 6, R.id.shuttleStart));
        // Only the two hotel rows carry a hotelName view, so six rows yield two names. The earlier
        // rows call has already waited for all six rows.
        assertEquals("Hotel Avenida, Flores Guest House", FlightFragmentTest.rows(activity, 6, R.id.hotelName));
        assertEquals("flight_view, shuttle_view, hotel_view, hotel_view, shuttle_view, flight_view", kinds(activity));
    }

    private static String kinds(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with a flight number counts as a flight, otherwise one with a shuttle start
            // counts as a transfer, and anything else counts as a hotel. The labels are this
            // test's own strings. The rows are read as the earlier calls left them, with no wait
            // or new layout.
            String kind = row.findViewById(R.id.flightNumber) != null ? "flight_view"
                    : row.findViewById(R.id.shuttleStart) != null ? "shuttle_view" : "hotel_view";
            kinds.append(kinds.length() == 0 ? "" : ", ").append(kind);
        }
        return kinds.toString();
    }
}
