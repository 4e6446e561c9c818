/*
 * Kiosk printer screen where the user types an identifier and picks a person record from a result
 * list. A query of three or more characters is posted on the EventBus as an EventSearchResults.
 * onSearch receives it on a background thread, queries the local Person table through ORMLite and
 * shows those rows, then asks PersonService for a server lookup when the printer allows partial
 * search or nothing local matched. Server replies arrive on the main thread as PersonEvent,
 * PersonListEvent or PersonErrorEvent and fill the same adapter. The matched columns, field label,
 * keyboard type and CPF masking all follow the EventPrinter's search field, which may name a
 * feedback question loaded through FeedbackHelperTotem in onResume.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.Mask;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements FeedbackListener so FeedbackHelperTotem can report question loading back here; only
 * feedbackLoadSuccess and feedbackLoadError do any work.
 */
public class PrinterPersonSearchFragment extends KioskActivity.PrinterFragment implements FeedbackHelperTotem.FeedbackListener {

    /**
     * Sent with every PersonService request so the result handlers can skip replies meant for
     * other screens; replies with a null tag are accepted too.
     */
    public static final String TAG = "$PPSearch";

    private PrinterSearchAdapter mPrinterSearchAdapter;
    private RecyclerView mRecyclerView;
    private EditText mSearchView;
    private FrameLayout root;
    /**
     * Set by doQuerySearch and cleared on the UI thread by onSearch, onLoadPersonList,
     * defaultResponseHandler and onLoadPersonError; while it is true, doQuerySearch drops new
     * queries.
     */
    private boolean mRunningSearch;
    private ImageView closeCircle;
    private View progressView;
    private TextView mSearchBy;
    private TextView txtBtnSearch;
    private OnSearchFound onSearchFound;

    private Person person;
    /**
     * Last dispatched query; defaultResponseHandler compares it with the returned person's email
     * for full searches.
     */
    private String mSearchQuery;
    private Event currentEvent;
    /**
     * Created by findPeopleOnDB on the first search and reused after that.
     */
    private Dao<Person, Integer> personDao;

    private FeedbackHelperTotem feedbackHelper;
    /**
     * Feedback questions for the event. onViewCreated fills it from saved state or the activity;
     * if it is still null, onResume fetches it from the server.
     */
    private List<FeedbackHelperTotem.Data> dataList = null;
    private ProgressDialog progressDialog;
    /**
     * Type of the feedback question used as the search field. It stays null until
     * feedbackLoadSuccess finds that question, and a CPF value makes both the local and the server
     * search strip the mask first.
     */
    private FeedbackHelperTotem.TYPE searchFieldType = null;
    private AlertDialog alertDialog;
    /**
     * Kept so a later feedbackLoadSuccess can remove the previous CPF watcher before adding a new
     * one.
     */
    private TextWatcher cpfMaskWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the toolbar home click.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_printer_person_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchView = (EditText) view.findViewById(R.id.searchView);
        root = (FrameLayout) view.findViewById(R.id.root);
        closeCircle = (ImageView) view.findViewById(R.id.closeCircle);
        mSearchBy = (TextView) root.findViewById(R.id.searchBy);
        progressView = view.findViewById(R.id.progress);

        txtBtnSearch = (TextView) view.findViewById(R.id.txtBtnSearch);
        txtBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((KioskActivity) getActivity()).renewTiming();
                // Goes through the same checks as the Enter key: doQuerySearch drops short or
                // concurrent queries, so a click with fewer than three characters does nothing.
                doQuerySearch(mSearchView.getText().toString());
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the soft keyboard once the search has been dispatched.
                inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        currentEvent = globalContents.getCurrentEvent();

