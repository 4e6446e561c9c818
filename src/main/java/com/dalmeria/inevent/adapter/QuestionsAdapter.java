/*
 * Shows the options of a single-choice question as buttons, each inside a BlurView that blurs
 * blurRoot. The constructor keeps the options list it is given, and the options' checked flags are
 * the selection state: binding picks each button's background from its flag, and a tap rewrites
 * every flag so that only the tapped option is checked. After that tap all rows are rebound and
 * the option's value goes to the AnswerListener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.view.RadioListView;

import java.util.List;

import eightbitlab.com.blurview.BlurView;

/**
 * Options of a kiosk single-choice question, one blurred button each. The chosen option is
 * highlighted and its value reported to the AnswerListener.
 */
public class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.ViewHolder> {

    /**
     * Receives the value of the option that was just tapped.
     */
    public interface AnswerListener {
        void answer(String value);
    }

    private Context context;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private List<RadioListView.Option> options;
    private AnswerListener answerListener;
    private ViewGroup blurRoot;

    public QuestionsAdapter(Context context, List<RadioListView.Option> options, AnswerListener answerListener, ViewGroup blurRoot) {
        this.context = context;
        this.options = options;
        this.answerListener = answerListener;
        this.blurRoot = blurRoot;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feedback_option, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // The blur is configured once per created holder with radius 5, not on every bind.
        holder.ctnOption.setupWith(blurRoot)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RadioListView.Option option = options.get(position);

        holder.txtOption.setText(option.text);
        // One of the two backgrounds is set on every bind, so a recycled button drops an old
        // highlight.
        holder.ctnOption.setBackground(ContextCompat.getDrawable(context,
                option.checked ? R.drawable.button_next_options : R.drawable.item_screen_search));

        // A new listener is made per bind and captures this row's option, so a recycled button
        // reports the option it now shows.
        holder.ctnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single choice: the tapped option becomes the only checked one.
                for (RadioListView.Option o : options) {
                    // Options are compared by identity, so two options with the same text are
                    // still distinct; with three options, tapping the second leaves the flags
                    // false, true, false.
                    o.checked = (o == option);
                }
                // Every row is refreshed because the row that was checked before may be anywhere
                // in the list.
                notifyDataSetChanged();

                // The answer is reported after the list has been refreshed; with no listener the
                // tap only changes the selection.
                if (answerListener != null) {
                    answerListener.answer(option.value);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public BlurView ctnOption;
        public TextView txtOption;

        public ViewHolder(View v) {
            super(v);
            ctnOption = (BlurView) v.findViewById(R.id.ctnOption);
            txtOption = (TextView) v.findViewById(R.id.txtOption);
        }
    }
}
