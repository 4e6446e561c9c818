/*
 * Shows the signed-in attendee's voucher for the current event as a vertical list: a ticket card
 * first, then an optional note and any flight, shuttle and hotel entries, each only if the event's
 * tool enables it. getVoucher posts a request on the EventBus and, in the same call, renders any
 * copy cached on the stored person row. The reply comes back on the main thread through
 * onGotVoucherEvent or onGetVoucherErrorEvent, which render again and stop the refresh spinner.
 * The bus subscription exists only between onResume and onPause. The window is kept on at full
 * brightness from onCreate until onDestroy.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.adapter.VoucherAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoucherFragment extends InEventFragment implements InEventTab, RecyclerRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    /**
     * Empty-state panel, toggled against recyclerView. If the inflated layout lacks it, the show
     * and hide methods leave visibility untouched.
     */
    private View layoutNoContent;
    private RecyclerRefreshLayout pullToRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and sets the window brightness to 1F, the top of the 0 to 1 range.
        // The attributes only take effect once written back with setAttributes. Any failure, such
        // as having no activity, is swallowed so the fragment still loads. onDestroy reverses both
        // settings.
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(attrs);
        } catch (Exception e) {
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voucher, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Vertical, non-reversed list, so the ticket card built first in handleJsonVoucher sits at
        // the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        layoutNoContent = view.findViewById(R.id.layoutNoContent);

        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

        // The placeholder views belong to the empty-state panel and are null-checked because a
        // layout may omit them. The panel shows only the voucher title and a try-again message,
        // with no image.
        if (imagePlaceholder != null) {
            imagePlaceholder.setVisibility(View.GONE);
        }
        if (textTitle != null) {
            textTitle.setText(R.string.voucher);
        }
        if (textMessage != null) {
            textMessage.setText(R.string.try_again_later);
        }

        // Any ToolbarActivity gets the voucher tab title. The VoucherActivity case below
        // additionally enables the up arrow.
        if (getActivity() instanceof ToolbarActivity) {
            final ToolbarActivity eventActivity = (ToolbarActivity) getActivity();
            EventActivity.screenTabTitle(GlobalContents.getTool(eventActivity), Tab.Type.VOUCHER, eventActivity);
        }

        if (getActivity() instanceof VoucherActivity) {
            final ToolbarActivity eventActivity = (ToolbarActivity) getActivity();
            ActionBar supportActionBar = eventActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }


        // First load happens as soon as the views exist. A pull-to-refresh later repeats it
        // through onRefresh.
        getVoucher();
    }


    @Override
    public Tab.Type getType() {
        return Tab.Type.VOUCHER;
    }

    @Override
    public void onTabReSelect() {

    }

    @Override
    public void onRefresh() {
        getVoucher();
    }

    /**
     * The network request needs both a user and an event, and only then is the spinner started.
     * The cached render needs just a user. Cached data may therefore appear at once and be
     * replaced when the response arrives.
     */
    public void getVoucher() {
        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();

        if (user != null && event != null) {
            pullToRefreshLayout.setRefreshing(true);
            EventBus.getDefault().post(new PersonService.GetVoucherEvent(user, event));
        }

        // The user check comes first because getVoucherFromDb reads the user's id without checking
        // it.
        final JsonObject voucherFromDb = user != null ? getVoucherFromDb() : null;
        if (voucherFromDb != null) {
            handleJsonVoucher(voucherFromDb);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucherEvent(final PersonService.GotVoucherEvent event) {
        // A 403 only shows a toast. A 403 that has a body matches neither branch below, so only
        // the spinner is dismissed and the current list stays. A 406 switches to the empty state.
        // Other codes change nothing but the spinner.
        if (event.response != null && event.response.code() == 403) {
            ToastHelper.make(R.string.not_enrolled_at_this_event, getActivity());
        }

        if (event.response != null && event.response.body() != null) {
            if (event.response.code() == 200) {
                final JsonObject jsonObject = event.response.body().self;
                if (jsonObject != null) {
                    handleJsonVoucher(jsonObject);
                }
            } else if (event.response.code() == 406) {
                showNoContentLayout();
            }
        }
        dismissProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherErrorEvent(final PersonService.GetVoucherErrorEvent event) {
        // On a request error the cached voucher is used if there is one, with a notice saying so.
        // Otherwise an error is shown along with the empty panel.
        JsonObject voucherFromDb = getVoucherFromDb();
        if (voucherFromDb == null) {
            SnackbarHelper.error(getView(), getString(R.string.get_voucher_error));
            showNoContentLayout();
        } else {
            SnackbarHelper.make(getView(), getString(R.string.using_local_cache_version));
            handleJsonVoucher(voucherFromDb);
        }
        dismissProgress();
    }

    /**
     * Loads the person row by the authenticated user's id and parses its stored voucher text. A
     * missing row posts UnauthorizedEvent and yields null. A SQLException, or a row without
     * voucher text, also yields null.
     */
    private JsonObject getVoucherFromDb() {
        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();

        final DatabaseHelper databaseHelper = ContentHelper.getDbHelper(getActivity());
        try {
            final Dao<Person, Integer> personDao = databaseHelper.getPersonDao();
            final Person person = personDao.queryForId(user.getPersonID());
            if (person != null) {
                String voucherJson = person.getVoucherJson();
                if (voucherJson != null) {
                    final StringReader reader = new StringReader(voucherJson);
                    // The stored voucher text is parsed as a single object, not an array.
                    return new Gson().fromJson(reader, JsonObject.class);
                }
            } else {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            }
        } catch (SQLException ignored) {
        }

        return null;
    }

    /**
     * Rebuilds the entire list from one voucher object. Absent or null ticket fields become empty
     * strings rather than null. The current event and the user's name are taken from
     * GlobalContents, so an authenticated user must exist here.
     */
    public void handleJsonVoucher(JsonObject voucherObject) {
        showContentLayout();

        final Tool tool = GlobalContents.getTool(getActivity());

        // The adapter is registered for the boxed Long type, so it governs data-class fields
        // declared as Long. Fields declared as primitive long are a separate type and keep Gson's
        // default handling.
        final Gson gson = new GsonBuilder().registerTypeAdapter(Long.class, new LongTypeAdapter()).create();

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        final VoucherAdapter.TicketData ticketData = new VoucherAdapter.TicketData();

        final List<VoucherAdapter.Data> dataList = new ArrayList<>();

        final String qrCode = getAsString(voucherObject.get("qrCode"));
        final String ticketName = getAsString(voucherObject.get("ticketName"));
        final String ticketEntrance = getAsString(voucherObject.get("ticketEntrance"));
        ticketData.type = VoucherAdapter.TYPE.TICKET;
        ticketData.qrCode = qrCode;
        ticketData.ticketName = ticketName;
        ticketData.ticketEntrance = ticketEntrance;
        ticketData.event = globalContents.getCurrentEvent();
        ticketData.personName = globalContents.getAuthenticatedUser().getName();
        dataList.add(ticketData);

        if (tool.isItinerary()) {
            final JsonElement message = voucherObject.get("message");
            // Only an empty string is skipped. A message of just spaces still produces a note
            // entry.
            if (message != null && !message.isJsonNull()) {
                final String messageAsString = getAsString(message);
                if (!messageAsString.isEmpty()) {
                    final VoucherAdapter.NoteData noteData = new VoucherAdapter.NoteData();
                    noteData.type = VoucherAdapter.TYPE.NOTES;
                    noteData.note = getAsString(message);
                    dataList.add(noteData);
                }
            }
        }

        if (tool.isFlight()) {
            final JsonElement flight = voucherObject.get("flight");
            handleData(gson, dataList, flight, VoucherAdapter.TYPE.FLIGHT, VoucherAdapter.FlightData.class);
        }

        if (tool.isShuttle()) {
            final JsonElement shuttle = voucherObject.get("shuttle");
            handleData(gson, dataList, shuttle, VoucherAdapter.TYPE.SHUTTLE, VoucherAdapter.ShuttleData.class);
        }

        if (tool.isLodging()) {
            final JsonElement lodging = voucherObject.get("lodging");
            handleData(gson, dataList, lodging, VoucherAdapter.TYPE.HOTEL, VoucherAdapter.HotelData.class);
        }

        // A new adapter is installed on every call, replacing whatever list was shown before.
        final VoucherAdapter voucherAdapter = new VoucherAdapter(globalContents, tool);
        voucherAdapter.setDataList(dataList);
        recyclerView.setAdapter(voucherAdapter);
    }

    /**
     * Appends one entry per array element, in array order. For example, "shuttle": [{...},{...}]
     * adds two ShuttleData items after any entries already in dataList. An empty array adds
     * nothing.
     */
    public void handleData(Gson gson, List<VoucherAdapter.Data> dataList, JsonElement jsonElementRoot, VoucherAdapter.TYPE type, Class<? extends VoucherAdapter.Data> dataClass) {
        if (jsonElementRoot != null && !jsonElementRoot.isJsonNull()) {
            // getAsJsonArray throws if the key holds an object or string rather than an array, so
            // only a missing key, a JSON null or a real array is tolerated here.
            final JsonArray jsonArray = jsonElementRoot.getAsJsonArray();
            if (jsonArray != null && !jsonArray.isJsonNull() && jsonArray.size() > 0) {
                for (JsonElement jsonElement : jsonArray) {
                    if (jsonElement != null) {
                        VoucherAdapter.Data data = gson.fromJson(jsonElement, dataClass);
                        // The view type is set from the key being read, so any type value inside
                        // the JSON is overwritten.
                        data.type = type;
                        dataList.add(data);
                    }
                }
            }
        }
    }

    /**
     * Missing or JSON-null elements become "". A primitive becomes its text, so the number 12
     * yields "12".
     */
    private String getAsString(JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
    }

    /**
     * Only the empty-state panel is null-checked. recyclerView is assumed to be set already by
     * onViewCreated.
     */
    public void showNoContentLayout() {
        if (layoutNoContent != null) {
            recyclerView.setVisibility(View.GONE);
            layoutNoContent.setVisibility(View.VISIBLE);
        }
    }

    public void showContentLayout() {
        if (layoutNoContent != null) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers calls made before onViewCreated has assigned the layout.
     */
    public void dismissProgress() {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Voucher events are received only while resumed, and onPause removes the subscription
        // again.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Clears keep-screen-on and sets BRIGHTNESS_OVERRIDE_NONE so the system brightness setting
     * applies again. Failures are ignored, as in onCreate.
     */
    @Override
    public void onDestroy() {
        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(attrs);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // Reads longs sent as strings; values that are not numbers become null
    public class LongTypeAdapter extends TypeAdapter<Long> {
        /**
         * A JSON null is consumed and returns null. Otherwise nextString also accepts a bare
         * number token, so both "1500" and 1500 give 1500L, while "abc" gives null. A boolean,
         * object or array token makes nextString throw instead.
         */
        public Long read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            String stringValue = reader.nextString();
            try {
                return Long.valueOf(stringValue);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Writes a JSON number rather than a string, so a value read from "1500" is written back
         * as 1500.
         */
        public void write(JsonWriter writer, Long value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }
}
