/*
 * Runs one quiz round: it loads the quizzes, asks them one at a time, sends each answer and then
 * shows the score. onCreate takes the host QuizActivity's quizFlow list and an optional quizID
 * argument. onViewCreated subscribes to the default EventBus and posts a load, either by quizID or
 * by the current lecture. onQuizList fills quizFlow and resets the counters, the send button posts
 * an answer for quizFlow.get(current), and onQuizAnswered counts right answers and moves on until
 * the last quiz. current and right have meaning only after a list has arrived.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.QuizService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The quiz of the current lecture, or the quiz given by the argument quizID.
 */
public class QuizFragment extends Fragment {

    /**
     * -1 means no quizID argument was given, so the current lecture's quizzes are loaded instead.
     */
    private int quizID = -1;

    /** The quizzes that the screen walks: the host's quizFlow. */
    private List<Quiz> quizFlow;
    /**
     * Index in quizFlow of the question on screen; it equals quizFlow.size() once every quiz has
     * been answered.
     */
    private int current;
    /**
     * Number of correct answers so far in this round.
     */
    private int right;

    private View scrollView;
    private TextView textQuestion;
    private RadioGroup radioOptions;
    private View buttonSend;
    private View progress;
    private TextView textMessage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a QuizActivity, or the cast throws ClassCastException; the same list
        // object is shared, so clearing and filling it below changes the activity's list too.
        quizFlow = ((QuizActivity) getActivity()).quizFlow;
        if (getArguments() != null) {
            // A missing key also gives -1.
            quizID = getArguments().getInt("quizID", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scrollView);
        textQuestion = (TextView) view.findViewById(R.id.textQuestion);
        radioOptions = (RadioGroup) view.findViewById(R.id.radioOptions);
        buttonSend = view.findViewById(R.id.buttonSend);
        progress = view.findViewById(R.id.progress);
        textMessage = (TextView) view.findViewById(R.id.textMessage);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the id is -1 (View.NO_ID), and findViewById then returns
                // null.
                View checked = radioOptions.findViewById(radioOptions.getCheckedRadioButtonId());
                if (checked == null) {
                    SnackbarHelper.make(v, R.string.quizChooseOption).show();
                    return;
                }
                // The button stays disabled until an answer or an error comes back, so a second
                // tap cannot send the same question twice; onQuizError enables it again.
                buttonSend.setEnabled(false);
                // The tag set in showQuestion holds the chosen option's quizOptionID.
                EventBus.getDefault().post(new QuizService.SendQuizAnswerEvent(user(), quizFlow.get(current), (Integer) checked.getTag()));
            }
        });

        // Registration comes before any load is posted, so the reply is not missed.
        EventBusHelper.register(EventBus.getDefault(), this);
        Lecture lecture = GlobalContents.getGlobalContents(getActivity()).getCurrentLecture();
        // A quizID argument takes priority over the current lecture; with neither, the empty
        // message shows and nothing is requested.
        if (quizID != -1) {
            EventBus.getDefault().post(new QuizService.LoadQuizListEvent(user(), quizID));
        } else if (lecture != null) {
            EventBus.getDefault().post(new QuizService.LoadQuizListEvent(user(), lecture));
        } else {
            showMessage(getString(R.string.quizEmpty));
        }
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    /**
     * The user is read again on each call rather than kept, so each request carries whoever is
     * signed in at that moment.
     */
    private Person user() {
        return GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizList(QuizService.QuizListEvent ev) {
        // A failed response or a null body shows the network error instead of a question.
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            showMessage(getString(R.string.toastNetworkError));
        } else if (ev.response.body().isEmpty()) {
            showMessage(getString(R.string.quizEmpty));
        } else {
            // A new list replaces the old one and restarts the round at the first question with no
            // right answers.
            quizFlow.clear();
            quizFlow.addAll(ev.response.body());
            current = 0;
            right = 0;
            showQuestion();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizAnswered(QuizService.QuizAnsweredEvent ev) {
        // Relies on the answered quiz reporting whether it was answered correctly; e.g. with 3
        // quizzes and 2 right, after the third answer current is 3, which equals the size, so
        // quizResult is formatted with 2 and 3.
        if (ev.quiz.isCorrect()) {
            right++;
        }
        current++;
        if (current < quizFlow.size()) {
            showQuestion();
        } else {
            showMessage(getString(R.string.quizResult, right, quizFlow.size()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizError(QuizService.QuizErrorEvent ev) {
        // Before any quiz has loaded, an error replaces the screen with a message; during a round
        // the question stays on screen and the user can send again.
        if (quizFlow.isEmpty()) {
            showMessage(getString(R.string.toastNetworkError));
        } else {
            buttonSend.setEnabled(true);
            SnackbarHelper.error(buttonSend, R.string.toastNetworkError).show();
        }
    }

    /** The current quiz's question with one choice per option. */
    private void showQuestion() {
        // current must be below quizFlow.size() when this is called.
        Quiz quiz = quizFlow.get(current);
        textQuestion.setText(quiz.getQuestion());
        // The check is cleared before the old buttons are removed, so the previous choice does not
        // carry over.
        radioOptions.clearCheck();
        radioOptions.removeAllViews();
        JSONArray options = quiz.getOptions();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so a question can show fewer choices
            // than its options array holds.
            if (option == null) {
                continue;
            }
            RadioButton radio = new RadioButton(getActivity());
            // RadioGroup tracks the checked button by view id, so each button gets a fresh id; the
            // option's own id goes in the tag, and optInt gives 0 when it is missing.
            radio.setId(View.generateViewId());
            radio.setTag(option.optInt("quizOptionID"));
            radio.setText(option.optString("text"));
            radioOptions.addView(radio);
        }
        // Sending is enabled again for the new question, and the spinner and message are hidden.
        buttonSend.setEnabled(true);
        progress.setVisibility(View.GONE);
        textMessage.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the question area and the spinner, leaving only the message; this is how both the end
     * of a round and a failure are shown.
     */
    private void showMessage(String message) {
        progress.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
    }
}
