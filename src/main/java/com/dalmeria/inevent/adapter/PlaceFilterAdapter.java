/*
 * Feeds the schedule's place filter list. Data.buildDataList queries the lecture table for the
 * current event, keeps one entry per placeID, and sorts the result by name without regard to case;
 * setDataList installs such a list and clears the selection. The selection is a row index kept in
 * selectedItem and changed by setSelectedItem or setSelectedItemByID, and getView colors the
 * selected row and resets every other one. Item ids are place ids rather than positions.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The places of the schedule filter: one row per place that holds a lecture of the current event,
 * with at most one row selected.
 */
public class PlaceFilterAdapter extends BaseAdapter {

    /**
     * One place of the current event's lectures.
     */
    public static class Data {
        /**
         * Key that removes duplicate places, and the value getItemId returns.
         */
        public int placeID;
        /**
         * Never null when built by buildDataList, because null names are turned into "".
         */
        public String placeName;

        public Data(int placeID, String placeName) {
            this.placeID = placeID;
            this.placeName = placeName;
        }

        /**
         * The distinct places (placeID other than 0) of the current event's lectures, sorted by
         * name. Null when there is no current event.
         */
        public static List<Data> buildDataList(Context context) {
            final Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
            if (event == null) {
                return null;
            }

            final List<Data> dataList = new ArrayList<>();
            try {
                // The eventID is compared as a string, and ne("placeID", 0) leaves out lectures
                // that have no place.
                final List<Lecture> lectures = ContentHelper.getDbHelper(context).getLectureDao().queryBuilder()
                        .where().eq("eventID", String.valueOf(event.getEventID()))
                        .and().ne("placeID", 0)
                        .query();

                // Each lecture is checked against the places collected so far, so three lectures
                // at place 5 give one row, named after the first of them that the query returns.
                for (Lecture lecture : lectures) {
                    boolean known = false;
                    for (Data data : dataList) {
                        if (data.placeID == lecture.getPlaceID()) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        final String name = lecture.getPlaceName();
                        // A null name becomes "" so compareToIgnoreCase in the sort below never
                        // gets null.
                        dataList.add(new Data(lecture.getPlaceID(), (name == null) ? "" : name));
                    }
                }
            } catch (SQLException e) {
                // On a query error the list keeps whatever was collected, possibly nothing, and is
                // still sorted and returned rather than null.
                e.printStackTrace();
            }

            // Sorting ignores case, so "atrium" comes between "Annex" and "Ballroom".
            Collections.sort(dataList, new Comparator<Data>() {
                @Override
                public int compare(Data d1, Data d2) {
                    return d1.placeName.compareToIgnoreCase(d2.placeName);
                }
            });

            return dataList;
        }
    }

    private List<Data> dataList = new ArrayList<>();
    /**
     * -1 means no row is selected.
     */
    private int selectedItem = -1;

    public PlaceFilterAdapter() {
    }

    public void setDataList(List<Data> dataList) {
        // A null list becomes an empty one so getCount works; the selection is cleared because an
        // old index could now point at a different place.
        this.dataList = (dataList == null) ? new ArrayList<Data>() : dataList;
        this.selectedItem = -1;
        notifyDataSetChanged();
    }

    /**
     * Selects the row at this position; -1 clears the selection.
     */
    public void setSelectedItem(int position) {
        // Out-of-range positions clear the selection: with three rows, position 7 becomes -1.
        this.selectedItem = (position >= 0 && position < dataList.size()) ? position : -1;
        notifyDataSetChanged();
    }

    /**
     * Selects the row of this place; an unknown place clears the selection.
     */
    public void setSelectedItemByID(int placeID) {
        int position = -1;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).placeID == placeID) {
                position = i;
                break;
            }
        }
        // With no matching place, position stays -1, which clears the selection.
        setSelectedItem(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).placeID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_place_filter, parent, false);
        }

        final TextView placeName = (TextView) convertView.findViewById(R.id.placeName);
        placeName.setText(dataList.get(position).placeName);

        final boolean selected = position == selectedItem;
        placeName.setTextColor(ContextCompat.getColor(parent.getContext(), selected ? R.color.textHeader : R.color.reTextGray));
        // 0 is a fully transparent color, so a reused view that had been selected loses its
        // highlight.
        convertView.setBackgroundColor(selected ? ContextCompat.getColor(parent.getContext(), R.color.placeFilterSelected) : 0);

        return convertView;
    }
}
