/*
 * Staff form that edits the lecture shown by LectureActivity (LectureFragment swaps it in for
 * itself in the container).
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;

public class LectureEditFragment extends Fragment {

    public LectureEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // GAP: show the current lecture's editable fields (name, description, place, begin and end,
        // capacity) filled from LectureActivity.currentLecture.
        return inflater.inflate(R.layout.fragment_lecture_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GAP: save the edited fields on the server, store the returned lecture, then call
        // LectureActivity.onRefresh() to go back to the lecture view.
    }
}
