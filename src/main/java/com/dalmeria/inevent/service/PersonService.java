/*
 * Bridges EventBus request events to a Retrofit HTTP API for people, event attendees, devices and
 * feedback, and turns each HTTP outcome into a result event on the same bus. Every handler runs on
 * an EventBus background thread, builds at most one call through the Calls interface and enqueues
 * it. In the callback most handlers post shared 401 and 403 status events first, then a
 * handler-specific result event or PersonErrorEvent. The nested static classes are the request and
 * result payloads; four of them extend OfflineRequest and report success or failure together with
 * their JSON form so a pending request can be tracked. Very large attendee lists take a streaming
 * path that parses the body incrementally and writes people to the local ORMLite database in
 * batches, posting progress as it goes.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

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
import retrofit2.http.Streaming;

public class PersonService
{
   /**
    * Retrofit proxy used by every handler except the streamed pre-cache download, which uses
    * callsAsync; both implement the same Calls interface but come from different Retrofit
    * instances built by NetworkHelper.
    */
   private Calls     calls      = null;
   private Calls     callsAsync = null;
   /**
    * A fresh Person that the constructor registers on the bus so it receives events itself; no
    * handler here reads this field, and the loop variable in the batch writer shadows its name.
    */
   private Person    person     = null;
   private EventBus  bus        = null;

   public PersonService(EventBus bus, Context context)
   {
      this.bus        = bus;
      this.calls      = NetworkHelper.getRetrofit(context).create(Calls.class);
      this.callsAsync = NetworkHelper.getRetrofitAsync(context).create(Calls.class);
      this.person     = new Person();
      this.bus.register(person);
   }

   /**
    * Sends a print record for one attendee. Any HTTP response, even 401 or 403, counts as
    * delivered and posts OnRequestSuccessEvent with the event's iterator and pending-request
    * target. Only a transport failure posts OnRequestFailedEvent, which carries the toJson form
    * and the class name, the inputs fromJson needs to rebuild the request.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPrintLog(PrintLogEvent ev)
   {
      calls.printLog(ev.tokenID, ev.eventID, ev.personID, ev.date).enqueue(new Callback<JsonResponse>()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            // These status events are posted in addition to the success event below, not instead
            // of it.
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
         }
      });
   }

   /**
    * Registers a new account under the fixed Constants.COMPANY_ID; name, username and password
    * travel in the form body, not the URL. The raw Response is posted whatever its status and no
    * 401/403 events are sent, so subscribers must check the code themselves.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPersonCreate(PersonCreateEvent ev)
   {
      calls.create(Constants.COMPANY_ID, ev.name, ev.username, ev.password).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            bus.post(new PersonCreatedEvent(response));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Loads approved attendees of ev.event. A limit below 500000 uses an ordinary paged call that
    * deserialises the whole list; 500000 or more switches to a streamed download that goes into
    * the database instead of being returned. ev.limit is unboxed for the comparison, so it must
    * not be null. Example: limit 50 with offset 100 asks for the third page of 50 and ends in one
    * PeopleListEvent.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onLoadPeopleList(LoadPeopleListEvent ev)
   {
      if (ev.limit < 500000)
      {
         calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>> ()
         {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response)
            {
               // The PeopleListEvent below is posted for every HTTP response, so a 401 or 403
               // produces both the status event and a list event; Retrofit leaves the body null
               // for non-2xx statuses.
               if (response.code() == 401)
               {
                  bus.post(new InEvent.UnauthorizedEvent());
               }

               if (response.code() == 403)
               {
                  bus.post(new InEvent.InEventerNotEnrolled());
               }

               // ev.event, ev.user and ev.source are copied through unchanged, which is how a
               // subscriber ties this list back to its request.
               bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t)
            {
               t.printStackTrace();
               bus.post(new PersonErrorEvent(t));
            }
         });

         return;
      }

      // Large lists are streamed and stored in the local database in batches
      callsAsync.findPreCache(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<ResponseBody>()
      {
         @Override
         public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
         {
            // Parsing needs a body, and Retrofit supplies one only for successful statuses.
            if (response.body() != null)
            {
               // Buffer of parsed people waiting to be written. The parse loop fills it and
               // storePeople empties it, and both run on this callback's thread because
               // callBatchTasks executes the callable synchronously.
               List<Person> peopleList = new ArrayList<Person>();
               // Character stream over the response; with @Streaming the payload is read from the
               // connection as parsing advances instead of being loaded whole.
               Reader file = response.body().charStream();
               Dao<Person, Integer> personDao = null;

               try
               {
                  // ev.context is set only by the seven-argument LoadPeopleListEvent constructor,
                  // so this path needs that constructor. If the DAO cannot be obtained, the body
                  // is closed at once and PreCacheFailed is posted before any parsing starts.
                  personDao = ContentHelper.getDbHelper(ev.context).getPersonDao();
               }
               catch (SQLException e)
               {
                  e.printStackTrace();
                  response.body().close();
                  bus.post(new PreCacheFailed());
                  return;
               }

               // Copied into a final local so the anonymous Callable below can capture the DAO.
               final Dao<Person, Integer> finalPersonDao = personDao;

               // Writes the buffer with createOrUpdate, so a person already stored under the same
               // id is overwritten rather than duplicated. It snapshots and clears peopleList
               // before writing, so the parse loop resumes with an empty buffer after each batch.
               Callable<Void> storePeople = new Callable<Void>()
               {
                  @Override
                  public Void call() throws Exception
                  {
                     List<Person> saveList = new ArrayList<Person>(peopleList);
                     peopleList.clear();

                     for (Person person : saveList)
                     {
                        finalPersonDao.createOrUpdate(person);
                     }

                     saveList.clear();

                     return null;
                  }
               };

               // JsonReader pulls one array element at a time and JsonParser turns each into a
               // JsonObject tree, so memory holds one element plus the pending batch, not the
               // whole response.
               JsonReader reader = new JsonReader(file);
               JsonParser parser = new JsonParser();

               try
               {
                  // The body must be a JSON array; anything else throws here and ends in
                  // PreCacheFailed through the outer catch.
                  reader.beginArray();

                  // The first array element carries the total count
                  JsonObject header = parser.parse(reader).getAsJsonObject();
                  // count is the server's total and feeds only progress and PreCacheFinished; the
                  // loop stops when the array ends, whatever count says. A missing count field
                  // throws and fails the whole pre-cache.
                  int count = header.get("count").getAsInt();
                  int counter = 0;

                  while (reader.hasNext())
                  {
                     // Each later element must be an object. One that is not throws and aborts the
                     // download, while batches already written stay in the database.
                     JsonObject json = parser.parse(reader).getAsJsonObject();
                     peopleList.add(new Person(json));

                     ++counter;

                     // Progress after every 100 parsed people. Example: 3200 people give events at
                     // counters 100, 200 and so on up to 3200, 32 in all, each with total set to
                     // count. The event carries the live reader, which is closed when this
                     // callback finishes.
                     if (counter % 100 == 0) bus.post(new StreamPreCache(counter, count, reader, false));

                     // Flushes once the buffer passes 1500. Example with 3200 people: 1501 people
                     // are written at counter 1501, another 1501 at counter 3002, and the
                     // remaining 198 after the loop.
                     if (peopleList.size() > 1500)
                     {
                        try
                        {
                           finalPersonDao.callBatchTasks(storePeople);
                        }
                        catch (Exception e)
                        {
                           // Rethrown so the outer catch posts PreCacheFailed while the finally
                           // block still closes the body.
                           e.printStackTrace();
                           throw e;
                        }
                     }
                  }

                  // Writes the tail left after the last full batch; skipped when the array ended
                  // exactly at a flush or held only the header.
                  if (peopleList.size() > 0)
                  {
                     try
                     {
                        finalPersonDao.callBatchTasks(storePeople);
                     }
                     catch (Exception e)
                     {
                        e.printStackTrace();
                        throw e;
                     }
                  }

                  // Reports the header count, not the number of people actually parsed.
                  bus.post(new PreCacheFinished(count));
               }
               catch (Exception e)
               {
                  e.printStackTrace();
                  bus.post(new PreCacheFailed());
               }
               finally
               {
                  // Closes the streamed body on both the success and the failure path; the earlier
                  // DAO-failure branch closes it separately because it returns before this try.
                  response.body().close();
               }
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t)
         {
            // A transport failure before any body arrives is reported the same way as a parse or
            // database failure.
            bus.post(new PreCacheFailed());
         }
      });
   }

   /**
    * Same query shape as the paged find but with selection=downloaded. Here a 403 replaces the
    * list event instead of preceding it, while a 401 still posts both the status event and the
    * list event.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onLoadDownloadedPeopleList(LoadDownloadedPeopleListEvent ev)
   {
      calls.findDownloaded(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>> ()
      {
         @Override
         public void onResponse(Call<List<Person>> call, Response<List<Person>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }
            else
            {
               bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
            }
         }

         @Override
         public void onFailure(Call<List<Person>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Like the paged branch of onLoadPeopleList but sends selection=all instead of approved, and it
    * has no streaming branch whatever the limit.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onLoadAllPeopleList(LoadAllPeopleListEvent ev)
   {
      calls.findAll(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>> ()
      {
         @Override
         public void onResponse(Call<List<Person>> call, Response<List<Person>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
         }

         @Override
         public void onFailure(Call<List<Person>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Fetches the chats of one event as generic JsonResponse items; the list event follows any
    * 401/403 event and carries ev.source unchanged.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onLoadChatList(LoadChatListEvent ev)
   {
      calls.findChats(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>> ()
      {
         @Override
         public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new ChatListEvent(response, ev.source));
         }

         @Override
         public void onFailure(Call<List<JsonResponse>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Requests analytics.get with the caller's page string passed through as is; Retrofit leaves a
    * null page out of the URL.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onLoadPeopleRankingList(LoadPeopleRankingListEvent ev)
   {
      calls.ranking(ev.user.getTokenID(), ev.event.getEventID(), ev.page).enqueue(new Callback<List<JsonResponse>>()
      {
         @Override
         public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new PeopleRankingListEvent(response));
         }
         @Override
         public void onFailure(Call<List<JsonResponse>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Picks one lookup in this order: personID, then email, then an NFC value when type is "nfc",
    * and otherwise a QR code taken from extra. Example: the five-argument constructor with email
    * null and type "nfc" reaches the NFC call with extra; with any other type the same extra is
    * sent as qrCode. A non-null email wins over type, so the NFC and QR branches need email to be
    * null.
    */
   @Subscribe (threadMode=ThreadMode.ASYNC)
   public void onLoadEventPerson(final LoadEventPersonEvent ev)
   {
      Call<Person> call;

      if (ev.personID != null)
      {
         // The overload is chosen at compile time by static type: an Integer personID selects the
         // personID query, a String email the email query.
         call = calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.personID);
      }
      else if (ev.email != null)
      {
         call = calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.email);
      }
      else if (ev.type != null && ev.type.equals("nfc"))
      {
         call = calls.eventGetPersonByNfc(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
      }
      else
      {
         // Also reached by the two-argument constructor, which leaves extra null; Retrofit then
         // omits qrCode and sends only tokenID and eventID.
         call = calls.eventGetPersonByQrCode(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
      }

      call.enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            // No 403 check here; every HTTP response ends as a PersonEvent tagged with ev.tag.
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            bus.post(new PersonEvent(ev.tag, response, null));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(ev.tag, t));
         }
      });
   }

   /**
    * Maps the search field to the queryKey parameter: "name" stays "name", "name/email" becomes
    * null so Retrofit drops queryKey from the URL, and any other field has each '#' replaced by
    * '_', so "custom#2" becomes "custom_2". ev.searchField must not be null, since equals is
    * called on it.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onFindEventPerson(final LoadEventFindPersonEvent ev)
   {
      String queryKey = null;

      if (ev.searchField.equals("name")) queryKey = "name";
      else if (ev.searchField.equals("name/email")) queryKey = null;
      else queryKey = ev.searchField.replace("#", "_");

      // Uses selection=all and sends no limit or offset parameters.
      Call<List<Person>> call = calls.eventFindPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.query, queryKey);

      call.enqueue(new Callback<List<Person>>()
      {
         @Override
         public void onResponse(Call<List<Person>> call, Response<List<Person>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            bus.post(new PersonListEvent(ev.tag, response, null));
         }

         @Override
         public void onFailure(Call<List<Person>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(ev.tag, t));
         }
      });
   }

   /**
    * Reloads the attendee record for ev.event through the two-parameter lookup, which names no
    * person. When a user is stored globally and a body is present, the body takes that user's
    * tokenID, is saved through saveToBD and becomes the global authenticated user; the PersonEvent
    * is posted either way with ev.extra.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onRefreshAuthenticatedEventPerson(RefreshAuthenticatedEventPersonEvent ev)
   {
      calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            GlobalContents globalContents = GlobalContents.getGlobalContents(ev.context);

            // Both checks are needed: the token is copied from the stored user, and a non-2xx
            // status leaves the body null.
            if (globalContents.getAuthenticatedUser() != null && response.body() != null)
            {
               response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
               response.body().saveToBD(ev.context);
               globalContents.setAuthenticatedUser(response.body());
            }

            bus.post(new PersonEvent(response, ev.extra));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Reloads the account for Constants.COMPANY_ID. Unlike the event variant it also stores the
    * result when no authenticated user exists yet, then using ev.user's token, so a successful
    * call always leaves a global authenticated user set.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onRefreshPerson(RefreshPersonEvent ev)
   {
      calls.getPerson(ev.user.getTokenID(), Constants.COMPANY_ID).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            GlobalContents globalContents = GlobalContents.getGlobalContents(ev.applicationContext);

            if (globalContents.getAuthenticatedUser() != null && response.body() != null)
            {

               // The token is set before saving, so the stored row and the new global user both
               // carry it.
               response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
               response.body().saveToBD(ev.applicationContext);
               globalContents.setAuthenticatedUser(response.body());

            }
            else if (response.body() != null)
            {
               response.body().setTokenID(ev.user.getTokenID());
               response.body().saveToBD(ev.applicationContext);
               globalContents.setAuthenticatedUser(response.body());
            }

            bus.post(new PersonEvent(response));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Posts SendFeedbackSuccessEvent for any HTTP response, error statuses included; the company
    * comes from the event here, not from Constants.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onSendFeedback(SendFeedbackEvent event)
   {
      calls.sendFeedback(event.user.getTokenID(), event.companyId, event.message).enqueue(new Callback<JsonResponse> ()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            bus.post(new SendFeedbackSuccessEvent());
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
         }
      });
   }

   /**
    * Sent through the key/value operate overload with key "rsvp", the int becoming its decimal
    * string, so 2 is sent as "2". A 403 replaces the success event; a 401 posts both
    * UnauthorizedEvent and SendRsvpSuccessEvent.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onSendRsvp(SendRsvpEvent ev)
   {
      calls.operate(ev.user.getTokenID(), ev.event.getEventID(), "rsvp", String.valueOf(ev.rsvp)).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }
            else
            {
               bus.post(new SendRsvpSuccessEvent());
            }
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Sets one key to one value on a given person in a given event through the five-parameter
    * operate. A 403 suppresses EventPersonOperateSuccess, but OnRequestSuccessEvent is posted for
    * every HTTP response since the request reached the server. A transport failure posts both
    * PersonErrorEvent and OnRequestFailedEvent with the serialised request.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onEventPersonOperate(final EventPersonOperate ev)
   {
      calls.operate(ev.tokenID, ev.eventID, ev.personID, ev.key, ev.value).enqueue(new Callback<Person> ()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }
            else
            {
               bus.post(new EventPersonOperateSuccess(response, ev.personID, ev.value));
            }

            bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
            bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
         }
      });
   }

   /**
    * Binds this device's model and key to the token's account. It follows the same reporting as
    * onPrintLog: OnRequestSuccessEvent after any HTTP response and OnRequestFailedEvent only on
    * transport failure.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onBindDevice(final BindDeviceEvent event)
   {
      calls.bindDevice(Constants.COMPANY_ID, event.tokenID, event.model, event.deviceKey).enqueue(new Callback<JsonResponse>()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(event.getIterator(), event.getTargetPendingRequest()));
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new ApplicationSubscribers.OnRequestFailedEvent(event.toJson().toString(), event.getClass().getName(), event.getIterator(), event.getTargetPendingRequest()));
         }
      });
   }

   /**
    * Mirror of onBindDevice against person.device.dismiss, with identical success and failure
    * reporting.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onDismissDevice(final DismissDeviceEvent event)
   {
      calls.dismissDevice(Constants.COMPANY_ID, event.tokenID, event.model, event.deviceKey).enqueue(new Callback<JsonResponse>()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(event.getIterator(), event.getTargetPendingRequest()));
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new ApplicationSubscribers.OnRequestFailedEvent(event.toJson().toString(), event.getClass().getName(), event.getIterator(), event.getTargetPendingRequest()));
         }
      });
   }

   /**
    * Only a 404 status means the account is missing; any other status, 500 included, posts
    * AccountFoundEvent. A transport failure is reported as not found, so an offline check reads as
    * a missing account.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onVerifyAccount(final VerifyAccountEvent event)
   {
      calls.verifyAccount(event.username).enqueue(new Callback<JsonResponse> ()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            if (response.code() == 404)
            {
               bus.post(new AccountNotFoundEvent(event.username));
            }
            else
            {
               bus.post(new AccountFoundEvent(event.username));
            }
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new AccountNotFoundEvent(event.username));
         }
      });
   }

   /**
    * Builds the content form field as a JSON array of key/value objects paired by index. Example:
    * keys ["title","city"] with values ["Chair","Lisbon"] give
    * [{"key":"title","value":"Chair"},{"key":"city","value":"Lisbon"}]. values must be at least as
    * long as keys or get throws; extra values are ignored, and an empty keys list sends an empty
    * array.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPersonEdit(final PersonEditEvent event)
   {
      JsonArray json = new JsonArray();

      for (int i = 0; i < event.keys.size(); ++i)
      {
         JsonObject jsonRole = new JsonObject();
         jsonRole.addProperty("key", event.keys.get(i));
         jsonRole.addProperty("value", event.values.get(i));
         json.add(jsonRole);
      }

      calls.edit(event.user.getTokenID(), json.toString()).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            // Posted for every HTTP response; subscribers check the status.
            bus.post(new PersonEditedEvent(response));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Both this handler and onPersonEventEdit receive every PersonEventEditEvent; this one acts
    * only when keys is set, the other only when key is set. The list constructors leave key null
    * and the single-key constructor leaves keys null, so an event built by any constructor and
    * left unchanged triggers exactly one request. keys and values are paired by index as in
    * onPersonEdit.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPersonEventContentEdit(final PersonEventEditEvent event)
   {
      if (event.keys != null)
      {
         JsonArray json = new JsonArray();

         for (int i = 0; i < event.keys.size(); ++i)
         {
            JsonObject jsonRole = new JsonObject();
            jsonRole.addProperty("key", event.keys.get(i));
            jsonRole.addProperty("value", event.values.get(i));
            json.add(jsonRole);
         }

         // The argument types (String, Integer, Integer, String) select the content overload of
         // operate. personID is null from the four-argument constructor, and Retrofit then omits
         // that query parameter.
         calls.operate(event.user.getTokenID(), event.personID, event.event.getEventID(), json.toString()).enqueue(new Callback<Person> ()
         {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response)
            {
               bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t)
            {
               // With alwaysSuccess a transport failure is reported as an edit with a null
               // response, so subscribers must allow response to be null.
               if (event.alwaysSuccess)
               {
                  bus.post(new PersonEditedEvent(null));
               }
               else
               {
                  bus.post(new PersonErrorEvent(t));
               }
            }
         });
      }
   }

   /**
    * Sends the tag IDs as an array of {"tagID":n} objects to person.tag.bind, with clear=true
    * fixed in the URL. An empty list first posts PersonTagBound with a null response, and
    * execution continues, so the empty array is still sent.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPersonBindTag(PersonBindTagsEvent event)
   {
      JsonArray json = new JsonArray();

      for (int i = 0; i < event.tagIDs.size(); ++i)
      {
         JsonObject jsonRole = new JsonObject();
         jsonRole.addProperty("tagID", event.tagIDs.get(i));
         json.add(jsonRole);
      }

      if (json.size() == 0)
      {
         bus.post(new PersonTagBound(null));
      }

      calls.bindTags(event.user.getTokenID(), json.toString()).enqueue(new Callback<JsonResponse> ()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            bus.post(new PersonTagBound(response));
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Single key/value edit for ev.event; the types (String, Integer, String, String) select the
    * key/value operate overload, with value in the form body and key in the URL.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onPersonEventEdit(PersonEventEditEvent ev)
   {
      if (ev.key != null)
      {
         calls.operate(ev.user.getTokenID(), ev.event.getEventID(), ev.key, ev.value).enqueue(new Callback<Person>()
         {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response)
            {
               bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t)
            {
               bus.post(new PersonErrorEvent(t));
            }
         });
      }
   }

   /**
    * Passes the LinkedIn token as a query parameter, with selection=personal fixed in the URL; the
    * Person response is relayed as LinkedInUpdatedEvent for any status.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onUpdateLinkedIn(UpdateLinkedInEvent ev)
   {
      calls.updateLinkedIn(ev.tokenID, ev.linkedInToken).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            bus.post(new LinkedInUpdatedEvent(response));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   /**
    * Requests event.person.dismiss for one person in one event; its callbacks post no event for
    * either outcome.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onEventPersonDismissEvent(EventPersonDismissEvent ev)
   {
      calls.eventPersonDismiss(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {

         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {

         }
      });
   }

   /**
    * Fetches the voucher for ev.event. GotVoucherEvent follows any 401/403 event for every HTTP
    * response, while only a transport failure yields GetVoucherErrorEvent, which carries no cause.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onGetVoucherEvent(final GetVoucherEvent ev)
   {
      calls.getVoucher(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<JsonResponse> ()
      {
         @Override
         public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new GotVoucherEvent(response));
         }

         @Override
         public void onFailure(Call<JsonResponse> call, Throwable t)
         {
            bus.post(new GetVoucherErrorEvent());
         }
      });
   }

   /**
    * Looks up a person through a feedback ID and value via event.person.get, sending no eventID;
    * tag travels to PersonEvent or PersonErrorEvent so the requester can match the answer.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onGetPersonByFeecback(final GetPersonByFeedback ev)
   {
      calls.eventGetPersonByFeedback(ev.user.getTokenID(), ev.feedbackId, ev.value).enqueue(new Callback<Person>()
      {
         @Override
         public void onResponse(Call<Person> call, Response<Person> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new PersonEvent(ev.tag, response, null));
         }

         @Override
         public void onFailure(Call<Person> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(ev.tag, t));
         }
      });
   }

   /**
    * Fetches the members of one list; the URL fixes limit=500000, so no paging values come from
    * the event.
    */
   @Subscribe (threadMode = ThreadMode.ASYNC)
   public void onGetPeopleAtList(GetPeopleAtList ev)
   {
      calls.getPeopleAtList(ev.user.getTokenID(), ev.listID).enqueue(new Callback<List<JsonResponse>>()
      {
         @Override
         public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response)
         {
            if (response.code() == 401)
            {
               bus.post(new InEvent.UnauthorizedEvent());
            }

            if (response.code() == 403)
            {
               bus.post(new InEvent.InEventerNotEnrolled());
            }

            bus.post(new PeopleAtListEvent(response));
         }

         @Override
         public void onFailure(Call<List<JsonResponse>> call, Throwable t)
         {
            bus.post(new PersonErrorEvent(t));
         }
      });
   }

   public interface Calls
   {
      /**
       * Three operate overloads share one action; Java picks among them by argument count and
       * static types, so changing the argument types at a call site can switch which overload and
       * which parameters are sent.
       */
      @FormUrlEncoded
      @POST("?action=event.person.operate")
      Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("key") String key, @Field("value") String value);

      @FormUrlEncoded
      @POST("?action=event.person.operate")
      Call<Person> operate(@Query("tokenID") String tokenID, @Query("personID") Integer personID, @Query("eventID") Integer eventID, @Field("content") String content);

      @FormUrlEncoded
      @POST("?action=person.edit")
      Call<Person> edit(@Query("tokenID") String tokenID, @Field("content") String content);

      /**
       * clear=true is part of the fixed path, so every bind call sends it.
       */
      @FormUrlEncoded
      @POST("?action=person.tag.bind&clear=true")
      Call<JsonResponse> bindTags(@Query("tokenID") String tokenID, @Field("content") String content);

      /**
       * Carries no token: the account is created from name, username and password alone, scoped by
       * companyID.
       */
      @FormUrlEncoded
      @POST("?action=person.create")
      Call<Person> create(@Query("companyID") Integer companyID, @Field("name") String name, @Field("username") String username, @Field("password") String password);

      @FormUrlEncoded
      @POST("?action=event.person.operate")
      Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID, @Query("key") String key, @Field("value") String value);

      @FormUrlEncoded
      @POST("?action=event.person.print")
      Call<JsonResponse> printLog(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID, @Field("date") String date);

      @FormUrlEncoded
      @POST("?action=person.sendFeedback")
      Call<JsonResponse> sendFeedback(@Query("tokenID") String tokenID, @Query("companyID") String companyID, @Field("message") String message);

      @GET("?action=person.get")
      Call<Person> getPerson(@Query("tokenID") String tokenID, @Query("companyID") Integer companyID);

      @GET("?action=person.verifyAccount")
      Call<JsonResponse> verifyAccount(@Query("username") String username);

      @FormUrlEncoded
      @POST("?action=person.device.bind")
      Call<JsonResponse> bindDevice(@Query("companyID") Integer companyID, @Query("tokenID") String tokenID, @Field("model") String model, @Field("deviceKey") String deviceKey);

      @FormUrlEncoded
      @POST("?action=person.device.dismiss")
      Call<JsonResponse> dismissDevice(@Query("companyID") Integer companyID, @Query("tokenID") String tokenID, @Field("model") String model, @Field("deviceKey") String deviceKey);

      @GET("?action=linkedin.update&selection=personal")
      Call<Person> updateLinkedIn(@Query("tokenID") String tokenID, @Query("linkedInToken") String linkedInToken);

      @GET("?action=event.person.dismiss")
      Call<Person> eventPersonDismiss(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID);

      @GET("?action=analytics.get")
      Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("page") String page);

      @GET("?action=event.person.voucher")
      Call<JsonResponse> getVoucher(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

      /**
       * The event.person.get variants differ only in which identifying query they add: qrCode,
       * nfc, personID, email, feedbackID with value, or none.
       */
      @GET("?action=event.person.get")
      Call<Person> eventGetPersonByQrCode(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("qrCode") String qrCode);

      @GET("?action=event.person.get")
      Call<Person> eventGetPersonByNfc(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("nfc") String nfc);

      @GET("?action=event.person.get")
      Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

      @GET("?action=event.person.get")
      Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID);

      @GET("?action=event.person.get")
      Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("email") String email);

      @GET("?action=event.person.find&selection=approved")
      Call<List<Person>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query, @Query("limit") Integer limit, @Query("offset") Integer offset);

      @GET("?action=event.person.find&selection=approved&withoutRoot=true&mode=printer")
      @Streaming
      Call<ResponseBody> findPreCache(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query, @Query("limit") Integer limit, @Query("offset") Integer offset);

      @GET("?action=event.person.find&selection=downloaded")
      Call<List<Person>> findDownloaded(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query, @Query("limit") Integer limit, @Query("offset") Integer offset);

      @GET("?action=event.person.find&selection=all")
      Call<List<Person>> findAll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query, @Query("limit") Integer limit, @Query("offset") Integer offset);

      /**
       * Same find action as findAll but with queryKey in place of limit and offset.
       */
      @GET("?action=event.person.find&selection=all")
      Call<List<Person>> eventFindPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query, @Query("queryKey") String queryKey);

      @GET("?action=chat.find")
      Call<List<JsonResponse>> findChats(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

      @GET("?action=event.person.get")
      Call<Person> eventGetPersonByFeedback(@Query("tokenID") String tokenID, @Query("feedbackID") Integer feedbackID, @Query("value") String value);

      @GET("?action=list.person.find&limit=500000")
      Call<List<JsonResponse>> getPeopleAtList(@Query("tokenID") String tokenID, @Query("listID") Integer listID);
   }

   /**
    * Print record that can be queued; toJson and fromJson round-trip all four fields.
    */
   public static class PrintLogEvent extends OfflineRequest
   {
      public String tokenID   = null;
      public Integer eventID  = null;
      public Integer personID = null;
      /**
       * Sent as a form field exactly as given; no format is checked or imposed here.
       */
      public String date;

      /**
       * Leaves every field null; such an instance can still build a populated one through
       * fromJson.
       */
      public PrintLogEvent()
      {
      }

      public PrintLogEvent(String tokenID, Integer eventID, Integer personID, String date)
      {
         this.tokenID = tokenID;
         this.eventID = eventID;
         this.personID = personID;
         this.date = date;
      }

      @Override
      public JsonObject toJson()
      {
         JsonObject jsonObject = new JsonObject();

         jsonObject.addProperty("tokenID", tokenID);
         jsonObject.addProperty("eventID", eventID);
         jsonObject.addProperty("personID", personID);
         jsonObject.addProperty("date", date);

         return jsonObject;
      }

      /**
       * Returns a new instance and leaves this one untouched. Every key must be present with a
       * non-null value: a missing key yields null and a NullPointerException, and a null field
       * written by toJson comes back as JsonNull, whose getAs methods throw.
       */
      @Override
      public PrintLogEvent fromJson(JsonObject jsonObject)
      {
         return new PrintLogEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
               jsonObject.get("personID").getAsInt(), jsonObject.get("date").getAsString());
      }
   }

   /**
    * Result of single-person lookups; tag and extra are copied from the request and stay null with
    * the shorter constructors.
    */
   public static class PersonEvent
   {
      public String           tag      = null;
      public Response<Person> response = null;
      public String           extra    = null;

      public PersonEvent(String tag, Response<Person> response, String extra)
      {
         this.tag = tag;
         this.response = response;
         this.extra = extra;
      }

      public PersonEvent(Response<Person> response)
      {
         this.response = response;
      }

      public PersonEvent(Response<Person> response, String extra)
      {
         this.response = response;
         this.extra    = extra;
      }
   }

   /**
    * Progress report from the streamed pre-cache: amount people parsed so far out of total. The
    * streaming branch here uses the JsonReader constructor with downloading false, so inputStream
    * stays null; the reader is the live parser and is closed once the download ends.
    */
   public static class StreamPreCache
   {
      public int        amount      = 0;
      public long       total       = 0;
      public boolean     downloading = false;
      public JsonReader reader      = null;
      public InputStream inputStream = null;

      public StreamPreCache(int amount, long total, JsonReader reader, boolean downloading)
      {
         this.amount = amount;
         this.total = total;
         this.reader = reader;
         this.downloading = downloading;
      }

      public StreamPreCache(int amount, long total, InputStream inputStream, boolean downloading)
      {
         this.amount      = amount;
         this.total       = total;
         this.inputStream = inputStream;
         this.downloading = downloading;
      }
   }

   /**
    * total is the count from the stream header, not a tally of parsed rows.
    */
   public static class PreCacheFinished
   {
      public int total = 0;

      public PreCacheFinished(int total)
      {
         this.total = total;
      }
   }

   /**
    * Carries no cause: database, parse and network failures of the pre-cache all map to it.
    */
   public static class PreCacheFailed
   {
   }

   public static class PeopleRankingListEvent
   {
      public Response<List<JsonResponse>> response = null;

      public PeopleRankingListEvent(Response<List<JsonResponse>> response)
      {
         this.response = response;
      }
   }

   /**
    * Chat list result; source echoes LoadChatListEvent.source.
    */
   public static class ChatListEvent
   {
      public Response<List<JsonResponse>> response = null;
      public int                          source   = 0;

      public ChatListEvent(Response<List<JsonResponse>> response, int source)
      {
         this.response = response;
         this.source   = source;
      }
   }

   /**
    * Result of the paged people queries; the response body is null for non-2xx statuses, while
    * event, user and source echo the request.
    */
   public static class PeopleListEvent
   {
      public Response<List<Person>> response = null;
      public Event                  event    = null;
      public Person                 user;
      public int                    source   = 0;

      public PeopleListEvent(Response<List<Person>> response, Event event, Person user, int source)
      {
         this.response = response;
         this.event = event;
         this.user = user;
         this.source = source;
      }
   }

   /**
    * Result of onFindEventPerson; only the three-argument constructor is used here, with extra
    * null.
    */
   public static class PersonListEvent
   {
      public String tag;
      public Response<List<Person>> response = null;
      public String extra = null;

      public PersonListEvent(String tag, Response<List<Person>> response, String extra)
      {
         this.tag = tag;
         this.response = response;
         this.extra = extra;
      }

      public PersonListEvent(Response<List<Person>> response)
      {
         this.response = response;
      }

      public PersonListEvent(Response<List<Person>> response, String extra)
      {
         this.response = response;
         this.extra    = extra;
      }
   }

   /**
    * Pairs a people list with the user, event and context needed to store it; no handler in this
    * class receives it.
    */
   public static class PeopleListSaveEvent
   {
      public List<Person>    peopleList = null;
      public Person          user       = null;
      public Event           event      = null;
      public Context         context    = null;

      public PeopleListSaveEvent(List<Person> peopleList, Person user, Event event, Context context)
      {
         this.peopleList = peopleList;
         this.user = user;
         this.event = event;
         this.context = context;
      }
   }

   /**
    * keys and values are parallel lists read by index in onPersonEdit.
    */
   public static class PersonEditEvent
   {
      public Person       user   = null;
      public List<String> keys   = null;
      public List<String> values = null;

      public PersonEditEvent(Person user, List<String> keys, List<String> values)
      {
         this.user   = user;
         this.keys   = keys;
         this.values = values;
      }
   }

   /**
    * Serves two handlers: key and value drive onPersonEventEdit, while keys and values, optionally
    * with personID and alwaysSuccess, drive onPersonEventContentEdit.
    */
   public static class PersonEventEditEvent
   {
      public Person       user   = null;
      public Event        event  = null;
      public Integer      personID = null;
      public String       key    = null;
      public String       value  = null;
      public List<String> keys   = null;
      public List<String> values = null;
      /**
       * Set only by the six-argument constructor; when true a transport failure is reported as
       * PersonEditedEvent with a null response.
       */
      public boolean      alwaysSuccess = false;

      public PersonEventEditEvent(Person user, Event event, String key, String value)
      {
         this.user  = user;
         this.event = event;
         this.key   = key;
         this.value = value;
      }

      public PersonEventEditEvent(Person user, Event event, List<String> keys, List<String> values)
      {
         this.user   = user;
         this.event  = event;
         this.keys   = keys;
         this.values = values;
      }

      public PersonEventEditEvent(Person user, Integer personID, Event event, List<String> keys, List<String> values)
      {
         this.user     = user;
         this.personID = personID;
         this.event    = event;
         this.keys     = keys;
         this.values   = values;
      }

      public PersonEventEditEvent(Person user, Integer personID, Event event, List<String> keys, List<String> values, boolean alwaysSuccess)
      {
         this.user          = user;
         this.personID      = personID;
         this.event         = event;
         this.keys          = keys;
         this.values        = values;
         this.alwaysSuccess = alwaysSuccess;
      }
   }

   /**
    * Each tag ID becomes one {"tagID":n} object in onPersonBindTag.
    */
   public static class PersonBindTagsEvent
   {
      public Person       user   = null;
      public List<Integer> tagIDs = null;

      public PersonBindTagsEvent(Person user, List<Integer> tagIDs)
      {
         this.user   = user;
         this.tagIDs = tagIDs;
      }
   }

   public static class PersonTagBound
   {
      public Response<JsonResponse> response = null;

      public PersonTagBound(Response<JsonResponse> response)
      {
         this.response = response;
      }
   }

   /**
    * tag is null unless the request carried one.
    */
   public static class PersonErrorEvent
   {
      public String    tag       = null;
      public Throwable throwable = null;

      public PersonErrorEvent(String tag, Throwable throwable)
      {
         this.tag       = tag;
         this.throwable = throwable;
      }

      public PersonErrorEvent(Throwable throwable)
      {
         this.throwable = throwable;
      }
   }

   public static class AccountFoundEvent
   {
      public final String username;

      public AccountFoundEvent(String username)
      {
         this.username = username;
      }
   }

   public static class AccountNotFoundEvent
   {
      public final String username;

      public AccountNotFoundEvent(String username)
      {
         this.username = username;
      }
   }

   public static class VerifyAccountEvent
   {
      public final String username;

      public VerifyAccountEvent(String username)
      {
         this.username = username;
      }
   }

   public static class EventPersonDismissEvent
   {
      public final String  tokenID;
      public final Integer eventID;
      public final Integer personID;

      public EventPersonDismissEvent(String tokenID, Integer eventID, Integer personID)
      {
         this.tokenID  = tokenID;
         this.eventID  = eventID;
         this.personID = personID;
      }
   }

   /**
    * response is null when alwaysSuccess turned a transport failure into an edit result.
    */
   public static class PersonEditedEvent
   {
      public Response<Person> response = null;

      public PersonEditedEvent(Response<Person> response)
      {
         this.response = response;
      }
   }

   /**
    * applicationContext reaches GlobalContents and saveToBD in the callback, so it must stay valid
    * until the request completes.
    */
   public static class RefreshPersonEvent
   {
      public final Person   user;
      public final Context  applicationContext;

      public RefreshPersonEvent(Person user, Context applicationContext)
      {
         this.user               = user;
         this.applicationContext = applicationContext;
      }
   }

   /**
    * extra is copied unchanged into the resulting PersonEvent.
    */
   public static class RefreshAuthenticatedEventPersonEvent
   {
      public Person   user    = null;
      public Event    event   = null;
      public Context  context = null;
      public String   extra   = null;

      public RefreshAuthenticatedEventPersonEvent(Person user, Event event, Context context)
      {
         this.user    = user;
         this.event   = event;
         this.context = context;
      }

      public RefreshAuthenticatedEventPersonEvent(Person user, Event event, Context context, String extra)
      {
         this.user    = user;
         this.event   = event;
         this.context = context;
         this.extra   = extra;
      }
   }

   /**
    * limit must be non-null; at 500000 or more context must also be set, which only the
    * seven-argument constructor does.
    */
   public static class LoadPeopleListEvent
   {
      public Person   user    = null;
      public Event    event   = null;
      public String   query   = null;
      public Integer  limit   = null;
      public Integer  offset  = null;
      public int      source  = 0;
      public Context  context = null;

      public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source)
      {
         this.user   = user;
         this.event  = event;
         this.query  = query;
         this.limit  = limit;
         this.offset = offset;
         this.source = source;
      }

      public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source, Context context)
      {
         this.user    = user;
         this.event   = event;
         this.query   = query;
         this.limit   = limit;
         this.offset  = offset;
         this.source  = source;
         this.context = context;
      }
   }

   public static class LoadDownloadedPeopleListEvent
   {
      public Person   user   = null;
      public Event    event  = null;
      public String   query  = null;
      public Integer  limit  = null;
      public Integer  offset = null;
      public int      source = 0;

      public LoadDownloadedPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source)
      {
         this.user   = user;
         this.event  = event;
         this.query  = query;
         this.limit  = limit;
         this.offset = offset;
         this.source = source;
      }
   }

   public static class LoadAllPeopleListEvent
   {
      public Person   user   = null;
      public Event    event  = null;
      public String   query  = null;
      public Integer  limit  = null;
      public Integer  offset = null;
      public int      source = 0;

      public LoadAllPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source)
      {
         this.user   = user;
         this.event  = event;
         this.query  = query;
         this.limit  = limit;
         this.offset = offset;
         this.source = source;
      }
   }

   public static class LoadChatListEvent
   {
      public Person user  = null;
      public Event  event = null;
      public int    source = 0;

      public LoadChatListEvent(Person user, Event event, int source)
      {
         this.user  = user;
         this.event = event;
         this.source = source;
      }
   }

   public static class LoadPeopleRankingListEvent
   {
      public Person   user  = null;
      public Event    event = null;
      public String   page  = null;

      public LoadPeopleRankingListEvent(Person user, Event event, String page)
      {
         this.user  = user;
         this.event = event;
         this.page  = page;
      }
   }

   /**
    * companyId is sent as given instead of Constants.COMPANY_ID.
    */
   public static class SendFeedbackEvent
   {
      public Person user  = null;
      public String message = "";
      public String companyId;

      public SendFeedbackEvent(Person user, String companyId, String message)
      {
         this.user  = user;
         this.companyId = companyId;
         this.message = message;
      }
   }

   /**
    * rsvp is sent as its decimal string under the key "rsvp".
    */
   public static class SendRsvpEvent
   {
      public Person user  = null;
      public Event  event = null;
      public int    rsvp  = -1;

      public SendRsvpEvent(Person user, Event event, int rsvp)
      {
         this.user  = user;
         this.event = event;
         this.rsvp  = rsvp;
      }
   }

   /**
    * Serialisable key/value change for one person; fromJson needs all five fields present and
    * non-null.
    */
   public static class EventPersonOperate extends OfflineRequest
   {
      public String tokenID   = null;
      public Integer eventID  = null;
      public Integer personID = null;
      public String key       = null;
      public String value     = null;

      public EventPersonOperate()
      {
      }

      public EventPersonOperate(String tokenID, Integer eventID, Integer personID, String key, String value)
      {
         this.tokenID = tokenID;
         this.eventID = eventID;
         this.personID = personID;
         this.key = key;
         this.value = value;
      }

      @Override
      public JsonObject toJson()
      {
         JsonObject jsonObject = new JsonObject();

         jsonObject.addProperty("tokenID", tokenID);
         jsonObject.addProperty("eventID", eventID);
         jsonObject.addProperty("personID", personID);
         jsonObject.addProperty("key", key);
         jsonObject.addProperty("value", value);

         return jsonObject;
      }

      @Override
      public EventPersonOperate fromJson(JsonObject jsonObject)
      {
         return new EventPersonOperate(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
               jsonObject.get("personID").getAsInt(), jsonObject.get("key").getAsString(), jsonObject.get("value").getAsString());
      }
   }

   /**
    * Echoes personID and value from the request next to the response.
    */
   public static class EventPersonOperateSuccess
   {
      public final Response<Person> response;
      public final Integer          personID;
      public final String           value;

      public EventPersonOperateSuccess(Response<Person> response, Integer personID, String value)
      {
         this.response = response;
         this.personID = personID;
         this.value    = value;
      }
   }

   public static class UpdateLinkedInEvent
   {
      public String tokenID;
      public String linkedInToken;

      public UpdateLinkedInEvent(String tokenID, String linkedInToken)
      {
         this.tokenID = tokenID;
         this.linkedInToken = linkedInToken;
      }
   }

   public static class LinkedInUpdatedEvent
   {
      public Response<Person> response;

      public LinkedInUpdatedEvent(Response<Person> response)
      {
         this.response = response;
      }
   }

   public static class SendFeedbackSuccessEvent
   {
   }

   public static class SendRsvpSuccessEvent
   {
   }

   public static class PersonCreatedEvent
   {
      public Response<Person> response = null;

      public PersonCreatedEvent(Response<Person> response)
      {
         this.response = response;
      }
   }

   public static class PersonCreateEvent
   {
      public String name     = null;
      public String username = null;
      public String password = null;

      public PersonCreateEvent(String name, String username, String password)
      {
         this.name     = name;
         this.username = username;
         this.password = password;
      }
   }

   /**
    * Constants.COMPANY_ID is added at send time, so only the token, model and key are stored in
    * its JSON.
    */
   public static class BindDeviceEvent extends OfflineRequest
   {
      public String tokenID;
      public String model;
      public String deviceKey;

      public BindDeviceEvent()
      {
      }

      public BindDeviceEvent(String tokenID, String model, String deviceKey)
      {
         this.tokenID   = tokenID;
         this.model     = model;
         this.deviceKey = deviceKey;
      }

      @Override
      public JsonObject toJson()
      {
         JsonObject jsonObject = new JsonObject();

         jsonObject.addProperty("tokenID", tokenID);
         jsonObject.addProperty("model", model);
         jsonObject.addProperty("deviceKey", deviceKey);

         return jsonObject;
      }

      /**
       * Builds a fresh instance from the three stored strings; each must be present and non-null.
       */
      @Override
      public OfflineRequest fromJson(JsonObject jsonObject)
      {
         return new BindDeviceEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("model").getAsString(), jsonObject.get("deviceKey").getAsString());
      }
   }

   /**
    * Same shape and serialisation as BindDeviceEvent, sent to the dismiss action instead.
    */
   public static class DismissDeviceEvent extends OfflineRequest
   {
      public String tokenID;
      public String model;
      public String deviceKey;

      public DismissDeviceEvent()
      {
      }

      public DismissDeviceEvent(String tokenID, String model, String deviceKey)
      {
         this.tokenID   = tokenID;
         this.model     = model;
         this.deviceKey = deviceKey;
      }

      @Override
      public JsonObject toJson()
      {
         JsonObject jsonObject = new JsonObject();

         jsonObject.addProperty("tokenID", tokenID);
         jsonObject.addProperty("model", model);
         jsonObject.addProperty("deviceKey", deviceKey);

         return jsonObject;
      }

      @Override
      public OfflineRequest fromJson(JsonObject jsonObject)
      {
         // Each of the three keys must be present and non-null, as in BindDeviceEvent.fromJson.
         return new DismissDeviceEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("model").getAsString(), jsonObject.get("deviceKey").getAsString());
      }
   }

   public static class GetVoucherEvent
   {
      public final Person user;
      public final Event  event;

      public GetVoucherEvent(Person user, Event event)
      {
         this.user  = user;
         this.event = event;
      }
   }

   public static class GetVoucherErrorEvent
   {

   }

   /**
    * response holds the voucher reply for any HTTP status; its body is null for non-2xx codes.
    */
   public static class GotVoucherEvent
   {
      public final Response<JsonResponse> response;

      public GotVoucherEvent(Response<JsonResponse> response)
      {
         this.response = response;
      }
   }

   /**
    * The three-argument constructor sets tag to null explicitly because final fields must be
    * assigned in every constructor.
    */
   public static class GetPersonByFeedback
   {
      public final Person  user;
      public final Integer feedbackId;
      public final String  value;
      public final String  tag;

      public GetPersonByFeedback(Person user, Integer feedbackId, String value)
      {
         this.user = user;
         this.feedbackId = feedbackId;
         this.value = value;
         this.tag   = null;
      }

      public GetPersonByFeedback(Person user, Integer feedbackId, String value, String tag)
      {
         this.user = user;
         this.feedbackId = feedbackId;
         this.value = value;
         this.tag   = tag;
      }
   }

   public static class GetPeopleAtList
   {
      public final Person  user;
      public final Integer listID;

      public GetPeopleAtList(Person user, Integer listID)
      {
         this.user   = user;
         this.listID = listID;
      }
   }

   public static class PeopleAtListEvent
   {
      public Response<List<JsonResponse>> response = null;

      public PeopleAtListEvent(Response<List<JsonResponse>> response)
      {
         this.response = response;
      }
   }

   /**
    * The constructor used decides which lookup onLoadEventPerson performs; personID and email are
    * never both set by any of them.
    */
   public static class LoadEventPersonEvent
   {
      public String  tag      = null;
      public Person  user     = null;
      public Event   event    = null;
      public Integer personID = null;
      public String  email    = null;
      public String  type     = null;
      public String  extra    = null;

      public LoadEventPersonEvent(Person user, Event event)
      {
         this.user  = user;
         this.event = event;
      }

      public LoadEventPersonEvent(Person user, Event event, Integer personID)
      {
         this.user     = user;
         this.event    = event;
         this.personID = personID;
      }

      public LoadEventPersonEvent(Person user, Event event, Integer personID, String tag)
      {
         this.user     = user;
         this.event    = event;
         this.personID = personID;
         this.tag      = tag;
      }

      public LoadEventPersonEvent(Person user, Event event, String email)
      {
         this.user  = user;
         this.event = event;
         this.email = email;
      }

      public LoadEventPersonEvent(Person user, Event event, String email, String tag)
      {
         this.user  = user;
         this.event = event;
         this.email = email;
         this.tag   = tag;
      }

      /**
       * Only constructor that sets type and extra; email must be null to reach the NFC or QR
       * branch.
       */
      public LoadEventPersonEvent(Person user, Event event, String email, String type, String extra)
      {
         this.user  = user;
         this.event = event;
         this.email = email;
         this.type  = type;
         this.extra = extra;
      }
   }

   /**
    * searchField is mapped to queryKey by onFindEventPerson, and tag returns in PersonListEvent or
    * PersonErrorEvent.
    */
   public static class LoadEventFindPersonEvent
   {
      public String tag         = null;
      public Person user        = null;
      public Event  event       = null;
      public String searchField = null;
      public String query       = null;

      public LoadEventFindPersonEvent(Person user, Event event, String searchField, String query, String tag)
      {
         this.user        = user;
         this.event       = event;
         this.searchField = searchField;
         this.query       = query;
         this.tag         = tag;
      }
   }
}
