/*
 * Sends label images to a label printer, either over a raw Bluetooth RFCOMM socket that speaks a
 * small JSON request/reply protocol or through the Brother SDK over Bluetooth or the network. The
 * constructor registers with the default EventBus and asks for the event's printer settings.
 * connect opens the link, and for socket links it starts a keep-alive loop that re-posts
 * EventKeepAlive to itself. print posts EventPrintJob, printJob does the transfer off the main
 * thread and posts EventPrintJobDone, and printJobDone reports the result to the listener on the
 * main thread. The volatile flags and locking on this keep keep-alive pings and print transfers
 * from interleaving on the socket.
 */
package com.dalmeria.inevent.helper;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.LabelBuilder.Measurements;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelper {
    /**
     * Written to the socket right after it connects; the peer must answer with status "ok" before
     * the link counts as connected.
     */
    private static final String key = "YOUR_PRINTER_KEY";
    public static final String TAG = "PrinterHelper";
    /**
     * connect passes these two service record UUIDs to the regular API, uuid on even conncounter
     * values and uuid_2 on odd ones.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID uuid_2 = UUID.fromString("1E0CA4EA-299D-4335-93EB-27FCFE7FA848");
    /**
     * Pause between keep-alive pings, and also the step runKeepAlive sleeps while a print job is
     * running.
     */
    private static final int keepAliveWaitMillis = 4000;
    /**
     * When true, printJob skips all I/O and reports success straight away.
     */
    private boolean DEBUG_MODE = false;

    /**
     * Static, so one instance is shared by every PrinterHelper; connect builds it only while it is
     * null, so later helpers reuse the model, port and addresses of the first one created.
     */
    private static Printer mPrinter;
    private BluetoothSocket btsocket;

    private String mac;
    private String ip;
    private String name;
    private String mode;
    private String type;

    /**
     * Set while a ping is on the socket; the socket path of printJob polls it before taking the
     * lock.
     */
    private volatile boolean keepAliveRunning = false;
    /**
     * Set while printJob runs; runKeepAlive waits for it to clear before pinging.
     */
    private volatile boolean printing = false;
    /**
     * Cleared by close, which stops runKeepAlive from re-posting itself.
     */
    private volatile boolean connected = false;
    /**
     * When true, the socket path of printJob sends the same image twice in one locked section.
     */
    private boolean frontBack = false;

    private OnStatusUpdateListener onStatusUpdate;

    private Event event;
    private Person user;
    private Person person;
    private EventPrinter eventPrinter;
    private ProgressDialog progressDialog;
    private String model;

    /**
     * Counts failed socket attempts and picks the connection strategy in connect; the shown code
     * only ever increments it.
     */
    private int conncounter = 0;

    /**
     * Label index given to the SDK printer. printJob toggles it between W62 and W62RB after a
     * wrong-label error, and the new value stays for later jobs.
     */
    private int initialLabelNameIndex = LabelInfo.QL700.W62.ordinal();
    /**
     * Shared by readStatus and by the file copy in printJob, so a single reply longer than 1024
     * bytes is cut off.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Only feeds the keep-alive log line.
     */
    int times = 0;

    /**
     * Registers with EventBus before the request is posted at the end, so onLoadEventPrinter can
     * receive the EventPrinterLoaded reply. The progress dialog also supplies the Context that
     * onLoadEventPrinter uses for saving.
     */
    public PrinterHelper(PrinterProvider.Printer printer, Context context, OnStatusUpdateListener onStatusUpdateListener) {
        EventBusHelper.register(EventBus.getDefault(), this);
        this.onStatusUpdate = onStatusUpdateListener;
        this.mac = printer.mac;
        this.ip = printer.ip;
        this.name = printer.name;
        this.model = printer.model;
        this.mode = printer.mode;
        this.type = printer.type;

        GlobalContents contents = GlobalContents.getGlobalContents(context);
        this.user = contents.getAuthenticatedUser();
        this.event = contents.getCurrentEvent();

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.progress_please_wait));
        this.progressDialog.setCanceledOnTouchOutside(false);

        doLoadEventPrinter(context);
    }

    /**
     * DEBUG_MODE is set only after registration and the printer request, which the chained
     * constructor has already made.
     */
    public PrinterHelper(PrinterProvider.Printer printer, Context context, OnStatusUpdateListener onStatusUpdateListener, boolean DEBUG_MODE) {
        this(printer, context, onStatusUpdateListener);
        this.DEBUG_MODE = DEBUG_MODE;
    }

    private void createBrotherPrinter(boolean network) {
        mPrinter = new Printer();
        PrinterInfo info = new PrinterInfo();

        // The PrinterInfo created just above is replaced by the SDK's current settings, which are
        // then edited and written back.
        info = mPrinter.getPrinterInfo();
        if (network) {
            // The stored model string must match a PrinterInfo.Model constant exactly, otherwise
            // valueOf throws IllegalArgumentException.
            info.printerModel = PrinterInfo.Model.valueOf(model);
        } else {
            info.printerModel = PrinterInfo.Model.QL_820NWB;
        }
        if (network) {
            info.port = PrinterInfo.Port.NET;
        } else {
            info.port = PrinterInfo.Port.BLUETOOTH;
        }
        // Portrait is only the starting value; printJob sets the orientation again for each job
        // from the label height.
        info.paperSize = PrinterInfo.PaperSize.CUSTOM;
        info.orientation = PrinterInfo.Orientation.PORTRAIT;
        info.valign = PrinterInfo.VAlign.MIDDLE;
        info.align = PrinterInfo.Align.CENTER;
        info.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER;
        info.labelMargin = 1;
        info.numberOfCopies = 1;
        info.ipAddress = ip;
        info.macAddress = mac;
        info.labelNameIndex = initialLabelNameIndex;
        info.isAutoCut = true;
        mPrinter.setPrinterInfo(info);
    }

    /**
     * Has three paths: SDK over Bluetooth for "brother", raw socket for other Bluetooth types, and
     * SDK over the network for every other mode. The SDK paths return true unless the status query
     * fails with ERROR_CONNECT_SOCKET_FAILED. The socket path returns the handshake result, or
     * false after a failed attempt.
     */
    public boolean connect() {
        boolean tryAgain = false;
        if (this.mode != null && this.mode.equals("bluetooth")) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.type.equals("brother")) {
                if (mPrinter == null) {
                    createBrotherPrinter(false);
                }

                mPrinter.setBluetooth(mBluetoothAdapter);
                PrinterStatus status = mPrinter.getPrinterStatus();
                // Both ordinals come from the same enum, so this is the same as comparing the
                // constants.
                tryAgain = status.errorCode.ordinal() != PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED.ordinal();
            } else {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(this.mac);
                if (mBluetoothAdapter.isDiscovering()) // cancel discovery before connecting
                    mBluetoothAdapter.cancelDiscovery();
                try {
                    // Strategy by attempt: counter 0 uses uuid, 1 uses uuid_2, 2 uses uuid, 3 and
                    // 4 call createRfcommSocket on channel 1 by reflection, 5 uses uuid_2, and
                    // later attempts keep alternating the two UUIDs.
                    if (conncounter > 2 && conncounter < 5) {
                        Log.d(TAG, "Connecting through hidden API");
                        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        btsocket = (BluetoothSocket) m.invoke(device, 1);
                    } else {
                        Log.d(TAG, "Connecting through regular API");
                        if (conncounter % 2 == 0) {
                            btsocket = device.createRfcommSocketToServiceRecord(uuid);
                        } else {
                            btsocket = device.createRfcommSocketToServiceRecord(uuid_2);
                        }
                    }

                    // Blocks until the link is up or throws; the exception falls through to the
                    // cleanup below.
                    btsocket.connect();
                    if (btsocket.isConnected()) {

                        OutputStream os = btsocket.getOutputStream();
                        InputStream is = btsocket.getInputStream();

                        os.write(key.getBytes(), 0, key.length());

                        String status = readStatus(is);
                        connected = (status != null && status.equals("ok"));

                        if (connected) {
                            // The keep-alive chain starts only after a good handshake.
                            keepAlive();
                        } else {
                            close();
                        }

                        // Returning here skips the counter increment, so a socket that connects
                        // does not change the strategy for the next call.
                        return connected;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when connecting threw or the socket reports it is not connected. The
                // socket is closed and the counter advanced, so the next call tries the next
                // strategy.
                if (btsocket != null) try {
                    btsocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                conncounter++;
            }
        } else {
            if (mPrinter == null) {
                createBrotherPrinter(true);
            }

            PrinterStatus status = mPrinter.getPrinterStatus();
            tryAgain = status.errorCode.ordinal() != PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED.ordinal();
        }

        return tryAgain;
    }

    /**
     * Unlike close, this leaves connected as it is and also cancels any SDK operation.
     */
    public void disconnect() {
        if (btsocket != null) try {
            btsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mPrinter != null)
            mPrinter.cancel();
    }

    /**
     * Makes one read, decodes it as UTF-8, parses it as a JSON object and returns its "status"
     * string. Any failure, such as end of stream, invalid JSON, a non-object or a missing field,
     * is printed and returned as null. Callers treat null like a non-"ok" reply.
     */
    private String readStatus(InputStream is) {
        String status = null;
        try {
            int len = is.read(buffer);
            String str = new String(buffer, 0, len, Charset.forName("UTF-8"));
            JsonElement job = new JsonParser().parse(str);
            status = job.getAsJsonObject().get("status").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Each post runs runKeepAlive once on an EventBus background thread.
     */
    public static class EventKeepAlive {
    }

    private void keepAlive() {
        EventBus.getDefault().post(new EventKeepAlive());
    }

    /**
     * Sends one ping per event. On "ok" it sleeps and re-posts itself while connected, so the loop
     * is a chain of separate async calls. A bad reply or an IO error reports a disconnect and
     * closes the socket. Helpers without a MAC address never ping.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void runKeepAlive(EventKeepAlive ev) throws InterruptedException {
        if (this.mac == null || this.mac.isEmpty())
            return;

        while (printing) {
            try {
                Thread.sleep(keepAliveWaitMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set before the socket is touched, so a print job waiting on the flag holds off.
        keepAliveRunning = true;
        try {
            OutputStream os = btsocket.getOutputStream();
            InputStream is = btsocket.getInputStream();
            JsonObject jout = new JsonObject();
            jout.addProperty("isAlive", true);
            String sout = jout.toString();

            String status;
            // Locking on this keeps the request and its reply from interleaving with printJob's
            // transfer, which holds the same lock.
            synchronized (this) {
                os.write(sout.getBytes(), 0, sout.length());
                status = readStatus(is);
            }

            Log.d(TAG, "keepAlive status (" + times++ + "): " + status);
            if (status != null && status.equals("ok")) {
                // Cleared before the sleep, so a waiting print job can start during the pause.
                keepAliveRunning = false;
                Thread.sleep(keepAliveWaitMillis);
                if (connected) {
                    keepAlive();
                }
            } else {
                // A missing or non-"ok" reply is handled the same way as a broken link.
                throw new IOException();
            }
        } catch (IOException e) {
            if (onStatusUpdate != null)
                onStatusUpdate.onDisconnected();
            close();
        }

        keepAliveRunning = false;
    }

    /**
     * Stores the person so printJobDone can hand it back to the listener. The label is built from
     * the current eventPrinter and queued without a preType.
     */
    public void printPerson(Person person, Context context) {
        this.person = person;

        Log.d(TAG, "printPerson labelBuild");
        if (onStatusUpdate != null)
            onStatusUpdate.onPrintStart();
        LabelBuilder labelBuilder = new LabelBuilder(eventPrinter);
        File output = labelBuilder.build(context, person);

        print(output, null);
        Log.d(TAG, "printPerson labelBuildDone");
    }

    /**
     * Each call returns a new builder tied to the current eventPrinter.
     */
    public LabelBuilder getLabelBuilder() {
        return new LabelBuilder(eventPrinter);
    }

    public EventPrinter getEventPrinter() {
        return eventPrinter;
    }

    /**
     * preType, when not null, overrides the label type taken from eventPrinter.
     */
    public static class EventPrintJob {
        public File image;
        public String preType;

        public EventPrintJob(File image, String preType) {
            this.image = image;
            this.preType = preType;
        }
    }

    /**
     * status is "ok", "error", a reply string from the socket peer, or null after a socket
     * IOException.
     */
    public static class EventPrintJobDone {
        public String status;

        public EventPrintJobDone(String status) {
            this.status = status;
        }
    }

    /**
     * Unlike the two-argument overload, this one notifies onPrintStart first.
     */
    public void print(File image) {
        if (onStatusUpdate != null)
            onStatusUpdate.onPrintStart();
        print(image, null);
    }

    /**
     * Returns at once; the actual work happens in printJob on a background thread.
     */
    public void print(File image, String preType) {
        EventBus.getDefault().post(new EventPrintJob(image, preType));
    }

    /**
     * Runs on an EventBus background thread. The raspberry/bluetooth path talks over the raw
     * socket, and every other combination goes through the Brother SDK. Either way it ends by
     * posting EventPrintJobDone, with a null status when the socket path hits an IOException.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void printJob(EventPrintJob ev) {
        // printing is never set true on this path.
        if (DEBUG_MODE) {
            EventBus.getDefault().post(new EventPrintJobDone("ok"));
            printing = false;
            return;
        }

        int frontBackCounter = 0;
        File image = ev.image;
        String preType = ev.preType;
        Log.d(TAG, "printJob");
        printing = true;
        String status;
        // Only the bluetooth plus "raspberry" combination uses the socket protocol.
        if (this.mode.equals("bluetooth") && this.type.equals("raspberry")) {
            // Polls every 100 ms so a ping that is mid-exchange finishes before the lock is taken.
            while (keepAliveRunning) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "printJob start");
            synchronized (this) {
            // Runs once, or twice when frontBack is set: on the first pass frontBackCounter is 0,
            // so it is incremented and the image is sent again; on the second pass it is 1 and the
            // loop breaks.
            do {
                // Falls back to the placeholder if no printer settings have loaded yet.
                if (eventPrinter == null) {
                    eventPrinter = EventPrinter.placeholder();
                }
                String type = eventPrinter.getType();

                if (preType != null) {
                    type = preType;
                }

                LabelBuilder.Mode mode = new LabelBuilder.Mode(type);

                try {
                    OutputStream os = btsocket.getOutputStream();
                    InputStream is = btsocket.getInputStream();
                    JsonObject jout = new JsonObject();
                    // The header carries the file size in bytes, the width and height for the
                    // chosen mode's qrcode value, and every mode from buildModes.
                    jout.addProperty("size", image.length());

                    JsonObject currentMode = new JsonObject();

                    int width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(mode.qrcode);
                    int height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(mode.qrcode);
                    currentMode.addProperty("width", width);
                    currentMode.addProperty("height", height);
                    Log.d("Mode", currentMode.toString());
                    jout.add("mode", currentMode);
                    jout.add("modes", buildModes());
                    String sout = jout.toString();

                    Log.d("SOUT", sout);
                    os.write(sout.getBytes(), 0, sout.length());

                    // The first reply acknowledges the header, and only then is the file streamed.
                    // If it is not "ok", no bytes are sent but a second reply is still read.
                    status = readStatus(is);
                    if (status != null && status.equals("ok")) {
                        FileInputStream fis = new FileInputStream(image);
                        int len = 0;
                        int total = 0;
                        try {
                            os.flush();
                            // Copies the file in chunks the size of the buffer; total is logged so
                            // it can be checked against the size sent in the header.
                            while (len != -1) {
                                len = fis.read(buffer, 0, buffer.length);
                                if (len != -1) {
                                    os.write(buffer, 0, len);
                                    total += len;
                                }
                            }
                            os.flush();
                        } finally {
                            fis.close();
                        }
                        Log.d(TAG, "printJob finished image transfer with " + total);
                    } else {
                        Log.d(TAG, "printJob error unknown");
                    }

                    // The second reply reports the print result and becomes the status posted in
                    // EventPrintJobDone.
                    status = readStatus(is);
                    if (status != null && status.equals("ok")) {
                        Log.d(TAG, "printJob done");
                    } else {
                        Log.d(TAG, "printJob not printed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The socket is closed only when a listener is set. Either way the status
                    // becomes null and the loop ends.
                    if (onStatusUpdate != null) {
                        onStatusUpdate.onDisconnected();
                        close();
                    }
                    status = null;
                    break;
                }

                if (!frontBack || frontBackCounter >= 1) {
                    break;
                }

                frontBackCounter++;
            } while (true);
            }
        } else {
            if (eventPrinter == null) {
                eventPrinter = EventPrinter.placeholder();
            }
            String type = eventPrinter.getType();
            if (preType != null) {
                type = preType;
            }

            LabelBuilder.Mode mode = new LabelBuilder.Mode(type);
            // A height above 62 switches the job to landscape and anything else to portrait, so a
            // mode with height 90 prints landscape.
            int height = Measurements.getRealHeightForQrCodeValue(mode.qrcode);
            if (height > 62) {
                PrinterInfo pi = mPrinter.getPrinterInfo();
                pi.orientation = PrinterInfo.Orientation.LANDSCAPE;
                mPrinter.setPrinterInfo(pi);
            } else {
                PrinterInfo pi = mPrinter.getPrinterInfo();
                pi.orientation = PrinterInfo.Orientation.PORTRAIT;
                mPrinter.setPrinterInfo(pi);
            }

            // Each printImage call sits between startCommunication and endCommunication, including
            // the retry below.
            mPrinter.startCommunication();

            PrinterStatus printerStatus = mPrinter.printImage(BitmapFactory.decodeFile(image.getAbsolutePath()));

            // Retries once with the other label index; a second wrong-label error ends as "error".
            if (printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                if (initialLabelNameIndex == LabelInfo.QL700.W62.ordinal()) {
                    initialLabelNameIndex = LabelInfo.QL700.W62RB.ordinal();
                } else {
                    initialLabelNameIndex = LabelInfo.QL700.W62.ordinal();
                }

                mPrinter.endCommunication();

                PrinterInfo info = mPrinter.getPrinterInfo();
                info.labelNameIndex = initialLabelNameIndex;
                mPrinter.setPrinterInfo(info);

                mPrinter.startCommunication();

                printerStatus = mPrinter.printImage(BitmapFactory.decodeFile(image.getAbsolutePath()));
            }

            // Only socket failure and wrong label map to "error"; every other error code is
            // reported as "ok".
            status = "ok";
            if (printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED) {
                status = "error";
            } else if (printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                status = "error";
            }

            Log.d(TAG, "printJob done " + status);
            mPrinter.endCommunication();
        }

        // Both paths post the result here; printing is cleared afterwards, which lets keep-alive
        // continue.
        EventBus.getDefault().post(new EventPrintJobDone(status));

        printing = false;
    }

    /**
     * Runs on the main thread. Success needs status "ok". A non-null, non-"ok" status closes the
     * link, while a null status was already handled in printJob. With no listener set nothing
     * happens, and person is not cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printJobDone(EventPrintJobDone ev) {
        if (onStatusUpdate != null) {
            onStatusUpdate.onPrintEnd((ev.status != null && ev.status.equals("ok")), person);
            person = null;
            if (ev.status != null && !ev.status.equals("ok")) {
                onStatusUpdate.onDisconnected();
                close();
            }
        }
    }

    public void close() {
        // Cleared first so a pending keep-alive does not re-post itself. For SDK-only helpers
        // btsocket is null and only the flag changes.
        connected = false;
        if (btsocket != null) try {
            btsocket.getInputStream().close();
            btsocket.getOutputStream().close();
            btsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds four entries that all use the width for qrcode value 0, with heights for values 0, 1,
     * 3 and 5, in that order.
     */
    private JsonArray buildModes() {
        JsonArray array = new JsonArray();
        JsonObject jmode0 = new JsonObject();
        jmode0.addProperty("width", Measurements.getRealWidthForQrCodeValue(0));
        jmode0.addProperty("height", Measurements.getRealHeightForQrCodeValue(0));
        array.add(jmode0);

        JsonObject jmode1 = new JsonObject();
        jmode1.addProperty("width", Measurements.getRealWidthForQrCodeValue(0));
        jmode1.addProperty("height", Measurements.getRealHeightForQrCodeValue(1));

        array.add(jmode1);

        JsonObject jmode2 = new JsonObject();
        jmode2.addProperty("width", Measurements.getRealWidthForQrCodeValue(0));
        jmode2.addProperty("height", Measurements.getRealHeightForQrCodeValue(3));

        array.add(jmode2);

        JsonObject jmode3 = new JsonObject();
        jmode3.addProperty("width", Measurements.getRealWidthForQrCodeValue(0));
        jmode3.addProperty("height", Measurements.getRealHeightForQrCodeValue(5));

        array.add(jmode3);
        return array;
    }

    /**
     * onPrintEnd and onEventPrinterLoaded arrive on the main thread. onDisconnected can come from
     * background threads in runKeepAlive and printJob, or from the main thread in printJobDone.
     */
    public interface OnStatusUpdateListener {
        void onDisconnected();

        void onPrintStart();

        void onPrintEnd(boolean success, Person person);

        void onEventPrinterLoaded(EventPrinter eventPrinter);
    }

    public boolean isFrontBack() {
        return frontBack;
    }

    /**
     * Only the socket path of printJob reads this, once per pass of its loop.
     */
    public void setFrontBack(boolean frontBack) {
        this.frontBack = frontBack;
    }

    public OnStatusUpdateListener getOnStatusUpdate() {
        return onStatusUpdate;
    }

    public void setOnStatusUpdate(OnStatusUpdateListener onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }

    /**
     * Affects only later calls to doLoadEventPrinter.
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Uses the locally stored printer for the event only if none is loaded, then asks for a fresh
     * one; onLoadEventPrinter handles the reply.
     */
    public void doLoadEventPrinter(Context context) {
        if (eventPrinter == null)
            eventPrinter = EventPrinter.fromBD(context, event.getEventID());

        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
    }

    /**
     * A response body replaces eventPrinter, is saved through the dialog's Context and is reported
     * to the listener. An empty body resets to the placeholder without telling the listener. The
     * dialog is dismissed in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded ev) {
        if (ev.response.body() == null) {
            eventPrinter = EventPrinter.placeholder();
        } else {
            eventPrinter = ev.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());

            if (onStatusUpdate != null) {
                onStatusUpdate.onEventPrinterLoaded(eventPrinter);
            }
        }

        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
