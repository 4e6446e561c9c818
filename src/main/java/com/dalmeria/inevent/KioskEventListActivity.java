/*
 * Shows a full-screen kiosk list where staff search events and open one in KioskActivity with the
 * chosen printer. A search is posted on the event bus as a LoadEventsEvent. The reply comes back
 * through onEventList or the error handler, and both clear mRunningSearch so the next search can
 * be sent. The printer comes from the launching intent's extras on first start and from saved
 * state after recreation. Bus replies reach this activity only between onResume and onPause, while
 * it is registered.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchEventAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.EventService;

import eightbitlab.com.blurview.BlurView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KioskEventListActivity extends ToolbarActivity {
    public static final String TAG = "$KEventList";

    /**
     * Holds the event rows shown in the list; setDataList(null) is how the list is emptied.
     */
    private PrinterSearchEventAdapter mPrinterSearchEventAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Authenticated user read once in onCreate and sent with every LoadEventsEvent.
     */
    private Person user;
    /**
     * Printer handed on unchanged to KioskActivity; null if the intent had no extras.
     */
    private PrinterProvider.Printer printer;

    private EditText mSearchView;
    private TextView mSearchBy;
    private ImageView closeCircle;

    /**
     * Guard flag: true from the moment a search is posted until a list or error reply arrives, so
     * only one search is in flight at a time.
     */
    private boolean mRunningSearch;
    /**
     * True when the activity paused while a search was in flight, so onResume posts it again.
     */
    private boolean mResendSearch;
    private String mSearchQuery;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_event_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();

        // A fresh start reads the printer from the intent; a recreated activity reads the copy
        // stored by onSaveInstanceState.
        if (savedInstanceState==null) {
            if (getIntent().getExtras() != null) {
                printer = getIntent().getExtras().getParcelable("printer");
            }
        }
        else {
            printer = savedInstanceState.getParcelable("printer");
        }

        mSearchView = (EditText) findViewById(R.id.searchView);
        closeCircle = (ImageView) findViewById(R.id.closeCircle);
        mSearchBy = (TextView) findViewById(R.id.searchBy);

        BlurView ctnSearchView = (BlurView) findViewById(R.id.ctnSearchView);
        // Blurs the content behind the search bar, using the coordinatorLayout as the source.
        ctnSearchView.setupWith(coordinatorLayout).blurAlgorithm(new SupportRenderScriptBlur(this)).blurRadius(5)
                .setHasFixedTransformationMatrix(true);


        mPrinterSearchEventAdapter = new PrinterSearchEventAdapter(this, coordinatorLayout);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPrinterSearchEventAdapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon only appears from three characters on. Shorter text hides it and
                // empties the list, but typing never starts a search; only Enter does.
                if(s.length()>=3){
                    closeCircle.setVisibility(View.VISIBLE);
                }else{
                    closeCircle.setVisibility(View.GONE);
                    mPrinterSearchEventAdapter.setDataList(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also fires the text watcher with length 0, which hides the icon and
                // clears the list a second time.
                closeCircle.setVisibility(View.GONE);
                mPrinterSearchEventAdapter.setDataList(null);
                mSearchView.setText("");
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                boolean processed = false;

                // Only the key-down half of Enter counts, so one press runs one search; every
                // other key returns false and is handled normally.
                if (keyevent.getAction()==KeyEvent.ACTION_DOWN )
                    if (keyCode==KeyEvent.KEYCODE_ENTER ) {
                        processed = true;
                        doQuerySearch(mSearchView.getText().toString(), true);

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Toggles the soft keyboard after the search is sent, so it normally
                        // closes once the user has typed and pressed Enter.
                        inputManager.toggleSoftInput(0, 0);
                    }

                return processed;
            }
        });


        mPrinterSearchEventAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchEventAdapter.ViewHolder> () {
            @Override
            public void onItemClick(View view, PrinterSearchEventAdapter.ViewHolder viewHolder) {
                // The tapped row's event becomes the target of openEvent.
                openEvent(viewHolder.event);
            }
        });

        // Initial empty-query search, so the list fills before the user types anything.
        doQuerySearch("", true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registration is tied to the foreground so the @Subscribe handlers below run only while
        // the screen is visible.
        EventBusHelper.register(EventBus.getDefault(), this);
        if (mResendSearch) {
            mResendSearch = false;
            doQuerySearch(mSearchQuery, true);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        mResendSearch = mRunningSearch;
        mRunningSearch = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("printer", printer);
    }

    private void openEvent(Event event) {
        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // The chosen event is stored globally before KioskActivity starts, so it is already set
        // when that screen reads it.
        globalContents.setCurrentEvent(event);

        Intent intent = new Intent(this, KioskActivity.class);
        intent.putExtra("printer", printer);
        // Marks the kiosk as opened from this multi-event list.
        intent.putExtra("multiEvent", true);

        startActivity(intent);
    }

    /**
     * Empties the search box and gives it focus; does nothing if onCreate has not yet found the
     * view.
     */
    public void clearViews() {
        if (mSearchView!=null) {
            mSearchView.setText("");
            mSearchView.requestFocus();
        }
    }

    /**
     * Returns midnight at the start of the current day in GMT, not in the device's time zone. For
     * example, at 14:30:15.250 GMT the hour, minute, second and millisecond fields are set to
     * their minimums, giving 00:00:00.000 GMT of the same day.
     */
    public Calendar getFreshCalendar(){
        final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY,cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE,cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND,cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND,cal.getActualMinimum(Calendar.MILLISECOND));

        return cal;
    }

    /**
     * Posts a search only if none is running; a query made while one is in flight is dropped, not
     * queued.
     */
    private void doQuerySearch(final String query, final boolean searchIfNotFound) {
        if (!mRunningSearch) {
            mRunningSearch = true;
            mSearchQuery = query;

            Calendar calendar = getFreshCalendar();

            EventBus.getDefault().post(
                    new EventService.LoadEventsEvent(
                            user,
                            query,
                            Long.valueOf(calendar.getTimeInMillis() / 1000L),
                            null,
                            Integer.valueOf(100),
                            null
                    )
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(EventService.EventListEvent ev) {
        // Cleared first so a new search is allowed even when the body is empty.
        mRunningSearch = false;

        // A reply with no body leaves the current list as it is.
        if (ev.response.body() != null) {
            mPrinterSearchEventAdapter.setDataList(ev.response.body());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(EventService.EventErrorEvent ev) {
        // Only unlocks searching; the list and the UI are left unchanged on error.
        mRunningSearch = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The toolbar's Up button acts like the system back key.
                onBackPressed();
                handled = true;
                break;
        }

        if(!handled) {
            // Anything not handled here goes to ToolbarActivity.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
