/*
 * Stand-in for the unserved MaterialSearchView: a search bar that its menu item opens, that closes again,
 * and that hands typed and submitted text to its listeners. With voice search on, its voice button asks the
 * speech recognizer for words, which the activity receives under request code 9999.
 */
package com.miguelcatalan.materialsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialSearchView extends LinearLayout {

    public static final int REQUEST_VOICE = 9999;

    private final EditText searchText;
    private final ImageButton voiceButton;
    private boolean searchOpen;
    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        voiceButton = new ImageButton(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setVisibility(GONE);
        addView(voiceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null)
                    onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Any editor action submits, even blank text. The library skips a submit whose trimmed
        // text is empty.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_VOICE);
            }
        });
    }

    private void submit() {
        if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(searchText.getText().toString()))
            closeSearch();
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void showSearch() {
        if (searchOpen)
            return;
        searchOpen = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (searchViewListener != null)
            searchViewListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!searchOpen)
            return;
        searchOpen = false;
        searchText.setText(null);
        setVisibility(GONE);
        if (searchViewListener != null)
            searchViewListener.onSearchViewClosed();
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setQuery(CharSequence query, boolean submit) {
        searchText.setText(query);
        if (query != null)
            searchText.setSelection(query.length());
        if (submit)
            submit();
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void setVoiceSearch(boolean voiceSearch) {
        // Shows the button whenever the context is an Activity, without the library's check that a
        // speech recognizer is installed.
        voiceButton.setVisibility(voiceSearch && getContext() instanceof Activity ? VISIBLE : GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.onQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
