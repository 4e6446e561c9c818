/*
 * Binds schedule entries, either lectures or meetings, into RecyclerView rows, and adds a text
 * filter and a click callback interface. The rows come from the inherited dataList.
 * onBindViewHolder picks one of two branches by entry type and fills a ViewHolder. The filter
 * searches dataBackup and swaps the result in as dataList. Each ViewHolder routes row and button
 * taps to the OnClickListener, along with the position captured at bind time. The mode and the
 * signed-in user decide how the left action button looks, and a mode change shows only after rows
 * are bound again.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel, ScheduleAdapter.ViewHolder> implements Filterable {

    private Activity activity;

    private Person user;
    private Tool tool;
    private ScheduleFragment.Mode mode = ScheduleFragment.Mode.PersonalCalendar;

    private OnClickListener onClickListener;

    /**
     * Unfiltered source the filter searches; an empty constraint hands this same list back as
     * dataList. It starts empty, so filtering before callers fill it gives an empty result.
     */
    public List<SortableModel> dataBackup = new ArrayList<>();

    /**
     * Read by every ViewHolder constructor, which hides the action row when this is true, so it
     * must be set before any holder is created.
     */
    private boolean activitySelectorMode = false;

    /**
     * Button labels are resolved once in the constructor, from placeholder overrides with string
     * resources as defaults, so every bind reuses them.
     */
    private String leftButtonBindText;
    private String leftButtonDismissText;
    private String leftButtonNoVacancyText;
    private String rightButtonDetailsText;

    /**
     * The tool, the user and the labels are read once here; user may be null, and then
     * onBindViewHolder leaves the left button untouched for lectures.
     */
    public ScheduleAdapter(Activity activity, boolean activitySelectorMode) {
        this.activity = activity;
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        Placeholder placeholder = GlobalContents.getPlaceholder(activity);
        this.tool = GlobalContents.getTool(activity);
        this.user = globalContents.getAuthenticatedUser();
        this.activitySelectorMode = activitySelectorMode;

        // Set placeholder texts
        this.leftButtonBindText = placeholder.getActivityBindButton(activity.getString(R.string.action_pin));
        this.leftButtonDismissText = placeholder.getActivityDismissButton(activity.getString(R.string.action_pinned));
        this.leftButtonNoVacancyText = placeholder.getActivityNoVacancyButton(activity.getString(R.string.action_no_vacancy));
        this.rightButtonDetailsText = placeholder.getActivityDetailsButton(activity.getString(R.string.schedule_button_details));
    }

    /**
     * onCreateViewHolder hands the current listener to each new holder, so holders created before
     * this call keep the earlier value.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false);
        return new ViewHolder(convertView, this.onClickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Any entry that is not a Lecture is cast to Meeting in the else branch, so another
        // SortableModel subtype would throw ClassCastException. The pos set just below is what the
        // click callbacks report, and it is refreshed on each bind.
        SortableModel entry = this.dataList.get(position);

        // Get holder adapter position
        holder.pos = holder.getAdapterPosition();

        // Reset holder textColor
        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.reTextBlack));
        // A recycled holder may have shown a bold, highlighted lecture, so the weight and title
        // colour go back to normal before either branch runs.
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

        holder.rightButtonText.setText(rightButtonDetailsText);

        if (entry instanceof Lecture) {
            Lecture lecture = (Lecture)entry;

            holder.lectureTitle.setText(lecture.getName());
            holder.lectureSpeakers.setText("");
            // Highlight is the string flag "1". Both branches set all four text colours, so
            // colours never carry over from a previous row that used the same holder.
            if (lecture.getHighlight().equals("1")) {

                holder.lectureTitle.setTypeface( holder.lectureTitle.getTypeface(), Typeface.BOLD);
                holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.placeText.setTextColor(activity.getResources().getColor(R.color.textHeader));
            } else {
                holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

                holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.reTextBlack));
                holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.reTextGray));
                holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.reTextGray));
                holder.placeText.setTextColor(activity.getResources().getColor(R.color.reTextGray));
            }

            // Set location
            if (lecture.getPlaceID() != 0) {
                // Priority order: a nonzero place ID shows the place name, otherwise a non-empty
                // free-text location, otherwise the row is hidden. For example, place ID 0 with
                // location "Hall B" shows "Hall B".
                holder.layoutPlace.setVisibility(View.VISIBLE);
                holder.placeText.setText(lecture.getPlaceName());
            } else if (!lecture.getLocation().equals("")) {
                holder.layoutPlace.setVisibility(View.VISIBLE);
                holder.placeText.setText(lecture.getLocation());
            } else {
                holder.layoutPlace.setVisibility(View.GONE);
            }

            List<Tag> tags = lecture.getTags();

            // At most two tags are shown; the tag row's visibility follows the first tag alone, so
            // a lecture with no tags hides the whole row.
            if (tags.size() > 0) {
                holder.lectureTag1.setText(tags.get(0).getName());
                holder.lectureTag1.setVisibility(View.VISIBLE);

                // mutate() gives this view its own drawable state, so recolouring one row's
                // background does not recolour other rows that share the same resource.
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                GradientDrawable d = (GradientDrawable) holder.lectureTag1.getBackground().mutate();
                d.setColor(Color.parseColor(tags.get(0).getColor()));
                d.setStroke(1, Color.parseColor(tags.get(0).getColor()));
                holder.layoutTags.setVisibility(View.VISIBLE);
            } else {
                holder.lectureTag1.setVisibility(View.GONE);
                holder.layoutTags.setVisibility(View.GONE);
            }

            // The second tag uses the same fill and 1px stroke colouring, applied only when a
            // second tag exists.
            if (tags.size() > 1) {
                holder.lectureTag2.setText(tags.get(1).getName());
                holder.lectureTag2.setVisibility(View.VISIBLE);

                GradientDrawable d = (GradientDrawable) holder.lectureTag2.getBackground().mutate();
                d.setColor(Color.parseColor(tags.get(1).getColor()));
                d.setStroke(1, Color.parseColor(tags.get(1).getColor()));
            } else {
                holder.lectureTag2.setVisibility(View.GONE);
            }

            String speakers;
            List<Speaker> speakerItems;
            if(lecture.getSpeakers() != null)
                speakerItems = lecture.getSpeakers();
            else
                speakerItems = new ArrayList<>();
            // The HashSet drops speakers that are equal by equals/hashCode and does not keep list
            // order, so names can appear in any order.
            Set<Speaker> speakerSet = new HashSet<>(speakerItems);
            // toArray fills the given one-element array when the set fits. For an empty set it
            // writes null into slot 0, giving [null], and the null check below then leaves
            // speakers as "". For one speaker it returns [speaker], and for more it allocates a
            // new array.
            Speaker[] speakerList = speakerSet.toArray(new Speaker[]{new Speaker()});
            speakers = "";

            try {
                if (speakerList.length > 0 && speakerList[0] != null) {
                    speakers = speakerList[0].getName();
                    // Joins the remaining names with ", ". For example, three speakers A, B, C
                    // give "A, B, C", and null slots are skipped.
                    for (int j = 1; j < speakerList.length; j++) {
                        if (speakerList[j] != null) {
                            speakers += ", " + speakerList[j].getName();
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {}

            // Timestamps are read as UTC and printed in the locale's short time style, so a
            // 09:00–10:30 UTC lecture reads like "9:00 AM - 10:30 AM" whatever the device time
            // zone is.
            DateTime dateBegin = new DateTime(lecture.getDateBeginTS(), DateTimeZone.UTC);
            DateTime dateEnd   = new DateTime(lecture.getDateEndTS(),   DateTimeZone.UTC);

            holder.lectureTime.setText(DateTimeFormat.shortTime().print(dateBegin)
                    + " - " + DateTimeFormat.shortTime().print(dateEnd));

            // The speaker row is hidden when no name was collected, including when the speaker
            // list is null.
            if (speakers.equals("")) {
                holder.layoutSpeakers.setVisibility(View.GONE);
            } else {
                holder.layoutSpeakers.setVisibility(View.VISIBLE);
                holder.lectureSpeakers.setText(speakers);
            }

            // Attach entry to holder
            holder.object = lecture;

            // Reset style
            holder.layoutSelector.setAlpha(1f);

            // Subscription / vacancy state indicator
            if (lecture.getApproved().equals("1")) {
                holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_subscribed);
            } else {
                // Lectures not approved get the same no-vacancy indicator either way; only those
                // that cannot be enrolled in are dimmed to 70% alpha, and the reset just above
                // restores full alpha.
                if(lecture.isMayEnroll()) {
                    holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_unsubscribed_no_vacancy);
                } else {
                    holder.layoutSelector.setAlpha(0.7f);
                    holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_unsubscribed_no_vacancy);
                }
            }

            // Left button rules: schedule blocked or lecture locked hides it. Approved shows the
            // dismiss label. Otherwise the personal calendar mode hides it, and other modes show
            // the bind label if enrollment is allowed, or the grey no-vacancy label if not.
            if (user != null) {
                // The tool-level block applies to every lecture; the lock is per lecture, and
                // either one hides the button.
                if (this.tool.isBlockSchedule() || lecture.isLockOperations()) {
                    holder.toggleLeftButton(false);
                } else {
                    holder.toggleLeftButton(true);

                    if (lecture.getApproved().equals("1")) {
                        holder.setLeftTextAndColor(leftButtonDismissText, R.color.reTextBlack);
                    } else if(lecture.isMayEnroll()) {
                        if(this.mode == ScheduleFragment.Mode.PersonalCalendar) {
                            holder.toggleLeftButton(false);
                        } else {
                            holder.setLeftTextAndColor(leftButtonBindText, R.color.reTextBlack);
                        }
                    } else {
                        if(this.mode == ScheduleFragment.Mode.PersonalCalendar) {
                            holder.toggleLeftButton(false);
                        } else {
                            holder.setLeftTextAndColor(leftButtonNoVacancyText, R.color.reTextGray);
                        }
                    }
                }
            }

        } else {

            // Meeting rows reset every view the lecture branch may have changed on this recycled
            // holder, because the same layout serves both types.
            Meeting meeting = (Meeting) entry;
            // Attach entry to holder
            holder.object = entry;

            // Reset views a recycled lecture holder may have changed
            holder.layoutPlace.setVisibility(View.GONE);
            holder.layoutTags.setVisibility(View.GONE);
            holder.activityStateIndicator.setBackgroundResource(0);
            holder.layoutSelector.setAlpha(1f);
            holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.reTextGray));
            holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.reTextGray));
            holder.placeText.setTextColor(activity.getResources().getColor(R.color.reTextGray));
            // Meetings never show the left action button, whatever the mode or user.
            holder.toggleLeftButton(false);

            // Meetings reuse the speaker line to show the spot, which is why the speaker row is
            // always made visible at the end of this branch.
            holder.lectureSpeakers.setText(meeting.getSpot());
            // When the meeting's person is someone other than the signed-in user, the title names
            // that person. Otherwise the title lists the guests' "personName" values from the JSON
            // array, for example ": X, Y" after the "meeting with" text for two guests, or shows
            // the empty-slot text when there are none.
            if (meeting.getPerson() != null && user != null && user.getPersonID() != meeting.getPerson().getPersonID()) {
                holder.lectureTitle.setText(activity.getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());
            } else {
                JSONArray guests = meeting.getGuests();
                String text = activity.getString(R.string.text_meeting_with) + ": ";
                for (int i = 0; i < guests.length(); i++) {
                    // An entry that fails to parse is logged and skipped, so the remaining guests
                    // are still listed.
                    try {
                        text += guests.getJSONObject(i).getString("personName");
                        if (i + 1 < guests.length())
                            text += ", ";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (guests.length() == 0) {
                    // Empty Slot
                    text = activity.getString(R.string.text_empty_meeting_slot);
                }
                holder.lectureTitle.setText(text);
            }

            // Meeting times get the same UTC reading and short-time formatting as lecture times.
            DateTime dateBegin = new DateTime(meeting.getDateBegin(), DateTimeZone.UTC);
            DateTime dateEnd   = new DateTime(meeting.getDateEnd(),   DateTimeZone.UTC);

            holder.lectureTime.setText(DateTimeFormat.shortTime().print(dateBegin)
                    + " - " + DateTimeFormat.shortTime().print(dateEnd));

            holder.layoutSpeakers.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Filter getFilter() {
        // Under android.widget.Filter, performFiltering runs on a worker thread and publishResults
        // on the UI thread, so only the publish step touches the adapter.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the whole list and triggers a full refresh, since the new list may
                // differ arbitrarily from the old one.
                dataList = (List<SortableModel>) results.values;
                notifyDataSetChanged();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // An empty constraint returns dataBackup itself, not a copy, so afterwards
                // dataList and dataBackup are the same list object.
                if (constraint.length() == 0) {
                    results.values = dataBackup;
                    results.count = dataBackup.size();
                } else {

                    List<SortableModel> filteredData = new ArrayList<>();
                    // The query is lowercased with the default locale, and matching is left to
                    // each model's isSimilar; meetings also receive the activity.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < dataBackup.size(); i++) {
                        // Entries are kept in dataBackup order, and each is tested by its own
                        // type's isSimilar.
                        if(dataBackup.get(i) instanceof Lecture) {
                            if (((Lecture) dataBackup.get(i)).isSimilar(filterString))
                                filteredData.add(dataBackup.get(i));
                        } else {
                            if (((Meeting) dataBackup.get(i)).isSimilar(filterString, activity))
                                filteredData.add(dataBackup.get(i));
                        }
                    }

                    results.values = filteredData;
                    results.count = filteredData.size();
                }

                return results;
            }
        };
    }

    public ScheduleFragment.Mode getMode() {
        return mode;
    }

    /**
     * Does not refresh the list; the new mode affects left-button visibility and labels only for
     * rows bound after this call.
     */
    public void setMode(ScheduleFragment.Mode mode) {
        this.mode = mode;
    }

    /**
     * An inner class, so holders can read activity and activitySelectorMode from the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * These tags let onClick tell the two buttons apart from the untagged root view.
         */
        private final String CLICK_LEFT_BUTTON = "clickLeftButton";
        private final String CLICK_RIGHT_BUTTON = "clickRightButton";

        /**
         * The entry last bound into this holder, set in both branches of onBindViewHolder so
         * listeners can read it.
         */
        public SortableModel object;

        // View Model
        private View rootView;
        /**
         * Position captured at bind time and passed to every callback; it becomes stale if items
         * move without being bound again.
         */
        public int pos = 0;

        private OnClickListener<ViewHolder> onClickListener;

        // View
        public View layoutSelector;
        public NewTextView lectureTitle;
        public NewTextView lectureSpeakers;
        public NewTextView lectureTime;
        public View activityStateIndicator;
        public View layoutSpeakers;
        public View layoutActions;

        public View leftButton;
        public View rightButton;
        public TextView leftButtonText;
        public TextView rightButtonIcon;
        public TextView rightButtonText;
        public View leftButtonContent;
        public View progressWheel;

        public View layoutPlace;
        public TextView placeText;

        public View layoutTags;
        public TextView lectureTag1;
        public TextView lectureTag2;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);

            this.rootView = itemView;

            // Holder Listener
            this.rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            // View model
            this.layoutSelector = itemView.findViewById(R.id.layoutSelector);
            this.lectureTitle = (NewTextView)itemView.findViewById(R.id.lectureTitle);
            this.lectureSpeakers = (NewTextView)itemView.findViewById(R.id.lectureSpeakers);
            this.lectureTime = (NewTextView)itemView.findViewById(R.id.lectureTime);

            this.activityStateIndicator = itemView.findViewById(R.id.activity_state_indicator);

            this.layoutSpeakers = itemView.findViewById(R.id.layoutSpeakers);

            this.layoutActions = itemView.findViewById(R.id.layoutActions);
            this.leftButton = itemView.findViewById(R.id.leftButton);
            this.rightButton = itemView.findViewById(R.id.rightButton);
            this.leftButtonText = (TextView)itemView.findViewById(R.id.leftButtonText);
            this.rightButtonIcon = (TextView)itemView.findViewById(R.id.rightButtonIcon);
            this.rightButtonText = (TextView)itemView.findViewById(R.id.rightButtonText);
            this.leftButtonContent = itemView.findViewById(R.id.leftButtonContent);
            this.progressWheel = itemView.findViewById(R.id.progressWheel);

            // Action bar listeners
            if(this.leftButton != null) {
                this.leftButton.setTag(CLICK_LEFT_BUTTON);
                this.leftButton.setOnClickListener(this);
            }

            if(this.rightButton != null) {
                this.rightButton.setTag(CLICK_RIGHT_BUTTON);
                this.rightButton.setOnClickListener(this);
            }

            // Place details
            this.layoutPlace = itemView.findViewById(R.id.layoutPlace);
            this.placeText = (TextView)itemView.findViewById(R.id.placeText);

            // Tags details
            this.layoutTags = itemView.findViewById(R.id.layoutTags);
            this.lectureTag1 = (TextView)itemView.findViewById(R.id.lectureTag1);
            this.lectureTag2 = (TextView)itemView.findViewById(R.id.lectureTag2);

            if(activitySelectorMode) {
                this.layoutActions.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // Tagged views route to the button callbacks and the untagged root view routes to
            // onItemClick; with no listener, taps are ignored.
            if (this.onClickListener != null && view.getTag() != null) {
                if (view.getTag().equals(this.CLICK_LEFT_BUTTON)) {
                    this.onClickListener.onLeftButtonClick(view, this, this.pos);
                } else if (view.getTag().equals(this.CLICK_RIGHT_BUTTON)) {
                    this.onClickListener.onRightButtonClick(view, this, this.pos);
                }
            } else if (this.onClickListener != null) {
                this.onClickListener.onItemClick(view, this, this.pos);
            }
        }

        /**
         * Swaps the left button's content for the progress wheel, or back again; binding never
         * resets this, so a recycled holder keeps whichever state was last set.
         */
        public void setLeftButtonLoading(boolean toggle) {

            if(toggle) {
                leftButtonContent.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
            } else {
                leftButtonContent.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.GONE);
            }
        }

        /**
         * colorID is a resource ID, resolved through ContextCompat against the adapter's activity.
         */
        public void setLeftTextAndColor(String text, @ColorRes int colorID) {

            leftButtonText.setText(text);
            leftButtonText.setTextColor(ContextCompat.getColor(activity, colorID));
        }

        /**
         * INVISIBLE rather than GONE keeps the button's space, so the right button stays in the
         * same place in every row.
         */
        public void toggleLeftButton(boolean active) {

            if(active) {
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Receives row taps and the two button taps, each with the tapped view, the holder and its
     * bind-time position.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View view, T holder, int pos);
        void onLeftButtonClick(View view, T holder, int pos);
        void onRightButtonClick(View view, T holder, int pos);
    }

    /**
     * Replaces the first lecture in dataList whose activity ID matches. Meetings are skipped,
     * nothing is refreshed, so the caller must notify. When a filter has replaced dataList with a
     * new list, dataBackup keeps the old object.
     */
    public void setDataItem(Lecture data) {
        if(this.dataList != null && data != null) {
            for (int index = 0; index < dataList.size(); index++) {
                AbstractModel item = dataList.get(index);
                if (item instanceof Lecture) {
                    if (((Lecture) item).getActivityID() == data.getActivityID()) {
                        dataList.set(index, data);
                        break;
                    }
                }
            }
        }
    }


}
