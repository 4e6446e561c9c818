/*
 * Base activity that wires up shared screen chrome once a layout is set. setContentView finds the
 * toolbar, tab strip, bottom navigation and coordinator views by id. It tints the toolbar title
 * and tabs with a contrast color derived from the toolbar background, then installs the toolbar as
 * the support action bar. That contrast color is stored and reused in onPrepareOptionsMenu to tint
 * menu items, so setContentView must run before the menu is prepared for tinting to happen.
 * Subclasses reach the views through public fields, and onActivityResult forwards results to a
 * Facebook CallbackManager when one has been assigned.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;

import mbanje.kurt.fabbutton.FabButton;

public class ToolbarActivity extends AppCompatActivity {

    public BottomNavigationView bottomBarNav;
    public boolean toSendMessage = false;
    public CallbackManager fbCallbackManager = null;
    public UnavailableContent unavailableContentHandler;
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageLollipop;
    public CoordinatorLayout coordinatorLayout;
    public Fragment currentFragment;
    public View rootView;
    public TabLayout tablayout;
    public Tracking tracking;
    public FloatingActionButton fab;
    public FabButton fabWheel;
    public Toolbar toolbar;
    public DrawerLayout mDrawerLayout;
    public FrameLayout mNavigationDrawerLayout;
    private View toolbarShadow;
    /**
     * Contrast color computed in setContentView from the toolbar background. It stays null when no
     * toolbar is found or its background cannot be read as a ColorDrawable, and a null value turns
     * off menu tinting.
     */
    private Integer contrastForColor;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private ClipboardManager clipboardManager = null;
    protected View layoutEmpty;
    protected TextView textEmptyText;
    protected View layoutNoNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only updates the empty-state label when a subclass has assigned textEmptyText; otherwise the
     * call does nothing.
     */
    public void setEmptyText(String text) {
        if (textEmptyText != null){
            textEmptyText.setText(text);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Each lookup returns null when the inflated layout lacks that id, so every later use of
        // these fields is guarded by a null check.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        bottomBarNav = (BottomNavigationView) findViewById(R.id.bottomBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        toolbarShadow = findViewById(R.id.toolbarShadow);

        if (toolbar != null) {
            try {
                // If is not inverse, change color automatically
                if (toolbar.getTag() == null || !toolbar.getTag().toString().equals("inverse")) {

                    // The cast fails for a background that is not a solid ColorDrawable. The
                    // exception is swallowed, which leaves the default title color and
                    // contrastForColor unchanged.
                    int backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                    contrastForColor = ColorUtil.getBestContrastForColor(this, backgroundColor);
                    toolbar.setTitleTextColor(contrastForColor);
                }
            }
            catch (Exception e) {
            }
            // Set the status bar color
            GlobalContents.setStatusBarColor(this,
                    ColorUtil.calculatePrimaryDark(ContextCompat.getColor(this, R.color.actionBarBackground)));
            setSupportActionBar(toolbar);
        }

        if (tablayout != null && toolbar != null) {
            try {
                // Tabs are recolored to match the toolbar background even when the toolbar is
                // tagged "inverse". Because this recomputes contrastForColor, an inverse toolbar
                // that has tabs still ends up with a stored contrast color.
                int backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                contrastForColor = ColorUtil.getBestContrastForColor(this, backgroundColor);

                // Style tabs
                tablayout.setBackgroundColor(((ColorDrawable) toolbar.getBackground()).getColor());
                tablayout.setTabTextColors(contrastForColor, contrastForColor);
                tablayout.setSelectedTabIndicatorColor(contrastForColor);
            } catch (Exception e) {
            }
        }

        // Find the root view
        rootView = findViewById(R.id.rootView);
        // Layouts without a rootView id fall back to the coordinator, which may itself be null.
        if (rootView == null)
            rootView = coordinatorLayout;

        // Tracking is a single shared instance; getInstance also fills in its token from the
        // signed-in user if the token was still empty.
        tracking = Tracking.getInstance(this);

        // Set status bar normal color
        GlobalContents.setStatusBarColor(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu items are tinted only when contrastForColor was set in setContentView and the
        // toolbar is not tagged "inverse"; the superclass result is returned unchanged.
        boolean prepare = super.onPrepareOptionsMenu(menu);

        // If is not inverse, change color automatically
        if (toolbar != null
                && (toolbar.getTag() == null || (toolbar.getTag() != null && !toolbar.getTag().toString().equals("inverse")))
                && contrastForColor != null) {

            ToolbarColorizeHelper.colorizeToolbar(menu, toolbar, contrastForColor, this);
        }

        return prepare;
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE, and is ignored when the layout has no
     * bottomBar.
     */
    public void setBottomBarVisibility(int visibility) {
        if (bottomBarNav != null) {
            bottomBarNav.setVisibility(visibility);
        }
    }

    public void setToolbarShadowVisibility(int visibility) {
        if (toolbarShadow != null) {
            toolbarShadow.setVisibility(visibility);
        }
    }

    public void setToolbarTitle(String title) {
    }

    public void setToolbarSubtitle(String subtitle) {
    }

    /**
     * Looks the tab strip up by id instead of reading the tablayout field. It overrides the
     * toolbar-matching colors from setContentView with a tabStripColor background and a textHeader
     * indicator, and leaves the tab text colors as they were.
     */
    public void setTabLayoutInverse() {

        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        if (tablayout != null) {
            tablayout.setBackgroundResource(R.color.tabStripColor);
            tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));
        }
    }

    /**
     * Puts actionBarBackground behind the tabs with a tabStripColor indicator; the tab text colors
     * set in setContentView are left untouched.
     */
    public void setTabLayoutRegular() {

        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        if (tablayout != null) {
            tablayout.setBackgroundResource(R.color.actionBarBackground);
            tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabStripColor));
        }
    }

    /**
     * Set the handler for keyboard display
     */
    public void setOnKeyboardDisplayListener(final OnKeyboardDisplayListener onKeyboardDisplayListener) {

        // Without a coordinatorLayout no listener is attached and the callback never fires. Each
        // call adds another global layout listener, and none is removed here.
        if (coordinatorLayout != null) {

            coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The gap between the window root height and the coordinator height is taken
                    // as the space the soft keyboard covers. For example, a 1920 px root and a
                    // 1300 px coordinator give 620 px, which exceeds 200 dp at density 3 (600 px),
                    // so onShow fires. Either onShow or onHide is called on every layout pass, not
                    // only when the state changes.
                    int heightDiff = coordinatorLayout.getRootView().getHeight() - coordinatorLayout.getHeight();

                    if (heightDiff > dpToPx(ToolbarActivity.this, 200))
                        // Value indicating keyboard is open
                        onKeyboardDisplayListener.onShow();
                    else
                        onKeyboardDisplayListener.onHide();
                }

                // Converts dp to pixels using the current display density; for example, 200 dp at
                // density 2.0 gives 400 px.
                private float dpToPx(Context context, float valueInDp) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are forwarded only when a subclass has set fbCallbackManager, and any exception
        // the manager throws is dropped.
        super.onActivityResult(requestCode, resultCode, data);

        if (fbCallbackManager != null) {
            try {
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Callbacks for setOnKeyboardDisplayListener. Both can fire repeatedly, once per layout pass,
     * so implementations should tolerate repeated calls with the same state.
     */
    public abstract static class OnKeyboardDisplayListener {
        public abstract void onShow();

        public abstract void onHide();
    }

    /**
     * Clipboard listener that appends the app name to copied text.
     * <p/>
     * This class is not used here yet!
     */
    private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {

        /**
         * Weak references keep this listener from holding the context and the clipboard service
         * alive.
         */
        private WeakReference<Context> context;
        private WeakReference<ClipboardManager> clipboardManager;
        /**
         * Set while this listener rewrites the clip, so that the change caused by its own
         * setPrimaryClip call is not rewritten a second time.
         */
        private Boolean lock = false;
        private Handler handler = new Handler();

        public AppClipChangedListener(Context context, ClipboardManager clipboardManager) {
            this.context = new WeakReference<Context>(context);
            this.clipboardManager = new WeakReference<ClipboardManager>(clipboardManager);
        }

        @Override
        public void onPrimaryClipChanged() {

            if (!lock && clipboardManager != null && clipboardManager.get() != null && context.get() != null && clipboardManager.get().getPrimaryClip().getItemCount() > 0) {

                lock = true;

                // Only the first clip item is read. When it has no text, getText returns null and
                // the clipboard is left as is, but lock is still set.
                ClipData.Item item = clipboardManager.get().getPrimaryClip().getItemAt(0);
                CharSequence text = item.getText();
                if (text != null) {
                    // Replaces the clip with the copied text plus a suffix built from the app_name
                    // string resource.
                    ClipData clip = ClipData.newPlainText("simple text", text + " - via "
                            + context.get().getString(R.string.app_name) + " - powered by InEvent");
                    clipboardManager.get().setPrimaryClip(clip);
                }

                // Runs the runnable one second later on the thread whose Looper the Handler was
                // created with, which is the thread that built this listener.
                handler.postDelayed(new AppClipChangedListenerRunnable(lock), 1000);
            }
        }

        private class AppClipChangedListenerRunnable implements Runnable {

            private Boolean lock;

            public AppClipChangedListenerRunnable(Boolean lock) {
                this.lock = lock;
            }

            @Override
            public void run() {
                AppClipChangedListener.this.lock = false;
            }
        }
    }
}
