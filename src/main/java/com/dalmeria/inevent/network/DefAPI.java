/*
 * Sends one request through the shared OkHttp client and delivers its outcome on the main thread.
 * newRequest builds the call from an HttpClientHelper and enqueues it. The callback reads the
 * body, wraps it as a Retrofit success or error Response, tries to parse it as JSON and hands
 * everything to deliver. The constructor's delegate is only stored and returned; results go to the
 * receiver passed to each request.
 */
package com.dalmeria.inevent.network;

import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Runs one request described by an HttpClientHelper and hands its outcome to a Delegate on the main
 * thread.
 */
public class DefAPI<T> {

    public static final int GET = 0;
    public static final int POST = 1;

    private final Delegate delegate;

    public DefAPI(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegateReceiver() {
        return delegate;
    }

    /**
     * method is GET (query parameters only) or POST (query parameters and form fields).
     */
    public void newRequest(HttpClientHelper helper, int method, final Delegate receiver) {
        Request.Builder request = new Request.Builder().url(helper.getUrl());
        // Any method value other than POST sends a GET.
        if (method == POST)
            request.post(helper.getForm());

        NetworkHelper.getHttpClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(receiver, false, null, null, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) throws IOException {
                String body;
                try {
                    // Reading the body can fail part way; that case is reported to the receiver
                    // the same way as an unreachable server.
                    body = rawResponse.body().string();
                } catch (IOException e) {
                    deliver(receiver, false, null, null, null);
                    return;
                }
                Response<String> response;
                // An error status still counts as reached: hasInternet stays true and the text
                // comes back inside an error Response.
                if (rawResponse.isSuccessful())
                    response = Response.success(body, rawResponse);
                else
                    response = Response.error(ResponseBody.create(MediaType.get("application/json"), body), rawResponse);

                JSONObject results;
                try {
                    results = new JSONObject(body);
                } catch (JSONException e) {
                    // A body that is not a JSON object, such as an empty or HTML page, gives null
                    // results while raw keeps the text.
                    results = null;
                }
                deliver(receiver, true, response, results, body);
            }
        });
    }

    private static void deliver(final Delegate receiver, final boolean hasInternet, final Response<String> response,
                                final JSONObject results, final String raw) {
        // OkHttp calls back on its own thread; posting to the main looper lets receivers update
        // views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.requestResults(hasInternet, response, results, raw);
            }
        });
    }
}
