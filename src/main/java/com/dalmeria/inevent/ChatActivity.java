/*
 * Shows a one-to-one message thread between the signed-in user and another person within the
 * current event, and lets the user send new messages. onCreate reads the other person's ID from
 * the intent extras or saved state. verifyCurrentPerson then takes that person from the local
 * database or fetches them over the network, and configureCurrentPerson wires up sending, tracking
 * and the global chat listener. Pages of messages are requested by posting
 * ChatService.FindChatEvent on the default EventBus and arrive in onGotChatEvent, which fills the
 * adapter through loadAdapterChat. The limit, offset, counter and reachedEnd fields carry paging
 * state between these calls, and flush resets them.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ReverseEndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Registered as GlobalContents.onChatReceivedListener once a person is configured, so onReceive
 * reloads the thread from its first page.
 */
public class ChatActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, GlobalContents.OnChatReceived {

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    public Event currentEvent = null;
    /**
     * user is the authenticated account and currentPerson the other participant; both must be set
     * before any chat query or request is built.
     */
    public Person user, currentPerson = null;

    protected static final String TAG = "Chat";
    /**
     * Stored conversation summary for currentPerson in the current event; it is created in memory
     * when none exists, and its last chat is updated and saved after each successful send.
     */
    private PersonChat personChat;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;

    private Dao<Chat, Integer> chatDao;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;

    private ListView listView;
    private EditText messageText;
    private View sendMessage;
    private ChatAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Result of the local database query, newest first; onResume shows it again after flushing the
     * adapter, without saving it again.
     */
    private List<Chat> chatList = null;

    /**
     * limit is the page size sent with every FindChatEvent; offset is how many rows the next
     * request skips. flush resets both to 20 and 0.
     */
    private int limit = Constants.API_LIMIT, offset = 0;
    /**
     * Count used to derive offset as limit * counter; see onGotChatEvent for the sequence of
     * values.
     */
    private int counter = 0;
    /**
     * Set when a page comes back empty, which stops the scroll listener from asking for more until
     * flush clears it.
     */
    private boolean reachedEnd = false;

    private GlobalContents globalContents;

    private Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        this.tracking = Tracking.getInstance(this);

        this.globalContents = GlobalContents.getGlobalContents(this);
        this.user = globalContents.getAuthenticatedUser();
        // Without an authenticated user the sign-in screen opens and this one finishes, so the
        // DAOs and views are never set up.
        if (user == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            // A failure to obtain any DAO is only printed; setup continues regardless.
            try {
                this.chatDao = dh.getChatDao();
                this.personDao = dh.getPersonDao();
                this.personChatDao = dh.getPersonChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            currentEvent = this.globalContents.getCurrentEvent();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int personID;
            // A fresh launch reads personID from the intent extras and closes at once if there are
            // none; a recreated activity reads it from the saved state. A missing key yields -1,
            // which also closes the screen.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras == null) {
                    finish();
                    return;
                } else {
                    personID = extras.getInt("personID", -1);
                }
            } else {
                personID = savedInstanceState.getInt("personID", -1);
            }

