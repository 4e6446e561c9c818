/*
 * Shows the current event's speakers in a categorized list, lets the user filter them by search
 * text, and refreshes them from the server. Speakers already cached for the event are shown first.
 * A refresh then sends a request through the LoadSpeakers delegate, whose reply is parsed on a
 * background task. That task saves each speaker, links it to lectures already stored, and swaps
 * the new list in on the UI thread. The speakerList field is shared by the display, the search
 * filter and the loader, and every remount builds a fresh SpeakerAdapter.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.HeaderListView;
import com.j256.ormlite.dao.Dao;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SpeakersFragment extends InEventFragment
		implements SwipeRefreshLayout.OnRefreshListener, InEventTab {
	private Tool tool = null;
	private View rootView = null, layoutNoContent;
	private ToolbarActivity mainActivity = null;

	private HeaderListView listView;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private GlobalContents globalContents;
	private DatabaseHelper dh;
	private Dao<Speaker, Integer> speakerDao;
	private SpeakerAdapter adapter;
	private Dao<Lecture, Integer> lectureDao;
	/**
	 * Full unfiltered list. Search results are built from it and never written back into it.
	 */
	private List<Speaker> speakerList = new ArrayList<>();
	/**
	 * Holds the last search text, which queryForSpeaker normalizes in place.
	 */
	private String query = new String("");
	private Event event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires a current event, since it is dereferenced here and again in onViewCreated.
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		tool = GlobalContents.getTool(getActivity());

		event = globalContents.getCurrentEvent();

		mainActivity = (ToolbarActivity) getActivity();

		try {
			speakerDao = dh.getSpeakerDao();
			lectureDao = dh.getLectureDao();
			// Loads the event's speakers from the database so onViewCreated can show them before
			// any network reply. An SQL failure is only logged.
			event.populateSpeakers(dh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_speakers, container,
				false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mainActivity.getSupportActionBar().setTitle(
				tool.getTabText("speaker", getString(R.string.Speaker)));

		listView = (HeaderListView) rootView.findViewById(R.id.listView);
		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
		ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

		imagePlaceholder.setBackgroundResource(R.drawable.palestrantes_empty);
		textTitle.setText(R.string.text_no_content_speakers_title);
		textMessage.setText(R.string.text_no_content_speakers_message);
		
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(listView);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		mainActivity.setEmptyText(getString(R.string.noSpeakers));

		speakerList = event.getSpeakers();

		if(speakerList == null) speakerList = new ArrayList<>();

		mountListOfSpeaker(speakerList);

        // After 125 ms the request starts, and the spinner is turned on only when nothing cached
        // is shown. A list of 3 cached speakers refreshes silently, while an empty list shows the
        // refresh indicator.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if(speakerList.size() > 0) {
					refresh(false);
				} else {
					refresh(true);
				}
            }
        }, 125);

	}

	/**
	 * Groups the given speakers by category and replaces the adapter; it is used both for the full
	 * list and for search results.
	 */
	public void mountListOfSpeaker(List<Speaker> speakerList) {

		List<SpeakerAdapter.Category> ca = SpeakerAdapter.mountSpeakersByCategory(speakerList);

		adapter = new SpeakerAdapter(ca, mainActivity);

		listView.setAdapter(adapter);

	}

	@Override
	public void onResume() {
		super.onResume();

		mainActivity = (ToolbarActivity) getActivity();
	}

	/**
	 * Filters by case-insensitive substring over name and headline, with both sides run through
	 * TextUtil.removeAccentuation. The query "ana" keeps a speaker named "Ana Lima" or one whose
	 * headline is "Banana Co". An empty query matches every speaker. When speakerList is empty,
	 * nothing is remounted.
	 */
	private void queryForSpeaker() {

		if (speakerList != null) {

			int len = speakerList.size();

			if (len > 0) {

				List<Speaker> curatedSpeakerList = new ArrayList<>();

				// Iterates over a shallow copy, so the loop reads a fixed snapshot. The cast
				// requires speakerList to be an ArrayList.
				List<Speaker> loadedSpeakerList = (ArrayList<Speaker>) ((ArrayList<Speaker>) speakerList)
						.clone();

				query = TextUtil.removeAccentuation(query.toLowerCase());

				for (Speaker speaker : loadedSpeakerList) {

					String name = TextUtil.removeAccentuation(speaker.getName().toLowerCase());
                    String headline = TextUtil.removeAccentuation(speaker.getHeadline().toLowerCase());

					if (name.contains(query) || headline.contains(query)) {
						curatedSpeakerList.add(speaker);
					}
				}

				mountListOfSpeaker(curatedSpeakerList);
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.search, menu);

		// The search view lives in the host activity's layout, not in this fragment's view.
		MaterialSearchView searchView = (MaterialSearchView) getActivity()
				.findViewById(R.id.search_view);

		MenuItem item = menu.findItem(R.id.action_search);

		searchView.setMenuItem(item);
		searchView.setHint(getString(R.string.action_search));

		// Both a submit and each text change refilter from the full list; a submit also hides the
		// keyboard.
		searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String text) {

				query = text;

				queryForSpeaker();

				GlobalContents.dismissKeyboard(mainActivity);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String text) {

				query = text;

				queryForSpeaker();

				return true;
			}

		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		// Starts a request without turning on the refresh indicator; the reply handling still
		// turns it off.
		case R.id.action_refresh:
			new LoadSpeakers();
			returnValue = true;
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * The flag only decides whether the spinner shows; the request itself always starts.
	 */
	private void refresh(boolean refreshing) {

		if (refreshing)
			mPullToRefreshLayout.setRefreshing(true);

		onRefresh();

	}

	/**
	 * The constructor sends the request at once, so creating an instance is what starts a refresh.
	 * The reply comes back through requestResults.
	 */
	class LoadSpeakers extends Delegate {

		public LoadSpeakers() {

			// Needs an authenticated user and a current event at creation time, and reads both
			// from GlobalContents each time.
			Speaker.find(globalContents.getAuthenticatedUser().getTokenID(),
					String.valueOf(globalContents.getCurrentEvent().getEventID()),
					new DefAPI(this));
		}

		@Override
		public DefAPI getAPI() {

			return null;
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String requestType) {

			// Whether or not the server was reached, a failure shows the empty view
			// only when no speakers are loaded yet, and always stops the spinner.
			if (hasInternet) {
				switch (response.code()) {
				case 200:

					// A 200 reply is parsed off the UI thread; the spinner for this path is
					// stopped in onPostExecute, not here.
					LoadSpeakersAsync aSpeakers = new LoadSpeakersAsync(result);

					aSpeakers.execute("");

					break;

				default:

					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

					if (speakerList.size() == 0) {
						layoutNoContent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						layoutNoContent.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					mPullToRefreshLayout.setRefreshing(false);

					break;
				}

			} else {

				if (speakerList.size() == 0) {
					layoutNoContent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					layoutNoContent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

				mPullToRefreshLayout.setRefreshing(false);
			}

		}

		/**
		 * Runs the database writes for a 200 reply on a background thread and hands the finished
		 * list to the UI thread.
		 */
		class LoadSpeakersAsync extends AsyncTask<String, String, String> {

			private JSONObject result;

			private List<Speaker> loadedList;

			public LoadSpeakersAsync(JSONObject result) {

				this.result = result;
			}

			@Override
			protected String doInBackground(String... params) {

				try {
					JSONArray payload = result.getJSONArray("data");
					int len = payload.length();

					// The new list is built on the background thread while the UI keeps reading
					// the old one. It replaces the old list and is shown only in onPostExecute.
					loadedList = new ArrayList<>();

					for (int i = 0; i < len; i++) {

						// createOrUpdate updates a speaker already stored rather than adding a
						// duplicate. On an SQL error, the remaining lecture links are skipped, but
						// the speaker is still bound to the event and kept.
						Speaker speaker = new Speaker(payload.getJSONObject(i));
						try {
							speakerDao.createOrUpdate(speaker);

							JSONArray jLectures = payload
									.getJSONObject(i).getJSONArray(
											"activities");

							for (int j = 0; j < jLectures.length(); j++) {
								// Only lectures already in the database are linked. An entry
								// without activityID looks up id 0, and any id not found is
								// skipped.
								Lecture lecture = lectureDao
										.queryForId(jLectures.getJSONObject(j)
												.optInt("activityID", 0));

								if (lecture != null) {
									speaker.bindLecture(lecture, mainActivity);
								}
							}

						} catch (SQLException e) {
							e.printStackTrace();
						}

						speaker.bindEvent(event, mainActivity);

						loadedList.add(speaker);
					}

					// Saves the event only after every speaker has been bound to it.
					event.saveToBD(mainActivity);

					publishProgress();

				} catch (JSONException e) {
					// On a JSON error, loadedList is null when "data" is missing, or holds the
					// speakers parsed before the failure. onPostExecute keeps the old list in the
					// first case and shows the partial one in the second.
					e.printStackTrace();

					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {

				if (loadedList != null) speakerList = loadedList;

				// An empty result shows the no-content layout in place of the list.
				if (speakerList.size() == 0) {
					layoutNoContent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					layoutNoContent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

				mountListOfSpeaker(speakerList);

				mPullToRefreshLayout.setRefreshing(false);
			}
		}


		@Override
		public void bitmapDelegate(Bitmap bitmap, int requestResult,
				int requestID) {

		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}

	@Override
	public void onRefresh() {
		
		// Called by pull-to-refresh and by refresh(); each call sends a new request from the
		// LoadSpeakers constructor.
		new LoadSpeakers();
	}

	@Override
	public Tab.Type getType() {
		return Tab.Type.SPEAKER;
	}

	@Override
	public void onTabReSelect() {

		// Scrolls back to the top when the tab is tapped again, once the list view exists.
		if (listView != null && listView.getListView() != null) {

			listView.getListView().smoothScrollToPosition(0);

		}

	}

}
