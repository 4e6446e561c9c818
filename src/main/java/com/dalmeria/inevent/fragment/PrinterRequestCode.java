/*
 * Shows a company code entry form with OK and Cancel buttons over a blurred footer, and hands the
 * typed code back through getCode. The caller supplies one click listener for both buttons, so
 * setListener must run before the view is created or the buttons get no listener.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;

import eightbitlab.com.blurview.BlurView;

public class PrinterRequestCode extends Fragment {
  private TextView txtBtnOk;
  private TextView txtBtnCancel;
  private EditText inputCompanyID;
  private View.OnClickListener listener;
  private BlurView blurView;

  public PrinterRequestCode() {
    // Required empty public constructor
  }

  public String getCode(){
    // Reads the field assigned in onCreateView, so calling this before the view exists throws
    // NullPointerException.
    return inputCompanyID.getText().toString();
  }

  public void setListener(View.OnClickListener listener){
    this.listener = listener;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_request_code_company, container, false);
    txtBtnOk = (TextView) view.findViewById(R.id.txtBtnOk);
    txtBtnCancel = (TextView) view.findViewById(R.id.txtBtnCancel);
    txtBtnOk.setOnClickListener(listener);
    txtBtnCancel.setOnClickListener(listener);
    inputCompanyID = (EditText) view.findViewById(R.id.inputCompanyID);
    blurView = (BlurView) view.findViewById(R.id.ctnFooter);
    // The cast requires the host activity to be a KioskActivity; its coordinatorLayout is the
    // content blurred behind the footer.
    blurView.setupWith(((KioskActivity) getActivity()).coordinatorLayout)
        .blurAlgorithm(new SupportRenderScriptBlur(getActivity())).blurRadius(5)
        .setHasFixedTransformationMatrix(true);
    return view;
  }
}
