/*
 * Feeds a list view one row per lecture, showing its start and end time and then its name.
 * setDataList swaps in a whole new list and redraws, and getView reuses a recycled row or inflates
 * a new one before filling its two text views.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.UTCDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of lectures to pick from: start and end time, then the name.
 */
public class ScheduleSimpleAdapter extends BaseAdapter {

    private List<Lecture> dataList = new ArrayList<>();

    public ScheduleSimpleAdapter() {
    }

    public void setDataList(List<Lecture> dataList) {
        // A null list becomes an empty one, so getCount and the other methods never see null.
        this.dataList = dataList != null ? dataList : new ArrayList<Lecture>();
        notifyDataSetChanged();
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
        // Row ids are the lectures' activity ids, not their positions.
        return dataList.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule_simple, parent, false);
        }
        Lecture lecture = dataList.get(position);

        TextView lectureTime = (TextView) convertView.findViewById(R.id.lectureTime);
        TextView lectureName = (TextView) convertView.findViewById(R.id.lectureName);

        // Starts empty so that a lecture whose times can't be formatted shows a blank time, never
        // one left on a recycled row.
        String time = "";
        try {
            SimpleDateFormat format = UTCDate.format("HH:mm");
            // Joins both times with a dash, for example 09:00 - 10:30.
            time = format.format(lecture.getDateBeginCal().getTime()) + " - " + format.format(lecture.getDateEndCal().getTime());
        } catch (Exception ignored) {
            // A lecture without dates shows no time.
        }
        lectureTime.setText(time);
        lectureName.setText(lecture.getName());

        return convertView;
    }
}
