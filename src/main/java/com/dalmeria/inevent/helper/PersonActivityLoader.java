package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Keeps the local enrollment lists that the presence list and the check-in scanner fall back on
 * without the network. While registered, every people list the server sends for the current
 * lecture (LectureService.GotActivityPersonFindEvent) or for an event (PersonService.PeopleListEvent)
 * is stored: the people, and one Enrollment row per person for that lecture or event.
 * <p/>
 * It subscribes on the main thread with a priority below the screens', so a screen that clears the
 * stored enrollments before the first page (PresenceFragment) has done so before they are written.
 */
public class PersonActivityLoader {

    private final Context context;

    public PersonActivityLoader(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void registerBus() {
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    public void unregisterBus() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onGotActivityPersonFindEvent(LectureService.GotActivityPersonFindEvent ev) {
        Lecture lecture = GlobalContents.getGlobalContents(context).getCurrentLecture();
        if (lecture == null) {
            return;
        }
        store(ev.response, PresenceFor.LECTURE, lecture.getActivityID());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onPeopleListEvent(PersonService.PeopleListEvent ev) {
        Event event = ev.event;
        if (event == null) {
            return;
        }
        store(ev.response, PresenceFor.EVENT, event.getEventID());
    }

    private void store(Response<List<Person>> response, final PresenceFor presenceFor, final int targetId) {
        if (response == null || response.code() != 200 || response.body() == null || response.body().isEmpty()) {
            return;
        }
        final List<Person> people = response.body();

        try {
            final Dao<Enrollment, Integer> enrollmentDao = ContentHelper.getDbHelper(context).getEnrollmentDao();
            enrollmentDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Person person : people) {
                        if (person == null || person.getPersonID() == 0) {
                            continue;
                        }
                        person.saveToBD(context);

                        long stored = enrollmentDao.queryBuilder().where()
                                .eq("presenceFor", presenceFor).and()
                                .eq("targetId", targetId).and()
                                .eq("person_id", person.getPersonID())
                                .countOf();
                        if (stored == 0) {
                            enrollmentDao.create(new Enrollment(presenceFor, targetId, person));
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
