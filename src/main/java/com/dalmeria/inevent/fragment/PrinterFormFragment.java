/*
 * Runs the kiosk feedback form and walks the visitor through its fields. When the view is created
 * it takes the form's field list from this fragment, then from saved state, then from the kiosk
 * activity; if none has it, a progress dialog stays up while the helper loads the form for the
 * signed-in user and the current event. Helper callbacks drive the rest: a loaded list is stored
 * and turned into views, finished views close the progress and notify the owner, and a submit
 * forwards the answers and blanks every field. Back first steps back inside the helper and only
 * returns to the registration screen when there is no earlier step.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.google.gson.JsonArray;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.List;

public class PrinterFormFragment extends Fragment
        implements BackPressedListener {

    /**
     * The owner sets this before the form finishes building, since the helper callbacks call it
     * directly; onFeedbackSubmit gets the answers, or an empty array when the form has no fields.
     */
    public interface OnFeedbackStatusChangedListener {
        void onFeedbackLoad();
        void onFeedbackSubmit(JsonArray feedbackList);
    }

    /**
     * Null means no form is held, so the next onViewCreated looks in saved state, then the
     * activity, and only then loads from the helper.
     */
    private List<FeedbackHelperTotem.Data> dataList = null;
    private FeedbackHelperTotem feedbackHelper;

    private FrameLayout root;
    private FrameLayout layoutContent;

    private Person user;
    private Event event;

    private ProgressDialog feedbackProgressDialog;

    private OnFeedbackStatusChangedListener onFeedbackStatusChangedListener = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the toolbar home item never reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // User and event are read once here, and onViewCreated needs them if it has to load the
        // form.
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // The keyboard starts hidden; onFeedbackNext shows it again only for typed fields.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    private void configureFeedbackHelper() {
        FeedbackHelperTotem.FeedbackListener feedbackListener = new FeedbackHelperTotem.FeedbackListener() {
            @Override
            public void onFeedbackBack() {
                onBackPressed();
            }

            @Override
            public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {
                ((KioskActivity)getActivity()).renewTiming();
                // CPF, PASSPORT and TEXT steps take typed input, so the keyboard opens unless
                // KeyboardUtils already records it as showing; any other type closes it.
                if (type == FeedbackHelperTotem.TYPE.CPF || type == FeedbackHelperTotem.TYPE.PASSPORT || type == FeedbackHelperTotem.TYPE.TEXT) {
                    if (!KeyboardUtils.isShowing()) {
                        KeyboardUtils.showKeyboard(getActivity());
                    }
                } else {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }

            @Override
            public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> dataList) {
                // Kept so that onSaveInstanceState can save it and onFeedbackSubmit can clear its
                // values.
                PrinterFormFragment.this.dataList = dataList;
                feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback_form, false, true,
                        layoutContent, root);
            }

            @Override
            public void feedbackLoadError() {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                // The dialog is closed before going back, and back then either steps back inside
                // the helper or returns to registration.
                setProgress(false);
                onBackPressed();
            }

            @Override
            public void feedbackViewsSuccess() {
                setProgress(false);
                onFeedbackStatusChangedListener.onFeedbackLoad();
            }

            @Override
            public void feedbackViewsNoFeedback() {
                setProgress(false);
                // A form with no fields counts as an immediate submit with no answers, so the
                // owner moves on without showing a form.
                onFeedbackStatusChangedListener.onFeedbackSubmit(new JsonArray());
            }

            @Override
            public void onFeedbackSubmit(JsonArray feedbackList) {
                onFeedbackStatusChangedListener.onFeedbackSubmit(feedbackList);
                // The owner is told first; after that every value is set to "", so a later build
                // from this same list starts with empty fields.
                if (PrinterFormFragment.this.dataList != null) {
                    for (int i = 0; i < PrinterFormFragment.this.dataList.size(); i++) {
                        PrinterFormFragment.this.dataList.get(i).value = "";
                    }
                }
            }
        };

        // The helper is created once per fragment instance, so the call from onResume does not
        // replace a helper that is already holding form state.
        if (feedbackHelper == null) {
            feedbackHelper = new FeedbackHelperTotem(feedbackListener);
        }
    }

    /**
     * Only the list is cleared; the next onViewCreated then falls back to saved state, the
     * activity's list or a fresh load.
     */
    public void reset() {
        dataList = null;
    }

    @Override
    public void onDestroy() {
        // The helper stops answering form loads once its kiosk is gone.
        EventBusHelper.unregister(EventBus.getDefault(), feedbackHelper);
        // A dialog still on screen is closed here so it does not outlive the fragment's window.
        if (feedbackProgressDialog != null && feedbackProgressDialog.isShowing()) {
            feedbackProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // KeyboardUtils keeps its own showing flag, and clearing it stops the next screen's
        // isShowing check from seeing a stale true.
        KeyboardUtils.setShowing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutContent = view.findViewById(R.id.layoutContent);
        root = view.findViewById(R.id.root);

        configureFeedbackHelper();

        // The cast is unchecked, and any failure is swallowed, which leaves dataList null so the
        // next source is tried.
        if (dataList == null && savedInstanceState != null) {
            try {
                dataList = (List<FeedbackHelperTotem.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception ignore) {
            }
        }

        if (getActivity() instanceof KioskActivity && dataList == null) {
            dataList = ((KioskActivity) getActivity()).dataList;
        }

        // A list that is already there is built straight away with no progress dialog; otherwise
        // the dialog stays until feedbackViewsSuccess, feedbackViewsNoFeedback or
        // feedbackLoadError closes it.
        if (dataList != null) {
            feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback_form, false, true,
                    layoutContent, root);
        } else {
            setProgress(true);
            feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form,
                    user, event.getEventID());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        configureFeedbackHelper();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (dataList != null) {
                // The cast only works when the list's class is Serializable; a failure is ignored
                // and nothing is saved, so a restore falls back to the activity's list or a fresh
                // load.
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception ignore) {}
    }

    private void setProgress(boolean loading) {
        // One dialog is made lazily and reused; cancelling it, for example with the device back
        // key, is treated like pressing back.
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onBackPressed();
                }
            });
        }

        if (loading) {
            feedbackProgressDialog.show();
        } else {
            feedbackProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onBackPressed() {
        // back() returning false means the helper has no earlier step to go to, so the activity
        // switches to Registration and passes Form as the second screen, in the same way the mode
        // selector passes its own screen.
        if (!feedbackHelper.back()) {
            KioskActivity activity = (KioskActivity) getActivity();
            activity.loadFragment(KioskActivity.Screen.Registration, KioskActivity.Screen.Form);
        }
        // Back is always consumed here, whichever path was taken.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar home arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public OnFeedbackStatusChangedListener getOnFeedbackStatusChangedListener() {
        return onFeedbackStatusChangedListener;
    }

    public void setOnFeedbackStatusChangedListener(OnFeedbackStatusChangedListener onFeedbackStatusChangedListener) {
        this.onFeedbackStatusChangedListener = onFeedbackStatusChangedListener;
    }
}
