/*
 * Binds PeopleAdapter.Data rows into person cards and opens PersonActivity for the tapped person.
 * The constructor installs its own click listener, which reads personID from the tapped holder's
 * data, starts PersonActivity with it as the "personID" extra and then calls
 * GlobalContents.slideTransitionBegin. Each holder registers itself as its row's click handler and
 * forwards to that listener, and onBindViewHolder keeps holder.data current so a recycled row
 * opens the person it now shows. The picture is loaded through GlobalContents' image loader, which
 * is also given the person's name.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

/**
 * List of people: picture, name and one line under it (a headline or the points). A highlighted
 * row (the signed-in user) has its name in bold. A tap opens the person.
 */
public class PeopleAdapter extends BaseRecyclerAdapter<PeopleAdapter.Data, PeopleAdapter.ViewHolder> {

    /**
     * Also used on every bind to reach GlobalContents for the image loader.
     */
    private Activity activity;

    public PeopleAdapter(final Activity activity) {
        this.activity = activity;
        // The listener is built here rather than passed in; it calls slideTransitionBegin only
        // after startActivity has been called.
        this.onClickListener = new OnClickListener<ViewHolder>() {
            @Override
            public void onItemClick(View view, ViewHolder viewHolder) {
                Intent intent = new Intent(activity, PersonActivity.class);
                intent.putExtra("personID", viewHolder.data.personID);
                activity.startActivity(intent);
                GlobalContents.slideTransitionBegin(activity);
            }
        };
    }

    /**
     * One row of the list: a person.
     */
    public static class Data {
        /**
         * Sent to PersonActivity as the "personID" extra.
         */
        public final int personID;
        public final String name;
        public final String image;
        /**
         * Null or empty hides the line under the name.
         */
        public final String detail;
        /**
         * True makes the name bold.
         */
        public final boolean highlighted;

        public Data(int personID, String name, String image, String detail, boolean highlighted) {
            this.personID = personID;
            this.name = name;
            this.image = image;
            this.detail = detail;
            this.highlighted = highlighted;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_person, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        holder.data = data;
        holder.personName.setText(data.name);
        // Both branches set the style, so a recycled row that was bold goes back to normal; with a
        // null typeface the style is applied to the default font.
        holder.personName.setTypeface(null, data.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        holder.personDetail.setText(data.detail);
        // GONE rather than INVISIBLE, so a row whose detail is "" collapses the line and gives up
        // its space; any non-empty detail brings it back on a recycled row.
        holder.personDetail.setVisibility(data.detail == null || data.detail.isEmpty() ? View.GONE : View.VISIBLE);
        GlobalContents.getGlobalContents(activity).getImageLoader(data.image, holder.personPicture, data.name);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Data data;
        public ImageView personPicture;
        public TextView personName;
        public TextView personDetail;

        public ViewHolder(View v) {
            super(v);
            personPicture = (ImageView) v.findViewById(R.id.personPicture);
            personName = (TextView) v.findViewById(R.id.personName);
            personDetail = (TextView) v.findViewById(R.id.personDetail);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }
    }
}
