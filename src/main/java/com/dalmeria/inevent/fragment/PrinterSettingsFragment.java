/*
 * Presents six kiosk toggles and three action rows, and relays each user choice to a
 * SelectedOptionListener. Initial toggle values arrive as fragment arguments from newInstance, are
 * copied into boolean fields in onCreateView, and pushed to the switches by setStates. The fields
 * then track later toggles and are re-applied after each action row click. The NFC sync row is
 * hidden when the current tool lacks NFC, and the blur view blurs the host KioskActivity's
 * coordinatorLayout.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tool;

import eightbitlab.com.blurview.BlurView;

public class PrinterSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  private LinearLayout layoutSwitchCamera;
  private LinearLayout layoutFrontBack;
  private LinearLayout layoutCustomPrint;
  private LinearLayout layoutSaveData;
  private LinearLayout layoutSerialPrinting;
  private LinearLayout layoutFixScreen;
  private LinearLayout layoutSkipPreCache;
  private LinearLayout layoutLockBackButton;
  private LinearLayout layoutSyncNfc;

  private Switch swLockScreen;
  private Switch swSwitchCamera;
  private Switch swFrontBack;
  private Switch swSkipPreCache;
  private Switch swSyncNfc;
  private Switch swLockBackButton;

  /**
   * Current toggle values; each is overwritten only when its switch changes while a listener is
   * set.
   */
  private boolean isSwitchCamera;
  private boolean isFrontBack;
  private boolean ignorePreCache;
  private boolean syncNfc;
  private boolean lockScreen;
  private boolean lockBackButton;

  private BlurView blurView;

  private SelectedOptionListener listener;

  /**
   * Stores the new value in the matching field and reports it in the same expression; with no
   * listener set neither happens, so the field keeps its old value and a later setStates would
   * flip the switch back.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (listener != null){
      switch (buttonView.getId()){
        case R.id.swFrontBack:
          listener.frontBack(isFrontBack = isChecked);
          break;

        case R.id.swLockBackButton:
          listener.backButton(lockBackButton = isChecked);
          break;

        case R.id.swLockScreen:
          listener.fixScreen(lockScreen = isChecked);
          break;

        case R.id.swSkipPreCache:
          listener.skipPreCache(ignorePreCache = isChecked);
          break;

        case R.id.swSwitchCamera:
          listener.switchCamera(isSwitchCamera = isChecked);
          break;

        case R.id.swSyncNfc:
          listener.syncNfc(syncNfc = isChecked);
          break;
      }
    }
  }

  public void setListener(SelectedOptionListener listener){
    this.listener = listener;
  }

  /**
   * Packs the six states under fixed keys that onCreateView reads back, so a key must be renamed
   * in both places; a fragment created without these arguments makes getArguments return null and
   * onCreateView throw.
   */
  public static PrinterSettingsFragment newInstance(boolean isSwitchCamera,
                                                    boolean isFrontBack,
                                                    boolean ignorePreCache,
                                                    boolean syncNfc,
                                                    boolean lockScreen,
                                                    boolean lockBackButton){
    PrinterSettingsFragment f = new PrinterSettingsFragment();
    Bundle args = new Bundle();
    args.putBoolean("isSwitchCamera", isSwitchCamera);
    args.putBoolean("isFrontBack", isFrontBack);
    args.putBoolean("ignorePreCache", ignorePreCache);
    args.putBoolean("syncNfc", syncNfc);
    args.putBoolean("lockScreen", lockScreen);
    args.putBoolean("lockBackButton", lockBackButton);
    f.setArguments(args);
    return f;
  }

  /**
   * Callbacks for the host: the boolean methods receive the new switch value, the three
   * no-argument ones fire when their row is tapped.
   */
  public interface SelectedOptionListener {
    void switchCamera(boolean isSwitchCamera);
    void frontBack(boolean isFrontBack);
    void customPrint();
    void saveData();
    void serialPrinting();
    void fixScreen(boolean fix);
    void skipPreCache(boolean skip);
    void backButton(boolean lock);
    void syncNfc(boolean lock);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_print_settings, container, false);
    layoutSwitchCamera = (LinearLayout) view.findViewById(R.id.layoutSwitchCamera);
    layoutFrontBack = (LinearLayout) view.findViewById(R.id.layoutFrontBack);
    layoutCustomPrint = (LinearLayout) view.findViewById(R.id.layoutCustomPrint);
    layoutSaveData = (LinearLayout) view.findViewById(R.id.layoutSaveData);
    layoutSerialPrinting = (LinearLayout) view.findViewById(R.id.layoutSerialPrinting);
    layoutLockBackButton = (LinearLayout) view.findViewById(R.id.layoutLockBackButton);
    layoutSyncNfc = (LinearLayout) view.findViewById(R.id.layoutSyncNfc);

    swLockScreen = (Switch) view.findViewById(R.id.swLockScreen);
    swSwitchCamera = (Switch) view.findViewById(R.id.swSwitchCamera);
    swFrontBack = (Switch) view.findViewById(R.id.swFrontBack);
    swSkipPreCache = (Switch) view.findViewById(R.id.swSkipPreCache);
    swSyncNfc = (Switch) view.findViewById(R.id.swSyncNfc);
    swLockBackButton = (Switch) view.findViewById(R.id.swLockBackButton);

    // getBoolean yields false for any key absent from the arguments.
    isSwitchCamera = getArguments().getBoolean("isSwitchCamera");
    isFrontBack = getArguments().getBoolean("isFrontBack");
    ignorePreCache = getArguments().getBoolean("ignorePreCache");
    syncNfc = getArguments().getBoolean("syncNfc");
    lockScreen = getArguments().getBoolean("lockScreen");
    lockBackButton = getArguments().getBoolean("lockBackButton");

    // Runs before the switches get this fragment as their listener, so restoring the initial
    // values is not reported back to the listener as user changes.
    setStates();

    swLockScreen.setOnCheckedChangeListener(this);
    swSwitchCamera.setOnCheckedChangeListener(this);
    swFrontBack.setOnCheckedChangeListener(this);
    swSkipPreCache.setOnCheckedChangeListener(this);
    swSyncNfc.setOnCheckedChangeListener(this);
    swLockBackButton.setOnCheckedChangeListener(this);

    blurView = (BlurView) view.findViewById(R.id.blurView);
    blurView.setupWith(((KioskActivity) getActivity()).coordinatorLayout)
        .blurAlgorithm(new SupportRenderScriptBlur(getActivity())).blurRadius(5)
        .setHasFixedTransformationMatrix(true);

    layoutCustomPrint.setOnClickListener(this);
    layoutSaveData.setOnClickListener(this);
    layoutSerialPrinting.setOnClickListener(this);

    // Hides the NFC sync row when the tool from GlobalContents reports isNfc false; its switch
    // still exists and keeps its listener.
    Tool tool = GlobalContents.getTool(getActivity());
    if (!tool.isNfc()){
      layoutSyncNfc.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Forwards the tapped row to the listener, so setListener must have been called before any row
   * is clicked; afterwards the switches are reset from the stored fields.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()){
      case R.id.layoutCustomPrint:
        listener.customPrint();
        break;

      case R.id.layoutSaveData:
        listener.saveData();
        break;

      case R.id.layoutSerialPrinting:
        listener.serialPrinting();
        break;
    }
    setStates();
  }

  /**
   * Applies the stored fields to the switches; once onCreateView has attached the listeners, a
   * switch whose value actually changes calls onCheckedChanged again.
   */
  public void setStates(){
    swFrontBack.setChecked(isFrontBack);
    swSwitchCamera.setChecked(isSwitchCamera);
    swSkipPreCache.setChecked(ignorePreCache);
    swSyncNfc.setChecked(syncNfc);
    swLockScreen.setChecked(lockScreen);
    swLockBackButton.setChecked(lockBackButton);
  }
}
