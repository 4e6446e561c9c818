/*
 * Turns sign-in, sign-up, password-recovery and password-change request events from an EventBus
 * into Retrofit HTTP calls, then posts a result event back onto the same bus. Each handler
 * receives a request event, builds a call through the Retrofit-generated Calls interface, and
 * enqueues it. Retrofit then invokes the callback asynchronously. Any HTTP response, including
 * non-2xx status codes, arrives in onResponse and is wrapped unchanged in a response event.
 * Transport or conversion failures reach onFailure, which posts an empty error event. The handlers
 * only run once this instance is registered on the bus, since they are discovered through
 * @Subscribe.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class SignInService {

	/**
	 * Bus that every callback posts its result event to; set once in the constructor and shared by
	 * all handlers.
	 */
	private EventBus bus;
	/**
	 * Retrofit-generated implementation of Calls, created once per service and reused for every
	 * request.
	 */
	private Calls calls;

	public SignInService(EventBus bus, Context context) {
		this.bus = bus;
		// The relative "?action=..." paths declared in Calls are resolved against the base URL of
		// the Retrofit instance that NetworkHelper returns for this context.
		this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
	}

	/**
	 * ASYNC mode makes EventBus run this on a background pool thread, separate from the posting
	 * thread, so building the call never blocks the poster.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFacebookSignIn(FacebookDoSignInEvent ev) {
		calls.signInWithFacebook(
				InEvent.getDeviceModel(),
				ev.facebookToken
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				// The response may be an HTTP error with a null body, so subscribers must check it
				// before reading the body.
				bus.post(new FacebookSignedInEvent(response));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				// The Throwable is dropped, so subscribers only learn that the request failed, not
				// why.
				bus.post(new FacebookSignInErrorEvent());
			}
		});
	}

	public static class FacebookDoSignInEvent {
		public final String facebookToken;

		public FacebookDoSignInEvent(String facebookToken) {
			this.facebookToken = facebookToken;
		}
	}

	public static class FacebookSignInErrorEvent {
	}

	public static class FacebookSignedInEvent {
		public final Response<JsonResponse> jsonResponse;

		public FacebookSignedInEvent(Response<JsonResponse> jsonResponse) {
			this.jsonResponse = jsonResponse;
		}
	}

	/**
	 * Unlike the other handlers, the LinkedIn result is deserialized straight into a Person
	 * instead of a JsonResponse.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLinkedInSignIn(LinkedInDoSignInEvent ev) {
		// Arguments are matched by position to Calls.signInWithLinkedIn. All of them are Strings,
		// so a reordering here would compile but send values under the wrong form keys.
		calls.signInWithLinkedIn(
				InEvent.getDeviceModel(),
				ev.id,
				ev.siteStandardProfileRequest,
				ev.firstName,
				ev.lastName,
				ev.headline,
				ev.email,
				ev.pictureUrl,
				ev.publicProfileUrl
		).enqueue(new Callback<Person>() {
			@Override
			public void onResponse(Call<Person> call, Response<Person> response) {
				bus.post(new LinkedInSignedInEvent(response));
			}

			@Override
			public void onFailure(Call<Person> call, Throwable t) {
				bus.post(new LinkedInSignInErrorEvent());
			}
		});
	}

	/**
	 * Unlike most request events here, these fields are public and non-final, so a poster can
	 * change them before the handler reads them.
	 */
	public static class LinkedInDoSignInEvent {
		public String id;
		public String siteStandardProfileRequest;
		public String firstName;
		public String lastName;
		public String headline;
		public String email;
		public String pictureUrl;
		public String publicProfileUrl;

		public LinkedInDoSignInEvent(String id, String siteStandardProfileRequest, String firstName, String lastName, String headline, String email, String pictureUrl, String publicProfileUrl) {
			this.id = id;
			this.siteStandardProfileRequest = siteStandardProfileRequest;
			this.firstName = firstName;
			this.lastName = lastName;
			this.headline = headline;
			this.email = email;
			this.pictureUrl = pictureUrl;
			this.publicProfileUrl = publicProfileUrl;
		}
	}

	public static class LinkedInSignInErrorEvent {
	}

	public static class LinkedInSignedInEvent {
		/**
		 * Despite its name, this holds the Response<Person> returned by the LinkedIn call.
		 */
		public final Response<Person> jsonResponse;

		public LinkedInSignedInEvent(Response<Person> jsonResponse) {
			this.jsonResponse = jsonResponse;
		}
	}

	/**
	 * ev is final so the anonymous callback can read ev.username when the response arrives.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSignIn(final SignInEvent ev) {
		calls.signIn(
				InEvent.getDeviceModel(),
				Constants.COMPANY_ID,
				ev.username,
				ev.password
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				// The username is echoed back so subscribers can tie the response to the account
				// that was attempted.
				bus.post(new SignInResponseEvent(response, ev.username));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new SignInErrorEvent());
			}
		});
	}

	public static class SignInEvent {
		public final String username;
		public final String password;

		public SignInEvent(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	public static class SignInErrorEvent {
	}

	/**
	 * Shared by the password, secret-code and two-factor flows; subscribers cannot tell from the
	 * event alone which flow produced it.
	 */
	public static class SignInResponseEvent {
		public final Response<JsonResponse> jsonResponse;
		public final String username;

		/**
		 * Leaves username null; used only by onSignInTwoFactor, so subscribers must allow for a
		 * missing username.
		 */
		public SignInResponseEvent(Response<JsonResponse> jsonResponse) {
			this.jsonResponse = jsonResponse;
			this.username = null;
		}

		public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
			this.jsonResponse = jsonResponse;
			this.username = username;
		}
	}

	/**
	 * Secret-code sign-in sends no device model, so the browser query parameter is absent for this
	 * flow.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSignInWithCode(final SignInWithCodeEvent ev) {
		calls.signInWithCode(
				Constants.COMPANY_ID,
				ev.username,
				ev.secretCode
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new SignInResponseEvent(response, ev.username));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new SignInErrorEvent());
			}
		});
	}

	public static class SignInWithCodeEvent {
		public final String username;
		public final String secretCode;

		public SignInWithCodeEvent(String username, String secretCode) {
			this.username = username;
			this.secretCode = secretCode;
		}
	}

	/**
	 * Hits the same person.signIn action as onSignIn, adding verifyBy; the result is posted
	 * without the username.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSignInTwoFactor(final SignInTwoFactorEvent ev) {
		calls.signInVerify(
				InEvent.getDeviceModel(),
				Constants.COMPANY_ID,
				ev.username,
				ev.password,
				ev.verifyBy
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new SignInResponseEvent(response));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new SignInErrorEvent());
			}
		});
	}

	public static class SignInTwoFactorEvent {
		public String username;
		public String password;
		public String verifyBy;

		public SignInTwoFactorEvent(String username, String password, String verifyBy) {
			this.username = username;
			this.password = password;
			this.verifyBy = verifyBy;
		}
	}

	/**
	 * Sends the password together with the second-factor code and, like onSignInWithCode, omits
	 * the device model.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSignInWithCodeTwoFactor(final SignInTwoFactorCodeEvent ev) {
		calls.signInWithCodeTwoFactor(
				Constants.COMPANY_ID,
				ev.username,
				ev.password,
				ev.code
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new SignInResponseEvent(response, ev.username));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new SignInErrorEvent());
			}
		});
	}

	public static class SignInTwoFactorCodeEvent {
		public String username;
		public String password;
		public String code;

		public SignInTwoFactorCodeEvent(String username, String password, String code) {
			this.username = username;
			this.password = password;
			this.code = code;
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onForgotPasswordEvent(final ForgotPasswordEvent ev) {
		calls.forgotPassword(ev.username, String.valueOf(Constants.COMPANY_ID), ev.eventID).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new ForgotPasswordResponseEvent(response, ev.username));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new ForgotPasswordErrorEvent());
			}
		});
	}

	public static class ForgotPasswordEvent {
		public final String username;
		public final String eventID;

		/**
		 * Leaves eventID null, so the recovery request is sent without an eventID parameter.
		 */
		public ForgotPasswordEvent(String username) {
			this.username = username;
			this.eventID = null;
		}

		public ForgotPasswordEvent(String username, String eventID) {
			this.username = username;
			this.eventID = eventID;
		}
	}

	public static class ForgotPasswordResponseEvent {
		public final Response<JsonResponse> jsonResponse;
		public final String username;

		public ForgotPasswordResponseEvent(Response<JsonResponse> jsonResponse, String username) {
			this.jsonResponse = jsonResponse;
			this.username = username;
		}
	}

	public static class ForgotPasswordErrorEvent {
	}

	/**
	 * Sign-up posts to person.create; the username from the request is echoed in the response
	 * event.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSignUpEvent(final SignUpEvent ev) {
		calls.signUp(
				Constants.COMPANY_ID,
				ev.name,
				ev.username,
				ev.password
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new SignUpResponseEvent(response, ev.username));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new SignUpErrorEvent());
			}
		});
	}

	public static class SignUpEvent {
		public final String name;
		public final String username;
		public final String password;

		public SignUpEvent(String name, String username, String password) {
			this.name = name;
			this.username = username;
			this.password = password;
		}
	}

	public static class SignUpResponseEvent {
		public final Response<JsonResponse> jsonResponse;
		public final String username;

		public SignUpResponseEvent(Response<JsonResponse> jsonResponse, String username) {
			this.jsonResponse = jsonResponse;
			this.username = username;
		}
	}

	public static class SignUpErrorEvent {
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onChangePassword(final ChangePasswordEvent changePasswordEvent) {
		// person must be non-null; its token ID is sent as the tokenID query parameter alongside
		// the new password.
		calls.changePassword(
				changePasswordEvent.person.getTokenID(), changePasswordEvent.password
		).enqueue(new Callback<JsonResponse>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				bus.post(new ChangePasswordResponseEvent(response));
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable t) {
				bus.post(new ChangePasswordErrorEvent());
			}
		});
	}

	public static class ChangePasswordErrorEvent {
	}

	public static class ChangePasswordResponseEvent {
		public final Response<JsonResponse> jsonResponse;

		public ChangePasswordResponseEvent(Response<JsonResponse> jsonResponse) {
			this.jsonResponse = jsonResponse;
		}
	}

	public static class ChangePasswordEvent {
		public final String password;
		public final Person person;

		public ChangePasswordEvent(String password, Person person) {
			this.password = password;
			this.person = person;
		}
	}

	public interface Calls {
		@POST("?action=person.signIn")
		@FormUrlEncoded
		Call<JsonResponse> signIn(
				@Query("browser") String deviceModel,
				@Query("companyID") Integer companyID,
				@Query("username") String username,
				@Field("password") String password
		);

		/**
		 * Same action as signIn with an extra verifyBy query parameter.
		 */
		@POST("?action=person.signIn")
		@FormUrlEncoded
		Call<JsonResponse> signInVerify(
				@Query("browser") String deviceModel,
				@Query("companyID") Integer companyID,
				@Query("username") String username,
				@Field("password") String password,
				@Query("verifyBy") String verifyBy
		);

		/**
		 * Same action as signInVerify, but sends a code query parameter instead of verifyBy.
		 */
		@POST("?action=person.signIn")
		@FormUrlEncoded
		Call<JsonResponse> signInVerifyCode(
				@Query("browser") String deviceModel,
				@Query("companyID") Integer companyID,
				@Query("username") String username,
				@Field("password") String password,
				@Query("code") String code
		);

		/**
		 * The secret code is sent as a form field in place of a password.
		 */
		@POST("?action=person.signIn")
		@FormUrlEncoded
		Call<JsonResponse> signInWithCode(
				@Query("companyID") Integer companyID,
				@Query("username") String username,
				@Field("secretCode") String secretCode
		);

		@POST("?action=person.signIn")
		@FormUrlEncoded
		Call<JsonResponse> signInWithCodeTwoFactor(
				@Query("companyID") Integer companyID,
				@Query("username") String username,
				@Field("password") String password,
				@Query("code") String code
		);

		/**
		 * A plain GET with no body, so every value, including a null-omitted eventID, is a query
		 * parameter.
		 */
		@GET("?action=person.sendRecovery")
		Call<JsonResponse> forgotPassword(
				@Query("username") String username,
				@Query("companyID") String companyID,
				@Query("eventID") String eventID
		);

		/**
		 * The Facebook token travels in the query string of a GET request rather than in a form
		 * body.
		 */
		@GET("?action=facebook.signIn")
		Call<JsonResponse> signInWithFacebook(
				@Query("browser") String deviceModel,
				@Query("facebookToken") String facebookToken
		);

		/**
		 * Each LinkedIn profile value becomes a form field. The email is sent under the key
		 * emailAddress, and the profile request URL under siteStandardProfileRequestURL.
		 */
		@POST("?action=linkedin.signIn")
		@FormUrlEncoded
		Call<Person> signInWithLinkedIn(
				@Query("browser") String deviceModel,
				@Field("id") String id,
				@Field("siteStandardProfileRequestURL") String siteStandardProfileRequest,
				@Field("firstName") String firstName,
				@Field("lastName") String lastName,
				@Field("headline") String headline,
				@Field("emailAddress") String emailAddress,
				@Field("pictureUrl") String pictureUrl,
				@Field("publicProfileUrl") String publicProfileUrl
		);

		/**
		 * companyID goes in the query string, while name, username and password are form fields.
		 */
		@POST("?action=person.create")
		@FormUrlEncoded
		Call<JsonResponse> signUp(
				@Query("companyID") Integer companyID,
				@Field("name") String name,
				@Field("username") String username,
				@Field("password") String password
		);

		/**
		 * tokenID selects the signed-in person whose password changes, and newPassword carries the
		 * replacement.
		 */
		@POST("?action=person.changePassword")
		@FormUrlEncoded
		Call<JsonResponse> changePassword(
				@Query("tokenID") String tokenID,
				@Field("newPassword") String password
		);
	}
}
