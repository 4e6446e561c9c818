/*
 * Runs a self-service badge kiosk that shows one screen at a time in a single container: a mode
 * selector, QR camera, person search, registration, a feedback form, data confirmation, NFC sync
 * or settings. Each person found or registered is sent on to badge printing. Requests and their
 * answers travel over a greenrobot EventBus: the activity posts request events and receives the
 * replies in its @Subscribe methods, some on the main thread and some on background threads. A
 * ViewModel keeps the PrinterHelper in a static field, and that helper's status listener drives
 * the printing dialogs and the serial-printing loop. After every job, doOperateAfterJob picks the
 * next screen from the current screen, lockScreen and multiEvent.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.PrinterCameraFragment;
import com.dalmeria.inevent.fragment.PrinterConfirmDataFragment;
import com.dalmeria.inevent.fragment.PrinterFormFragment;
import com.dalmeria.inevent.fragment.PrinterModeSelectorFragment;
import com.dalmeria.inevent.fragment.PrinterPersonSearchFragment;
import com.dalmeria.inevent.fragment.PrinterPreferenceFragment;
import com.dalmeria.inevent.fragment.PrinterRegistrationFragment;
import com.dalmeria.inevent.fragment.PrinterSettingsFragment;
import com.dalmeria.inevent.fragment.PrinterSyncNfcFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.PreCacheHelper;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.NetworkStateMonitor;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts every kiosk fragment and holds the shared state that moves between them: the chosen
 * person, registration data, feedback answers and the printed-ID list. It also listens to
 * NetworkStateMonitor so it can show or hide the offline banner.
 */
public class KioskActivity extends ToolbarActivity implements NetworkStateMonitor.Listener {

    public static final String TAG = "NPActivity";
    /**
     * 3 * 60 * 1000 = 180,000 ms. doRunPrintedLoop asks the server for the printed-label list once
     * per interval of this length.
     */
    private static final int PRINTED_REFRESH_TIME = 3 * 60 * 1000;
    /**
     * 180,000 ms, the delay posted with runnable whenever the Camera, Registration or Search
     * screen opens without lockScreen; it is also used when the settings menu closes.
     */
    public static final int TIME_GO_BACK_MAIN_MENU = 3 * 60 * 1000;

    /**
     * The automatic pre-cache in onCreate is skipped when the local person table holds more than
     * this many rows. The test is a strict greater-than, so exactly 10,000 rows still pre-caches.
     */
    public static final long AUTOMATIC_PRE_CACHE_THRESHOLD = 10000;

    /**
     * These listeners are created once in setupListeners and passed to fragments and helpers.
     * loadFragment and onResume set them again, so fragments reused from the FragmentManager get
     * the current instances.
     */
    private PrinterHelper.OnStatusUpdateListener onStatusUpdateListener;
    private PrinterCameraFragment.OnCameraDetectedListener onCameraDetectedListener;
    private PrinterRegistrationFragment.OnRegistrationListener onRegistrationListener;
    private PrinterFormFragment.OnFeedbackStatusChangedListener onFeedbackStatusChangedListener;
    private PrinterConfirmDataFragment.OnConfirmedData onConfirmedData;
    private PrinterPersonSearchFragment.OnSearchFound onPersonSearchFound;
    private PrinterSyncNfcFragment.NfcListener onNfcListener;
    private PreCacheHelper.OnPreCacheUpdateListener onPreCacheUpdateListener;

    /**
     * The NFC fields are only assigned when syncNfc is true in onCreate. onResume and onPause test
     * mNfcAdapter for null before using them.
     */
    private NdefMessage mNdefPushMessage;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    /**
     * printedHandler runs the repeating printed-label refresh. handlerDialog is created on first
     * use and closes the result dialogs after 4 to 4.5 seconds.
     */
    private Handler printedHandler, handlerDialog;
    private Runnable printedRunnable;

    private PrinterHelperModel printerHelperModel;
    private PrinterProvider.Printer printer;
    private Person person;
    public Person user;

    /**
     * registrationData comes from the registration screen and feedbackData from the form.
     * doRegisterPerson needs both of them. loadFragment clears them when the mode selector opens,
     * and clears feedbackData alone when registration opens.
     */
    private JsonObject registrationData;
    private JsonArray feedbackData;

    private ViewGroup container;
    private GlobalContents globalContents;

    public Event event;
    /**
     * IDs of people whose badge counts as printed. onPrintedListLoaded replaces the whole list
     * with the server's list, and printBadge appends to it locally. printBadge checks it so a
     * person is not printed twice.
     */
    private List<Integer> printedIDs = new ArrayList<>();

    public boolean form = false;
    public boolean lockScreen = false;
    public boolean ignorePreCache = false;
    public boolean syncNfc = false;
    public boolean initCleanRegistration;
    private boolean lockBackButton;
    /**
     * Maps a placeholder type to its text. It stays null until onPlaceholdersLoaded gets a body,
     * and until then getTextForKey returns its fallback.
     */
    private HashMap<String, String> placeholders = null;

    /**
     * State for serial printing. The flag makes the status listener skip the per-badge dialog and
     * advance the loop. The progress dialog shows how far the run has got, and the iterator walks
     * the selected local Person rows.
     */
    private boolean serialPrinting = false;
    private ProgressDialog serialPrintingDialog = null;
    private CloseableIterator<Person> serialPrintingIt = null;

    public boolean switchCamera = false;

    /**
     * Set to the chosen person before the SyncNfc or ConfirmData screen is loaded. Registration
     * also sets it once enrollment succeeds.
     */
    public Person viewHolderPerson;

    /**
     * Stores a kiosk option in a private preferences file named after this class. apply() writes
     * in the background, so a read made right after the call still sees the new value in memory.
     */
    public void saveSp(String key, Boolean val) {
        SharedPreferences sp = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        sp.edit().putBoolean(key, val).apply();
    }

    /**
     * Returns false both when the key is missing and when it was stored as false. hasSp tells
     * these two cases apart.
     */
    public boolean loadSp(String key) {
        SharedPreferences sp = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }

