/*
 * Stand-in for the app's beacon service. Beacons are a device (Bluetooth LE transmitters at the
 * venue) that this build does not talk to: the event screen starts this service once Bluetooth has
 * been turned on, and it only logs that it was started and stops; no beacon is ever seen.
 */
package com.dalmeria.inevent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BeaconService extends Service {

    private static final String TAG = "BeaconService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "started; beacons are not scanned in this build");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