            if (personID != -1) {
                listView = (ListView) findViewById(R.id.listView);
                messageText = (EditText) findViewById(R.id.messageText);
                sendMessage = findViewById(R.id.sendMessage);
                pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                pullToRefreshLayout.setOnRefreshListener(this);
                pullToRefreshLayout.setScrollView(listView);
                GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

                this.adapter = new ChatAdapter(this, listView);
                // Every change to the adapter's data jumps the list to its last row, so the newest
                // message stays in view.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });

                listView.setAdapter(adapter);

                // Always-scroll transcript mode and stacking from the bottom keep the list
                // anchored at its end, as a chat expects.
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listView.setStackFromBottom(true);
                // The views must be bound before this call, because configureCurrentPerson can run
                // synchronously from here and uses listView, sendMessage and pullToRefreshLayout.
                verifyCurrentPerson(personID);
            } else {
                finish();
            }
        }
    }

    private void verifyCurrentPerson(int personID) {
        try {
            // A lookup exception leaves currentPerson null, so the code falls through to the
            // network fetch below.
            currentPerson = personDao.queryForId(personID);
        } catch (SQLException e) {
        }
        // When the person is not stored locally, a progress dialog is shown (reusing an existing
        // one) while findPerson fetches them; its callback dismisses the dialog.
        if (currentPerson == null) {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.show();
            findPerson(personID);
        } else {
            configureCurrentPerson();
        }
    }

    private void configureCurrentPerson() {
        // Without a resolved person the conversation cannot be built, so the screen closes.
        if (currentPerson == null) {
            finish();
        } else {
            configureScrollListener();
            try {

                // Finds the summary row for this person in the current event and uses the first
                // match. When none exists, a new PersonChat with no last chat is made here; it is
                // saved only after a successful send.
                List<PersonChat> personChatList = this.personChatDao.queryBuilder().where()
                        .eq("person_id", currentPerson.getPersonID()).and()
                        .eq("event_id", currentEvent.getEventID())
                        .query();

                if (personChatList == null || personChatList.size() == 0)
                    personChat = new PersonChat(currentPerson, null, currentEvent);
                else
                    personChat = personChatList.get(0);

                // Matches messages in the current event sent from currentPerson to the user, or
                // from the user to currentPerson; each inner and pairs the event filter with one
                // side of the exchange.
                QueryBuilder<Chat, Integer> queryBuilder = chatDao.queryBuilder();
                Where<Chat, Integer> where = queryBuilder.where();
                where.or(
                        where.and(
                                where.and(where.eq("eventID", currentEvent.getEventID()), where.eq("receiverID", user.getPersonID())),
                                where.and(where.eq("eventID", currentEvent.getEventID()), where.eq("senderID", currentPerson.getPersonID())
                                )
                        ),
                        where.and(
                                where.and(where.eq("eventID", currentEvent.getEventID()), where.eq("receiverID", currentPerson.getPersonID())),
                                where.and(where.eq("eventID", currentEvent.getEventID()), where.eq("senderID", user.getPersonID()))
                        )
                );
                // Ordered newest first; loadAdapterChat walks the list backwards, so rows display
                // oldest at the top.
                queryBuilder.orderBy("date", false);
                queryBuilder.setWhere(where);
                // If the query throws, chatList stays null and onResume skips redisplaying it.
                chatList = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            sendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/person/message", currentPerson.getPersonID(), new Date().getTime()));
                }
            });

            // Records one screen view per configured conversation, keyed by event and person, with
            // the current time in milliseconds.
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/chat", currentPerson.getPersonID(), new Date().getTime()));

            getSupportActionBar().setTitle(currentPerson.getName());
            // These static fields mark this conversation as open and are cleared again in
            // onBackPressed. The matching notification is then cleared, and onRefresh loads the
            // first page from the server.
            GlobalContents.chatWithPersonID = currentPerson.getPersonID();
            GlobalContents.onChatReceivedListener = this;
            FcmMessagingService.clearNotification(FcmMessagingService.buildChatNotificationId(currentEvent.getEventID(), currentPerson.getPersonID()), this);
            onRefresh();
        }
    }

    /**
     * A new listener replaces any previous one; flush calls this each time so the listener starts
     * fresh after a reset.
     */
    public void configureScrollListener() {
        if (currentPerson != null) {
            listView.setOnScrollListener(new ReverseEndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // More is requested only when the list already holds at least a full page and
                    // the end was not reached; with 12 items and a limit of 20, nothing is sent.
                    if (totalItemsCount >= limit && !reachedEnd) {
                        pullToRefreshLayout.setRefreshing(true);
                        EventBus.getDefault().post(new ChatService.FindChatEvent(
                                        user,
                                        currentPerson,
                                        currentEvent,
                                        limit,
                                        offset
                                )
                        );
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (GlobalContents.onChatReceivedListener == this) {
            GlobalContents.chatWithPersonID = -1;
            GlobalContents.onChatReceivedListener = null;
        }
        tracking.dispatch();
    }

    private void findPerson(int personID) {
        // With no current event no request is made.
        if (currentEvent != null) {
            Person.find(String.valueOf(currentEvent.getEventID()),
                    String.valueOf(personID),
                    user.getTokenID(),
                    new DefAPI(new Delegate() {
                        @Override
                        public DefAPI getAPI() {
                            return null;
                        }

                        @Override
                        public Context getContext() {
                            return ChatActivity.this;
                        }

                        @Override
                        public void bitmapDelegate(Bitmap bm, int widthTemp, int heightTemp) {

                        }

                        @Override
                        public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String error) {
                            // Dismissed before any branching so the dialog closes on every
                            // outcome.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (hasInternet) {
                                if (response.code() == 200) {
                                    try {
                                        // The first element of the data array becomes
                                        // currentPerson and setup continues. A JSON error, a
                                        // non-200 code or no connection closes the screen with a
                                        // network error snackbar.
                                        JSONArray data = results.getJSONArray("data");
                                        currentPerson = new Person(data.getJSONObject(0));
                                        configureCurrentPerson();
                                    } catch (JSONException e) {
                                        finish();
                                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                    }
                                } else {
                                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                    finish();
                                }
                            } else {
                                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                finish();
                            }
                        }
                    })
            );
        }
    }


    private void sendMessage() {
        // Empty input shows a toast and sends nothing; any non-empty text, whitespace included,
        // goes through.
        if (messageText.getText().length() == 0) {
            ToastHelper.make(getString(R.string.errTextTooShort), this);
            return;
        }

        pullToRefreshLayout.setRefreshing(true);
        final String messageStr = messageText.getText().toString();
        // The input is cleared before the request returns, so the text now lives only in
        // messageStr and the placeholder.
        messageText.setText("");

        // A placeholder row with chatID -1 and the current time is shown as sending; the same
        // object reference is removed once the server confirms. On failure it stays in the list,
        // still marked as sending.
        final Chat placeholderChat = new Chat(-1, this.user, this.currentPerson, messageStr, new Date().getTime(), true);
        placeholderChat.setSending(true);
        adapter.addToDataList(placeholderChat);

        Chat.create(
                this.user,
                this.currentEvent,
                this.currentPerson,
                messageStr,
                new DefAPI(new Delegate() {
                    @Override
                    public DefAPI getAPI() {
                        return null;
                    }

                    @Override
                    public Context getContext() {
                        return ChatActivity.this;
                    }

                    @Override
                    public void bitmapDelegate(Bitmap bm, int widthTemp, int heightTemp) {

                    }

                    @Override
                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String error) {
                        // The refresh indicator stops on every outcome.
                        pullToRefreshLayout.setRefreshing(false);
                        if (hasInternet) {
                            if (response.code() == 200) {
                                try {
                                    // Update entities
                                    JSONArray data = results.getJSONArray("data");
                                    JSONObject chatJson = data.getJSONObject(0);

                                    Person sender, receiver;
                                    // The server's senderID decides which side the user is on; a
                                    // missing senderID defaults to 0 and is treated as sent by
                                    // currentPerson.
                                    if (user.getPersonID() == chatJson.optInt("senderID", 0)) {
                                        sender = user;
                                        receiver = currentPerson;
                                    } else {
                                        sender = currentPerson;
                                        receiver = user;
                                    }

                                    // Missing fields fall back to 0 or an empty message, and the
                                    // chat counts as viewed only when "viewed" is the string "1".
                                    Chat chat = new Chat(
                                            chatJson.optInt("chatID", 0),
                                            sender,
                                            receiver,
                                            chatJson.optString("message", ""),
                                            chatJson.optLong("date", 0L),
                                            chatJson.optString("viewed", "0").equals("1"));

                                    // The confirmed chat is stored and becomes the summary's last
                                    // chat; a database failure is only printed, and the list is
                                    // still updated below.
                                    try {
                                        chatDao.createOrUpdate(chat);
                                        personChat.setLastChat(chat);
                                        personChat.saveToBD(ChatActivity.this);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    // The placeholder is swapped for the confirmed chat, and the
                                    // list jumps to its end.
                                    adapter.removeFromDataList(placeholderChat);
                                    adapter.addToDataList(chat);
                                    listView.setSelection(adapter.getCount() - 1);

                                    // Announces the new message on the default EventBus; the event
                                    // carries no data.
                                    EventBus.getDefault().post(new NewMessageInChat());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                            }
                        } else {
                            ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                        }
                    }
                })
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The open-conversation markers are cleared on this back path, which the home button also
        // uses.
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;

        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPerson != null)
            outState.putInt("personID", currentPerson.getPersonID());
        else
            outState.putInt("personID", getIntent().getIntExtra("personID", -1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                // A manual refresh shows the indicator and reloads from the first page.
                pullToRefreshLayout.setRefreshing(true);
                onRefresh();
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes for page results and errors only while visible; onPause unsubscribes.
        EventBusHelper.register(EventBus.getDefault(), this);
        // flush empties the adapter and resets paging; the locally queried list is then shown
        // again with save false, so nothing is written back.
        flush();
        if (chatList != null)
            loadAdapterChat(chatList, false);
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Any exception from the indicator is ignored, so the request is still posted.
        try {
            pullToRefreshLayout.setRefreshing(true);
        } catch (Exception e) {
        }
        flush();
        // Asks for the first page using the values flush just reset: limit 20, offset 0.
        EventBus.getDefault().post(new ChatService.FindChatEvent(
                        user,
                        currentPerson,
                        currentEvent,
                        limit,
                        offset
                )
        );
    }

    private void flush() {
        limit = Constants.API_LIMIT;
        offset = 0;
        reachedEnd = false;
        counter = 0;

        // runOnUiThread runs this at once when already on the UI thread and otherwise posts it, so
        // flush can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(new ArrayList<Chat>());
                configureScrollListener();
            }
        });
    }

    //region LOADING
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotChatEvent(ChatService.GotChatEvent gotChatEvent) {
        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
        }
        // On success with rows, offset advances. The first page (offset 0) sets counter 0→1, then
        // offset = 20*1 = 20 and counter becomes 2. The next page gives offset = 20*2 = 40 and
        // counter 3, and so on.
        if (gotChatEvent.response.code() == 200) {
            List<Chat> dataList = gotChatEvent.response.body();
            if (dataList != null && !dataList.isEmpty()) {
                // On the first page the adapter is emptied before the rows are loaded.
                if (offset == 0) {
                    counter++;
                    adapter.setDataList(new ArrayList<Chat>());
                }
                loadAdapterChat(dataList, true);
                offset = limit * counter;
                counter++;
            } else {
                // An empty or missing body marks the end, so the scroll listener stops requesting
                // pages.
                reachedEnd = true;
            }
        } else {
            // A non-200 code leaves the paging state untouched and only shows a snackbar.
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindChatEventError(ChatService.FindChatEventError findChatEventError) {
        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
        }
        // A failed request also leaves the paging state as it was, so the same offset is asked for
        // on the next load.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Walks the page from last to first, turning a newest-first list into oldest-first, and
     * rebuilds each chat with sender and receiver taken from user and currentPerson by comparing
     * senderID. When save is true, the chat as received is written with createOrUpdate, so a
     * repeated page updates rows instead of duplicating them. The page, older than the rows
     * already shown, then goes above them.
     */
    private void loadAdapterChat(List<Chat> dataList, boolean save) {
        List<Chat> dataList2 = new ArrayList<>();

        for (int i = dataList.size() - 1; i >= 0; i--) {
            Chat chat = dataList.get(i);

            Person sender, receiver;
            if (user.getPersonID() == chat.getSenderID()) {
                sender = user;
                receiver = currentPerson;
            } else {
                sender = currentPerson;
                receiver = user;
            }

            final Chat chat2 = new Chat(
                    chat.getChatID(),
                    sender,
                    receiver,
                    chat.getMessage(),
                    chat.getDate(),
                    chat.isViewed());

            // Any unread message from currentPerson is marked viewed through setViewed, using the
            // user's token and the current event.
            if (!chat2.isViewed() && sender == currentPerson)
                chat2.setViewed(true, user.getTokenID(), currentEvent, this);

            if (save) {
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            dataList2.add(chat2);
        }

        for (int i = 0; i < adapter.getCount(); i++)
            dataList2.add(adapter.getItem(i));
        adapter.setDataList(dataList2);
        // Scrolls the list up by 100 pixels over 100 milliseconds after the new data is set.
        listView.smoothScrollBy(-100, 100);
    }
    //endregion

    @Override
    public void onReceive() {
        // An incoming chat triggers a full reload from the first page rather than appending one
        // row.
        onRefresh();
    }

    /**
     * Empty marker event posted after a message is sent successfully.
     */
    public static class NewMessageInChat {
    }
}