    public boolean hasSp(String key) {
        SharedPreferences sp = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * Checks the code typed into the settings prompt. Only an exact text match with
     * Constants.COMPANY_ID opens settings: if the ID is 42, "42" passes while "042" and " 42" do
     * not. On a match, the return-to-menu timer is cancelled and the settings fragment opens with
     * the current options. It is pushed on the back stack, so the popBackStack in
     * clickShowMenuSettings closes it. The dialog is passed in only from the Enter-key path,
     * because the OK button already closes it.
     */
    private void checkCode(String code, AlertDialog dialog) {
        InputMethodManager inputManager = (InputMethodManager) KioskActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard that the code dialog brought up, so it is out of the
        // way before the settings screen appears.
        inputManager.toggleSoftInput(0, 0);

        if (code.equals("" + Constants.COMPANY_ID)) {
            handler.removeCallbacks(runnable);
            showMenuSettings = true;
            // Reads isFrontBack from the printer helper, so it relies on onCreate having set that
            // helper.
            PrinterSettingsFragment printerSetFrag = PrinterSettingsFragment.newInstance(
                    switchCamera,
                    printerHelperModel.get().isFrontBack(),
                    ignorePreCache,
                    syncNfc,
                    lockScreen,
                    lockBackButton);
            // Each option updates its field and writes it to preferences, and onCreate reads it
            // back on the next start. backButton is the exception: it only changes lockBackButton
            // in memory.
            printerSetFrag.setListener(new PrinterSettingsFragment.SelectedOptionListener() {
                @Override
                public void fixScreen(boolean isFixedScreen) {
                    lockScreen = isFixedScreen;
                    saveSp("lockScreen", lockScreen);
                }

                @Override
                public void switchCamera(boolean isSwitchCamera) {
                    switchCamera = isSwitchCamera;
                    saveSp("switchCamera", switchCamera);
                }

                @Override
                public void frontBack(boolean frontBack) {
                    // The front/back setting is written to preferences even when there is no
                    // helper, and onCreate applies it to the helper later.
                    if (printerHelperModel.get() != null) {
                        printerHelperModel.get().setFrontBack(frontBack);
                    }
                    saveSp("frontBack", frontBack);
                }

                @Override
                public void skipPreCache(boolean ignore) {
                    ignorePreCache = ignore;
                    saveSp("skipPreCache", ignorePreCache);
                }

                @Override
                public void syncNfc(boolean syncNfc) {
                    KioskActivity.this.syncNfc = syncNfc;
                    saveSp("syncNfc", syncNfc);
                }

                @Override
                public void backButton(boolean lock) {
                    lockBackButton = lock;
                }

                @Override
                public void customPrint() {
                    showCustomPrintDialog();
                }

                @Override
                public void saveData() {
                    menuPreCacheData();
                }

                @Override
                public void serialPrinting() {
                    menuSerialPrinting();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replaces the container's content under the tag "settings". addToBackStack lets the
            // settings screen be popped, and commitAllowingStateLoss avoids an exception if state
            // was already saved.
            ft.replace(R.id.container, printerSetFrag, "settings");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            // Swaps the header icon for the close label. clickShowMenuSettings swaps them back.
            txtMenuCloseSettings.setVisibility(View.VISIBLE);
            imgMenuSettings.setVisibility(View.GONE);
        } else {
            showMenuSettings = false;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Each constant's name is used as the fragment tag in loadFragment. The current value is saved
     * as a Serializable in the instance state.
     */
    public enum Screen {ModeSelector, Camera, Registration, Form, Search, Preference, ConfirmData, Settings, RequestCode, SyncNfc}

    private KioskActivity.Screen screen;

    /**
     * The fragment on screen, held as a BackPressedListener. Other code checks it with instanceof
     * before calling fragment-specific methods.
     */
    private BackPressedListener fragment;

    private ProgressDialog progressDialog;
    public NetworkStateMonitor networkStateMonitor;
    private TextView offlineMode;
    private ImageView imgBack, imgMenuSettings;
    public ImageView cover;

    public Tool tool;
    public List<FeedbackHelperTotem.Data> dataList = null;
    private PreCacheHelper preCacheHelper;

    /**
     * The order of the steps matters. The listeners are built before the PreCacheHelper and
     * PrinterHelper receive them. The handler and imgBack exist before loadFragment(ModeSelector)
     * uses them. The EventBus is registered before any request is posted, so the replies are
     * delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);

        container = findViewById(R.id.container);
        offlineMode = findViewById(R.id.offlineMode);

        setupListeners();

        // Has to be created before loadFragment below, because the ModeSelector case calls
        // handler.removeCallbacks.
        handler = new Handler();
        printerHelperModel = ViewModelProviders.of(KioskActivity.this).get(PrinterHelperModel.class);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imgBack = findViewById(R.id.imgBack);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgMenuSettings = findViewById(R.id.imgMenuSettings);
        imgMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickShowMenuSettings();
            }
        });

        txtMenuCloseSettings = findViewById(R.id.txtMenuCloseSettings);
        txtMenuCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickShowMenuSettings();
            }
        });

        // Registered here so that replies to the requests posted during onCreate (placeholders,
        // tool, printed labels, pre-cache) reach this activity. onResume registers again and
        // onPause unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(KioskActivity.this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // A fresh start reads the printer and multiEvent from the intent extras; with no extras
        // both are cleared. A restart reads them from the saved bundle, where form, lockScreen and
        // multiEvent default to true when missing. lockScreen is overwritten from preferences a
        // few lines further down in either case.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                printer = getIntent().getExtras().getParcelable("printer");
                multiEvent = getIntent().getExtras().getBoolean("multiEvent", false);
            } else {
                printer = null;
                multiEvent = false;
            }
            loadFragment(KioskActivity.Screen.ModeSelector, null);
        } else {
            printer = savedInstanceState.getParcelable("printer");
            screen = (KioskActivity.Screen) savedInstanceState.getSerializable("screen");
            form = savedInstanceState.getBoolean("form", true);
            lockScreen = savedInstanceState.getBoolean("lockScreen", true);
            multiEvent = savedInstanceState.getBoolean("multiEvent", true);
            // Restores the registration and feedback JSON that onSaveInstanceState wrote as text.
            // When a key is missing, "{}" and "[]" give an empty object and an empty array. A
            // parse error is swallowed, leaving the fields as they were.
            try {
                String sRegistrationData = savedInstanceState.getString("registrationData", "{}");
                String sFeedbackData = savedInstanceState.getString("feedbackData", "[]");

                JsonParser jsonParser = new JsonParser();

                registrationData = jsonParser.parse(sRegistrationData).getAsJsonObject();
                feedbackData = jsonParser.parse(sFeedbackData).getAsJsonArray();
            } catch (Exception e) {
            }
        }

        preCacheHelper = new PreCacheHelper(this, onPreCacheUpdateListener, event, user);

        //Loading organization pre-cache
        if (UpdateManager.shouldUpdate("networking/people-pre-cache", this, 30 * 60 * 1000)) {
            boolean shouldPreCache = !multiEvent;
            try {
                Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this).getPersonDao();
                if (personDao.countOf() > AUTOMATIC_PRE_CACHE_THRESHOLD) {
                    shouldPreCache = false;
                }
            } catch (Exception e) {
            }

            if (shouldPreCache) {
                menuPreCacheData();
            }
        }

        // The map is still null this early, so placeholders are requested here.
        // onPlaceholdersLoaded fills the map when the reply arrives.
        if (placeholders == null) {
            loadPlaceholders();
        }

        // Starts the repeating printed-label refresh at once, so printBadge can spot duplicates
        // from the start.
        doRunPrintedLoop();

        String address = "aa:bb:cc:dd:ee";

        //load shared preferences how is screen
        lockScreen = loadSp("lockScreen");
        //load shared preferences how is camera mode
        switchCamera = loadSp("switchCamera");

        //load shared preferences for skipping pre-cache
        ignorePreCache = loadSp("skipPreCache");

        //load shared preferences for syncing the NFC
        syncNfc = loadSp("syncNfc");

        tool = GlobalContents.getTool(this);
        // NFC sync needs a tool that supports NFC. If the user stored a preference, both must be
        // true: a stored true on a tool without NFC gives false. With no stored preference, the
        // tool alone decides.
        if (hasSp("syncNfc")) {
            syncNfc = tool.isNfc() && syncNfc;
        } else {
            syncNfc = tool.isNfc();
        }

        //Only NFC syncing tools won't be connected to the printer
        boolean isPrinterConnectionRequired = true;
        if (tool.isNfc() && !EventPrinter.fromBD(this, event.getEventID()).isNfcShouldPrint()) {
            isPrinterConnectionRequired = false;
        }

        // In debug mode, or when no printer connection is needed, a Printer named "debug" is built
        // from the literal address. Otherwise a missing printer shows a snackbar and finishes the
        // activity, and the return stops the rest of onCreate from running without a printer.
        if (AccessControllerFragment.DEBUG_MODE || !isPrinterConnectionRequired) {
            if (AccessControllerFragment.DEBUG_MODE) {
                ToastHelper.make("DEBUG MODE ENABLED!", this);
            }
            printer = new PrinterProvider.Printer(address, "debug");
        } else if (printer == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
            finish();
            return;
        }
        address = printer.mac;

        // The static helper can outlive the activity. If none exists yet, one is created and
        // connected when a connection is needed. If one exists, it gets the new status listener
        // and event and reloads the event printer settings, without connecting again.
        if (printerHelperModel.get() == null) {
            printerHelperModel.set(new PrinterHelper(printer, this, onStatusUpdateListener, AccessControllerFragment.DEBUG_MODE));
            if (isPrinterConnectionRequired) {
                doConnectPrinter();
            }
        } else {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);
            printerHelperModel.get().setEvent(event);
            printerHelperModel.get().doLoadEventPrinter(this);
        }

        cover = findViewById(R.id.cover);
        // Loads the event's printer background into the cover view. The status listener's
        // onEventPrinterLoaded loads it once more through Picasso after the event printer arrives.
        String coverSrc = printerHelperModel.get().getEventPrinter().getPrinterBackground(event, this);
        globalContents.getImageLoader(coverSrc, cover);

        // Asks the server for the current tool and placeholders again. When the tool arrives,
        // toolLoaded sets syncNfc straight from tool.isNfc().
        refreshTool();

        // Loads the event's form feedback. Only the success callback has an effect: it keeps the
        // loaded data in dataList.
        new FeedbackHelperTotem(new FeedbackHelperTotem.FeedbackListener() {
            @Override
            public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> listData) {
                dataList = listData;
            }

            @Override
            public void feedbackLoadError() {

            }

            @Override
            public void feedbackViewsSuccess() {

            }

            @Override
            public void feedbackViewsNoFeedback() {

            }

            @Override
            public void onFeedbackSubmit(JsonArray answers) {

            }

            @Override
            public void onFeedbackBack() {

            }

            @Override
            public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {

            }
        }).loadFeedback(FeedbackHelperTotem.SELECTION.form, user, event.getEventID());

        // Applies the stored front/back print option. loadSp gives false when the option was never
        // saved.
        if (printerHelperModel.get() != null) {
            printerHelperModel.get().setFrontBack(loadSp("frontBack"));
        }

        //Initialise NFC module
        if (syncNfc) {
            resolveIntent(getIntent());
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {
                ToastHelper.make("Please enable NFC!", this);
            }
            mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            mNdefPushMessage = new NdefMessage(new NdefRecord[]{NfcHelper.newTextRecord(
                    "Message from NFC Reader :-)", Locale.ENGLISH, true)});
        }
    }

    /**
     * Hides the soft keyboard using the window token of coordinatorLayout, which this class
     * inherits. Any exception is swallowed, so callers never fail here.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Shows one screen in the container. It reuses the fragment stored under the screen's tag or
     * creates a new one, and hands it the matching listener each time. It then detaches every
     * fragment and attaches or adds the target, and records the fragment and screen. For example,
     * going from ModeSelector to Registration drops feedbackData and clears the registration
     * fields.
     */
    public void loadFragment(KioskActivity.Screen screen, KioskActivity.Screen from) {

        FragmentManager fm = getSupportFragmentManager();
        Fragment newFragment = null;
        String tag = screen.toString();
        switch (screen) {
            case ModeSelector:
                // Returning to the mode selector cancels any pending return-to-menu runnable.
                handler.removeCallbacks(runnable);
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterModeSelectorFragment();
                    ((PrinterModeSelectorFragment) newFragment).updateForm();
                }
                hideKeyboard();
                imgBack.setVisibility(View.GONE);
                break;
            case Camera:
                // Camera, Registration and Search schedule the return-to-menu timer unless the
                // screen is locked. Form, SyncNfc and ConfirmData call renewTiming instead.
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterCameraFragment();
                }
                ((PrinterCameraFragment) newFragment).setOnCameraDetectedListener(onCameraDetectedListener);

                hideKeyboard();

                imgBack.setVisibility(View.VISIBLE);
                break;
            case Registration:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterRegistrationFragment();
                }

                ((PrinterRegistrationFragment) newFragment).setOnRegistrationListener(onRegistrationListener);

                // Requests placeholders again if they have not arrived yet, since the registration
                // screen is next.
                if (placeholders == null) {
                    loadPlaceholders();
                }

                imgBack.setVisibility(View.VISIBLE);
                break;
            case Form:
                renewTiming();
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterFormFragment();
                    // Only a new form fragment gets its arguments: the event ID plus the totenForm
                    // and fullscreen flags. A reused fragment keeps the ones it already has.
                    newFragment.setArguments(setupFormBundle());
                }
                ((PrinterFormFragment) newFragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
                ((PrinterFormFragment) newFragment).reset();
                imgBack.setVisibility(View.VISIBLE);
                break;
            case Search:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterPersonSearchFragment();
                    newFragment.setArguments(setupFormBundle());
                }
                ((PrinterPersonSearchFragment) newFragment).setOnSearchFound(onPersonSearchFound);
                imgBack.setVisibility(View.VISIBLE);
                break;
            case SyncNfc:
                renewTiming();
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterSyncNfcFragment();
                }
                ((PrinterSyncNfcFragment) newFragment).setNfcListener(onNfcListener);
                break;
            case Preference:
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterPreferenceFragment();
                }
                break;
            case ConfirmData:
                renewTiming();
                newFragment = fm.findFragmentByTag(tag);
                if (newFragment == null) {
                    newFragment = new PrinterConfirmDataFragment();
                }
                ((PrinterConfirmDataFragment) newFragment).setOnConfirmedData(onConfirmedData);
                ((PrinterConfirmDataFragment) newFragment).setLastScreen(from);
                break;
            // No fragment is chosen for Settings here; checkCode opens settings with its own
            // transaction.
            case Settings:
                break;
        }

        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null) {
            // Detaching keeps every fragment in the manager, so findFragmentByTag still finds it
            // later and attach brings back the same instance.
            for (Fragment f : fragmentList) {
                ft.detach(f);
            }
        }
        // Checks the tag a second time. A fragment found in the switch above is attached; one that
        // was just created is added under its tag.
        if (fm.findFragmentByTag(tag) == null) {
            ft.add(R.id.container, newFragment, tag);
        } else {
            ft.attach(newFragment);
        }
        // commitAllowingStateLoss lets the screen change even after onSaveInstanceState, for
        // example when a print result comes back while the activity is stopping.
        ft.commitAllowingStateLoss();

