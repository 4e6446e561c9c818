/*
 * Backs a ListView of chat messages with an in-memory list that callers replace, append to or
 * remove from, each change calling notifyDataSetChanged so the list redraws. Rows are recycled
 * through a ViewHolder kept in each view's tag. Every bind reads the signed-in user from
 * GlobalContents again to choose the bubble's side and background. The ListView passed to the
 * constructor is used only to scroll to a newly appended message.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of one conversation, oldest first. The user's own messages sit on the right, the other
 * person's on the left. A message still on its way to the server (chatID -1) shows "Sending"
 * instead of its time.
 */
public class ChatAdapter extends BaseAdapter {

    private Activity activity;
    private ListView listView;
    private List<Chat> dataList = new ArrayList<>();

    public ChatAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public void setDataList(List<Chat> dataList) {
        // Null becomes an empty list, so getCount and the append and remove methods never meet
        // null.
        this.dataList = dataList != null ? dataList : new ArrayList<Chat>();
        notifyDataSetChanged();
    }

    /**
     * Appends one message at the bottom and scrolls to it.
     */
    public void addToDataList(Chat chat) {
        dataList.add(chat);
        notifyDataSetChanged();
        // Scrolls after notifying so the new row exists; a message added to 5 others lands at
        // position 6 - 1 = 5.
        listView.smoothScrollToPosition(getCount() - 1);
    }

    public void removeFromDataList(Chat chat) {
        dataList.remove(chat);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Chat getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).getChatID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated against parent without attaching, so the row keeps its layout params and
            // the ListView adds it itself.
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_chat, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Chat chat = getItem(position);
        Person user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        // With no signed-in user every message counts as the other person's and sits on the left.
        boolean mine = user != null && user.getPersonID() == chat.getSenderID();

        holder.chatRow.setGravity(mine ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(mine ? R.drawable.chat_bubble_sent : R.drawable.chat_bubble_received);
        holder.textMessage.setText(chat.getMessage());

        if (chat.getChatID() == -1) {
            holder.textDate.setText(R.string.chat_sending);
        } else {
            // The server sends the date in epoch seconds.
            long millis = chat.getDate() * 1000L;
            int flags = DateUtils.FORMAT_SHOW_TIME;
            // A message from today shows only its time; older ones add the date with the month
            // abbreviated.
            if (!DateUtils.isToday(millis)) {
                flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            }
            holder.textDate.setText(DateUtils.formatDateTime(activity, millis, flags));
        }

        return convertView;
    }

    /**
     * Looks each view up once per inflated row so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        final LinearLayout chatRow;
        final View bubble;
        final TextView textMessage;
        final TextView textDate;

        ViewHolder(View v) {
            chatRow = (LinearLayout) v.findViewById(R.id.chatRow);
            bubble = v.findViewById(R.id.bubble);
            textMessage = (TextView) v.findViewById(R.id.textMessage);
            textDate = (TextView) v.findViewById(R.id.textDate);
        }
    }
}
