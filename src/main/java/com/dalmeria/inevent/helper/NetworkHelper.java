package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.content.JsonResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Builds the clients that talk to the API. The server answers {"data":[...]}: a call that declares a
 * list gets the converted objects of data, one that declares a single object gets the first of them
 * (null when data is empty), and JsonElement or String get the whole body.
 */
public class NetworkHelper {

    /**
     * The one setting for the API's address: a system property holding a base URL that ends in "/".
     * Without it each request goes to the host that the code names.
     */
    public static final String API_URL_PROPERTY = "inevent.api.url";

    private static final String API_HOST = "api.service.example";

    private static final Map<String, Retrofit> retrofits = new HashMap<>();
    private static OkHttpClient httpClient;

    /** Callbacks run on the main thread, as Retrofit runs them on Android; the callers touch views in them. */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static String getApiUrl(String host) {
        return System.getProperty(API_URL_PROPERTY, "https://" + host + "/");
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null)
            httpClient = new OkHttpClient();
        return httpClient;
    }

    public static Retrofit getRetrofit(Context context) {
        return getRetrofit(getHttpClient());
    }

    /**
     * For streamed downloads, which may take longer than a plain read allows.
     */
    public static Retrofit getRetrofitAsync(Context context) {
        return getRetrofit(getHttpClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build());
    }

    private static synchronized Retrofit getRetrofit(OkHttpClient client) {
        String key = getApiUrl(API_HOST) + (client == httpClient ? "" : "#async");
        Retrofit retrofit = retrofits.get(key);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getApiUrl(API_HOST))
                    .client(client)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(new EnvelopeConverterFactory())
                    .build();
            retrofits.put(key, retrofit);
        }
        return retrofit;
    }

    static class EnvelopeConverterFactory extends Converter.Factory {

        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    String raw = body.string();
                    if (type == String.class)
                        return raw;
                    JsonElement root = new JsonParser().parse(raw);
                    if (type instanceof Class && JsonElement.class.isAssignableFrom((Class<?>) type))
                        return root;

                    JsonArray data = getData(root);
                    if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                        Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                        List<Object> list = new ArrayList<>();
                        for (JsonElement element : data)
                            list.add(toObject(element, elementType));
                        return list;
                    }
                    return data.size() == 0 ? null : toObject(data.get(0), type);
                }
            };
        }

        private static JsonArray getData(JsonElement root) {
            if (root.isJsonArray())
                return root.getAsJsonArray();
            JsonArray data = new JsonArray();
            if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                if (object.has("data") && object.get("data").isJsonArray())
                    return object.getAsJsonArray("data");
                data.add(object);
            }
            return data;
        }

        /**
         * Models that read the server's keys themselves are built through their JsonObject
         * constructor; any other type is filled by Gson.
         */
        private Object toObject(JsonElement element, Type type) throws IOException {
            if (type == JsonResponse.class)
                return new JsonResponse(element.getAsJsonObject());
            if (type instanceof Class && element.isJsonObject()) {
                try {
                    Constructor<?> constructor = ((Class<?>) type).getConstructor(JsonObject.class);
                    return constructor.newInstance(element.getAsJsonObject());
                } catch (NoSuchMethodException e) {
                    // filled by Gson below
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            return gson.fromJson(element, type);
        }
    }
}
