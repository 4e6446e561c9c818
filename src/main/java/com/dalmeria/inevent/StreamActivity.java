/*
 * Plays a lecture's live video stream.
 * Opened with the int extra "lectureID".
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import retrofit2.Response;

public class StreamActivity extends ToolbarActivity {

    /**
     * From the "lectureID" extra, 0 when absent; used both for the stored title and for the stream
     * request.
     */
    private int lectureID = 0;

    /**
     * Gets the player web view or a centered message once the request answers.
     */
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.streamTitle);
        }

        lectureID = getIntent().getIntExtra("lectureID", 0);
        container = (FrameLayout) findViewById(R.id.container);

        // The lecture's name as title when it is stored with the schedule.
        try {
            // Only for the title: a lecture that is not stored, or a failed query, keeps the
            // generic stream title and the stream is still requested.
            Lecture stored = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
            if (stored != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(stored.getName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The stream address as the server answers it; 404 when the lecture has none.
        Lecture lecture = new Lecture();
        // The request is built from the id alone, so it does not depend on the stored row read
        // above.
        lecture.setActivityID(lectureID);
        // A signed-out user sends a null token rather than stopping the request.
        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        lecture.stream(user == null ? null : user.getTokenID(), new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw) {
                // The answer may come after the user has left; the screen then gets no player or
                // message.
                if (isFinishing()) {
                    return;
                }
                // Checked before the general failure test so a lecture without a stream gets its
                // own message; response is only read when hasInternet is true.
                if (hasInternet && response.code() == 404) {
                    showMessage(R.string.streamEmpty);
                    return;
                }
                // Any other status, a null results object, or no connection ends in the network
                // error message.
                if (!hasInternet || response.code() != 200 || results == null) {
                    showMessage(R.string.toastNetworkError);
                    return;
                }
                try {
                    // Expects data[0].stream; an empty data array or a missing key throws
                    // JSONException and shows the network error instead.
                    play(results.getJSONArray("data").getJSONObject(0).getString("stream"));
                } catch (JSONException e) {
                    showMessage(R.string.toastNetworkError);
                }
            }

            @Override
            public Context getContext() {
                return StreamActivity.this;
            }
        }));
    }

    /** The stream in a web view over the whole width. */
    private void play(String stream) {
        WebView webView = new WebView(this);
        // Script and autoplay without a tap are allowed so the stream page can start playing by
        // itself.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps links and redirects inside this web view instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(stream);
    }

    private void showMessage(int message) {
        TextView text = new TextView(this);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        container.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
