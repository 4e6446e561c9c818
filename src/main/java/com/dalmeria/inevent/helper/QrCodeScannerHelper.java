/*
 * Wraps a ZBar scanner view limited to QR codes, tracks which camera it uses, and resolves scanned
 * text to a Person stored on the device. Scan results go straight to the listener's
 * onScannedQrCode. The caller then passes the text to verifyQrCode, which tries it as a person ID,
 * then as a qrCode or ebQrCode value, and reports success, failure or the need for an API lookup
 * through the same listener. The front camera is the default unless the three-argument constructor
 * asks for the rear one.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrCodeScannerHelper implements ZBarScannerView.ResultHandler{

    public enum TYPE{

        SECTION_HEADER(-1),
        SPONSOR(1),
        BADGE_PRINT(2),
        CHECK_IN_ACTIVITY(3),
        CHECK_OUT_ACTIVITY(4),
        CHECK_IN_EVENT(5),
        CHECK_OUT_EVENT(6),
        GENERIC(7),
        ACCESS_CONTROL(8),
        LOGIN(9),
        LOGOUT(10),
        SEARCH_EVENTS(11),
        OFFLINE_SYNC(12),
        NFC_SYNC(13),
        BADGE_PRINT_SETTINGS(14),
        SELF_SERVICE_CHECK_IN(15);

        private Integer id;
        private TYPE(Integer id) {
            this.id = id;
        }

        /**
         * Matches on the numeric id and falls back to GENERIC for unknown or null ids. For
         * example, 3 gives CHECK_IN_ACTIVITY, and 99 gives GENERIC.
         */
        public static TYPE parseId(Integer id) {
            for(TYPE type : TYPE.values()) {
                if(type.id.equals(id)) {
                    return type;
                }
            }

            return TYPE.GENERIC;
        }

        public Integer getId() {
            return id;
        }
    }

    public static final int REAR_CAMERA = 0;
    public static final int FRONTAL_CAMERA = 1;

    /**
     * Holds REAR_CAMERA or FRONTAL_CAMERA, passed as-is to the view's startCamera as the camera
     * ID.
     */
    private int mCameraType = FRONTAL_CAMERA;
    private ZBarScannerView mScannerView;
    private ScannerListener mScannerListener;
    private Dao<Person, Integer> personDao;
    /**
     * When true, verifyQrCode asks for an API lookup even if the person was found locally.
     */
    private boolean skipPreCache = false;

    /**
     * Registers this object as the view's result handler. If the database helper throws, personDao
     * stays null; the lookups in verifyQrCode then throw inside their try blocks and every code is
     * sent to the API path.
     */
    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener){

        this.mScannerListener = scannerListener;
        this.mScannerView = scannerView;
        scannerView.setResultHandler(this);
        scannerView.setFormats(Arrays.asList(BarcodeFormat.QRCODE));

        try{
            com.dalmeria.inevent.content.DatabaseHelper content = ContentHelper.getDbHelper(mScannerView.getContext());
            personDao = content.getPersonDao();
        } catch (SQLException e){}

    }

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener, boolean rearCameraDefault){
        this(scannerView, scannerListener);
        if(rearCameraDefault) mCameraType = REAR_CAMERA;
    }

    public void startCamera(){
        mScannerView.startCamera(mCameraType);
    }

    /**
     * A RuntimeException thrown while stopping is swallowed, so callers need no guard of their
     * own.
     */
    public void stopCamera(){

        try {
            mScannerView.stopCamera();
        } catch (RuntimeException exce) {
        }
    }

    /**
     * Passes this object again as the handler for the next result.
     */
    public void resumeCamera(){
        mScannerView.resumeCameraPreview(this);
    }

    /**
     * The new type is stored at once, and the restart waits 250 ms after stopping.
     */
    public void toggleCamera(){

        if(mCameraType == FRONTAL_CAMERA){
            mCameraType = REAR_CAMERA;
        }
        else{
            mCameraType = FRONTAL_CAMERA;
        }

        // Reinicia a câmera após um delay
        if(mScannerView != null) {

            mScannerView.stopCamera();
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mScannerView.startCamera(mCameraType);
                        }
                    }, 250);
        }
    }

    /**
     * Any value other than FRONTAL_CAMERA selects the rear camera; for example, 5 gives
     * REAR_CAMERA. Without force, only the stored type changes, and it takes effect on the next
     * startCamera.
     */
    public void setCameraType(int cameraType, boolean force){

        if(cameraType == FRONTAL_CAMERA){
            mCameraType = FRONTAL_CAMERA;
        }
        else{
            mCameraType = REAR_CAMERA;
        }

        // Reinicia a câmera após um delay
        if(mScannerView != null && force) {

            mScannerView.stopCamera();
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mScannerView.startCamera(mCameraType);
                        }
                    }, 1000);
        }

    }

    public int getCameraType(){
        return mCameraType;
    }

    /**
     * verifyQrCode calls only the String overload of onQrCodeVerificationNeedsApi.
     */
    public interface ScannerListener{

        void onQrCodeVerificationSuccess(Person person);
        void onQrCodeVerificationFailed();
        void onQrCodeVerificationNeedsApi(Integer personID);
        void onQrCodeVerificationNeedsApi(String QrCodeString);
        void onScannedQrCode(String qrCode);

    }

    /**
     * Reports the raw text only; verification is left to the caller through verifyQrCode.
     */
    @Override
    public void handleResult(Result result) {
        mScannerListener.onScannedQrCode(result.getContents());
    }

    /**
     * Returns false only for "" and "0", after reporting failure; every other code returns true,
     * whether resolved locally or sent to the API.
     */
    public boolean verifyQrCode(TYPE type, String qr){

        if(qr.equals("") || qr.equals("0")){
            mScannerListener.onQrCodeVerificationFailed();
            return false;
        }

        Person person = null;

        try{
            // Non-numeric text such as "ABC-9" makes parseInt throw; the exception is caught and
            // the code falls through to the column search.
            int personID = Integer.parseInt(qr);
            person = personDao.queryForId(personID);
        }
        catch (Exception e){}

        if(person == null){
            try{
                QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
                Where<Person, Integer> where = qb.where();
                where.eq("qrCode", qr).or().eq("ebQrCode", qr);
                qb.setWhere(where);
                person = qb.queryForFirst();
            }
            catch (Exception e){}
        }

        // The raw text is passed on, so the API lookup gets exactly what was scanned.
        if(person == null || skipPreCache) {
            mScannerListener.onQrCodeVerificationNeedsApi(qr);
            return true;
        }
        else{

            mScannerListener.onQrCodeVerificationSuccess(person);
            return true;
        }

    }

    public boolean isSkipPreCache() {
        return skipPreCache;
    }

    public void setSkipPreCache(boolean skipPreCache) {
        this.skipPreCache = skipPreCache;
    }
}
