/*
 * Runs a feedback questionnaire that shows one question at a time: it requests questions over the
 * default EventBus, parses the JSON reply into Data items, and renders each item as its own screen
 * inside a container the caller supplies. loadFeedback posts a request event, and the subscribed
 * handlers receive the reply on the main thread and pass a parsed list, or an error, to the
 * FeedbackListener. buildFeedbackViews takes such a list, places each child question right after
 * its parent and draws the first one. The Next and Back buttons move the shared indexQuestion
 * cursor and rebuild the container each time, skipping child questions whose parent's answer is
 * not "1". Moving past the last question collects every non-blank answer into a JsonArray and
 * hands it to onFeedbackSubmit.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionsAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.CustomRatingBar;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class FeedbackHelperTotem {

    /**
     * Container that holds the single visible question screen; buildFeedbackViews sets it, and it
     * is emptied before every redraw.
     */
    private ViewGroup layoutContent;
    /**
     * Receives every load, navigation and submit outcome; the constructor sets it once.
     */
    private FeedbackListener feedbackListener;
    /**
     * Questions in display order, with each parent followed by its children, as rebuilt by
     * buildFeedbackViews; answers are written into these same Data objects.
     */
    private List<Data> dataList;
    /**
     * Index into dataList of the question on screen; reaching dataList.size() triggers submission
     * and dropping below 0 triggers onFeedbackBack.
     */
    private int indexQuestion = 0;
    /**
     * Taken from the content container and used to inflate layouts, create blur algorithms and
     * load drawables.
     */
    private Context context;
    /**
     * View passed to every BlurView.setupWith call as the source of the blur.
     */
    private ViewGroup root;

    public FeedbackHelperTotem(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    /**
     * Chooses which request event loadFeedback posts.
     */
    public enum SELECTION {
        event,
        activity,
        meeting,
        form,
        single
    }

    public void loadFeedback(SELECTION selection, Person user, Integer id) {
        switch (selection) {
            case activity:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(user, id));
                break;
            case form:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), "registration"));
                break;
            case event:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), "event"));
                break;
            case meeting:
                EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(user, String.valueOf(id)));
                break;
            case single:
                EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(user, String.valueOf(id)));
                break;
        }
    }

    /**
     * Load callbacks follow loadFeedback, the views callbacks follow buildFeedbackViews, and
     * onFeedbackBack, onFeedbackSubmit and onFeedbackNext follow the user's navigation.
     */
    public interface FeedbackListener {

        void feedbackLoadError();

        /**
         * Gets the parsed list, which is empty when the reply had no body.
         */
        void feedbackLoadSuccess(List<Data> dataList);

        void feedbackViewsNoFeedback();

        void feedbackViewsSuccess();

        void onFeedbackBack();

        /**
         * Gets an array of objects holding feedbackID and value, only for questions with a
         * non-blank answer.
         */
        void onFeedbackSubmit(JsonArray feedback);

        /**
         * Gets the type of the question now on screen, after any skipped children.
         */
        void onFeedbackNext(TYPE type);
    }

    /**
     * ThreadMode.MAIN delivers these four replies on the main thread, so the shared parser and the
     * listener callbacks, with any view work they do, run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    /**
     * A failed request and an empty feedback set both reach the listener as the same load error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent event) {
        feedbackListener.feedbackLoadError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent event) {
        feedbackListener.feedbackLoadError();
    }

    /**
     * Builds Data items from the reply's "data" array. Each entry must carry feedbackID, text,
     * textPT, textEN, textES, parentID and type, because a missing key makes get() return null and
     * the chained call throw. required is true only when the key exists and reads "1", and every
     * value starts as "". An entry whose type is none of the eight known strings is dropped by
     * continue, so the list can be shorter than the array.
     */
    private void handleFeedbackResult(Response<JsonElement> response) {
        List<Data> dataList = new ArrayList<>();

        // A null body skips parsing, but the listener still gets feedbackLoadSuccess, with an
        // empty list.
        if (response.body() != null) {
            JsonArray data = response.body().getAsJsonObject().getAsJsonArray("data");

            for (int i = 0; i < data.size(); i++) {

                JsonObject feedback = data.get(i).getAsJsonObject();

                Data obj = new Data();
                // feedbackID is read as text and then parsed, so both 12 and "12" in the JSON give
                // 12.
                obj.feedbackID = Integer.parseInt(feedback.get("feedbackID").getAsString());
                obj.title = feedback.get("text").getAsString();
                obj.titlePT = feedback.get("textPT").getAsString();
                obj.titleEN = feedback.get("textEN").getAsString();
                obj.titleES = feedback.get("textES").getAsString();
                obj.value = "";
                if (feedback.has("required")) {
                    obj.required = feedback.get("required").getAsString().equals("1");
                }

                obj.parentID = feedback.get("parentID").getAsString();

                String type = feedback.get("type").getAsString();

                if (type.equals("text")) {
                    obj.type = TYPE.TEXT;
                } else if (type.equals("numeric")) {
                    obj.type = TYPE.NUMERIC;
                } else if (type.equals("integer")) {
                    obj.type = TYPE.INTEGER;
                } else if (type.equals("bool")) {
                    obj.type = TYPE.BOOL;
                } else if (type.equals("multiple")) {
                    obj.type = TYPE.MULTIPLE;
                } else if (type.equals("select")) {
                    obj.type = TYPE.SELECT;
                } else if (type.equals("cpf")) {
                    obj.type = TYPE.CPF;
                } else if (type.equals("passport")) {
                    obj.type = TYPE.PASSPORT;
                } else {
                    continue;
                }

                // Only choice questions read the "options" array; for every other type options
                // stays null.
                if (obj.type == TYPE.MULTIPLE || obj.type == TYPE.SELECT) {
                    obj.options = new ArrayList<>();
                    JsonArray options = feedback.getAsJsonArray("options");

                    for (int j = 0; j < options.size(); j++) {
                        JsonObject option = options.get(j).getAsJsonObject();
                        Option opt = new Option();
                        opt.feedbackOptionID = option.get("feedbackOptionID").getAsInt();
                        // The option's display text comes from "value", while the localized texts
                        // come from textPT, textEN and textES.
                        opt.feedbackOptionText = option.get("value").getAsString();
                        opt.feedbackOptionTextPT = option.get("textPT").getAsString();
                        opt.feedbackOptionTextEN = option.get("textEN").getAsString();
                        opt.feedbackOptionTextES = option.get("textES").getAsString();

                        obj.options.add(opt);
                    }
                }

                dataList.add(obj);
            }
        }

        feedbackListener.feedbackLoadSuccess(dataList);
    }

    /**
     * Prepares and shows the first question. It resets the cursor, stores the container, root and
     * context that addViews depends on, empties the container and clears every answer in the given
     * list. adapterResId, showOldAnswers and bigChoiceButton are not read here.
     */
    public void buildFeedbackViews(final List<Data> dataList, int adapterResId, boolean showOldAnswers, boolean bigChoiceButton, ViewGroup mLayoutContentFeedback, ViewGroup root) {
        indexQuestion = 0;

        this.root = root;
        this.layoutContent = mLayoutContentFeedback;
        context = mLayoutContentFeedback.getContext();

        clearViews(mLayoutContentFeedback);

        // Answers are cleared in place on the same Data objects, so a second run starts with every
        // question unanswered.
        for (int i = 0; i < dataList.size(); i++) {
            Data obj = dataList.get(i);
            obj.value = "";
            dataList.set(i, obj);
        }

        // Reorders the list so each child follows its parent. For each input item, a top-level
        // item is added, then every item whose parentID equals that item's feedbackID. Example:
        // input [B(id 2, parent 1), A(id 1), C(id 3)] gives [A, B, C]; B adds nothing at first, A
        // adds itself and then B, and contains() stops B from being added twice. An item whose
        // parent is missing from the list is never added. parentID must be empty or numeric,
        // because Integer.valueOf throws otherwise.
        List<Data> newDataList = new ArrayList<>();
        for (Data data : dataList) {
            if (data.parentID == null || data.parentID.isEmpty()) {
                newDataList.add(data);
            }

            for (Data item : dataList) {
                if (item.parentID != null && !item.parentID.isEmpty() && data.feedbackID == Integer.valueOf(item.parentID) && !newDataList.contains(item)) {
                    newDataList.add(item);
                }
            }
        }

        this.dataList = newDataList;

        // With an empty list addViews submits at once, so onFeedbackSubmit with an empty array
        // arrives before feedbackViewsNoFeedback.
        addViews();

        // This check uses the input list, not the reordered one.
        if (dataList == null || dataList.size() == 0) {
            feedbackListener.feedbackViewsNoFeedback();
        } else {
            feedbackListener.feedbackViewsSuccess();
        }
    }

    private void clearViews(ViewGroup mLayoutContentFeedback) {
        mLayoutContentFeedback.removeAllViews();
    }

    private void drawChild(List<Data> dataList, Data data, View answerTitle, View childview) {
        if (data.parentID == null || data.parentID.isEmpty()) return;

        childview.setTag(data.getTag() + "_" + data.parentID);

        boolean status = false;
        if (data.parentID != null && !data.parentID.isEmpty()) {
            for (Data item : dataList) {
                // Se este field for a pergunta pai
                if (item.feedbackID == Integer.valueOf(data.parentID)) {
                    if (item.value != null && item.value.equals("1")) {
                        status = true;
                    } else {
                        status = false;
                    }
                }
            }
        }

        if (status) {
            enableView(answerTitle);
            enableView(childview);
        } else {
            disableView(answerTitle);
            disableView(childview);
        }
    }

    private void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    private void enableView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the question at indexQuestion into layoutContent, or submits once the cursor has
     * passed the end. Every branch inflates a layout, sets up its blur views on root, wires Next
     * and Back, writes the answer into data.value and shows or hides the required-answer hint. A
     * required question's title gets " *".
     */
    private void addViews() {
        if (indexQuestion < dataList.size()) {

            final Data data = dataList.get(indexQuestion);

            // Skip child questions whose parent was not answered with "1"
            if (isSkippedChild(data)) {
                // The recursion can skip several hidden children in a row; each call moves the
                // cursor by one, and the last call may end in sendFeedback.
                indexQuestion++;
                addViews();
                return;
            }

            String title = data.getTitleLocalized();
            if (data.required) {
                title += " *";
            }

            // CPF and PASSPORT share the single-line text screen with TEXT and NUMERIC.
            switch (data.type) {
                case PASSPORT:
                case CPF:
                case TEXT:
                case NUMERIC:
                    // Inflated without attaching to the container; it is added only after all its
                    // parts are wired.
                    final View viewText = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_text_singleline, layoutContent, false);
                    final NewTextView showNecessaryActionText = (NewTextView) viewText.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionText = (LinearLayout) viewText.findViewById(R.id.selectedOption);

                    final EditText edtAnswerText = (EditText) viewText.findViewById(R.id.edtAnswer);
                    BlurView ctnFooterText = (BlurView) viewText.findViewById(R.id.ctnFooter);
                    BlurView ctnAnswer = (BlurView) viewText.findViewById(R.id.ctnAnswer);

                    // onTextChanged applies the CPF mask or switches a NUMERIC field to number
                    // input. afterTextChanged copies the text into data.value and shows the hint
                    // only while a required answer is empty.
                    final TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (data.type == TYPE.CPF) {
                                Mask.mask("###.###.###-##", s.toString(), edtAnswerText);
                            } else if (data.type == TYPE.NUMERIC) {
                                edtAnswerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            data.value = s.toString();

                            if (data.value.isEmpty() && data.required) {
                                showNecessaryActionText.setVisibility(View.VISIBLE);
                                selectedOptionText.setVisibility(View.GONE);
                            } else {
                                showNecessaryActionText.setVisibility(View.GONE);
                                selectedOptionText.setVisibility(View.VISIBLE);
                            }
                        }
                    };

                    // Both blur panels sample root with radius 5, so root must already be set by
                    // buildFeedbackViews.
                    ctnFooterText.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    ctnAnswer.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);


                    NewTextView txtBtnFeedbackBackText = (NewTextView) viewText.findViewById(R.id.txtBtnFeedbackBack);
                    NewTextView txtBtnFeedbackNextText = (NewTextView) viewText.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The watcher is detached before leaving, so this EditText stops
                            // writing into data.value once navigation starts.
                            edtAnswerText.removeTextChangedListener(textWatcher);
                            nextQuestion(viewText);
                        }
                    });

                    txtBtnFeedbackBackText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edtAnswerText.removeTextChangedListener(textWatcher);
                            previousQuestion();
                        }
                    });

                    TextView answerTitle = (TextView) viewText.findViewById(R.id.answerTitle);
                    answerTitle.setText(title);

                    // A CPF question gets the mask, number input and focus up front, and its title
                    // is replaced by the fixed text "CPF", which drops the " *" marker.
                    if (data.type == TYPE.CPF) {
                        Mask.mask("###.###.###-##", "", edtAnswerText);
                        edtAnswerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        edtAnswerText.requestFocus();

                        answerTitle.setText("CPF");
                    }

                    // View tags are built from getTag, e.g. "12_TEXT_view" for question 12.
                    edtAnswerText.setTag(data.getTag() + "_view");
                    viewText.setTag("TEXT");

                    // The stored answer is filled in before the watcher is attached, so restoring
                    // it does not run the watcher.
                    edtAnswerText.setText(data.value);
                    edtAnswerText.addTextChangedListener(textWatcher);
                    edtAnswerText.requestFocus();

                    layoutContent.addView(viewText);

                    // For a required question with no answer, the hint keeps the visibility set by
                    // the layout.
                    if (!data.value.isEmpty() || !data.required) {
                        showNecessaryActionText.setVisibility(View.GONE);
                        selectedOptionText.setVisibility(View.VISIBLE);
                    }
                    break;

                case INTEGER:
                    final View viewRating = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_rating, layoutContent, false);
                    CustomRatingBar rating = viewRating.findViewById(R.id.ratingBar);
                    // The score starts at 0, and a stored answer then replaces it.
                    rating.setScore(0);
                    rating.setHalfStars(false);

                    final NewTextView showNecessaryAction = (NewTextView) viewRating.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOption = (LinearLayout) viewRating.findViewById(R.id.selectedOption);

                    BlurView ctnFooterRat = (BlurView) viewRating.findViewById(R.id.ctnFooter);
                    BlurView ctnRatingQuestion = (BlurView) viewRating.findViewById(R.id.ctnRatingQuestion);

                    ctnFooterRat.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    ctnRatingQuestion.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);

                    NewTextView txtBtnFeedbackBack = (NewTextView) viewRating.findViewById(R.id.txtBtnFeedbackBack);
                    NewTextView txtBtnFeedbackNext = (NewTextView) viewRating.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nextQuestion(viewRating);
                        }
                    });

                    txtBtnFeedbackBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });


                    TextView answerTitleInt = (TextView) viewRating.findViewById(R.id.answerTitle);
                    answerTitleInt.setText(title);

                    rating.setTag(data.getTag() + "_view");

                    // An empty or non-numeric value makes parseFloat throw; the exception is
                    // swallowed and the bar stays at 0, while a stored "4" restores four stars.
                    try {
                        rating.setScore(Float.parseFloat(data.value));
                    } catch (Exception ignored) {
                    }

                    rating.setOnScoreChanged(new CustomRatingBar.IRatingBarCallbacks() {
                        @Override
                        public void scoreChanged(float newCount) {
                            // The score is cut to a whole-number string, e.g. 3.0 gives "3"; that
                            // is never empty, so the hint always hides after a change.
                            data.value = String.valueOf((int) newCount);

                            if (data.value.isEmpty() && data.required) {
                                showNecessaryAction.setVisibility(View.VISIBLE);
                                selectedOption.setVisibility(View.GONE);
                            } else {
                                showNecessaryAction.setVisibility(View.GONE);
                                selectedOption.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    viewRating.setTag("INTEGER");
                    layoutContent.addView(viewRating);

                    if (!data.value.isEmpty() || !data.required) {
                        showNecessaryAction.setVisibility(View.GONE);
                        selectedOption.setVisibility(View.VISIBLE);
                    }
                    break;

                case BOOL:

                    final View viewBool = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_yes_no, layoutContent, false);
                    final NewTextView showNecessaryActionBool = (NewTextView) viewBool.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionBool = (LinearLayout) viewBool.findViewById(R.id.selectedOption);

                    BlurView ctnFooterBool = (BlurView) viewBool.findViewById(R.id.ctnFooter);
                    final BlurView btnNo = (BlurView) viewBool.findViewById(R.id.btnNo);
                    final BlurView btnYes = (BlurView) viewBool.findViewById(R.id.btnYes);
                    NewTextView txtBtnFeedbackBackBool;
                    NewTextView txtBtnFeedbackNextBool;

                    TextView answerTitleBool = (TextView) viewBool.findViewById(R.id.answerTitle);
                    answerTitleBool.setText(title);

                    ctnFooterBool.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    btnNo.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    btnYes.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);

                    // No stores "0" and Yes stores "1", and only "1" lets this question's children
                    // appear later, as isSkippedChild requires. Each button swaps both backgrounds
                    // so that only the chosen one is highlighted.
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnNo.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                            btnYes.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));
                            data.value = "0";

                            showNecessaryActionBool.setVisibility(View.GONE);
                            selectedOptionBool.setVisibility(View.VISIBLE);
                        }
                    });

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnYes.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                            btnNo.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));

                            data.value = "1";

                            showNecessaryActionBool.setVisibility(View.GONE);
                            selectedOptionBool.setVisibility(View.VISIBLE);
                        }
                    });


                    // Replaying the stored choice through performClick restores the highlight and
                    // the hint state when the user returns to this question.
                    if (data.value.equals("0")) {
                        btnNo.performClick();
                    } else if (data.value.equals("1")) {
                        btnYes.performClick();
                    }

                    txtBtnFeedbackBackBool = (NewTextView) viewBool.findViewById(R.id.txtBtnFeedbackBack);
                    txtBtnFeedbackNextBool = (NewTextView) viewBool.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextBool.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nextQuestion(viewBool);
                        }
                    });

                    txtBtnFeedbackBackBool.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    viewBool.setTag("BOOL");
                    layoutContent.addView(viewBool);

                    if (!data.value.isEmpty() || !data.required) {
                        showNecessaryActionBool.setVisibility(View.GONE);
                        selectedOptionBool.setVisibility(View.VISIBLE);
                    }
                    break;

                case MULTIPLE:
                // MULTIPLE and SELECT share one single-answer list, and the stored value is one
                // option ID.
                case SELECT:
                    final View viewSelect = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_select, layoutContent, false);

                    final NewTextView showNecessaryActionSel = (NewTextView) viewSelect.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionSel = (LinearLayout) viewSelect.findViewById(R.id.selectedOption);
                    BlurView ctnFooter = (BlurView) viewSelect.findViewById(R.id.ctnFooter);

                    NewTextView txtBtnFeedbackBackSel;
                    NewTextView txtBtnFeedbackNextSel;

                    TextView answerTitleSelect = (TextView) viewSelect.findViewById(R.id.answerTitle);
                    answerTitleSelect.setText(title);

                    ctnFooter.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context
                    )).blurRadius(5f).setHasFixedTransformationMatrix(true);

                    txtBtnFeedbackBackSel = (NewTextView) viewSelect.findViewById(R.id.txtBtnFeedbackBack);
                    txtBtnFeedbackNextSel = (NewTextView) viewSelect.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextSel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nextQuestion(viewSelect);
                        }
                    });

                    txtBtnFeedbackBackSel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    // Each option enters the list as its ID, its "value" text and a checked flag
                    // that is true when it matches the stored answer, so a revisit shows the
                    // earlier choice.
                    List<RadioListView.Option> optionList = new ArrayList<>();
                    for (int i = 0; i < data.options.size(); i++) {
                        optionList.add(new RadioListView.Option(String.valueOf(data.options.get(i).feedbackOptionID), data.options.get(i).feedbackOptionText, data.value.equals(String.valueOf(data.options.get(i).feedbackOptionID))));
                    }

                    // The adapter reports the picked option's value, which becomes the answer and
                    // hides the hint.
                    QuestionsAdapter adapter = new QuestionsAdapter(context, optionList, new QuestionsAdapter.AnswerListener() {
                        @Override
                        public void answer(String value) {
                            data.value = value;
                            showNecessaryActionSel.setVisibility(View.GONE);
                            selectedOptionSel.setVisibility(View.VISIBLE);
                        }
                    }, root);

                    RecyclerView mRecOptionsVertical = viewSelect.findViewById(R.id.mRecOptionsVertical);
                    mRecOptionsVertical.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    mRecOptionsVertical.setItemAnimator(new DefaultItemAnimator());
                    mRecOptionsVertical.setAdapter(adapter);
                    mRecOptionsVertical.setTag(data.getTag() + "_view");
                    viewSelect.setTag("SELECT");

                    layoutContent.addView(viewSelect);

                    if (!data.value.isEmpty() || !data.required) {
                        showNecessaryActionSel.setVisibility(View.GONE);
                        selectedOptionSel.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        } else {
            sendFeedback();
        }
    }

    /**
     * Advances the cursor, clears the container and draws the next screen. addViews may move the
     * cursor further past skipped children, so the type reported afterwards belongs to the
     * question actually shown.
     */
    private void nextQuestion(View v) {
        indexQuestion++;

        if (v != null) {
            v.setVisibility(View.GONE);
        }

        layoutContent.removeAllViews();

        addViews();

        // Once the cursor has reached the end, addViews has already submitted, and this size check
        // stops onFeedbackNext from reading past the list.
        if (feedbackListener != null && dataList.size() > indexQuestion) {
            feedbackListener.onFeedbackNext(dataList.get(indexQuestion).type);
        }
    }

    /**
     * Lets the host route its own back action here; false on the first question means this helper
     * has nothing to step back to, and the host handles it.
     */
    public boolean back() {
        if (indexQuestion > 0) {
            previousQuestion();
            return true;
        }

        return false;
    }

    /**
     * Steps back over hidden children; the loop stops at index 0 without testing it. The first
     * question's Back button moves the cursor to -1, and the listener then gets onFeedbackBack
     * with no redraw.
     */
    private void previousQuestion() {
        indexQuestion--;
        while (indexQuestion > 0 && isSkippedChild(dataList.get(indexQuestion))) {
            indexQuestion--;
        }

        if (indexQuestion < 0) {
            feedbackListener.onFeedbackBack();
            return;
        }

        Data data = dataList.get(indexQuestion);

        // Text-like screens get the keyboard shown, and all other types, NUMERIC included, get it
        // hidden.
        if (data.type == TYPE.CPF || data.type == TYPE.PASSPORT || data.type == TYPE.TEXT) {
            if (!KeyboardUtils.isShowing()) {
                KeyboardUtils.showKeyboard(layoutContent.getContext());
            }
        } else {
            KeyboardUtils.hideKeyboard(layoutContent);
        }

        layoutContent.removeAllViews();
        addViews();
    }

    /**
     * True when some question's feedbackID equals this one's parsed parentID and that question's
     * answer is anything other than "1". Answers start empty, so a child stays skipped until its
     * parent is answered "1". Example: a child with parentID "5" is skipped while question 5 holds
     * "0".
     */
    private boolean isSkippedChild(Data data) {
        for (Data item : dataList) {
            if (item.feedbackID == AbstractModel.parseInt(data.parentID, -1) && !item.value.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the submit array from the questions in display order and leaves out blank answers,
     * with whitespace-only counting as blank. Example: question 7 answered "1" gives
     * {"feedbackID":"7","value":"1"}, and a MULTIPLE answer "42" for question 9 gives
     * {"feedbackID":"9","value":["42"]}.
     */
    private void sendFeedback() {
        JsonArray jsonReturn = new JsonArray();

        for (Data item : dataList) {
            if (!item.value.trim().equals("")) {
                JsonObject jsonDataObj = new JsonObject();
                jsonDataObj.addProperty("feedbackID", String.valueOf(item.feedbackID));

                if (item.type == TYPE.MULTIPLE) {
                    JsonArray values = new JsonArray();
                    values.add(item.value);
                    jsonDataObj.add("value", values);
                } else {
                    jsonDataObj.addProperty("value", item.value);
                }
                jsonReturn.add(jsonDataObj);
            }
        }
        feedbackListener.onFeedbackSubmit(jsonReturn);
    }

    /**
     * The reply's type strings "text", "numeric", "integer", "bool", "multiple", "select", "cpf"
     * and "passport" map one to one onto these.
     */
    public enum TYPE {
        BOOL, NUMERIC, INTEGER, TEXT, MULTIPLE, SELECT, CPF, PASSPORT
    }

    /**
     * One choice of a MULTIPLE or SELECT question; its feedbackOptionID is what gets stored as the
     * answer.
     */
    public static class Option implements Serializable {
        public int feedbackOptionID;
        public String feedbackOptionText;
        public String feedbackOptionTextPT;
        public String feedbackOptionTextEN;
        public String feedbackOptionTextES;

        @Override
        public String toString() {
            return getTitleLocalized();
        }

        /**
         * Picks the text for the device language: pt, es, or English for any other language. An
         * empty pick falls back to English, then Portuguese, then Spanish, so "fr" with empty
         * English text shows the Portuguese one. The result is still "" when all three are empty.
         */
        public String getTitleLocalized() {
            String title;
            String locale = Locale.getDefault().getLanguage();

            if (locale.equals("pt")) {
                title = feedbackOptionTextPT;
            } else if (locale.equals("es")) {
                title = feedbackOptionTextES;
            } else {
                title = feedbackOptionTextEN;
            }

            if (title.equals("")) {
                title = feedbackOptionTextEN;
            }

            if (title.equals("")) {
                title = feedbackOptionTextPT;
            }

            if (title.equals("")) {
                title = feedbackOptionTextES;
            }

            return title;
        }
    }

    /**
     * One question plus its current answer in value: "" for none, "0" or "1" for BOOL, a star
     * count for INTEGER and an option ID for choices.
     */
    public static class Data implements Serializable {
        public int feedbackID;
        public TYPE type;
        public String title;
        public String titlePT;
        public String titleEN;
        public String titleES;
        public String value;
        public List<Option> options;
        public boolean required;
        /**
         * Empty for a top-level question; otherwise the feedbackID of the question whose answer
         * "1" reveals this one.
         */
        public String parentID;

        /**
         * Joins the ID and the enum name, e.g. 12 and TEXT give "12_TEXT".
         */
        public String getTag() {
            return feedbackID + "_" + type;
        }

        /**
         * Uses the same language choice and fallback order as Option.getTitleLocalized over
         * titlePT, titleES and titleEN; title, read from "text", is not used.
         */
        public String getTitleLocalized() {
            String title;
            String locale = Locale.getDefault().getLanguage();

            if (locale.equals("pt")) {
                title = titlePT;
            } else if (locale.equals("es")) {
                title = titleES;
            } else {
                title = titleEN;
            }

            if (title.equals("")) {
                title = titleEN;
            }

            if (title.equals("")) {
                title = titlePT;
            }

            if (title.equals("")) {
                title = titleES;
            }

            return title;
        }
    }

}
