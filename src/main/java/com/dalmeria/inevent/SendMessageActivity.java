package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Writes a message to the whole event, to the people of one lecture or to one person. Extras: TARGET
 * (Constants.MESSAGE_EVENT, MESSAGE_ACTIVITY or MESSAGE_PERSON), with LECTURE (the activityID) or
 * PERSON (the personID).
 */
public class SendMessageActivity extends ToolbarActivity {

    private int target;
    private int lectureID;
    private int personID;

    private EditText editMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        getSupportActionBar().setTitle(R.string.sendMessageTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        target = getIntent().getIntExtra("TARGET", Constants.MESSAGE_EVENT);
        lectureID = getIntent().getIntExtra("LECTURE", 0);
        personID = getIntent().getIntExtra("PERSON", 0);

        editMessage = (EditText) findViewById(R.id.editMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = editMessage.getText().toString().trim();
                if (message.isEmpty()) {
                    editMessage.setError(getString(R.string.errMessageEmpty));
                } else {
                    send(message);
                }
            }
        });
    }

    private void send(String message) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        String tokenID = globalContents.getAuthenticatedUser().getTokenID();
        String eventID = String.valueOf(globalContents.getCurrentEvent().getEventID());
        DefAPI api = new DefAPI(new SendMessage());

        switch (target) {
            case Constants.MESSAGE_ACTIVITY:
                News.createForActivity(tokenID, eventID, String.valueOf(lectureID), message, api);
                break;
            case Constants.MESSAGE_PERSON:
                News.createForPerson(tokenID, eventID, String.valueOf(personID), message, api);
                break;
            default:
                News.createForEvent(tokenID, eventID, message, api);
                break;
        }
    }

    /**
     * The server's answer: sent closes the screen with FOR_SEND_MESSAGE_OK; otherwise the text stays
     * for another try.
     */
    class SendMessage extends Delegate {

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw) {
            if (hasInternet && response.code() == 200) {
                ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
                setResult(Constants.FOR_SEND_MESSAGE_OK);
                finish();
            } else {
                ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
            }
        }

        @Override
        public Context getContext() {
            return SendMessageActivity.this;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
