/*
 * Builds a sectioned sponsor list. mountSponsorsByCategory sorts the sponsors, groups them by
 * category name into Category sections and orders each section by position. The adapter then
 * renders a header per Category and a row per sponsor, all read from dataSet. Rows show the
 * company name, an optional website, a logo requested through GlobalContents and up to ten tag
 * views built by TagView. One constructor groups raw sponsors itself and the other takes prepared
 * sections; setDataSet swaps the sections and notifies the list, and a row click starts
 * SponsorActivity with the sponsor's ID.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.SectionAdapter;
import com.dalmeria.view.TagView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ListAdapter implementation to use Sponsors as model data.
 * On each update of the data, the setDataSet() method must be called to update the
 * data shown in each item of the ListView.
 */
public class SponsorsAdapter extends SectionAdapter {
	/**
	 * Cache of the children views of a list row
	 */
	public static final class ViewHolder {

		/**
		 * Row and section are rewritten on every bind, so a recycled row always records the
		 * position it currently shows.
		 */
		public int row, section;
		public Sponsor sponsor;
		public TextView sponsorName;
		public TextView sponsorWebsite;
		public ImageView sponsorLogo;
        public RowLayout layoutTags;
		
	}

    /**
     * One section: name is the header text, and sponsorList holds its rows, which
     * mountSponsorsByCategory sorts by position.
     */
    public static final class Category {
        public String name;
        public List<Sponsor> sponsorList;
    }

	private GlobalContents globalContents;
	// Contextual information required to create Views from
	// Resources and Layout XML files.
	private LayoutInflater layoutInflater;
	// The Activity holding the ListView.
	private Activity activity;

	// The Sponsor to show in the ListView.
	public List<Category> dataSet = new ArrayList<Category>(); 

	/**
	 * SponsorsAdapter constructor
	 * 
	 * @param sponsorsList The list of Sponsors with the data to be shown in the
	 *            ListView.
	 * @param activity The Activity holding the ListView.
	 */
	public SponsorsAdapter(ArrayList<Sponsor> sponsorsList,
			Activity activity) {
		// Raw sponsors are grouped here, and the sort inside mountSponsorsByCategory reorders the
		// caller's list itself.
		this.dataSet = mountSponsorsByCategory(sponsorsList);
		this.activity = activity;
		this.layoutInflater = activity.getLayoutInflater();
		// getContext() returns activity, so this lookup must follow the activity assignment; the
		// second constructor keeps the same order.
		globalContents = GlobalContents.getGlobalContents(getContext());
		if(dataSet == null) dataSet = new ArrayList<SponsorsAdapter.Category>();
	}

    public SponsorsAdapter(List<Category> sponsorList, Activity activity){
        this.dataSet = sponsorList;
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();
        globalContents = GlobalContents.getGlobalContents(getContext());
        if(dataSet == null) dataSet = new ArrayList<Category>();
    }
	
	public void setDataSet(List<Category> newSet){
		this.dataSet = newSet;
        // A null set becomes empty so numberOfSections and numberOfRows keep working, and
        // notifyDataSetChanged makes the list query them again.
        if(dataSet == null) dataSet = new ArrayList<Category>();
		this.notifyDataSetChanged();
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		// A new header is inflated on every call without reusing convertView.
		convertView = activity.getLayoutInflater().inflate(R.layout.section_networking_search, parent, false);
		TextView sectionTitle = (TextView) convertView.findViewById(R.id.sectionTitle);
		String title = dataSet.get(section).name;
		// Unnamed sections and the lowercase "others" section from mountSponsorsByCategory show
		// the headerOthers string.
		if(title == null || title.equals("") || title.equals("others")){
			sectionTitle.setText(R.string.headerOthers);
		}else{
			sectionTitle.setText(dataSet.get(section).name);
		}
		return convertView;
	}
	
	@Override
	public int numberOfSections() {
		return dataSet.size();
	}

	@Override
	public int numberOfRows(int section) {
		// A section index of -1 yields no rows instead of reaching dataSet.get(-1).
		if (section == -1) return 0;
		return dataSet.get(section).sponsorList.size();
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_sponsor,
					null);
			// Cache the children views of the layout for later use
			viewHolder = new ViewHolder();

