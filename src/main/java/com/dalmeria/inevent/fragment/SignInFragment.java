/*
 * Shows the app's sign-in screen and sends what the user enters to the sign-in and person services
 * as EventBus events, then handles their replies in the @Subscribe methods below. The Tool
 * settings choose between a full form (username, password, social and QR buttons, sign-up, forgot
 * password) and a one-time join form that only asks for a name and makes up credentials.
 * Subscriptions exist only between onResume and onPause. A successful sign-in, whether by form,
 * join or Facebook, stores the user, binds the device, clears the stored events and restarts
 * MainActivity with the event id. A user who needs a second factor is sent to the two-factor form
 * first.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment with the sign in form (or the one-time join form) and the Facebook, LinkedIn
 * and QR code sign in buttons.
 * <p/>
 */
@SuppressLint("NewApi")
public class SignInFragment extends Fragment{
	public static final String TAG = SignInFragment.class.getName();

	/**
	 * Hosting activity; onCreate, onViewCreated and onResume each cast it to SignInActivity again.
	 */
	private SignInActivity mainActivity = null;
	/**
	 * Progress dialog for the Facebook flow; it is shown in the Facebook onSuccess callback and
	 * dismissed in onFacebookSignedInEvent.
	 */
	private ProgressDialog dialog = null;

	private MaterialEditText editName;
	private MaterialEditText editUsername;
	private MaterialEditText editPassword;
	private Button buttonNext;
	private View loginFacebook;
	private View loginLinkedIn;
	private View loginQrCode;

	/**
	 * Event id forwarded to MainActivity, the scanner and the sign-up form; it stays 0 when
	 * neither the arguments nor the saved state hold one.
	 */
	private int eventID = 0;

    /**
     * Set only while this fragment waits for the event list it asked for, so that event-list
     * replies it did not request are ignored.
     */
    private boolean loadingEvents = false;

    private Tool tool;
    /**
     * Terms URL read from the company reply; while it is null, the terms link opens the fallback
     * URL.
     */
    private String agreement;

    /**
     * Progress dialog shared by the form sign-in, the join, and the event search for password
     * recovery; each response handler dismisses it if it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * True when Facebook, LinkedIn and QR login are all off; the social area and its separator are
     * then hidden and never shown again.
     */
    private boolean noSN = false;

    private TextView textTerms;

    /**
     * Credentials last sent by signIn; getUsername and getPassword fall back to these when the
     * text fields are missing or empty, as with the join form.
     */
    private String username;
    private String password;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (SignInActivity) getActivity();

        tool = GlobalContents.getTool(getActivity());

