/*
 * Builds the access-control menu as a RecyclerView list in which each row is a Data entry: a
 * scanner mode type, a title and, for section headers, a description. The type's id is the view
 * type, and onCreateViewHolder turns that id back into a type so headers get their own layout.
 * onBindViewHolder then picks the icon glyph and color for each type. Taps on any row go through
 * the ViewHolder to the listener given to the constructor, together with the holder, whose data
 * field holds the tapped entry.
 */
package com.dalmeria.inevent.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

public class AccessControllerAdapter extends BaseRecyclerAdapter<AccessControllerAdapter.Data,
                                                           AccessControllerAdapter.ViewHolder> {
    /**
     * Shared by every holder this adapter creates; it is passed into each ViewHolder in
     * onCreateViewHolder, so it must be set before rows are created.
     */
    private OnClickListener onClickListener;

    public AccessControllerAdapter(OnClickListener onClickListener) {
        super();

        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The viewType is the id from getItemViewType, so parseId gives back the row's TYPE; only
        // SECTION_HEADER rows use the header layout, and every other type shares the item layout.
        if (QrCodeScannerHelper.TYPE.parseId(viewType) == QrCodeScannerHelper.TYPE.SECTION_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_access_controller_section_header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_access_controller, parent, false);
        }
        ViewHolder vh = new ViewHolder(v, onClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The entry is stored on the holder so the click handler can hand the tapped Data to the
        // listener.
        final Data d = dataList.get(position);
        holder.data = d;

        switch (d.type) {
            case SECTION_HEADER:
                holder.title.setText(d.title);

                // Headers need a non-null description, because equals is called on it. An empty
                // string hides the description view so the header takes only the title's height.
                if (d.description.equals(""))
                    holder.description.setVisibility(View.GONE);
                else {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(d.description);
                }
                break;
            case SPONSOR:
                holder.title.setText(d.title);
                // Each mode pairs a glyph string with a color: check-in modes use the "in" color,
                // check-out modes the "out" color, logout a red, and the rest the general color.
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;
            case BADGE_PRINT:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_print, R.color.qrcodeselector_general);
                break;
            case BADGE_PRINT_SETTINGS:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_settings, R.color.qrcodeselector_general);
                break;
            case SELF_SERVICE_CHECK_IN:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_check, R.color.qrcodeselector_general);
                break;
            case CHECK_IN_ACTIVITY:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_event_available, R.color.qrcodeselector_in);
                break;
            case CHECK_OUT_ACTIVITY:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_event_busy, R.color.qrcodeselector_out);
                break;
            case CHECK_IN_EVENT:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_add_circle, R.color.qrcodeselector_in);
                break;
            case CHECK_OUT_EVENT:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_remove_circle, R.color.qrcodeselector_out);
                break;
            case GENERIC:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;
            case ACCESS_CONTROL:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_equalizer, R.color.qrcodeselector_general);
                break;
            case OFFLINE_SYNC:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_sync, R.color.qrcodeselector_general);
                break;
            case NFC_SYNC:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_nfc, R.color.qrcodeselector_general);
                break;
            case LOGIN:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;
            case LOGOUT:
                holder.title.setText(d.title);
                setIcon(holder, R.string.md_exit_to_app,
                        R.color.infoBoxRed);
                break;
            default:
                holder.title.setText(d.title);
                break;
        }
    }

    /**
     * The icon is a TextView showing a glyph string, so setText sets the symbol and the text color
     * tints it. The null check skips layouts that have no view with the icon id, where
     * findViewById returned null.
     */
    private void setIcon(ViewHolder v, int mdIcon, int color) {
        if (v.icon != null) {
            v.icon.setText(mdIcon);
            // The color is a resource id, so it is resolved against the icon's own context before
            // it is applied.
            v.icon.setTextColor(ContextCompat.getColor(v.icon.getContext(), color));
        }
    }

    @Override
    public int getItemViewType(int pos) {
        // Returns the TYPE id, so rows of one type share recycled views and onCreateViewHolder can
        // choose a layout from it.
        return dataList.get(pos).type.getId();
    }

    public QrCodeScannerHelper.TYPE getType(int pos) {
        return dataList.get(pos).type;
    }

    /**
     * A non-static inner class; findViewById returns null for any of the three views that the
     * inflated layout lacks, and the rest of the adapter has to allow for that.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Data data;

        private OnClickListener<ViewHolder> onClickListener;

        public TextView icon;
        public TextView title;
        public TextView description;

        public ViewHolder(View v, OnClickListener<ViewHolder> onClickListener) {
            super(v);

            v.setOnClickListener(this);
            this.onClickListener = onClickListener;

            icon = (TextView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder itself, so the listener reads the tapped entry and its type from
            // holder.data.
            onClickListener.onItemClick(v, this);
        }
    }

    public static class Data {
        public QrCodeScannerHelper.TYPE type;
        public String title;
        public String description;

        public Data(QrCodeScannerHelper.TYPE type, String title, String description) {
            this.type = type;
            this.title = title;
            this.description = description;
        }
    }
}
