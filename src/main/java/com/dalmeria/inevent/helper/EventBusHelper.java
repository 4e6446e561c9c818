package com.dalmeria.inevent.helper;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers and unregisters subscribers safely: a second register or an unregister of an object
 * that is not registered changes nothing.
 */
public class EventBusHelper {

    public static void register(EventBus bus, Object subscriber) {
        if (subscriber != null && !bus.isRegistered(subscriber))
            bus.register(subscriber);
    }

    public static void unregister(EventBus bus, Object subscriber) {
        if (subscriber != null && bus.isRegistered(subscriber))
            bus.unregister(subscriber);
    }

    public static void postDelayed(final EventBus bus, final Object event, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                bus.post(event);
            }
        }, delayMillis);
    }
}
