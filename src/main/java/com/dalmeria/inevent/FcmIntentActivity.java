/*
 * Acts as a pass-through screen opened when the user taps a push notification: it reads the push
 * payload from the intent extras, picks a target screen from the "uri" value, starts it and then
 * finishes itself. Pushes with no extras, no "uri", or an "eventID" that differs from the current
 * event are dropped without opening anything. Every path ends in finish(), so this activity never
 * stays on the back stack. The current event comes from GlobalContents; the rest of the routing
 * data is read only from the extras.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;

public class FcmIntentActivity extends Activity {

    /**
     * Each URI_ constant is a possible value of the "uri" key in the push payload. The meeting
     * values have no case of their own in onCreate, so they reach the default branch and open
     * MainActivity.
     */
    public static final String URI_MEETING_CONFIRM = "meeting/confirm";
    public static final String URI_MEETING_CHANGE = "meeting/change";
    public static final String URI_MEETING_ASK = "meeting/ask";
    public static final String URI_MEETING_REVOKE = "meeting/revoke";

    public static final String URI_RSVP = "event.person/rsvp";
    public static final String URI_QUIZ = "quiz/create";
    public static final String URI_CHAT = "chat/send";
    public static final String URI_CHECK_IN = "event.person/checkIn";

    public static final String URI_LODGING_ADDED = "lodging.person/added";
    public static final String URI_LODGING_INVITED = "lodging.person/invited";
    public static final String URI_LODGING_CONFIRMED = "lodging.person/confirmed";
    public static final String URI_LODGING_REJECTED = "lodging.person/rejected";

    public static final String URI_FEED_COMMENT = "feed/comment";
    public static final String URI_FEED_LIKE = "feed/like";
    public static final String URI_NEWS_ACTIVITY = "news/activity.create";
    public static final String URI_NEWS_EVENT = "news/event.create";
    public static final String URI_NEWS_PERSON = "news/person.create";
    public static final String URI_VIDEO_SUCCESS = "feed/videoSucess";

    public static final String URI_FEEDBACK_EVENT = "feedback/event.create";
    public static final String URI_FEEDBACK_ACTIVITY = "feedback/activity.create";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Bundle extra = getIntent().getExtras();
        // May be null when no event is selected; in that case the event filter below lets every
        // push through.
        Event event = globalContents.getCurrentEvent();

        if(null != extra)
        {
            String uri = extra.getString("uri");

            if(uri == null)
            {
                finish();
            }
            else
            {
                // A missing or non-numeric "eventID" becomes -1, which marks a push that is not
                // tied to any event and so skips the filter. Example: eventID "12" while the
                // current event is 15 gives 12 != 15, and the push is dropped.
                int eventID = AbstractModel.parseInt(extra.getString("eventID"), -1);

                // Ignore pushes that belong to another event than the current one
                if(eventID != -1)
                {
                    if(event != null)
                    {
                        if (event.getEventID() != eventID) {
                            finish();
                            // The return is required because finish() does not stop this method;
                            // without it the switch below would still start a screen for a push
                            // from another event.
                            return;
                        }
                    }
                }

                Intent intent;
                switch(uri)
                {
                    case FcmIntentActivity.URI_LODGING_ADDED:
                    case FcmIntentActivity.URI_LODGING_INVITED:
                    case FcmIntentActivity.URI_LODGING_CONFIRMED:
                    case FcmIntentActivity.URI_LODGING_REJECTED:

                        intent = new Intent(getApplicationContext(), LodgingActivity.class);
                        break;

                    case FcmIntentActivity.URI_CHAT:
                        intent = new Intent(getApplicationContext(), ChatActivity.class);
                        // For chat pushes "value" holds the other person's ID, or -1 when it is
                        // missing. CLEAR_TOP with SINGLE_TOP reuses a ChatActivity that is already
                        // on top instead of stacking a second one.
                        intent.putExtra("personID", AbstractModel.parseInt(extra.getString("value"), -1));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        break;

                    case FcmIntentActivity.URI_RSVP:
                        intent = new Intent(getApplicationContext(), EventActivity.class);
                        // An RSVP push opens EventActivity on its notification tab. NEW_TASK with
                        // CLEAR_TASK rebuilds the task so that EventActivity becomes its root.
                        intent.putExtra("showPage" , new Tab(Tab.Type.NOTIFICATION));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;

                    case FcmIntentActivity.URI_QUIZ:
                        intent = new Intent(getApplicationContext(), QuizActivity.class);
                        // "value" carries the quiz ID here, defaulting to -1.
                        intent.putExtra("quizID", AbstractModel.parseInt(extra.getString("value"), -1));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;

                    case FcmIntentActivity.URI_FEED_COMMENT:
                    case FcmIntentActivity.URI_FEED_LIKE:
                        intent = new Intent(getApplicationContext(), FeedCommentActivity.class);
                        // Both comment and like pushes open the same feed item, whose ID is
                        // carried in "value".
                        intent.putExtra("feedID", AbstractModel.parseInt(extra.getString("value"), -1));
                        break;

                    case FcmIntentActivity.URI_NEWS_ACTIVITY:
                        intent = new Intent(getApplicationContext(), EventActivity.class);
                        intent.putExtra("showPage" , new Tab(Tab.Type.NOTIFICATION));
                        break;

                    case FcmIntentActivity.URI_NEWS_EVENT:
                        intent = new Intent(getApplicationContext(), EventActivity.class);
                        intent.putExtra("showPage" , new Tab(Tab.Type.NOTIFICATION));
                        break;

                    case FcmIntentActivity.URI_NEWS_PERSON:
                        intent = new Intent(getApplicationContext(), EventActivity.class);
                        intent.putExtra("showPage" , new Tab(Tab.Type.NOTIFICATION));
                        break;

                    case FcmIntentActivity.URI_FEEDBACK_EVENT:
                        // Reuses the eventID parsed above, so this extra can be -1 when the push
                        // had no event.
                        intent = new Intent(this, FeedbackActivity.class);
                        intent.putExtra("eventID", eventID);
                        break;

                    case FcmIntentActivity.URI_FEEDBACK_ACTIVITY:
                        intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                        // For activity feedback, "value" holds the activity ID, not the event ID.
                        intent.putExtra("activityID", AbstractModel.parseInt(extra.getString("value"), -1));
                        break;

                    case FcmIntentActivity.URI_CHECK_IN:
                    case FcmIntentActivity.URI_VIDEO_SUCCESS:
                    // Check-in, video success, the meeting URIs and any unknown URI all fall back
                    // to MainActivity.
                    default:
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                        break;
                }

                // The target is started before this activity finishes, so the user sees only the
                // target screen.
                startActivity(intent);
                finish();
            }
        }
        else
        {
            // No extras means the launch did not come from a push, so there is nothing to route.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
