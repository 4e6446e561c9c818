/*
 * Builds the event app's "more" tab: a profile header, a menu of the tabs the tool enables, quick
 * actions for lectures that begin within an hour of now, and a list of company links. onCreate
 * caches the global contents, tool, user and event, and onViewCreated wires every view from them.
 * onResume tracks the screen, registers with EventBus and requests the link list. The subscriber
 * methods either render and save the returned links or fall back to the stored ones. Menu taps go
 * through handleMenuSelector, and quick actions go through a QuickActionsStepDialog whose first
 * step picks a lecture. The QR code either opens from the stored value or waits for a PersonEvent
 * tagged with this class name, and subscriptions exist only between onResume and onPause.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.FlightActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.ItineraryActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.NetworkingActivity;
import com.dalmeria.inevent.NotificationsActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.WebLinkActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LinkAdapter;
import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.adapter.QuickActionsAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.dialog.QuickActionsStepDialog;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements InEventTab so the tab host can identify this screen as the MORE tab through getType.
 */
public class MenuFragment extends InEventFragment implements InEventTab {
    /**
     * Menu list adapter built in onViewCreated from the tool's tabs for the current user; it stays
     * null when nobody is signed in, because only the signed-in branch creates it.
     */
    private MenuAdapter adapter;
    private ListView menuListView;
    /**
     * Authenticated user, where null means signed out. It is read again in onViewCreated and
     * replaced there by the activity's user when that is set, so later handlers such as
     * openCurrentUserQrCode see the latest value.
     */
    private Person user;
    private GlobalContents globalContents;
    /**
     * Inflated root kept from onViewCreated so loadLinkList and the snackbars in onActivityResult
     * can reach views later; loadLinkList does nothing while it is null.
     */
    private View rootView;

    /**
     * Host activity cast to EventActivity; every use assumes the fragment lives in one, otherwise
     * the cast throws ClassCastException.
     */
    private EventActivity mainActivity;
    private Tool tool;
    private Event event;

    /**
     * Lectures beginning within one hour either side of view creation. It starts empty so the
     * quick-action checks see an empty list if the database query fails, and the lecture picker
     * dialog reuses it.
     */
    private List<Lecture> lectureList = new ArrayList<>();
    /**
     * Quick-actions grid, filled by setupQuickActions only when that block is shown.
     */
    public GridView gridView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Caches the shared contents once. onViewCreated and the click handlers read tool and
        // event from these fields, while user and mainActivity are refreshed later.
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        tool = GlobalContents.getTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume rather than relying on the value from onCreate; the toolbar
        // is expanded so the header is visible.
        mainActivity = (EventActivity) getActivity();
        mainActivity.uncollapseToolbar();

        // Each resume logs a screen/more view for the current event, stamped with the present time
        // in milliseconds.
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/more", 0, new Date().getTime()));

        // Registers before posting the link request so the result handlers below are subscribed
        // when the answer arrives; onPause unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Starts the link flow. onLinkListResultEvent renders and saves a returned list, or asks
        // for the stored list when the body is null.
        EventBus.getDefault().post(new LinkService.LinkListEvent(Constants.COMPANY_ID));

        View view = getView();
        if (view != null) {
            final Picture picture = (Picture) view.findViewById(R.id.personPicture);
            // The picture is drawn first from the cached user, then from a fresh Person fetched by
            // the me() call for the current event.
            if (picture != null && user != null) {
                // Draws the cached image at once and also passes the user's name; the server copy
                // below may replace it.
                globalContents.getImageLoader(user.getImage(), picture, user.getName());

                Person.getService(getContext()).me(user.getTokenID(), String.valueOf(event.getEventID())).enqueue(new Callback<Person>() {
                    @Override
                    public void onResponse(Call<Person> call, Response<Person> response) {
                        if (response.code() == 200 && response.body() != null) {
                            final Person person = response.body();
                            FragmentActivity fragmentActivity = getActivity();

                            // The callback can run after the screen is gone, so the image is
                            // applied only while the activity exists and is not finishing.
                            boolean checkFragment = person != null && event != null;
                            boolean checkContext = fragmentActivity != null && !fragmentActivity.isFinishing();
                            if (checkFragment && checkContext) {
                                globalContents.getImageLoader(person.getImage(), picture);
                            }
                        }
                    }

                    // Failures are ignored, and the picture keeps the image taken from the cached
                    // user.
                    @Override
                    public void onFailure(Call<Person> call, Throwable t) {

                    }
                });
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all wiring happens in onViewCreated once the view exists.
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;
        this.gridView = (GridView) view.findViewById(R.id.gridview);

        menuListView = (ListView) view.findViewById(R.id.menuListView);

        // Read here instead of using the value from onCreate, so a sign-in completed in the
        // meantime shows the signed-in layout. A non-null user gets profile, sign-out, quick
        // actions, QR code and menu; null leaves only the sign-in action plus the tool-driven
        // actions further down.
        user = globalContents.getAuthenticatedUser();
        if (user != null) {
            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);
            Picture picture = (Picture) view.findViewById(R.id.personPicture);
            View layoutProfileSelector = view.findViewById(R.id.layoutProfileSelector);

            globalContents.getImageLoader(user.getImage(), picture);
            // Tapping anywhere in the profile header opens ProfileActivity, the same target as the
            // edit action.
            layoutProfileSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivity(i);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });

