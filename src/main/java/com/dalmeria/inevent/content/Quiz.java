package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * One quiz of an activity, as quiz.find answers it. Not stored in the database.
 */
public class Quiz extends AbstractModel {

    private int quizID;
    private int activityID;
    private String question;

    public Quiz() {

    }

    /**
     * Builds a quiz from a server JSON object. Numbers that can't be parsed become 0.
     */
    public Quiz(JsonObject json) {
        quizID = parseInt(getWithEH(json, "quizID"), 0);
        activityID = parseInt(getWithEH(json, "activityID"), 0);
        question = getWithEH(json, "question");
    }
}
