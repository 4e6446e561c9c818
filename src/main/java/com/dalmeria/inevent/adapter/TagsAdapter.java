/*
 * Feeds a list view one checkable row per tag, with each name drawn in its tag's colour. Row ids
 * are tag ids and are declared stable, so the checked item ids a choice list reports are the ids
 * of the chosen tags.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dalmeria.inevent.R;

import java.util.List;

/**
 * Checkable rows of tags, each name in its tag colour. Item ids are the tag ids, so a multiple-choice
 * list gives the chosen tags through its checked positions.
 */
public class TagsAdapter extends BaseAdapter {

    public static class Data {
        public int tagID;
        public String name;
        public int color;
    }

    private final LayoutInflater inflater;
    private final List<Data> dataList;

    public TagsAdapter(Context context, List<Data> dataList) {
        this.inflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list asks for no positions.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Data getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).tagID;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids hold only while each tagID is unique within the list.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_tag, parent, false);
        }
        Data data = getItem(position);
        CheckedTextView tagName = (CheckedTextView) convertView.findViewById(R.id.tagName);
        tagName.setText(data.name);
        // color is used as a packed colour value, not as a resource id.
        tagName.setTextColor(data.color);
        return convertView;
    }
}
