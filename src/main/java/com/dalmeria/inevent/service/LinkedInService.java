package com.dalmeria.inevent.service;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The LinkedIn sign-in's calls to LinkedIn: exchanges the OAuth code from LinkedInFragment's redirect
 * for an access token, then reads the member's profile and e-mail with it.
 */
public class LinkedInService {

    /**
     * The one setting for LinkedIn's address: a system property holding a base URL that ends in "/".
     * Without it the token exchange goes to www.linkedin.com and the reads to api.linkedin.com.
     */
    public static final String URL_PROPERTY = "inevent.linkedin.url";

    /** The app as registered with LinkedIn; LinkedInFragment asks for the code with the same id and redirect. */
    private static final String CLIENT_ID = "YOUR_LINKEDIN_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_LINKEDIN_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://app.example/";

    private EventBus bus;
    private Calls oauth;
    private Calls api;

    public LinkedInService(EventBus bus) {
        this.bus = bus;
        oauth = calls("www.linkedin.com");
        api = calls("api.linkedin.com");
    }

    private static Calls calls(String host) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(URL_PROPERTY, "https://" + host + "/"))
                .client(NetworkHelper.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInAuthorize(OnLinkedInAuthorizeEvent ev) {
        oauth.accessToken("authorization_code", ev.code, REDIRECT_URI, CLIENT_ID, CLIENT_SECRET).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                bus.post(new LinkedInAuthorizedEvent(response));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new LinkedInAuthorizeErrorEvent());
            }
        });
    }

    /**
     * Reads the profile, then the e-mail; a profile that is not given is handed on as it came, with no
     * e-mail.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInInfo(final OnLinkedInInfoEvent ev) {
        api.me(ev.authorization).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, final Response<JsonElement> profile) {
                if (!profile.isSuccessful()) {
                    bus.post(new LinkedInInfoEvent(profile, null));
                    return;
                }
                api.emailAddress(ev.authorization).enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        if (response.isSuccessful() && response.body() != null)
                            bus.post(new LinkedInInfoEvent(profile, email(response.body())));
                        else
                            bus.post(new LinkedInInfoErrorEvent());
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        bus.post(new LinkedInInfoErrorEvent());
                    }
                });
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new LinkedInInfoErrorEvent());
            }
        });
    }

    /** The body is {"elements":[{"handle~":{"emailAddress":"..."}}]}. */
    private static String email(JsonElement body) {
        JsonObject handle = body.getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject()
                .getAsJsonObject("handle~");
        return handle.get("emailAddress").getAsString();
    }

    /**
     * Asks for an access token in exchange for the authorization code from the redirect.
     */
    public static class OnLinkedInAuthorizeEvent {
        public final String code;

        public OnLinkedInAuthorizeEvent(String code) {
            this.code = code;
        }
    }

    /**
     * The body holds "access_token".
     */
    public static class LinkedInAuthorizedEvent {
        public final Response<JsonElement> response;

        public LinkedInAuthorizedEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class LinkedInAuthorizeErrorEvent {}

    /**
     * Asks for the profile; authorization is the whole header value, "Bearer <token>".
     */
    public static class OnLinkedInInfoEvent {
        public final String authorization;

        public OnLinkedInInfoEvent(String authorization) {
            this.authorization = authorization;
        }
    }

    /**
     * The body holds "id", "localizedFirstName" and "localizedLastName"; email is read separately.
     */
    public static class LinkedInInfoEvent {
        public final Response<JsonElement> response;
        public final String email;

        public LinkedInInfoEvent(Response<JsonElement> response, String email) {
            this.response = response;
            this.email = email;
        }
    }

    public static class LinkedInInfoErrorEvent {}

    interface Calls {

        @POST("oauth/v2/accessToken")
        @FormUrlEncoded
        Call<JsonElement> accessToken(
                @Field("grant_type") String grantType,
                @Field("code") String code,
                @Field("redirect_uri") String redirectUri,
                @Field("client_id") String clientId,
                @Field("client_secret") String clientSecret
        );

        @GET("v2/me")
        Call<JsonElement> me(@Header("Authorization") String authorization);

        @GET("v2/emailAddress?q=members&projection=(elements*(handle~))")
        Call<JsonElement> emailAddress(@Header("Authorization") String authorization);
    }
}
