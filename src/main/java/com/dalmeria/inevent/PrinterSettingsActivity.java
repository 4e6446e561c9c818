/*
 * Lets the user choose how the app reaches its printer and stores that choice in a private
 * preferences file named after this class, under the keys connection, type, name, address and
 * model. onCreate restores the saved connection and device type and fills the printer list through
 * setBluetoothMode or setWifiMode. It then attaches listeners that write each later choice back
 * right away. Bluetooth mode lists already bonded devices at once, while Wi-Fi mode starts network
 * discovery and adds printers on the main thread as its callback reports them. Other screens read
 * the result through getFromCache without opening this activity.
 */
package com.dalmeria.inevent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Callback;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.provider.PrinterProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PrinterSettingsActivity extends ToolbarActivity {

    public static final String TAG = "PSActivity";

    /**
     * Container of the device-type radio group, shown in Bluetooth mode and hidden in Wi-Fi mode.
     */
    private View mLayoutSelectDeviceType;
    /**
     * Container of the printer list, made visible by both modes before mRadioSelectPrinter is
     * refilled.
     */
    private View mLayoutSelectPrinter;
    private RadioGroup mRadioConnection;
    /**
     * Filled at runtime with one generated radio button per printer. Each button is tagged with
     * its PrinterProvider.Printer so the selection listener can read the details back.
     */
    private RadioGroup mRadioSelectPrinter;
    private RadioGroup mRadioSelectDeviceType;
    /**
     * Hidden whenever the list is rebuilt and shown again once a printer is checked. A click only
     * leaves the screen, because every choice is already saved.
     */
    private Button mActionSaveDetails;
    /**
     * Shown while the list is being rebuilt and hidden when the first printer row is added.
     */
    private View mProgressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer_settings);
        // This is the same preferences file that getFromCache reads, so the keys written here are
        // what the rest of the app sees.
        final SharedPreferences sp = getSharedPreferences();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_printer_settings);
        }

        mRadioConnection = (RadioGroup) findViewById(R.id.radioConnection);
        mRadioSelectPrinter = (RadioGroup) findViewById(R.id.radioSelectPrinter);
        mRadioSelectDeviceType = (RadioGroup) findViewById(R.id.radioSelectDeviceType);
        mActionSaveDetails = (Button) findViewById(R.id.actionSaveDetails);
        mLayoutSelectPrinter = findViewById(R.id.layoutSelectPrinter);
        mLayoutSelectDeviceType = findViewById(R.id.layoutSelectDeviceType);
        mProgressBar = findViewById(R.id.progressBar);

        // An empty value means nothing was chosen yet, so Bluetooth becomes the default and is
        // saved at once. A stored value other than bluetooth or wifi leaves no connection checked
        // and no list filled.
        String connection = sp.getString("connection", "");
        if (connection.isEmpty()) {
            connection = "bluetooth";
            sp.edit().putString("connection", connection).apply();
        }
        // The mode method is called directly because the connection listener is only attached
        // further down. Checking the button here therefore neither rewrites the preference nor
        // rebuilds the list a second time.
        if (connection.equals("bluetooth")) {
            mRadioConnection.check(R.id.radioConnectionBluetooth);
            setBluetoothMode();
        } else if (connection.equals("wifi")) {
            mRadioConnection.check(R.id.radioConnectionWifi);
            setWifiMode();
        }
        // Same first-run default for the device type; the device-type listener is not attached
        // yet, so this initial check saves nothing extra.
        String type = sp.getString("type", "");
        if (type.isEmpty()) {
            type = "brother";
            sp.edit().putString("type", type).apply();
        }
        if (type.equals("brother")) {
            mRadioSelectDeviceType.check(R.id.radioDeviceTypeBrother);
        } else if (type.equals("raspberry")) {
            mRadioSelectDeviceType.check(R.id.radioDeviceTypeRaspberry);
        }
        mRadioConnection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int id) {
                // Fires on user taps and also on the clearCheck calls that setBluetoothMode makes
                // when Bluetooth is unavailable. In the clearCheck case the checked id is -1, no
                // case matches and apply writes an empty edit, so the stored connection is kept.
                final SharedPreferences.Editor editor = sp.edit();
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioConnectionBluetooth: {
                        PrinterSettingsActivity.this.setBluetoothMode();
                        if (!"bluetooth".equals(sp.getString("connection", ""))) {
                            editor.remove("name").remove("address").remove("model");
                        }
                        editor.putString("connection", "bluetooth");
                        break;
                    }
                    case R.id.radioConnectionWifi: {
                        PrinterSettingsActivity.this.setWifiMode();
                        if (!"wifi".equals(sp.getString("connection", ""))) {
                            editor.remove("name").remove("address").remove("model");
                        }
                        editor.putString("connection", "wifi");
                        break;
                    }
                }
                editor.apply();
                logSharedPreferences();
            }
        });
        mRadioSelectPrinter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int i) {
                // The group is scanned instead of using the id argument because the generated
                // buttons have no fixed ids. The Printer tag set when each button was created
                // supplies the details.
                for (int index = 0; index < radioGroup.getChildCount(); index++) {
                    final AppCompatRadioButton view = (AppCompatRadioButton) radioGroup.getChildAt(index);
                    if (view.isChecked()) {
                        final PrinterProvider.Printer discovered = (PrinterProvider.Printer) view.getTag();
                        SharedPreferences sp = getSharedPreferences();
                        // Reads the connection saved by the connection listener, falling back to
                        // bluetooth when nothing is stored.
                        final String connection = sp.getString("connection", "bluetooth");
                        // In Bluetooth mode the device MAC is stored as address. In Wi-Fi mode the
                        // IP is stored there and the model is kept too, since setWifiMode needs it
                        // later to recognise the same printer.
                        if (connection.equals("bluetooth")) {
                            sp.edit().putString("name", discovered.name).putString("address", discovered.mac).apply();
                        } else {
                            sp.edit().putString("name", discovered.name).putString("address", discovered.ip).putString("model", discovered.model).apply();
                        }
                        logSharedPreferences();
                        mActionSaveDetails.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mRadioSelectDeviceType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int i) {
                // Each device-type tap is saved immediately, and the second option shows a warning
                // toast before it is saved.
                final SharedPreferences.Editor editor = getSharedPreferences().edit();
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioDeviceTypeBrother: {
                        editor.putString("type", "brother");
                        break;
                    }
                    case R.id.radioDeviceTypeRaspberry: {
                        ToastHelper.make(R.string.toastRaspberryWarning, PrinterSettingsActivity.this);
                        editor.putString("type", "raspberry");
                        break;
                    }
                }
                editor.apply();
                logSharedPreferences();
            }
        });
        mActionSaveDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is committed here because the listeners already applied every selection
                // to the preferences.
                onBackPressed();
            }
        });
        // Debug dump of the stored values, repeated after every change.
        logSharedPreferences();
    }

    /**
     * Takes a View so it can be wired as a click handler. Checking the button fires the
     * device-type listener, which saves the type.
     */
    public void setTypeBrother(View view) {
        ((RadioButton) mRadioSelectDeviceType.findViewById(R.id.radioDeviceTypeBrother)).setChecked(true);
    }

    /**
     * Counterpart of setTypeBrother for the second device type, saved the same way through the
     * group listener.
     */
    public void setTypeRaspberry(View view) {
        ((RadioButton) mRadioSelectDeviceType.findViewById(R.id.radioDeviceTypeRaspberry)).setChecked(true);
    }

    /**
     * Rebuilds the printer list from the adapter's bonded devices and re-checks the row whose name
     * and address both equal the saved ones.
     */
    private void setBluetoothMode() {
        SharedPreferences sp = getSharedPreferences();
        final String name = sp.getString("name", "");
        final String address = sp.getString("address", "");
        // Rows left from the previous mode are cleared, so switching between Bluetooth and Wi-Fi
        // never mixes the two lists.
        mRadioSelectPrinter.removeAllViews();
        mLayoutSelectPrinter.setVisibility(View.VISIBLE);
        mLayoutSelectDeviceType.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mActionSaveDetails.setVisibility(View.GONE);
        // Stops any Wi-Fi discovery still running, so its callback cannot keep adding network
        // printers to this Bluetooth list.
        PrinterProvider.stopNetworkPrintersDiscovery();
        // BluetoothManager exists only from API 18, so older devices get the not-working toast and
        // an unchecked connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                mRadioConnection.clearCheck();
                ToastHelper.make(getString(R.string.toastBluetoothNotWorking), this);
                return;
            }
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // With no adapter, or a disabled one, the connection is unchecked and the system
            // enable request is shown. The list stays empty until the user picks Bluetooth again.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                mRadioConnection.clearCheck();
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
                return;
            }
            final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Each bonded device gets a row whose tag is a Printer built from its address and
            // name, which the selection listener later saves. The progress bar hides when the
            // first row is added.
            for (BluetoothDevice bt : pairedDevices) {
                AppCompatRadioButton view = generateRadioButton(bt.getName());
                view.setTag(new PrinterProvider.Printer(bt.getAddress(), bt.getName()));
                mRadioSelectPrinter.addView(view);
                mProgressBar.setVisibility(View.GONE);
                // Both values must match. Example: with name P1 and address AA saved, only a
                // bonded device reporting both P1 and AA is checked, and the save button
                // reappears.
                if (name.equals(bt.getName()) && address.equals(bt.getAddress())) {
                    view.setChecked(true);
                    mActionSaveDetails.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mRadioConnection.clearCheck();
            ToastHelper.make(getString(R.string.toastBluetoothNotWorking), this);
        }
    }

    /**
     * Wi-Fi counterpart of setBluetoothMode: the device-type choice is hidden, and rows arrive
     * asynchronously from network discovery.
     */
    private void setWifiMode() {
        SharedPreferences sp = getSharedPreferences();
        final String name = sp.getString("name", "");
        final String address = sp.getString("address", "");
        final String model = sp.getString("model", "");
        mRadioSelectPrinter.removeAllViews();
        mLayoutSelectPrinter.setVisibility(View.VISIBLE);
        mLayoutSelectDeviceType.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mActionSaveDetails.setVisibility(View.GONE);
        // Stopping first keeps only one discovery session running, so callbacks from an earlier
        // session cannot add rows to this list.
        PrinterProvider.stopNetworkPrintersDiscovery();
        PrinterProvider.startNetworkPrintersDiscovery(this, new Callback() {
            // Per-session record of IPs already listed. A fresh map comes with each call, so rows
            // are only deduplicated within one discovery.
            private Map<String, Boolean> found = new HashMap<>();

            @Override
            public void run(Object... args) {
                final PrinterProvider.Printer discovered = (PrinterProvider.Printer)args[0];
                // The callback may arrive on another thread, so all view work is posted to the
                // main looper, and the found map is only touched there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A printer reported again with the same IP is ignored. Example: two
                        // reports for one IP give a single row, named after the first report.
                        if (found.get(discovered.ip) == null) {
                            final AppCompatRadioButton view = generateRadioButton(discovered.name);
                            view.setTag(discovered);
                            // All three saved values must match, so a printer with the saved IP
                            // but a different model stays unchecked.
                            if (name.equals(discovered.name) && address.equals(discovered.ip) && model.equals(discovered.model)) {
                                view.setChecked(true);
                                mActionSaveDetails.setVisibility(View.VISIBLE);
                            }
                            found.put(discovered.ip, true);
                            mRadioSelectPrinter.addView(view);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one printer row sized from dimension resources; the caller sets its tag and adds it
     * to the group.
     */
    private AppCompatRadioButton generateRadioButton(final String text) {
        AppCompatRadioButton view = new AppCompatRadioButton(PrinterSettingsActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen._1sdp);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen._1sdp);
        view.setLayoutParams(layoutParams);
        view.setPadding(getResources().getDimensionPixelSize(R.dimen._2sdp), 0, 0, 0);
        view.setText(text);
        // The size is given in pixels because getDimensionPixelSize has already converted the
        // dimension, so it is not scaled a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._12ssp));
        return view;
    }

    /**
     * The one place where the activity names its preferences file. getFromCache repeats the same
     * name because it has no activity instance.
     */
    private SharedPreferences getSharedPreferences() {
        return PrinterSettingsActivity.this.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless a connection was chosen and an address saved. For bluetooth it uses the
     * address, name and type, with type defaulting to the value onCreate writes on first run. Any
     * other connection passes mac, address, name and model.
     */
    public static PrinterProvider.Printer getFromCache(@NonNull Context context) {
        PrinterProvider.Printer printer = null;
        SharedPreferences sp = context.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE);
        final String connection = sp.getString("connection", "");
        if (!connection.isEmpty()) {
            final String mac = sp.getString("mac", "");
            final String name = sp.getString("name", "");
            final String address = sp.getString("address", "");
            final String model = sp.getString("model", "");
            final String type = sp.getString("type", "brother");
            if (!address.isEmpty()) {
                if (connection.equals("bluetooth")) {
                    printer = new PrinterProvider.Printer(address, name, type);
                } else {
                    printer = new PrinterProvider.Printer(mac, address, name, model);
                }
            }
        }
        return printer;
    }

    @Override
    protected void onDestroy() {
        PrinterProvider.stopNetworkPrintersDiscovery();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The shared slide transition is applied after super has started finishing the activity.
        GlobalContents.slideTransitionFinish(PrinterSettingsActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button, including the transition.
            case android.R.id.home: {
                onBackPressed();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private void logSharedPreferences() {
        Log.d("SPrinter", getSharedPreferences().getAll().toString());
    }
}
