/*
 * Shows the attendee held in activity.viewHolderPerson for checking before a badge prints. The
 * name, role and company fields start read-only. One button swaps between Edit and Save, and on
 * Save it writes the fields back to that person and posts a PersonEventEditEvent. Print hands the
 * person to OnConfirmedData and then returns to lastScreen. When the tool blocks profiles, only
 * the name is shown and saved. Every text change and edit click calls renewTiming, and in portrait
 * the card moves up while the soft keyboard is open.
 */
package com.dalmeria.inevent.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.PersonService;

import eightbitlab.com.blurview.BlurView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own TextWatcher for all three fields, and only afterTextChanged does anything.
 */
public class PrinterConfirmDataFragment extends KioskActivity.PrinterFragment implements BackPressedListener, TextWatcher {

    private OnConfirmedData onConfirmedData ;
    private KioskActivity.Screen lastScreen;
    private Tool tool;
    private Person user;
    private Event event;
    /**
     * Set when editing is switched on and cleared once the edit event is posted, so the next Save
     * posts again only after another Edit.
     */
    private boolean updated = false;
    private BlurView blurCenter;
    private BlurView ctnFooter;
    /**
     * Holds the layout listener that KeyboardUtils passes back when it attaches to the view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // User, event and tool are read here because onCreate runs before onCreateView, and
        // onCreateView needs tool.isBlockProfile().
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        tool = GlobalContents.getTool(getActivity());
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KeyboardUtils.setShowing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the fields each time the fragment comes back, so changes made to viewHolderPerson
        // while it was hidden show up.
        refreshViewHolderInformation( activity.viewHolderPerson );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_data, container, false);
        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        EditText edtName = (EditText) view.findViewById(R.id.edtName);
        EditText edtRole = (EditText) view.findViewById(R.id.edtRole);
        EditText edtCompany = (EditText) view.findViewById(R.id.edtCompany);
        final View cardView = view.findViewById(R.id.cardView);

        TextView lblName = (TextView) view.findViewById(R.id.lblName);
        TextView lblRole = (TextView) view.findViewById(R.id.lblRole);
        TextView lblCompany = (TextView) view.findViewById(R.id.lblCompany);

        // A blocked profile hides role and company with their labels; the Save path below also
        // skips those two values.
        if(tool.isBlockProfile()){
            edtRole.setVisibility(View.GONE);
            edtCompany.setVisibility(View.GONE);
            lblRole.setVisibility(View.GONE);
            lblCompany.setVisibility(View.GONE);

        }

        blurCenter = (BlurView) view.findViewById(R.id.blurCenter);
        ctnFooter = (BlurView) view.findViewById(R.id.ctnFooter);

        // Both panels blur the activity's coordinatorLayout with radius 5, the same setup the
        // camera screen uses.
        blurCenter.setupWith(((KioskActivity)getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        ctnFooter.setupWith(((KioskActivity)getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);


        edtName.addTextChangedListener(this);
        edtRole.addTextChangedListener(this);
        edtCompany.addTextChangedListener(this);

        // Fields stay read-only until Edit is pressed.
        edtName.setEnabled(false);
        edtRole.setEnabled(false);
        edtCompany.setEnabled(false);

        // click to print
        final TextView txtBtnPrint = (TextView) view.findViewById(R.id.txtBtnPrint);
        // The print listener gets the person first, then the fragment navigates away.
        // onConfirmedData must be set before this is clicked.
        txtBtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmedData.onConfirmed(activity.viewHolderPerson);
                onBackPressed();
            }
        });

        final TextView txtEdit = (TextView) view.findViewById(R.id.txtBtnEdit);
        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KioskActivity) getActivity()).renewTiming();
                // The mode comes from the button's current label. If it reads confirmEditUpperCase
                // the fields unlock and Print hides; any other label is treated as Save.
                if (txtEdit.getText().toString().equals(getString(R.string.confirmEditUpperCase))) {
                    edtName.setEnabled(true);
                    edtRole.setEnabled(true);
                    edtCompany.setEnabled(true);
                    txtBtnPrint.setVisibility(View.GONE);
                    txtEdit.setText(getString(R.string.confirmSaveUpperCase));
                    updated = true;
                } else {
                    edtName.setEnabled(false);
                    edtRole.setEnabled(false);
                    edtCompany.setEnabled(false);
                    txtBtnPrint.setVisibility(View.VISIBLE);

                    // The name is always copied back. Role and company are copied only when
                    // profiles are not blocked, so hidden fields cannot overwrite them.
                    activity.viewHolderPerson.setName(edtName.getText().toString());

                    if(!tool.isBlockProfile()){
                        activity.viewHolderPerson.setRole(edtRole.getText().toString());
                        activity.viewHolderPerson.setCompany(edtCompany.getText().toString());
                    }


                    if (updated) {
                        List<String> keys;
                        List<String> vals;
                        // Keys and values are matched by position: three entries normally, only
                        // "name" when the profile is blocked.
                        if(!tool.isBlockProfile()){
                             keys = Arrays.asList("name", "role", "company");
                             vals = Arrays.asList(
                                    activity.viewHolderPerson.getName(),
                                    activity.viewHolderPerson.getRole(),
                                    activity.viewHolderPerson.getCompany());
                        }else{
                             keys = Arrays.asList("name");
                             vals = Arrays.asList(
                                    activity.viewHolderPerson.getName());
                        }

                        // The boolean passed last is true, and the server result arrives as
                        // PersonEditedEvent, whose handler does nothing.
                        EventBus.getDefault().post(new PersonService.PersonEventEditEvent(
                                user,
                                activity.viewHolderPerson.getPersonID(),
                                event,
                                keys,
                                vals,
                                true
                        ));
                        updated = false;
                    }
                    txtEdit.setText(getString(R.string.confirmEditUpperCase));
                }
            }
        });

        ((KioskActivity) getActivity()).renewTiming();
        // The labels come from the placeholder, with the listed strings as fallback text.
        lblName.setText(placeholder.getFormName(getString(R.string.confirmName)));
        lblRole.setText(placeholder.getFormRole(getString(R.string.confirmRole)));
        lblCompany.setText(placeholder.getFormCompanay(getString(R.string.confirmCompany)));

        KeyboardUtils.addKeyboardVisibilityListener(view, new KeyboardUtils.OnKeyboardVisibiltyListener() {
            @Override
            public void onAttach(ViewTreeObserver.OnGlobalLayoutListener listener) {
                PrinterConfirmDataFragment.this.listener = listener;
            }

            @Override
            public void onVisibilityChange(boolean isVisible) {
                // Only portrait changes the layout. The bottom margin becomes 200 px when the
                // keyboard shows and 80 px when it hides. Any exception is ignored, such as a cast
                // failure if the card's parent is not a RelativeLayout.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    try {
                        if (cardView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
                            params.bottomMargin = isVisible ? 200 : 80;
                            cardView.setLayoutParams(params);
                        }
                    } catch (Exception e) {}
                }
            }
        });

        return view;
    }

    /**
     * The argument only decides whether to update; the text always comes from
     * activity.viewHolderPerson. Each setText fires afterTextChanged, which calls renewTiming.
     */
    public void refreshViewHolderInformation( Person person ) {
        View view =  getView();
        if ( view != null ) {
            if ( person != null ) {
                EditText edtName = (EditText) view.findViewById(R.id.edtName);
                EditText edtRole = (EditText) view.findViewById(R.id.edtRole);
                EditText edtCompany = (EditText) view.findViewById(R.id.edtCompany);

                edtName.setText(activity.viewHolderPerson.getName());
                edtRole.setText(activity.viewHolderPerson.getRole());
                edtCompany.setText(activity.viewHolderPerson.getCompany());

            }

        }
    }


    public OnConfirmedData getOnConfirmedData() {
        return onConfirmedData;
    }

    public void setOnConfirmedData(OnConfirmedData onConfirmedData) {
        this.onConfirmedData = onConfirmedData;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Every edit to any field calls renewTiming, including the ones that
     * refreshViewHolderInformation makes in code.
     */
    @Override
    public void afterTextChanged(Editable s) {
        ((KioskActivity) getActivity()).renewTiming();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEdited(PersonService.PersonEditedEvent ev) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public KioskActivity.Screen getLastScreen() {
        return lastScreen;
    }

    public void setLastScreen(KioskActivity.Screen lastScreen) {
        this.lastScreen = lastScreen;
    }

    /**
     * Loads lastScreen with ConfirmData as the screen being left. Without an attached activity it
     * returns false and does not consume the press.
     */
    @Override
    public boolean onBackPressed() {
        KioskActivity activity = (KioskActivity) getActivity();
        if (activity == null) {
            return false;
        } else {
            activity.loadFragment(lastScreen, KioskActivity.Screen.ConfirmData);
            return true;
        }
    }

    public interface OnConfirmedData {
        void onConfirmed( Person person );
    }

}
