/*
 * Runs a camera QR scanner, with an optional NFC tag reader, that turns a scanned code or tag into
 * a Person and then acts by the scan type given in the launching intent. The types are sponsor
 * lead capture, check-in or check-out at the event or at one lecture, QR sign-in, or just
 * returning the code to the caller. Scans reach handleResult through the QrCodeScannerHelper
 * listener built in onResume, and tags reach verifyNFC through onNewIntent. People not found
 * locally are fetched by posting requests on the default EventBus, and the replies arrive in the
 * @Subscribe methods. The shared checkedIn array decides whether a check-in may go ahead, and each
 * result dialog resumes the camera when it closes.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PersonActivityLoader;
import com.dalmeria.inevent.helper.PreCacheHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity whose behaviour depends on the TYPE held in the type field. It implements
 * ActionPermission so that PermissionsManager can reach the manager used for the camera permission
 * request.
 */
public class ScannerActivity extends ToolbarActivity implements ActionPermission {
    /**
     * Request code under which the camera permission callbacks are registered and checked in
     * onResume. Results come back through onRequestPermissionsResult.
     */
    public static final int QRCODE_REQ_CODE = 0;

    public static final String TAG = "ScannerActivity";

    private final PermissionsManager permissionsManager = new PermissionsManager();

    public QrCodeScannerHelper qrCodeScannerHelper;
    private ZBarScannerView mScannerView;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private NdefMessage mNdefPushMessage;
    private GlobalContents globalContents;
    /**
     * scannedQrCode holds the code from the last scan, cut at the first underscore.
     * lastScannedQrCode remembers the last code sent as a sponsor lead, so an immediate repeat
     * scan of the same code is skipped.
     */
    private String scannedQrCode, lastScannedQrCode;
    /**
     * eventID comes from the intent extra or from saved state, defaults to 0, and is written back
     * in onSaveInstanceState.
     */
    private int eventID, lastSource = -1;
    private Person user;
    private Event event;
    private Tool tool;
    private Lecture lecture;
    /**
     * IDs of people counted as present. The list comes from the server's "ids" array in stats and
     * check-in replies, and is changed locally on event check-in and check-out. Null means nothing
     * is known yet, and isCheckInAllowed then lets every check-in through.
     */
    private JsonArray checkedIn;
    private PreCacheHelper preCacheHelper;
    private ProgressDialog progressDialog;
    private QrCodeScannerHelper.ScannerListener mScannerListener;
    private Handler handler;
    private PersonActivityLoader personActivityLoader;

    /**
     * nfcEnabled switches reading from the camera to NFC. lock makes the back button do nothing in
     * the check-in/out modes. startWithRearCamera picks the camera each time the scanner helper is
     * rebuilt. All three are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean nfcEnabled = false, startWithRearCamera = false, lock = false;
    /**
     * GENERIC until onCreate reads the real type from the extras or from saved state.
     */
    private QrCodeScannerHelper.TYPE type = QrCodeScannerHelper.TYPE.GENERIC;
    /**
     * Confirmation dialog kept while an unenrolled person's lecture record is fetched.
     * onGotPersonActivity shows it when the tool keeps an access log.
     */
    private AlertDialog tempAlertDialog = null;

    /**
     * Sign-in needs both the person refresh and the event load to succeed. The first success only
     * sets signInSuccess, and the second one completes sign-in. signInFailed makes the failure
     * path run at most once, even when both requests fail.
     */
    private boolean signInSuccess = false;
    private boolean signInFailed = false;
    /**
     * Event returned by the sign-in event load. It is saved locally and its ID and filled flag are
     * passed to EventEnrollmentActivity.
     */
    private Event signInEvent = null;

