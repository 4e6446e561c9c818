/*
 * New-password form of the password recovery, opened by MainActivity from a recovery link
 * (extras forRecovery and tokenID). The link's token arrives as the "TOKEN_ID_EXTRA" extra.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecoveryPasswordFormActivity extends ToolbarActivity {

    /**
     * Both fields are read only when Save is tapped, so they are kept from onCreate rather than
     * looked up each time.
     */
    private EditText editPassword;
    private EditText editPasswordConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_password_form);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.recoveryPasswordTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editPassword = (EditText) findViewById(R.id.editPassword);
        editPasswordConfirm = (EditText) findViewById(R.id.editPasswordConfirm);

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = editPassword.getText().toString();
                // The empty check comes first because two empty fields are equal: "" and "" would
                // pass the comparison below and an empty password would be sent.
                if (password.isEmpty() || editPasswordConfirm.getText().toString().isEmpty()) {
                    ToastHelper.make(R.string.toastFillBothPasswords, RecoveryPasswordFormActivity.this);
                } else if (!password.equals(editPasswordConfirm.getText().toString())) {
                    // Reached only when both fields are filled but differ, for example "abc1"
                    // against "abc2"; nothing is sent.
                    ToastHelper.make(R.string.toastPasswordsDiffer, RecoveryPasswordFormActivity.this);
                } else {
                    // The link's token names the session whose password changes.
                    Person person = new Person();
                    person.setTokenID(getIntent().getStringExtra("TOKEN_ID_EXTRA"));
                    // The Person carries only the token, and the password travels beside it in the
                    // event; the answer comes back on the bus as a ChangePasswordResponseEvent or
                    // ChangePasswordErrorEvent, handled below.
                    EventBus.getDefault().post(new SignInService.ChangePasswordEvent(password, person));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen listens only while resumed, so an answer posted while it is paused is not
        // delivered here and shows no toast.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasswordChanged(SignInService.ChangePasswordResponseEvent ev) {
        // Only a successful answer closes the form; a refused one keeps the typed passwords so
        // Save can be tried again.
        if (ev.jsonResponse.isSuccessful()) {
            ToastHelper.make(R.string.toastPasswordChanged, this);
            finish();
        } else {
            ToastHelper.make(R.string.toastPasswordNotChanged, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasswordChangeError(SignInService.ChangePasswordErrorEvent ev) {
        // A failed request also leaves the form open, so the user can tap Save again once the
        // network is back.
        ToastHelper.make(R.string.toastNetworkError, this);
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
