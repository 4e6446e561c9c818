package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;

/**
 * Grid of the event's photos. A tap hands the holder to the listener, which reads the position
 * and the URL of the tapped photo from it.
 */
public class PhotosAdapter extends BaseRecyclerAdapter<Photo, PhotosAdapter.ViewHolder> {

    private GlobalContents globalContents;

    public PhotosAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Photo photo = dataList.get(position);
        holder.currentPosition = position;
        holder.photoUrl = photo.getUrl();

        // The placeholder goes first, so a recycled cell never shows the previous photo while the
        // new one loads.
        holder.image.setImageResource(R.drawable.event_cover);
        if (photo.getUrl() != null) {
            globalContents.getImageLoader(photo.getUrl(), holder.image, R.drawable.event_cover);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public int currentPosition;
        public String photoUrl;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.photo);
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
