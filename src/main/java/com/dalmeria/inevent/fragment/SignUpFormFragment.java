/*
 * Collects a name, login and password for a new account, checks the login locally, and hands the
 * sign-up to other components over the default EventBus. The fragment posts a company-load request
 * when its view is built. It then listens for three replies: the company tool data, which supplies
 * the terms link, a sign-up response and a sign-up error. Subscriptions exist only between
 * onResume and onPause, so replies posted while the fragment is paused do not reach it. A 200
 * response stores the new user and restarts MainActivity with the saved event ID, and any other
 * status code opens the secure-code form.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpFormFragment extends Fragment {

    public final static String TAG = SignUpFormFragment.class.getName();
    /**
     * Argument keys. EMAIL_EXTRA pre-fills the login field. EVENT_ID_EXTRA is carried through to
     * MainActivity after sign-up and is also the key used in the saved-instance bundle.
     */
    public final static String EMAIL_EXTRA = "EMAIL_EXTRA";
    public final static String EVENT_ID_EXTRA = "EVENT_ID_EXTRA";
    private ToolbarActivity mainActivity = null;
    private MaterialEditText editName, editUsername, editPassword;
    private CheckBox checkTerms;
    private Button buttonNext;
    /**
     * Stays 0 when neither the arguments nor a saved state supply a value; it is forwarded
     * unchanged as the eventID extra.
     */
    private int eventID = 0;
    private ProgressDialog progressDialog;
    private static final String EMAIL_REGEX = ".*@.*\\..*";
    private static final Pattern PATTERN = Pattern.compile(EMAIL_REGEX);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win over saved state. When arguments exist, the value saved by
        // onSaveInstanceState is not read, and a missing key in either bundle gives 0.
        if(getArguments()!=null){
            eventID = getArguments().getInt(EVENT_ID_EXTRA, 0);
        } else if(savedInstanceState!=null) {
            eventID = savedInstanceState.getInt(EVENT_ID_EXTRA, 0);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EVENT_ID_EXTRA, eventID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signup, container, false);

        // Asks for the company tool data; the reply arrives in loadCompany and fills agreement,
        // which the terms link below uses.
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity()));

        editName = (MaterialEditText) view.findViewById(R.id.editName);
        editUsername = (MaterialEditText) view.findViewById(R.id.editUsername);
        editPassword = (MaterialEditText) view.findViewById(R.id.editPassword);
        checkTerms = (CheckBox) view.findViewById(R.id.checkTerms);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());

        // An absent or empty email argument leaves the login field as the layout defines it.
        if(getArguments()!=null && !getArguments().isEmpty()){

            String email = getArguments().getString(EMAIL_EXTRA, "");

            if (email != null && !email.isEmpty()) {
                editUsername.setText(email);
            }

        }

        // When the tool does not use usernames, the field gets the email input type and hint, and
        // signUp then enforces EMAIL_REGEX; otherwise any text is accepted.
        if(!GlobalContents.getTool(getActivity()).isUsername()){
            editUsername.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editUsername.setHint(getActivity().getString(R.string.hintUsername_email));
            editUsername.invalidate();
        } else {
            editUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Placeholder texts replace hints and floating labels only when non-blank. Because they
        // run after the email hint above, a non-blank username placeholder overrides that hint.
        if(placeholder.getAppPassword()!= null && placeholder.getAppPassword().trim().length() > 0){
            editPassword.setHint(placeholder.getAppPassword());
            editPassword.setFloatingLabelText(placeholder.getAppPassword());
        }

        if(placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0){
            editUsername.setHint(placeholder.getAppUsername());
            editUsername.setFloatingLabelText(placeholder.getAppUsername());
        }

        if(placeholder.getAppName() != null && placeholder.getAppName().trim().length() > 0){
            editName.setHint(placeholder.getAppName());
            editName.setFloatingLabelText(placeholder.getAppName());
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        SoftKeyboardHelper.showKeyboardEditText(editName, getActivity());

        TextView textTerms = (TextView) view.findViewById(R.id.textTerms);
        if(textTerms!=null){
            textTerms.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean result = false;
                    // Opens the terms page only on finger release and returns true to consume that
                    // event; other touch actions return false. Until loadCompany has set
                    // agreement, a fixed default address is opened.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (getActivity() != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(agreement == null ? "https://portal.example/terms.php" : agreement));
                            startActivity(browserIntent);
                        }
                        result = true;
                    }
                    return result;
                }
            });
        }

        return view;
    }


    /**
     * Runs on the main thread for each LoadToolResponse received while registered. A missing field
     * or non-string value throws inside the try, is logged, and leaves agreement as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse ev) {
        if (ev.response.isSuccessful()) {
            try {
                JsonObject jTool = ev.response.body().self;
                jTool.get("shortName").getAsString();
                agreement = jTool.get("agreement").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the subscriber methods receive events only
        // while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        // The cast to SignInActivity throws if the host is any other ToolbarActivity, because the
        // title is set through that class's setToolbarTitle.
        if(((ToolbarActivity)getActivity()).getSupportActionBar()!=null){
            ((SignInActivity)getActivity()).setToolbarTitle(getString(R.string.buttonSignUp));
            ((ToolbarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void signUp(){
        // Nothing is checked or sent until the terms box is ticked. All checks then run without an
        // early exit, so every failing rule reports before the request is skipped.
        if(checkTerms.isChecked()) {
            boolean err = false;

            if(editUsername.getText().toString().length() < 5){
                editUsername.setError(getString(R.string.errUsernameInvalid));
                err = true;
            }

            // A login under 3 characters also fails the check above, and this setError replaces
            // that message: "ab" shows the too-short text, while "abcd" shows the invalid-username
            // text.
            if(editUsername.getText().toString().length() < 3){
                editUsername.setError(getString(R.string.errTextTooShort));
                err = true;
            }

            if(!GlobalContents.getTool(getActivity()).isUsername()) {
                // Email login: the username must look like an email address.
                String userName = editUsername.getText().toString();
                Matcher matcher = PATTERN.matcher(userName);
                if ( !matcher.matches() ) {
                    ToastHelper.make("Please, use a valid email address!", getActivity());
                    err = true;
                }
            }

            // The dialog is indeterminate and is dismissed by onSignUpResponseEvent or
            // onSignUpErrorEvent; the outcome returns only as one of those events.
            if(!err) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signUpProgress), true);
                EventBus.getDefault().post(new SignInService.SignUpEvent(editName.getText().toString(), editUsername.getText().toString(), editPassword.getText().toString()));
            }
        } else {
            ToastHelper.make(getString(R.string.please_accept_terms), getActivity());
        }
    }

    /**
     * Terms link target; it stays null until loadCompany receives a response with an agreement
     * string.
     */
    private String agreement;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpResponseEvent(SignInService.SignUpResponseEvent signUpResponseEvent){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        if(signUpResponseEvent.jsonResponse!=null){
            // A 200 with a body completes sign-up, and a 200 with no body does nothing further.
            // Any other code opens the secure-code form for the username carried by the event.
            if(signUpResponseEvent.jsonResponse.code() == 200) {
                if(signUpResponseEvent.jsonResponse.body()!=null) {
                    JsonObject jObject = signUpResponseEvent.jsonResponse.body().self;

                    ContentHelper ch = ContentHelper.getContentHelper(getActivity());

                    Person authenticatedPerson = new Person(jObject);

                    GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
                    Event event = globalContents.getCurrentEvent();
                    // Refreshes the new person against the current event only when one is set.
                    if(event!=null){
                        authenticatedPerson.refresh(event, getActivity());
                    }

                    ContentHelper.setKey(getActivity(), "signUp.name", editName.getText().toString());

                    //Post event to bind user device
                    EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(getActivity())));

                    // The device binding is posted first, with the new person's token and the ID
                    // from FcmInstanceIDListenerService. Then the user is stored and all stored
                    // events are cleared before MainActivity starts with the saved event ID.
                    ch.insertAuthenticatedUser(authenticatedPerson, getActivity());
                    Event.deleteAllEvents(getActivity());

                    Intent intent = new Intent(getActivity(), MainActivity.class);

                    intent.putExtra("eventID", eventID);
                    // CLEAR_TOP removes activities above an existing MainActivity in the task.
                    // Together with finish(), this keeps back navigation from returning to the
                    // sign-in screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            } else {
                SignInFragment.openSecureCodeForm(mainActivity, this, signUpResponseEvent.username, getFragmentManager());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpErrorEvent(SignInService.SignUpErrorEvent signUpErrorEvent){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }
}
