/*
 * Lists people with their picture, name, a guest count and a checked-in label, and lets a tap flip
 * a person's presence. onBindViewHolder stores the Person on the holder and fills the views. The
 * click handler set in the ViewHolder reads that person at tap time and reports the wanted new
 * state as "0" or "1" to OnToggleClick. The adapter only reports the tap; the list shows the new
 * state only after its data changes and is bound again.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class PresenceAdapter extends BaseRecyclerAdapter<Person,
                                                  PresenceAdapter.ViewHolder> {
    private OnToggleClick onToggleClick;
    private GlobalContents globalContents;

    public PresenceAdapter(GlobalContents globalContents, OnToggleClick onToggleClick) {
        super();

        this.onToggleClick = onToggleClick;
        this.globalContents = globalContents;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_presence, parent, false);
        ViewHolder vh = new ViewHolder(v, onToggleClick);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.person = dataList.get(position);

        String name;
        // A null or empty name falls back to the email, so the row always shows some label.
        if (holder.person.getName() != null && !holder.person.getName().isEmpty()) {
            name = holder.person.getName();
        } else {
            name = holder.person.getEmail();
        }

        // With no guests the line is hidden; one guest uses a fixed singular string; more than one
        // fills the count into the plural format, so 3 guests gives that string with 3 in it.
        int guests = holder.person.getGuests().size();
        if (guests == 1) {
            holder.personExtra.setText(R.string.presence_extra);
            holder.personExtra.setVisibility(View.VISIBLE);
        } else if (guests > 1) {
            holder.personExtra.setText(String.format(
                    holder.personExtra.getResources().getString(R.string.presence_extras),
                    guests));
            holder.personExtra.setVisibility(View.VISIBLE);
        } else {
            holder.personExtra.setVisibility(View.GONE);
        }

        holder.personName.setText(name);
        globalContents.getImageLoader(holder.person.getImage(),
                holder.picture, holder.person.getName());

        if(holder.person.isPresent()){
            holder.txtCheckedIn.setText(R.string.checked_in);
        } else {
            // Cleared rather than hidden, so a reused row drops the label of an earlier checked-in
            // person.
            holder.txtCheckedIn.setText("");
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView personName;
        public TextView personExtra;
        public TextView txtCheckedIn;

        public Person person;

        public ViewHolder(View v, final OnToggleClick onToggleClick) {
            super(v);

            v.setClickable(true);
            // The listener is set once per holder and reads the person field at tap time, so it
            // always acts on the person bound most recently.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the opposite of the current state: a present person gives "0" (check
                    // out), an absent one gives "1" (check in). A null listener makes the tap do
                    // nothing.
                    if (person.isPresent()) {
                        if (onToggleClick != null)
                            onToggleClick.click(person,"0");
                    } else {
                        if (onToggleClick != null)
                            onToggleClick.click(person,"1");
                    }
                }
            });
            picture = (ImageView) v.findViewById(R.id.picture);
            personName = (TextView) v.findViewById(R.id.name);
            personExtra = (TextView) v.findViewById(R.id.extra);
            txtCheckedIn = (TextView) v.findViewById(R.id.txtCheckedIn);
        }
    }

    public interface OnToggleClick {
        /**
         * isPresent is the requested new state as a "0" or "1" string, not the current one.
         */
        void click(Person person,String isPresent);
    }
}
