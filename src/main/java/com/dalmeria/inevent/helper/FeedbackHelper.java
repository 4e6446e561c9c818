/*
 * Loads a list of feedback questions through EventBus requests, parses the JSON reply into Data
 * objects, draws one inflated row per question and later turns the answers into a JSON array for
 * submission. loadFeedback posts a request; one of the @Subscribe methods gets the Retrofit
 * response on the main thread, handleFeedbackResult parses it and calls feedbackLoadSuccess, and
 * the caller then passes the list to buildFeedbackViews and later to actionSendFeedback. The Data
 * objects are shared state: view listeners write each answer into data.value, and child
 * visibility, validation and submission all read it. A child question (non-empty parentID) is
 * shown and required only while its parent's value equals its parentFork.
 */
package com.dalmeria.inevent.helper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.CheckboxRowView;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class FeedbackHelper {

	/**
	 * Answer kinds; getTypeForString maps the server's lowercase type strings onto them, and
	 * addViews picks the answer widget to show from it.
	 */
	public enum TYPE {
		BOOL, INTEGER, TEXT, MULTIPLE, SELECT,
		CPF, PASSPORT, DATETIME, NUMERIC
	}

	/**
	 * Target kind for loadFeedback; event and form post the same request type and differ only in
	 * the selection string sent with it.
	 */
	public enum SELECTION {
		event, activity, meeting, form, single
	}

	/**
	 * Receives every outcome of this helper: load result, view-build result and the submission
	 * payload.
	 */
	private FeedbackListener feedbackListener;

	/**
	 * feedbackLoadError is called both for a failed request and for the no-feedback reply, so a
	 * caller cannot tell the two apart through this interface.
	 */
	public interface FeedbackListener {
		void feedbackLoadSuccess(List<Data> dataList);
		void feedbackLoadError();
		void feedbackViewsSuccess();
		void feedbackViewsNoFeedback();
		void onFeedbackSubmit(JsonArray feedback);
	}

	public FeedbackHelper(FeedbackListener feedbackListener) {
		this.feedbackListener = feedbackListener;

		// The @Subscribe methods below only get replies once this instance is registered on the
		// same default bus that loadFeedback posts to.
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	/**
	 * The result is not returned; it arrives later through one of the subscriber methods below.
	 * Activity passes targetID as an Integer, every other selection sends it as a string.
	 */
	public void loadFeedback(SELECTION selection, Person user, Integer targetID) {
		switch (selection) {
			case event:
				EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(targetID), "event"));
				break;
			case activity:
				EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(user, targetID));
				break;
			case meeting:
				EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(user, String.valueOf(targetID)));
				break;
			case form:
				EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(targetID), "registration"));
				break;
			case single:
				EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(user, String.valueOf(targetID)));
				break;
		}
	}

	/**
	 * The four success subscribers all pass their response to handleFeedbackResult, so parsing is
	 * the same whatever selection was loaded.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent gotFeedbackEvent) {
		handleFeedbackResult(gotFeedbackEvent.response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent gotFeedbackBySelectionEvent) {
		handleFeedbackResult(gotFeedbackBySelectionEvent.response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent gotMeetingFeedbackEvent) {
		handleFeedbackResult(gotMeetingFeedbackEvent.response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent gotSingleFeedbackEvent) {
		handleFeedbackResult(gotSingleFeedbackEvent.response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent getFeedbackErrorEvent) {
		feedbackListener.feedbackLoadError();
	}

	/**
	 * A no-feedback reply is reported through feedbackLoadError, the same callback as a request
	 * error.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent noFeedbackAvaibleEvent) {
		feedbackListener.feedbackLoadError();
	}

	/**
	 * Matching is exact and case-sensitive, so "Text" returns null, which handleFeedbackResult
	 * uses to skip the question; a null argument throws, since a switch on a String dereferences
	 * it.
	 */
	@Nullable
	private TYPE getTypeForString(String stringType) {
		TYPE type = null;

		switch (stringType) {
			case "text":
				type = TYPE.TEXT;
				break;
			case "numeric":
				type = TYPE.NUMERIC;
				break;
			case "integer":
				type = TYPE.INTEGER;
				break;
			case "bool":
				type = TYPE.BOOL;
				break;
			case "multiple":
				type = TYPE.MULTIPLE;
				break;
			case "select":
				type = TYPE.SELECT;
				break;
			case "cpf":
				type = TYPE.CPF;
				break;
			case "passport":
				type = TYPE.PASSPORT;
				break;
			case "datetime":
				type = TYPE.DATETIME;
				break;
			default:
				break;
		}

		return type;
	}

	/**
	 * Expects a body of the form {"data": [...]}; each listed key is read with
	 * get(...).getAsString(), so a question lacking one of them throws rather than being skipped.
	 * When body() is null, as Retrofit gives for an unsuccessful HTTP status, the listener still
	 * gets feedbackLoadSuccess with an empty list.
	 */
	private void handleFeedbackResult(Response<JsonElement> response) {
		List<Data> finalFeedbackList = new ArrayList<>();

		if (response.body() != null) {
			JsonArray feedbackList = response.body().getAsJsonObject().getAsJsonArray("data");
			for (int i = 0; i < feedbackList.size(); i++) {
				JsonObject feedback = feedbackList.get(i).getAsJsonObject();
				Data data = new Data();
				// Accepts the ID as a JSON string or number; a non-numeric value throws
				// NumberFormatException.
				data.feedbackID = Integer.parseInt(feedback.get("feedbackID").getAsString());
				data.title      = feedback.get("text").getAsString();
				data.titlePT    = feedback.get("textPT").getAsString();
				data.titleEN    = feedback.get("textEN").getAsString();
				data.titleES    = feedback.get("textES").getAsString();
				data.subtitle   = feedback.get("subtitle").getAsString();
				data.subtitlePT = feedback.get("subtitlePT").getAsString();
				data.subtitleEN = feedback.get("subtitleEN").getAsString();
				data.subtitleES = feedback.get("subtitleES").getAsString();
				data.value             = feedback.get("value").getAsString();
				// required stays false when the key is absent, and only the exact string "1" makes
				// it true, so "true" or 1.0 leave it false.
				if(feedback.has("required")) {
					data.required = feedback.get("required").getAsString().equals("1");
				}
				// An empty parentID marks a top-level question; parentFork is the parent answer
				// value that reveals this one.
				data.parentID          = feedback.get("parentID").getAsString();
				data.parentFork        = feedback.get("parentFork").getAsString();

				String type = feedback.get("type").getAsString();
				data.type = getTypeForString(type);
				if (data.type != null) { // drop unknown types
					// Only MULTIPLE and SELECT get an options list; for every other type options
					// stays null, so code reading it must check the type first.
					if (data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT) {
						data.options = new ArrayList<>();

						JsonArray options = feedback.getAsJsonArray("options");
						for (int j = 0; j < options.size(); j++) {
							JsonObject option = options.get(j).getAsJsonObject();
							Option option_ = new Option();
							// feedbackOptionText comes from the "value" key while the localized
							// texts come from textPT/EN/ES; the rows built later show
							// feedbackOptionText.
							option_.feedbackOptionID     = option.get("feedbackOptionID").getAsInt();
							option_.feedbackOptionText   = option.get("value").getAsString();
							option_.feedbackOptionTextPT = option.get("textPT").getAsString();
							option_.feedbackOptionTextEN = option.get("textEN").getAsString();
							option_.feedbackOptionTextES = option.get("textES").getAsString();
							data.options.add(option_);
						}
					}

					finalFeedbackList.add(data);
				}
			}
		}

		feedbackListener.feedbackLoadSuccess(finalFeedbackList);
	}

	/**
	 * Clears the container first, so a second call rebuilds the rows instead of appending.
	 * feedbackList must not be null because addViews iterates it before the check below; an empty
	 * list adds no rows and reports feedbackViewsNoFeedback.
	 */
	public void buildFeedbackViews(List<Data> feedbackList, int layoutItemResouce, boolean loadOldAnswers, boolean largeBoolButtons, ViewGroup contentView) {
		clearViews(contentView);
		addViews(feedbackList, layoutItemResouce, loadOldAnswers, largeBoolButtons, contentView);

		if(feedbackList == null || feedbackList.size() == 0) {
			feedbackListener.feedbackViewsNoFeedback();
		} else {
			feedbackListener.feedbackViewsSuccess();
		}

	}

	private void clearViews(ViewGroup contentView) {
		contentView.removeAllViews();
	}

	/**
	 * For a child question, replaces the "_view" tag just set on the answer widget with getTag() +
	 * "_" + parentID, e.g. "12_BOOL_7", which is the tag toggleChildViews searches for. It then
	 * shows or hides title and answer from the parent's current value; if no entry has the
	 * parent's ID the child starts hidden, and if several do, the last one decides. Top-level
	 * questions are left untouched.
	 */
	private void drawChild(final List<Data> dataList, Data data, View answerTitle, View answer) {
		if (data.parentID != null && !data.parentID.isEmpty()) {
			answer.setTag(data.getTag() + "_" + data.parentID);

			boolean parentMatch = false;
			if (data.parentID != null && !data.parentID.isEmpty()) {
				for (Data otherData : dataList) {
					// Integer.valueOf throws NumberFormatException for a non-numeric parentID.
					if (otherData.feedbackID == Integer.valueOf(data.parentID)) {
						if ( otherData.value != null && otherData.value.equals(data.parentFork) ) {
							parentMatch = true;
						} else {
							parentMatch = false;
						}
					}
				}
			}

            if (parentMatch) {
                enableView(answerTitle);
                enableView(answer);
            } else {
                disableView(answerTitle);
                disableView(answer);
            }
		}
	}

	/**
	 * Also hides the direct parent, so the enclosing container collapses with GONE instead of
	 * leaving blank space; a null view is ignored.
	 */
	private void disableView(View v) {
		if(v != null) {
			v.setVisibility(View.GONE);
			View parent = (View) v.getParent();
			if (parent != null) {
				parent.setVisibility(View.GONE);
			}
        }
	}

	/**
	 * Counterpart of disableView; null is accepted so a tag lookup that found nothing is simply
	 * skipped.
	 */
	private void enableView(View v) {
        if(v != null) {
            v.setVisibility(View.VISIBLE);
            View parent = (View) v.getParent();
            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Runs after a parent's value changes: finds each direct child by the tags set in addViews and
	 * drawChild, and shows it only when the parent's value equals the child's parentFork, e.g.
	 * parent 7 answered "1" shows a child forked on "1" and hides one forked on "0". It searches
	 * layoutAnswers, so only rows already added react; rows added later get their state from
	 * drawChild. A grandchild's visibility is not recomputed here.
	 */
	private void toggleChildViews(final List<Data> dataList, Data data, View layoutAnswers) {
		for (Data item : dataList) {
			if (item.parentID != null && !item.parentID.isEmpty()) {
				if (Integer.valueOf(item.parentID) == data.feedbackID) {
					View titleView = layoutAnswers.findViewWithTag(item.getTag());
					View answerView = layoutAnswers.findViewWithTag(item.getTag() + "_" + item.parentID);

					boolean isFork = false;
					if (data.value != null && data.value.equals(item.parentFork)) {
						isFork = true;
					} else {
						isFork = false;
					}

					if (isFork) {
						enableView(titleView);
						enableView(answerView);
					} else {
						disableView(titleView);
						disableView(answerView);
					}
				}
			}
		}
	}

	/**
	 * Reorders the questions so each one is followed by its direct children, inflates one row per
	 * entry and wires the widget matching its type. The listeners write answers straight into the
	 * shared Data objects, which validation and submission read later.
	 */
	private void addViews(final List<Data> feedbackList, int layoutItemResouce, boolean loadOldAnswers, boolean largeBoolButtons, ViewGroup layoutAnswers) {
		Context context = layoutAnswers.getContext();

		List<Data> dataList = new ArrayList<>();
		// Example: [B(id 2, parent 1), A(id 1), C(id 3)] becomes A, B, C, since B is only added
		// while its parent is visited. A child whose parentID matches no question is never added
		// and gets no row. contains compares by identity because Data does not override equals,
		// which keeps a child from being added twice.
		for (Data data : feedbackList) {
			// add all parents
			if (data.parentID == null || data.parentID.isEmpty()) {
				dataList.add(data);
			}

			// add all childs
			for (Data dataChild : feedbackList) {
				if (dataChild.parentID != null && !dataChild.parentID.isEmpty()) {
					if (data.feedbackID == Integer.valueOf(dataChild.parentID) && !dataList.contains(dataChild)) {
						dataList.add(dataChild);
					}
				}
			}
		}
		// This list is captured by the listeners below, which pass it to toggleChildViews.
		final List<Data> finalDataListBool = dataList;

		for (int i = 0; i < dataList.size(); i++) {
			final Data data = dataList.get(i);
			final ViewHolder holder = new ViewHolder();
			// Inflated with attachToRoot false so layoutAnswers supplies the layout params, while
			// the row itself is added only at the end of this iteration, after its widgets are set
			// up.
			View rootView = LayoutInflater.from(context).inflate(layoutItemResouce, layoutAnswers, false);
			holder.answerTitle    = rootView.findViewById(R.id.answerTitle);
			holder.answerSubtitle = rootView.findViewById(R.id.answerSubtitle);
			holder.answerText     = rootView.findViewById(R.id.answerText);
			holder.answerInteger  = rootView.findViewById(R.id.answerInteger);
			holder.answerBool     = rootView.findViewById(R.id.answerBool);
			holder.answersOptions = rootView.findViewById(R.id.answersOptions);
			holder.answersMultiple = rootView.findViewById(R.id.answersMultiple);
			holder.answerDateTime = rootView.findViewById(R.id.answerDateTime);

			holder.onTextChangedListener = null;

			// just change one-line text fields to next after editing it
			if (data.type == TYPE.TEXT
					&& dataList.size() > (i + 1)
					&& dataList.get(i + 1).type == TYPE.TEXT) {
				holder.answerText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}

			String title = data.getTitleLocalized();
			String subtitle = data.getSubtitleLocalized().trim();

			// The " *" marker goes only on the displayed text; data.title is unchanged and is what
			// validation messages use.
			if(data.required) {
				title = title + " " + "*";
			}

			// The title's tag is getTag(), e.g. "12_TEXT"; toggleChildViews and validateFeedback
			// look the title up by this exact tag.
			holder.answerTitle.setTag(data.getTag());
			holder.answerTitle.setText(title);

			if (subtitle.isEmpty()) {
				holder.answerSubtitle.setVisibility(View.GONE);
			} else {
				holder.answerSubtitle.setVisibility(View.VISIBLE);
				holder.answerSubtitle.setText(subtitle);
			}

			switch (data.type) {
				case TEXT: // fall
				case NUMERIC: // fall
				case PASSPORT: // fall
				case CPF:
					holder.answerText.setVisibility(View.VISIBLE);
					holder.answerText.setTag(data.getTag() + "_view");
					holder.answerInteger.setVisibility(View.GONE);
					holder.answerBool.setVisibility(View.GONE);
					holder.answersOptions.setVisibility(View.GONE);
					holder.answersMultiple.setVisibility(View.GONE);
					holder.answerDateTime.setVisibility(View.GONE);

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answerText);

					holder.answerInteger.setOnRatingBarChangeListener(null);
					holder.answerBool.setOnCheckedChangeListener(null);

					// CPF gets Mask.mask applied once here with an empty string and a numeric
					// keyboard, and again on every text change below; NUMERIC only switches the
					// keyboard.
					if (data.type == TYPE.CPF) {
						Mask.mask("###.###.###-##", "", holder.answerText);
						holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (data.type == TYPE.NUMERIC) {
						holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}

					holder.answerText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
							if (data.type == TYPE.CPF) {
								Mask.mask("###.###.###-##", charSequence.toString(), holder.answerText);
							}
						}

						@Override
						public void afterTextChanged(Editable editable) {
							// The watcher is attached before the text is restored below, so those
							// setText calls also pass through here: with loadOldAnswers false, or
							// a stored "0", data.value becomes "" and the earlier answer is
							// dropped.
							data.value = editable.toString();
						}
					});

					// A stored "0" counts as no answer and is shown as an empty field.
					if (loadOldAnswers) {
						if (data.value.equals("0")) {
							holder.answerText.setText("");
						} else {
							holder.answerText.setText(data.value);
						}
					} else {
						holder.answerText.setText("");
					}

					break;
				case INTEGER:
					holder.answerText.setVisibility(View.GONE);
					holder.answerInteger.setVisibility(View.VISIBLE);
					holder.answerInteger.setTag(data.getTag() + "_view");
					holder.answerBool.setVisibility(View.GONE);
					holder.answersOptions.setVisibility(View.GONE);
					holder.answersMultiple.setVisibility(View.GONE);
					holder.answerDateTime.setVisibility(View.GONE);

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answerInteger);

					// A missing or non-numeric stored value leaves the rating at 0; setRating runs
					// before the listener is attached, so restoring does not rewrite data.value.
					float val = 0f;
					if (loadOldAnswers) {
						try {
							val = Float.parseFloat(data.value);
						} catch(Exception e) {  }
					}
					holder.answerInteger.setRating(val);

					holder.answerBool.setOnCheckedChangeListener(null);

					holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							// The rating is truncated, so 3.5 is stored as "3".
							data.value = String.valueOf((int) rating);
						}
					});

					holder.onTextChangedListener = null;

					break;
				case BOOL:
					holder.answerText.setVisibility(View.GONE);
					holder.answerInteger.setVisibility(View.GONE);
					holder.answerBool.setVisibility(View.VISIBLE);
					holder.answerBool.setTag(data.getTag() + "_view");
					holder.answersOptions.setVisibility(View.GONE);
					holder.answersMultiple.setVisibility(View.GONE);
					holder.answerDateTime.setVisibility(View.GONE);

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answerBool);

					// Only "1" and "0" restore a choice. The check runs before the change listener
					// is attached, so it does not touch data.value, and toggleChildViews is called
					// directly to apply the children's visibility for the restored answer.
					if (loadOldAnswers) {
						if (data.value.equals("1")) {
							holder.answerBool.check(R.id.radioYes);
							toggleChildViews(finalDataListBool, data, layoutAnswers);
						} else if (data.value.equals("0")) {
							holder.answerBool.check(R.id.radioNo);
							toggleChildViews(finalDataListBool, data, layoutAnswers);
						} else {
							holder.answerBool.clearCheck();
						}
					} else {
						holder.answerBool.clearCheck();
					}

					holder.answerInteger.setOnRatingBarChangeListener(null);

					holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Any checked id other than radioYes, including -1, is stored as "0".
							switch(checkedId) {
								case R.id.radioYes:
									data.value = "1";
									break;

								default:
									data.value = "0";
									break;
							}

							toggleChildViews(finalDataListBool, data, layoutAnswers);
						}
					});

					holder.onTextChangedListener = null;

					break;
				case MULTIPLE:
					holder.answerText.setVisibility(View.GONE);
					holder.answerInteger.setVisibility(View.GONE);
					holder.answerBool.setVisibility(View.GONE);
					holder.answersOptions.setVisibility(View.GONE);
					holder.answersMultiple.setVisibility(View.VISIBLE);
					holder.answersMultiple.setTag(data.getTag() + "_view");
					holder.answerDateTime.setVisibility(View.GONE);

					// The checked option IDs are joined with ";" as separator, e.g. 4 and 9
					// checked gives "4;9"; the restore loop below and sendFeedback both split on
					// the same separator.
					holder.answersMultiple.setOnCheckedChangeListener(new CheckboxRowView.OnCheckedChangeListener() {
						@Override
						public void onCheckedChange(List<CheckboxRowView.Option> checkedOptions) {
							String[] values = new String[checkedOptions.size()];
							for (int i = 0; i < checkedOptions.size(); i++) {
								values[i] = checkedOptions.get(i).value;
							}
							data.value = StringJoin.join(";", values);
						}
					});

					List<CheckboxRowView.Option> options = new ArrayList<>();
					for (Option option : data.options) {
						boolean checked = false;
						if (loadOldAnswers) {
							// Each option is checked when its ID appears in the stored list, e.g.
							// "4;9" checks options 4 and 9; the split is redone for every option.
							String[] checkedIDs = data.value.split(";");
							for (String checkedID : checkedIDs) {
								if (checkedID.equals(String.valueOf(option.feedbackOptionID))) {
									checked = true;
								}
							}
						}
						options.add(new CheckboxRowView.Option(String.valueOf(option.feedbackOptionID), option.feedbackOptionText, checked));
					}
					holder.answersMultiple.setOptionList(options);

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answersMultiple);

					break;
				case SELECT:
					holder.answerText.setVisibility(View.GONE);
					holder.answerInteger.setVisibility(View.GONE);
					holder.answerBool.setVisibility(View.GONE);
					holder.answersOptions.setVisibility(View.VISIBLE);
					holder.answersOptions.setTag(data.getTag() + "_view");
					holder.answersMultiple.setVisibility(View.GONE);
					holder.answerDateTime.setVisibility(View.GONE);

					// The chosen option's value, its feedbackOptionID as a string, becomes
					// data.value, and children are re-evaluated at once so a fork on an option ID
					// reveals them.
					holder.answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
						@Override
						public void onCheckedChange(RadioListView.Option option) {
							data.value = option.value;
							toggleChildViews(finalDataListBool, data, layoutAnswers);
						}
					});

					List<RadioListView.Option> options2 = new ArrayList<>();
					for (Option option : data.options) {
						options2.add(new RadioListView.Option(String.valueOf(option.feedbackOptionID), option.feedbackOptionText));
					}
					holder.answersOptions.setOptionList(options2);

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answersOptions);

					if (loadOldAnswers) {
						for (Option option : data.options) {
							// Selects the option whose ID equals the stored value and applies
							// child visibility for it; Integer.valueOf throws on a non-empty
							// non-numeric value.
							if (data.value != null && !data.value.isEmpty() && option.feedbackOptionID == Integer.valueOf(data.value)) {
								holder.answersOptions.setValue(String.valueOf(option.feedbackOptionID));
								toggleChildViews(finalDataListBool, data, layoutAnswers);
								break;
							}
						}
					}

					break;
				case DATETIME:
					holder.answerText.setVisibility(View.GONE);
					holder.answerInteger.setVisibility(View.GONE);
					holder.answerBool.setVisibility(View.GONE);
					holder.answersOptions.setVisibility(View.GONE);
					holder.answersMultiple.setVisibility(View.GONE);
					holder.answerDateTime.setVisibility(View.VISIBLE);
					holder.answerDateTime.setTag(data.getTag() + "_view");

					drawChild(finalDataListBool, data, holder.answerTitle, holder.answerDateTime);

					// cal starts at the current time and is moved to the stored value read as
					// epoch seconds, e.g. "60" becomes 60000 ms; a missing or non-numeric value
					// keeps the current time.
					final Calendar cal = Calendar.getInstance();
					final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

					try {
						long time = Long.parseLong(data.value);
						time = time * 1000;
						cal.setTime(new Date(time));
					} catch(Exception e) { }

					// These initial picker values are captured once, so reopening the date dialog
					// starts from them even after cal was changed by an earlier pick.
					final int mYear = cal.get(Calendar.YEAR);
					final int mMonth = cal.get(Calendar.MONTH);
					final int mDay = cal.get(Calendar.DAY_OF_MONTH);
					final int mHour = cal.get(Calendar.HOUR_OF_DAY);
					final int mMin = cal.get(Calendar.MINUTE);

					holder.answerInteger.setOnRatingBarChangeListener(null);
					holder.answerBool.setOnCheckedChangeListener(null);

					holder.answerDateTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Picking a date writes data.value at once and then opens a 24-hour
							// time picker; cancelling the time picker keeps the chosen date with
							// cal's previous hour and minute.
							DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker datePicker, int year, int month, int day) {
									cal.set(year, month, day);

									holder.answerDateTime.setText(df.format(cal.getTime()));
									// Stored as whole seconds cast to int, the same unit parsed
									// back above.
									data.value = String.valueOf((int) (cal.getTimeInMillis() / 1000));

									TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
										@Override
										public void onTimeSet(TimePicker timePicker, int hour, int min) {
											cal.set(Calendar.HOUR_OF_DAY, hour);
											cal.set(Calendar.MINUTE, min);

											holder.answerDateTime.setText(df.format(cal.getTime()));
											data.value = String.valueOf((int) (cal.getTimeInMillis() / 1000));
										}
									}, mHour, mMin, true);
									timePickerDialog.show();
								}
							}, mYear, mMonth, mDay);
							dialog.show();
						}
					});

					// This field has no text watcher, so setText here only changes what is shown;
					// data.value keeps whatever it held.
					if (loadOldAnswers) {
						if (data.value.equals("0")) {
							holder.answerDateTime.setText("");
						} else {
							holder.answerDateTime.setText(df.format(cal.getTime()));
						}
					} else {
						holder.answerDateTime.setText("");
					}

					break;
			}

			layoutAnswers.addView(rootView);
		}
	}

	/**
	 * Submits only when validateFeedback passes; otherwise the validation message has already been
	 * shown and nothing reaches onFeedbackSubmit.
	 */
	public void actionSendFeedback(List<Data> dataList, ScrollView scrollView, View layoutAnswersContent) {
		boolean isValid = validateFeedback(dataList, scrollView, layoutAnswersContent);

		if (isValid) {
			sendFeedback(dataList);
		}
	}

	/**
	 * Checks questions in list order and stops at the first failing required one: shows a snackbar
	 * naming it, colors its title red and scrolls to it. Titles of questions checked before it are
	 * reset to the normal color; those after it keep their current color.
	 */
	public boolean validateFeedback(List<Data> dataList, ScrollView scrollView, View layoutAnswersContent) {
		boolean isValid = true;

		Context context = layoutAnswersContent.getContext();

		if (dataList != null) {
			for (Data data : dataList) {
				boolean isInvalid = true;

				// Per type: TEXT, NUMERIC and DATETIME fail when blank after trim; SELECT and
				// MULTIPLE when empty or "0"; PASSPORT when shorter than 9 characters after trim,
				// so "AB123" fails; CPF as below; BOOL and INTEGER only when empty, so "0" passes
				// for both.
				if (data.type == TYPE.TEXT || data.type == TYPE.NUMERIC || data.type == TYPE.DATETIME) {
					isInvalid = data.value.trim().equals("");
				} else if (data.type == TYPE.SELECT || data.type == TYPE.MULTIPLE) {
					if (data.value.isEmpty() || data.value.equals("0")) {
						isInvalid = true;
					} else {
						isInvalid = false;
					}
				} else if (data.type == TYPE.PASSPORT) {
					if (data.value.trim().length() < 9) {
						isInvalid = true;
					} else {
						isInvalid = false;
					}
				} else if (data.type == TYPE.CPF) {
					String cpf = Mask.unmask(data.value);
					// The length check uses the unmasked value, while isCpfValid receives
					// data.value as typed.
					if (cpf.length() >= 11 && CPFHelper.isCpfValid(data.value)) {
						isInvalid = false;
					} else {
						isInvalid = true;
					}
				} else {
					isInvalid = data.value.isEmpty();
				}

				// For a child, required is kept only while the parent's value equals parentFork,
				// the same rule that decides whether the child is shown.
				boolean required = data.required;
				required = checkChild(dataList, data, required);

				// Looks up the title by its exact tag, so only the title TextView is recolored;
				// the answer widgets carry suffixed tags.
				View view = layoutAnswersContent.findViewWithTag(data.getTag());
				if (isInvalid && required) {
					isValid = false;

					// The message uses data.title, the unlocalized title field, rather than the
					// localized text shown on screen.
					SnackbarHelper.make(view, context.getString(R.string.requiredField) + ": " + data.title);

					if (view != null && view instanceof TextView) {
						((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.infoBoxRedLight));

						if (scrollView != null) {
							scrollView.smoothScrollTo(0, view.getBottom());
						}
					}

					break;
				} else if (view != null && view instanceof TextView) {
					((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.text));
				}
			}
		}

		return isValid;
	}

	/**
	 * This returns false for a child whose parent's value does not equal parentFork, even if the child itself is
	 * marked required. A parentID with no matching parent leaves required unchanged.
	 */
	private boolean checkChild(final List<Data> dataList, Data data, boolean required) {
		if (data.parentID != null && !data.parentID.isEmpty()) {
			for (Data otherData : dataList) {
				if (otherData.feedbackID == Integer.valueOf(data.parentID)) {
					// required can only stay true if it came in true.
					if ( required && otherData.value != null && otherData.value.equals(data.parentFork) ) {
						required = true;
					} else {
						required = false;
					}
				}
			}
		}

		return required;
	}

	/**
	 * Leaves out answers that are blank after trim; each entry is {"feedbackID": "<id>", "value":
	 * ...} with the ID as a string. Visibility is not checked, so a hidden child that still holds
	 * an answer is sent as well.
	 */
	private void sendFeedback(List<Data> dataList) {
		JsonArray finalFeedbackList = new JsonArray();

		if (dataList == null) {
			dataList = new ArrayList<>();
		}

		for (Data data : dataList) {
			if ( !data.value.trim().equals("") ) {
				JsonObject feedback = new JsonObject();
				feedback.addProperty("feedbackID", String.valueOf(data.feedbackID));

				// MULTIPLE answers are sent as a JSON array, e.g. "4;9" becomes ["4","9"]; all
				// others go as a single string.
				if (data.type == TYPE.MULTIPLE) {
					String[] checked = data.value.split(";");
					JsonArray values = new JsonArray();
					for (String value : checked) {
						values.add(value);
					}
					feedback.add("value", values);
				} else {
					feedback.addProperty("value", data.value);
				}

				finalFeedbackList.add(feedback);
			}
		}

		feedbackListener.onFeedbackSubmit(finalFeedbackList);
	}

	/**
	 * One question plus its current answer. value is a string in a per-type format: "1" or "0" for
	 * BOOL, a whole number for INTEGER, an option ID for SELECT, ";"-joined IDs for MULTIPLE,
	 * epoch seconds for DATETIME and raw text otherwise.
	 */
	public static class Data implements Serializable {
		public boolean   required;
		public int       feedbackID;
		public String    value;
		public String    parentID;
		public String    parentFork;
		public String    title;
		public String    titlePT;
		public String    titleEN;
		public String    titleES;
		public String    subtitle;
		public String    subtitlePT;
		public String    subtitleEN;
		public String    subtitleES;
		public TYPE      type;
		public List<Option> options;

		public String getTag() {
			// Uses the enum name, e.g. "12_SELECT"; every view tag in addViews, drawChild and
			// toggleChildViews is built from it.
			return feedbackID + "_" + type;
		}

		/**
		 * Chooses by device language (pt, es, otherwise en), then falls back through EN, PT and ES
		 * while the result is empty; e.g. a Spanish device with empty titleES and titleEN gets
		 * titlePT. Returns "" when all are empty.
		 */
		public String getTitleLocalized() {
			String locale = Locale.getDefault().getLanguage();

			String titleLocalized;
			if (locale.equals("pt")) {
				titleLocalized = titlePT;
			} else if (locale.equals("es")) {
				titleLocalized = titleES;
			} else {
				titleLocalized = titleEN;
			}

			if (titleLocalized.equals("")) {
				titleLocalized = titleEN;
			}
			if (titleLocalized.equals("")) {
				titleLocalized = titlePT;
			}
			if (titleLocalized.equals("")) {
				titleLocalized = titleES;
			}

			return titleLocalized;
		}

		/**
		 * Same language choice and EN, PT, ES fallback order as getTitleLocalized.
		 */
		public String getSubtitleLocalized() {
			String locale = Locale.getDefault().getLanguage();

			String subtitleLocalized;
			if (locale.equals("pt")) {
				subtitleLocalized = subtitlePT;
			} else if (locale.equals("es")) {
				subtitleLocalized = subtitleES;
			} else {
				subtitleLocalized = subtitleEN;
			}

			if (subtitleLocalized.equals("")) {
				subtitleLocalized = subtitleEN;
			}
			if (subtitleLocalized.equals("")) {
				subtitleLocalized = subtitlePT;
			}
			if (subtitleLocalized.equals("")) {
				subtitleLocalized = subtitleES;
			}

			return subtitleLocalized;
		}
	}

	public static class Option implements Serializable {
		public int    feedbackOptionID;
		public String feedbackOptionText;
		public String feedbackOptionTextPT;
		public String feedbackOptionTextEN;
		public String feedbackOptionTextES;

		/**
		 * Returns the localized text, so anything that displays an Option through toString shows
		 * the translated label.
		 */
		@Override
		public String toString() {
			return getTitleLocalized();
		}

		/**
		 * Same language choice and EN, PT, ES fallback as Data; feedbackOptionText is not
		 * consulted.
		 */
		public String getTitleLocalized() {
			String locale = Locale.getDefault().getLanguage();

			String titleLocalized;
			if (locale.equals("pt")) {
				titleLocalized = feedbackOptionTextPT;
			} else if (locale.equals("es")) {
				titleLocalized = feedbackOptionTextES;
			} else {
				titleLocalized = feedbackOptionTextEN;
			}

			if (titleLocalized.equals("")) {
				titleLocalized = feedbackOptionTextEN;
			}
			if (titleLocalized.equals("")) {
				titleLocalized = feedbackOptionTextPT;
			}
			if (titleLocalized.equals("")) {
				titleLocalized = feedbackOptionTextES;
			}


			return titleLocalized;
		}
	}

	private abstract class OnTextChangedListener {
		public abstract void onChanged(String value);
	}

	/**
	 * The widgets of one inflated row; a new holder is made per row and stays reachable only
	 * through the listeners that capture it.
	 */
	private class ViewHolder {
		public TextView answerTitle;
		public TextView answerSubtitle;
		public MaterialEditText answerText;
		public RatingBar answerInteger;
		public RadioGroup answerBool;
		public RadioListView answersOptions;
		public CheckboxRowView answersMultiple;
		public MaterialEditText answerDateTime;
		public OnTextChangedListener onTextChangedListener;
	}
}
