package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the RecyclerView adapters: holds the list of items and the item click listener.
 * Subclasses create and bind the holders.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> dataList;
    protected OnClickListener<VH> onClickListener;

    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View view, T viewHolder);
    }

    public BaseRecyclerAdapter() {
        dataList = new ArrayList<T>();
    }

    public void setOnClickListener(OnClickListener<VH> onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** Replaces the items (null clears them) and refreshes the list. */
    public void setDataList(List<T> dataList) {
        this.dataList = dataList != null ? dataList : new ArrayList<T>();
        notifyDataSetChanged();
    }

    /** The live list of items. */
    public List<T> getDataList() {
        if (dataList == null) {
            dataList = new ArrayList<T>();
        }
        return dataList;
    }

    /** Appends items without refreshing; the caller notifies the inserted range. */
    public void appendToDataList(List<T> items) {
        if (items != null) {
            getDataList().addAll(items);
        }
    }

    /** Appends items and refreshes the list. */
    public void addToDataList(List<T> items) {
        appendToDataList(items);
        notifyDataSetChanged();
    }

    /** Appends items and refreshes the list. */
    public void justAddToDataList(List<T> items) {
        addToDataList(items);
    }

    /** Removes one item; the caller notifies. */
    public void removeFromDataList(T item) {
        if (dataList != null) {
            dataList.remove(item);
        }
    }

    /** No filtering by default; searchable adapters override it. */
    public Filter getFilter() {
        return null;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
