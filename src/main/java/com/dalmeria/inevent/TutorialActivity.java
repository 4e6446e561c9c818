/*
 * First-run tutorial, opened by MainActivity (which finishes) while isFirstTime is true.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class TutorialActivity extends ToolbarActivity {

    /**
     * Whether the tutorial is still to be shown on this device.
     */
    public static boolean isFirstTime(Context context) {
        // GAP: true until the tutorial has been shown once on this device (a stored flag that the
        // tutorial sets when it ends); false for now, so start-up goes on to the event list
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.tutorialTitle);
        }

        // GAP: show the tutorial pages; at the end store that it was shown, start MainActivity and
        // finish
    }
}
