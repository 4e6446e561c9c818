/*
 * Runs the kiosk's badge-printing QR scanner: a ZBarScannerView feeds decoded text through a
 * QrCodeScannerHelper listener into handleResult, which strips an optional "_source" suffix and
 * asks the helper to verify the code. A verified code yields a Person straight away; otherwise the
 * person is requested over the EventBus and the reply arrives in onLoadPerson or
 * onLoadPersonError. A resolved person reaches the OnCameraDetectedListener, and a failed lookup
 * shows a dialog that resumes the camera when dismissed. onResume registers for events, rebuilds
 * the helper and starts the camera through the permission manager; onPause stops it and
 * unregisters.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import eightbitlab.com.blurview.BlurView;

import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterCameraFragment extends KioskActivity.PrinterFragment implements ActionPermission {

    public static final String TAG = "$PCamera";

    /**
     * Receives the Person once a scan resolves, whether from local verification or from a network
     * load.
     */
    public interface OnCameraDetectedListener {

        public void onDetected(Person person );

    }

    /**
     * Source codes taken from the part after the first underscore of a scanned code; SOURCE_NONE
     * is the value before any scan.
     */
    public static final int SOURCE_NONE = -1;
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;

    private OnCameraDetectedListener onCameraDetectedListener = null;

    private PermissionsManager mPermissionsManager = new PermissionsManager();
    /**
     * Written by handleResult on every scan; a missing or non-numeric suffix gives
     * SOURCE_SHOULD_PRINT.
     */
    private int mSource = SOURCE_NONE;
    public final static int REQUEST_CAMERA_PERMISSION = 1;

    public ZBarScannerView mScannerView;
    private QrCodeScannerHelper.ScannerListener mScannerListener;
    public QrCodeScannerHelper qrCodeScannerHelper;
    private Dao<Person, Integer> personDao;
    private ImageView imgSmartphone;

    private FrameLayout root;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // The helper built below wraps this view, so it must be looked up first.
        mScannerView = (ZBarScannerView) view.findViewById(R.id.zBarScannerView);
        root = (FrameLayout) view.findViewById(R.id.root);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        globalContents.getCurrentEvent();
        KioskActivity kioskActivity = (KioskActivity)getActivity();

        BlurView container = (BlurView) view.findViewById(R.id.container);

        // Blurs what the activity's coordinatorLayout draws behind the scanner panel, with radius
        // 5.
        container.setupWith(kioskActivity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);


        // Gives the fragment a helper as soon as the view exists; onResume builds a fresh one
        // before starting the camera.
        configureQrCodeScannerHelper();
    }

    /**
     * Example: "ABC_1" splits to ["ABC","1"], so "ABC" is verified and mSource becomes 1; "ABC"
     * alone splits to one element, so the whole text is verified; "A_B_2" verifies "A" and reads
     * "B" as the source.
     */
    public void handleResult(String contents) {
        String qrCode;
        boolean oldQr = false;

        String[] info = contents.split("_");

        if (info.length > 1) {
            oldQr = true;
        }

        if (oldQr) {
            qrCode = info[0];
        } else {
            qrCode = contents;
        }

        String strSource = null;
        if ( info.length > 1 ) {
            strSource = info[1];
        }
        // When there is no suffix, strSource is null and parseInt throws, as it does for a
        // non-numeric suffix; both cases fall back to SOURCE_SHOULD_PRINT.
        try {
            mSource = Integer.parseInt(strSource);
        } catch (Exception e) {
            mSource = SOURCE_SHOULD_PRINT;
        }
        // The outcome comes back through mScannerListener, to onQrCodeVerificationSuccess, one of
        // the NeedsApi overloads, or onQrCodeVerificationFailed.
        qrCodeScannerHelper.verifyQrCode(QrCodeScannerHelper.TYPE.BADGE_PRINT, qrCode);
    }

    /**
     * The progress dialog shown here is dismissed by onLoadPerson or onLoadPersonError when the
     * reply arrives.
     */
    private void loadPerson(int personID) {
        activity.createProgressDialog( getString(R.string.progress_please_wait) );
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(
                activity.user,
                activity.event,
                personID
        ));
    }

    /**
     * Looks the person up by the "qrCode" field instead of an ID, so the ID argument is null.
     */
    private void loadPersonWithQrCode(String qrCode) {
        activity.createProgressDialog( getString(R.string.progress_please_wait) );
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(
                activity.user,
                activity.event,
                null,
                "qrCode",
                qrCode
        ));
    }

    /**
     * Delivered on the main thread. An empty response body counts as an unknown code; otherwise
     * the person is saved locally before the listener is told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        activity.dismissProgressDialog();
        if (null == ev.response.body()) {
            displayInvalidQRCodeDialog();
        } else {
            Person person = ev.response.body();
            person.saveToBD(getActivity());
            doSendDetectedCallback( person );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        activity.dismissProgressDialog();
        // The camera resumes when the invalid-code dialog is dismissed.
        displayInvalidQRCodeDialog();
    }

    /**
     * Picks the back camera when activity.switchCamera is set and the front one otherwise. Nothing
     * happens before the fragment has an activity.
     */
    public void refreshCameraSwitch() {
        if (activity != null) {
            if (activity.switchCamera) {
                qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK, false);
            } else {
                qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
            }
        }
    }

    private void doSendDetectedCallback(Person person) {
        if (null != onCameraDetectedListener) {
            onCameraDetectedListener.onDetected( person );
        }
    }

    private void displayInvalidQRCodeDialog() {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        ((TextView) customView.findViewById(R.id.text)).setText(R.string.qr_code_not_found);
        AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();
        // Scanning restarts only after the user closes this dialog, by the button or by cancelling
        // it.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrCodeScannerHelper.resumeCamera();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matched by the unregister in onPause, so PersonService replies reach this fragment only
        // while it is resumed.
        EventBusHelper.register( EventBus.getDefault(), this );
        configureQrCodeScannerHelper();
        PermissionsManager pm = getPermissionManager();
        // The callbacks are registered once per manager and reused on later resumes. They read the
        // qrCodeScannerHelper field when they run, so they start whichever helper was built last.
        PermissionCallbacks cb = pm.getPermissionCallbacks(REQUEST_CAMERA_PERMISSION);
        if (null == cb) {
            cb = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    qrCodeScannerHelper.startCamera();
                }
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    qrCodeScannerHelper.startCamera();
                }
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    getActivity().setResult(1112);
                    getActivity().finish();
                }
            };
            pm.registerPermissionCallbacks(REQUEST_CAMERA_PERMISSION, cb);
        }
        // Starts the camera at once if CAMERA and WRITE_EXTERNAL_STORAGE are already granted,
        // otherwise after they are granted; a denial finishes the activity.
        pm.doCheckForPermissions(getActivity(), REQUEST_CAMERA_PERMISSION, R.string.access_storage_take_picture_rationale, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE );
    }

    private void configureQrCodeScannerHelper() {
        // Each callback other than the failure one calls renewTiming on the activity before it
        // hands the scan on.
        mScannerListener = new QrCodeScannerHelper.ScannerListener() {
            @Override
            public void onScannedQrCode(String result) {
                handleResult(result);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                ((KioskActivity) getActivity()).renewTiming();
                doSendDetectedCallback( person );
            }

            @Override
            public void onQrCodeVerificationNeedsApi(Integer personQRCode) {
                ((KioskActivity) getActivity()).renewTiming();
                loadPerson( personQRCode );
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                ((KioskActivity) getActivity()).renewTiming();
                loadPersonWithQrCode( qrCode );
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQRCodeDialog();
            }
        };
        // Starts with the switchCamera setting when an activity is set, and false otherwise.
        qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView, mScannerListener,activity != null && activity.switchCamera);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is stopped before unregistering, so no new lookup starts after this fragment
        // stops listening for replies.
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister( EventBus.getDefault(), this );
    }

    @Override
    public boolean onBackPressed() {
        if ( activity == null ){
            activity=(KioskActivity)getActivity();
        }
        if ( !activity.lockScreen) {
            activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Camera);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if ( item.getItemId() == R.id.action_switch_camera ) {
            menuSwitchCameras();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void menuSwitchCameras() {
        qrCodeScannerHelper.toggleCamera();
    }

    public OnCameraDetectedListener getOnCameraDetectedListener() {
        return onCameraDetectedListener;
    }

    public void setOnCameraDetectedListener(OnCameraDetectedListener onCameraDetectedListener) {
        this.onCameraDetectedListener = onCameraDetectedListener;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return mPermissionsManager;
    }



}
