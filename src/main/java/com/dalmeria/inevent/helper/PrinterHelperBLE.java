/*
 * Connects to a Bluetooth LE badge printer, loads the event's print settings, and writes a
 * pipe-delimited badge record to the printer's characteristic. The constructor builds the GATT
 * callback, opens the connection, shows a progress dialog and requests the printer settings over
 * EventBus, after first reading any copy stored locally. The connection callback starts service
 * discovery, and the discovery callback looks up the printer characteristic; each failure on that
 * path shows a toast and finishes the activity. print writes only once that characteristic is set,
 * building the record from whatever settings have been loaded by then, or from a placeholder.
 */
package com.dalmeria.inevent.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelperBLE {

    /**
     * Set by connectGatt and then replaced by the instance the connection callback receives; print
     * writes through it and close releases it.
     */
    private BluetoothGatt gatt;
    /**
     * Stays null until service discovery finds both the printer service and its characteristic, so
     * print does nothing before that or after a failed lookup.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback bgc;

    private EventPrinter eventPrinter;
    private boolean loadedEventPrinter = false;
    private boolean discoveredServices = false;
    private ProgressDialog progressDialog;
    private Person user;
    private Event event;

    /**
     * On devices below API 18 nothing is set up, so characteristic stays null and every later
     * print call does nothing.
     */
    public PrinterHelperBLE(BluetoothDevice device, Activity activity){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // The callback has to exist before connectGatt, which receives it.
            setupBluetoothGattCallbacks(activity);
            // Passing true for autoConnect lets Android connect when the device becomes available
            // instead of giving up on the first attempt.
            gatt = device.connectGatt(activity, true, bgc);

            GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
            user = globalContents.getAuthenticatedUser();
            event = globalContents.getCurrentEvent();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Must run after the dialog is created, because the settings load takes its Context
            // from progressDialog.
            doLoadEventPrinter();

        }


    }

    /**
     * Builds "checksum|type|align|personID|title|subtitle|extra". An unknown title field falls
     * back to the name, while unknown subtitle and extra fields fall back to the headline. For
     * example, person 42 named "Ana" with an empty role and headline, and settings title=name and
     * subtitle=role, gives "<32 hex>|t|al|42|Ana|-|-".
     */
    private String buildMessage(Person p){

        // Covers print being called before the settings have arrived and before any stored copy
        // exists.
        if(eventPrinter == null){
            eventPrinter = EventPrinter.placeholder();
        }

        try {

            String t = eventPrinter.getType();
            String al = eventPrinter.getAlign();

            String qr = String.valueOf(p.getPersonID());

            String ti = "";

            // TITLE
            if(eventPrinter.getTitleField().equals("name")){
                ti = p.getName();
            }
            else if(eventPrinter.getTitleField().equals("role")){
                ti = p.getRole();
            }
            else if(eventPrinter.getTitleField().equals("company")){
                ti = p.getCompany();
            }
            else if(eventPrinter.getTitleField().equals("headline")){
                ti = p.getHeadline();
            }
            else{
                ti = p.getName();
            }

            // SUBTITLE
            String su;
            if(eventPrinter.getSubtitleField().equals("name")){
                su = p.getName();
            }
            else if(eventPrinter.getSubtitleField().equals("role")){
                su = p.getRole();
            }
            else if(eventPrinter.getSubtitleField().equals("company")){
                su = p.getCompany();
            }
            else{
                su = p.getHeadline();
            }

            // EXTRA
            String ex;
            if(eventPrinter.getExtraField().equals("name")){
                ex = p.getName();
            }
            else if(eventPrinter.getExtraField().equals("role")){
                ex = p.getRole();
            }
            else if(eventPrinter.getExtraField().equals("company")){
                ex = p.getCompany();
            }
            else{
                ex = p.getHeadline();
            }

            // Blank values become "-" so each of the seven fields stays non-empty at this point.
            // Characters are stripped afterwards, so a value made only of stripped characters,
            // such as "!!", still ends up empty.
            if(ti == null || ti.trim().equals("")){
                ti = "-";
            }

            if(su == null || su.trim().equals("")){
                su = "-";
            }

            if(ex == null || ex.trim().equals("")){
                ex = "-";
            }

            // Limits are 40 characters for the title and 50 for the others. Stripping comes after
            // shortening, so the final text can be shorter than the limit.
            ti = reduce(ti, 40);
            su = reduce(su, 50);
            ex = reduce(ex, 50);

            // The removed set includes '|', so no value can add a field separator to the record.
            ti = ti.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            su = su.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            ex = ex.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");

            // The checksum is the MD5 of the person ID text followed by a fixed suffix.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((qr + "027d8fd50").getBytes());
            // BigInteger(1, ...) reads the digest as positive, and %032x pads with zeros so the
            // checksum is always 32 lowercase hex digits.
            String ce = String.format("%032x", new BigInteger(1, md5.digest()));

            return ce + "|" + t + "|" + al + "|" + qr + "|" + ti + "|" + su + "|" + ex;


        }
        catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            // The caller receives null when MD5 is unavailable.
            return null;
        }

    }

    /**
     * Words are abbreviated from the right, one per pass. Example: "Ana Maria Souza" with a limit
     * of 10 becomes "Ana Maria S", then "Ana M S". If every word is already a single letter, the
     * loop stops and the text is returned as it is.
     */
    private String reduce(String str, int lenght) {

        // Abbreviate words to their first letter, starting from the last one, until the text fits the given length

        while (str.length() > lenght) {

            // Arrays.asList is backed by the split array, so set and reverse work on it while its
            // size stays fixed.
            List<String> arr = Arrays.asList(str.split(" "));

            // Reversing makes the loop reach the last word longer than one letter first.
            Collections.reverse(arr);
            int i = 0;
            for (String chars : arr) {
                if (chars.length() > 1) {
                    arr.set(i, chars.substring(0, 1));
                    break;
                }
                i++;
            }
            // i equals the size only when no word was longer than one letter; without this break
            // the while loop would never end.
            if (i == arr.size()) {
                break;
            }
            Collections.reverse(arr);
            str = TextUtils.join(" ", arr);
        }

        return str;
    }

    /**
     * Does nothing until service discovery has set the characteristic.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void print(final Person p) {

            if(characteristic != null) {

                String text = buildMessage(p);

                // Send via Bluetooth
                Log.d("PH", text);
                characteristic.setValue(text);
                gatt.writeCharacteristic(characteristic);

            }

    }

    /**
     * The callback chains connect → discover services → find the characteristic, and ends the
     * given activity on any failure along the way.
     */
    @SuppressLint("NewApi")
    private void setupBluetoothGattCallbacks(final Activity activity){

        bgc = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Discovery starts only on a successful connect; a disconnect takes the error path.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE", "start discover");
                    // BLE connection successful. Start service discovery.
                    gatt.discoverServices();
                    // Keeps the connected instance so print and close act on the same connection.
                    PrinterHelperBLE.this.gatt = gatt;
                } else {
                    Log.d("BLE", "error discover");
                    gatt.disconnect();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("BLE", "onServicesDiscovered");
                discoveredServices = true;

                // The dialog closes on discovery whatever its status, so it goes away at the first
                // of discovery or the settings reply.
                if(progressDialog != null) progressDialog.dismiss();

                if(status == BluetoothGatt.GATT_SUCCESS){
                    // getService returns null if the printer lacks the service; that is handled
                    // by the null check below.
                    BluetoothGattService service = gatt.getService(BLE.PRINTER_SERVICE_UUID);
                    characteristic = service == null ? null : service.getCharacteristic(BLE.PRINTER_CHARACTERISTIC_UUID);

                    if (characteristic == null) {
                        Log.d("BLE", "Connection failed!");
                        ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                        activity.finish();
                    }
                }
                else{
                    Log.d("BLE", "onServicesDiscovered error");
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }

            }
        };
    }

    /**
     * Closes the GATT client, which autoConnect keeps registered until then; call it when the
     * helper's screen is destroyed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        if (gatt != null) gatt.close();
    }

    /**
     * Reads the stored settings for this event before asking the service, so a reply without a
     * body can fall back to them.
     */
    private void doLoadEventPrinter(){

        // Registers this object; it unregisters once the printer settings arrive.
        EventBusHelper.register(EventBus.getDefault(), this);

        eventPrinter = EventPrinter.fromBD(progressDialog.getContext(), event.getEventID());
        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));

    }

    /**
     * Runs on the main thread. Unregistering first means only the first reply is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded e){

        loadedEventPrinter = true;
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // With no server body, the cached settings are kept, or the placeholder is used if none.
        if(e.response.body() == null){
            if(eventPrinter == null) eventPrinter = EventPrinter.placeholder();
        }
        else{
            // A server copy replaces the stored one and is saved for the next session.
            eventPrinter = e.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());
        }

        if(progressDialog != null) progressDialog.dismiss();

    }

}
