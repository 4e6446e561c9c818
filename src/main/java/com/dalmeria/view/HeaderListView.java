/*
 * Stacks a ListView and a header frame in one FrameLayout, with the frame drawn over the top of
 * the list. On every scroll, and whenever the adapter's data changes, updatePinnedHeader asks the
 * SectionAdapter which section the first visible row belongs to and shows that section's header
 * view in the frame. It hides the frame while the real header row is fully in view. pinnedSection
 * records which section the frame holds, so the header view is built only when the section
 * changes; -1 means none, and resetting it forces a rebuild.
 */
package com.dalmeria.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list of sections (see {@link SectionAdapter}) whose current section's header stays pinned at
 * the top while its rows scroll under it.
 */
public class HeaderListView extends FrameLayout {

    private ListView listView;
    private FrameLayout pinnedHeader;
    private SectionAdapter adapter;
    private int pinnedSection = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Resetting first makes the header view be built anew, since the section's content may
            // have changed with the data.
            pinnedSection = -1;
            updatePinnedHeader();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HeaderListView(Context context) {
        super(context);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listView = new ListView(context);
        listView.setId(View.NO_ID);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pinnedHeader = new FrameLayout(context);
        // Added after the list, so the FrameLayout draws it on top.
        addView(pinnedHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePinnedHeader();
            }
        });
    }

    public void setAdapter(SectionAdapter adapter) {
        if (this.adapter != null) {
            // The old adapter stops notifying this view, so its later changes cannot reset the
            // header.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        pinnedSection = -1;
        listView.setAdapter(adapter);
        // The adapter also receives the list's item clicks.
        listView.setOnItemClickListener(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        updatePinnedHeader();
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Gives the inner list's answer, so a parent that asks this view whether it can scroll
        // learns whether the list can still move.
        return listView.canScrollVertically(direction);
    }

    /** Shows the header of the section at the top of the list, pushed up by the next header. */
    private void updatePinnedHeader() {
        if (adapter == null || adapter.getCount() == 0 || listView.getChildCount() == 0) {
            pinnedHeader.removeAllViews();
            pinnedHeader.setVisibility(GONE);
            pinnedSection = -1;
            return;
        }

        int first = listView.getFirstVisiblePosition();
        // The first visible row may be any row; getSection maps it to its section, and -1, for a
        // row outside any section, hides the frame below.
        int section = adapter.getSection(first);
        View firstChild = listView.getChildAt(0);

        // The list's own header sits at the top, in place: no pinned copy needed.
        if (section == -1 || !adapter.hasSectionHeaderView(section)
                || (adapter.isSectionHeader(first) && firstChild.getTop() >= 0)) {
            pinnedHeader.setVisibility(GONE);
            return;
        }

        if (section != pinnedSection) {
            pinnedHeader.removeAllViews();
            // A null result leaves the frame empty and hidden with pinnedSection unchanged, so the
            // next update tries again.
            View header = adapter.getSectionHeaderView(section, null, pinnedHeader);
            if (header == null) {
                pinnedHeader.setVisibility(GONE);
                return;
            }
            pinnedHeader.addView(header);
            pinnedSection = section;
        }
        pinnedHeader.setVisibility(VISIBLE);

        // When the next section's header reaches the pinned one, push it up.
        float translation = 0;
        // Only the second visible row is checked, since a header can push the pinned one only when
        // it is directly below it.
        if (listView.getChildCount() > 1 && adapter.isSectionHeader(first + 1)) {
            int nextTop = listView.getChildAt(1).getTop();
            int height = pinnedHeader.getHeight();
            if (height > 0 && nextTop < height) {
                // Example: a pinned height of 48 with the next header's top at 30 gives -18,
                // moving the pinned header up by the overlap; once nextTop reaches 48 the
                // translation stays 0.
                translation = nextTop - height;
            }
        }
        pinnedHeader.setTranslationY(translation);
    }
}
