/*
 * Fills the quick-actions grid from a list of Data, each pairing an action Type with a title
 * string resource and an icon-glyph string resource. setDataList replaces the list and refreshes
 * the grid, and getType maps a tapped position back to its action. Cells are reused when the grid
 * passes one in, and both texts are rewritten on every call.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the menu's quick-actions grid: an icon-font glyph over a title, one per action.
 */
public class QuickActionsAdapter extends BaseAdapter {

    /**
     * Tells which action a cell stands for; getType returns it for a position.
     */
    public enum Type {
        QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL
    }

    public static class Data {
        private final Type type;
        /**
         * Passed to TextView.setText(int), so it must be a string resource id.
         */
        private final int titleRes;
        /**
         * Also a string resource id; its text is placed in the quickActionIcon view.
         */
        private final int iconFontRes;

        public Data(Type type, int titleRes, int iconFontRes) {
            this.type = type;
            this.titleRes = titleRes;
            this.iconFontRes = iconFontRes;
        }
    }

    private final LayoutInflater inflater;
    private List<Data> dataList = new ArrayList<>();

    public QuickActionsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setDataList(List<Data> dataList) {
        // A null list becomes an empty one so getCount and getView keep working.
        this.dataList = dataList != null ? dataList : new ArrayList<Data>();
        notifyDataSetChanged();
    }

    /**
     * The position must be a valid index into the current list.
     */
    public Type getType(int position) {
        return dataList.get(position).type;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Data getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_quick_action, parent, false);
        }
        // No holder is kept, so both views are looked up by id each time a cell is drawn.
        Data data = getItem(position);
        ((TextView) convertView.findViewById(R.id.quickActionIcon)).setText(data.iconFontRes);
        ((TextView) convertView.findViewById(R.id.quickActionTitle)).setText(data.titleRes);
        return convertView;
    }
}
