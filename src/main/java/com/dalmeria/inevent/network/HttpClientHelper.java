/*
 * Gathers the query and form parameters for one request to a host and turns them into the URL and
 * form body that DefAPI sends. The insertion-ordered maps keep parameters in the order they were
 * added, and adding a key again replaces its value in place. Null values are dropped at build
 * time, so callers can add optional parameters without checking them.
 */
package com.dalmeria.inevent.network;

import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * The address, query parameters and form fields of one request to the API host.
 */
public class HttpClientHelper {

    private final String host;
    private final Map<String, String> getParams = new LinkedHashMap<>();
    private final Map<String, String> postParams = new LinkedHashMap<>();

    public HttpClientHelper(String host) {
        this.host = host;
    }

    public void addParamForGet(String key, String value) {
        getParams.put(key, value);
    }

    public void addParamForPost(String key, String value) {
        postParams.put(key, value);
    }

    HttpUrl getUrl() {
        // HttpUrl.get throws IllegalArgumentException when NetworkHelper's address for the host
        // cannot be parsed.
        HttpUrl.Builder builder = HttpUrl.get(NetworkHelper.getApiUrl(host)).newBuilder();
        for (Map.Entry<String, String> param : getParams.entrySet())
            if (param.getValue() != null)
                builder.addQueryParameter(param.getKey(), param.getValue());
        return builder.build();
    }

    FormBody getForm() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> param : postParams.entrySet())
            if (param.getValue() != null)
                builder.add(param.getKey(), param.getValue());
        return builder.build();
    }
}
