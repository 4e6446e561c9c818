/*
 * Lets a user whose sign-in needs a second factor choose whether the code goes to their email or
 * their phone, then reacts to the server's reply. The credentials and person JSON come from the
 * fragment arguments or the saved state, and onCreate parses them into a Person. A button tap
 * sends them again with the chosen channel as a SignInTwoFactorEvent on the default EventBus. The
 * fragment hears replies only while it is registered, between onResume and onPause. A 200 reply
 * opens the code-entry form with the same four values; any other reply, or an error event, shows a
 * message and backs out to the sign-in form.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.HttpURLConnection;

public class SignInTwoFactorSelectFormFragment extends Fragment {
    public static final String
            TAG = SignInTwoFactorSelectFormFragment.class.getName();

    private ToolbarActivity mainActivity = null;

    private Person person;
    private ProgressDialog progressDialog;
    /**
     * Stays 0 when no bundle supplies it; this fragment only passes it on to the code form.
     */
    private int eventID = 0;
    /**
     * The person is also kept as the raw JSON string so onSaveInstanceState can write it back
     * unchanged; the string defaults to "{}" when the key is missing.
     */
    private String personJson, username, password;
    /**
     * Set when a channel button is tapped and cleared on a null response or a 200 reply, so taps
     * in between post no second request.
     */
    private boolean disabled = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take precedence, and the saved state is read only when there are none;
        // newInstance sets arguments unless it is given a null bundle.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
            personJson = getArguments().getString("personJson", "{}");
            username = getArguments().getString("username", "");
            password = getArguments().getString("password", "");
        } else if(savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            personJson = savedInstanceState.getString("personJson", "{}");
            username = savedInstanceState.getString("username", "");
            password = savedInstanceState.getString("password", "");
        }

        // A parse failure, such as malformed JSON or a root that is not an object, leaves person
        // null instead of throwing; the "{}" default yields a Person built from an empty object.
        try {
            person = new Person(new JsonParser().parse(personJson).getAsJsonObject());
        } catch(Exception e) {
            // Invalid person json, handled below
        }

        // Leaves the screen when the JSON could not be parsed or the person does not require a
        // second factor.
        if (person == null || !person.isTwoFactor()) getActivity().onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pass to bundle
        outState.putInt("eventID", eventID);
        // The raw string is saved so that onCreate re-parses the same person after the fragment is
        // recreated.
        outState.putString("personJson", personJson);
        outState.putString("username", username);
        outState.putString("password", password);
    }

    /**
     * Function to create instance of SignInTwoFactorSelectFormFragment
     *
     * @param bundle The bundle to be attached to the Fragment
     *
     * @return SignInTwoFactorSelectFormFragment
     */
    public static SignInTwoFactorSelectFormFragment newInstance(Bundle bundle) {
        SignInTwoFactorSelectFormFragment fragment = new SignInTwoFactorSelectFormFragment();

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_two_factor_select,
                container, false);

        // Set mainActivity variable
        mainActivity = (ToolbarActivity) getActivity();

        final Button buttonVerifyByEmail =
                (Button) view.findViewById(R.id.buttonVerifyByEmail),
                buttonVerifyBySms =
                (Button) view.findViewById(R.id.buttonVerifyBySms);

        // Each label is a format string filled with a destination, so each button shows where the
        // code would be sent.
        buttonVerifyByEmail.setText(String.format(getString(R.string.button_two_factor_verify_by_email), person.getEmail()));
        buttonVerifyBySms.setText(String.format(getString(R.string.button_two_factor_verify_by_sms), person.getTelephone()));

        // Check if phone is empty
        if (person.getTelephone().isEmpty()) {
            // Hide sms button, can't verify by phone
            buttonVerifyBySms.setVisibility(View.GONE);
        }

        buttonVerifyByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check if not disabled
                if (!disabled) {
                    // Verify by email
                    disabled = true;

                    // Indeterminate progress with an empty title; only the two event handlers
                    // below dismiss it.
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            getActivity().getString(R.string.progress_please_wait), true);

                    // Posts the stored credentials with "email" as the channel; the reply comes
                    // back as a SignInResponseEvent or a SignInErrorEvent.
                    EventBus.getDefault().post(new SignInService.SignInTwoFactorEvent(username,
                            password,
                            "email"));
                }
            }
        });

        buttonVerifyBySms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check if not disabled
                if (!disabled) {
                    // Verify by sms
                    disabled = true;

                    progressDialog = ProgressDialog.show(getActivity(), "",
                            getActivity().getString(R.string.progress_please_wait), true);

                    // The same request as the email button, with "telephone" as the channel.
                    EventBus.getDefault().post(new SignInService.SignInTwoFactorEvent(username,
                            password,
                            "telephone"));
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // EventBus
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Runs on the main thread because it touches dialogs, snackbars and the fragment manager; any
     * SignInResponseEvent posted while this fragment is registered arrives here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactor(final SignInService.SignInResponseEvent signInResponseEvent) {
        // Close progress bar
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Check if valid response
        if (signInResponseEvent.jsonResponse == null) {
            // Enable again
            disabled = false;
        } else {
            // A null response unlocks the buttons, and so does the code form's opening, so the
            // choice answers again when that form goes back; the other codes leave this screen.
            switch (signInResponseEvent.jsonResponse.code()) {
                case HttpURLConnection.HTTP_OK: {
                    disabled = false;
                    // Build arguments
                    Bundle args = BundleHelper.init()
                            .put("eventID", eventID)
                            .put("personJson", person.getJson())
                            .put("username", username)
                            .put("password", password)
                            .create();

                    Fragment signInTwoFactorCodeFragment =
                            SignInTwoFactorCodeFormFragment.newInstance(args);

                    // Show two factor code fragment
                    FragmentManagerHelper.pushStackAndPause(this,
                            getFragmentManager(),
                            R.id.container,
                            signInTwoFactorCodeFragment,
                            SignInTwoFactorCodeFormFragment.TAG);
                    break;
                }
                // A 401 is reported as a wrong password. The snackbar is attached to the
                // activity's layout, which outlives this fragment after the back press.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Wrong password
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.passwordIncorrect);

                    // Return to sign in form
                    getActivity().onBackPressed();
                    break;
                // A 409 is reported as empty fields before going back.
                case HttpURLConnection.HTTP_CONFLICT:
                    // Missing fields
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);

                    // Return to sign in form
                    getActivity().onBackPressed();
                    break;
                // Every other status, including server errors, is reported as a network error.
                default:
                    // Network error
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);

                    // Return to sign in form
                    getActivity().onBackPressed();
                    break;
            }
        }
    }

    /**
     * Fires when the request itself failed. It uses a toast instead of a snackbar and does not
     * reset disabled, because the screen is left.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactorError(final SignInService.SignInErrorEvent signInErrorEvent) {
        // Close progress bar
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Network error
        ToastHelper.make(R.string.toastNetworkError, getActivity());

        // Return to sign in form
        getActivity().onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow pops the back stack; super's result is returned in every case.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
