/*
 * Base adapter that flattens sections into ListView positions: each section takes one header slot
 * when hasSectionHeaderView says so, followed by its rows. getCount, getSection and
 * getRowInSection each walk the sections from the start on every call, so the subclass's counts
 * must not change between calls for one position. Header positions get their own view type and are
 * disabled. The adapter must also be set as the list's item click listener for onRowItemClick to
 * be reached.
 */
package com.dalmeria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections, each with an optional header and its rows. Subclasses answer by
 * (section, row); this class turns that into the flat positions of a ListView. Headers are not
 * clickable; a click on a row goes to {@link #onRowItemClick}.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) count++;
            count += numberOfRows(section);
        }
        return count;
    }

    /** Section holding the flat position, or -1 when it is past the end. */
    int getSection(int position) {
        int start = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            // Example: a section with a header and 2 rows, then one with 3 rows and no header,
            // fill positions 0–2 and 3–5, so position 4 returns section 1.
            int size = numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
            if (position < start + size) return section;
            start += size;
        }
        return -1;
    }

    /** Row of the position inside its section; -1 for a section header. */
    int getRowInSection(int position) {
        int start = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            boolean header = hasSectionHeaderView(section);
            int size = numberOfRows(section) + (header ? 1 : 0);
            if (position < start + size) {
                int offset = position - start;
                // Offset 0 in a headed section is the header and yields -1. In the example above,
                // position 1 is row 0 of section 0 and position 4 is row 1 of section 1.
                return header ? offset - 1 : offset;
            }
            start += size;
        }
        return -1;
    }

    boolean isSectionHeader(int position) {
        // A position past the end also yields row -1, so the section check keeps it from counting
        // as a header.
        return getSection(position) != -1 && getRowInSection(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        int section = getSection(position);
        int row = getRowInSection(position);
        if (section == -1 || row == -1) return null;
        return getRowItem(section, row);
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so a row's id changes whenever anything before it is added or
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSection(position);
        int row = getRowInSection(position);
        if (row == -1) {
            View header = getSectionHeaderView(section, convertView, parent);
            // getView must not return null, so a blank View is returned when the subclass gives no
            // header.
            return header != null ? header : new View(parent.getContext());
        }
        return getRowView(section, row, convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof android.widget.ListView) {
            // Positions given by a ListView count its header views too.
            position -= ((android.widget.ListView) parent).getHeaderViewsCount();
        }
        int section = getSection(position);
        int row = getRowInSection(position);
        // Clicks on headers, or on positions outside the adapter such as footer views, are
        // dropped.
        if (section != -1 && row != -1) {
            onRowItemClick(parent, view, section, row, id);
        }
    }
}
