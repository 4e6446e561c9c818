package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;

/**
 * Rows of the company's event list: cover, name, dates and place of each event. A tap goes to the
 * listener with the holder, whose event field is the tapped event. The binder of the event fields
 * is shared with the ticket card of VoucherAdapter.
 */
public class EventsAdapter extends BaseRecyclerAdapter<Event, EventsAdapter.ViewHolder> {

    private GlobalContents globalContents;

    public EventsAdapter(Context context) {
        globalContents = GlobalContents.getGlobalContents(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = dataList.get(position);
        holder.event = event;
        // Given at bind time, so rows made before the listener was set answer taps too.
        holder.onClickListener = onClickListener;

        eventBinder(event, holder.imageLocation, holder.textEventPlace, holder.textEventName,
                holder.textEventDuration, holder.imageEventCover, globalContents);
    }

    /**
     * Fills the event header views: name, readable dates, place (city and state, or the address)
     * and cover. The place line and its icon are hidden when the event has no place. Any of the
     * views may be null when a layout does not hold it.
     */
    public static void eventBinder(Event event, TextView imageLocation, TextView textEventPlace, TextView textEventName,
                                   TextView textEventDuration, ImageView imageEventCover, GlobalContents globalContents) {
        if (event == null) return;

        if (textEventName != null) {
            textEventName.setText(event.getName());
        }

        if (textEventDuration != null) {
            textEventDuration.setText(event.getReadableDuration());
        }

        String place = getPlace(event);
        if (textEventPlace != null) {
            textEventPlace.setText(place);
            textEventPlace.setVisibility(place.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (imageLocation != null) {
            imageLocation.setText(R.string.md_place);
            imageLocation.setVisibility(place.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (imageEventCover != null) {
            // The placeholder is set first so a recycled row never shows another event's cover
            // while this one loads.
            imageEventCover.setImageResource(R.drawable.event_cover);
            if (globalContents != null) {
                String cover = event.getCover() == null ? "" : event.getCover();
                globalContents.getImageLoader(cover, imageEventCover, R.drawable.event_cover);
            }
        }
    }

    /**
     * "City, State" when the event has a city (the state left out when it repeats the city),
     * otherwise its address; "" when it has neither.
     */
    private static String getPlace(Event event) {
        String city = trim(event.getCity());
        String state = trim(event.getState());

        if (!city.isEmpty()) {
            return state.isEmpty() || state.equalsIgnoreCase(city) ? city : city + ", " + state;
        }
        return trim(event.getAddress());
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Event event;

        private ImageView imageEventCover;
        private TextView textEventName;
        private TextView textEventDuration;
        private TextView textEventPlace;
        private TextView imageLocation;

        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);

            imageEventCover = (ImageView) v.findViewById(R.id.imageEventCover);
            textEventName = (TextView) v.findViewById(R.id.textEventName);
            textEventDuration = (TextView) v.findViewById(R.id.textEventDuration);
            textEventPlace = (TextView) v.findViewById(R.id.textEventPlace);
            imageLocation = (TextView) v.findViewById(R.id.imageLocation);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored when no listener was set.
            if (onClickListener != null)
                onClickListener.onItemClick(v, this);
        }
    }
}
