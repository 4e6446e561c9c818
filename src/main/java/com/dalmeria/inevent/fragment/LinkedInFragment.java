/*
 * Runs a LinkedIn OAuth sign-in, or links LinkedIn to the current account, inside an embedded
 * WebView. loadURL opens the authorization page with a fresh random state. The WebViewClient
 * catches the redirect, checks that state and passes the code to a chain of inner step objects:
 * token, then profile info, then sign-in or link. Each step registers itself on the default
 * EventBus and posts a request event. On the matching reply it unregisters, then either starts the
 * next step or finishes the host activity with an error toast. pendingStep holds the waiting step
 * for onDestroy, and the first step creates progressDialog, which later steps dismiss.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class LinkedInFragment extends Fragment {

    private View rootView = null;
    /**
     * Captured in onCreateView; the close button and the sign-in success path use it to finish or
     * restart screens.
     */
    private Activity mainActivity = null;
    private WebView browser;
    /**
     * Argument key; true under it sends the flow down the linking path (LinkLinkedIn) instead of
     * signing in.
     */
    public static final String LinkLinkedInFlag = "LinkedInFragment.LinkLinkedInFlag";
    private boolean linkLinkedIn = false;
    private ProgressDialog progressDialog;
    /**
     * Random state sent with the authorization request. It is cleared once a redirect with a
     * matching state is accepted, so a later redirect carrying the same value falls into the error
     * branch.
     */
    private String oauthState;
    /**
     * The step that is currently registered on the event bus, if any.
     */
    private Object pendingStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Hands the waiting step to EventBusHelper for unregistering; it is null if the redirect
        // never arrived.
        EventBusHelper.unregister(EventBus.getDefault(), pendingStep);
        pendingStep = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = getActivity();

        Bundle data = getArguments();
        if(data != null){
            // If there are no arguments or no key, linkLinkedIn stays false, which means the
            // sign-in path.
            linkLinkedIn = data.getBoolean(LinkLinkedInFlag, false);
        }

        rootView = inflater.inflate(R.layout.activity_linkedin, container, false);

        browser = (WebView) rootView.findViewById(R.id.webview);

        browser.setVerticalScrollBarEnabled(true);
        browser.setHorizontalScrollBarEnabled(true);
        browser.requestFocusFromTouch();

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);

        FrameLayout shutdown = (FrameLayout) rootView.findViewById(R.id.close);

        // The close button finishes the host activity and swaps the default exit transition for
        // the fade_out animation.
        shutdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.finish();
                mainActivity.overridePendingTransition(R.anim.none, R.anim.fade_out);
            }
        });

        loadURL();

        return rootView;

    }

    private void loadURL(){
        String str = "https://www.linkedin.com/uas/oauth2/authorization?";
        str += "response_type=code&client_id=YOUR_LINKEDIN_CLIENT_ID&";
        str += "redirect_uri=https://app.example/&";
        // 130 random bits printed in base 32 give at most 26 characters (130 / 5).
        oauthState = new BigInteger(130, new SecureRandom()).toString(32);
        str += "state=" + oauthState + "&scope=r_liteprofile%20r_emailaddress";
        browser.loadUrl(str);
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean response;

                // Intercept the OAuth redirect and pull the authorization code out of it
                if (url.contains("https://app.example/?code=")) {
                    Pattern p = Pattern.compile("code=([^&]*)");
                    Matcher m = p.matcher(url);
                    Matcher s = Pattern.compile("[?&]state=([^&#]*)").matcher(url);
                    // A missing code, a missing state, or a state that differs from the one just
                    // generated ends in a toast and a finished activity.
                    if (m.find() && m.groupCount() > 0
                            && s.find() && oauthState != null && oauthState.equals(s.group(1))) {
                        // Cleared before the token step starts, so only one redirect can use this
                        // state.
                        oauthState = null;
                        String code = m.group(0).replace("code=", "");
                        Log.d("AUTH", "Authorization code received");
                        new GatherLinkedInToken(code);
                        // Hides the page while the progress dialog covers the remaining network
                        // steps.
                        browser.setVisibility(View.GONE);
                    }
                    else{
                        ToastHelper.make(R.string.toastNetworkError, getActivity());
                        getActivity().finish();
                    }
                    // Both redirect branches return false; any other URL gets the default
                    // WebViewClient behavior.
                    response = false;
                }
                else{
                    response = super.shouldOverrideUrlLoading(view, url);
                }

                return response;

            }
        });

    }

    /**
     * First step: trades the authorization code for an access token through a LinkedInService
     * event. It also creates the shared progress dialog, which only the later steps or the error
     * handlers dismiss.
     */
    public class GatherLinkedInToken{

        public GatherLinkedInToken(String code){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Recorded before registering, so onDestroy can unregister this step if the fragment
            // is destroyed while the request is in flight.
            pendingStep = this;
            EventBusHelper.register(EventBus.getDefault(), this);
            // Posted after registering, so the reply can reach this object's subscriber methods.
            EventBus.getDefault().post(new LinkedInService.OnLinkedInAuthorizeEvent(code));

        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void linkedInAuthorized(LinkedInService.LinkedInAuthorizedEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            if(event.response.isSuccessful() && event.response.body() != null){
                // Reads the access_token string from the JSON body and starts the profile step;
                // the dialog stays visible.
                String accessToken = event.response.body().getAsJsonObject().get("access_token").getAsString();
                new GatherLinkedInInfo(accessToken);
            }
            else{
                progressDialog.dismiss();
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                getActivity().finish();
            }
        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void linkedInAuthorizeError(LinkedInService.LinkedInAuthorizeErrorEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }

    }

    /**
     * Second step: requests the profile with the header value "Bearer <token>". It keeps the raw
     * token because the linking path sends it on.
     */
    public class GatherLinkedInInfo {
        private String  accessToken;

        public GatherLinkedInInfo(String accessToken){
            this.accessToken = accessToken;
            pendingStep = this;
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new LinkedInService.OnLinkedInInfoEvent("Bearer " + accessToken));


        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void onLinkedInAuthorize(LinkedInService.LinkedInInfoEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            if(event.response.isSuccessful() && event.response.body() != null){

                // Linking needs only the token. Sign-in needs the profile body and the email
                // carried on the event.
                if(linkLinkedIn){
                    new LinkLinkedIn(accessToken);
                }
                else{
                    new SignInWithLinkedIn(event.email, event.response.body().getAsJsonObject());
                }

            }
            else{
                progressDialog.dismiss();
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                getActivity().finish();
            }
        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void onLinkedInAuthorizeError(LinkedInService.LinkedInInfoErrorEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }
    }

    public class SignInWithLinkedIn{
        public SignInWithLinkedIn(String email, JsonObject data){
            pendingStep = this;
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new SignInService.LinkedInDoSignInEvent(
                    data.get("id").getAsString(),
                    "-",
                    data.get("localizedFirstName").getAsString(),
                    data.get("localizedLastName").getAsString(),
                    "-",
                    email,
                    "",
                    "https://www.linkedin.com/in/" + data.get("id").getAsString()));
        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void signedInWithLinkedIn(SignInService.LinkedInSignedInEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            if(event.jsonResponse.isSuccessful() && event.jsonResponse.body() != null){

                // On success the returned Person is stored as the authenticated user before
                // anything else reads it.
                ContentHelper ch = ContentHelper.getContentHelper(getActivity());
                Person user = event.jsonResponse.body();
                ch.insertAuthenticatedUser(user, getActivity());

                GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                Event currentEvent = globalContents.getCurrentEvent();

                // The user is refreshed against the current event only when one is selected, and
                // this happens before deleteAllEvents clears the stored events.
                if(currentEvent != null){
                    user.refresh(currentEvent, mainActivity);
                }

                Event.deleteAllEvents(mainActivity);

                // Binds this device for push using the new user's token ID and the FCM
                // registration ID.
                EventBus.getDefault().post(
                        new PersonService.BindDeviceEvent(
                                user.getTokenID(),
                                "0",
                                FcmInstanceIDListenerService.getRegistrationId(getActivity())));

                Intent i = new Intent(mainActivity, MainActivity.class);
                // CLEAR_TOP with NEW_TASK starts MainActivity fresh, and the current activity is
                // finished right after.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(i);
                mainActivity.finish();
            }
            else {
                getActivity().finish();
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void signInWithLinkedInError(SignInService.LinkedInSignInErrorEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            getActivity().finish();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
        }
    }

    /**
     * Terminal linking step: sends the authenticated user's token ID together with the LinkedIn
     * access token to PersonService.
     */
    public class LinkLinkedIn{
        private GlobalContents globalContents;
        private Person user;
        public int fieldCount = 0, counter = 0;

        public LinkLinkedIn(String token){
            pendingStep = this;
            EventBusHelper.register(EventBus.getDefault(), this);
            globalContents = GlobalContents.getGlobalContents(getActivity());
            // Assumes a signed-in user; a null user here makes getTokenID throw a
            // NullPointerException.
            user = globalContents.getAuthenticatedUser();
            EventBus.getDefault().post(new PersonService.UpdateLinkedInEvent(user.getTokenID(), token));
        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void linkedInUpdated(PersonService.LinkedInUpdatedEvent event) {
            EventBusHelper.unregister(EventBus.getDefault(), this);

            progressDialog.dismiss();

            if(event.response.isSuccessful() && event.response.body() != null){
                Person user = event.response.body();
                // The response Person takes the stored user's token ID before it is saved and set
                // as the authenticated user.
                user.setTokenID(this.user.getTokenID());
                user.saveToBD(getActivity());
                Log.d("PersonLinkedIn",user.getLinkedIn());
                globalContents.setAuthenticatedUser(user);
                ToastHelper.make(R.string.toastAccountLinked, getActivity());
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
                getActivity().finish();
            }
            else{
                // A 406 status shows the already-linked message; any other failure shows the
                // network error.
                if(event.response.code() == 406){
                    ToastHelper.make(R.string.toastLinkedInAlreadyLinked, getActivity());
                    getActivity().finish();
                }
                else{
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    getActivity().finish();
                }
            }

        }

        @Subscribe (threadMode = ThreadMode.MAIN)
        public void linkedInUpdateError(PersonService.PersonErrorEvent event){
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }
    }
}
