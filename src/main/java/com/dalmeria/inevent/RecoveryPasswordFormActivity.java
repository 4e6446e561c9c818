/*
 * New-password form of the password recovery, opened by MainActivity from a recovery link
 * (extras forRecovery and tokenID). The link's token arrives as the "TOKEN_ID_EXTRA" extra.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class RecoveryPasswordFormActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_password_form);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.recoveryPasswordTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // GAP: ask for the new password twice; post SignInService.ChangePasswordEvent with it for
        // the session of the "TOKEN_ID_EXTRA" token, then say so and finish (errors as toasts)
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
