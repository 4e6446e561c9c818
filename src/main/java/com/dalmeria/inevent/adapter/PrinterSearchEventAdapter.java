/*
 * Shows events as cards for the printer event search, each with a cover image, name and readable
 * duration over a blurred background. Every card's BlurView is set up once, when its holder is
 * created, against the root view passed to the constructor, so the root must already be laid out
 * and must hold this list. Binding fills the card from an Event and stores it on the holder, and
 * taps hand that holder to the click listener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;

import eightbitlab.com.blurview.BlurView;

public class PrinterSearchEventAdapter extends BaseRecyclerAdapter<Event, PrinterSearchEventAdapter.ViewHolder> {

    private ViewGroup root;
    private Context context;
    private GlobalContents globalContents;

    public PrinterSearchEventAdapter(Context context, ViewGroup root) {
        globalContents = GlobalContents.getGlobalContents(context);
        this.root = root;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_event_search, parent, false);
        BlurView itemAdapter = (BlurView)v.findViewById(R.id.itemAdapter);
        // The blur samples the root view under each card with a radius of 20; the fixed
        // transformation matrix setting treats the card's position relative to the root as
        // unchanging.
        itemAdapter.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(20)
                .setHasFixedTransformationMatrix(true);
        ViewHolder vh = new ViewHolder(v, onClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Event event = dataList.get(position);
        holder.event = event;

        // The placeholder is set first so a reused card does not keep showing the previous event's
        // cover while the new one loads; the loader gets the same drawable.
        holder.image.setImageResource(R.drawable.event_cover);
        globalContents.getImageLoader(event.getCover(),
                holder.image, R.drawable.event_cover);
        holder.name.setText(event.getName());
        holder.date.setText(event.getReadableDuration());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView name;
        public TextView date;

        private OnClickListener<ViewHolder> onClickListener;
        public Event event;

        private View rootView;

        public ViewHolder(View v, OnClickListener<ViewHolder> onClickListener) {
            super(v);

            v.setOnClickListener(this);
            this.onClickListener = onClickListener;

            image = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.name);
            date = (TextView) v.findViewById(R.id.date);

            rootView = v;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (onClickListener != null)
                onClickListener.onItemClick(v, this);
        }

        /**
         * Gives the context of the inflated card view, which a click handler can use to start
         * screens or load resources.
         */
        public Context getContext() {
            return rootView.getContext();
        }
    }
}
