package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;

/**
 * The event feed: posts of the attendees and the organisers, with likes and comments. Shown as a tab of EventActivity or inside FeedActivity, which hands it its extras as
 * arguments.
 */
public class FeedFragment extends InEventFragment implements InEventTab {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GAP: list the event's posts (FeedService.LoadFeedEvent -> FeedListEvent, FeedAdapter) with pull-to-refresh and paging, like and comment on a post (FeedCommentActivity), and write a new post; with the arguments eventID, preQualify and fullscreen (EventActivity's FORM tab) show the event's pre-qualification form instead
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.FEED, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FEED;
    }

    @Override
    public void onTabReSelect() {
    }
}