            View actionSignOut = view.findViewById(R.id.actionSignOut);
            if (actionSignOut != null) {
                // When the tool blocks logout, the button is hidden and no listener is attached.
                if (GlobalContents.getTool(getActivity()).isBlockLogout()) {
                    actionSignOut.setVisibility(View.GONE);
                } else {
                    actionSignOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming tracks the logout and posts UnauthorizedEvent, so the
                            // sign-out itself is done by whoever handles that event; No only
                            // closes the dialog.
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                    .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/logout", 0, new Date().getTime()));
                                            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.buttonNo), null)
                                    .show();
                        }
                    });
                }
            }

            // With profile editing blocked, the edit action is hidden and the name and headline
            // are left as the layout has them. Otherwise a null name or headline is shown as empty
            // text.
            if (tool.isBlockProfile()) {
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {
                TextView viewPersonName = (TextView) view.findViewById(R.id.personName);
                if (viewPersonName != null) {
                    viewPersonName.setText(user.getName() == null ? "" : user.getName());
                }

                TextView viewPersonHeadline = (TextView) view.findViewById(R.id.personHeadline);
                if (viewPersonHeadline != null) {
                    viewPersonHeadline.setText(user.getHeadline() == null ? "" : user.getHeadline());
                }

                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        getActivity().startActivity(i);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            }

            //Get activities that will happen one hour before and after current time
            Calendar cal = UTCDate.convert(Calendar.getInstance());
            // The calendar is converted to UTC first, then moved back one hour and forward two, so
            // the bounds are now minus and now plus one hour. At 10:00 they are 09:00 and 11:00,
            // each written as epoch seconds by dividing milliseconds by 1000.
            cal.add(Calendar.HOUR, -1);
            String oneHourBefore = cal.getTimeInMillis() / 1000l + "";
            cal.add(Calendar.HOUR, 2);
            String oneHourAfter = cal.getTimeInMillis() / 1000l + "";

            try {
                // This local shadows the event field and reads the current event afresh. The query
                // keeps lectures of that event whose dateBegin lies between the two bounds, with
                // both ends included.
                Event event = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
                Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(mainActivity).getLectureDao();
                lectureList = lectureDao.queryBuilder().where().ge("dateBegin", oneHourBefore).and().le("dateBegin", oneHourAfter).and().eq("eventID", event.getEventID()).query();
            } catch (SQLException e) {
                //Do nothing. This can be ignored
            }

            // The quick-actions block shows only when the tool enables the quick menu and at least
            // one lecture fell in the window. A failed query leaves lectureList as it was, which
            // is empty on first creation.
            if (lectureList == null || lectureList.size() == 0 || !tool.isQuickMenu()) {
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            } else {
                setupQuickActions();
            }

            // The QR code action opens the user's code when the tool enables QR codes, and is
            // hidden otherwise.
            View actionMyCode = rootView.findViewById(R.id.actionMyCode);
            if (tool.isQrCode()) {
                actionMyCode.setOnClickListener(seeQrCodeListener());
            } else {
                actionMyCode.setVisibility(View.GONE);
            }

            // The activity's user, when present, replaces the one from global contents for the
            // menu and the role checks below.
            if (mainActivity != null && mainActivity.user != null) {
                user = mainActivity.user;
            }

            // Tabs come from the tool filtered for this user. The offline manager entry is
            // appended afterwards, only for collectors, sponsors or admins and only when data
            // collection or check-in is on. For example, a sponsor with check-in enabled gets it;
            // a user with none of those roles never does.
            adapter = new MenuAdapter(tool.getMenuTabs(user, getActivity()), getActivity());
            menuListView.setAdapter(adapter);
            if ((tool.isDataCollector() || tool.isCheckIn()) && (user.isCollector() || user.isSponsor() || user.isAdmin())) {
                // The entry is built here rather than by the tool, with its English title from the
                // offline_manager string; notifyDataSetChanged makes the already attached list
                // show it.
                Tab offlineCollector = new Tab(Tab.Type.OFFLINE_MANAGER);
                offlineCollector.en = getString(R.string.offline_manager);
                adapter.getDataSet().add(offlineCollector);
                adapter.notifyDataSetChanged();
            }
            // Taps are resolved by position in the adapter, so the appended offline entry is
            // reached at the last position.
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tab item = adapter.getItem(position);
                    handleMenuSelector(item);
                }
            });
        } else {
            // Signed-out branch: only sign-in remains. Its result goes to the activity's
            // onActivityResult with request code 6, because the activity starts it, not the
            // fragment.
            view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);

            view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SignInActivity.class);
                    getActivity().startActivityForResult(i, 6);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // About and event switching depend only on the tool, so they are wired for signed-in and
        // signed-out users alike.
        if (tool.isAboutUs()) {
            view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), AboutUsActivity.class);
                    mainActivity.startActivity(i);
                    mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/about", 0, new Date().getTime()));
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
        }

        if (tool.isMultipleEvents()) {
            view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the current event for the event list; see backToEventList.
                    backToEventList(globalContents, mainActivity.currentEvent, mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
        }

        // The title uses the tool's text for the more tab, falling back to the menuTitle string.
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("more", getString(R.string.menuTitle)));
    }

    /**
     * Maps a menu tab to its screen. Most cases build an Intent that the shared tail tracks as
     * action/more/ plus the tab's ref and then starts with the slide transition. Check-in and
     * access control return early. Offline manager and voucher start at once and skip tracking
     * because i stays null, and a form tab with no current event does nothing.
     */
    private void handleMenuSelector(Tab tab) {
        Integer requestCode = null;
        Intent i = null;
        switch (tab.type) {
            case FEED:
                i = new Intent(getActivity(), FeedActivity.class);
                break;
            case EVENT:
                i = new Intent(getActivity(), EventInformationActivity.class);
                break;
            case NOTIFICATION:
                i = new Intent(getActivity(), NotificationsActivity.class);
                break;
            case SCHEDULE:
                i = new Intent(getActivity(), ScheduleActivity.class);
                break;
            // Both schedule variants reuse ScheduleActivity and differ only by the type extra.
            case MYSCHEDULE:
                i = new Intent(getActivity(), ScheduleActivity.class);
                i.putExtra("type", "mySchedule");
                break;
            case GENERALSCHEDULE:
                i = new Intent(getActivity(), ScheduleActivity.class);
                i.putExtra("type", "generalSchedule");
                break;
            case NETWORKING:
                i = new Intent(getActivity(), NetworkingActivity.class);
                break;
            case SPEAKER:
                i = new Intent(getActivity(), SpeakersActivity.class);
                break;
            case SPONSOR:
                i = new Intent(getActivity(), SponsorsActivity.class);
                break;
            case PHOTO:
                i = new Intent(getActivity(), PhotoActivity.class);
                break;
            case MATERIAL:
                i = new Intent(getActivity(), MaterialsActivity.class);
                break;
            case RANKING:
                i = new Intent(getActivity(), PeopleRankingActivity.class);
                break;
            case GAMIFICATION:
                i = new Intent(getActivity(), GamingActivity.class);
                break;
            case LODGING:
                i = new Intent(getActivity(), LodgingIntroductionActivity.class);
                break;
            case ITINERARY:
                i = new Intent(getActivity(), ItineraryActivity.class);
                break;
            case FLIGHT:
                i = new Intent(getActivity(), FlightActivity.class);
                break;
            // The scanner's result must come back to this fragment, so a request code is set;
            // onActivityResult matches the same 12 to open the scanned person.
            case DATACOLLECTOR:
                i = new Intent(getActivity(), ScannerActivity.class);
                i.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
                requestCode = 12;
                break;
            // Check-in and access control go through the static helpers and skip the tracking and
            // transition below.
            case CHECKIN:
                handleCheckIn(getActivity());
                return;
            case ACCESSCONTROL:
                handleAccessControl(getActivity());
                return;
            // openLink chooses between the external document viewer and the in-app web view.
            case LINK:
                i = openLink(tab);
                break;
            // Opens the form fullscreen in enrollment mode for the current event; with no event, i
            // stays null and nothing happens.
            case FORM:
                if (event != null) {
                    i = new Intent(getActivity(), FeedbackActivity.class);
                    i.putExtra("eventID", event.getEventID());
                    i.putExtra("enrollment", true);
                    i.putExtra("fullscreen", true);
                }
                break;
            // Started directly, so there is no tracking or slide transition, as with the voucher
            // case.
            case OFFLINE_MANAGER:
                Intent pendingRequest = new Intent(getActivity(), PendingRequestsActivity.class);
                startActivity(pendingRequest);
                break;
            case VOUCHER:
                Intent voucher = new Intent(getActivity(), VoucherActivity.class);
                startActivity(voucher);
                break;
        }

        if (i != null) {
            mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/" + tab.ref, 0, new Date().getTime()));
            // The fragment's startActivityForResult is used only when a request code is set, so
            // only the scanner's result reaches this fragment; the rest are plain starts from the
            // activity.
            if (requestCode != null) {
                startActivityForResult(i, requestCode);
            } else {
                getActivity().startActivity(i);
            }
            GlobalContents.slideTransitionBegin(getActivity());
        }
    }

    /**
     * Sends office documents to the Google Drive viewer and everything else to WebLinkActivity. A
     * link containing .ppt, .xls or .doc but not .html, like .../plan.xls, becomes the viewer URL
     * with the link percent-encoded in its url parameter. Because contains is used, .docx or .xlsx
     * also match, while .../page.doc.html falls through to the web view with the tab's localized
     * title. A null tab.link throws NullPointerException.
     */
    @NonNull
    private Intent openLink(Tab tab) {
        Intent i;

        List<String> externalExts = Arrays.asList(".ppt", ".xls", ".doc");
        for (String extension : externalExts) {
            if (tab.link.contains(extension) && !tab.link.contains(".html")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(tab.link)));

                return i;
            }
        }

        i = new Intent(getActivity(), WebLinkActivity.class);
        i.putExtra("title", tab.getTitleLocalized());
        i.putExtra("link", tab.link);

        return i;
    }


    /**
     * Returns a new listener on each call; the listener only forwards to openCurrentUserQrCode.
     */
    @NonNull
    public View.OnClickListener seeQrCodeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrentUserQrCode();
            }
        };
    }

    /**
     * Shows the QR code stored for the user when there is one. Otherwise it shows a progress
     * dialog and posts a refresh tagged with this class name. onPersonEvent matches that tag to
     * display the fresh code, and it or onPersonErrorEvent closes the dialog. user must be
     * non-null; the QR action is wired only in the signed-in branch.
     */
    public void openCurrentUserQrCode() {
        String qrCodeFromPreference = user.getQRCode(getActivity());
        if (qrCodeFromPreference == null || qrCodeFromPreference.isEmpty()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Downloading QR Code...");
            progressDialog.show();

            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            Event authenticatedEvent = globalContents.getCurrentEvent();
            // The refresh is posted only when a user, an event and an attached activity all exist.
            if (authenticatedUser != null && authenticatedEvent != null && getActivity() != null) {
                EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(authenticatedUser, authenticatedEvent, getActivity(), MenuFragment.class.getName()));
            }
        } else {
            Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
            intent.putExtra("photoUrl", qrCodeFromPreference);
            intent.putExtra("forQrCode", true);
            intent.putExtra("display", true);
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Shared by the QR download and both person handlers. Any PersonEvent or PersonErrorEvent
     * dismisses it, even one requested by another screen.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on the main thread for every PersonEvent but acts only on those tagged with this class
     * name. A missing response, a non-200 code, an empty body or a person without a QR URL each
     * post UnauthorizedEvent. Otherwise the URL opens full screen with the same extras as the
     * stored-code path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEvent(PersonService.PersonEvent e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (e.extra != null && e.extra.equals(MenuFragment.class.getName())) {
            if (e.response == null || e.response.code() != 200 || e.response.body() == null) {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            } else {
                Person person = e.response.body();
                String qrCodeUrl = person.getQrCode();
                if (qrCodeUrl != null && !qrCodeUrl.isEmpty()) {
                    Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", qrCodeUrl);
                    intent.putExtra("forQrCode", true);
                    intent.putExtra("display", true);
                    mainActivity.startActivity(intent);
                } else {
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                }
            }
        }
    }

    /**
     * A failed person request closes the dialog and shows a try-again toast, but only while the
     * fragment is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (getActivity() != null) {
            ToastHelper.make(R.string.try_again_later, getActivity());
        }
    }

    /**
     * Static so other screens can leave an event too. The session's current event is cleared
     * before tracking, which still gets its ID from the event passed in. Cached people are wiped,
     * MainActivity is started and the calling activity finishes, so going back does not return to
     * the old event.
     */
    public static void backToEventList(GlobalContents globalContents, Event event, Activity activity) {
        globalContents.destroyCurrentEventForSession();
        Tracking.getInstance(activity).track(new Tracking.Data(event.getEventID(), "action/event/exit", 0, new Date().getTime()));
        Person.cleanPeople(activity);
        Intent i = new Intent(activity, MainActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * The static launchers share AccessControllerActivity and differ only in the type extra:
     * accessControl, checkIn or both.
     */
    public static void handleAccessControl(Activity activity) {
        Intent i = new Intent(activity, AccessControllerActivity.class);
        i.putExtra("type", AccessControllerActivity.TYPE.accessControl);
        activity.startActivity(i);
    }

    public static void handleCheckIn(Activity activity) {
        Intent i = new Intent(activity, AccessControllerActivity.class);
        i.putExtra("type", AccessControllerActivity.TYPE.checkIn);
        activity.startActivity(i);
    }

    /**
     * Combined mode; the menu switch in this class does not use it.
     */
    public static void handleAccessControlAndCheckIn(Activity activity) {
        Intent i = new Intent(activity, AccessControllerActivity.class);
        i.putExtra("type", AccessControllerActivity.TYPE.both);
        activity.startActivity(i);
    }

    /**
     * Builds up to five quick actions from tool flags, in the fixed order question, comment, quiz,
     * feedback, material. More than four means all five are on, and the grid switches to three
     * columns; with four or fewer it keeps the layout's column count. Each tap opens a
     * QuickActionsStepDialog whose first step lists lectureList, and picking a lecture stores it
     * in the dialog and moves on.
     */
    private void setupQuickActions() {
        final QuickActionsAdapter adapter = new QuickActionsAdapter(getActivity());
        List<QuickActionsAdapter.Data> moreItems = new ArrayList<>();
        if (tool.isQuestion()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer));
        }
        if (tool.isComment()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment));
        }
        if (tool.isQuiz()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll));
        }
        if (tool.isFeedback()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate));
        }
        if (tool.isMaterial()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download));
        }

        adapter.setDataList(moreItems);
        gridView.setAdapter(adapter);
        if (moreItems.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }
        // The listener checks lectureList again at tap time; an empty list shows a snackbar
        // instead of opening a dialog.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QuickActionsAdapter.Type item = adapter.getType(position);

                if (lectureList == null || lectureList.size() == 0) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
                } else {
                    final QuickActionsStepDialog quickActionsStepDialog = new QuickActionsStepDialog(getActivity());

                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    View inflate = layoutInflater.inflate(R.layout.dialog_select_lecture, null, false);
                    ListView listView = (ListView) inflate.findViewById(R.id.listView);
                    final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                    scheduleSimpleAdapter.setDataList(lectureList);
                    listView.setAdapter(scheduleSimpleAdapter);
                    // The lecture selection step is added before the action-specific step, so it
                    // comes first; only this step passes true to addStep.
                    quickActionsStepDialog.addStep(getString(R.string.dialog_quick_actions_title), inflate, true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Stores the choice on the listener's field and on the dialog, and the
                            // action handlers later read it back through getLecture.
                            lecture = (Lecture) scheduleSimpleAdapter.getItem(position);
                            quickActionsStepDialog.setLecture(lecture);
                            quickActionsStepDialog.next();
                        }
                    });

                    // Each branch adds its own step or completion listener, then creates and shows
                    // the dialog.
                    switch (item) {
                        case QUESTION:
                            quickActionQuestion(quickActionsStepDialog);
                            break;
                        case COMMENT:
                            quickActionComment(quickActionsStepDialog);
                            break;
                        case QUIZ:
                            quickActionQuiz(quickActionsStepDialog);
                            break;
                        case FEEDBACK:
                            quickActionFeedback(quickActionsStepDialog);
                            break;
                        case MATERIAL:
                            quickActionMaterial(quickActionsStepDialog);
                            break;
                    }
                }
            }

            // Last lecture picked in this grid's dialogs; the actions read the dialog's copy
            // instead.
            Lecture lecture = null;
        });
    }

    /**
     * Adds a step with a question box. On completion it sends the typed text for the chosen
     * lecture's activity ID through AskQuestion, whose constructor starts the request; the
     * listener is set on the step returned by addStep.
     */
    private void quickActionQuestion(final QuickActionsStepDialog quickActionsStepDialog) {
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
        final EditText toAsk = (EditText) view.findViewById(R.id.editQuestion);
        quickActionsStepDialog.addStep(getString(R.string.askQuestion), view).setOnStepChangedListener(
                new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext(StepDialog.Step step) {
                    }

                    @Override
                    public void onPrevious(StepDialog.Step step) {
                    }

                    @Override
                    public void onComplete() {
                        new AskQuestion(quickActionsStepDialog.getLecture().getActivityID(), toAsk.getText().toString());
                    }
                }
        ).create().show();
    }

    /**
     * Same flow as the question action, but the text is sent as a comment through SendComment.
     */
    private void quickActionComment(final QuickActionsStepDialog quickActionsStepDialog) {
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText comment = (EditText) view.findViewById(R.id.editComment);
        quickActionsStepDialog.addStep(getString(R.string.sendComment), view).setOnStepChangedListener(
                new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext(StepDialog.Step step) {
                    }

                    @Override
                    public void onPrevious(StepDialog.Step step) {

                    }

                    @Override
                    public void onComplete() {
                        new SendComment(quickActionsStepDialog.getLecture().getActivityID(), comment.getText().toString());
                    }
                }
        ).create().show();
    }

    /**
     * Unlike question and comment, no step is added, so the lecture step is the dialog's only
     * step. On completion the chosen lecture is stored as the current lecture in global contents
     * before QuizActivity opens.
     */
    private void quickActionQuiz(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {

            private ProgressDialog dialog;
            private boolean canceled = false;

            @Override
            public void onNext(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onComplete() {
                Lecture lecture = quickActionsStepDialog.getLecture();
                globalContents.setCurrentLecture(lecture);
                Intent i = new Intent(getActivity(), QuizActivity.class);
                getActivity().startActivity(i);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        }).create().show();
    }

    /**
     * Single-step like the quiz; opens FeedbackActivity with the chosen lecture's activity ID,
     * without the slide transition the other actions use.
     */
    private void quickActionFeedback(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onComplete() {
                Intent i = new Intent(mainActivity, FeedbackActivity.class);
                i.putExtra("activityID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(i);
            }
        }).create().show();
    }

    /**
     * Single-step; opens MaterialsActivity, passing the lecture's activity ID under the lectureID
     * key.
     */
    private void quickActionMaterial(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
                //This is empty 'cause it only have one step
            }

            @Override
            public void onComplete() {
                Intent i = new Intent(mainActivity, MaterialsActivity.class);
                i.putExtra("lectureID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(i);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        }).create().show();
    }

    /**
     * Identifies this fragment to the tab host as the MORE tab.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.MORE;
    }

    /**
     * Reselecting the tab does nothing.
     */
    @Override
    public void onTabReSelect() {

    }

    /**
     * Runs on the main thread. A list in the body is shown right away and handed to the save
     * handler; a null body asks for the stored links instead, so the last saved list still appears
     * when the server sends none. The response itself must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListResultEvent(LinkService.LinkListResultEvent linkListResultEvent) {
        if (linkListResultEvent.response.body() != null) {
            List<LinkItem> linkItems = linkListResultEvent.response.body();
            loadLinkList(linkItems);
            EventBus.getDefault().post(new LinkService.LinkListSaveBDEvent(linkItems));
        } else {
            EventBus.getDefault().post(new LinkService.LinkListLoadFromBDEvent());
        }
    }

    /**
     * Runs on a background thread because it queries the database; the result is posted back and
     * rendered on the main thread by onLinkListFromBDEvent. Errors are printed and nothing is
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListLoadFromBDEvent(LinkService.LinkListLoadFromBDEvent linkListLoadFromBDEvent) {
        try {
            Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
            List<LinkItem> linkItems = linkDao.queryForAll();
            EventBus.getDefault().post(new LinkService.LinkListFromBDEvent(linkItems));
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListFromBDEvent(LinkService.LinkListFromBDEvent linkListFromBDEvent) {
        loadLinkList(linkListFromBDEvent.linkItems);
    }

    /**
     * Syncs the stored links with the server list in the background: rows missing from the new
     * list are deleted, then each new item is inserted or updated. A null or empty list returns
     * early, so the table is not wiped. For example, stored A and B with server list B and C end
     * as B and C, using LinkItem's equals through contains.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListSaveBDEvent(LinkService.LinkListSaveBDEvent linkListSaveBDEvent) {
        if (linkListSaveBDEvent.linkItems == null || linkListSaveBDEvent.linkItems.isEmpty()) {
            return;
        }

        try {
            List<LinkItem> linksFromWeb = linkListSaveBDEvent.linkItems;

            Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
            List<LinkItem> linksFromBD = linkDao.queryForAll();

            for (LinkItem linkItemFromBD : linksFromBD) {
                if (!linksFromWeb.contains(linkItemFromBD)) {
                    linkDao.delete(linkItemFromBD);
                }
            }

            for (LinkItem linkItem : linksFromWeb) {
                linkDao.createOrUpdate(linkItem);
            }
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Shows the link section only when the view exists and the list has items; otherwise the
     * section keeps its layout visibility. Each call sets a new adapter, so the latest list
     * replaces the old one. Taps read the LinkItem from the tapped view's tag, track it by link
     * ID, and open the URL only when some app can handle it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    private void loadLinkList(List<LinkItem> linkItems) {
        if (rootView != null && linkItems != null && !linkItems.isEmpty()) {
            rootView.findViewById(R.id.linkContainer).setVisibility(View.VISIBLE);
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerLink);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            LinkAdapter linkAdapter = new LinkAdapter();
            linkAdapter.setDataList(linkItems);
            linkAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                    LinkItem linkItem = (LinkItem) view.getTag();
                    if (linkItem != null && linkItem.getLink() != null) {
                        mainActivity.tracking.track(new Tracking.Data(linkItem.getId(), "screen/company/link", 0, new Date().getTime()));
                        Uri webpage = Uri.parse(linkItem.getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
            recyclerView.setAdapter(linkAdapter);
        }
    }

    /**
     * Delegate that posts a comment as soon as it is constructed, using the current user's token
     * and the lecture's activity ID. requestResults reports the outcome as a snackbar on the
     * activity's coordinator layout.
     */
    class SendComment extends Delegate {
        public SendComment(int activityID, String message) {
            Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String currentPerson) {
            // A 200 code confirms the send; any other code or no connection shows the network
            // error.
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        /**
         * Supplies the host activity as the delegate's context.
         */
        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * Same pattern as SendComment, but creates a question and confirms with the question-sent
     * message.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(int activityID, String message) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String currentPerson) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * Pairs with the registration in onResume, so results that arrive while the screen is paused
     * are not handled here.
     */
    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Handles only the scanner's request code 12. On success the scanned code must be a person ID
     * written as text: "123" opens person 123, while a non-numeric code or missing extras throws
     * and shows the invalid QR snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (resultCode == 112) {//Ok, scanner terminate
                if (data != null) {
                    try {
                        String code = data.getExtras().getString("code");
                        int personID = Integer.parseInt(code);
                        Intent i = new Intent(getActivity(), PersonActivity.class);
                        i.putExtra("personID", personID);
                        getActivity().startActivity(i);
                        GlobalContents.slideTransitionBegin(getActivity());
                    } catch (Exception e) {
                        SnackbarHelper.make(rootView, R.string.snackbar_text_invalid_qrcode);//QRCODE is not valid
                    }
                }
            } else if (resultCode == 1112) {//permission denied
                SnackbarHelper.make(rootView, R.string.all_permissions_denied);
            }
        }
    }
}
