/*
 * Vertical radio group built from a list of Option objects, with one RadioButton per option and
 * that option as the button's tag. A group listener registered in init records the chosen option's
 * value and forwards the Option to an optional listener of this class's own type. setValue checks
 * a button programmatically and goes through the same path.
 */
package com.dalmeria.view;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import nacao.seara.convencao.R;

public class RadioListView extends RadioGroup {

    private String value;
    private OnCheckedChangeListener onCheckedChangeListener;

    private List<Option> optionList;

    public RadioListView(Context context) {
        super(context);

        this.init();
    }

    public RadioListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.init();
    }

    private void init() {
        this.optionList = new ArrayList<>();

        this.value = null;

        this.onCheckedChangeListener = null;

        this.setOrientation(VERTICAL);

        // The argument is a RadioGroup listener, so this resolves to the base class setter, not
        // the overload below that stores the outer listener.
        this.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // Relies on RadioGroup giving each added button an id, since the buttons here are
                // created without one.
                Option option = (Option) radioGroup.findViewById(i).getTag();

                value = option.value;

                if (onCheckedChangeListener != null)
                    onCheckedChangeListener.onCheckedChange(option);
            }
        });
    }

    public void setOptionList(List<Option> optionList) {
        // Clearing value means getValue returns null until a button in the new list is checked.
        this.value = null;

        this.optionList = optionList;

        this.removeAllViews();

        for (Option option : this.optionList) {
            RadioButton radioButton = new RadioButton(this.getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 8, 0, 8);

            radioButton.setLayoutParams(layoutParams);
            radioButton.setGravity(Gravity.TOP);
            radioButton.setBackgroundResource(R.drawable.radio_list_view_button);
            radioButton.setPadding(12, 5, 0, 0);
            radioButton.setText(option.text);
            radioButton.setTag(option);

            this.addView(radioButton);
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        for (int i = 0; i < this.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) this.getChildAt(i);
            Option option = (Option) radioButton.getTag();

            // The comparison starts from the option's value, so a null argument matches nothing.
            // On a match, setChecked fires the group listener above, which updates value and
            // notifies the listener; with no match the current selection stays.
            if (option.value.equals(value)) {
                radioButton.setChecked(true);
                break;
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChange(Option option);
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
