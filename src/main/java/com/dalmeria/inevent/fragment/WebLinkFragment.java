/*
 * Hosts a web page as a tab, built from the title and link that setupInstanceWithTitleAndLink puts
 * into the arguments. onCreate reads the arguments, and onViewCreated configures the WebView and
 * then either restores a saved page or loads the link. The lifecycle methods pause, resume and
 * save the WebView together with the fragment. The inner chrome client drives the progress bar,
 * puts fullscreen views on the window's decor view, and stores file-input callbacks on the
 * ToolbarActivity host, which must answer them later. onDestroyView removes any fullscreen view
 * that is still present.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;

/**
 * Shows one web page (a menu or bottom-bar link) in a WebView, with the link's title on the toolbar.
 * Pages stay inside the WebView, a video can go fullscreen through webChromeFullScreenClient, and a
 * page's file input opens the device's file picker; the host activity hands the picked file back
 * through the upload callbacks of ToolbarActivity (request 12314 before Lollipop, 24215 after).
 */
public class WebLinkFragment extends InEventFragment implements InEventTab {

    /**
     * Argument keys written by setupInstanceWithTitleAndLink and read back in onCreate.
     */
    private static final String TITLE_EXTRA = "title";
    private static final String LINK_EXTRA = "link";

    private static final int FILE_CHOOSER_REQ_CODE = 12314;
    private static final int FILE_CHOOSER_LOLLIPOP_REQ_CODE = 24215;

    /**
     * Null until onViewCreated; onResume and onPause use it without a check, so they depend on the
     * view having been created.
     */
    public WebView webview;
    /**
     * Created with the fragment rather than with its view, so the same client instance is used if
     * the view is created again.
     */
    public WebChromeFullScreenClient webChromeFullScreenClient = new WebChromeFullScreenClient();
    private ProgressBar progressBar;
    private String title;
    private String link;

    public static WebLinkFragment setupInstanceWithTitleAndLink(String title, String link) {
        WebLinkFragment fragment = new WebLinkFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_EXTRA, title);
        args.putString(LINK_EXTRA, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title and link stay null: no page loads and the toolbar title is left
        // as it is.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(TITLE_EXTRA);
            link = args.getString(LINK_EXTRA);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_link, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webview = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.webProgress);

        WebSettings settings = webview.getSettings();
        // JavaScript and DOM storage are on so that script-driven pages work; overview mode with a
        // wide viewport fits the page to the screen width; pinch zoom works with the on-screen
        // buttons hidden.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Links followed inside the page open here, not in a browser.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webview.setWebChromeClient(webChromeFullScreenClient);

        // A saved state brings back the page and its history instead of loading the link again.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState);
        } else if (link != null && !link.isEmpty()) {
            webview.loadUrl(link);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the page processing that onPause paused.
        webview.onResume();
        FragmentActivity activity = getActivity();
        // The title is set only for a ToolbarActivity host with an action bar and only when the
        // title is not empty.
        if (activity instanceof ToolbarActivity && title != null && !title.isEmpty()
                && ((ToolbarActivity) activity).getSupportActionBar() != null) {
            ((ToolbarActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onPause() {
        // Pauses the page's extra processing, such as scripts and media, while the fragment is not
        // showing.
        webview.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This can run when no view has been created, hence the null check.
        if (webview != null) {
            webview.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // A fullscreen video still showing is closed with the page.
        if (webChromeFullScreenClient != null && webChromeFullScreenClient.mCustomViewContainer != null) {
            // This removes the container from the window and tells the WebView that its fullscreen
            // view is gone.
            webChromeFullScreenClient.onHideCustomView();
        }
        super.onDestroyView();
    }

    @Override
    public Tab.Type getType() {
        // Tells the tab host that this is a link tab.
        return Tab.Type.LINK;
    }

    /**
     * Reselecting a link tab does nothing.
     */
    @Override
    public void onTabReSelect() {
    }

    private void startFileChooser(int requestCode) {
        // Asks for any openable content of any MIME type; both callers check first that the
        // activity is a ToolbarActivity, so getActivity is not null here.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The chooser is started on the activity, so the result goes to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * Page progress on the bar, fullscreen (custom) views over the whole window, and file inputs.
     * mCustomViewContainer and mCustomView are set only while a fullscreen view shows.
     */
    public class WebChromeFullScreenClient extends WebChromeClient {

        public FrameLayout mCustomViewContainer;
        public View mCustomView;
        /**
         * Lets the WebView know when the fullscreen view has closed; it is set only while one
         * shows.
         */
        private CustomViewCallback mCustomViewCallback;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar hides at 100; for example, 40 sets the bar to 40 and keeps it visible.
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view can show at a time; a second request, or one with no
            // activity, is turned down at once by telling the WebView the view was hidden.
            if (mCustomView != null || getActivity() == null) {
                callback.onCustomViewHidden();
                return;
            }
            // Adding the container to the decor view makes it cover the toolbar and the rest of
            // the window, with black filling the space around the video.
            ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setBackgroundColor(Color.BLACK);
            mCustomViewContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            decor.addView(mCustomViewContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The view and callback are stored only after the container is on screen, so these
            // fields mean fullscreen is active.
            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (mCustomViewContainer != null) {
                ViewGroup parent = (ViewGroup) mCustomViewContainer.getParent();
                if (parent != null) {
                    parent.removeView(mCustomViewContainer);
                }
                mCustomViewContainer.removeAllViews();
            }
            // The fields are cleared either way, so a second call finds nothing and does no more.
            mCustomViewContainer = null;
            mCustomView = null;
            if (mCustomViewCallback != null) {
                // The WebView is told only once per fullscreen show, because the callback is
                // cleared right after.
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (!(getActivity() instanceof ToolbarActivity)) {
                // Returning false means this client will not invoke filePathCallback.
                return false;
            }
            ToolbarActivity host = (ToolbarActivity) getActivity();
            // A chooser left open is answered first, so the page can ask again.
            if (host.mUploadMessageLollipop != null) {
                host.mUploadMessageLollipop.onReceiveValue(null);
            }
            // The host keeps this callback until a chooser result comes back for request 24215.
            host.mUploadMessageLollipop = filePathCallback;
            try {
                startFileChooser(FILE_CHOOSER_LOLLIPOP_REQ_CODE);
            } catch (ActivityNotFoundException e) {
                // If no app can pick a file, the stored callback is dropped and false is returned,
                // so it is not answered later by mistake.
                host.mUploadMessageLollipop = null;
                return false;
            }
            // Returning true promises that filePathCallback will be answered later.
            return true;
        }

        /** File inputs before Lollipop (called by the WebView, not an override). */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (getActivity() instanceof ToolbarActivity) {
                ((ToolbarActivity) getActivity()).mUploadMessage = uploadMsg;
                try {
                    // Uses the older request code so that the host can tell which stored callback
                    // to answer.
                    startFileChooser(FILE_CHOOSER_REQ_CODE);
                } catch (ActivityNotFoundException e) {
                    ((ToolbarActivity) getActivity()).mUploadMessage = null;
                }
            }
        }
    }
}
