package com.dalmeria.inevent.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One quiz of an activity, as quiz.find answers it: a question and its options, the JSON array the
 * server sent, each option an object with quizOptionID and text. quiz.answer answers the quiz with
 * correct, whether the option sent was the right one. Not stored in the database.
 */
public class Quiz extends AbstractModel {

    private int quizID;
    private int activityID;
    private String question;
    private String options;
    private boolean correct;

    public Quiz() {

    }

    /**
     * Builds a quiz from a server JSON object. Numbers that can't be parsed become 0, and a missing
     * "options" array becomes "[]".
     */
    public Quiz(JsonObject json) {
        quizID = parseInt(getWithEH(json, "quizID"), 0);
        activityID = parseInt(getWithEH(json, "activityID"), 0);
        question = getWithEH(json, "question");
        JsonElement optionArray = json.get("options");
        options = (optionArray != null && optionArray.isJsonArray()) ? optionArray.toString() : "[]";
        correct = getWithEH(json, "correct").equals("1");
    }

    public int getQuizID() { return quizID; }
    public String getQuestion() { return question; }
    public boolean isCorrect() { return correct; }

    /**
     * A fresh copy of the options; unreadable option text gives an empty array.
     */
    public JSONArray getOptions() {
        try {
            return new JSONArray(options);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
