/*
 * Builds the kiosk start screen with blurred cards for the camera, search and form-registration
 * modes, and the current event's name. Each card calls the kiosk activity's loadFragment with its
 * target screen and ModeSelector; before the form card does this, it checks the network and sets a
 * flag on the activity. The event printer settings decide whether search and form are offered, and
 * updateForm can later set the form card from the activity's form flag. A terms link opens an
 * overlay that shows the event's agreement page in a web view, or a fixed page when the event has
 * none. The activity reference is filled lazily from getActivity() in each method that needs it.
 */
package com.dalmeria.inevent.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToastHelper;

import eightbitlab.com.blurview.BlurView;

public class PrinterModeSelectorFragment extends KioskActivity.PrinterFragment {

    /**
     * Each card blurs the activity's coordinatorLayout behind it.
     */
    private BlurView blurQrCode;
    private BlurView blurSearch;
    private BlurView blurForm;

    private View buttonQrCode;
    private View buttonSearch;
    private View buttonForm;

    private FrameLayout root;

    public static final String TAG = "$PMSelector";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_mode_selector, container, false);
    }

    private void setBlurForCards() {
        // This can also run from onConfigurationChanged, so a fragment without an activity skips
        // it; all three cards get the same radius of 5, and auto update keeps the blur following
        // the content behind them.
        if (getActivity() != null) {
            final KioskActivity activity = (KioskActivity) getActivity();

            blurQrCode.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(activity))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            blurSearch.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(activity))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            blurForm.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(activity))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            blurQrCode.setBlurAutoUpdate(true);
            blurSearch.setBlurAutoUpdate(true);
            blurForm.setBlurAutoUpdate(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The blur is set up again after a configuration change so the cards blur the current
        // layout.
        setBlurForCards();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }

        root = view.findViewById(R.id.root);

        blurQrCode = view.findViewById(R.id.blurQrCode);
        blurSearch = view.findViewById(R.id.blurSearch);
        blurForm = view.findViewById(R.id.blurForm);

        buttonQrCode = view.findViewById(R.id.buttonQrCode);
        buttonSearch = view.findViewById(R.id.buttonSearch);
        buttonForm = view.findViewById(R.id.buttonForm);

        TextView eventName = view.findViewById(R.id.eventName);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Event event = globalContents.getCurrentEvent();

        eventName.setText(event.getName());

        TextView termsOfService = view.findViewById(R.id.termsOfService);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService();
            }
        });

        buttonQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(KioskActivity.Screen.Camera, KioskActivity.Screen.ModeSelector);
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(KioskActivity.Screen.Search, KioskActivity.Screen.ModeSelector);
            }
        });

        buttonForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Form registration needs the network; when offline, a toast is shown and the
                // screen stays as it is.
                if (!activity.networkStateMonitor.isUp()) {
                    ToastHelper.make(R.string.toastNetworkError, activity);
                } else {
                    // The flag is set on the activity before the switch, so it is already in place
                    // when the registration screen loads.
                    activity.initCleanRegistration = true;
                    activity.loadFragment(KioskActivity.Screen.Registration, KioskActivity.Screen.ModeSelector);
                }
            }
        });

        // The form card is only made visible here and in updateForm, and the search card is only
        // hidden, so when these checks fail the layout's own visibility stays.
        if (activity.getPrinterHelper().getEventPrinter().isForm()) {
            buttonForm.setVisibility(View.VISIBLE);
        }

        if (!activity.getPrinterHelper().getEventPrinter().isSearch()) {
            buttonSearch.setVisibility(View.GONE);
        }

        setBlurForCards();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }

        activity.hideKeyboard();
    }

    /**
     * Back is always consumed, and nothing happens on this screen.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Only the overlay is hidden; the web view keeps its page until openTermsOfService loads it
     * again.
     */
    private void closeTermsOfService() {
        if (getView() != null) {
            View view = getView().findViewById(R.id.termsOfServiceView);
            view.setVisibility(View.GONE);
        }
    }

    private void openTermsOfService() {
        if (getView() != null) {
            if (activity == null) {
                activity = (KioskActivity) getActivity();
            }

            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event event = globalContents.getCurrentEvent();

            String termsUrl;

            // An agreement that is blank or only whitespace uses the built-in terms page; any
            // other agreement is used as the address exactly as stored, with no trimming.
            if (event.getAgreement().trim().isEmpty()) {
                termsUrl = "https://kiosk-terms.example/terms.php";
            } else {
                termsUrl = event.getAgreement();
            }

            View view = getView().findViewById(R.id.termsOfServiceView);
            view.setVisibility(View.VISIBLE);

            TextView txtBtnDone = view.findViewById(R.id.txtBtnDone);
            WebView webview = view.findViewById(R.id.browser);
            BlurView ctnBrowser = view.findViewById(R.id.ctnBrowser);

            // The terms container is blurred over the same coordinatorLayout, with the same
            // settings as the cards.
            ctnBrowser.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(activity))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            txtBtnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeTermsOfService();
                }
            });

            webview.setWebChromeClient(new WebChromeClient());

            final String url = termsUrl;
            // Only the terms page itself may be loaded; other navigation is blocked
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Matching is by exact string, so the same page with a different query or
                    // fragment counts as other navigation and is not loaded.
                    if (request.getUrl().toString().equals(url)) {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            // Overview mode and a wide viewport fit the page to the screen width, and an initial
            // scale of 0 leaves the WebView to choose its default zoom.
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setAppCacheEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.setInitialScale(0);
            webview.loadUrl(termsUrl);
        }

    }

    /**
     * Sets the form card from the activity's form flag, whereas onViewCreated uses the printer's
     * isForm(); when there is no activity or view it does nothing, and any exception is ignored.
     */
    public void updateForm() {
        try {
            if (activity == null) {
                activity = (KioskActivity) getActivity();
            }
            if (activity != null) {
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.buttonForm).setVisibility(activity.form ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception ignore) {}
    }
}
