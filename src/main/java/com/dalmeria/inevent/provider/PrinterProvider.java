/*
 * Finds Brother network printers with the SDK on a background AsyncTask and hands each new one to
 * a callback. displaySelectIpPrinterDialog lists them live for the user to pick, and
 * checkPrinterStatus compares them with a saved printer. Only the latest discovery task is kept in
 * a static field, so a new start replaces it and stopNetworkPrintersDiscovery cancels only that
 * one. Printer is the Parcelable value passed to callbacks here and by BluetoothPrinterProvider.
 */
package com.dalmeria.inevent.provider;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brother.ptouch.sdk.NetPrinter;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.Callback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PrinterProvider {

    public static final String TAG = "PRINTER_P";
    public static final String[] ACCEPTED_PRINTERS = new String[]{
            "brother"
    };

    /**
     * Case-insensitive substring match against ACCEPTED_PRINTERS, so "Brother QL" and "BROTHER"
     * both match.
     */
    private static boolean isSupported(String name){
        for(String printer : ACCEPTED_PRINTERS){
            if(name.toLowerCase().contains(printer)){
                return true;
            }
        }
        return false;
    }

    /**
     * Status passed to callbacks when a printer was chosen.
     */
    public final static Integer SUCCESS = 100;

    private static AsyncTask ipDiscovery;
    public static void startNetworkPrintersDiscovery(@NonNull Context context, @NonNull final Callback callback){
        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);

        ipDiscovery = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                Log.d(TAG, "Let's sniff the network");

                try {
                    List<NetPrinter> printerList = new ArrayList<>();
                    // Runs ten discovery rounds. indexOf, which compares with NetPrinter.equals,
                    // keeps a printer reported again in a later round from being passed on twice.
                    for (int i = 0; i < 10; i++) {
                        NetPrinter[] netPrinters = new com.brother.ptouch.sdk.Printer().getNetPrinters("");
                        for (NetPrinter netPrinter : netPrinters) {
                            int index = printerList.indexOf(netPrinter);
                            if (index == -1) {
                                printerList.add(netPrinter);

                                String mac = netPrinter.macAddress;
                                String ip = netPrinter.ipAddress;
                                String name = netPrinter.nodeName + " (" + netPrinter.modelName + ")";
                                // Takes the last word of modelName and replaces dashes with
                                // underscores, so "Model AB-12" gives model "AB_12" and name "node
                                // (Model AB-12)".
                                String[] s = netPrinter.modelName.split(" ");
                                String model = s[s.length - 1].replace("-", "_");
                                // The callback runs on the background thread, so a UI caller has
                                // to post to the main thread, as displaySelectIpPrinterDialog
                                // does.
                                callback.run(new Printer(mac, ip, name, model), true);
                            }
                        }
                    }
                }catch (Throwable t){
                    Log.e(TAG, "Well that's not good.", t);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels with interruption and ignores any exception thrown while doing so.
     */
    public static void stopNetworkPrintersDiscovery(){
        try{
            if(ipDiscovery != null){
                ipDiscovery.cancel(true);
            }
        }catch (Exception ex){
            // Ignore this exception
        }
    }

    /**
     * Discovery starts right after the dialog is shown, and entries appear as printers are found.
     * Entries are keyed by name, so a second printer with the same name replaces the first in the
     * map while both names stay listed.
     */
    public static void displaySelectIpPrinterDialog(@NonNull final Context context, @NonNull final Callback callback){
        final Map<String, Printer> deviceList = new HashMap<>();

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_printers, null, false);
        final ListView listView = view.findViewById(R.id.listView);
        final PrintersAdapter alertDialogAdapter = new PrintersAdapter();
        listView.setAdapter(alertDialogAdapter);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_select_printer_title)
                .setView(view)
                .setNegativeButton(R.string.dialog_select_printer_negative, null)
                .create();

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
                String serviceName = ((PrintersAdapter.Data) alertDialogAdapter.getItem(i)).name;
                Printer printer = deviceList.get(serviceName);
                alertDialog.dismiss();

                // printer is null only when the clicked name is missing from the map.
                callback.run("net", printer, SUCCESS);
            }
        });

        alertDialog.show();
        startNetworkPrintersDiscovery(context, new Callback() {
            @Override
            public void run(Object... args) {
                final Printer discovered = (Printer) args[0];
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper so the adapter and the map are changed on the UI
                        // thread. Net entries get an empty address because selection looks them up
                        // by name.
                        alertDialogAdapter.addToDataList(new PrintersAdapter.Data("", discovered.name));
                        deviceList.put(discovered.name, discovered);
                    }
                });
            }
        });
    }

    /**
     * Reports true when a discovered printer matches both the MAC and IP of the saved one. Nothing
     * is called back when no match is found, and starting this check replaces any discovery
     * already kept in ipDiscovery.
     */
    public static void checkPrinterStatus(final Printer printer, Context context, final Callback callback){
        startNetworkPrintersDiscovery(context, new Callback() {
            @Override
            public void run(Object... args) {
                Printer discovered = (Printer) args[0];
                if(discovered.mac.equals(printer.mac) && discovered.ip.equals(printer.ip)){
                    callback.run(true);
                }
            }
        });
    }

    /**
     * mode is "bluetooth" or "net" depending on the constructor. type defaults to "raspberry"
     * except in the three-argument constructor.
     */
    public static class Printer implements Parcelable {

        public String mode;
        public String ip;
        public String mac;
        public String name;
        public String model;
        public String type;

        public Printer(String address, String name){
            mac = address;
            this.name = name;
            mode = "bluetooth";
            type = "raspberry";
        }

        public Printer(String address, String name, String type){
            mac = address;
            this.name = name;
            mode = "bluetooth";
            this.type = type;
        }

        public Printer(String mac, String ip, String name, String model){
            this.mac = mac;
            this.ip = ip;
            this.name = name;
            this.model = model;
            mode = "net";
            type = "raspberry";
        }

        /**
         * Must read in the order writeToParcel writes: ip, mac, name, model, mode, type.
         */
        protected Printer(Parcel in) {
            ip = in.readString();
            mac = in.readString();
            name = in.readString();
            model = in.readString();
            mode = in.readString();
            type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(ip);
            parcel.writeString(mac);
            parcel.writeString(name);
            parcel.writeString(model);
            parcel.writeString(mode);
            parcel.writeString(type);
        }

        public static final Creator<Printer> CREATOR = new Creator<Printer>() {
            @Override
            public Printer createFromParcel(Parcel in) {
                return new Printer(in);
            }

            @Override
            public Printer[] newArray(int size) {
                return new Printer[size];
            }
        };
    }

}
