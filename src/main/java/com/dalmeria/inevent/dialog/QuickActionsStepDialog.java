package com.dalmeria.inevent.dialog;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

/**
 * The steps of a quick action from the menu: the first step picks the lecture, which the later
 * steps act on.
 */
public class QuickActionsStepDialog extends StepDialog {

    private Lecture lecture;

    public QuickActionsStepDialog(Context context) {
        super(context);
    }

    public Lecture getLecture() {
        return lecture;
    }

    public void setLecture(Lecture lecture) {
        this.lecture = lecture;
    }
}
