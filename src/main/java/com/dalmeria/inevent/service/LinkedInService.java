package com.dalmeria.inevent.service;

import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Stand-in for the LinkedIn sign-in provider. The real service exchanges the OAuth code for an
 * access token and reads the profile and e-mail from LinkedIn's own API; this one makes no call to
 * LinkedIn at all and answers every request as "LinkedIn is not reachable", through the error
 * events that LinkedInFragment handles (it shows a network error and closes). The success events
 * keep the shape the callers read.
 */
public class LinkedInService {

    private EventBus bus;

    public LinkedInService(EventBus bus) {
        this.bus = bus;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInAuthorize(OnLinkedInAuthorizeEvent ev) {
        bus.post(new LinkedInAuthorizeErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInInfo(OnLinkedInInfoEvent ev) {
        bus.post(new LinkedInInfoErrorEvent());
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
}
