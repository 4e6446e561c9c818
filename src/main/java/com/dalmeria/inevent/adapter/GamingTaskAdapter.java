/*
 * Binds mission rows to a RecyclerView: each Data wraps one GamificationTask, and onBindViewHolder
 * puts the task's name on the row and stores that Data on the holder. Each holder registers itself
 * as its row's click handler and passes itself to the listener given to the constructor.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GamificationTask;

/**
 * List of the event's missions. A tap hands the holder to the listener, which reads the mission
 * from the holder's data.
 */
public class GamingTaskAdapter extends BaseRecyclerAdapter<GamingTaskAdapter.Data, GamingTaskAdapter.ViewHolder> {

    private Activity activity;

    /**
     * The listener may be null, in which case taps do nothing because ViewHolder.onClick checks it
     * first.
     */
    public GamingTaskAdapter(OnClickListener<ViewHolder> onClickListener, Activity activity) {
        this.onClickListener = onClickListener;
        this.activity = activity;
    }

    /**
     * One row of the list: a mission.
     */
    public static class Data {
        public final GamificationTask gamificationTask;

        public Data(GamificationTask gamificationTask) {
            this.gamificationTask = gamificationTask;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gaming_task, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // holder.data is reassigned on every bind, so a recycled holder reports the mission it now
        // shows, not the one it first displayed.
        Data data = dataList.get(position);
        holder.data = data;
        holder.textName.setText(data.gamificationTask.getName());
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Data data;
        public TextView textName;

        public ViewHolder(View v) {
            super(v);
            textName = (TextView) v.findViewById(R.id.textName);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The inherited listener is read at tap time, not copied into the holder.
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }
    }
}