        // Restaurar estado do Fragment
        if (getArguments() != null) {
            // Arguments win over the saved state: if both are present, the saved eventID is
            // ignored.
            eventID = getArguments().getInt("eventID", 0);
        } else if(savedInstanceState != null){
            eventID = savedInstanceState.getInt("eventID", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
    }

    /**
     * Packs eventID under the same key that onCreate reads from the arguments.
     */
    private Bundle buildArguments() {
        Bundle args = new Bundle();
        args.putInt("eventID", eventID);
        return args;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(final CompanyService.LoadToolResponse ev) {
        if (ev.response.isSuccessful()) {
            try {
                JsonObject companyJson = ev.response.body().self;

                // If the field is missing, get returns null and the call throws; the catch below
                // then leaves agreement null, so the fallback URL is used.
                agreement = companyJson.get("agreement").getAsString();

                // The short name is read but not used. It is read after the agreement, so a
                // missing field does not affect the agreement lookup.
                String name = companyJson.get("shortName").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Carrega Tool
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity()));

        View view;
        // The join layout has no keyboard listener: the social/form weight swap below applies only
        // to the full sign-in layout.
        if (tool.isOneTimeLogin()) {
            view = inflater.inflate(R.layout.dialog_join, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_signin, container, false);

            mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {
                @Override
                public void onShow() {
                    if(getView() != null){
                        final View signInSn = getView().findViewById(R.id.signInSn);
                        final View signInForm = getView().findViewById(R.id.signInForm);
                        signInSn.setVisibility(View.GONE);
                        getView().findViewById(R.id.socialSeparator).setVisibility(View.GONE);

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)signInSn.getLayoutParams();
                        if(lp != null) {
                            lp.weight = 0;
                            signInSn.setLayoutParams(lp);
                        }

                        lp = (LinearLayout.LayoutParams)signInForm.getLayoutParams();
                        if(lp != null) {
                            lp.weight = 1;
                            signInForm.setLayoutParams(lp);
                        }
                    }
                }

                @Override
                public void onHide() {
                    if(getView() != null){
                        final View signInSn = getView().findViewById(R.id.signInSn);
                        final View signInForm = getView().findViewById(R.id.signInForm);
                        signInSn.setVisibility(View.VISIBLE);
                        if(!noSN) {
                            getView().findViewById(R.id.socialSeparator).setVisibility(View.VISIBLE);
                        }

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)signInSn.getLayoutParams();
                        if(lp != null) {
                            lp.weight = 0.35f;
                            signInSn.setLayoutParams(lp);
                        }

                        lp = (LinearLayout.LayoutParams)signInForm.getLayoutParams();
                        if(lp != null) {
                            lp.weight = 0.65f;
                            signInForm.setLayoutParams(lp);
                        }
                    }
                }
            });
        }
        return view;  //Returna a View para poder ser utilizada por onViewCreated()
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (SignInActivity) getActivity();

        tool = GlobalContents.getTool(getActivity());

        final ImageView imageReal = (ImageView) view.findViewById(R.id.imageReal);