        KioskActivity act = (KioskActivity) getActivity();
        BlurView ctnSearchView = (BlurView) view.findViewById(R.id.ctnSearchView);
        // Blurs the activity's coordinatorLayout behind the search container with radius 5; the
        // fixed transformation matrix flag tells BlurView the container does not move.
        ctnSearchView.setupWith(act.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        // The adapter gets the root layout as well as the context; results are swapped in and out
        // only through setDataList.
        mPrinterSearchAdapter = new PrinterSearchAdapter(getActivity(), root);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.setAdapter(mPrinterSearchAdapter);

        //Enables the search button once the query has at least 3 characters
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                ((KioskActivity) getActivity()).renewTiming();
                // Three characters is the minimum query: shorter text clears the results and
                // disables the search button, and doQuerySearch applies the same minimum to the
                // Enter key path.
                if (s.length() >= 3) {
                    closeCircle.setVisibility(View.VISIBLE);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_next_options);
                    txtBtnSearch.setEnabled(true);

                } else {
                    closeCircle.setVisibility(View.GONE);
                    mPrinterSearchAdapter.setDataList(null);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_search);
                    txtBtnSearch.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((KioskActivity) getActivity()).renewTiming();
                closeCircle.setVisibility(View.GONE);
                mPrinterSearchAdapter.setDataList(null);
                mSearchView.setText("");
            }
        });

        //When pressing enter (soft or hardware) on keyboard
        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((KioskActivity) getActivity()).renewTiming();
                    doQuerySearch(mSearchView.getText().toString());
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The Enter path toggles the soft keyboard, where the button path hides it.
                    inputManager.toggleSoftInput(0, 0);
                    // Returning true consumes the Enter key down, so the EditText does not handle
                    // it as well.
                    return true;
                }

                return false;
            }
        });

        mPrinterSearchAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PrinterSearchAdapter.ViewHolder viewHolder) {
                // Clears the results, stores the chosen person on the activity, then passes it to
                // the OnSearchFound listener if one is set.
                mPrinterSearchAdapter.setDataList(null);

                // The inherited activity field may not be set yet, so it is filled from
                // getActivity before use.
                if (activity == null) {
                    activity = (KioskActivity) getActivity();
                }

                activity.viewHolderPerson = viewHolder.person;
                ((KioskActivity) getActivity()).renewTiming();
                mPrinterSearchAdapter.setDataList(null);
                if (onSearchFound != null) {
                    onSearchFound.onSearchFound(viewHolder.person);
                }

                mPrinterSearchAdapter.setDataList(null);
                mPrinterSearchAdapter.setDataList(null);
            }
        });

        // Restores the feedback questions after recreation; any failure is ignored and leaves
        // dataList null.
        if (dataList == null && savedInstanceState != null) {
            try {
                dataList = (List<FeedbackHelperTotem.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {

            }
        }

        // Falls back to the activity's cached questions, so onResume can skip the network load.
        if (getActivity() instanceof KioskActivity) {
            if (dataList == null) {
                dataList = ((KioskActivity) getActivity()).dataList;
            }
        }
    }

    public OnSearchFound getOnSearchFound() {
        return onSearchFound;
    }

    public void setOnSearchFound(OnSearchFound onSearchFound) {
        this.onSearchFound = onSearchFound;
    }

    /**
     * Callback for the owner of this fragment, fired with the person tapped in the result list.
     */
    public static interface OnSearchFound {
        public void onSearchFound(Person person);
    }


    public void configureQueryByFeebackListener() {

    }


    /**
     * The search field uses a "kind#value" form. For "feedback#42" the split gives ["feedback",
     * "42"] and the first part decides; a field with no '#', such as "email", is never a feedback
     * search.
     */
    public boolean isFeedbackSearch() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (eventPrinter != null) {
            String searchField = eventPrinter.getSearchField();
            if (searchField.contains("#")) {
                String[] strings = searchField.split("#");
                if (strings.length > 0) {
                    return strings[0].equals("feedback");
                }
            }
        }
        return false;
    }

    /**
     * Returns the part after the last '#' as a number, with -1 given to AbstractModel.parseInt as
     * the fallback. For "feedback#42" that is 42; a field with no '#' or no printer gives -1.
     */
    public int getIntSearchField() {

        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (eventPrinter != null) {
            String searchField = eventPrinter.getSearchField();
            if (searchField.contains("#")) {
                String[] strings = searchField.split("#");
                if (strings.length > 0) {

                    return AbstractModel.parseInt(strings[strings.length - 1], -1);
                }
            }
        }
        return -1;
    }

    /**
     * Maps the printer's search field to the label shown above the input. "name/email" formats the
     * email label into a combined string; any other value, including feedback fields, falls back
     * to the plain email label.
     */
    public String getStringSearchField() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        if (eventPrinter != null) {
            if (eventPrinter.getSearchField().equals("email")) {
                return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
            } else if (eventPrinter.getSearchField().equals("username")) {
                return placeholder.getFormUsername(getString(R.string.printer_registration_field_username));
            } else if (eventPrinter.getSearchField().equals("name/email")) {
                return String.format(getString(R.string.printer_registration_field_name_or_email), placeholder.getFormEmail(getString(R.string.printer_registration_field_email)));
            }
        }

        return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes here and unsubscribes in onPause, so search and server events are handled
        // only while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Every resume starts with an empty field, which through the text watcher also clears the
        // results and disables the search button.
        if (mSearchView != null)
            mSearchView.setText("");

        // For a feedback search the label and keyboard come from the feedback question, so it has
        // to be loaded before the screen is usable.
        if (isFeedbackSearch()) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event currentEvent = globalContents.getCurrentEvent();
            Person authenticatedUser = globalContents.getAuthenticatedUser();

            if (currentEvent != null && authenticatedUser != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();

                int eventID = currentEvent.getEventID();;
                feedbackHelper = new FeedbackHelperTotem(this);
                // With cached questions the helper is never asked to load, and the success
                // callback is run directly on them.
                if (dataList == null) {
                    feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form, authenticatedUser, eventID);
                } else {
                    feedbackLoadSuccess(dataList);
                }

            } else {
                // Without a current event or signed-in user the questions cannot be loaded, so an
                // UnauthorizedEvent is posted for other subscribers.
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            }

        } else {
            // Plain fields start with a text keyboard. A label containing "cpf" or "cnpj", in any
            // case, switches to a numeric keyboard.
            String searchField = getStringSearchField();
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);

            if (searchField.toLowerCase().contains("cpf") || searchField.toLowerCase().contains("cnpj")) {
                mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            mSearchBy.setText(searchField);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (dataList != null) {
                // The list is cast to Serializable; if the cast or the put fails, the exception is
                // ignored and nothing is saved.
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Empties the field and puts focus back on it so the next visitor can type straight away.
     */
    public void clearViews() {
        if (mSearchView != null) {
            mSearchView.setText("");
            mSearchView.requestFocus();
        }
    }

    /**
     * Executes a search for the given query
     */
    private void doQuerySearch(String query) {
        // Blank queries, queries shorter than three characters and queries made while a search
        // is in flight are dropped; mRunningSearch
        // is cleared again only by the result and error handlers, so a response that never arrives
        // blocks further searches.
        if (query == null || query.trim().length() == 0 || query.length() < 3 || mRunningSearch) {
            return;
        }


        //Dispatch search configurations.
        mRunningSearch = true;
        // Stored before posting so defaultResponseHandler can compare it later with the server's
        // person.
        mSearchQuery = query;
        // Handled by onSearch on an EventBus background thread.
        EventBus.getDefault().post(new EventSearchResults(query));
    }

    /**
     * Starting point of a people search. This will query data already on the database to save some time while
     * displaying data to the user.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearch(final EventSearchResults ev) {

        // Runs on an EventBus background thread, so the database query stays off the UI thread;
        // every view change is posted back through runOnUiThread.
        final EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        try {
            final List<Person> peopleList = findPeopleOnDB(ev);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPrinterSearchAdapter.setDataList(peopleList);
                    mRunningSearch = false;
                    //After searching people in the database it queries for more people on the server. If the setting
                    //allows the user to search partially or the current number of search results is 0, then the internet
                    //request will be triggered.
                    if (eventPrinter != null && (eventPrinter.isSearchPartial() || peopleList.size() == 0)) {
                        loadPerson(ev.text.trim());
                    }
                }
            });
        } catch (SQLException e) {
            // If the local query throws, the flag is cleared and the server is asked, whatever the
            // partial setting.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRunningSearch = false;
                    loadPerson(ev.text.trim());
                }
            });
        }

    }

    /**
     * Finds a list of people on the database.
     */
    public List<Person> findPeopleOnDB(EventSearchResults ev) throws SQLException {
        // Opened on the first search and reused for later ones.
        if (personDao == null) {
            personDao = ContentHelper.getDbHelper(getActivity()).getPersonDao();
        }
        QueryBuilder<Person, Integer> qb = personDao.queryBuilder();

        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        // Computed once from the trimmed text and compared with the ascii* columns, while the raw
        // text is compared with the plain columns.
        String asciiQuery = AbstractModel.getAsAscii(ev.text.trim());
        if (eventPrinter != null) {
            // Partial search wins over every field setting, feedback included; the other branches
            // use exact equality on the columns for the configured field.
            if (eventPrinter.isSearchPartial()) {
                mountPartialSearchQueryBuild(ev, qb, eventPrinter);
            } else if (isFeedbackSearch()) {
                if(searchFieldType == FeedbackHelperTotem.TYPE.CPF){
                    // Rewrites ev.text on the shared event, so onSearch later sends the unmasked
                    // text on to loadPerson.
                    ev.text = Mask.unmask(ev.text);
                }
                qb.where()
                        .eq("feedbackAnswer", ev.text.trim())
                        .or()
                        .eq("asciiFeedbackAnswer", asciiQuery);
            } else if (eventPrinter.getSearchField().equals("email")) {
                qb.where()
                        .eq("email", ev.text.trim())
                        .or()
                        .eq("username", ev.text.trim())
                        .or()
                        .eq("asciiEmail", asciiQuery)
                        .or()
                        .eq("asciiUsername", asciiQuery)
                ;

            } else if (eventPrinter.getSearchField().equals("name/email")) {
                qb.where()
                        .eq("email", ev.text.trim())
                        .or()
                        .eq("name", ev.text.trim())
                        .or()
                        .eq("username", ev.text.trim())
                        .or()
                        .eq("asciiEmail", asciiQuery)
                        .or()
                        .eq("asciiName", asciiQuery)
                        .or()
                        .eq("asciiUsername", asciiQuery)
                ;
            } else {
                qb.where()
                        .eq("username", ev.text.trim())
                        .or()
                        .eq("asciiUsername", asciiQuery);
            }
        }

        //Caps the number of local results.
        qb.limit(30);

        // Runs the built query. If the printer is null, no where clause was added to it.
        List<Person> dbPeopleList = personDao.query(qb.prepare());
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }
        // Dropping local rows leaves the list empty, and in onSearch that forces the server
        // request.
        if (activity.ignorePreCache)
            dbPeopleList.clear();

        return dbPeopleList;
    }

    /**
     * Builds a partial (LIKE) search query on the device database.
     */
    public void mountPartialSearchQueryBuild(EventSearchResults ev, QueryBuilder<Person, Integer> qb, EventPrinter eventPrinter) throws SQLException {
        String asciiQuery = AbstractModel.getAsAscii(ev.text.trim());

        if (eventPrinter.getSearchField().equals("email")) {

            qb.where()
                    .like("email", "%" + ev.text.trim() + "%")
                    .or()
                    .like("username", "%" + ev.text.trim() + "%")
                    .or()
                    .like("asciiEmail", "%" + asciiQuery + "%")
                    .or()
                    .like("asciiUsername", "%" + asciiQuery + "%")
            ;

        } else if (eventPrinter.getSearchField().equals("name/email")) {
            qb.where()
                    .like("email", "%" + ev.text.trim() + "%")
                    .or()
                    .like("username", "%" + ev.text.trim() + "%")
                    .or()
                    .like("name", "%" + ev.text.trim() + "%")
                    .or()
                    .like("asciiEmail", "%" + asciiQuery + "%")
                    .or()
                    .like("asciiUsername", "%" + asciiQuery + "%")
                    .or()
                    .like("asciiName", "%" + asciiQuery + "%")
            ;

        } else if (eventPrinter.getSearchField().equals("username")) {
            qb.where()
                    .like("username", "%" + ev.text.trim() + "%")
                    .or()
                    .like("asciiUsername", "%" + asciiQuery + "%");

        } else {
            // Any field other than email, name/email and username, feedback fields included,
            // matches the stored feedback answers.
            qb.where()
                    .like("feedbackAnswer", "%" + ev.text.trim() + "%")
                    .or()
                    .like("asciiFeedbackAnswer", "%" + asciiQuery + "%");
        }
    }


    /**
     * Requests the person from the server, using a partial, feedback or full search depending on the printer settings.
     */
    private void loadPerson(String searchText) {
        // Shows the inline progress view when the layout has one, or an activity dialog otherwise;
        // every result handler hides it the same way.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            activity.createProgressDialog(getString(R.string.progress_please_wait));
        }

        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        // Partial search sends the field name and may return many people (PersonListEvent).
        // Feedback search sends the question id from getIntSearchField. Any other setting asks for
        // a single event person (PersonEvent).
        if (eventPrinter.isSearchPartial()) {
            EventBus.getDefault().post(new PersonService.LoadEventFindPersonEvent(
                    activity.user, activity.event, eventPrinter.getSearchField(), searchText, TAG));
        } else if (isFeedbackSearch()) {
            String s = searchText;
            if(searchFieldType == FeedbackHelperTotem.TYPE.CPF){
                // CPF answers are sent without the mask, matching how findPeopleOnDB compares them
                // locally.
                s = Mask.unmask(searchText);
            }
            EventBus.getDefault().post(new PersonService.GetPersonByFeedback(
                    activity.user, getIntSearchField(), s, TAG));

        } else {
            EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(
                    activity.user, activity.event, searchText, TAG));
        }

    }

    /**
     * When having non-partial search result this method will be called
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {

        // Ignores replies tagged for other screens.
        if (ev.tag == null || ev.tag.equals(TAG)) {

            if (isFeedbackSearch()) {
                // For feedback searches any status other than 200 only hides the progress
                // indicator; no not-found dialog is shown.
                if (ev.response.code() == 200) {
                    defaultResponseHandler(ev);
                } else {
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    } else {
                        activity.dismissProgressDialog();
                    }
                }
            } else {
                defaultResponseHandler(ev);
            }

        }
    }

    /**
     * If the query was partial, the server might return more than one person as response. This method will be
     * triggered then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonList(PersonService.PersonListEvent ev) {
        // Only replies with this screen's tag or no tag are handled.
        if (ev.tag == null || ev.tag.equals(TAG)) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            } else {
                activity.dismissProgressDialog();
            }
            mRunningSearch = false;

            //The adapter may already hold local results; only server results not yet listed are added.
            List<Person> dataList = mPrinterSearchAdapter.getDataList();

            // Adds server people whose personID is not already listed. Example: local results hold
            // id 5 and the server returns 5 and 9, so only 9 is added.
            List<Person> toAdd = new ArrayList<>();
            if (ev.response.body() != null && ev.response.body().size() > 0) {
                for (Person person : ev.response.body()) {
                    boolean found = false;
                    for (Person search : dataList) {
                        if (person.getPersonID() == search.getPersonID()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) toAdd.add(person);
                }
            }

            // Appends to the list returned by the adapter itself, then hands that list back
            // through setDataList.
            dataList.addAll(toAdd);

            //Finally set it to the adapter.
            if (dataList.size() == 0) {
                // An empty merge means neither the database nor the server found anyone.
                mPrinterSearchAdapter.setDataList(null);
                displayUserNotFoundDialog();
            } else {
                mPrinterSearchAdapter.setDataList(dataList);
            }
        }
    }

    /**
     * Message displayed to the user on no results.
     */
    private void displayUserNotFoundDialog() {
        //User not found dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scanner_user_not_found, null, false);
        // Built fresh on each call with a dismiss-only button, so the user has to close it before
        // searching again.
        new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.buttonDismiss, null)
                .create()
                .show();
    }

    /**
     * A common response handler for feedback and full text search.
     */
    public void defaultResponseHandler(PersonService.PersonEvent ev) {
        // Hides the progress indicator and clears mRunningSearch before looking at the body, so a
        // new search is possible whatever the outcome.
        final EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        } else {
            activity.dismissProgressDialog();
        }
        mRunningSearch = false;
        // A missing body counts as not found.
        if (ev.response.body() == null) {
            mPrinterSearchAdapter.setDataList(null);
            displayUserNotFoundDialog();
        } else {
            Person person = ev.response.body();
            // Stores the server's person on the device, so later local searches can find it
            // without the network.
            person.saveToBD(getActivity());
            // For a full (non-partial, non-feedback) search the server's person counts only when
            // its email equals the trimmed query text; any other match is treated as not found, even
            // though it was already saved locally on the line above.
            if (!isFeedbackSearch() && !eventPrinter.isSearchPartial() && !mSearchQuery.trim().equals(person.getEmail())) {
                mPrinterSearchAdapter.setDataList(null);
                displayUserNotFoundDialog();
            } else {
                // Replaces any local results with this single person.
                List<Person> list = new ArrayList<Person>();
                list.add(person);
                mPrinterSearchAdapter.setDataList(list);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        // A failed request clears the search flag, hides the progress indicator and shows the
        // not-found dialog.
        if (ev.tag == null || ev.tag.equals(TAG)) {
            mRunningSearch = false;
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            } else {
                activity.dismissProgressDialog();
            }
            displayUserNotFoundDialog();
        }
    }


    @Override
    public boolean onBackPressed() {
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }
        // While the activity's lockScreen is set, back does nothing; otherwise it loads the
        // ModeSelector screen, passing Search as the second screen argument.
        if (!activity.lockScreen) {
            activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Search);
        }
        // Always returns true, so the back press is consumed even when locked.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar home arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * This callback and feedbackViewsNoFeedback, onFeedbackSubmit, onFeedbackNext and
     * onFeedbackBack are left empty; this screen does not act on them.
     */
    @Override
    public void feedbackViewsSuccess() {

    }

    @Override
    public void feedbackViewsNoFeedback() {

    }

    @Override
    public void feedbackLoadSuccess(final List<FeedbackHelperTotem.Data> dataList) {

        // Closes the dialog opened in onResume; it is null when onResume never loaded from the
        // server.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // Finds the question whose feedbackID equals the number after '#' in the search field. If
        // none matches, the label, keyboard and searchFieldType stay unchanged.
        int intSearchField = getIntSearchField();
        for(FeedbackHelperTotem.Data data : dataList) {
            if (data.feedbackID == intSearchField) {
                String titleLocalized = data.getTitleLocalized();
                if (mSearchView != null) {
                    // Checks mSearchView but writes to mSearchBy; both are set in onViewCreated.
                    mSearchBy.setText(titleLocalized);
                    mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Remembered for findPeopleOnDB and loadPerson, which unmask CPF input.
                searchFieldType = data.type;
                if (searchFieldType == FeedbackHelperTotem.TYPE.CPF) {
                    if (mSearchView != null) {
                        // For CPF questions the field takes the mask "###.###.###-##" (11 digits,
                        // shown as 123.456.789-01) and a numeric keyboard. The previous watcher
                        // is removed first, so loading feedback again does not stack them.
                        Mask.mask("###.###.###-##", "", mSearchView);
                        mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        if (cpfMaskWatcher != null) {
                            mSearchView.removeTextChangedListener(cpfMaskWatcher);
                        }
                        cpfMaskWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Re-applies the CPF mask to the whole text on every change, so
                                // typed digits are reformatted as they arrive.
                                Mask.mask("###.###.###-##", s.toString(), mSearchView);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        };
                        mSearchView.addTextChangedListener(cpfMaskWatcher);
                    }
                }

                // Only the first matching question is used.
                break;
            }
        }
    }

    @Override
    public void feedbackLoadError() {

        // Closes the loading dialog and shows the not-found dialog, so a failed question load
        // looks like an empty search.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        displayUserNotFoundDialog();
    }

    @Override
    public void onFeedbackSubmit(JsonArray jsonArray) {

    }

    @Override
    public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {

    }

    @Override
    public void onFeedbackBack() {

    }



    /**
     * Carries one query from doQuerySearch to onSearch over the EventBus.
     */
    public static class EventSearchResults{
        /**
         * Not final, because findPeopleOnDB may replace it with the unmasked CPF text.
         */
        public String text;
        public EventSearchResults(String text){
            this.text = text;
        }
    }
}