    @Override
    public void onBackPressed() {
        // Badge-print mode ignores the back button entirely.
        if(type == QrCodeScannerHelper.TYPE.BADGE_PRINT){
            return;
        }

        if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            // With the lock menu item checked, back does nothing in the four check-in/out modes.
            // Unlocked, these modes close without the slide transition used by the other modes
            // below.
            if(lock) return;
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item reports itself as handled. The other branches do their work but still
        // return false.
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        }
        else if (item.getItemId() == R.id.action_lock_screen) {
            // The checked state is flipped here and copied into lock, which then makes
            // onBackPressed ignore back in the check-in/out modes.
            item.setChecked(!item.isChecked());
            lock = item.isChecked();
        }
        else if (item.getItemId() == R.id.action_switch && !nfcEnabled) {
            qrCodeScannerHelper.toggleCamera();
            startWithRearCamera = qrCodeScannerHelper.getCameraType() == Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        else if (item.getItemId() == R.id.action_nfc){
            item.setChecked(!item.isChecked());
            nfcEnabled = item.isChecked();
            if (nfcEnabled){
                // The adapter is fetched again here. If the device has none or NFC is switched
                // off, a toast asks the user to enable it, but NFC mode is still turned on and the
                // camera stopped.
                if ((mNfcAdapter = NfcAdapter.getDefaultAdapter(this)) == null
                        || !mNfcAdapter.isEnabled()){
                    ToastHelper.make(getString(R.string.please_enable_nfc), this);
                }
            }
            refreshNfcLayout();
        } else if (item.getItemId() == R.id.manualCheckIn) {
            // Manual check-in opens PresenceActivity with a title and a PresenceFor target that
            // match the current mode, and then closes this scanner.
            Intent presence = new Intent(this, PresenceActivity.class);
            if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {
                    // lecture is set in onCreate for the lecture modes, which finish early when
                    // the lecture cannot be loaded, and the menu shows this item only in
                    // check-in/out modes.
                    presence.putExtra("presenceTitle", String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
                } else {
                    presence.putExtra("presenceTitle", String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
                }
                presence.putExtra("presenceFor", PresenceFor.LECTURE);
            } else if(type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
                if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {
                    // PresenceActivity reads the title as a string, like the lecture titles above.
                    presence.putExtra("presenceTitle", getString(R.string.title_check_in_at_event));
                } else {
                    presence.putExtra("presenceTitle", getString(R.string.title_check_out_at_event));
                }
                presence.putExtra("presenceFor", PresenceFor.EVENT);
            }
            startActivity(presence);
            finish();
            GlobalContents.slideTransitionBegin(this);
        }
        return handled;
    }

    /**
     * Toggles between the two ways of reading. NFC mode stops the camera and shows the NFC layout,
     * and camera mode restarts the camera and hides that layout.
     */
    private void refreshNfcLayout(){
        if (nfcEnabled){
            mScannerView.stopCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.VISIBLE);
        }
        else{
            mScannerView.startCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);
        Log.d(TAG, "onCreate");

        // The adapter is null on devices without NFC. onResume and onPause check for that before
        // using it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Pending intent that relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP.
        // Foreground dispatch then delivers discovered tags to onNewIntent of the running instance
        // instead of creating a new one.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        // NDEF message offered by foreground push while this activity is resumed. It holds one
        // English text record.
        mNdefPushMessage = new NdefMessage(new NdefRecord[]{
                NfcHelper.newTextRecord("Message from NFC Reader :-)",
                        Locale.ENGLISH, true) });

        // The signed-in user and current event are read once here. The service requests below and
        // in the handlers all use them for the token and event ID.
        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        if(type != QrCodeScannerHelper.TYPE.BADGE_PRINT){
            startWithRearCamera = true;
        }
        // Saved state wins over the intent, so after a rotation the lock, NFC and camera choices
        // made in the menu are kept.
        if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            lock = savedInstanceState.getBoolean("lock", false);
            nfcEnabled = savedInstanceState.getBoolean("nfcEnabled", false);
            startWithRearCamera = savedInstanceState.getBoolean("startWithRearCamera", false);
        } else {
            eventID = getIntent().getIntExtra("eventID", 0);
        }

        // Subscribes this activity to the bus for its @Subscribe handlers. Registration is
        // repeated in onResume and undone in onPause.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Below Jelly Bean the fullscreen window flag hides the status bar. Newer versions hide
        // both the navigation and status bars through system UI flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        int lectureID;
        // lectureID defaults to -1, which the lecture modes treat as missing. A stored value that
        // cannot be cast to TYPE falls back to GENERIC.
        if(savedInstanceState != null) {
            lectureID = savedInstanceState.getInt("lectureID", -1);
            try {
                type = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("type");
            } catch (Exception e) {
                type = QrCodeScannerHelper.TYPE.GENERIC;
            }
        } else {
            // On a fresh start, the lecture ID and the type come from the launching intent's
            // extras.
            lectureID = getIntent().getExtras().getInt("lectureID", -1);
            try {
                type = (QrCodeScannerHelper.TYPE) getIntent().getExtras().getSerializable("type");
            } catch (Exception e) {
                type = QrCodeScannerHelper.TYPE.GENERIC;
            }
        }

        getSupportActionBar().setTitle(R.string.scanner);

