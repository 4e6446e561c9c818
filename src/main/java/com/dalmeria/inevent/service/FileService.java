package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Uploads a file (a picture taken or picked by the user) and posts back the server's answer, whose
 * "url" is where the file can now be found.
 */
public class FileService {

    private Calls calls;
    private EventBus bus;

    public FileService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFile(final UploadFileEvent ev) {
        String type = URLConnection.guessContentTypeFromName(ev.file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", ev.file.getName(),
                RequestBody.create(MediaType.parse(type), ev.file));

        calls.upload(ev.tokenID, part).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // The body is null on an error code, which the subscribers treat as a failed upload.
                bus.post(new FileUploadedEvent(response.body()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new FileUploadedEvent(null));
            }
        });
    }

    public interface Calls {

        @Multipart
        @POST("?action=file.upload")
        Call<JsonResponse> upload(@Query("tokenID") String tokenID,
                                  @Part MultipartBody.Part file);
    }

    public static class UploadFileEvent {
        public final String tokenID;
        public final File file;
        public final Context context;

        public UploadFileEvent(String tokenID, File file, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.context = context;
        }
    }

    /**
     * response is the uploaded file's entry (self.url), or null when the upload failed.
     */
    public static class FileUploadedEvent {
        public final JsonResponse response;

        public FileUploadedEvent(JsonResponse response) {
            this.response = response;
        }
    }
}
