/*
 * Binds each Notification to a row showing its message and a relative time that TimeHelper.fromNow
 * builds from the notification's date. No click handling is set up for these rows.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.Date;

/**
 * Rows of the event's notifications: the message and how long ago it was sent.
 */
public class NotificationAdapter extends BaseRecyclerAdapter<Notification, NotificationAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The date line below multiplies by the long literal 1000L, so the seconds-to-milliseconds
        // product is computed in long: 1,500,000,000 s becomes 1,500,000,000,000 ms, well past the
        // int range.
        Notification notification = dataList.get(position);
        holder.textMessage.setText(notification.getMessage());
        // The date is in seconds.
        holder.textDate.setText(TimeHelper.fromNow(new Date(notification.getDate() * 1000L), holder.itemView.getContext()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the relative time, rewritten on every bind.
         */
        final TextView textMessage;
        final TextView textDate;

        ViewHolder(View itemView) {
            super(itemView);
            textMessage = (TextView) itemView.findViewById(R.id.textMessage);
            textDate = (TextView) itemView.findViewById(R.id.textDate);
        }
    }
}
