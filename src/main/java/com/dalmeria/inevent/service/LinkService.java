package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.LinkItem;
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
 * Loads the company's links shown in the menu. The events for keeping them in the local database
 * (LinkListSaveBDEvent, LinkListLoadFromBDEvent, LinkListFromBDEvent) are handled by the menu.
 *
 * @see LinkItem
 */
public class LinkService {

    private Calls calls;
    private EventBus bus;

    public LinkService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkList(final LinkListEvent ev) {
        calls.find(ev.companyID).enqueue(new Callback<List<LinkItem>>() {
            @Override
            public void onResponse(Call<List<LinkItem>> call, Response<List<LinkItem>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status; a null body makes the menu use the stored links.
                bus.post(new LinkListResultEvent(response));
            }

            @Override
            public void onFailure(Call<List<LinkItem>> call, Throwable t) {
                // Without an answer the stored links are shown, as for an answer without a body.
                bus.post(new LinkListLoadFromBDEvent());
            }
        });
    }

    public interface Calls {

        @GET("?action=link.find")
        Call<List<LinkItem>> find(@Query("companyID") Integer companyID);
    }

    public static class LinkListEvent {
        public final int companyID;

        public LinkListEvent(int companyID) {
            this.companyID = companyID;
        }
    }

    public static class LinkListResultEvent {
        public final Response<List<LinkItem>> response;

        public LinkListResultEvent(Response<List<LinkItem>> response) {
            this.response = response;
        }
    }

    public static class LinkListSaveBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListSaveBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    public static class LinkListLoadFromBDEvent {}

    public static class LinkListFromBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListFromBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }
}
