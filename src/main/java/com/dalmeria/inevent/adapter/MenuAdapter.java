package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the event menu: one per tab, with the tab's icon and its localized title. A tab with no
 * title text (built from a type alone) shows the type's title string.
 */
public class MenuAdapter extends BaseAdapter {

    private final List<Tab> dataSet;
    private final LayoutInflater inflater;

    public MenuAdapter(List<Tab> dataSet, Context context) {
        this.dataSet = dataSet != null ? dataSet : new ArrayList<Tab>();
        this.inflater = LayoutInflater.from(context);
    }

    /** The live list of tabs; callers add to it and then notify. */
    public List<Tab> getDataSet() {
        return dataSet;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Tab getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_menu, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
            holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tab tab = getItem(position);
        String title = tab.getTitleLocalized();
        if (title == null || title.isEmpty()) {
            int titleRes = tab.titleResId != -1 ? tab.titleResId : Tab.Type.findTitleByTypeTab(tab.type.name());
            title = parent.getContext().getString(titleRes);
        }
        holder.title.setText(title);
        holder.icon.setImageResource(Tab.Type.findIconForTab(tab));

        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
