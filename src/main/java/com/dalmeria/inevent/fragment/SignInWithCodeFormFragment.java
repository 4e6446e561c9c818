/*
 * Signs a known user in with a secure code they type. The username and event ID come from the
 * arguments or the saved state, and creating the view posts a company-details request. Next posts
 * a SignInWithCodeEvent once the code has at least three characters. While resumed, the fragment
 * is registered on the default EventBus. A 200 reply with a body stores the authenticated person,
 * posts a device-binding request, deletes stored events and starts MainActivity with the event ID.
 * Any other reply, or an error event, shows a wrong-code toast and pops the back stack.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.HttpURLConnection;

public class SignInWithCodeFormFragment extends Fragment {
    public static final String
            TAG = SignInWithCodeFormFragment.class.getName(),
            EXTRA_USERNAME = "username";

    /**
     * Stays 0 when neither bundle supplies it; on success it is passed as the "eventID" extra to
     * MainActivity.
     */
    private int eventID = 0;
    private String username;
    private ProgressDialog progressDialog;
    private Button buttonNext;
    private MaterialEditText editSecureCode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
            // The null default lets the check below detect a missing username.
            username = getArguments().getString(EXTRA_USERNAME, null);
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            username = savedInstanceState.getString(EXTRA_USERNAME, null);
        }

        // Check if username is set
        if (username == null) getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pass to bundle
        outState.putInt("eventID", eventID);
        outState.putString(EXTRA_USERNAME, username);
    }

    /**
     * Function to build the arguments to create a SignInWithCodeFormFragment.
     *
     * @return The Bundle containing the username and eventID
     */
    private Bundle buildArguments() {
        Bundle args = new Bundle();

        args.putInt("eventID", eventID);
        args.putString(EXTRA_USERNAME, username);

        return args;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_signin_with_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Request company details
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(
                Constants.COMPANY_ID, getActivity()));

        editSecureCode = (MaterialEditText) view.findViewById(R.id.editSecureCode);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Event Bus
        EventBusHelper.register(EventBus.getDefault(), this);

        // Reset support action bar
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                    R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, the reverse of the order used in onResume.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    public void signIn() {
        boolean err = false;

        // Codes shorter than three characters get an inline error and send no request. For
        // example, "12" shows the error and "123" is sent. The length counts the raw text, so
        // spaces count too.
        if (editSecureCode.getText().toString().length() < 3) {
            editSecureCode.setError(getString(R.string.errTextTooShort));
            err = true;
        }

        if (!err) {
            // Indeterminate progress that only the two event handlers below dismiss.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getString(R.string.signInProgress), true);

            EventBus.getDefault().post(new SignInService.SignInWithCodeEvent(
                    username, editSecureCode.getText().toString()));
        }
    }

    /**
     * Any SignInResponseEvent posted while this fragment is registered arrives here. A null
     * jsonResponse only dismisses the dialog and hides the keyboard, leaving the form open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        // Dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Hide keyboard
        SoftKeyboardHelper.hideKeyboardEditText(editSecureCode, getActivity());

        // Check if response is valid
        if (signInResponseEvent.jsonResponse != null) {
            switch (signInResponseEvent.jsonResponse.code()) {
                case HttpURLConnection.HTTP_OK:
                    // A 200 with no body does nothing further: the dialog is gone and the form
                    // stays.
                    if (signInResponseEvent.jsonResponse.body() != null) {
                        // Get user from json
                        JsonObject personObj = signInResponseEvent.jsonResponse.body().self;

                        ContentHelper ch = ContentHelper.getContentHelper(getActivity());

                        // Parse as Person object
                        Person authenticatedPerson = new Person(personObj);

                        // Refresh person data
                        GlobalContents globalContents = GlobalContents.getGlobalContents(
                                getActivity());
                        Event currentEvent = globalContents.getCurrentEvent();
                        // The person's data is refreshed only when an event is currently selected.
                        if (currentEvent != null) {
                            authenticatedPerson.refresh(currentEvent, getActivity());
                        }

                        // Bind device
                        EventBus.getDefault().post(
                                new PersonService.BindDeviceEvent(
                                        authenticatedPerson.getTokenID(), "0",
                                        FcmInstanceIDListenerService.getRegistrationId(
                                                getActivity())));

                        // Save authenticated user
                        ch.insertAuthenticatedUser(authenticatedPerson, getActivity());

                        // Delete all Events
                        Event.deleteAllEvents(getActivity());

                        // Open MainActivity with user in it
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // With CLEAR_TOP, if MainActivity is already in the task, the activities
                        // above it are closed; the finish call below also closes this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("eventID", eventID);
                        getActivity().startActivity(intent);

                        // Finish this activity
                        getActivity().finish();
                    }
                    break;
                // Every non-200 status is treated as a wrong code, and the user returns to the
                // previous back-stack entry.
                default:
                    // Response code different than 200
                    ToastHelper.make(getString(R.string.toastWrongCodeGiven), getActivity());
                    // This pops the back stack that holds this fragment.
                    getFragmentManager().popBackStack();
                    break;
            }
        }

    }

    /**
     * A request that failed outright gets the same wrong-code message and the same back-stack pop
     * as a non-200 reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        // Dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Request failed
        ToastHelper.make(getString(R.string.toastWrongCodeGiven), getActivity());
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow pops this fragment's child back stack; super's result is returned
            // either way.
            getChildFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
