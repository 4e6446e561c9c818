/*
 * Collects a two-factor code after an earlier sign-in step has returned an account that uses it.
 * It then posts the username, password and code as a SignInTwoFactorCodeEvent on the default
 * EventBus. The account JSON, credentials and event ID arrive as arguments or saved state, and are
 * written back on save. The reply is handled while the fragment is resumed: a 200 finishes sign-in
 * through SignInFragment.successSignIn, and any other status pops back with a message.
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
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInTwoFactorCodeFormFragment extends Fragment {
    public static final String TAG = SignInTwoFactorCodeFormFragment.class.getName();

    private ToolbarActivity mainActivity = null;
    private int eventID = 0;
    private String personJson;
    private Person person;
    private String username;
    private String password;
    private ProgressDialog progressDialog;

    /**
     * Blocks repeated taps on Next while a request is in flight; only a null response clears it,
     * since every other reply leaves this screen.
     */
    private boolean disabled = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take precedence, and saved state is read only when there are none. Missing
        // keys fall back to 0, "{}" and empty strings.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
            personJson = getArguments().getString("personJson", "{}");
            username = getArguments().getString("username", "");
            password = getArguments().getString("password", "");
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            personJson = savedInstanceState.getString("personJson", "{}");
            username = savedInstanceState.getString("username", "");
            password = savedInstanceState.getString("password", "");
        }

        // Parse failures are swallowed and leave person null, which the next check treats like an
        // account without two-factor.
        try {
            person = new Person(new JsonParser().parse(personJson).getAsJsonObject());
        } catch (Exception ignored) {
        }

        // With no two-factor account there is no code to ask for, so the back stack is popped
        // immediately.
        if (person == null || !person.isTwoFactor())
            FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("eventID", eventID);
        outState.putString("personJson", personJson);
        outState.putString("username", username);
        outState.putString("password", password);
    }

    /**
     * The bundle becomes the arguments, so it should carry the eventID, personJson, username and
     * password keys read in onCreate.
     */
    public static SignInTwoFactorCodeFormFragment newInstance(Bundle bundle) {
        SignInTwoFactorCodeFormFragment fragment = new SignInTwoFactorCodeFormFragment();

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_two_factor_code, container, false);

        mainActivity = (ToolbarActivity) getActivity();

        final MaterialEditText editCode = (MaterialEditText) rootView.findViewById(R.id.editCode);

        Button buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;

                    // The indeterminate progress dialog stays up until one of the reply
                    // subscribers dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signInProgress), true);

                    EventBus.getDefault().post(new SignInService.SignInTwoFactorCodeEvent(username, password, editCode.getText().toString()));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactor(SignInService.SignInResponseEvent e) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // A null response keeps the user on this screen and re-enables Next for another try.
        if (e.jsonResponse == null)
            disabled = false;
        else {
            switch (e.jsonResponse.code()) {
                // The signed-in Person is built from the body's self field and handed on with the
                // stored credentials and eventID.
                case 200:
                    SignInFragment.successSignIn(
                            getActivity(),
                            this,
                            new SignInFragment.SignInInfo(username, password, new Person(e.jsonResponse.body().self), eventID, true)
                    );
                    break;

                // 400 and 403 show the wrong-code message, 401 the incorrect-password one, and 409
                // the empty-fields one. Every non-200 status then pops back to the previous
                // screen.
                case 400:
                case 403:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, getString(R.string.toastWrongCodeProvided));
                    FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                    break;

                case 401:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.passwordIncorrect);
                    FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                    break;

                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                    break;

                default:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactorError(SignInService.SignInErrorEvent e) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // A transport error always ends this step, with a toast and a pop back.
        ToastHelper.make(R.string.toastNetworkError, getActivity());

        FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home pops this fragment's child back stack, not the one it sits in, then still falls
            // through to the default handling.
            getChildFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
