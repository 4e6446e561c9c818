package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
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
 * Runs the RESTful calls about activities (lectures): the schedule of an event, the sponsors and
 * the people of one activity, and a person's enrolment in it; and about the meetings beside them: a
 * person's meetings at an event, and a request for a free slot. Results are posted on the EventBus.
 *
 * @see Lecture
 */
public class LectureService {

    private Calls calls;
    private EventBus bus;
    private Context context;

    private Lecture lecture;

    public LectureService(EventBus bus, Context context) {
        this.bus = bus;
        this.context = context;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        // The registered Lecture stores the schedule when a LectureMeetingListSaveEvent is posted.
        // It is registered once, here, so each save runs once.
        lecture = new Lecture();
        this.bus.register(lecture);
    }

    /**
     * For callers that run a call themselves (LectureBinder binds and dismisses with it).
     */
    public static Calls getCalls(Context context) {
        return NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * Loads the event's schedule (lectures and meetings). When the request asks for it to be saved
     * (the preloads), the answer goes straight to the registered Lecture as a
     * LectureMeetingListSaveEvent; otherwise it is posted as LectureMeetingListEvent and the
     * caller decides.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectureList(final LoadLectureListEvent ev) {
        // The schedule can be shown signed out; without a user no tokenID is sent.
        String tokenID = null;
        if (ev.user != null) {
            tokenID = ev.user.getTokenID();
        }
        calls.find(tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (ev.save) {
                    // Only a reply with a body is handed on; there is nothing to save otherwise.
                    if (response.body() != null) {
                        bus.post(new LectureMeetingListSaveEvent(response, ev.setupPushNotifications, ev.user, ev.event, context));
                    }
                } else {
                    bus.post(new LectureMeetingListEvent(response));
                }
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new LectureErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        Integer eventID = null;
        if (ev.event != null) {
            eventID = ev.event.getEventID();
        }
        calls.findSponsors(ev.user.getTokenID(), eventID, ev.lecture.getActivityID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorListLoadedEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Nothing is posted: the lecture keeps showing the sponsors it has.
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadActivityPersonFind(final LoadActivityPersonFindEvent ev) {
        calls.findPeople(ev.tokenID, ev.activityID, ev.selection, ev.queryKey, ev.query, ev.limit, ev.offset)
             .enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new GotActivityPersonFindEvent(response));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new LoadActivityPersonFindEventError());
            }
        });
    }

    /**
     * Asks whether the person is enrolled in the activity. A 200 without a person means not
     * enrolled.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityPersonGet(final ActivityPersonGet ev) {
        calls.getPerson(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.person.getPersonID())
             .enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new GotPersonActivity(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonActivityGetError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadMeetingList(final LoadMeetingListEvent ev) {
        calls.findMeetings(ev.user.getTokenID(), ev.event.getEventID(), ev.personID).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new MeetingListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new MeetingErrorEvent());
            }
        });
    }

    /**
     * Posts MeetingRequestedEvent for any HTTP status (409: the slot is taken); MeetingErrorEvent when
     * the server could not be reached.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestMeeting(final RequestMeetingEvent ev) {
        calls.requestMeeting(ev.user.getTokenID(), ev.meetingID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new MeetingRequestedEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new MeetingErrorEvent());
            }
        });
    }

    public interface Calls {

        /**
         * The meetings at the event that the person holds or is a guest in, each with its guests.
         */
        @GET("?action=meeting.find")
        Call<List<JsonResponse>> findMeetings(@Query("tokenID") String tokenID,
                                              @Query("eventID") Integer eventID,
                                              @Query("personID") Integer personID);

        /**
         * Returns the meeting with the user as its guest; 409 when the slot is taken.
         */
        @GET("?action=meeting.request")
        Call<JsonResponse> requestMeeting(@Query("tokenID") String tokenID,
                                          @Query("meetingID") int meetingID);

        /**
         * The event's lectures (entries with activityID) and the user's meetings (entries with
         * meetingID) in one list.
         */
        @GET("?action=activity.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);

        /**
         * Returns the activity as it is after the bind.
         */
        @GET("?action=activity.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID,
                                @Query("activityID") int activityID);

        @GET("?action=activity.person.dismiss")
        Call<JsonResponse> dismiss(@Query("tokenID") String tokenID,
                                   @Query("activityID") int activityID);

        /**
         * One entry per sponsor category: index, category and its sponsors.
         */
        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> findSponsors(@Query("tokenID") String tokenID,
                                              @Query("eventID") Integer eventID,
                                              @Query("activityID") Integer activityID);

        @GET("?action=activity.person.find")
        Call<List<Person>> findPeople(@Query("tokenID") String tokenID,
                                      @Query("activityID") Integer activityID,
                                      @Query("selection") String selection,
                                      @Query("queryKey") String queryKey,
                                      @Query("query") String query,
                                      @Query("limit") Integer limit,
                                      @Query("offset") Integer offset);

        @GET("?action=activity.person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID,
                               @Query("activityID") Integer activityID,
                               @Query("personID") Integer personID);
    }

    public static class LoadLectureListEvent {
        public final Person user;
        public final Event event;
        public final boolean setupPushNotifications;
        /**
         * True when the service itself hands the answer to the registered Lecture to be saved.
         */
        public final boolean save;

        /**
         * A preload: the schedule is saved as soon as it arrives.
         */
        public LoadLectureListEvent(Person user, Event event, boolean setupPushNotifications) {
            this(user, event, setupPushNotifications, true);
        }

        public LoadLectureListEvent(Person user, Event event, boolean setupPushNotifications, boolean save) {
            this.user = user;
            this.event = event;
            this.setupPushNotifications = setupPushNotifications;
            this.save = save;
        }
    }

    public static class LoadMeetingListEvent {
        public final Person user;
        public final Event event;
        public final int personID;

        public LoadMeetingListEvent(Person user, Event event, int personID) {
            this.user = user;
            this.event = event;
            this.personID = personID;
        }
    }

    public static class MeetingListEvent {
        public final Response<List<JsonResponse>> response;

        public MeetingListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class RequestMeetingEvent {
        public final Person user;
        public final int meetingID;

        public RequestMeetingEvent(Person user, int meetingID) {
            this.user = user;
            this.meetingID = meetingID;
        }
    }

    public static class MeetingRequestedEvent {
        public final Response<JsonResponse> response;

        public MeetingRequestedEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class MeetingErrorEvent {}

    public static class LectureMeetingListEvent {
        public final Response<List<JsonResponse>> response;

        public LectureMeetingListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LectureMeetingListSaveEvent {
        public final Response<List<JsonResponse>> response;
        public final boolean setupPushNotifications;
        public final Person user;
        public final Event event;
        public final Context context;

        public LectureMeetingListSaveEvent(Response<List<JsonResponse>> response, boolean setupPushNotifications,
                                           Person user, Event event, Context context) {
            this.response = response;
            this.setupPushNotifications = setupPushNotifications;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LectureMeetingListSavedEvent {}

    public static class LectureErrorEvent {}

    public static class LoadSponsorListEvent {
        public final Person user;
        public final Lecture lecture;
        public final Event event;

        public LoadSponsorListEvent(Person user, Lecture lecture, Event event) {
            this.user = user;
            this.lecture = lecture;
            this.event = event;
        }
    }

    public static class SponsorListLoadedEvent {
        /**
         * Spelled as its subscriber reads it.
         */
        public final Response<List<JsonResponse>> reponse;

        public SponsorListLoadedEvent(Response<List<JsonResponse>> reponse) {
            this.reponse = reponse;
        }
    }

    public static class LoadActivityPersonFindEvent {
        public final String tokenID;
        public final int activityID;
        public final String selection;
        public final String queryKey;
        public final String query;
        public final int limit;
        public final int offset;

        public LoadActivityPersonFindEvent(String tokenID, int activityID, String selection, String queryKey,
                                           String query, int limit, int offset) {
            this.tokenID = tokenID;
            this.activityID = activityID;
            this.selection = selection;
            this.queryKey = queryKey;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotActivityPersonFindEvent {
        public final Response<List<Person>> response;

        public GotActivityPersonFindEvent(Response<List<Person>> response) {
            this.response = response;
        }
    }

    public static class LoadActivityPersonFindEventError {}

    public static class ActivityPersonGet {
        public final Person user;
        public final Lecture lecture;
        public final Person person;

        public ActivityPersonGet(Person user, Lecture lecture, Person person) {
            this.user = user;
            this.lecture = lecture;
            this.person = person;
        }
    }

    public static class GotPersonActivity {
        public final Response<Person> response;

        public GotPersonActivity(Response<Person> response) {
            this.response = response;
        }
    }

    public static class PersonActivityGetError {}
}
