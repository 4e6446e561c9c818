/*
 * Shows a dialog listing the adapter's paired Bluetooth devices and reports through the callback
 * with the arguments "bluetooth", a Printer or null, and a status code. Below API 18, with no
 * BluetoothManager, or with a missing or disabled adapter, it reports the matching error code
 * without showing any dialog. No scanning is done: only bonded devices appear.
 */
package com.dalmeria.inevent.provider;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothPrinterProvider extends PrinterProvider {

    /**
     * Error codes passed as the callback's third argument. SUCCESS, inherited as 100, does not
     * clash with them.
     */
    public static final int BLUETOOTH_NOT_AVAILABLE = 0;
    public static final int BLUETOOTH_IS_DISABLED = 1;
    public static final int DEVICE_DISABLED = 2;

    public static void displaySelectRaspberryPrinterDialog(@NonNull final Context context, @NonNull final Callback callback){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null){
                callback.run("bluetooth", null, BLUETOOTH_NOT_AVAILABLE);
                return;
            }
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
                callback.run("bluetooth", null, BLUETOOTH_IS_DISABLED);
                return;
            }

            final List<BluetoothDevice> deviceList = new ArrayList<>();

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_printers, null, false);
            final ListView listView = view.findViewById(R.id.listView);
            final PrintersAdapter alertDialogAdapter = new PrintersAdapter();
            listView.setAdapter(alertDialogAdapter);

            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_select_printer_title)
                    .setView(view)
                    .setNegativeButton(R.string.dialog_select_printer_negative, null)
                    .create();

            // getButton only returns the button after the dialog is shown, so the click listener
            // is attached in onShow.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The clicked item's address is matched back to the device list filled
                    // alongside the adapter.
                    String address = ((PrintersAdapter.Data) alertDialogAdapter.getItem(i)).address;

                    BluetoothDevice valid = null;
                    for(BluetoothDevice device : deviceList){
                        if(address.equals(device.getAddress())){
                            valid = device;
                            break;
                        }
                    }

                    alertDialog.dismiss();
                    // DEVICE_DISABLED is reported when the address is not found in deviceList.
                    if(valid == null){
                        callback.run("bluetooth", null, DEVICE_DISABLED);
                    }else{
                        // The two-argument Printer sets mode "bluetooth" and type "raspberry".
                        callback.run("bluetooth" , new Printer(valid.getAddress(), valid.getName()), SUCCESS);
                    }
                }
            });

            // The dialog is shown first and then filled from getBondedDevices. Each device is
            // added to both the adapter and deviceList, so their addresses line up.
            alertDialog.show();
            final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for(BluetoothDevice bt : pairedDevices) {
                alertDialogAdapter.addToDataList(new PrintersAdapter.Data(bt.getAddress(), bt.getName()));
                deviceList.add(bt);
            }

        }else{
            callback.run("bluetooth", null, BLUETOOTH_NOT_AVAILABLE);
        }
    }

}
