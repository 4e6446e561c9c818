package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.content.Tab;

/**
 * A fragment shown as a tab of the event screen.
 */
public interface InEventTab {

    Tab.Type getType();

    /** Called when the user taps the tab that is already selected. */
    void onTabReSelect();
}
