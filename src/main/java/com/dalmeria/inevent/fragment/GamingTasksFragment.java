/*
 * Lists the gamification tasks for the current event and authenticated user, either inside
 * GamingActivity with its own toolbar or embedded in another activity with its app bar hidden.
 * onViewCreated and refresh() post GamingService.LoadGamingTasks. A 200 response with a body is
 * shown at once and cached through SaveGamingTasksToDB on a background thread. Any other response,
 * or a load error, posts LoadGamingTasksFromDB, which reads the cached tasks for the event and
 * posts GamingTasksLoadedFromDB to fill the list. The private event classes at the end carry these
 * database steps over the bus. All subscribers run only between onResume and onPause, when the
 * fragment is registered.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.GamingPodiumActivity;
import com.dalmeria.inevent.GamingTaskDetailActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.GamingTaskAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing InEventTab lets a host identify this fragment as the GAMIFICATION tab and scroll it
 * to the top when the tab is reselected.
 */
public class GamingTasksFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab
{
	public static final String TAG = GamingTasksFragment.class.getName();

	private GamingTaskAdapter gamingTaskAdapter;
	/**
	 * The event and user are read once in onCreate and reused by every later request, refresh and
	 * database query.
	 */
	private Event event;
	private Person user;

	// views
	private RecyclerRefreshLayout pullToRefreshLayout;
	private RecyclerView recyclerView;
	private ProgressDialog progressDialogLoading;
	private View layoutNoContent;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();
		user = globalContents.getAuthenticatedUser();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_gaming_tasks, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		gamingTaskAdapter = new GamingTaskAdapter(onItemClick(), getActivity());
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
		RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
		pullToRefreshLayout.setOnRefreshListener(this);
		layoutNoContent = view.findViewById(R.id.layoutNoContent);

		ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
		TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

		imagePlaceholder.setBackgroundResource(R.drawable.missoes_empty);
		textTitle.setText(R.string.challenges_list);
		// The user must be non-null here; the admin flag chooses which empty-state hint is shown.
		if (user.isAdmin())
			textMessage.setText(R.string.challenges_hint_staff);
		else
			textMessage.setText(R.string.challenges_hint_user);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(gamingTaskAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// In GamingActivity, the layout's toolbar becomes the action bar with an up arrow and no
		// title. Elsewhere the app bar is hidden, and in EventActivity the host's title is set
		// from the tool's "gamification" tab text.
		if (getActivity() instanceof GamingActivity)
		{
			ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
			Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
			toolbarActivity.setSupportActionBar(toolbar);
			if (toolbarActivity.getSupportActionBar() != null)
			{
				toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		} else
		{
			view.findViewById(R.id.appbar).setVisibility(View.GONE);

			if (getActivity() instanceof EventActivity)
				((EventActivity) getActivity()).getSupportActionBar().setTitle(GlobalContents.getTool(getActivity()).getTabText("gamification", getString(R.string.Missions)));

		}
		// The load is posted before onResume registers this fragment. The dialog is dismissed by
		// whichever result handler runs.
		EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
		progressDialogLoading = new ProgressDialog(getContext());
		progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
		progressDialogLoading.show();
	}

	BaseRecyclerAdapter.OnClickListener onItemClick()
	{
		return new BaseRecyclerAdapter.OnClickListener()
		{
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder viewHolder)
			{
				GamingTaskAdapter.ViewHolder gamingViewHolder = (GamingTaskAdapter.ViewHolder) viewHolder;
				// Only the task's gamificationID is handed to the detail screen, under the
				// "gamificationID" extra.
				final int selectedGamification = gamingViewHolder.data.gamificationTask.getGamificationID();
				Intent intent = new Intent(getActivity(), GamingTaskDetailActivity.class);
				intent.putExtra("gamificationID", selectedGamification);
				startActivity(intent);
			}
		};
	}

