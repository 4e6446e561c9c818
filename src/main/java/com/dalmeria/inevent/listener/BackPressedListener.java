package com.dalmeria.inevent.listener;

/**
 * A fragment that wants the Back key first.
 */
public interface BackPressedListener {

    /** @return true when the fragment handled the key. */
    boolean onBackPressed();
}
