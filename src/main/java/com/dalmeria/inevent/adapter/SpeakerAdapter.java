/*
 * Builds a sectioned speaker list. mountSpeakersByCategory groups Speaker objects into Category
 * sections by their category string. The adapter then renders one header per Category and one row
 * per speaker, all read from the shared dataSet. Each row shows the name, an optional headline, up
 * to two colored tag chips and a picture requested through GlobalContents. Clicking a row starts
 * SpeakerActivity with that speaker's ID, and setDataSet swaps dataSet and notifies the list so
 * sections and rows are recounted.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpeakerAdapter extends SectionAdapter {

    private GlobalContents globalContents;
    // Contextual information required to create Views from
    // Resources and Layout XML files.
    private LayoutInflater layoutInflater;
    // The Activity holding the ListView.
    private Activity activity;
    // The Speakers to show in the ListView.
    public List<Category> dataSet = new ArrayList<Category>();
    /**
     * One section of the list: name is the header text and speakerList holds its rows, in the
     * order mountSpeakersByCategory added them.
     */
    public static final class Category {
        public String name;
        public List<Speaker> speakerList;
    }

    /**
     * Cache of the children views of a list row
     */
    public static final class ViewHolder {
        public Speaker speaker;
        public TextView speakerName;
        public TextView speakerHeadline;
        public ImageView speakerPicture;
        public TextView speakerTag1;
        public TextView speakerTag2;

    }

    /**
     * SpekerAdapter constructor
     *
     * @param speakerList The list of Speaker with the data to be shown in the
     *                  ListView.
     * @param activity The Activity holding the ListView.
     */
    public SpeakerAdapter(List<Category> speakerList, Activity activity) {
        this.dataSet = speakerList;
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();
        // The GlobalContents lookup goes through getContext(), which returns activity, so it has
        // to come after activity is assigned.
        globalContents = GlobalContents.getGlobalContents(getContext());
        // A null list becomes an empty one, so numberOfSections returns 0 instead of throwing.
        if(dataSet == null) dataSet = new ArrayList<Category>();
    }

    @Override
    public int numberOfSections() {
        return dataSet.size();
    }

    @Override
    public int numberOfRows(int section) {
        // A section index of -1 yields no rows rather than reaching dataSet.get(-1), which would
        // throw.
        if (section == -1) return 0;
        return dataSet.get(section).speakerList.size();
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
       ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_speaker, null);

            // Cache the childrens views of the layout for later use
            viewHolder = new ViewHolder();
            viewHolder.speakerName = (TextView) convertView
                    .findViewById(R.id.speakerName);
            viewHolder.speakerHeadline = (TextView) convertView
                    .findViewById(R.id.speakerHeadline);
            viewHolder.speakerPicture = (ImageView) convertView
                    .findViewById(R.id.speakerPicture);
            viewHolder.speakerTag1 = (TextView) convertView
                    .findViewById(R.id.speakerTag1);
            viewHolder.speakerTag2 = (TextView) convertView
                    .findViewById(R.id.speakerTag2);

            // The holder is stored on the view so that a recycled convertView reaches its child
            // views through getTag instead of repeated findViewById calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the content of the views with dynamic values
        viewHolder.speaker = (Speaker) dataSet.get(section).speakerList.get(row);
        viewHolder.speakerName.setText(viewHolder.speaker.getName());
        viewHolder.speakerHeadline.setText(viewHolder.speaker.getHeadline());
        // An empty headline hides its TextView; the else branch restores visibility because a
        // recycled row may have been hidden for an earlier speaker.
        if (viewHolder.speaker.getHeadline().equals("")) {
            viewHolder.speakerHeadline.setVisibility(View.GONE);
        } else {
            viewHolder.speakerHeadline.setVisibility(View.VISIBLE);
        }
        List<Tag> tags = viewHolder.speaker.getTags();
        // Only the first two tags are shown, and each chip is hidden when the speaker has too few
        // tags, so a recycled row never keeps an earlier speaker's chip; for example, three tags
        // fill both chips and one tag fills only speakerTag1.
        if(tags.size() > 0){
            viewHolder.speakerTag1.setText(tags.get(0).getName());
            viewHolder.speakerTag1.setVisibility(View.VISIBLE);
            // mutate() gives this view's background its own drawable state, so recoloring it does
            // not change other views sharing the same background resource; the fill and the
            // 1-pixel stroke both take the tag's color string.
            GradientDrawable backView = (GradientDrawable) viewHolder.speakerTag1.getBackground().mutate();
            backView.setColor(Color.parseColor(tags.get(0).getColor()));
            backView.setStroke(1,Color.parseColor(tags.get(0).getColor()));
        } else{
            viewHolder.speakerTag1.setVisibility(View.GONE);
        }

        if(tags.size() > 1){
            viewHolder.speakerTag2.setText(tags.get(1).getName());
            viewHolder.speakerTag2.setVisibility(View.VISIBLE);
            GradientDrawable backView = (GradientDrawable) viewHolder.speakerTag2.getBackground().mutate();
            backView.setColor(Color.parseColor(tags.get(1).getColor()));
            backView.setStroke(1,Color.parseColor(tags.get(1).getColor()));
        } else{
            viewHolder.speakerTag2.setVisibility(View.GONE);
        }
        globalContents.getImageLoader(viewHolder.speaker.getImage(), viewHolder.speakerPicture, viewHolder.speaker.getName());

        return convertView;
    }


    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call and convertView is ignored, so headers are
        // never recycled.
        convertView = activity.getLayoutInflater().inflate(R.layout.section_networking_search, parent, false);
        TextView sectionTitle = (TextView) convertView.findViewById(R.id.sectionTitle);
        String title = dataSet.get(section).name;
        // Sections without a name and the lowercase "others" section built by
        // mountSpeakersByCategory show the headerOthers string; the comparison is case-sensitive,
        // which matches the exact name that method assigns.
        if(title == null || title.equals("") || title.equals("others")){
            sectionTitle.setText(R.string.headerOthers);
        }else{
            sectionTitle.setText(dataSet.get(section).name);
        }
        Log.e("TESTE","return view to section");
        return convertView;
    }


    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    public Context getContext() {
        return activity;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        int speakerID = dataSet.get(section).speakerList.get(row).getSpeakerID();
        Intent intent = new Intent(activity, SpeakerActivity.class);
        // The receiving activity reads the speaker under the extra key "speakerID".
        intent.putExtra("speakerID", speakerID);
        activity.startActivity(intent);
        GlobalContents.slideTransitionBegin(activity);
    }

    /**
     * Null input gives an empty list with no "others" section. Otherwise the list is passed to
     * Speaker.sortSpeakers first, and sections appear in the order their category is first met.
     * Blank categories and any casing of "OTHERS" go to one "others" section, which is appended
     * last even when empty. Example: categories "Panel", " panel ", null and "Others" give
     * ["Panel" with two speakers, "others" with two].
     */
    public static List<Category> mountSpeakersByCategory(List<Speaker> speakerList){

        if (speakerList == null){
            return new ArrayList<Category>();
        } else {
            Speaker.sortSpeakers(speakerList);
            List<Category> exportCategories = new ArrayList<Category>();
            Category otherCategories = new Category();
            otherCategories.name = "others";
            otherCategories.speakerList = new ArrayList<Speaker>();
            for(Speaker speaker: speakerList){
                if(speaker.getCategory() == null || speaker.getCategory().equals("")){
                    otherCategories.speakerList.add(speaker);
                } else{
                    if (speaker.getCategory().toUpperCase().equals("OTHERS")){
                        otherCategories.speakerList.add(speaker);
                    } else{
                        int index = indexOfCategory(exportCategories, speaker.getCategory());
                        if(index != -1){
                            exportCategories.get(index).speakerList.add(speaker);
                        } else{
                            Category category = new Category();
                            // The section keeps the spelling of the first speaker seen in that
                            // category; later speakers join it through the case-insensitive
                            // lookup.
                            category.name = speaker.getCategory();
                            if (category.speakerList == null){
                                category.speakerList = new ArrayList<Speaker>();
                            }
                            category.speakerList.add(speaker);
                            exportCategories.add(category);
                        }
                    }
                }
            }
            exportCategories.add(otherCategories);
            return exportCategories;
        }
    }

    /**
     * Compares names after trimming and lowercasing both sides and returns the first matching
     * index, or -1; for example, " Keynote" matches a section named "keynote".
     */
    public static int indexOfCategory(List<Category> categories, String catName){
        for(int i=0;i < categories.size();i++){
            if(categories.get(i).name.trim().toLowerCase().equals(catName.trim().toLowerCase())){
                return i;
            }
        }
        return -1;
    }



    public void setDataSet(List<Category> speakerList){
        this.dataSet = speakerList;
        // A null list is replaced by an empty one before notifying, the same non-null rule the
        // constructor keeps.
        if(dataSet == null) dataSet = new ArrayList<Category>();
        this.notifyDataSetChanged();
    }
}
