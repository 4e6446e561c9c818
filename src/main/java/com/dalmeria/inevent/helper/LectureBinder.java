/*
 * Toggles a person's attendance on a lecture: if the lecture's approved flag is "1" it sends a
 * dismiss request, otherwise a bind request, both sent asynchronously through Retrofit with the
 * person's token. BindCallback hooks bracket the call: startLoading and onInitBind run
 * synchronously before sending, and finishLoading runs first on either outcome. After that come
 * onSuccess or a user-facing error message, and then onRequestSucceed, or onFail on a transport
 * failure. Errors are shown to the user here rather than passed to the callback.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Response;

public class LectureBinder {

    public interface BindCallback {

        void startLoading();

        void onInitBind();

        void finishLoading();

        void onSuccess(Response<JsonResponse> response);

        void onRequestSucceed();

        void onFail();

    }

    public static void doBind(Lecture lecture, Person personAccount, final ToolbarActivity activity, final BindCallback callback) {

        callback.startLoading();

        callback.onInitBind();

        LectureService.Calls calls = LectureService.getCalls(activity);
        Call<JsonResponse> bindCall;

        // getApproved must be non-null; any value other than "1", including "0", sends a bind.
        if (lecture.getApproved().equals("1")) {
            bindCall = calls.dismiss(personAccount.getTokenID(), lecture.getActivityID());
        } else {
            bindCall = calls.bind(personAccount.getTokenID(), lecture.getActivityID());
        }

        bindCall.enqueue(new retrofit2.Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                callback.finishLoading();

                // Only status 200 counts as success; another 2xx such as 204 falls into the error
                // branch.
                if (response.isSuccessful() && response.code() == 200) {
                    callback.onSuccess(response);
                } else if (response.code() == 403) {
                    ToastHelper.make(activity.getString(R.string.not_enrolled_at_this_event), activity.getApplicationContext());
                } else {
                    try {
                        // Reads error.message from the JSON error body; any failure along this
                        // chain, such as no body, a body that is not JSON or a missing key, is
                        // caught below and the HTTP status message is shown instead.
                        String errorMessage = new JsonParser().parse(response.errorBody().string()).getAsJsonObject().get("error").getAsJsonObject().get("message").getAsString();

                        if (response.code() == 403) {
                            ToastHelper.make(activity.getString(R.string.not_enrolled_at_this_event), activity.getApplicationContext());
                        } else {
                            // A snackbar is preferred when the activity exposes a coordinator
                            // layout; otherwise a toast is shown.
                            if (activity.coordinatorLayout != null) {
                                SnackbarHelper.error(activity.coordinatorLayout, errorMessage);
                            } else {
                                ToastHelper.make(errorMessage, activity.getApplicationContext());
                            }
                        }
                    } catch (Exception e) {
                        if (activity.coordinatorLayout != null) {
                            SnackbarHelper.error(activity.coordinatorLayout, response.message());
                        } else {
                            ToastHelper.make(response.message(), activity.getApplicationContext());
                        }
                    }
                }

                // Runs after every HTTP response, whatever its status, so it does not by itself
                // mean the bind worked.
                callback.onRequestSucceed();
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                callback.finishLoading();

                // Transport failures end here, and only onFail is called, not onRequestSucceed.
                ToastHelper.make(R.string.snackbar_text_network_error, activity.getApplicationContext());

                callback.onFail();
            }
        });
    }
}
