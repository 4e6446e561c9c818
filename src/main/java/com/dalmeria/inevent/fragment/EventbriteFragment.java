/*
 * Shows a web page inside an EventbriteActivity for one of two flows, chosen by the activity's
 * type field. For "auth", it loads the Eventbrite OAuth authorize page and waits for a redirect
 * carrying a code, which it returns as the "code" extra with RESULT_OK. For any other type, it
 * loads the event's ticket page and finishes with RESULT_OK once an order-confirmation URL for the
 * event's Eventbrite ID is requested. onCreateView sets up the WebView and a progress listener for
 * the activity's bar and title, then loadURL picks the flow.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventbriteFragment extends Fragment
{
	private ProgressBar progressBar;
    private WebView browser;
    private ProgressDialog progressDialog;

    private View rootView = null;
    private EventbriteActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The host must be an EventbriteActivity, or this cast throws; loadURL relies on the
        // activity's type and event fields.
        mainActivity = (EventbriteActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_eventbrite, container, false);
        // The progress bar is looked up in the activity's layout, not in the fragment's own view.
        progressBar = mainActivity.findViewById(R.id.progress);
        browser = rootView.findViewById(R.id.webview);
        browser.setVerticalScrollBarEnabled(true);
        browser.setHorizontalScrollBarEnabled(true);
        browser.requestFocusFromTouch();

        browser.getSettings().setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes pages start zoomed out to the screen
        // width.
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);

        browser.setWebChromeClient(new WebChromeClient()
        {
            // Each progress update resets the title to "Loading..."; at 100 the bar is hidden and
            // the title becomes the page title.
            public void onProgressChanged(WebView view, int progress)
            {
                //Make the bar disappear after URL is loaded, and changes string to Loading...
                mainActivity.setTitle("Loading...");
                progressBar.setProgress(progress);   // Show the page title after finish loading
                if (progress == 100){
                    progressBar.setVisibility(View.GONE);
                    mainActivity.setTitle(browser.getTitle());
                }
                else{
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        loadURL();
        return rootView;
    }

    private void loadURL()
    {
        // Any value other than "auth" selects the ticket flow, which reads mainActivity.event.
        if( mainActivity.type.equals("auth")  )
        {
             //eventbrite oauth url
            browser.loadUrl("https://www.eventbrite.com/oauth/authorize?response_type=code&client_id=YOUR_EVENTBRITE_CLIENT_ID");
            browser.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    if ( url.contains( "https://inevent.example/eventbrite?code=" ) )
                    {
                        // Example: for ".../eventbrite?code=abc123&x=1", group(0) is "code=abc123"
                        // and the replace leaves "abc123". groupCount is always 1 for this
                        // pattern, so only find() decides.
                        Pattern vPattern = Pattern.compile("code=([^&]*)");
                        Matcher vMatcher = vPattern.matcher(url);
                        if(vMatcher.find() && vMatcher.groupCount() > 0 ) {
                            String code = vMatcher.group(0).replace( "code=", "" );

                            Intent intent = new Intent();
                            intent.putExtra( "code", code );

                            mainActivity.setResult( Activity.RESULT_OK,  intent );
                            browser.setVisibility(View.GONE);
                            mainActivity.finish();
                        } else {
                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                            mainActivity.setResult( Activity.RESULT_CANCELED );
                            mainActivity.finish();
                        }

                        // Returning false lets the WebView go on loading the redirect while the
                        // activity finishes.
                        return false;
                    }
                    else
                    {
                       return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
        }
        else
        {
           //Load the ticket page.
            browser.loadUrl( mainActivity.event.getTicketURL());

            browser.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // A match finishes with RESULT_OK and no extras; any other URL is left to the
                    // default handling.
                    if ( url.contains( "/orderconfirmation/" + mainActivity.event.getEbEventID() ) )
                    {
                        browser.setVisibility(View.GONE);
                        mainActivity.setResult( Activity.RESULT_OK );
                        mainActivity.finish();
                        return false;
                    }
                    else
                    {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
        }
    }
}
