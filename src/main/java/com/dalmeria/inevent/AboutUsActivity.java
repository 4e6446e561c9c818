/*
 * Shows an about screen where tapping some views opens web pages in the browser and, only for a
 * signed-in user, a feedback dialog. The dialog's OK button posts the typed text on the default
 * EventBus as a SendFeedbackEvent. The reply comes back as a SendFeedbackSuccessEvent to
 * onSendFeedbackSuccess. That reply is only delivered between onResume and onPause, while the
 * activity is registered. The Up item and the back key both end by calling
 * GlobalContents.slideTransitionFinish.
 */
package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutUsActivity extends ToolbarActivity {

    /**
     * Read once in onCreate. A null value means no authenticated user, so the feedback view is
     * hidden and gets no listener.
     */
    private Person user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        getSupportActionBar().setTitle(R.string.AboutUs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        // Each link listener acts on the release (ACTION_UP) and consumes it. Every other action
        // returns false.
        findViewById(R.id.mainPage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example/"));
                    startActivity(browse);
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.facebook).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
                    startActivity(browse);
                    return true;
                }
                return false;
            }
        });

        // The user check happens only once, at creation, so signing in while this screen is open
        // does not reveal the feedback view.
        if (user != null) {
            findViewById(R.id.sendFeedback).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Inflated with no parent because the dialog supplies the container
                        // through setView.
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        // Declared final so the OK callback can read whatever text is in the field
                        // when the button is pressed.
                        final EditText editComment = (EditText) dialogView.findViewById(R.id.editComment);
                        AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsActivity.this);
                        AlertDialog dialog = builder
                                .setTitle(getString(R.string.buttonSendFeedback))
                                .setView(dialogView)
                                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The company ID is sent as a string. Only the subscriber
                                        // of SendFeedbackEvent does the sending; this screen just
                                        // posts and waits for the success event.
                                        EventBus.getDefault().post(new PersonService.SendFeedbackEvent(user, String.valueOf(Constants.COMPANY_ID), editComment.getText().toString()));
                                    }
                                })
                                .setNegativeButton(R.string.buttonCancel, null)
                                .create();

                        dialog.show();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            findViewById(R.id.sendFeedback).setVisibility(View.GONE);
        }

        // Made visible for every user, signed in or not.
        findViewById(R.id.whiteLabelLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Delivered only while registered. If the user leaves before the success event arrives, no
     * toast is shown.
     */
    @Subscribe
    public void onSendFeedbackSuccess(PersonService.SendFeedbackSuccessEvent event) {
        ToastHelper.make(R.string.toastThanksFeedback, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the two calls paired, so the
        // activity is never registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Only the home item is handled and returns true. Every other item reports false, so it is
        // not consumed here.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                ret = true;
            }
        }
        return ret;
    }
}
