package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Runs the RESTful calls about the company: its record, its Tool (the feature flags and tabs of
 * the company, or of one of its events) and its placeholders. Results are posted on the EventBus.
 *
 * @see Tool
 */
public class CompanyService {

    private Calls calls;
    private EventBus bus;

    private Tool tool;

    public CompanyService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        // The registered Tool stores each ToolSaveEvent and then posts ToolLoadedEvent.
        tool = new Tool();
        this.bus.register(tool);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadCompany(final LoadCompanyEvent ev) {
        calls.get(ev.companyID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new LoadToolResponse(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CompanyErrorEvent());
            }
        });
    }

    /**
     * The company's Tool, or the event's when the request names one. A reply without a tool ends
     * in CompanyErrorEvent as well, so whoever waits for ToolLoadedEvent is not left waiting.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTool(final LoadToolEvent ev) {
        calls.getTool(Constants.COMPANY_ID, ev.eventID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new ToolSaveEvent(response, ev.context));

                if (response.body() == null) {
                    bus.post(new CompanyErrorEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CompanyErrorEvent());
            }
        });
    }

    /**
     * The companies to choose from, for the company selector.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadCompanies(final LoadCompaniesEvent ev) {
        calls.find().enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                bus.post(new CompanyListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new CompanyErrorEvent());
            }
        });
    }

    /**
     * The company's placeholders are kept as the app's placeholders until an event's replace them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPlaceholder(final LoadPlaceholderEvent ev) {
        calls.findPlaceholders(ev.companyID).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (ev.context != null && response.body() != null) {
                    GlobalContents.setPlaceholder(new Placeholder(response.body()), ev.context);
                }
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // The stored placeholders stay as they are.
            }
        });
    }

    public interface Calls {

        /**
         * The company record; callers read shortName and agreement.
         */
        @GET("?action=company.get")
        Call<JsonResponse> get(@Query("companyID") Integer companyID);

        /**
         * Without an eventID the company's own Tool. Sent without a token.
         */
        @GET("?action=company.tool.get")
        Call<JsonResponse> getTool(@Query("companyID") Integer companyID,
                                   @Query("eventID") Integer eventID);

        /**
         * Every company; callers read companyID and name.
         */
        @GET("?action=company.find")
        Call<List<JsonResponse>> find();

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> findPlaceholders(@Query("companyID") Integer companyID);
    }

    public static class LoadCompanyEvent {
        public final int companyID;
        public final Context context;

        public LoadCompanyEvent(int companyID, Context context) {
            this.companyID = companyID;
            this.context = context;
        }
    }

    /**
     * The answer to LoadCompanyEvent: the company record.
     */
    public static class LoadToolResponse {
        public final Response<JsonResponse> response;

        public LoadToolResponse(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class LoadToolEvent {
        public final Context context;
        /**
         * Null asks for the company's Tool.
         */
        public final Integer eventID;

        public LoadToolEvent(Context context) {
            this(context, null);
        }

        public LoadToolEvent(Context context, Integer eventID) {
            this.context = context;
            this.eventID = eventID;
        }
    }

    public static class ToolSaveEvent {
        public final Response<JsonResponse> response;
        public final Context context;

        public ToolSaveEvent(Response<JsonResponse> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class ToolLoadedEvent {}

    public static class CompanyErrorEvent {}

    public static class LoadCompaniesEvent {}

    public static class CompanyListEvent {
        public final Response<List<JsonResponse>> response;

        public CompanyListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LoadPlaceholderEvent {
        public final Context context;
        public final int companyID;

        public LoadPlaceholderEvent(Context context, int companyID) {
            this.context = context;
            this.companyID = companyID;
        }
    }
}
