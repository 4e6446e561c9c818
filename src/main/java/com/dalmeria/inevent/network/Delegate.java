package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Receives the outcome of a DefAPI request on the main thread.
 */
public abstract class Delegate {

    /**
     * hasInternet is false when the server could not be reached; response is then null. Otherwise
     * results is the body parsed as JSON (null when it is not JSON) and raw is the body as text.
     */
    public abstract void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw);

    public abstract Context getContext();

    public DefAPI getAPI() {
        return null;
    }

    public void bitmapDelegate(Bitmap bitmap, int width, int height) {
    }
}
