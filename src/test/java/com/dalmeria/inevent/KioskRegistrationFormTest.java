/*
 * Drives the kiosk registration screen and the feedback form helper under Robolectric, with server
 * calls made through NetworkHelper's Retrofit services. The first test signs a staff account in,
 * stores it, event 101 and a printer choice, types each registration field and taps its next
 * button, then waits for the form's first question. The second test hosts FeedbackHelperTotem in a
 * bare activity. Its load-success callback builds the question views into a FrameLayout, and the
 * test then answers the first question and checks the second one's title.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskRegistrationFormTest extends ServerTest {

    /**
     * Types into one field, taps that field's next button, then runs the main looper until idle so
     * that the work the click posted is done before the next lookup. The field and the button must
     * be in the current view hierarchy: a missing id yields null, and setText or performClick
     * throws.
     */
    private static void type(KioskActivity kiosk, int field, String text, int next) {
        ((EditText) kiosk.findViewById(field)).setText(text);
        kiosk.findViewById(next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWalkInVisitorIsAskedTheRegistrationFormsQuestions() throws Exception {
        // Staff signed in with event 101 current and a label printer chosen, as KioskActivityTest sets them.
        Context app = RuntimeEnvironment.getApplication();
        // The sign-in call runs synchronously on the test thread, and body().self is wrapped in a
        // Person whose token authorises the event fetch below. If the sign-in fails, body() is
        // null and the test stops here with an exception.
        Person staff = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(staff);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(staff.getTokenID(), 101).execute().body());
        // commit() writes synchronously, so the printer values are stored before
        // PrinterSettingsActivity.getFromCache is called for the intent extra below.
        app.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("connection", "bluetooth").putString("type", "brother")
                .putString("name", "QL-820NWB").putString("address", "00:80:77:31:01:07").commit();
        new KioskActivity.PrinterHelperModel().set(null);
        Intent intent = new Intent(app, KioskActivity.class).putExtra("printer", PrinterSettingsActivity.getFromCache(app));
        // setup() takes the kiosk through create, start and resume, and idling then runs what
        // those callbacks posted before the form button is tapped.
        final KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The visitor registers at the kiosk: name, e-mail, password, role, company.
        kiosk.findViewById(R.id.buttonForm).performClick();
        // Lets the screen opened by the form button finish appearing before the name field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The calls follow the form's order, and each runs after the previous next tap has been
        // processed. The company's next button is the last one tapped.
        type(kiosk, R.id.edtName, "Walk In", R.id.txtNextName);
        type(kiosk, R.id.edtEmail, "walkin@example.com", R.id.txtNextEmail);
        type(kiosk, R.id.edtPassword, "walk-pass", R.id.txtPasswordNext);
        type(kiosk, R.id.edtRole, "Tester", R.id.txtNextRole);
        type(kiosk, R.id.edtCompany, "Acme", R.id.txtNextEmpresa);

        // Then the form asks its first question, the CPF.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Polls for the answer field instead of idling for a fixed time, because the
                // form's questions arrive through an asynchronous server call.
                return kiosk.findViewById(R.id.edtAnswer) != null;
            }
        }));
        // The title shows the first question of event 101's form, which is the CPF.
        assertEquals("CPF", ((TextView) kiosk.findViewById(R.id.answerTitle)).getText().toString());
    }

    @Test
    public void aMultipleChoiceQuestionIsShownOnTheWalk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        // A plain Activity supplies only a window and a context, so none of the kiosk's code runs
        // and the helper is exercised on its own.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // The one-element array lets the anonymous listener reach the helper it is handed to. The
        // helper does not exist yet when the listener is created, and a captured local would have
        // to be final and already assigned.
        final FeedbackHelperTotem[] helper = new FeedbackHelperTotem[1];
        helper[0] = new FeedbackHelperTotem(new FeedbackHelperTotem.FeedbackListener() {
            @Override
            public void feedbackLoadError() {
            }

            @Override
            public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> dataList) {
                // Builds the question views into content as soon as the form arrives, with content
                // passed as both container arguments. The other callbacks stay empty because the
                // test only reads the resulting views.
                helper[0].buildFeedbackViews(dataList, R.layout.adapter_feedback_form, false, true, content, content);
            }

            @Override
            public void feedbackViewsNoFeedback() {
            }

            @Override
            public void feedbackViewsSuccess() {
            }

            @Override
            public void onFeedbackBack() {
            }

            @Override
            public void onFeedbackSubmit(JsonArray feedback) {
            }

            @Override
            public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {
            }
        });

        // The opening keynote's questions: "Was the talk useful?", then the multiple-choice "What was missing?".
        helper[0].loadFeedback(FeedbackHelperTotem.SELECTION.activity, carla, 1001);
        // Waits for the yes button, which belongs to the first, yes/no question built from the
        // loaded feedback.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return content.findViewById(R.id.btnYes) != null;
            }
        }));
        // The first question has to be answered before next is tapped, because the title check
        // below expects the helper to have moved on to the second question.
        content.findViewById(R.id.btnYes).performClick();
        content.findViewById(R.id.txtBtnFeedbackNext).performClick();

        // The answer title in the same container now shows the multiple-choice question.
        assertEquals("What was missing?", ((TextView) content.findViewById(R.id.answerTitle)).getText().toString());
    }
}
