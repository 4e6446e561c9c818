/*
 * Checks that two kiosks opened one after the other each register their own walk-in visitor. The
 * test signs a staff account in and stores it and event 101 in GlobalContents, loads the tool key
 * through EventBus and stores a printer choice. openKiosk then starts a KioskActivity and waits
 * for its form data. register fills the registration fields, answers the form's questions and
 * polls the server until the visitor is enrolled. The first kiosk is destroyed before the second
 * opens, and at the end the EventBus log is searched for any message that names KioskActivity.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KioskRegistrationTest extends ServerTest {

    /**
     * The application context is shared by the helpers and the test. token is assigned by the test
     * and must be set before register polls the server with it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String token;

    /** Opens a kiosk as the access-control screen does, once its registration form has been loaded. */
    private ActivityController<KioskActivity> openKiosk() throws Exception {
        Intent intent = new Intent(app, KioskActivity.class);
        intent.putExtra("printer", PrinterSettingsActivity.getFromCache(app));
        // setup() runs the lifecycle up to resume synchronously, but the registration form arrives
        // later from the server. The controller is returned only once the kiosk's dataList is set,
        // so callers always get a kiosk whose form is loaded.
        final ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class, intent).setup();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return kiosk.get().dataList != null;
            }
        }));
        return kiosk;
    }

    /** A visitor fills the kiosk's registration form; returns once the server has enrolled them. */
    private void register(KioskActivity kiosk, String name, final String email) throws Exception {
        // Idling lets the registration fields opened by the form button appear before they are
        // looked up.
        kiosk.findViewById(R.id.buttonForm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) kiosk.findViewById(R.id.edtName)).setText(name);
        ((EditText) kiosk.findViewById(R.id.edtUsername)).setText(email);
        ((EditText) kiosk.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) kiosk.findViewById(R.id.edtPassword)).setText("visitor-pass");
        ((EditText) kiosk.findViewById(R.id.edtRole)).setText("Engineer");
        ((EditText) kiosk.findViewById(R.id.edtCompany)).setText("Acme");
        // All fields are filled first and only the company's next button is tapped, so this single
        // tap has to carry the whole set of fields forward.
        kiosk.findViewById(R.id.txtNextEmpresa).performClick();
        // The visitor answers the event's form one question after another.
        final KioskActivity shown = kiosk;
        // The question views appear only after the server answers, so this waits for the form's
        // next button before answering anything.
        assertTrue("form shown", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return shown.findViewById(R.id.txtBtnFeedbackNext) != null;
            }
        }));
        // Answers at most 10 questions and stops early once the next button is gone. Each pass
        // taps yes when a yes/no question is shown and types the fixed digit string when a text
        // answer is shown. For example, a form with one yes/no question and one text question
        // leaves the loop after two passes if the second tap removes the button.
        for (int i = 0; i < 10 && kiosk.findViewById(R.id.txtBtnFeedbackNext) != null; i++) {
            if (kiosk.findViewById(R.id.btnYes) != null)
                kiosk.findViewById(R.id.btnYes).performClick();
            if (kiosk.findViewById(R.id.edtAnswer) != null)
                ((EditText) kiosk.findViewById(R.id.edtAnswer)).setText("52998224725");
            kiosk.findViewById(R.id.txtBtnFeedbackNext).performClick();
            // Idling after each tap lets the next question replace the current one before the loop
            // checks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Enrolment is confirmed on the server rather than on screen: the event's person lookup by
        // e-mail must answer 200. Any exception from the call counts as not yet enrolled and does
        // not end the test.
        assertTrue(email + " enrolled", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    return NetworkHelper.getRetrofit(app).create(PersonService.Calls.class)
                            .eventGetPerson(token, 101, email).execute().code() == 200;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // Runs whatever the kiosk posted after submitting, so nothing is still queued when the
        // caller destroys the activity or opens the next kiosk.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondKioskRegistersItsOwnVisitor() throws Exception {
        Person staff = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        token = staff.getTokenID();
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(staff);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app)
                .create(EventService.Calls.class).get(token, 101).execute().body());
        // Requests the tool configuration through EventBus. The wait below holds until
        // ContentHelper has a tool key.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        app.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("connection", "bluetooth").putString("type", "brother")
                .putString("name", "QL-820NWB").putString("address", "00:80:77:31:01:07").commit();
        new KioskActivity.PrinterHelperModel().set(null);

        ActivityController<KioskActivity> first = openKiosk();
        register(first.get(), "Ines Ito", "ines@example.com");
        // Takes the first kiosk all the way to destroyed, so the second one runs with the first
        // torn down.
        first.pause().stop().destroy();

        // The second kiosk's form load reaches no helper of the first one, which would send Ines again.
        ActivityController<KioskActivity> second = openKiosk();
        register(second.get(), "Joao Jardim", "joao@example.com");
        // Any EventBus log line that names KioskActivity fails the test. The line itself is the
        // assertion message, so a failure shows which entry matched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus"))
            assertFalse(item.msg, item.msg.contains("KioskActivity"));
    }
}
