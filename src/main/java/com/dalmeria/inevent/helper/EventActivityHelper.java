package com.dalmeria.inevent.helper;

/**
 * State shared by the event screen and the screens it opens. inSchedule is set while a schedule or
 * person selector opened from the event screen is showing, and cleared when it returns.
 */
public class EventActivityHelper {

    private static EventActivityHelper helper;

    public boolean inSchedule = false;

    public static synchronized EventActivityHelper getHelper() {
        if (helper == null) {
            helper = new EventActivityHelper();
        }
        return helper;
    }
}
