package com.dalmeria.inevent.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that walks through steps, one view each, with Back and Next buttons. Next on the last
 * step completes the dialog: the listener's onComplete runs and the dialog closes.
 *
 * <pre>
 * dialog.addStep(title, view).setOnStepChangedListener(listener).create().show();
 * </pre>
 */
public class StepDialog {

    public interface OnStepChangedListener {
        /** Moved forward; {@code step} is the step now shown. */
        void onNext(Step step);

        /** Moved back; {@code step} is the step now shown. */
        void onPrevious(Step step);

        /** Next was pressed on the last step. */
        void onComplete();
    }

    public static class Step {
        public final String title;
        public final View view;
        /** The step's own view moves on (by calling {@link StepDialog#next()}): no Next button. */
        public final boolean advancesItself;

        Step(String title, View view, boolean advancesItself) {
            this.title = title;
            this.view = view;
            this.advancesItself = advancesItself;
        }
    }

    protected final Context context;
    private final List<Step> steps = new ArrayList<>();
    private OnStepChangedListener onStepChangedListener;
    private int current = 0;

    private Dialog dialog;
    private TextView textTitle;
    private FrameLayout layoutContent;
    private Button buttonPrevious;
    private Button buttonNext;

    public StepDialog(Context context) {
        this.context = context;
    }

    public StepDialog addStep(String title, View view) {
        return addStep(title, view, false);
    }

    /**
     * @param advancesItself true when the view moves on by itself (e.g. a list whose tap calls
     *                       {@link #next()}), so no Next button is shown on this step
     */
    public StepDialog addStep(String title, View view, boolean advancesItself) {
        steps.add(new Step(title, view, advancesItself));
        return this;
    }

    public StepDialog setOnStepChangedListener(OnStepChangedListener onStepChangedListener) {
        this.onStepChangedListener = onStepChangedListener;
        return this;
    }

    /** Builds the dialog on its first step. */
    public Dialog create() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_step, null, false);
        textTitle = (TextView) root.findViewById(R.id.stepTitle);
        layoutContent = (FrameLayout) root.findViewById(R.id.stepContent);
        buttonPrevious = (Button) root.findViewById(R.id.stepButtonPrevious);
        buttonNext = (Button) root.findViewById(R.id.stepButtonNext);

        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        dialog.setContentView(root);
        current = 0;
        showStep();
        return dialog;
    }

    /** Goes to the next step, or completes the dialog on the last one. */
    public void next() {
        if (dialog == null) return;

        if (current >= steps.size() - 1) {
            dialog.dismiss();
            if (onStepChangedListener != null) {
                onStepChangedListener.onComplete();
            }
            return;
        }

        current++;
        showStep();
        if (onStepChangedListener != null) {
            onStepChangedListener.onNext(steps.get(current));
        }
    }

    /** Goes back one step, or closes the dialog on the first one. */
    public void previous() {
        if (dialog == null) return;

        if (current == 0) {
            dialog.dismiss();
            return;
        }

        current--;
        showStep();
        if (onStepChangedListener != null) {
            onStepChangedListener.onPrevious(steps.get(current));
        }
    }

    private void showStep() {
        layoutContent.removeAllViews();
        if (steps.isEmpty()) {
            textTitle.setText("");
            buttonPrevious.setText(R.string.stepDialogCancel);
            buttonNext.setVisibility(View.VISIBLE);
            buttonNext.setText(R.string.stepDialogFinish);
            return;
        }

        Step step = steps.get(current);
        textTitle.setText(step.title);

        if (step.view != null) {
            ViewGroup oldParent = (ViewGroup) step.view.getParent();
            if (oldParent != null) {
                oldParent.removeView(step.view);
            }
            layoutContent.addView(step.view);
        }

        buttonPrevious.setText(current == 0 ? R.string.stepDialogCancel : R.string.stepDialogBack);
        buttonNext.setVisibility(step.advancesItself ? View.GONE : View.VISIBLE);
        buttonNext.setText(current == steps.size() - 1 ? R.string.stepDialogFinish : R.string.stepDialogNext);
    }
}
