/*
 * Runs a kiosk sign-up form that shows one blurred card at a time for name, username, email,
 * password, role and company. The short step field records which card is current. The fromName,
 * fromUsername, fromEmail, fromPassword and fromRole methods move it forward, skipping cards
 * according to the Tool flags isUsername, isBlockPassword and isBlockProfile, while rollbackStep
 * moves it back along the same rules. These are triggered by Enter keys, the "next" labels and the
 * back or home button. verifyFields reads all six inputs into a JsonObject and passes it to the
 * registered OnRegistrationListener, and most input events call renewTiming on the hosting
 * KioskActivity.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

/**
 * Uses the activity field and the onBackPressed hook inherited from KioskActivity.PrinterFragment;
 * the activity field is filled lazily in onBackPressed if it is still null.
 */
public class PrinterRegistrationFragment extends KioskActivity.PrinterFragment {

    private FrameLayout root;

    /**
     * Each card wraps one input. Navigation shows the card being entered and hides the card being
     * left; onResume and clearViews reset the form so only cardName is visible.
     */
    private BlurView cardName;
    private BlurView cardUsername;
    private BlurView cardEmail;
    private BlurView cardPassword;
    private BlurView cardRole;
    private BlurView cardCompany;

    /**
     * These labels stay null until onViewCreated binds them, and refreshPlaceholders uses the
     * first one as its guard.
     */
    private TextView txtPlaceholderName, txtPlaceholderUsername, txtPlaceholderEmail, txtPlaceholderPassword, txtPlaceholderRole, txtPlaceholderCompany;

    private EditText edtName, edtUsername, edtEmail, edtPassword, edtRole, edtCompany;
    /**
     * A "next" label is visible only while its field has text (the password field needs more than
     * 3 characters). Tapping it calls the matching from method, except the company label, which
     * calls verifyFields directly.
     */
    private TextView txtNextName, txtNextUsername, txtNextEmail, txtPasswordNext, txtNextRole, txtNextCompany;
    private ImageView imgPasswordVisibility;

    public static final String TAG = "$PRegistration";
    private Tool tool;

    /**
     * While this is null, verifyFields still builds the data object but delivers it nowhere.
     */
    private OnRegistrationListener onRegistrationListener = null;

    private boolean clearViews = false;

    /**
     * These must stay compile-time constants so rollbackStep can use them as switch labels, and so
     * they can be assigned to the short step field without a cast. Their values follow the order
     * in which the cards appear.
     */
    private final int NAME = 0;
    private final int USERNAME = 1;
    private final int EMAIL = 2;
    private final int PASSWORD = 3;
    private final int ROLE = 4;
    private final int COMPANY = 5;

