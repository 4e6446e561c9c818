package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;

/**
 * Waits until typing in a SearchView pauses before running a search, so a search is not sent
 * for every letter. Submitting runs it at once; emptying the box clears it.
 */
public class DelayedQueryTextListener implements SearchView.OnQueryTextListener {

    public static final long DELAY = 600;

    public interface Callbacks {
        /** Runs the search for the last text reported by nonZeroTextQuery. */
        void search();

        /** The user started typing a new search. */
        void beginSearch();

        /** The text was emptied. */
        void clearSearch();

        /** The current, non-empty text. */
        void nonZeroTextQuery(String query);
    }

    private final Callbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pending = false;
    private String lastText = "";

    private final Runnable runSearch = new Runnable() {
        @Override
        public void run() {
            pending = false;
            callbacks.search();
        }
    };

    public DelayedQueryTextListener(Context context, Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        handler.removeCallbacks(runSearch);
        pending = false;
        if (query != null && !query.isEmpty()) {
            lastText = query;
            callbacks.nonZeroTextQuery(query);
            callbacks.search();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText == null || newText.isEmpty()) {
            handler.removeCallbacks(runSearch);
            pending = false;
            // Only a box that held text is cleared, not one that was already empty.
            if (!lastText.isEmpty()) {
                lastText = "";
                callbacks.clearSearch();
            }
            return true;
        }

        if (newText.equals(lastText)) {
            return true;
        }
        lastText = newText;
        callbacks.nonZeroTextQuery(newText);
        if (!pending) {
            pending = true;
            callbacks.beginSearch();
        }
        handler.removeCallbacks(runSearch);
        handler.postDelayed(runSearch, DELAY);
        return true;
    }
}