        // Pre-caching attendee data is offered in every mode other than generic, sponsor and
        // sign-in. The helper reports back through the snackbars in this listener.
        if (type != QrCodeScannerHelper.TYPE.GENERIC && type != QrCodeScannerHelper.TYPE.SPONSOR && type != QrCodeScannerHelper.TYPE.LOGIN) {
            preCacheHelper = new PreCacheHelper(this, new PreCacheHelper.OnPreCacheUpdateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onSuccess(int n) {
                    // n is the count that PreCacheHelper passes on success. It is formatted into
                    // the snackbar text.
                    SnackbarHelper.success(coordinatorLayout, String.format(getString(R.string.snackbar_text_pre_cache_finished), n));
                }

                @Override
                public void onFailure() {
                    SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_pre_cache_failed);
                }
            }, event, user);

            // In the lecture modes the throttle key gets the lecture ID appended, so each lecture
            // has its own 30-minute window. For example, lecture 42 uses
            // "networking/people-pre-cache/42". 1800000 ms is 30 × 60 × 1000.
            String extra = "";
            if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                extra = "/" + lectureID;
            }

            // Ask at most every 30 minutes
            if(UpdateManager.shouldUpdate("networking/people-pre-cache" + extra, this, 1800000L)){
                new AlertDialog.Builder(this)
                    .setTitle(R.string.pre_cache)
                    .setMessage(R.string.pre_cache_confirm)
                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // In the lecture modes, accepting also posts a person lookup for the
                            // lecture held in GlobalContents, as long as a lecture and a signed-in
                            // user are both present.
                            preCacheHelper.doPreCacheData();
                            if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                                GlobalContents globalContents = GlobalContents.getGlobalContents(ScannerActivity.this);
                                Lecture lecture = globalContents.getCurrentLecture();
                                Person person = globalContents.getAuthenticatedUser();
                                if (lecture != null && person != null) {
                                    EventBus.getDefault().post(new LectureService.LoadActivityPersonFindEvent(person.getTokenID(), lecture.getActivityID(), "all", "", "", 5000, 0));
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.buttonNo, null)
                    .create().show();
            }
        }

        // Badge print gets no up arrow, which matches onBackPressed ignoring back in that mode.
        if (type != QrCodeScannerHelper.TYPE.BADGE_PRINT) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The lecture modes need a lecture that exists in the local database. A missing ID, a
        // query error or a missing row each show the same toast and finish before the title and
        // stats are set up.
        if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            if(lectureID == -1) {
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            try {
                lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
            } catch (SQLException e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            if(lecture == null) {
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            // Asks for this lecture's check-in stats. The reply fills checkedIn in
            // onCheckInOutStatsLoaded.
            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID(), lectureID));
        }

        if(type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {
            getSupportActionBar().setTitle(R.string.title_check_in_at_event);

            // Event-level stats have no lecture ID. Their reply fills checkedIn the same way.
            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID()));
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            getSupportActionBar().setTitle(R.string.title_check_out_at_event);

            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID()));
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
        } else if (type == QrCodeScannerHelper.TYPE.LOGIN){
            getSupportActionBar().setTitle(R.string.SignIn);
        }
        // 112 is the default result code. onQrCodeVerified uses the same code when it returns a
        // scanned code.
        setResult(112);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // lectureID is written only when a lecture is loaded. Otherwise onCreate reads -1 on
        // restore, and the lecture modes then finish.
        super.onSaveInstanceState(outState);
        outState.putBoolean("startWithRearCamera", startWithRearCamera);
        outState.putBoolean("lock", lock);
        outState.putBoolean("nfcEnabled", nfcEnabled);
        outState.putSerializable("type", type);
        outState.putInt("eventID", eventID);
        if(lecture != null) {
            outState.putInt("lectureID", lecture.getActivityID());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Globals and the tool are reloaded every time the activity returns. The scanner helper is
        // also rebuilt with a fresh listener and the current camera choice.
        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);
        configureQrCodeScannerHelper();
        if(mNfcAdapter != null) {
            // Foreground dispatch with null filters and tech lists sends every discovered tag to
            // this activity while it is resumed.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }

        PermissionsManager manager = getPermissionManager();
        PermissionCallbacks callbacks = manager.getPermissionCallbacks(QRCODE_REQ_CODE);
        String[] perms = new String[]{Manifest.permission.CAMERA};
        // Callbacks are registered only once per manager. On later resumes the existing ones are
        // reused and only the permission check runs again.
        if (callbacks==null) {
            manager.registerPermissionCallbacks(QRCODE_REQ_CODE, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsAlreadyGranted");
                    // Once permission is granted, the camera starts in camera mode. In NFC mode
                    // refreshNfcLayout runs instead, which stops the camera and shows the NFC
                    // layout.
                    if(nfcEnabled){
                        refreshNfcLayout();
                    }
                    else {
                        qrCodeScannerHelper.startCamera();
                    }
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsGranted");
                    if(nfcEnabled){
                        refreshNfcLayout();
                    }
                    else {
                        qrCodeScannerHelper.startCamera();
                    }
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // Without camera permission the scanner ends with result code 1112.
                    setResult(1112);
                    finish();
                }
            });
        }
        manager.doCheckForPermissions(this, QRCODE_REQ_CODE,  R.string.access_storage_take_picture_rationale, perms);

        // The lead qualify panel is hidden on every resume. updateLeadQualify shows it again after
        // a sponsor scan.
        View layoutLeadQualify = findViewById(R.id.layoutLeadQualify);
        if (layoutLeadQualify != null) {
            layoutLeadQualify.setVisibility(View.GONE);
        }

        EventBusHelper.register(EventBus.getDefault(), this);
        // A new PersonActivityLoader is made on every resume and registered on the bus. onPause
        // unregisters it.
        personActivityLoader = new PersonActivityLoader(this);
        personActivityLoader.registerBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Camera, bus registration and NFC dispatch are all released while paused. Bus events
        // posted during the pause are therefore not delivered to these handlers.
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if(mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }
        if(personActivityLoader != null) {
            personActivityLoader.unregisterBus();
        }
    }

    /**
     * Only the three NFC discovery actions are handled, and any other intent is ignored. The tag
     * ID, as converted by NfcHelper.getId, is matched against people's nfc values.
     */
    private void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){

            Tag tag = intent.getParcelableExtra(
                    NfcAdapter.EXTRA_TAG);
            verifyNFC(NfcHelper.getId(tag));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the newest intent, which is the one that
        // carries the tag.
        setIntent(intent);
        resolveIntent(intent);
    }

    /**
     * Entry point for every camera scan, called from the scanner listener. Sign-in codes go to
     * processSignInWithQrCode, and all other codes are verified by the helper for the current
     * type.
     */
    public void handleResult(String result) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            // A sign-in code is "personID_tokenID_eventID"; any other form carries none of them.
            String[] signIn = result.split("_");
            // A code with fewer or more than three parts becomes three nulls, which
            // processSignInWithQrCode rejects with a toast.
            if (signIn.length != 3) signIn = new String[3];
            processSignInWithQrCode(signIn[0], signIn[1], signIn[2]);
            return;
        }
        // In the other modes, a code with an underscore counts as pre-generated and only its first
        // part is verified. For example, "ABC123_7" is checked as "ABC123", while "ABC123" is used
        // whole.
        String[] resultSet = result.split("_");
        boolean qrCodePreGenerated = resultSet.length > 1;
        if (qrCodePreGenerated) {
            scannedQrCode = resultSet[0];
        } else {
            scannedQrCode = result;
        }
        // The verification result comes back through the listener built in
        // configureQrCodeScannerHelper: a local match, a need for the API, or a failure.
        qrCodeScannerHelper.verifyQrCode(type, scannedQrCode);
    }

    /**
     * Modes that act on a person go on to handlePerson. Every other mode returns the person's QR
     * code as the "code" extra with result 112 and closes, and a null person returns a null code.
     */
    private void onQrCodeVerified(@Nullable Person person) {
        switch (type) {
            case SPONSOR:
            case CHECK_IN_ACTIVITY:
            case CHECK_OUT_ACTIVITY:
            case CHECK_IN_EVENT:
            case CHECK_OUT_EVENT:
                handlePerson(person);
                break;
            default:
                String qrCode = person != null ? person.getQrCode() : null;
                Intent intent = new Intent();
                intent.putExtra("code", qrCode);
                setResult(112, intent);
                finish();
                break;
        }
    }

    /**
     * Finds the person whose nfc column equals the tag ID, taking the first match. A query error
     * counts as not found. If the DAO itself cannot be obtained, a toast is shown and the activity
     * finishes.
     */
    private void verifyNFC(String nfcId){
        Person person;
        Dao<Person, Integer> personDao;
        try {
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
        }
        catch (SQLException e){
            ToastHelper.make(R.string.snackbar_text_invalid_nfc, this);
            finish();
            return;
        }

        try{
            List<Person> people = personDao.queryForEq("nfc", nfcId);
            person = (people != null && people.size() > 0) ? people.get(0) : null;
        }
        catch (SQLException ignore){
            person = null;
        }

        // Get event person from API
        if (person == null && type != QrCodeScannerHelper.TYPE.SPONSOR) {
            loadPersonWithNfc(nfcId);
        }
        else {
            if (person == null) {
                person = new Person();
                person.setPersonID(0);
            }
            handlePerson(person);
        }
    }

    /**
     * Builds the text shown under the person's name. Guest names come first, under a singular
     * heading for one guest or a heading formatted with the count for more. For two guests that
     * means the count 2 and two "- name" lines. The ticket name follows when it is not blank. An
     * exception in either part, such as a null guest list, just leaves that part out, so the
     * result may be empty.
     */
    private String confirmationMessage (Person person){
        StringBuilder mensagem = new StringBuilder();
        List<Person> guestList = person.getGuests();

        try {
            if(guestList.size() == 1){
                mensagem.append("\n").append(getString(R.string.presence_extra)).append(":\n");
                mensagem.append("- " + guestList.get(0).getName());
            }
            else if(guestList.size() > 1){
                mensagem.append("\n").append(String.format(getString(R.string.presence_extras), guestList.size())).append(":\n");
                for (Person p : guestList){
                    mensagem.append("- " + p.getName()).append("\n");
                }
            }
        } catch (Exception e) {
        }

        try {
            if(person.getTicketName() != null && !person.getTicketName().trim().isEmpty()) {
                mensagem.append("\n").append(getString(R.string.scanTicketTitle)).append(":\n");
                mensagem.append(person.getTicketName());
            }
        } catch (Exception e) {
        }

        return mensagem.toString();
    }

    /**
     * Builds a confirmation dialog with the person's name and extras but does not show it. The
     * mode handler decides whether and when to show it. Sponsor mode shows only the name, and a
     * null person gets an empty title with no extras.
     */
    private void handlePerson(Person person){
        View personDialog = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);
        TextView titleText = (TextView) personDialog.findViewById(R.id.confirmationTitle);
        TextView confirmationExtra = (TextView) personDialog.findViewById(R.id.confirmationExtra);
        if (person != null) {
            titleText.setText(person.getName());
            if (type != QrCodeScannerHelper.TYPE.SPONSOR) {
                String confirmationMessage = confirmationMessage(person);
                if (confirmationMessage.toString().trim().isEmpty()){
                    confirmationExtra.setVisibility(View.GONE);
                }
                else {
                    confirmationExtra.setText(confirmationMessage.toString().trim());
                    confirmationExtra.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            confirmationExtra.setVisibility(View.GONE);
        }
        // The dialog cannot be cancelled by back or an outside touch. It closes through its button
        // or through the auto-dismiss timer.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(personDialog)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            handleForSponsor(person, scannedQrCode, alertDialog);
        }
        else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {
            // Check-in at the event or a lecture first consults checkedIn. Someone already listed
            // gets the already-present dialog instead, unless the tool keeps an access log, in
            // which case repeated entries go through.
            if(!isCheckInAllowed(person) && !tool.isAccessLog()) {
                displayAlreadyPresentDialog();
            } else {
                handleForCheckInEvent(person, alertDialog);
            }
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            handleForCheckOutEvent(person, alertDialog);
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {
            if(!isCheckInAllowed(person) && !tool.isAccessLog()) {
                displayAlreadyPresentDialog();
            } else {
                handleForCheckInActivity(person, alertDialog);
            }
        } else if(type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            handleForCheckOutActivity(person, alertDialog);
        }
    }

    /**
     * Without a person, the short 2500 ms delay always applies.
     */
    private void setAutoDismissForDialog(final AlertDialog alertDialog) {
        setAutoDismissForDialog(alertDialog, null);
    }

    /**
     * Resumes the camera when the dialog closes, and also schedules a forced dismiss and camera
     * resume after a delay. The delay is 7500 ms when the person has guests or a non-empty ticket
     * name, and 2500 ms otherwise. An exception while checking, such as a null guest list, falls
     * back to 2500 ms. With a null dialog only the timed camera resume happens.
     */
    private void setAutoDismissForDialog(final AlertDialog alertDialog, Person person){
        if(alertDialog != null) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(!nfcEnabled){
                        qrCodeScannerHelper.resumeCamera();
                    }
                }
            });
        }
        int delay;
        try {
            if(person != null && (person.getGuests().size() > 0 || !person.getTicketName().isEmpty())){
                delay = 7500;
            } else {
                delay = 2500;
            }
        } catch (Exception e) {
            delay = 2500;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dismiss is skipped if the dialog is already closed or the activity is
                // finishing. The camera is resumed in any case, so resumeCamera can run both from
                // the dismiss listener and from this timer.
                if(alertDialog != null && alertDialog.isShowing() && !isFinishing()){
                    alertDialog.dismiss();
                }
                if(!nfcEnabled){
                    qrCodeScannerHelper.resumeCamera();
                }
            }
        }, delay);
    }


    /**
     * Replaces any progress dialog that is showing with a new one. The reply handlers dismiss
     * whatever progressDialog refers to at that moment.
     */
    private void displayLoadingDialog(){
        if(this.progressDialog != null && this.progressDialog.isShowing()){
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.progress_please_wait));
        this.progressDialog.show();
    }

    /**
     * A repeat of the last lead code is skipped silently and the camera resumed. Otherwise the
     * lead is posted at once with rating 0 and empty notes, and the qualify panel lets the user
     * post it again with a rating and notes.
     */
    private void handleForSponsor(final Person person, final String qrCode, final AlertDialog alertDialog) {
        if (qrCode != null && qrCode.equals(lastScannedQrCode)){
            if(!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            return;
        }
        lastScannedQrCode = qrCode;
        EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(), event.getEventID(), qrCode, String.valueOf(Person.FAVORITE_SOURCE.scanner), Integer.valueOf(0), ""));
        updateLeadQualify(person, qrCode);

        setAutoDismissForDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * Posts the check-in with the current time in Unix seconds, that is, milliseconds divided by
     * 1000. With the access log on, the confirmation is shown at once and onCheckInCheckOut
     * ignores the reply. Without it, the person is added to checkedIn right away, so a quick
     * rescan is refused, and a progress dialog waits for the reply.
     */
    private void handleForCheckInEvent(Person person, AlertDialog alertDialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
        if(tool.isAccessLog()) {
            setAutoDismissForDialog(alertDialog, person);
            alertDialog.show();
        } else {
            if (checkedIn == null) {
                checkedIn = new JsonArray();
            }
            checkedIn.add(new JsonPrimitive(person.getPersonID()));
            displayLoadingDialog();
        }
    }

    /**
     * Check-out does not wait for the reply. The entry equal to the numeric primitive of the
     * person ID is removed from checkedIn, and the confirmation is shown at once with the
     * person-based delay.
     */
    private void handleForCheckOutEvent(Person person, AlertDialog alertDialog) {
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
        if (checkedIn == null) {
            checkedIn = new JsonArray();
        }
        checkedIn.remove(new JsonPrimitive(person.getPersonID()));
        setAutoDismissForDialog(alertDialog, person);
        alertDialog.show();
    }

    /**
     * Someone enrolled in the lecture in the local database is checked in directly. Otherwise the
     * person's lecture record is requested from the server and the confirmation dialog is kept in
     * tempAlertDialog. onGotPersonActivity then completes the check-in, or shows not-enrolled when
     * no record comes back. SQL errors are only logged.
     */
    private void handleForCheckInActivity(Person person, AlertDialog alertDialog) {
        try {
            List<Person> enrolled = Enrollment.loadEnrolledPersonFromBD(this, lecture.getActivityID(), PresenceFor.LECTURE, person);
            if(enrolled != null && !enrolled.isEmpty() && enrolled.get(0) != null) {
                EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
                if(tool.isAccessLog()) {
                    setAutoDismissForDialog(alertDialog, person);
                    alertDialog.show();
                } else {
                    displayLoadingDialog();
                }
            } else {
                // Missing user, lecture or person ends the method here, before any request is
                // posted.
                if(user == null || lecture == null || person == null){
                    return;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lecture, person));
                tempAlertDialog = alertDialog;
                displayLoadingDialog();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like lecture check-in, except that the confirmation is shown at once whatever the
     * enrollment lookup found. For someone not enrolled locally, the server lookup in
     * onGotPersonActivity posts the check-out.
     */
    private void handleForCheckOutActivity(Person person, AlertDialog alertDialog) {
        try {
            List<Person> enrolled = Enrollment.loadEnrolledPersonFromBD(this, lecture.getActivityID(), PresenceFor.LECTURE, person);
            if(enrolled != null && !enrolled.isEmpty() && enrolled.get(0) != null) {
                EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
            } else if(user != null && lecture != null && person != null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lecture, person));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        setAutoDismissForDialog(alertDialog, person);
        alertDialog.show();
    }

    /**
     * Reply to the ActivityPersonGet request. A missing or non-200 response shows a network toast.
     * A 200 with a person posts a check-out in CHECK_OUT_ACTIVITY mode and a check-in otherwise. A
     * 200 with an empty body means no record for the lecture and shows the not-enrolled dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPersonActivity(LectureService.GotPersonActivity ev) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(ev == null || ev.response == null || ev.response.code() != 200) {
            ToastHelper.make(getString(R.string.toastNetworkError), this);
        } else {
            Person person = ev.response.body();
            if(person != null){
                if(type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                    EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
                } else {
                    EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
                }
                // The kept dialog is shown here only with the access log on. Without it, the
                // check-in reply in onCheckInCheckOut shows the result dialog.
                if(tool.isAccessLog() && tempAlertDialog != null) {
                    setAutoDismissForDialog(tempAlertDialog, person);
                    tempAlertDialog.show();
                }
            } else {
                displayNotEnrolledDialog();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonActivityGetError(LectureService.PersonActivityGetError ev) {
        ToastHelper.make(getString(R.string.toastNetworkError), this);

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fills and shows the lead qualify panel after a sponsor scan. The notes and rating are
     * cleared each time. The Done button is bound to this scan's qrCode, posts an AddLeadEvent
     * with the rating bar's progress and the notes text, and hides the panel 150 ms later.
     */
    private void updateLeadQualify(Person person, final String qrCode) {
        final View layoutLeadQualify = findViewById(R.id.layoutLeadQualify);
        final Button btnDone = (Button) findViewById(R.id.btnDone);
        final TextView txtRateHeader = (TextView) findViewById(R.id.txtRateHeader);
        final TextView txtHeadline = (TextView) findViewById(R.id.txtHeadline);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        final EditText edtNotes = (EditText) findViewById(R.id.edtNotes);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalContents.dismissKeyboard(ScannerActivity.this);
                EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(),
                        event.getEventID(), qrCode,
                        String.valueOf(Person.FAVORITE_SOURCE.scanner), Integer.valueOf(ratingBar.getProgress()), edtNotes.getText().toString()));
                SnackbarHelper.success(v, R.string.dialog_scanner_collector_success);
                if (handler == null) {
                    handler = new Handler();
                }
                // The runnable runs twice. Its first run reposts itself through runOnUiThread and
                // sets the ui flag, and its second run hides the panel.
                handler.postDelayed(new Runnable() {

                    boolean ui = false;
                    @Override
                    public void run() {
                        if (!ui) {
                            ui = true;
                            runOnUiThread(this);
                        } else {
                            layoutLeadQualify.setVisibility(View.GONE);
                        }
                    }
                }, 150);

            }
        });

        edtNotes.setText("");
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            }
        });

        // Without a person, for example after a failed lookup in sponsor mode, an empty Person is
        // used, which has no name, so the offline title and message are shown.
        if (person == null) {
            person = new Person();
        }

        // A person with a name shows that name and the headline.
        if (person.getName() != null && !person.getName().equals("")) {
            txtRateHeader.setText(person.getName());
            txtHeadline.setText(person.getHeadline());
        }
        else {
            txtRateHeader.setText(R.string.lead_qualifier_offline_title);
            txtHeadline.setText(R.string.lead_qualifier_offline_message);
        }
        layoutLeadQualify.setVisibility(View.VISIBLE);
    }

    /**
     * Allows check-in when checkedIn is null or holds the ID in neither form. For example, person
     * 12 is refused whether checkedIn is ["12"] or [12], and allowed with [5].
     */
    private boolean isCheckInAllowed(Person person) {
        // The lookup checks both a string and a numeric primitive of the ID, since
        // handleForCheckInEvent adds a numeric primitive and the server "ids" array may hold
        // either form.
        return checkedIn == null || (!checkedIn.contains(new JsonPrimitive(String.valueOf(person.getPersonID())))
                && !checkedIn.contains(new JsonPrimitive(person.getPersonID())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError ev) {
        ToastHelper.make(getString(R.string.error_on_qualify_lead), this);
    }

    /**
     * Server reply to a check-in or check-out. With the access log on, the dialog was already
     * shown, so the reply is ignored. Otherwise the progress dialog closes, checkedIn is replaced
     * by the server's "ids" list when a JSON body is present, and the response code chooses the
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInCheckOut(CheckInOutService.CheckInOutSuccessEvent ev) {
        if(tool.isAccessLog()) return;
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(ev.jsonResponse != null) {
            checkedIn = ev.jsonResponse.self.get("ids").getAsJsonArray();
        }
        // With no response at all, the error snackbar shows and the camera resumes so scanning can
        // continue.
        if(ev.response == null) {
            SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
            if(!nfcEnabled)qrCodeScannerHelper.resumeCamera();
        } else {
            // Only the two check-in modes show a dialog here, and the check-out handlers have
            // already shown theirs. For lecture check-in, 403 means not enrolled, 406 already
            // present and 200 confirmed. For event check-in, 200 is confirmed and 406 shows the
            // not-present dialog. Any other code shows a network error and resumes the camera.
            switch (type) {
                case CHECK_IN_ACTIVITY:
                    if(ev.response.code() == 403) {
                        displayNotEnrolledDialog();
                    } else if(ev.response.code() == 406) {
                        displayAlreadyPresentDialog();
                    } else if(ev.response.code() == 200) {
                        displayConfirmedDialog(ev.personID);
                    } else {
                        SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
                        if(!nfcEnabled)qrCodeScannerHelper.resumeCamera();
                    }
                    break;
                case CHECK_IN_EVENT:
                    if(ev.response.code() == 200) {
                        displayConfirmedDialog(ev.personID);
                    } else if(ev.response.code() == 406) {
                        displayNotPresentDialog();
                    } else {
                        SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
                        if(!nfcEnabled)qrCodeScannerHelper.resumeCamera();
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInOutStatsLoaded(CheckInOutService.CheckInOutStatsEvent ev) {
        if(ev.jsonResponse != null) {
            try {
                checkedIn = ev.jsonResponse.self.get("ids").getAsJsonArray();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Posts a LoadEventPersonEvent by person ID behind a progress dialog that outside touches do
     * not close. The two methods below post the same request by nfc or qrCode value instead.
     * onLoadPerson or onLoadPersonError handles each reply.
     */
    private void loadPerson(int personID) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
    }

    /**
     * Used by verifyNFC when the tag is not in the local database.
     */
    private void loadPersonWithNfc(String nfcId) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "nfc", nfcId));
    }

    /**
     * Used when the scanner helper reports a string code that only the API can resolve.
     */
    private void loadPersonWithQrCode(String qrCode) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "qrCode", qrCode));
    }

    /**
     * Ignored in sign-in mode, where onTokenVerified handles the same PersonEvent type. A person
     * in the body is saved to the local database before the flow continues through
     * onQrCodeVerified. An empty body is treated as an invalid code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN) return;
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if (ev.response.body() == null){
            displayInvalidQRCodeDialog();
        }
        else {
            Person p = ev.response.body();
            p.saveToBD(this);
            onQrCodeVerified(p);
        }
    }

    /**
     * In sponsor mode, a failed lookup still records the lead through onQrCodeVerified(null),
     * which leads to the offline panel. Other modes show the invalid-code dialog and a network
     * snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if(type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
            return;
        }
        displayInvalidQRCodeDialog();

        if(type != QrCodeScannerHelper.TYPE.SPONSOR){
            SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
        }
    }

    /**
     * In NFC mode the message is replaced by person-not-found, since no QR code was read. This
     * dialog has no timer: it stays until dismissed, and dismissing it resumes the camera.
     */
    private void displayInvalidQRCodeDialog(){
        View invalidQrCodeDialog = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        if (nfcEnabled){
            TextView text = (TextView) invalidQrCodeDialog.findViewById(R.id.text);
            text.setText(getResources().getText(R.string.person_not_found));
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(invalidQrCodeDialog)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();
    }

    /**
     * The four result dialogs below share one shape. In sponsor mode they fall back to
     * onQrCodeVerified(null). Otherwise they show their layout, resume the camera on dismiss and
     * close by themselves after 2500 ms through setAutoDismissForDialog.
     */
    private void displayNotEnrolledDialog() {
        if(type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
            return;
        }

        View notEnrolledDialog = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_not_enrolled, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(notEnrolledDialog)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();

        setAutoDismissForDialog(alertDialog);
    }

    /**
     * Shown when an event check-in reply has code 406.
     */
    private void displayNotPresentDialog() {
        if(type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
            return;
        }

        View notEnrolledDialog = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_not_present, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(notEnrolledDialog)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();

        setAutoDismissForDialog(alertDialog);
    }

    /**
     * Shown for a lecture check-in reply with code 406, and in handlePerson before posting when
     * checkedIn already lists the person.
     */
    private void displayAlreadyPresentDialog() {
        if(type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
            return;
        }

        View alreadyIn = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_already_present, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(alreadyIn)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();

        setAutoDismissForDialog(alertDialog);
    }

    /**
     * Reads the person by ID from the local database for the name and extras. With a null ID or no
     * local row, the dialog shows the layout's default content.
     */
    private void displayConfirmedDialog(Integer personID) {
        if(type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
            return;
        }

        View personDialog = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);
        if (personID != null){
            Person person = Person.getPersonById(personID, this);
            if (person != null){
                TextView confirmationTitle = (TextView) personDialog.findViewById(R.id.confirmationTitle);
                TextView confirmationExtra = (TextView) personDialog.findViewById(R.id.confirmationExtra);
                confirmationTitle.setText(person.getName());
                if (type != QrCodeScannerHelper.TYPE.SPONSOR) {
                    String confirmationMessage = confirmationMessage(person);
                    if (confirmationMessage.trim().isEmpty()) {
                        confirmationExtra.setVisibility(View.GONE);
                    } else {
                        confirmationExtra.setText(confirmationMessage.toString().trim());
                        confirmationExtra.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(personDialog)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nfcEnabled)qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();

        setAutoDismissForDialog(alertDialog);
    }

    /**
     * Parses the person and event IDs. Null parts or non-numeric values, such as the "x" in
     * "12_tok_x", end in a toast and finish. It then posts a person refresh and an event load,
     * using minimal objects that carry only the IDs and token. The four sign-in handlers below
     * collect both replies.
     */
    private void processSignInWithQrCode(String personId, String tokenId, String eventId) {
        if (personId == null || tokenId == null || eventId == null){
            ToastHelper.make(R.string.toastNetworkError, this);
            finish();
            return;
        }
        int personID;
        int eventID;
        try {
            personID = Integer.valueOf(personId);
            eventID = Integer.valueOf(eventId);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, this);
            finish();
            return;
        }
        Person person = new Person();
        person.setPersonID(personID);
        person.setTokenID(tokenId);
        Event event = new Event();
        event.setEventID(eventID);

        EventBus.getDefault().post(new PersonService.RefreshPersonEvent(person, this));
        EventBus.getDefault().post(new EventService.LoadEvent(person, event));

        // The progress dialog stays up until signInWithQrCodeSuccess or signInWithQrCodeFailed
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Person half of sign-in. An empty body fails sign-in once. A body counts as one of the two
     * successes needed, and if the event half has already succeeded, sign-in completes here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenVerified(PersonService.PersonEvent ev) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            if (ev.response.body() == null){
                if (!signInFailed) {
                    signInFailed = true;
                    signInWithQrCodeFailed();
                }
            }
            else {
                if (!signInSuccess) {
                    signInSuccess = true;
                } else {
                    signInWithQrCodeSuccess();
                }
            }
        }
    }

    /**
     * Event half of sign-in. The loaded event is saved locally and stored in signInEvent before it
     * counts as a success, so signInWithQrCodeSuccess can read it whichever reply comes last.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVerified(EventService.EventLoaded ev) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            if (ev.response.body() == null){
                if (!signInFailed) {
                    signInFailed = true;
                    signInWithQrCodeFailed();
                }
            }
            else {
                signInEvent = ev.response.body();
                signInEvent.saveToBD(this);
                if (!signInSuccess) {
                    signInSuccess = true;
                } else {
                    signInWithQrCodeSuccess();
                }
            }
        }
    }

    /**
     * A network failure of the person refresh fails sign-in, at most once because of signInFailed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenFailed(PersonService.PersonErrorEvent ev) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN && !signInFailed) {
            signInFailed = true;
            signInWithQrCodeFailed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventFailed(EventService.EventErrorEvent ev) {
        if (type == QrCodeScannerHelper.TYPE.LOGIN && !signInFailed) {
            signInFailed = true;
            signInWithQrCodeFailed();
        }
    }

    /**
     * Opens EventEnrollmentActivity for the signed-in event, passing its ID and filled flag, and
     * closes the scanner.
     */
    private void signInWithQrCodeSuccess(){
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            progressDialog.dismiss();
            Log.d("SIGNIN", "SUCCESS!!");
            Intent intent = new Intent(this, EventEnrollmentActivity.class);
            intent.putExtra("eventID", signInEvent.getEventID());
            intent.putExtra("filled", signInEvent.isFilled());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the user back to SignInActivity with an invalid-code toast and closes the scanner.
     */
    private void signInWithQrCodeFailed(){
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            progressDialog.dismiss();
            Log.d("SIGNIN", "FAILED!!");
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
            ToastHelper.make(R.string.invalid_qr_code, this);
        }
    }

    /**
     * Rebuilt on every onResume. The listener sends raw scans to handleResult and local matches to
     * onQrCodeVerified. Codes that need the API go to loadPerson for a numeric ID or to
     * loadPersonWithQrCode for a string, and failures go to the invalid-code dialog.
     */
    private void configureQrCodeScannerHelper() {
        mScannerListener = new QrCodeScannerHelper.ScannerListener() {
            @Override
            public void onScannedQrCode(String qrCode) {
                handleResult(qrCode);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                onQrCodeVerified(person);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(Integer qrCodeId) {
                loadPerson(qrCodeId);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                loadPersonWithQrCode(qrCode);
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQRCodeDialog();
            }
        };
        // The helper is created with the current startWithRearCamera, so a camera switched in the
        // menu is kept across pause and resume.
        qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView, mScannerListener, startWithRearCamera);
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    /**
     * Passes permission results to the manager, which calls the callbacks registered in onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The NFC item appears only when the tool enables NFC. Its checked state, and that of the lock
     * item, copy nfcEnabled and lock, which may have been restored from saved state. Manual
     * check-in is offered only in the four check-in/out modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_camera, menu);
        if(tool == null){
            tool = GlobalContents.getTool(this);
        }
        menu.findItem(R.id.action_nfc).setVisible(tool.isNfc());

        if(nfcEnabled)menu.findItem(R.id.action_nfc).setChecked(nfcEnabled);
        if(lock) menu.findItem(R.id.action_lock_screen).setChecked(lock);
        if(type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            menu.findItem(R.id.manualCheckIn).setVisible(true);
        } else {
            menu.findItem(R.id.manualCheckIn).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public static class EventConnectPrinter {
    }
}
