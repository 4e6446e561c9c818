/*
 * Waits on an NFC tag for the person held by the host KioskActivity, saves the tag id on that
 * person, and posts an nfc operation request for PersonService over the EventBus, tied to the
 * current event and user token. Results come back as EventBus events, shown as a snackbar and
 * passed to the optional NfcListener. The fragment is registered with the bus only between
 * onResume and onPause, so results posted while it is paused are not delivered to it.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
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
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterSyncNfcFragment extends KioskActivity.PrinterFragment {
  public static final String TAG = "$PSNfc";
  private FrameLayout root;
  private Person user;
  private Event event;
  private NfcListener nfcListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The authenticated user and current event are read once here, so handleNfcTag uses these
    // values even if they change later.
    GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
    user = gc.getAuthenticatedUser();
    event = gc.getCurrentEvent();
  }

  public void resolveIntent(Intent intent) {
    Log.d(TAG, "resolveIntent");
    String action = intent.getAction();
    // Only the three NFC discovery actions are read for EXTRA_TAG; any other intent is ignored.
    if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
        NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
        NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
      Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      String id = NfcHelper.getId(tag);
      handleNfcTag(id);
    }
  }

  /**
   * Writes the id to the person and saves it locally before posting the request; the event and
   * person IDs must be numeric strings, otherwise Integer.valueOf throws NumberFormatException.
   */
  private void handleNfcTag(String id) {
    Log.d(TAG, id);
    activity.viewHolderPerson.setNfc(id);
    activity.viewHolderPerson.saveToBD(getActivity());
    EventBus.getDefault().post(new PersonService.EventPersonOperate(
        user.getTokenID(),
        Integer.valueOf(event.getEventID()),
        Integer.valueOf(activity.viewHolderPerson.getPersonID()),
        "nfc",
        id
    ));
  }

  /**
   * Handles any EventPersonOperateSuccess posted while this fragment is registered, not only ones
   * caused by its own NFC request; MAIN thread mode keeps the snackbar and listener call on the UI
   * thread.
   */
  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNfcSync(PersonService.EventPersonOperateSuccess event) {
    SnackbarHelper.success(activity.coordinatorLayout, getString(R.string.nfc_sync_success));
    if (nfcListener != null) {
      nfcListener.onSyncSuccess(activity.viewHolderPerson);
    }
  }

  /**
   * Errors only show a snackbar and notify the listener; the person's local record still keeps the
   * new tag id saved in handleNfcTag.
   */
  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNfcSyncError(PersonService.PersonErrorEvent event) {
    SnackbarHelper.make(activity.coordinatorLayout, getString(R.string.nfc_sync_background));
    if (nfcListener != null) {
      nfcListener.onSyncError(activity.viewHolderPerson);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_printer_sync_nfc, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    root = (FrameLayout) view.findViewById(R.id.root);
    root.findViewById(R.id.txtBtnCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
  }

  public NfcListener getNfcListener() {
    return nfcListener;
  }

  public void setNfcListener(NfcListener nfcListener) {
    this.nfcListener = nfcListener;
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBusHelper.register(EventBus.getDefault(), this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    EventBusHelper.unregister(EventBus.getDefault(), this);
  }

  /**
   * Fills the inherited activity field if still null, and always returns true so the back press is
   * consumed; when the screen is locked nothing else happens.
   */
  @Override
  public boolean onBackPressed() {
    if (activity == null) activity = (KioskActivity) getActivity();
    if (!activity.lockScreen) {
      activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.SyncNfc);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  public interface NfcListener {
    void onSyncSuccess(Person person);
    void onSyncError(Person person);
  }
}
