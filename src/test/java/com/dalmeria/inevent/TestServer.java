package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import eventserver.EventServer;

/**
 * Starts the stand-in event server on a free loopback port and points the app at it; the app's services
 * take their address when the application starts, so a test class calls start() in @BeforeClass.
 */
public class TestServer {

    public static EventServer server;

    public static void start() {
        if (server != null)
            server.stop();
        server = EventServer.start(0);
        System.setProperty(NetworkHelper.API_URL_PROPERTY, server.getBaseUrl());
    }

    /**
     * Ends a test as a new process would start: signs out (clearing the session, the stored settings and the
     * local database) and drops the process-wide singletons that outlive a test's application: the default
     * EventBus, so the next test's application registers its services on a new one, the snackbar queue,
     * whose pending snackbar would otherwise hold back the next test's snackbars, the open chat's markers, and
     * ORMLite's shared database helper, which would keep the first test's database file.
     */
    public static void reset() throws Exception {
        GlobalContents.signOut(RuntimeEnvironment.getApplication());
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager");
        OpenHelperManager.setHelper(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The tutorial was seen on an earlier run, so MainActivity opens the event list. */
    public static void tutorialSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(".tutorial.shown", true).commit();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    public interface Condition {
        boolean holds();
    }
}
