package com.dalmeria.inevent.helper;

/**
 * What an attendance list or a check-in is for: an activity (lecture) or the whole event.
 */
public enum PresenceFor {
    UNDEFINED, LECTURE, EVENT
}
