/*
 * Bridges event-related requests posted on an EventBus to Retrofit calls against the backend, and
 * posts each outcome back on the bus. Each request type has one ASYNC handler that reads the
 * needed IDs and token from the request, enqueues a call from Calls, and posts a result object
 * wrapping the Retrofit Response. Most failures post EventErrorEvent with the Throwable, while the
 * placeholder and list lookups post their usual result with a null response. The handlers for a
 * single event, the event list, badges and the event tool also post InEvent.UnauthorizedEvent
 * before the result when the status is 401. The constructor creates one Event, Badge, Tag,
 * EventTool and Placeholder and registers them on the same bus. It does not register the service
 * itself, so its handlers fire only after the caller does.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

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

/**
 * Este serviço realiza as chamadas RESTful relacionadas a eventos e publica os resultados no EventBus.
 *
 * @see Event
 */
public class EventService {

    /**
     * Public, so code outside this class can issue these Retrofit calls directly without going
     * through the bus.
     */
    public Calls calls;

    private EventBus bus;

    /**
     * These hold the objects created and registered in the constructor; no method in this class
     * reads them after that.
     */
    private Event event;
    private Badge badge;
    private Tag tag;
    private EventTool eventTool;
    private Placeholder placeholder;

    public EventService(EventBus bus, Context context) {
        this.bus = bus;
        // Built once from the Retrofit instance NetworkHelper returns for this context, so every
        // relative "?action=..." path below resolves against that instance's base URL.
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        event = new Event();
        badge = new Badge();
        tag = new Tag();
        eventTool = new EventTool();
        placeholder = new Placeholder();

        // Registering these lets the @Subscribe methods they declare receive events posted on this
        // bus, such as the result events below. EventBus refuses to register a class without any
        // @Subscribe method.
        this.bus.register(event);
        this.bus.register(badge);
        this.bus.register(tag);
        this.bus.register(eventTool);
        this.bus.register(placeholder);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(final LoadEvent ev) {
        // A null user is allowed here: tokenID stays null, and Retrofit leaves a null @Query out
        // of the URL, so the event is requested without a token. ev.event, by contrast, must be
        // non-null.
        String tokenID = null;
        if (ev.user != null) {
            tokenID = ev.user.getTokenID();
        }
        calls.get(tokenID, ev.event.getEventID()).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {

                // Retrofit delivers any HTTP status to onResponse, so a 401 arrives here.
                // UnauthorizedEvent is posted first and EventLoaded still follows, carrying a
                // response whose body() is null.
                if(response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventLoaded(response));
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                // No HTTP response was received, for example on an I/O error; the Throwable is
                // handed on so listeners can tell what went wrong.
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvents(final LoadEventsEvent event) {
        String tokenID = null;
        String dateBegin = null;
        String dateEnd = null;
        if (event.user != null) {
            tokenID = event.user.getTokenID();
        }
        // The Long bounds travel as decimal strings: a dateBegin of 1000L becomes "1000". A null
        // bound stays null, so it is omitted from the query, as are a null name, limit or offset.
        if (event.dateBegin != null) {
            dateBegin = String.valueOf(event.dateBegin);
        }
        if (event.dateEnd != null) {
            dateEnd = String.valueOf(event.dateEnd);
        }


        // companyID comes from Constants and the URL already fixes selection=best-fit, so only the
        // caller's filters vary between requests.
        calls.find(Constants.COMPANY_ID, tokenID, event.name, dateBegin, dateEnd, event.limit, event.offset).enqueue(new Callback<List<Event>>() {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {

                if(response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadges(final LoadBadgesEvent ev) {
        // Unlike onLoadEvent, this dereferences ev.user without a check, so the request needs a
        // non-null user. The same holds for the tag, enrollment, printer and printed-label
        // handlers.
        calls.findBadges(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Badge>>() {
            @Override
            public void onResponse(Call<List<Badge>> call, Response<List<Badge>> response) {

                if(response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new BadgeListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Badge>> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventTool(final LoadEventTool ev) {
        // getTool sends only the event ID and no token. The request's Context is not sent; it is
        // passed into EventToolSaveEvent, so the result's handler receives the caller's Context.
        calls.getTool(ev.event.getEventID()).enqueue(new Callback<EventTool>() {
            @Override
            public void onResponse(Call<EventTool> call, Response<EventTool> response) {

                if(response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventToolSaveEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<EventTool> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTags(final LoadTagsEvent ev) {
        calls.getTags(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Tag>>() {
            @Override
            public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
                // There is no 401 check here: a 401 becomes a TagListEvent whose response is not
                // successful, and no UnauthorizedEvent is posted. The context is null when the
                // request was built with the two-argument constructor.
                bus.post(new TagListEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<List<Tag>> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollPerson(final EnrollPersonEvent ev) {
        // The access code goes in the form body, and the token and event ID in the query string.
        // Every HTTP status produces PersonEnrolledEvent, so listeners must check
        // response.isSuccessful() before reading body().
        calls.enroll(ev.user.getTokenID(), ev.event.getEventID(), ev.accessCode).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEnrolledEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollFormPerson(final EnrollFormPersonEvent ev){
        // This registration sends no token: the event ID goes in the query and the person's
        // details, password included, go as form fields. All arguments but the first are Strings,
        // so a swap in this order still compiles; the order must match enrollForm's parameter
        // list.
        calls.enrollForm(ev.event.getEventID(), ev.firstName, ev.lastName, ev.username, ev.email, ev.password, ev.role, ev.company, ev.email, ev.feedbackContent).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEnrolledEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPrinter(final LoadEventPrinter ev) {
        // As with tags, any status including 401 is posted as EventPrinterLoaded with no
        // UnauthorizedEvent; the caller must check the response.
        calls.getPrinter(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<EventPrinter>() {
            @Override
            public void onResponse(Call<EventPrinter> call, Response<EventPrinter> response) {
                bus.post(new EventPrinterLoaded(response));
            }

            @Override
            public void onFailure(Call<EventPrinter> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPrintedLabels(final LoadPrintedLabels ev) {
        // The printed-label result is posted as EventPrintedLabelsLoaded for any HTTP status, 401
        // included, without an UnauthorizedEvent.
        calls.getPrintedLabels(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new EventPrintedLabelsLoaded(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindPlaceholders(final FindPlaceholdersEvent ev) {
        // Takes a raw token and event ID instead of a Person and Event, so a null tokenID is
        // simply left out of the query rather than causing a dereference.
        calls.findPlaceholders(ev.tokenID, ev.eventID).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                bus.post(new PlaceholdersLoadedEvent(ev.context, response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // A failure is reported through the same event with a null response, so listeners
                // must null-check response before reading it. The Throwable is not passed on.
                bus.post(new PlaceholdersLoadedEvent(ev.context, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLists(final LoadLists ev) {
        // ev.event must be non-null because its ID is read here, while a null ev.tokenID just
        // drops the token from the query.
        calls.findLists(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                bus.post(new ListsEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // As with placeholders, a failure posts ListsEvent with a null response rather
                // than EventErrorEvent.
                bus.post(new ListsEvent(null));
            }
        });
    }

    /**
     * This interface describes the Retrofit calls.
     */
    public interface Calls {

        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID,
                        @Query("eventID") Integer eventID);

        @GET("?action=company.event.find&selection=best-fit")
        Call<List<Event>> find(@Query("companyID") Integer companyID,
                               @Query("tokenID") String tokenID,
                               @Query("name") String name,
                               @Query("dateBegin") String dateBegin,
                               @Query("dateEnd") String dateEnd,
                               @Query("limit") Integer limit,
                               @Query("offset") Integer offset);

        @GET("?action=person.badge.find")
        Call<List<Badge>> findBadges(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID);

        /**
         * No tokenID parameter exists on this call, so the tool is fetched by event ID alone.
         */
        @GET("?action=event.tool.get")
        Call<EventTool> getTool(@Query("eventID") Integer eventID);

        @GET("?action=tag.find&selection=all")
        Call<List<Tag>> getTags(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @FormUrlEncoded
        @POST("?action=event.person.bind")
        Call<Person> enroll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Field("accessCode") String accessCode);

        @FormUrlEncoded
        @POST("?action=form.respondRegistration")
        Call<Person> enrollForm(@Query("eventID") Integer eventID, @Field("firstName") String firstName, @Field("lastName") String lastName, @Field("username") String username, @Field("email") String email, @Field("password") String password, @Field("role") String role, @Field("company") String company, @Field("invite") String invite, @Field("feedbackContent") String feedbackContent);

        @GET("?action=event.printer.get")
        Call<EventPrinter> getPrinter(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.person.printed")
        Call<JsonResponse> getPrintedLabels(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> findPlaceholders(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=list.find")
        Call<List<JsonResponse>> findLists(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    public static class LoadEvent {
        /**
         * Both fields may be null at construction, but onLoadEvent reads event.getEventID()
         * unconditionally, so only user may actually be left null.
         */
        public Person user = null;
        public Event event = null;

        public LoadEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }


    public static class LoadEventsEvent {
        public Person user = null;
        public String name = null;
        public Long dateBegin = null;
        public Long dateEnd = null;
        public Integer limit = null;
        public Integer offset = null;


        /**
         * Leaves the dates, limit and offset null, so onLoadEvents sends only the name and, if a
         * user is given, the token.
         */
        public LoadEventsEvent(Person user, String name) {
            this.user = user;
            this.name = name;
            this.dateBegin = null;
            this.dateEnd = null;
            this.limit = null;
            this.offset = null;
        }

        /**
         * Each Long or Integer may be null to leave that filter out. The two date bounds are sent
         * as their decimal string form, not as formatted dates.
         */
        public LoadEventsEvent(Person user, String name, Long dateBegin, Long dateEnd, Integer limit, Integer offset) {
            this.user = user;
            this.name = name;
            this.dateBegin = dateBegin;
            this.dateEnd = dateEnd;
            this.limit = limit;
            this.offset = offset;
        }
    }


    public static class LoadBadgesEvent {
        public Person user = null;
        public Event event;

        public LoadBadgesEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class LoadEventTool {
        public Event event = null;
        /**
         * The context is not sent to the server; it is only carried over to EventToolSaveEvent.
         */
        public Context context = null;

        public LoadEventTool(Event event, Context context) {
            this.event = event;
            this.context = context;
        }
    }

    public static class LoadTagsEvent {
        public Person user = null;
        public Event event = null;
        public Context context = null;

        /**
         * Leaves context null, so the resulting TagListEvent also has a null context.
         */
        public LoadTagsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }

        public LoadTagsEvent(Person user, Event event, Context context) {
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LoadEventPrinter {
        public Person user = null;
        public Event event = null;

        public LoadEventPrinter(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Carries plain IDs and a Context. The Context is returned unchanged in
     * PlaceholdersLoadedEvent, on success and failure alike.
     */
    public static class FindPlaceholdersEvent {
        public Context context = null;
        public String tokenID = null;
        public Integer eventID = null;

        public FindPlaceholdersEvent(Context context, String tokenID, Integer eventID) {
            this.context = context;
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    public static class PlaceholdersLoadedEvent {
        public Context context = null;
        /**
         * Null when the call failed without an HTTP response; otherwise it holds any status, so
         * check isSuccessful() as well.
         */
        public Response<List<JsonResponse>> response = null;

        public PlaceholdersLoadedEvent(Context context, Response<List<JsonResponse>> response) {
            this.context = context;
            this.response = response;
        }
    }

    public static class LoadPrintedLabels {
        public Person user = null;
        public Event event = null;

        public LoadPrintedLabels(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class LoadLists {
        /**
         * The token is taken as a String rather than from a Person, so the caller supplies it
         * directly.
         */
        public String tokenID = null;
        public Event event = null;

        public LoadLists(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    public static class EnrollPersonEvent {
        public Person user = null;
        public Event event = null;
        public String accessCode = null;

        public EnrollPersonEvent(Person user, Event event, String accessCode) {
            this.user = user;
            this.event = event;
            this.accessCode = accessCode;
        }
    }

    /**
     * There is no token field: the form registration request is sent without one.
     */
    public static class EnrollFormPersonEvent {
        public Event event = null;
        public String firstName = null;
        public String lastName = null;
        public String username = null;
        public String email = null;
        public String password = null;
        public String role = null;
        public String company = null;
        public String feedbackContent = null;

        public EnrollFormPersonEvent(Event event, String firstName, String lastName, String username,
                                     String email, String password, String role, String company,
                                     String feedbackContent) {
            this.event = event;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.email = email;
            this.password = password;
            this.role = role;
            this.company = company;
            this.feedbackContent = feedbackContent;
        }
    }

    public static class EventListEvent {
        public Response<List<Event>> response = null;

        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    /**
     * Pairs an event list response with a Context, in the same way EventToolSaveEvent pairs a tool
     * response with one.
     */
    public static class EventListSaveEvent {
        public Response<List<Event>> response = null;
        public Context context = null;

        public EventListSaveEvent(Response<List<Event>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class BadgeListEvent {
        public Response<List<Badge>> response = null;

        public BadgeListEvent(Response<List<Badge>> response) {
            this.response = response;
        }
    }

    public static class BadgeListSaveEvent {
        public Response<List<Badge>> response = null;
        public Context context = null;

        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class TagListEvent {
        public Response<List<Tag>> response = null;
        public Context context = null;

        /**
         * Leaves context null. onLoadTags always uses the two-argument form and passes the
         * request's context, which may itself be null.
         */
        public TagListEvent(Response<List<Tag>> response) {
            this.response = response;
        }

        public TagListEvent(Response<List<Tag>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }


    public static class EventLoaded {
        public Response<Event> response = null;

        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    public static class EventToolSaveEvent {
        public Response<EventTool> response = null;
        public Context context = null;

        public EventToolSaveEvent(Response<EventTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class PersonEnrolledEvent {
        public Response<Person> response = null;

        public PersonEnrolledEvent(Response<Person> response) {
            this.response = response;
        }
    }

    public static class EventErrorEvent {
        /**
         * Holds the Throwable that Retrofit's onFailure received, such as an I/O or conversion
         * error; the handlers here never pass null.
         */
        public Throwable throwable = null;

        public EventErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    public static class EventPrinterLoaded {
        public Response<EventPrinter> response = null;

        public EventPrinterLoaded(Response<EventPrinter> response) {
            this.response = response;
        }
    }

    public static class EventPrintedLabelsLoaded {
        public Response<JsonResponse> response = null;

        public EventPrintedLabelsLoaded(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class ListsEvent {
        /**
         * Null when the list lookup failed without an HTTP response; otherwise it may hold any
         * HTTP status.
         */
        public Response<List<JsonResponse>> response = null;

        public ListsEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

}
