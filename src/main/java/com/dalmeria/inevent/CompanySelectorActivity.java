/*
 * Company picker, opened by MainActivity when the app has no company set (Constants.COMPANY_ID is
 * -1).
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class CompanySelectorActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_selector);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.companySelectorTitle);
        }

        // GAP: list the companies to choose from; the chosen one becomes the app's company, then
        // MainActivity is started and this screen finishes
    }
}
