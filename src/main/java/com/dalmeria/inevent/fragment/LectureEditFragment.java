/*
 * Staff form that edits the lecture shown by LectureActivity (LectureFragment swaps it in for
 * itself in the container).
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The form is filled from LectureActivity.currentLecture in onCreateView. save() checks it and
 * sends the changes one field at a time through sendField. failed() is the one place that turns
 * the button and progress back after an error.
 */
public class LectureEditFragment extends Fragment {

    /** Begin and end are edited as times of the lecture's day, in UTC as the schedule shows them. */
    private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("HH:mm").withZoneUTC();

    private EditText editName;
    private EditText editDescription;
    private EditText editLocation;
    private EditText editBegin;
    private EditText editEnd;
    /**
     * While requests run, buttonSave is disabled and progress is shown. On success this class does
     * not reset them; mainActivity.onRefresh() is called instead.
     */
    private View buttonSave;
    private View progress;

    public LectureEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lecture_edit, container, false);
        editName = (EditText) rootView.findViewById(R.id.editName);
        editDescription = (EditText) rootView.findViewById(R.id.editDescription);
        editLocation = (EditText) rootView.findViewById(R.id.editLocation);
        editBegin = (EditText) rootView.findViewById(R.id.editBegin);
        editEnd = (EditText) rootView.findViewById(R.id.editEnd);
        buttonSave = rootView.findViewById(R.id.buttonSave);
        progress = rootView.findViewById(R.id.progress);

        // The host must be a LectureActivity whose currentLecture is set, or the cast or the
        // getters below throw.
        Lecture lecture = ((LectureActivity) getActivity()).currentLecture;
        editName.setText(lecture.getName());
        editDescription.setText(lecture.getDescription());
        editLocation.setText(lecture.getLocation());
        // TIME prints in UTC, so a begin stored at 14:30 UTC shows as 14:30 whatever the device's
        // zone is.
        editBegin.setText(TIME.print(lecture.getDateBeginTS()));
        editEnd.setText(TIME.print(lecture.getDateEndTS()));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is set here because buttonSave was assigned in onCreateView, which runs
        // first.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final LectureActivity mainActivity = (LectureActivity) getActivity();
        Lecture current = mainActivity.currentLecture;

        // The name is trimmed, and a blank one marks the field and stops before any request is
        // sent.
        String name = editName.getText().toString().trim();
        if (name.isEmpty()) {
            editName.setError(getString(R.string.requiredField));
            return;
        }
        // Both times are parsed before either is checked, so both fields can show an error at the
        // same time.
        Long begin = timeOfDay(current.getDateBeginTS(), editBegin);
        Long end = timeOfDay(current.getDateEndTS(), editEnd);
        if (begin == null || end == null) {
            return;
        }

        // A new Lecture carries only the ID and the edited values; nothing else is copied from
        // current.
        Lecture edited = new Lecture();
        edited.setActivityID(current.getActivityID());
        edited.setName(name);
        edited.setDescription(editDescription.getText().toString().trim());
        edited.setLocation(editLocation.getText().toString().trim());
        // Milliseconds become whole seconds as a string, so 1500000000000 ms is sent as
        // "1500000000".
        edited.setDateBegin(String.valueOf(begin / 1000));
        edited.setDateEnd(String.valueOf(end / 1000));

        // The authenticated user is taken as present; its token goes with every request in the
        // chain.
        Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
        // Disabling the button before sending stops a second tap from starting a second chain.
        buttonSave.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // The chain starts at index 0, which is "name", and ends at "dateEnd".
        sendField(mainActivity, user.getTokenID(), edited,
                new String[]{"name", "description", "location", "dateBegin", "dateEnd"}, 0);
    }

    /** The day of dayMillis (UTC) at the time typed in the field, or null (the field says so) when it is no time. */
    private Long timeOfDay(long dayMillis, EditText field) {
        try {
            // An empty or malformed entry, such as "25:00" or "abc", makes parse throw
            // IllegalArgumentException.
            LocalTime time = LocalTime.parse(field.getText().toString().trim(), DateTimeFormat.forPattern("HH:mm"));
            // The UTC date of dayMillis is kept and only hour and minute are replaced, with
            // seconds and millis zeroed. For example, a begin at 09:00 UTC with "10:30" typed
            // becomes 10:30 UTC on the same day.
            return new DateTime(dayMillis, DateTimeZone.UTC).withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0).getMillis();
        } catch (IllegalArgumentException e) {
            // The requiredField text is reused as the error for a time that can't be read.
            field.setError(getString(R.string.requiredField));
            return null;
        }
    }

    /**
     * Lecture.edit sends one request per field; the fields go one after another, so the last answer holds
     * every change. That answer is stored and the lecture shown again.
     */
    private void sendField(final LectureActivity mainActivity, final String tokenID, final Lecture edited,
                           final String[] fields, final int index) {
        try {
            // edit gets one field name per call and declares the checked exceptions caught at the
            // bottom.
            edited.edit(tokenID, new String[]{fields[index]}, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw) {
                    // If the fragment is no longer attached, its views and getString are not
                    // touched and the chain stops.
                    if (!isAdded()) {
                        return;
                    }
                    // hasInternet is tested first, so response.code() is only read when there was
                    // a connection. A 403 shows toastEditRefused; any other failure shows
                    // toastNetworkError. Fields sent earlier in the chain are not resent.
                    if (!hasInternet || response.code() != 200 || results == null) {
                        failed(hasInternet && response.code() == 403 ? R.string.toastEditRefused : R.string.toastNetworkError);
                        return;
                    }
                    // The next field is sent only after this answer succeeds, so requests never
                    // overlap. With five fields, the answer for index 4 is the last one.
                    if (index + 1 < fields.length) {
                        sendField(mainActivity, tokenID, edited, fields, index + 1);
                        return;
                    }
                    try {
                        // The first object of the "data" array is taken as the saved lecture and
                        // stored locally. A malformed answer is reported as a network error.
                        new Lecture(results.getJSONArray("data").getJSONObject(0)).saveToBD(mainActivity);
                    } catch (JSONException | NumberFormatException e) {
                        failed(R.string.toastNetworkError);
                        return;
                    }
                    mainActivity.onRefresh();
                }

                @Override
                public Context getContext() {
                    return mainActivity;
                }
            }));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            failed(R.string.toastNetworkError);
        }
    }

    /**
     * Every error path ends here, so the user can correct the form and tap save again.
     */
    private void failed(int message) {
        buttonSave.setEnabled(true);
        progress.setVisibility(View.GONE);
        ToastHelper.make(message, getActivity());
    }
}