			viewHolder.sponsorName = (TextView) convertView
					.findViewById(R.id.sponsorName);
			viewHolder.sponsorWebsite = (TextView) convertView
					.findViewById(R.id.sponsorWebsite);
			viewHolder.sponsorLogo = (ImageView) convertView
					.findViewById(R.id.sponsorLogo);
            viewHolder.layoutTags = (RowLayout) convertView.findViewById(R.id.layoutTags);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.section = section;
		viewHolder.row = row;
		viewHolder.sponsor = (Sponsor) dataSet.get(section).sponsorList.get(row);
        // An IndexOutOfBoundsException while building tags is swallowed, so the name, website and
        // logo below are still bound.
        try{
            List<Tag> tagList = viewHolder.sponsor.getTagList();
            // Tag views left over from the sponsor this recycled row showed before are removed, so
            // a sponsor with a null tag list shows none.
            if(viewHolder.layoutTags != null) viewHolder.layoutTags.removeAllViews();
            if(tagList != null){
                // At most ten tags are shown: 14 tags give 10 views, and 3 tags give 3.
                int tagListCount = 10;
                if(tagList.size() < 10){
                    tagListCount = tagList.size();
                }
                // Populate the content of the views with dynamic values

                if(viewHolder.layoutTags != null){
                    viewHolder.layoutTags.removeAllViews();

                    //Create the tags views
                    for(int idx=0;idx<tagListCount;idx++){
                        // Create the layout for the given tag object, add it to
                        // the row layout, then add the TagView to the layout
                        View view = TagView.createTag(activity, tagList.get(idx));
                        viewHolder.layoutTags.addView(view);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e){
        }
		viewHolder.sponsorName.setText(viewHolder.sponsor.getCompanyName());
		viewHolder.sponsorWebsite.setText(viewHolder.sponsor.getWebsite());
		// An empty website hides its TextView; the else branch restores it for recycled rows.
		if (viewHolder.sponsor.getWebsite().equals("")) {
			viewHolder.sponsorWebsite.setVisibility(View.GONE);
		} else {
			viewHolder.sponsorWebsite.setVisibility(View.VISIBLE);
		}

		globalContents.getImageLoader(viewHolder.sponsor.getLogo(),
				viewHolder.sponsorLogo, viewHolder.sponsor.getCompanyName());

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
		int sponsorID = dataSet.get(section).sponsorList.get(row).getSponsorID();
		Intent intent = new Intent(activity, SponsorActivity.class);
		// The receiving activity reads the sponsor under the extra key "sponsorID".
		intent.putExtra("sponsorID", sponsorID);
		activity.startActivity(intent);
		GlobalContents.slideTransitionBegin(activity);
	}

    /**
     * Collections.sort reorders the caller's list in place. Sponsors without a category get id -1
     * and sort first, and equal ids fall back to company name. Sections are created in the order
     * their names are first met, so named sections come out in ascending category id. The "others"
     * section is appended last, even when it is empty.
     */
    public static List<Category> mountSponsorsByCategory(List<Sponsor> sponsorList){
        //First, order the list by category and sponsor name
        Collections.sort(sponsorList, new Comparator<Sponsor>() {
            @Override
            public int compare(Sponsor f1, Sponsor f2) {
                Integer f1Int = -1;
                Integer f2Int = -1;

                if(f1.getCategory() != null) f1Int = f1.getCategory().getId();
                if(f2.getCategory() != null) f2Int = f2.getCategory().getId();

                if(f1Int.equals(f2Int)){
                    return f1.getCompanyName().compareTo(f2.getCompanyName());
                } else {
                    return f1Int.compareTo(f2Int);
                }

            }
        });
        List<Category> exportCategories = new ArrayList<SponsorsAdapter.Category>();
        Category otherCategories = new Category();
        otherCategories.name = "others";
        otherCategories.sponsorList = new ArrayList<Sponsor>();
        for(Sponsor sponsor: sponsorList){
            // Sponsors with no category, or with a category named "OTHERS" in any case, join the
            // shared "others" section; other names are matched trimmed and case-insensitively
            // through indexOfCategory.
            if(sponsor.getCategory() == null){
                otherCategories.sponsorList.add(sponsor);
            } else{
                if (sponsor.getCategory().getName().toUpperCase().equals("OTHERS")){
                    otherCategories.sponsorList.add(sponsor);
                } else{
                    int index = indexOfCategory(exportCategories, sponsor.getCategory().getName());
                    if(index != -1){
                        exportCategories.get(index).sponsorList.add(sponsor);
                    } else{
                        Category category = new Category();
                        // The section takes the name spelling of the first sponsor seen with it.
                        category.name = sponsor.getCategory().getName();
                        if (category.sponsorList == null){
                            category.sponsorList = new ArrayList<Sponsor>();
                        }
                        category.sponsorList.add(sponsor);
                        exportCategories.add(category);
                    }
                }
            }
        }
        exportCategories.add(otherCategories);
        // Sort each category by position attribute
        for(Category category : exportCategories){
            // Collections.sort is stable, so sponsors with equal position keep the category-id and
            // company-name order from the first sort. Example: B (position 2), C (position 1) and
            // A (position 1) in one category become A, B, C after the first sort and A, C, B here.
            Collections.sort(category.sponsorList, new Comparator<Sponsor>() {
                @Override
                public int compare(Sponsor s1, Sponsor s2) {
                    Integer f1Int = s1.getPosition();
                    Integer f2Int = s2.getPosition();
                    return f1Int.compareTo(f2Int);
                }
            });
        }
        return exportCategories;
    }

    /**
     * Compares names after trimming and lowercasing both sides and returns the first matching
     * index, or -1 when no section matches.
     */
    public static int indexOfCategory(List<Category> categories, String catName){
        for(int i=0;i < categories.size();i++){
            if(categories.get(i).name.trim().toLowerCase().equals(catName.trim().toLowerCase())){
                return i;
            }
        }
        return -1;
    }

    private static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

}
