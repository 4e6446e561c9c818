/*
 * Shows a list of Option objects as one CheckBox per entry and keeps each option's checked flag in
 * step with its box. setOptionList builds the boxes and stores the caller's list, and each box
 * carries its Option as its tag. When a box is toggled, the matching entry is found by value and
 * updated, and the full checked subset goes to the optional listener. The list and its Option
 * objects are changed in place, so the caller sees the new flags.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import nacao.seara.convencao.R;

public class CheckboxRowView extends RowLayout {

    /**
     * This is the same list instance the caller passed to setOptionList, and it is empty until
     * then.
     */
    private List<Option> optionList;

    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckboxRowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.init();
    }

    private void init() {
        this.optionList = new ArrayList<>();

        this.onCheckedChangeListener = null;
    }

    public void setOptionList(List<Option> optionList) {
        this.optionList = optionList;

        // Existing boxes are dropped first, so calling this again replaces the row rather than
        // appending to it.
        this.removeAllViews();

        for (Option option : this.optionList) {
            CheckBox checkBox = new CheckBox(this.getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            checkBox.setLayoutParams(layoutParams);
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setBackgroundResource(R.drawable.radio_list_view_button);
            checkBox.setPadding(12, 0, 0, 0);
            checkBox.setText(option.text);
            checkBox.setTag(option);
            // The initial state is applied before the change listener is attached below, so
            // building the row fires no callback.
            checkBox.setChecked(option.checked);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Option newOption = (Option) compoundButton.getTag();

                    for (Option currentOption : optionList) {
                        // Matching is by value, not identity, and stops at the first hit, so with
                        // two options sharing a value only the first is updated; the tagged
                        // option's value must be non-null.
                        if (newOption.value.equals(currentOption.value)) {
                            currentOption.checked = b;

                            // The listener gets a fresh list of every checked option, not just the
                            // one that changed.
                            if (onCheckedChangeListener != null)
                                onCheckedChangeListener.onCheckedChange(getCheckedOptions());

                            break;
                        }
                    }
                }
            });

            this.addView(checkBox);
        }
    }

    /**
     * Builds a new list on each call, in optionList order; for example, options A, B, C with B and
     * C checked yield [B, C].
     */
    private List<Option> getCheckedOptions() {
        List<Option> checkedOptionList = new ArrayList<>();

        for (Option option : optionList) {
            if (option.checked)
                checkedOptionList.add(option);
        }

        return checkedOptionList;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChange(List<Option> option);
    }

    public static class Option {
        public String text;
        public String value;
        public boolean checked;

        public Option(String value, String text) {
            this.value = value;
            this.text = text;
            this.checked = false;
        }

        public Option(String value, String text, boolean checked) {
            this.value = value;
            this.text = text;
            this.checked = checked;
        }
    }
}