        // The cast needs every screen's fragment to implement BackPressedListener.
        this.fragment = (BackPressedListener) newFragment;
        this.screen = screen;

        if (screen == Screen.ModeSelector) {
            registrationData = null;
            feedbackData = null;
        } else if (screen == Screen.Registration) {
            feedbackData = null;
        }

        // The registration fields are cleared only when registration is opened from the mode
        // selector. Returns from Form keep what was typed.
        if (from == Screen.ModeSelector && screen == Screen.Registration) {
            ((PrinterRegistrationFragment) newFragment).setClearViews();
        }

        // Rebuilds the toolbar menu for the new screen.
        invalidateOptionsMenu();

    }

    public void renewTiming() {
    }

    /**
     * Does nothing in debug mode. The "connecting" dialog is shown through runOnUiThread because
     * connectPrinter and onDisconnected call this from background threads. The actual connection
     * happens in connectPrinter, off the main thread, after EventConnectPrinter is posted.
     */
    private void doConnectPrinter() {
        if (!AccessControllerFragment.DEBUG_MODE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    createProgressDialog(getString(R.string.progress_connecting_to_printer));
                }
            });
            EventBus.getDefault().post(new EventConnectPrinter());
        }
    }

    /**
     * Runs on an EventBus background thread. When connect() fails, it sleeps 5,000 ms and calls
     * doConnectPrinter again, which shows the dialog and posts a new attempt, so retries continue
     * until one succeeds. On success it hands the status listener back to the helper and closes
     * the dialog.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(EventConnectPrinter ev) throws InterruptedException {
        Log.d(TAG, "connectPrinter ASYNC");
        if (!printerHelperModel.get().connect()) {
            Thread.sleep(5000);
            doConnectPrinter();
        } else {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Sends the enrollment request built from the registration and feedback data. The full name is
     * split at the first space: "Ana Maria Souza" gives first name "Ana" and last name "Maria
     * Souza". Without registration data it returns false and the caller reports an error. The keys
     * name, password, username, email, role and company must be present and feedbackData must be
     * set. The reply arrives in onPersonRegistered or onPersonRegistrationError.
     */
    private boolean doRegisterPerson() {
        boolean registered = false;
        if (registrationData != null) {
            createProgressDialog(getString(R.string.progress_please_wait));

            String[] name = registrationData.get("name").getAsString().split(" ");
            String firstName = name[0];
            String lastName = registrationData.get("name").getAsString().replace(firstName, "").trim();
            String password = registrationData.get("password").getAsString();

            // The password is sent as null when the tool blocks passwords.
            if (tool.isBlockPassword()) {
                password = null;
            }

            EventBus.getDefault().post(new EventService.EnrollFormPersonEvent(
                    event,
                    firstName,
                    lastName,
                    registrationData.get("username").getAsString(),
                    registrationData.get("email").getAsString(),
                    password,
                    registrationData.get("role").getAsString(),
                    registrationData.get("company").getAsString(),
                    feedbackData.toString()
            ));
            registered = true;
        }
        return registered;
    }

    /**
     * On success, keeps the new person and either opens NFC sync or loads the full person record
     * and prints. A 404 reports that the invite was not found. A 406 opens the e-mail-exists
     * dialog, whose dismissal moves the flow on. Any other code shows a generic error and moves
     * on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistered(EventService.PersonEnrolledEvent ev) {
        dismissProgressDialog();
        if (ev.response.body() != null) {
            person = ev.response.body();

            viewHolderPerson = person;

            if (syncNfc) {
                loadFragment(Screen.SyncNfc, Screen.Form);
            } else {
                loadPersonAndPrint(person.getPersonID());
            }

        } else {
            if (ev.response.code() == 404) {
                ToastHelper.make(getString(R.string.toten_invite_not_found), this);
                doOperateAfterJob();
            } else if (ev.response.code() == 406) {
                emailAlreadyExistsDialog(registrationData.get("email").getAsString());
            } else {
                ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
                doOperateAfterJob();
            }
        }
    }

    /**
     * Error events are ignored unless the registration screen is current; in that case the flow
     * moves on with an error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistrationError(EventService.EventErrorEvent ev) {
        dismissProgressDialog();

        if (fragment != null && fragment instanceof PrinterRegistrationFragment) {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
            doOperateAfterJob();
        }
    }

    /**
     * The request is tagged with TAG, so onLoadPerson and onLoadPersonError act only on their own
     * replies.
     */
    private void loadPersonAndPrint(int personID) {
        createProgressDialog(getString(R.string.progress_please_wait));

        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID, KioskActivity.TAG));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        // A reply with no tag or with this activity's tag is handled; replies with other tags are
        // left to other subscribers.
        if (ev.tag == null || ev.tag.equals(KioskActivity.TAG)) {
            dismissProgressDialog();
            if (ev.response.body() == null) {
                ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
                doOperateAfterJob();
            } else {
                Person person = ev.response.body();
                // Stores the person locally before printing the badge.
                person.saveToBD(this);
                printBadge(person);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        if (ev.tag == null || ev.tag.equals(KioskActivity.TAG)) {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
            doOperateAfterJob();
        }
    }

    /**
     * If the person's ID is already in printedIDs, the "already printed" dialog is shown instead.
     * Otherwise the ID is added before the print request is posted, so a second request for the
     * same person is caught at once. The next onPrintedListLoaded replaces the list with the
     * server's copy. The print itself runs in print() on a background thread.
     */
    private void printBadge(Person person) {
        // Makes sure the user didn't already printed his ID
        Integer personID = person.getPersonID();
        if (printedIDs.indexOf(personID) != -1) {
            displayBadgeAlreadyPrintedDialog();
        } else {
            printedIDs.add(personID);

            EventBus.getDefault().post(new EventPrintPerson(person));
        }
    }

    /**
     * Shows the "already printed" message and closes it by itself after 4,000 ms. However the
     * dialog is closed (button, timer or back), the dismiss listener calls doOperateAfterJob.
     */
    private void displayBadgeAlreadyPrintedDialog() {
        View view = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        ((TextView) view.findViewById(R.id.text)).setText(R.string.text_badge_already_printed);

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, null)
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });
        alertDialog.show();
        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }, 4000);
    }

    /**
     * Shows the welcome/printed dialog over a blurred copy of the screen. It cannot be cancelled,
     * so it closes only through Done or the 4,000 ms timer, and either way doOperateAfterJob runs.
     */
    private void badgePrinted(Person person) {
        View view = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_scanner_print, null, false);

        final TextView welcome = view.findViewById(R.id.welcome);
        final TextView txtBtnDone = view.findViewById(R.id.txtBtnDone);

        final BlurView ctnPrinting = view.findViewById(R.id.ctnPrinting);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        // BlurView blurs coordinatorLayout behind the dialog at radius 5. The window background is
        // made transparent so the blur shows through.
        ctnPrinting.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 4000);

    }

    /**
     * Same layout and timing as badgePrinted, using the error layout and showing no name.
     */
    private void badgePrintedError(Person person) {
        View view = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_scanner_print_error, null, false);

        final TextView welcome = view.findViewById(R.id.welcome);
        final TextView txtBtnDone = view.findViewById(R.id.txtBtnDone);

        final BlurView ctnPrinting = view.findViewById(R.id.ctnPrinting);

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        ctnPrinting.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });
        alertDialog.show();

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 4000);

    }

    /**
     * Tells the user the e-mail is already registered. Done or the 4,500 ms timer closes it, and
     * the dismissal continues the flow through doOperateAfterJob.
     */
    private void emailAlreadyExistsDialog(String email) {
        View view = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_register_not_acceptable, null, false);

        TextView message = view.findViewById(R.id.message);
        final TextView txtBtnDone = view.findViewById(R.id.txtBtnDone);
        final BlurView ctnNotAcceptable = view.findViewById(R.id.ctnNotAcceptable);

        message.setText(R.string.not_acceptable_message);

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        ctnNotAcceptable.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 4500);

    }

    /**
     * Chooses what happens after a job ends. In multiEvent mode with any screen set, the current
     * event is cleared and the activity finishes. Otherwise the rule depends on the screen:
     * Registration clears its fields and returns to the menu unless locked; Form returns to the
     * menu, or to a cleared Registration when locked; Camera returns to the menu, or restarts the
     * camera when locked; Search clears its fields and returns to the menu, or reopens the
     * keyboard after 250 ms when locked. Any other screen stays as it is.
     */
    private void doOperateAfterJob() {
        //back to mode selector, or registration
        if (screen != null && multiEvent) {
            globalContents.setCurrentEvent(null);
            finish();
        } else if (screen == Screen.Registration) {
            if (fragment instanceof PrinterRegistrationFragment) {
                PrinterRegistrationFragment printerRegistrationFragment = (PrinterRegistrationFragment) fragment;
                printerRegistrationFragment.setClearViews();
            }
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            }//don't do anything
        } else if (screen == Screen.Form) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            } else {
                loadFragment(Screen.Registration, screen); //from form to registration
                // After loadFragment, fragment points at the registration fragment, so this cast
                // works on the screen that was just loaded.
                if (fragment instanceof PrinterRegistrationFragment) {
                    PrinterRegistrationFragment printerRegistrationFragment = (PrinterRegistrationFragment) fragment;
                    printerRegistrationFragment.setClearViews();
                }
            }
        } else if (screen == Screen.Camera) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen); //from camera to menu if it is not fixed screen
            }

            if (lockScreen) {
                if (fragment instanceof PrinterCameraFragment) {
                    PrinterCameraFragment printerCameraFragment = (PrinterCameraFragment) fragment;
                    printerCameraFragment.qrCodeScannerHelper.resumeCamera();
                }
            }

        } else if (screen == Screen.Search) {

            if (fragment instanceof PrinterPersonSearchFragment) {
                PrinterPersonSearchFragment printerPersonSearchFragment = (PrinterPersonSearchFragment) fragment;
                printerPersonSearchFragment.clearViews();
            }
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            } else {
                // Posted on the main looper 250 ms later, after the search fields have been
                // cleared.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(KioskActivity.this);
                    }
                }, 250);
            }
        }
    }

    /**
     * Runs off the main thread. The outcome comes back through the status listener's onPrintStart
     * and onPrintEnd.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(EventPrintPerson ev) {
        printerHelperModel.get().printPerson(ev.person, this);
    }

    /**
     * The handler and runnable are created only once. Each run posts a LoadPrintedLabels request
     * and schedules itself again 180,000 ms later. removeCallbacks before post makes sure a
     * repeated call does not start a second chain.
     */
    private void doRunPrintedLoop() {
        if (printedHandler == null) {
            printedHandler = new Handler();
        }
        if (printedRunnable == null) {
            printedRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));
                    printedHandler.postDelayed(printedRunnable, PRINTED_REFRESH_TIME);
                }
            };
        }
        printedHandler.removeCallbacks(printedRunnable);
        printedHandler.post(printedRunnable);
    }

    //Refresh current tool
    private void refreshTool() {
        // Uses the current event stored in GlobalContents, not the event field.
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Event currentEvent = globalContents.getCurrentEvent();
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(this, currentEvent.getEventID()));
        Placeholder.refreshPlaceholder(user.getTokenID(), currentEvent.getEventID(), this);
    }

    /**
     * Reads the tool that GlobalContents now holds and sets syncNfc from the tool alone, ignoring
     * the stored preference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded(CompanyService.ToolLoadedEvent ev) {
        tool = GlobalContents.getTool(this);

        syncNfc = tool.isNfc();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolError(CompanyService.CompanyErrorEvent ev) {
    }

    /**
     * Runs on a background thread and saves the placeholders to GlobalContents.
     * onPlaceholdersLoaded receives the same event on the main thread and fills the in-memory map.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(EventService.PlaceholdersLoadedEvent ev) {
        if (ev.context != null && ev.response.body() != null) {
            Placeholder placeholder = new Placeholder(ev.response.body());
            GlobalContents.setPlaceholder(placeholder, ev.context);
        }
    }

    /**
     * Runs on a background thread. With a body, printedIDs is cleared and refilled with the
     * integers in the "list" array; the IDs printBadge added locally since the last refresh are
     * dropped too. A null body leaves the list as it was.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintedListLoaded(EventService.EventPrintedLabelsLoaded ev) {
        if (ev.response.body() != null) {
            if (printedIDs == null) {
                printedIDs = new ArrayList<>();
            }
            printedIDs.clear();

            JsonArray jarr = ev.response.body().self.get("list").getAsJsonArray();
            if (jarr.size() != 0) {

                for (int i = 0; i < jarr.size(); i++) {
                    printedIDs.add(jarr.get(i).getAsInt());
                }
            }
        }
    }

    /**
     * Saves what onCreate needs to rebuild the screen. The JSON fields are stored as text and read
     * back with getString in onCreate. The printer and the JSON fields are written only when they
     * are non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("screen", screen);
        outState.putBoolean("form", form);
        outState.putBoolean("lockScreen", lockScreen);
        outState.putBoolean("lockBackButton", lockBackButton);
        outState.putBoolean("multiEvent", multiEvent);
        if (printer != null) {
            outState.putParcelable("printer", printer);
        }
        if (registrationData != null) {
            outState.putSerializable("registrationData", registrationData.toString());
        }
        if (feedbackData != null) {
            outState.putSerializable("feedbackData", feedbackData.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On gaining focus, message 0 is scheduled 300 ms later. On losing focus, any pending one
        // is cancelled.
        if (hasFocus) {
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    /**
     * delayedHide schedules message 0 on this main-thread handler, and onWindowFocusChanged
     * removes it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Removing first means repeated calls leave only one pending message.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Undoes what onPause did and reattaches the state that recreation loses. Listeners are set up
     * again, the helper gets the status listener, and the EventBus is registered. The fragment
     * reference is recovered from the screen's tag, and the registration or form fragment gets its
     * listener again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setupListeners();

        printerHelperModel = ViewModelProviders.of(KioskActivity.this).get(PrinterHelperModel.class);
        if (printerHelperModel.get() != null) {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);
        }
        EventBusHelper.register(EventBus.getDefault(), this);

        if (fragment == null && screen != null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(screen.toString());
            if (f instanceof BackPressedListener) {
                fragment = (BackPressedListener) f;
            }
        }

        if (fragment != null) {
            if (fragment instanceof PrinterRegistrationFragment) {
                ((PrinterRegistrationFragment) fragment).setOnRegistrationListener(onRegistrationListener);
            } else if (fragment instanceof PrinterFormFragment) {
                ((PrinterFormFragment) fragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
            }
        }

        // Enable NFC foreground dispatch while the activity is in front
        if (syncNfc && mNfcAdapter != null) {
            // With null filters and tech lists, foreground dispatch sends every NFC tag to this
            // activity while it is in front.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }
    }

    /**
     * Unregisters from the EventBus and the network monitor and turns off NFC foreground dispatch,
     * matching what onResume turns on. Replies that arrive while paused are not delivered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (networkStateMonitor != null) {
            networkStateMonitor.unregister();
        }

        // Disable NFC foreground dispatch
        if (syncNfc && mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }
    }

    /**
     * Every listener is created only once, so onCreate and onResume can both call this without
     * replacing instances that fragments and helpers already hold.
     */
    private void setupListeners() {
        if (onFeedbackStatusChangedListener == null) {
            onFeedbackStatusChangedListener = new PrinterFormFragment.OnFeedbackStatusChangedListener() {
                @Override
                public void onFeedbackLoad() {
                    Log.d(TAG, "Loaded");
                }

                // The feedback answers complete the data set, so submitting them starts
                // enrollment. If there is no registration data, an error is shown and the flow
                // moves on.
                @Override
                public void onFeedbackSubmit(JsonArray data) {
                    feedbackData = data;
                    if (!doRegisterPerson()) {
                        // Complete with fail
                        ToastHelper.make(R.string.toastSomethingWentWrong, KioskActivity.this);
                        doOperateAfterJob();
                    }
                }
            };
        }

        if (onRegistrationListener == null) {
            onRegistrationListener = new PrinterRegistrationFragment.OnRegistrationListener() {
                @Override
                public void onRegistered(JsonObject data) {
                    registrationData = data;
                    loadFragment(Screen.Form, Screen.Registration);
                }
            };
        }

        if (onCameraDetectedListener == null) {
            onCameraDetectedListener = new PrinterCameraFragment.OnCameraDetectedListener() {
                // A scanned person goes to NFC sync when syncNfc is on, and to the confirmation
                // screen otherwise.
                @Override
                public void onDetected(Person person) {
                    viewHolderPerson = person;
                    if (syncNfc) {
                        loadFragment(Screen.SyncNfc, Screen.Camera);
                    } else {
                        loadFragment(Screen.ConfirmData, Screen.Camera);
                    }
                }
            };
        }

        if (onConfirmedData == null) {
            // A confirmed person goes through printBadge, which checks for duplicates before
            // printing.
            onConfirmedData = new PrinterConfirmDataFragment.OnConfirmedData() {
                @Override
                public void onConfirmed(Person person) {
                    //Print person badge
                    printBadge(person);
                }
            };
        }

        if (onPersonSearchFound == null) {
            onPersonSearchFound = new PrinterPersonSearchFragment.OnSearchFound() {
                @Override
                public void onSearchFound(Person p) {
                    viewHolderPerson = p;
                    if (syncNfc) {
                        loadFragment(Screen.SyncNfc, Screen.Search);
                    } else {
                        loadFragment(Screen.ConfirmData, Screen.Search);
                    }
                }
            };
        }

        if (onNfcListener == null) {
            onNfcListener = new PrinterSyncNfcFragment.NfcListener() {
                // After a successful NFC sync, the confirmation screen opens (passing Search as
                // the previous screen) if the event printer is set to print NFC badges. Otherwise
                // the mode selector opens and the printed dialog is shown without printing. Its
                // dismissal then finds screen set to ModeSelector, so doOperateAfterJob acts only
                // in multiEvent mode.
                @Override
                public void onSyncSuccess(Person person) {
                    if (printerHelperModel.get().getEventPrinter().isNfcShouldPrint()) {
                        loadFragment(Screen.ConfirmData, Screen.Search);
                    } else {
                        loadFragment(Screen.ModeSelector, Screen.SyncNfc);
                        badgePrinted(person);
                    }
                }

                @Override
                public void onSyncError(Person person) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, KioskActivity.this);
                    doOperateAfterJob();
                }
            };
        }

        if (onStatusUpdateListener == null) {
            // The listener keeps its own state between callbacks: whether the cover has been
            // loaded and the "printing" dialog it may have to close. UI work inside it goes
            // through runOnUiThread.
            onStatusUpdateListener = new PrinterHelper.OnStatusUpdateListener() {

                private boolean coverLoaded = false;
                private android.support.v7.app.AlertDialog alertDialog;

                // Detaches this listener and starts reconnecting. connectPrinter gives the
                // listener back once the connection succeeds.
                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");
                    if (printerHelperModel.get() != null) {
                        printerHelperModel.get().setOnStatusUpdate(null);
                    }
                    doConnectPrinter();
                }

                @Override
                public void onPrintStart() {
                    Log.d(TAG, "onPrintStart");
                    hideKeyboard();

                    // Serial runs show no per-badge dialog; the horizontal progress dialog reports
                    // their progress instead.
                    if (!serialPrinting) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                View view = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_scanner_print, null, false);

                                view.findViewById(R.id.icon).setVisibility(View.GONE);
                                view.findViewById(R.id.txtCheckIn).setVisibility(View.GONE);
                                view.findViewById(R.id.txtBtnDone).setVisibility(View.GONE);

                                ((TextView) view.findViewById(R.id.welcome)).setText(R.string.printer_dialog_printing_details);

                                final BlurView ctnPrinting = view.findViewById(R.id.ctnPrinting);

                                alertDialog = new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                                        .setView(view)
                                        .setCancelable(false)
                                        .create();

                                ctnPrinting.setupWith(coordinatorLayout)
                                        .blurAlgorithm(new SupportRenderScriptBlur(KioskActivity.this))
                                        .blurRadius(5f)
                                        .setHasFixedTransformationMatrix(true);

                                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                alertDialog.show();
                            }
                        });
                    }
                }

                @Override
                public void onPrintEnd(boolean success, Person person) {
                    Log.d(TAG, "onPrintEnd");
                    // In a serial run, the end of one print starts the next through
                    // serialPrintingLoopNext. Otherwise the printing dialog is closed, and a
                    // person is needed to continue. A success logs the print with the time in
                    // whole seconds (for example 12,345,678 ms becomes "12345") and shows the
                    // printed dialog; a failure shows the error dialog. With a null person neither
                    // dialog opens, so doOperateAfterJob does not run.
                    if (serialPrinting) {
                        serialPrintingLoopNext();
                    } else {
                        try {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }

                        if (person != null) {
                            if (success) {
                                EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
                                badgePrinted(person);
                            } else {
                                badgePrintedError(person);
                            }
                        }
                    }
                }

                // Updates form from the event printer and refreshes the mode selector if it is on
                // screen. The cover is loaded only on the first call of this listener, because
                // coverLoaded stays true afterwards.
                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {
                    Log.d(TAG, "onEventPrinterLoaded");
                    if (eventPrinter != null) {
                        form = eventPrinter.isForm();
                        //reload view form
                        if (fragment instanceof PrinterModeSelectorFragment) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((PrinterModeSelectorFragment) fragment).updateForm();
                                }
                            });
                        }
                    }

                    if (!coverLoaded) {
                        String coverSrc = printerHelperModel.get().getEventPrinter().getPrinterBackground(event, KioskActivity.this);
                        Picasso.with(KioskActivity.this).load(coverSrc).into(cover);
                        coverLoaded = true;
                    }
                }
            };
        }

        if (onPreCacheUpdateListener == null) {
            // A successful pre-cache shows the number of records, and in a serial run it moves on
            // to choosing the list and range. Cancel and failure both end the serial run.
            onPreCacheUpdateListener = new PreCacheHelper.OnPreCacheUpdateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCancel() {
                    serialPrinting = false;
                }

                @Override
                public void onSuccess(int total) {
                    SnackbarHelper.success(
                            coordinatorLayout,
                            String.format(getString(R.string.snackbar_text_pre_cache_finished), total)
                    );

                    if (serialPrinting) {
                        menuSerialPrintingSelectors();
                    }
                }

                @Override
                public void onFailure() {
                    SnackbarHelper.error(
                            coordinatorLayout,
                            R.string.snackbar_text_pre_cache_failed
                    );

                    serialPrinting = false;
                }
            };
        }

        // Created once. onPause unregisters it.
        if (networkStateMonitor == null) {
            networkStateMonitor = new NetworkStateMonitor(this);
        }
    }

    /**
     * The bundle given to new form and search fragments: the event ID plus the totenForm and
     * fullscreen flags.
     */
    private Bundle setupFormBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", event.getEventID());
        bundle.putBoolean("totenForm", true);
        bundle.putBoolean("fullscreen", true);

        return bundle;
    }

    /**
     * One progress dialog is reused for every message. If it is already showing, it is closed
     * before the text changes and shown again. An exception from show() is swallowed, so a failed
     * show does not break the caller.
     */
    public void createProgressDialog(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(KioskActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(text);

        try {
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Safe to call when no dialog exists or none is showing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Holds the printer helper in a static field, so every instance of this model and every
     * activity shares the same helper. That is why onCreate can find an existing helper after
     * recreation and skip reconnecting.
     */
    public static class PrinterHelperModel extends ViewModel {
        private static PrinterHelper printerHelper;

        public PrinterHelper get() {
            return printerHelper;
        }

        public void set(PrinterHelper p) {
            printerHelper = p;
        }
    }

    /**
     * Base class for the kiosk screens. It refreshes the host KioskActivity at three lifecycle
     * points, so subclasses can use activity from onCreate onward. It fails with a
     * ClassCastException if the host is any other activity.
     */
    public abstract static class PrinterFragment extends Fragment implements BackPressedListener {
        protected KioskActivity activity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (KioskActivity) getActivity();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            activity = (KioskActivity) getActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            activity = (KioskActivity) getActivity();
            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Posted by doConnectPrinter and handled on a background thread by connectPrinter.
     */
    public static class EventConnectPrinter {
        public EventConnectPrinter() {
        }
    }

    /**
     * Carries the person to print() on a background thread. printBadge posts it at once;
     * serialPrintingLoopNext posts it with a delay.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }
    }

    /**
     * Builds a one-off label from the title, subtitle, extra and QR text fields. LabelBuilder
     * draws a view from them and renders it to a file, which the helper prints. If no file is
     * produced, nothing is printed.
     */
    private void showCustomPrintDialog() {
        View dialogView = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_build_custom_label, null);

        final EditText editTitle = dialogView.findViewById(R.id.edit_title);
        final EditText editSubtitle = dialogView.findViewById(R.id.edit_subtitle);
        final EditText editExtra = dialogView.findViewById(R.id.edit_extra);
        final EditText editQrCode = dialogView.findViewById(R.id.edit_qrcode);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                .setTitle(R.string.printer_dialog_custom_label_title)
                .setView(dialogView)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LabelBuilder labelBuilder = printerHelperModel.get().getLabelBuilder();

                        LabelBuilder.ViewData viewData = new LabelBuilder.ViewData();
                        viewData.title = editTitle.getText().toString();
                        viewData.subtitle = editSubtitle.getText().toString();
                        viewData.extra = editExtra.getText().toString();
                        viewData.qrcode = editQrCode.getText().toString();

                        File file = labelBuilder.buildFromView(KioskActivity.this, labelBuilder.buildView(KioskActivity.this, viewData));

                        if (file != null) {
                            printerHelperModel.get().print(file);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create();

        alertDialog.show();
    }

    /**
     * Asks for confirmation before calling doPreCacheData. Progress and the result come back
     * through onPreCacheUpdateListener.
     */
    private void menuPreCacheData(){
        new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                .setTitle(R.string.pre_cache)
                .setMessage(R.string.pre_cache_confirm)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
                .create().show();

    }

    /**
     * A generic one-method callback. onCallback is package-private, so only classes in this
     * package can implement it.
     */
    public abstract static class Callback<T> {
        abstract void onCallback(T value);
    }

    /**
     * State for serial printing. listID -1 means all participants. listPeopleId holds the members
     * of the chosen list. listStart and listEnd keep the range while list members are being
     * fetched. listNamesList and listIDsList are parallel lists: the name at index i belongs to
     * the ID at index i.
     */
    private int listID = -1;
    private List<Integer> listPeopleId = new ArrayList<>();
    private int listStart = 0;
    private int listEnd = 0;
    private List<String> listNamesList = new ArrayList<>();
    private List<Integer> listIDsList = new ArrayList<>();

    /**
     * Requests the event's lists. onLoadLists continues the flow.
     */
    private void menuSerialPrinting() {
        EventBus.getDefault().post(new EventService.LoadLists(user.getTokenID(), event));
    }

    /**
     * Adds every list that has a non-empty name to the parallel name and ID lists, then asks
     * whether to pre-cache first. Yes turns on serialPrinting and starts the pre-cache, whose
     * onSuccess opens the selectors. The other button opens the selectors at once, using whatever
     * is already stored locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLists(EventService.ListsEvent evt) {
        if (evt.response.body() != null) {
            for (JsonResponse l : evt.response.body()) {
                if (l.self.get("name").getAsString() != null && !l.self.get("name").getAsString().isEmpty()) {
                    listNamesList.add(l.self.get("name").getAsString());
                    listIDsList.add(l.self.get("listID").getAsInt());
                }
            }
        }

        new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                .setTitle(R.string.dialog_serial_printing_title)
                .setMessage(R.string.dialog_serial_printing_message)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        serialPrinting = true;
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.dialog_serial_printing_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        menuSerialPrintingSelectors();
                    }
                })
                .create().show();
    }

    /**
     * Inserts "All participants" with ID -1 at index 0 of both lists and empties listPeopleId. The
     * spinner maps the chosen name back to its ID: with names ["All participants", "VIP"] and IDs
     * [-1, 7], picking "VIP" sets listID to 7. A start or end that is not a number makes parseInt
     * throw, and the run quietly does not start. Cancelling ends serial mode.
     */
    private void menuSerialPrintingSelectors() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_serial_printing, null, false);

        listNamesList.add(0, "All participants");
        listIDsList.add(0, -1);

        Spinner listSelector = view.findViewById(R.id.listSelector);
        final EditText editStart = view.findViewById(R.id.edit_start);
        final EditText editEnd = view.findViewById(R.id.edit_end);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(KioskActivity.this, android.R.layout.simple_spinner_item,
                listNamesList);
        listPeopleId = new ArrayList<>();

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        listSelector.setAdapter(adapter);

        listSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                listID = listIDsList.get(listNamesList.indexOf(adapter.getItem(i)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                .setTitle(R.string.dialog_serial_printing_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            doSerialPrinting(Integer.parseInt(editStart.getText().toString()), Integer.parseInt(editEnd.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        serialPrinting = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        serialPrinting = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Replaces any earlier progress dialog with a horizontal one that starts at 0. Its Cancel
     * button only clears serialPrinting, so the loop stops at the next onPrintEnd.
     */
    private void initSerialPrintingDialog() {
        if (serialPrintingDialog != null) {
            serialPrintingDialog.dismiss();
        }

        serialPrintingDialog = new ProgressDialog(this);
        serialPrintingDialog.setTitle(getString(R.string.dialog_serial_printing_title));
        serialPrintingDialog.setMessage("");

        serialPrintingDialog.setIndeterminate(false);
        serialPrintingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        serialPrintingDialog.setProgress(0);
        serialPrintingDialog.setCanceledOnTouchOutside(false);
        serialPrintingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                serialPrinting = false;
            }
        });
        serialPrintingDialog.show();
        serialPrintingDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
    }

    /**
     * Works in two phases. When a list is chosen but its members have not been loaded, the range
     * is kept and the members are requested; onGetPeopleAtList then calls this method again.
     * Otherwise the range is 1-based and inclusive: start 11, end 20 gives offset 10 and limit 10,
     * which is rows 11 to 20 ordered by name. If the query fails, the iterator stays null and the
     * run ends.
     */
    private void doSerialPrinting(int start, int end) {
        if (listID != -1 && listPeopleId.size() == 0) {
            listStart = start;
            listEnd = end;
            EventBus.getDefault().post(new PersonService.GetPeopleAtList(user, listID));

        } else {
            int offset = start - 1;// count from 1, not from 0;
            serialPrinting = true;

            initSerialPrintingDialog();

            // The progress maximum equals the number of people asked for. The loop adds 1 for each
            // person it queues.
            serialPrintingDialog.setMax(end - offset);
            serialPrintingDialog.setProgress(0);

            try {
                Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this).getPersonDao();
                if (listID == -1) {
                    serialPrintingIt = personDao.queryBuilder().limit(end - offset).offset(offset).orderBy("name", true).iterator();

                } else {
                    // Restricts the same range to the IDs of the chosen list's members.
                    serialPrintingIt = personDao.queryBuilder().limit(end - offset).offset(offset).orderBy("name", true).where().in("personID", listPeopleId).iterator();
                }
            } catch (SQLException e) {
            }

            if (serialPrintingIt != null) {
                serialPrintingLoopNext();
            } else {
                if (serialPrintingDialog != null) {
                    serialPrintingDialog.dismiss();
                }
                serialPrinting = false;
            }
        }
    }

    /**
     * Keeps only people whose "enrolled" value is not 0. An empty result shows a toast. Otherwise
     * doSerialPrinting runs again with the stored range, and this time takes the printing branch
     * because the member list is no longer empty. A null body reports a network error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPeopleAtList(PersonService.PeopleAtListEvent ev) {
        if (ev.response.body() != null) {
            for (JsonResponse p : ev.response.body()) {
                if (p.self.get("enrolled").getAsInt() != 0) {
                    listPeopleId.add(p.self.get("personID").getAsInt());
                }
            }
            if (listPeopleId.size() == 0) {
                ToastHelper.make(R.string.toastListEmpty, this);
            } else {
                doSerialPrinting(listStart, listEnd);
            }
        } else {
            ToastHelper.make(R.string.toastNetworkError, this);
        }
    }

    /**
     * Queues the next person's print 2,000 ms later and advances the progress by one. onPrintEnd
     * calls this again, so prints follow one another. The run ends, and the dialog closes, once
     * the flag is cleared or the iterator runs out.
     */
    private void serialPrintingLoopNext() {
        if (serialPrinting && serialPrintingIt != null && serialPrintingIt.hasNext()) {
            Person person = serialPrintingIt.next();
            EventBusHelper.postDelayed(EventBus.getDefault(), new EventPrintPerson(person), 2000);
            serialPrintingDialog.setMessage(String.format(getString(R.string.dialog_serial_print_preparing), person.getName()));
            serialPrintingDialog.setProgress(serialPrintingDialog.getProgress() + 1);
        } else {
            serialPrinting = false;
            if (serialPrintingDialog != null) {
                serialPrintingDialog.dismiss();
            }
        }
    }

    /**
     * Read from the launching intent. When true, finishing a job or pressing back clears the
     * current event and closes the activity.
     */
    public boolean multiEvent = false;

    /**
     * An open settings menu is closed first. Otherwise the current fragment handles the press
     * first. If it returns true, the press is ignored when lockBackButton is set or the screen is
     * not the mode selector. When it returns false, or there is no fragment, default back handling
     * runs, and in multiEvent mode the event is cleared and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (showMenuSettings) {
            clickShowMenuSettings();
        } else {
            if (fragment != null) {
                boolean isRoot = fragment instanceof PrinterModeSelectorFragment;
                boolean intercept = fragment.onBackPressed();
                if (intercept) {
                    if (lockBackButton) {
                        return;
                    } else if (!isRoot) {
                        return;
                    }
                    super.onBackPressed();
                    if (multiEvent) {
                        globalContents.setCurrentEvent(null);
                        finish();
                    }
                }
            }

            super.onBackPressed();
            if (multiEvent) {
                globalContents.setCurrentEvent(null);
                finish();
            }
        }
    }

    /**
     * Uses the application context so the request does not hold on to this activity.
     */
    private void loadPlaceholders() {
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(getApplicationContext(), user.getTokenID(), event.getEventID()));
    }

    /**
     * Builds a new map from each item's "type" and "value". When a type appears twice, the later
     * value wins. A null body keeps the previous map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent ev) {
        if (ev.response.body() != null) {
            List<JsonResponse> list = ev.response.body();
            placeholders = new HashMap<>();
            for (JsonResponse json : list) {
                JsonObject obj = json.self.getAsJsonObject();
                placeholders.put(obj.get("type").getAsString(), obj.get("value").getAsString());
            }
        }
    }

    @Override
    public void onNetworkStateChange(boolean up) {
        // Shows the offline banner while the network is down and hides it once it is back.
        if (offlineMode != null) {
            if (!up) {
                offlineMode.setVisibility(View.VISIBLE);
            } else {
                offlineMode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives NetworkStateMonitor this activity as its context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Returns the placeholder text for key, or ifNotFound if the map is not loaded or has no such
     * key. With {"title": "Welcome"}, getTextForKey("title", "Hi") gives "Welcome" and
     * getTextForKey("footer", "Hi") gives "Hi".
     */
    public String getTextForKey(String key, String ifNotFound) {
        return (placeholders != null && placeholders.containsKey(key) ? placeholders.get(key) : ifNotFound);
    }

    public PrinterHelper getPrinterHelper() {
        return printerHelperModel.get();
    }

    /**
     * With SINGLE_TOP, NFC tags arrive here. setIntent makes getIntent return the newest intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        resolveIntent(intent);
    }

    /**
     * Passes the intent on only when the NFC sync screen is current; on any other screen the tag
     * is ignored.
     */
    private void resolveIntent(Intent intent) {
        // Hand NFC intents over to the sync fragment when it is shown
        if (fragment instanceof PrinterSyncNfcFragment) {
            setIntent(intent);
            ((PrinterSyncNfcFragment) fragment).resolveIntent(intent);
        }
    }

    /**
     * Posted with TIME_GO_BACK_MAIN_MENU as the return-to-menu timer and cancelled through
     * removeCallbacks.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Created in onCreate before any screen is loaded.
     */
    private Handler handler;
    private TextView txtMenuCloseSettings;
    /**
     * True while the settings fragment is open. onBackPressed and clickShowMenuSettings check it
     * to close settings.
     */
    private boolean showMenuSettings;

    // Toggles the settings menu, asking for the company code before opening it
    public void clickShowMenuSettings() {
        // When settings are open, this restarts the return-to-menu timer (except on the mode
        // selector or a locked screen), pops settings off the back stack, swaps the header buttons
        // back and refreshes the camera switch. When settings are closed, it asks for the company
        // code. Both OK and Enter lead to checkCode, but Enter on blank input is consumed without
        // a check.
        FragmentManager fm = getSupportFragmentManager();
        if (showMenuSettings) {


            if (!(fragment instanceof PrinterModeSelectorFragment) && !lockScreen) {
                handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
            }

            fm.popBackStack();

            txtMenuCloseSettings.setVisibility(View.GONE);
            imgMenuSettings.setVisibility(View.VISIBLE);

            showMenuSettings = false;
            if (fragment != null) {
                if (fragment instanceof PrinterCameraFragment) {
                    ((PrinterCameraFragment) fragment).refreshCameraSwitch();
                }
            }
        } else if (!clickShowMenuSettingsLoading) {
            // Makes sure only one code prompt is open at a time. Dismissing the prompt clears the
            // flag again.
            clickShowMenuSettingsLoading = true;
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu_password, null);
            final EditText inputCompanyID = view.findViewById(R.id.inputCompanyID);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    checkCode(inputCompanyID.getText().toString(), null);
                }
            });
            builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMenuSettings = false;
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    clickShowMenuSettingsLoading = false;
                }
            });

            dialog.show();

            inputCompanyID.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (inputCompanyID.getText().toString().trim().length() > 0) {
                            checkCode(inputCompanyID.getText().toString(), dialog);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Set while the code prompt is open, so repeated taps do not stack prompts.
     */
    private boolean clickShowMenuSettingsLoading = false;

}
