/*
 * Shows one LinkItem per row as its link text. Each bind tags the row view with its LinkItem and
 * installs a new click listener that passes the tapped view and the holder to the inherited
 * onClickListener.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.LinkItem;

/**
 * Rows of the company links in the menu. Each row's view carries its LinkItem as tag, which the click
 * listener reads.
 */
public class LinkAdapter extends BaseRecyclerAdapter<LinkItem, LinkAdapter.ViewHolder> {

    public LinkAdapter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_link, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LinkItem linkItem = dataList.get(position);
        // The tag is reset on every bind, so a recycled row's tag always matches the link it
        // shows.
        holder.itemView.setTag(linkItem);
        holder.linkText.setText(linkItem.getLink());
        // A new listener is made per bind and captures this holder; onClickListener is read when
        // the row is tapped, so a listener set after binding still receives taps, and while it is
        // null taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onItemClick(v, holder);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView linkText;

        ViewHolder(View itemView) {
            super(itemView);
            linkText = (TextView) itemView.findViewById(R.id.linkText);
        }
    }
}