	/**
	 * A not-enrolled notice stops both the loading dialog and the refresh spinner and leaves the
	 * list unchanged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExitEvent(InEvent.InEventerNotEnrolled event)
	{
		ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
		if (progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();
		pullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoaded(GamingService.GamingTasksLoaded e)
	{
		// Only a 200 with a body counts as success. For example, a 200 with a null body, or a 500,
		// shows the error snackbar and falls back to the cache.
		if (e != null && e.response.code() == 200 && e.response.body() != null)
		{
			List<GamificationTask> gamificationTasks = e.response.body();
			// Saving goes through the ASYNC subscriber so the database writes stay off the main
			// thread while the list is filled immediately.
			EventBus.getDefault().post(new SaveGamingTasksToDB(gamificationTasks));
			loadGamingTasksToList(gamificationTasks);
		} else
		{
			SnackbarHelper.error(getView(), R.string.toastNetworkError);
			EventBus.getDefault().post(new LoadGamingTasksFromDB());
		}
		if (progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();
		pullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoadError(GamingService.LoadGamingTaskError e)
	{
		SnackbarHelper.error(getView(), R.string.toastNetworkError);
		EventBus.getDefault().post(new LoadGamingTasksFromDB());
		if (progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();
		pullToRefreshLayout.setRefreshing(false);
	}

	/**
	 * Runs on a background thread. If the fragment is detached, getActivity() returns null and
	 * nothing is saved. createOrUpdate inserts or updates each task by its Integer id. An
	 * SQLException ends the loop, and tasks written before it stay saved.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSaveGamingTasksToDB(SaveGamingTasksToDB e)
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
			if (dbHelper != null)
			{
				try
				{
					if (e.gamificationTasks != null)
					{
						Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();

						for (int i = 0; i < e.gamificationTasks.size(); i++)
						{
							GamificationTask gamificationTask = e.gamificationTasks.get(i);
							gamificationDao.createOrUpdate(gamificationTask);
						}
					}
				} catch (SQLException sqlException)
				{
					sqlException.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the main thread and reposts its result instead of filling the list directly. Nothing
	 * is posted when the event, activity or database helper is missing, so the list keeps its
	 * current contents.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadGamingTasksFromDB(LoadGamingTasksFromDB loadGamingTasksFromDB)
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
			if (dbHelper != null)
			{
				try
				{
					if (event != null)
					{
						Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();
						// Only cached rows whose eventID column equals the current event's id are
						// returned.
						List<GamificationTask> gamificationTasks = gamificationDao.queryBuilder()
								  .where().eq("eventID", event.getEventID()).query();

						EventBus.getDefault().post(new GamingTasksLoadedFromDB(gamificationTasks));
					}
				} catch (SQLException sqlException)
				{
					sqlException.printStackTrace();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoadedFromDB(GamingTasksLoadedFromDB gamingTasksLoadedFromDB)
	{
		if (gamingTasksLoadedFromDB.gamificationTasks != null)
			loadGamingTasksToList(gamingTasksLoadedFromDB.gamificationTasks);
	}

	/**
	 * The adapter always receives the new list, even when it is empty, so stale rows are cleared.
	 * An empty list swaps the RecyclerView for the no-content layout.
	 */
	public void loadGamingTasksToList(List<GamificationTask> gamificationTasks)
	{
		List<GamingTaskAdapter.Data> dataList = new ArrayList<>();
		for (int i = 0; i < gamificationTasks.size(); i++)
		{
			GamificationTask gamificationTask = gamificationTasks.get(i);
			dataList.add(new GamingTaskAdapter.Data(gamificationTask));
		}

		if (dataList.size() == 0)
		{
			recyclerView.setVisibility(View.GONE);
			layoutNoContent.setVisibility(View.VISIBLE);
		} else
		{
			recyclerView.setVisibility(View.VISIBLE);
			layoutNoContent.setVisibility(View.GONE);
		}
		gamingTaskAdapter.setDataList(dataList);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	public void onPause()
	{
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Items already in the menu are cleared first, so only gaming_tasks_menu's items remain.
		if (menu.hasVisibleItems())
			menu.clear();
		inflater.inflate(R.menu.gaming_tasks_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the ranking item is handled here and returns true. Every other item returns false
		// without calling super.
		boolean retorno = false;
		switch (item.getItemId())
		{
			case R.id.ranking:
				Intent intent = new Intent(getActivity(), GamingPodiumActivity.class);
				startActivity(intent);
				retorno = true;
				break;
		}
		return retorno;
	}

	@Override
	public void onRefresh()
	{
		refresh(true);
	}

	/**
	 * onRefresh is the only caller, and it always passes true. The spinner is turned off by the
	 * result handlers.
	 */
	private void refresh(boolean loud)
	{
		if (loud)
			pullToRefreshLayout.setRefreshing(true);
		EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
	}

	@Override
	public Tab.Type getType()
	{
		return Tab.Type.GAMIFICATION;
	}

	@Override
	public void onTabReSelect()
	{
		// recyclerView is null until onViewCreated runs, so a reselect before that is ignored.
		if (recyclerView != null)
			recyclerView.smoothScrollToPosition(0);
	}

	/**
	 * Carries no data; posting it only triggers the cache read.
	 */
	private static class LoadGamingTasksFromDB{}

	private static class SaveGamingTasksToDB{
		final List<GamificationTask> gamificationTasks;

		SaveGamingTasksToDB(List<GamificationTask> gamificationTasks){
			this.gamificationTasks = gamificationTasks;
		}
	}

	private static class GamingTasksLoadedFromDB{
		final List<GamificationTask> gamificationTasks;

		GamingTasksLoadedFromDB(List<GamificationTask> gamificationTasks){
			this.gamificationTasks = gamificationTasks;
		}
	}
}