        // In the join layout some of these lookups may find nothing; these fields are only used
        // inside the branch below, except buttonNext, which both layouts use.
        loginFacebook = view.findViewById(R.id.buttonFacebook);
        loginLinkedIn = view.findViewById(R.id.buttonLinkedIn);
        loginQrCode = view.findViewById(R.id.buttonQrCode);
        editName = (MaterialEditText) view.findViewById(R.id.editName);
        editUsername = (MaterialEditText) view.findViewById(R.id.editUsername);
        editPassword = (MaterialEditText) view.findViewById(R.id.editPassword);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        if (!tool.isOneTimeLogin()) {
            // Example: Facebook, LinkedIn and QR all off sets noSN, so no social click listener is
            // attached below and handleTypesOfSignIn changes nothing.
            if (!tool.isFacebookLogin() && !tool.isLinkedInLogin() && !tool.isQrCodeLogin()) {
                noSN = true;
                view.findViewById(R.id.socialSeparator).setVisibility(View.GONE);
                view.findViewById(R.id.signInSn).setVisibility(View.GONE);
            }

            handleTypesOfSignIn(tool, noSN);
            TextView textDisclaimer = (TextView) view.findViewById(R.id.textDisclaimer);
            textDisclaimer.setText(getString(R.string.signInDisclaimer));

            if (!tool.isFacebookLogin()) {
                loginFacebook.setVisibility(View.GONE);
            }

            if (!tool.isLinkedInLogin()) {
                loginLinkedIn.setVisibility(View.GONE);
            }

            if (!tool.isQrCodeLogin()) {
                loginQrCode.setVisibility(View.GONE);
            }

            if (!noSN) {
                if (tool.isQrCodeLogin()) {
                    loginQrCode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the login over to the scanner with the event id and the LOGIN
                            // type, and closes the sign-in activity.
                            Intent loginIntent = new Intent(getActivity(), ScannerActivity.class);
                            loginIntent.putExtra("eventID", eventID);
                            loginIntent.putExtra("type", QrCodeScannerHelper.TYPE.LOGIN);
                            getActivity().startActivity(loginIntent);
                            getActivity().finish();
                        }
                    });
                }

                if (tool.isFacebookLogin()) {
                    loginFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The activity keeps the Facebook flag and the callback manager, so
                            // the login result can be routed through the activity.
                            mainActivity.facebookLogin = true;
                            FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
                            mainActivity.fbCallbackManager = CallbackManager.Factory.create();
                            LoginManager.getInstance().registerCallback(mainActivity.fbCallbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // This dialog stays up until the sign-in service answers with
                                    // FacebookSignedInEvent.
                                    dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);

                                    EventBus.getDefault().post(new SignInService.FacebookDoSignInEvent(loginResult.getAccessToken().getToken()));
                                }

                                @Override
                                public void onCancel() {}

                                @Override
                                public void onError(FacebookException exception) {
                                    ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                                }
                            });

                            // Forces the web-view login and asks for the public profile and the
                            // email address.
                            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                            LoginManager.getInstance().logInWithReadPermissions(mainActivity, Arrays.asList("public_profile", "email"));
                        }
                    });
                }

                if (tool.isLinkedInLogin() && !noSN) {
                    loginLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mainActivity, SignInWithLinkedInActivity.class);
                            // Started from the activity with request code 7, so the result goes to
                            // the activity's onActivityResult, not to this fragment.
                            mainActivity.startActivityForResult(intent, 7);
                            mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                        }
                    });
                }
            }

            textTerms = (TextView) view.findViewById(R.id.textTerms);
            if(textTerms != null) {
                textTerms.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only the finger lift opens the terms; returning true consumes the
                        // gesture, so the link opens once per tap.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (getActivity() != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(agreement == null ? "https://company.example/terms.php" : agreement));
                                startActivity(intent);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }

            Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());

            // The placeholder labels replace the layout's hint and floating label only when they
            // are not blank; "   " trims to length 0 and is skipped.
            if (placeholder.getAppPassword() != null && placeholder.getAppPassword().trim().length() > 0) {
                editPassword.setHint(placeholder.getAppPassword());
                editPassword.setFloatingLabelText(placeholder.getAppPassword());
            }

            if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
                editUsername.setHint(placeholder.getAppUsername());
                editUsername.setFloatingLabelText(placeholder.getAppUsername());
            }

            LinearLayout buttonForgotPassword = (LinearLayout) view.findViewById(R.id.buttonForgotPassword);
            // Without registration enabled, the sign-up button is hidden and gets no listener.
            if (!GlobalContents.getTool(getActivity()).isRegistration()) {
                view.findViewById(R.id.buttonSignUp).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSignUpForm(mainActivity, SignInFragment.this, eventID);
                    }
                });
            }

            if (buttonForgotPassword != null) {
                buttonForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            searchEventsForPasswordRecovery();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // Attached in both layouts; signIn checks the Tool again to choose between the form and
        // the join.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFacebookSignedInEvent(final SignInService.FacebookSignedInEvent facebookSignedInEvent) {
		//Cancel progress dialog
		dialog.dismiss();

		if (facebookSignedInEvent.jsonResponse.body() != null) {
			ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
			// Same steps as the non-two-factor branch of successSignIn, except that no two-factor
			// check is made.
			Person user = new Person(facebookSignedInEvent.jsonResponse.body().self.getAsJsonObject());
            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
            Event currentEvent = globalContents.getCurrentEvent();
            if(currentEvent != null){
                user.refresh(currentEvent, mainActivity);
            }
			// The device binding is posted before the user is stored locally.
			EventBus.getDefault().post(new PersonService.BindDeviceEvent(user.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(getActivity())));
			ch.insertAuthenticatedUser(user, mainActivity);

			Event.deleteAllEvents(mainActivity);

			Intent intent = new Intent(mainActivity, MainActivity.class);
			intent.putExtra("eventID", eventID);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainActivity.startActivity(intent);
			mainActivity.finish();
		} else {
			// Re-posted on the bus, so onFacebookSignInErrorEvent in this same fragment shows the
			// network-error toast.
			EventBus.getDefault().post(new SignInService.FacebookSignInErrorEvent());
		}
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignInErrorEvent(final SignInService.FacebookSignInErrorEvent facebookSignedInEvent) {
		ToastHelper.make(R.string.toastNetworkError, mainActivity);
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
		mainActivity = (SignInActivity) getActivity();
        tool = GlobalContents.getTool(getActivity());
        //Change actionbar title
        if (((ToolbarActivity)getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity)getActivity()).setToolbarTitle(getString(R.string.SignIn));
            ((ToolbarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
        
		// Every @Subscribe handler here, including the replies to requests posted from this
		// fragment, runs only while it is registered, from here until onPause.
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

	/**
	 * Does nothing when noSN is true; otherwise each social button is shown or hidden by its own
	 * Tool flag.
	 */
	private void handleTypesOfSignIn(Tool tool, boolean noSN) {
		if (!noSN) {
			if (tool.isFacebookLogin()) {
				loginFacebook.setVisibility(View.VISIBLE);
			} else {
				loginFacebook.setVisibility(View.GONE);
			}

			if (tool.isLinkedInLogin()) {
				loginLinkedIn.setVisibility(View.VISIBLE);
			} else {
				loginLinkedIn.setVisibility(View.GONE);
			}

			if (tool.isQrCodeLogin()) {
				loginQrCode.setVisibility(View.VISIBLE);
			} else {
				loginQrCode.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Checks the fields for the current mode and, if they pass, shows the progress dialog and
	 * posts either a sign-in or a person-create event. Every check runs, so all of the failing
	 * fields show their errors together. Example: username "abcd" (4 chars) and password "ab" (2
	 * chars) both fail the checks below, and nothing is posted.
	 */
	public void signIn() {

        boolean hasError = false;
        if (!tool.isOneTimeLogin()) {
            if (editUsername.getText().toString().length() < 5) {
                editUsername.setError(getString(R.string.errUsernameInvalid));
                hasError = true;
            }
            if (editPassword.getText().toString().length() < 3) {
                editPassword.setError(getString(R.string.errTextTooShort));
                hasError = true;
            }
        } else {
            if (editName.getText().toString().length() < 3) {
                editName.setError(getString(R.string.errTextTooShort));
                hasError = true;
            }
        }

        // Any failed check stops the request; the error text stays on each field that failed.
        if (!hasError) {
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getString(R.string.signInProgress), true);
            if (!tool.isOneTimeLogin()) {
                // Stored so that getUsername and getPassword can return the values sent, if the
                // fields change before the reply.
                username = editUsername.getText().toString();
                password = editPassword.getText().toString();
                EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
            } else {
                Date date = new Date();
                // Generated name is "u_" followed by the current time in milliseconds, so two
                // joins in the same millisecond would get the same name.
                username = "u_" + date.getTime();
                // Random password so it cannot be derived from the generated username
                password = "p_" + UUID.randomUUID().toString();
                EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString(), username, password));
            }
        }
    }

	/**
	 * Reuses a sign-up fragment already in the manager under its tag; only a newly created one
	 * gets EVENT_ID_EXTRA, so a reused one keeps its old arguments.
	 */
	public static void openSignUpForm(ToolbarActivity mainActivity, Fragment parentFragment, int eventID){
        final FragmentManager fm = mainActivity.getSupportFragmentManager();
        Fragment signUpFormFragment = fm.findFragmentByTag(SignUpFormFragment.TAG);
        if (signUpFormFragment == null) {
            signUpFormFragment = new SignUpFormFragment();
            Bundle args = new Bundle();
            args.putInt("EVENT_ID_EXTRA", eventID);
            signUpFormFragment.setArguments(args);
        }

        FragmentManagerHelper.pushStackAndPause(parentFragment, fm, R.id.container, signUpFormFragment, SignUpFormFragment.TAG);
    }

    /**
     * Opens a new instance of the fragment responsible for showing a form to recover
     * password page
     */
    public static void openForgotPasswordForm(Activity mainActivity, Fragment parentFragment, String username){
        // Uses 0 as the event id, so the form opens without an event.
        openForgotPasswordForm(mainActivity, parentFragment, username, 0);
    }

    public static void openForgotPasswordForm(Activity mainActivity, Fragment parentFragment, String username, int eventId){
        ForgotPasswordFormFragment forgotPasswordFormFragment = new ForgotPasswordFormFragment();
        Bundle args = new Bundle();
        args.putString("EMAIL_EXTRA", username);
        args.putInt("EVENT_ID_EXTRA", eventId);
        forgotPasswordFormFragment.setArguments(args);
        // Pushed on the parent fragment's own manager into R.id.container, with the parent paused
        // behind it.
        FragmentManagerHelper.pushStackAndPause(parentFragment, parentFragment.getFragmentManager(), R.id.container, forgotPasswordFormFragment, ForgotPasswordFormFragment.TAG);
    }

    /**
     * Passes only the username; the caller chooses the fragment manager.
     */
    public static void openSecureCodeForm(Activity mainActivity, Fragment parentFragment, String username, FragmentManager fm) {
        SignInWithCodeFormFragment secureCodeFragment = new SignInWithCodeFormFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        secureCodeFragment.setArguments(args);
        FragmentManagerHelper.pushStackAndPause(parentFragment, fm, R.id.container, secureCodeFragment, SignInWithCodeFormFragment.TAG);
    }

    /**
     * Hands the whole sign-in state (event, person JSON and credentials) to the two-factor form,
     * so it can finish the sign-in later.
     */
    public static void openTwoFactorSelectForm(Activity mainActivity, Fragment parentFragment, SignInInfo info) {
        Bundle args = BundleHelper.init()
                .put("eventID", info.eventID)
                .put("personJson", info.person.getJson())
                .put("username", info.username)
                .put("password", info.password)
                .create();
        Fragment twoFactorFragment = SignInTwoFactorSelectFormFragment.newInstance(args);
        FragmentManagerHelper.pushStackAndPause(parentFragment, parentFragment.getFragmentManager(), R.id.container, twoFactorFragment, SignInTwoFactorSelectFormFragment.TAG);
    }

    private void searchEventsForPasswordRecovery() {
        // The flag is set before posting, so the reply handlers below know this fragment asked for
        // the list.
        loadingEvents = true;
        progressDialog = ProgressDialog.show(getActivity(), "",
                getActivity().getString(R.string.progress_please_wait), true);
        // All six filters are null, so the request carries no filter.
        EventBus.getDefault().post(new EventService.LoadEventsEvent(null, null, null, null, null, null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventsLoaded(EventService.EventListEvent ev) {
        // Clearing the flag first means only one reply, success or error, is handled per request.
        if (loadingEvents) {
            loadingEvents = false;

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // With no body or no events the form opens without an event; otherwise
            // the user picks one, and its id is passed on to the form.
            final List<Event> events = ev.response.body();
            if (events == null || events.size() == 0) {
                // TODO Retornar sem recuperação de senhas?
                openForgotPasswordForm(mainActivity, this, "");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select an event:");

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.select_dialog_singlechoice);
                // Items are added in list order, so the tapped index "which" maps straight to
                // events.get(which).
                for (Event event : events) {
                    arrayAdapter.add(event.getName());
                }
                builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the chooser; no recovery form opens.
                        dialog.dismiss();
                    }
                });
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openForgotPasswordForm(mainActivity, SignInFragment.this, "", events.get(which).getEventID());
                    }
                });
                builder.show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventsError(EventService.EventErrorEvent ev) {
        if (loadingEvents) {
            loadingEvents = false;

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // TODO Retornar sem recuperação de senhas?
            openForgotPasswordForm(mainActivity, this, "");
        }
    }

    /**
     * Two-factor users not yet coming back from the two-factor flow are sent to its select form;
     * everyone else is signed in right away.
     */
    public static void successSignIn(Activity activity, Fragment fragment, SignInInfo info) {
        if (info.person.isTwoFactor() && !info.fromTwoFactor) {
            openTwoFactorSelectForm(activity, fragment, info);
        } else {
            ContentHelper ch = ContentHelper.getContentHelper(activity);
            GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
            Event currentEvent = globalContents.getCurrentEvent();
            // The user is refreshed against the current event only when one is set.
            if(currentEvent != null){
                info.person.refresh(currentEvent, activity);
            }

            EventBus.getDefault().post(new PersonService.BindDeviceEvent(info.person.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(activity)));
            ch.insertAuthenticatedUser(info.person, activity);
            // Stored events are deleted after the new user is saved, before MainActivity starts.
            Event.deleteAllEvents(activity);

            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TOP, and the sign-in activity is finished, so Back does not
            // return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("eventID", info.eventID);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // The keyboard is hidden whatever the outcome; a null response shows no message at all.
        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        if (signInResponseEvent.jsonResponse != null) {
            switch (signInResponseEvent.jsonResponse.code()) {
                case 200:
                    // A 200 reply with no body does nothing past closing the dialog.
                    if(signInResponseEvent.jsonResponse.body() != null){
                        JsonObject body = signInResponseEvent.jsonResponse.body().self;

                        successSignIn(getActivity(), this,
                                new SignInInfo(getUsername(), getPassword(), new Person(body), eventID));
                    }
                    break;
                case 401:
                    editPassword.setError(getString(R.string.passwordIncorrect));

                    SnackbarHelper.make(getView(), R.string.passwordIncorrect, R.string.toastRecoveryPassword, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks the person service to look the account up; both
                            // onAccountFoundEvent and onAccountNotFoundEvent then open the
                            // recovery form with this username.
                            EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                        }
                    });
                    break;
                case 400:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.text_forgot_password);
                    break;
                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
                // Every status code other than 200, 400, 401 and 409 is shown as a network error.
                default:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());
        // A failed request shows a snackbar instead of any field error.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPersonCreated(PersonService.PersonCreatedEvent ev) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

		// Only the join flow posts PersonCreateEvent, so getUsername and getPassword return the
		// generated credentials here when the join form's fields are missing or empty.
		if (ev.response.isSuccessful() && ev.response.body() != null) {
			// The entered name is saved locally under "signUp.name" before the sign-in is
			// completed.
			ContentHelper.setKey(getActivity(), "signUp.name", editName.getText().toString());
			successSignIn(getActivity(), this,
					new SignInInfo(getUsername(), getPassword(), ev.response.body(), eventID));
		} else {
			// Other failure codes close the dialog and show nothing.
			switch (ev.response.code()) {
				case 406:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastUsernameAlreadyExists);
					break;
				case 409:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
					break;
			}
		}
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        // Found and not-found both open the recovery form with the same username.
        openForgotPasswordForm(mainActivity, this, accountFoundEvent.username);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        openForgotPasswordForm(mainActivity, this, accountNotFoundEvent.username);
    }

    public String getUsername(){
        // Example: with the join layout's username field missing, this returns the generated
        // "u_..." name stored by signIn.
        return (editUsername != null && !editUsername.getText().toString().isEmpty()) ? editUsername.getText().toString() : username;
    }

    public String getPassword(){
        return (editPassword != null && !editPassword.getText().toString().isEmpty()) ? editPassword.getText().toString() : password;
    }

    /**
     * Sign-in state handed between this screen and the two-factor forms; when fromTwoFactor is
     * true, successSignIn skips the two-factor step.
     */
    public static class SignInInfo {
        public String username;
        public String password;
        public Person person;
        public int eventID;
        public boolean fromTwoFactor;

        /**
         * This constructor sets fromTwoFactor to false, so a two-factor user is sent to the
         * two-factor select form.
         */
        public SignInInfo(String username, String password, Person person, int eventID) {
            this.username = username;
            this.password = password;
            this.person = person;
            this.eventID = eventID;
            this.fromTwoFactor = false;
        }

        public SignInInfo(String username, String password, Person person, int eventID, boolean fromTwoFactor) {
            this.username = username;
            this.password = password;
            this.person = person;
            this.eventID = eventID;
            this.fromTwoFactor = fromTwoFactor;
        }
    }
}
