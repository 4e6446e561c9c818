/*
 * First-run tutorial, opened by MainActivity (which finishes) while isFirstTime is true.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class TutorialActivity extends ToolbarActivity {

    /**
     * Kept in the app's own preferences (MainActivity.PREFS_NAME), which a sign-out leaves alone.
     */
    private static final String TUTORIAL_SHOWN = ".tutorial.shown";

    /**
     * Whether the tutorial is still to be shown on this device.
     */
    public static boolean isFirstTime(Context context) {
        return !context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(TUTORIAL_SHOWN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.tutorialTitle);
        }

        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(TUTORIAL_SHOWN, true).apply();

                startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
