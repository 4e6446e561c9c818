/*
 * Watches connectivity broadcasts and reports to a listener only when the device switches between
 * connected and disconnected. The listener also supplies the Context used for registering. The
 * constructor registers at once and reports the initial state one time, and unregister stops
 * delivery through the same context.
 */
package com.dalmeria.inevent.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateMonitor extends BroadcastReceiver {

    private Listener mListener;
    /**
     * Last reported state; onReceive compares against it, so broadcasts that bring no change are
     * not forwarded.
     */
    private boolean mIsUp;

    public NetworkStateMonitor(Listener listener) {

        mListener = listener;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        mListener.getContext().registerReceiver(this, filter);

        mIsUp = isUp();
        mListener.onNetworkStateChange(mIsUp);
    }

    public void unregister() {

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here, so repeated calls are harmless.
            mListener.getContext().unregisterReceiver(this);
        }
        catch (Exception e) {
            // Nothing to do here
        }
    }

    public boolean isUp() {

        ConnectivityManager cm = (ConnectivityManager) mListener.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as up.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isUp = isUp();

        if (isUp != mIsUp) {

            mIsUp = isUp;
            mListener.onNetworkStateChange(mIsUp);
        }
    }

    public interface Listener {
        void onNetworkStateChange(boolean isConnected);

        Context getContext();
    }
}
