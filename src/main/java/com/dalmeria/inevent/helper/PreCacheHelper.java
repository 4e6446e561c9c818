package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Downloads every approved person of the event into the local database, so check-in and the kiosk
 * search find people without the network. A PersonService.LoadPeopleListEvent with a limit of
 * 500000 or more makes PersonService stream the list into the database; this helper shows the
 * progress in a cancellable dialog and reports the outcome to its listener.
 */
public class PreCacheHelper {

    /**
     * Above PersonService's 500000 threshold, so the list is streamed into the database.
     */
    private static final int PRE_CACHE_LIMIT = 1000000;

    public interface OnPreCacheUpdateListener {
        void onStart();

        /**
         * The user closed the progress dialog; the download's result is then ignored.
         */
        void onCancel();

        /**
         * total is the number of people the server reported.
         */
        void onSuccess(int total);

        void onFailure();
    }

    private final Activity activity;
    private final OnPreCacheUpdateListener listener;
    private final Event event;
    private final Person user;
    private ProgressDialog progressDialog;

    public PreCacheHelper(Activity activity, OnPreCacheUpdateListener listener, Event event, Person user) {
        this.activity = activity;
        this.listener = listener;
        this.event = event;
        this.user = user;
    }

    public void doPreCacheData() {
        if (event == null || user == null) {
            if (listener != null) listener.onFailure();
            return;
        }

        EventBusHelper.register(EventBus.getDefault(), this);

        dismissDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.pre_cache_progress_title);
        progressDialog.setMessage(activity.getString(R.string.pre_cache_progress_starting));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EventBusHelper.unregister(EventBus.getDefault(), PreCacheHelper.this);
                if (listener != null) listener.onCancel();
            }
        });
        progressDialog.show();

        if (listener != null) listener.onStart();

        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, "", PRE_CACHE_LIMIT, 0, 0,
                activity.getApplicationContext()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStreamPreCache(PersonService.StreamPreCache ev) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(activity.getString(R.string.pre_cache_progress, ev.amount, ev.total));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFinished(PersonService.PreCacheFinished ev) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        dismissDialog();
        if (listener != null) listener.onSuccess(ev.total);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreCacheFailed(PersonService.PreCacheFailed ev) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        dismissDialog();
        if (listener != null) listener.onFailure();
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        progressDialog = null;
    }
}