    /**
     * Because this is an instance field, it outlives the fragment's view; onViewCreated reads it
     * to reopen the card that was current before the view was recreated.
     */
    private short step = NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home/up item, which is routed to
        // onBackPressed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_printer_registration, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // initCleanRegistration is a one-shot request set on the activity. It is cleared before
        // the reset so the reset happens once per request. This runs after onViewCreated, so the
        // edit fields are already bound. Unlike clearViews(), this path neither clears error
        // messages nor requests focus.
        if (activity.initCleanRegistration){
            activity.initCleanRegistration = false;
            edtName.setText("");
            edtUsername.setText("");
            edtEmail.setText("");
            edtPassword.setText("");
            edtRole.setText("");
            edtCompany.setText("");
            step = NAME;
            cardName.setVisibility(View.VISIBLE);
            cardUsername.setVisibility(View.GONE);
            cardEmail.setVisibility(View.GONE);
            cardPassword.setVisibility(View.GONE);
            cardRole.setVisibility(View.GONE);
            cardCompany.setVisibility(View.GONE);
        }
    }

    /**
     * Public so the host can reapply labels at any time. Each Placeholder getter receives the
     * localized resource string for its field. Before onViewCreated the guard makes the call a
     * no-op.
     */
    public void refreshPlaceholders() {
        if (txtPlaceholderName != null) {
            Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());

            txtPlaceholderName.setText(placeholder.getFormName(getString(R.string.printer_registration_field_name)));
            txtPlaceholderUsername.setText(placeholder.getFormUsername(getString(R.string.printer_registration_field_username)));
            txtPlaceholderEmail.setText(placeholder.getFormEmail(getString(R.string.printer_registration_field_email)));
            txtPlaceholderPassword.setText(placeholder.getFormPassword(getString(R.string.printer_registration_field_password)));
            txtPlaceholderRole.setText(placeholder.getFormRole(getString(R.string.printer_registration_field_role)));
            txtPlaceholderCompany.setText(placeholder.getFormCompanay(getString(R.string.printer_registration_field_company)));
        }
    }

    /**
     * Every card blurs the activity's coordinatorLayout with a radius of 5 and a fixed
     * transformation matrix. If the fragment is detached, getActivity returns null and no card is
     * set up. The card fields must already be bound.
     */
    private void applyBlur() {
        KioskActivity activity = (KioskActivity) getActivity();

        if (activity != null) {
            cardName.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardUsername.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardEmail.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardPassword.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardRole.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardCompany.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Does no validation of its own. The Enter path requires non-blank text, and the next label
     * only appears for non-empty text. With isUsername true the username card comes next;
     * otherwise the username card is skipped and email follows.
     */
    private void fromName(){
        cardName.setVisibility(View.GONE);

        if(tool.isUsername()) {
            step = USERNAME;
            cardUsername.setVisibility(View.VISIBLE);
            edtUsername.requestFocus();
        } else {
            step = EMAIL;
            cardEmail.setVisibility(View.VISIBLE);
            edtEmail.requestFocus();
        }
    }

    /**
     * Email always follows username, whatever the Tool flags say.
     */
    private void fromUsername(){
        step = EMAIL;
        cardUsername.setVisibility(View.GONE);
        cardEmail.setVisibility(View.VISIBLE);
        edtEmail.requestFocus();
    }

    /**
     * An invalid address only sets an error and leaves step at EMAIL. A valid one goes to the
     * password card unless password is blocked, then to role unless profile is also blocked. If
     * both are blocked, the form is submitted directly, and the email card stays visible with step
     * still at EMAIL.
     */
    private void fromEmail() {
        String email = edtEmail.getText().toString();
        if(!isValidEmail(email)){
            edtEmail.setError(getString(R.string.invalid_email));
        } else {
            if (tool.isBlockPassword()) {
                if (tool.isBlockProfile()) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard state rather than hiding it outright;
                    // here it closes the keyboard that onViewCreated forced open.
                    imm.toggleSoftInput(0, 0);
                    verifyFields();
                } else {
                    step = ROLE;
                    cardEmail.setVisibility(View.GONE);
                    cardRole.setVisibility(View.VISIBLE);
                    edtRole.requestFocus();
                }
            } else {
                step = PASSWORD;
                cardEmail.setVisibility(View.GONE);
                cardPassword.setVisibility(View.VISIBLE);
                edtPassword.requestFocus();
            }
        }
    }

    /**
     * This is reached only when the password card was shown, meaning isBlockPassword was false. If
     * profile is blocked, role and company are skipped and the form is submitted; otherwise the
     * role card follows.
     */
    private void fromPassword(){
        if(tool.isBlockProfile()) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
            verifyFields();
        } else {
            step = ROLE;
            cardPassword.setVisibility(View.GONE);
            cardRole.setVisibility(View.VISIBLE);
            edtRole.requestFocus();
        }
    }

    /**
     * Company is the last card. Its Enter key and next label submit through verifyFields rather
     * than through another step method.
     */
    private void fromRole(){
        step = COMPANY;
        cardRole.setVisibility(View.GONE);
        cardCompany.setVisibility(View.VISIBLE);
        edtCompany.requestFocus();
    }

    private void fromCompany() {
    }

    /**
     * Reverses the forward rules, so each case must re-check the same Tool flags. For example, at
     * ROLE with isBlockPassword true, fromEmail had skipped the password card, so the form returns
     * to EMAIL. NAME has no case because onBackPressed handles it by leaving the screen.
     */
    private void rollbackStep(){
        switch(step){
            case USERNAME:
                cardName.setVisibility(View.VISIBLE);
                cardUsername.setVisibility(View.GONE);
                edtName.requestFocus();
                step = NAME;
                break;
            case EMAIL:
                cardEmail.setVisibility(View.GONE);
                // isUsername decides whether the username card was shown on the way forward, and
                // so whether going back lands on it or on name.
                if(tool.isUsername()){
                    cardUsername.setVisibility(View.VISIBLE);
                    edtUsername.requestFocus();
                    step = USERNAME;
                } else {
                    cardName.setVisibility(View.VISIBLE);
                    edtName.requestFocus();
                    step = NAME;
                }
                break;
            case PASSWORD:
                cardEmail.setVisibility(View.VISIBLE);
                cardPassword.setVisibility(View.GONE);
                edtEmail.requestFocus();
                step = EMAIL;
                break;
            case ROLE:
                if(tool.isBlockPassword()){
                    cardEmail.setVisibility(View.VISIBLE);
                    cardRole.setVisibility(View.GONE);
                    edtEmail.requestFocus();
                    step = EMAIL;
                } else {
                    cardPassword.setVisibility(View.VISIBLE);
                    cardRole.setVisibility(View.GONE);
                    edtPassword.requestFocus();
                    step = PASSWORD;
                }
                break;
            case COMPANY:
                cardRole.setVisibility(View.VISIBLE);
                cardCompany.setVisibility(View.GONE);
                edtRole.requestFocus();
                step = ROLE;
                break;
        }
    }

    /**
     * Keeps the root passed to onViewCreated so that clearViews() can still walk the inputs when
     * getView() returns null.
     */
    private View view;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        root = view.findViewById(R.id.root);

        // Must be set before any listener fires, because every step method dereferences tool.
        tool = GlobalContents.getTool(getActivity());

        cardName = (BlurView) view.findViewById(R.id.ctnName);
        cardUsername = (BlurView) view.findViewById(R.id.ctnUsername);
        cardEmail = (BlurView) view.findViewById(R.id.ctnEmail);
        cardPassword = (BlurView) view.findViewById(R.id.ctnPassword);
        cardRole = (BlurView) view.findViewById(R.id.ctnRole);
        cardCompany = (BlurView) view.findViewById(R.id.ctnCompany);

        // Called only after all six cards are bound, since applyBlur configures each of them.
        applyBlur();

        txtPlaceholderName = view.findViewById(R.id.txtPlaceholderName);
        txtPlaceholderUsername = view.findViewById(R.id.txtPlaceholderUsername);
        txtPlaceholderEmail = view.findViewById(R.id.txtPlaceholderEmail);
        txtPlaceholderPassword = view.findViewById(R.id.txtPlaceholderPassword);
        txtPlaceholderRole = view.findViewById(R.id.txtPlaceholderRole);
        txtPlaceholderCompany = view.findViewById(R.id.txtPlaceholderCompany);
        // Runs after the labels are bound, so its null guard passes and the texts are applied
        // immediately.
        refreshPlaceholders();

        // Name
        edtName = view.findViewById(R.id.edtName);
        txtNextName = view.findViewById(R.id.txtNextName);
        txtNextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromName();
            }
        });
        // Only the ACTION_DOWN event of Enter is acted on. Returning true for it, even when the
        // name is blank, consumes the key so the EditText does not handle it. Every other key,
        // including Enter's ACTION_UP, is returned unconsumed.
        edtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                ((KioskActivity)getActivity()).renewTiming();

                boolean consumed = false;

                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(edtName.getText().toString().trim().length() > 0){
                        fromName();
                    }
                    consumed = true;
                }

                return consumed;
            }
        });
        edtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((KioskActivity)getActivity()).renewTiming();

                // Raw length decides visibility, so text made only of spaces shows the label,
                // while the Enter path requires non-blank trimmed text.
                if (editable.length() > 0) {
                    txtNextName.setVisibility(View.VISIBLE);
                } else {
                    txtNextName.setVisibility(View.GONE);
                }
            }
        });

        // Username
        edtUsername = view.findViewById(R.id.edtUsername);
        txtNextUsername = view.findViewById(R.id.txtNextUsername);
        txtNextUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromUsername();
            }
        });
        // Follows the same Enter rule as the name field: non-blank trimmed text advances, and any
        // Enter down is consumed.
        edtUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                boolean consumed = false;

                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(edtUsername.getText().toString().trim().length() > 0){
                        fromUsername();
                    }
                    consumed = true;
                }

                return consumed;
            }
        });
        edtUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((KioskActivity)getActivity()).renewTiming();

                if (editable.length() > 0) {
                    txtNextUsername.setVisibility(View.VISIBLE);
                } else {
                    txtNextUsername.setVisibility(View.GONE);
                }
            }
        });

        // Email
        edtEmail = view.findViewById(R.id.edtEmail);
        txtNextEmail = view.findViewById(R.id.txtNextEmail);
        txtNextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromEmail();
            }
        });
        edtEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                ((KioskActivity)getActivity()).renewTiming();

                boolean consumed = false;

                // Non-blank text is handed to fromEmail, which does the format check; blank text
                // is consumed without setting an error.
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(edtEmail.getText().toString().trim().length() > 0){
                        fromEmail();
                    }
                    consumed = true;
                }

                return consumed;
            }
        });
        edtEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((KioskActivity)getActivity()).renewTiming();

                if (editable.length() > 0) {
                    txtNextEmail.setVisibility(View.VISIBLE);
                } else {
                    txtNextEmail.setVisibility(View.GONE);
                }
            }

        });

        // Password
        edtPassword = view.findViewById(R.id.edtPassword);
        txtPasswordNext = view.findViewById(R.id.txtPasswordNext);
        txtPasswordNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromPassword();
            }
        });
        imgPasswordVisibility = view.findViewById(R.id.imgPasswordVisibility);
        edtPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity)getActivity()).renewTiming();

                // Both the eye icon and the next label need at least 4 characters counted
                // untrimmed. For example, "abc" hides both and "abcd" shows both.
                imgPasswordVisibility.setVisibility((s.length() > 3) ? View.VISIBLE : View.GONE);
                txtPasswordNext.setVisibility((s.length() > 3) ? View.VISIBLE : View.GONE);
            }
        });
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                ((KioskActivity)getActivity()).renewTiming();

                boolean consumed = false;

                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Uses the trimmed length with the same threshold, so "ab  " (4 raw
                    // characters) shows the next label but Enter does not advance.
                    if(edtPassword.getText().toString().trim().length() > 3){
                        fromPassword();
                    }
                    consumed = true;
                }

                return consumed;
            }
        });

        // Role
        edtRole = view.findViewById(R.id.edtRole);
        txtNextRole = view.findViewById(R.id.txtNextRole);
        txtNextRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromRole();
            }
        });
        edtRole.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                ((KioskActivity)getActivity()).renewTiming();

                boolean consumed = false;

                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(edtRole.getText().toString().trim().length() > 0){
                        fromRole();
                    }
                    consumed = true;
                }

                return consumed;
            }
        });
        edtRole.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((KioskActivity)getActivity()).renewTiming();

                if (editable.length() > 0) {
                    txtNextRole.setVisibility(View.VISIBLE);
                } else {
                    txtNextRole.setVisibility(View.GONE);
                }
            }
        });

        // Company
        edtCompany = view.findViewById(R.id.edtCompany);
        // The label's resource id is txtNextEmpresa. Tapping it submits immediately through
        // verifyFields without any length check.
        txtNextCompany = view.findViewById(R.id.txtNextEmpresa);
        txtNextCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyFields();
            }
        });
        edtCompany.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                ((KioskActivity)getActivity()).renewTiming();

                boolean consumed = false;
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Submission runs before the keyboard toggle here, whereas fromEmail and
                    // fromPassword toggle the keyboard first and then submit.
                    if(edtCompany.getText().toString().trim().length() > 0){
                        verifyFields();
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, 0);
                    }
                    consumed = true;
                }

                return consumed;
            }
        });
        edtCompany.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((KioskActivity)getActivity()).renewTiming();

                if (editable.length() > 0) {
                    txtNextCompany.setVisibility(View.VISIBLE);
                } else {
                    txtNextCompany.setVisibility(View.GONE);
                }
            }
        });

        // Attached only after edtPassword and imgPasswordVisibility are bound, because the
        // listener reads both.
        imgPasswordVisibility.setOnClickListener(mPasswordVisibleClickListener);

        edtName.requestFocus();
        // SHOW_FORCED opens the keyboard on every view creation; the later toggleSoftInput(0, 0)
        // calls rely on it being open in order to close it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        this.view = view;

        // Restores the card for a step that survived view recreation. COMPANY is kept only while
        // profile is not blocked. Otherwise it falls back to the last reachable card: password if
        // that card is allowed, else email.
        if(step == COMPANY){
            if(!tool.isBlockProfile()){
                cardName.setVisibility(View.GONE);
                cardEmail.setVisibility(View.GONE);
                cardPassword.setVisibility(View.GONE);
                cardRole.setVisibility(View.GONE);
                cardCompany.setVisibility(View.VISIBLE);
                edtCompany.requestFocus();

            } else {
                if(!tool.isBlockPassword()) {
                    step = PASSWORD;
                    cardName.setVisibility(View.GONE);
                    cardEmail.setVisibility(View.GONE);
                    cardCompany.setVisibility(View.GONE);
                    cardRole.setVisibility(View.GONE);
                    cardPassword.setVisibility(View.VISIBLE);
                    edtPassword.requestFocus();
                } else {
                    step = EMAIL;
                    cardName.setVisibility(View.GONE);
                    cardPassword.setVisibility(View.GONE);
                    cardCompany.setVisibility(View.GONE);
                    cardRole.setVisibility(View.GONE);
                    cardEmail.setVisibility(View.VISIBLE);
                    edtEmail.requestFocus();
                }
            }
        } else if (step != NAME) {
            cardName.setVisibility(View.GONE);
            cardUsername.setVisibility(step == USERNAME ? View.VISIBLE : View.GONE);
            cardEmail.setVisibility(step == EMAIL ? View.VISIBLE : View.GONE);
            cardPassword.setVisibility(step == PASSWORD ? View.VISIBLE : View.GONE);
            cardRole.setVisibility(step == ROLE ? View.VISIBLE : View.GONE);
            cardCompany.setVisibility(View.GONE);
            (step == USERNAME ? edtUsername : step == EMAIL ? edtEmail
                    : step == PASSWORD ? edtPassword : edtRole).requestFocus();
        }
    }

    /**
     * Walks the hierarchy depth-first. It empties the text and removes the error of every EditText
     * it finds, recursing into each nested ViewGroup. Setting empty text also fires the watchers,
     * which hide the next labels.
     */
    private void clearViews(ViewGroup view) {
        View v;

        for (int i = 0; i < view.getChildCount(); i++) {
            v = view.getChildAt(i);

            if (v instanceof EditText) {
                ((EditText) v).setText("");
                ((EditText) v).setError(null);
            } else if (v instanceof ViewGroup) {
                clearViews((ViewGroup) v);
            }
        }
    }

    /**
     * Looks the six fields up again from getView() and does nothing if the view is gone. Every
     * field is read as-is, untrimmed, and a blocked password field still contributes its text,
     * possibly an empty string.
     */
    private void verifyFields() {
        View view = getView();

        if (view != null) {
            EditText edtName = view.findViewById(R.id.edtName);
            EditText edtUsername = view.findViewById(R.id.edtUsername);
            EditText edtEmail = view.findViewById(R.id.edtEmail);
            EditText edtPassword = view.findViewById(R.id.edtPassword);
            EditText edtRole = view.findViewById(R.id.edtRole);
            EditText edtCompany = view.findViewById(R.id.edtCompany);

            String name = edtName.getText().toString();
            String username = edtUsername.getText().toString();
            String email = edtEmail.getText().toString();
            String password = edtPassword.getText().toString();
            String role = edtRole.getText().toString();
            String company = edtCompany.getText().toString();

            // Passes when password is blocked or has at least 3 characters. For example, "ab" with
            // password allowed sets the error and refocuses the field, so nothing is sent.
            if (tool.isBlockPassword() || password.length() >= 3) {
                JsonObject data = new JsonObject();
                data.addProperty("name", name);
                data.addProperty("username", username);
                data.addProperty("email", email);
                data.addProperty("password", password);
                data.addProperty("role", role);
                data.addProperty("company", company);

                if (onRegistrationListener != null)
                    onRegistrationListener.onRegistered(data);

            } else {
                edtPassword.setError(getString(R.string.errPasswordTooShort));
                edtPassword.requestFocus();
            }
        }
    }

    public void setClearViews() {
        clearViews = true;
    }

    /**
     * Prefers the live view and falls back to the stored one, then shows the name card and resets
     * step to NAME. The cards and edtName are dereferenced unconditionally, so onViewCreated must
     * have run at least once.
     */
    public void clearViews() {
        if (getView() != null) {
            clearViews((ViewGroup) getView());
        } else if (this.view != null) {
            clearViews((ViewGroup) this.view);
        }


        cardName.setVisibility(View.VISIBLE);
        cardUsername.setVisibility(View.GONE);
        cardEmail.setVisibility(View.GONE);
        cardPassword.setVisibility(View.GONE);
        cardRole.setVisibility(View.GONE);
        cardCompany.setVisibility(View.GONE);

        edtName.requestFocus();

        step = NAME;

    }

    /**
     * The cursor is read before setInputType and restored afterwards so it keeps its position
     * across the change. Input type 129 switches to the visible-password type with the eye-off
     * icon. Any other type is treated as visible and set back to 129 with the eye icon.
     */
    private View.OnClickListener mPasswordVisibleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int cursor = edtPassword.getSelectionStart();
            if (edtPassword.getInputType() == 129) {
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye_off);
            } else {
                edtPassword.setInputType(129);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye);
            }
            edtPassword.setSelection(cursor);
        }
    };

    /**
     * While lockScreen is set on the activity, back is ignored. At NAME the form is cleared and
     * the activity loads ModeSelector, passing Registration. At any later step the timer is
     * renewed and the form moves back one card. Every branch returns true.
     */
    @Override
    public boolean onBackPressed() {
        if(activity == null){
            activity = (KioskActivity)getActivity();
        }
        if (!activity.lockScreen) {
            if (step == NAME) {
                clearViews();
                activity.loadFragment(KioskActivity.Screen.ModeSelector,
                        KioskActivity.Screen.Registration);
            } else {
                ((KioskActivity)getActivity()).renewTiming();
                rollbackStep();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item is routed through the same back logic as the hardware back key.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public PrinterRegistrationFragment.OnRegistrationListener getOnRegistrationListener() {
        return onRegistrationListener;
    }

    /**
     * Replaces any earlier listener; passing null stops delivery from verifyFields.
     */
    public void setOnRegistrationListener(PrinterRegistrationFragment.OnRegistrationListener onRegistrationListener) {
        this.onRegistrationListener = onRegistrationListener;
    }

    /**
     * onRegistered receives the object built by verifyFields, with the string properties name,
     * username, email, password, role and company.
     */
    public interface OnRegistrationListener {
        void onRegistered(JsonObject data);
    }

}
