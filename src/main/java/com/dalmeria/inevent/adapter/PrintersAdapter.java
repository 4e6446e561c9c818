/*
 * Backs the printer picker list with printers appended one at a time through addToDataList, each
 * shown in the platform's two-line list item. getView reuses the row it is given, puts the name on
 * the first line and shows the address on the second only when there is one. Item ids are
 * positions.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the printer picker dialog: the printer's name with its address underneath.
 */
public class PrintersAdapter extends BaseAdapter {

    /**
     * No method here removes entries, so the list only grows.
     */
    private List<Data> dataList = new ArrayList<>();

    public PrintersAdapter() {
    }

    /** Appends one printer and refreshes the list. */
    public void addToDataList(Data data) {
        // Rows appear in the order they are added, and duplicates are kept.
        dataList.add(data);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The platform's two-line layout provides text1 and text2, which are filled in below.
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Data data = dataList.get(position);

        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView address = (TextView) view.findViewById(android.R.id.text2);

        name.setText(data.name);
        // Network printers found by discovery come without an address.
        if (data.address == null || data.address.isEmpty()) {
            address.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches, so a reused row that hid its address shows it
            // again.
            address.setVisibility(View.VISIBLE);
            address.setText(data.address);
        }

        return view;
    }

    public static class Data {
        public String address;
        public String name;

        /**
         * Takes the address first and the name second.
         */
        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
