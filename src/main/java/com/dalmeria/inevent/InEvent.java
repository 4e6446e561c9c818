/*
 * Application class that sets up crash reporting and ORMLite logging, creates the domain services
 * and registers them and itself on the default EventBus, and schedules offline upload. Once
 * registered, it handles app-wide events on the main thread. An unauthorized response signs the
 * user out and restarts MainActivity. An exit event drops the current event session and restarts
 * MainActivity. A share event builds a send intent, and image shares first pass a
 * storage-permission check and then run in a background task. The lock and lastShareIntentEvent
 * fields are shared by the subscriber, the permission callbacks and that task, so only one image
 * share runs at a time.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.GamingService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.MaterialsService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.PhotoService;
import com.dalmeria.inevent.service.QuestionService;
import com.dalmeria.inevent.service.QuizService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.inevent.service.TrackingService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InEvent extends MultiDexApplication {
    public static final boolean release = true;

    /**
     * Builds "Android <name>, <model>", where <name> is the name of the public field at index
     * SDK_INT + 1 of the array returned by Build.VERSION_CODES.getFields(). Any failure, such as
     * that index lying past the array's end, is swallowed, and the result is just "Android ,
     * <model>".
     */
    public static String getDeviceModel() {
        StringBuilder builder = new StringBuilder("Android ");
        try {
            Field[] fields = Build.VERSION_CODES.class.getFields();

            String codeName = fields[Build.VERSION.SDK_INT + 1].getName();

            builder.append(codeName);
        } catch (Exception ignore) {}

        builder.append(", " + Build.MODEL);
        return builder.toString();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        try {

            final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this)
                    .setBuildConfigClass(BuildConfig.class)
                    .setReportFormat(StringFormat.JSON);
            builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                    .setUri("https://errors.example/api/?action=error.create&tokenID=YOUR_TOKEN_ID")
                    .setHttpMethod(HttpSender.Method.POST)
                    .setEnabled(true);

            ACRA.init(this, builder);
        } catch (Exception ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // limit ORMLite logging to errors
        System.setProperty("com.j256.ormlite.logger.level", "ERROR");
        System.setProperty("log.tag.ORMLite", "ERROR");
        System.setProperty("log.tag.DaoManager", "ERROR");
        System.setProperty("log.tag.TableUtils", "ERROR");
        // ORMLite's logger also gets a log file name. All these properties are set before this
        // method creates any DAO-using service.
        System.setProperty("com.j256.ormlite.logger.file", "log.out");

        final EventBus mBus = EventBus.getDefault();

        // The services must be created first, because until then their fields are still null and
        // cannot be registered.
        instantiateServices(mBus);

        // Each service is registered so its own @Subscribe methods receive events. Registering
        // this object last makes the handlers below active.
        mBus.register(trackingService);
        mBus.register(eventService);
        mBus.register(lectureService);
        mBus.register(personService);
        mBus.register(companyService);
        mBus.register(feedService);
        mBus.register(fileService);
        mBus.register(speakerService);
        mBus.register(notificationService);
        mBus.register(advertisementService);
        mBus.register(quizService);
        mBus.register(linkService);
        mBus.register(sponsorService);
        mBus.register(signInService);
        mBus.register(checkInOutService);
        mBus.register(lodgingService);
        mBus.register(feedbackService);
        mBus.register(eventBeaconService);
        mBus.register(linkedInService);
        mBus.register(gamingService);
        mBus.register(photoService);
        mBus.register(chatService);
        mBus.register(commentService);
        mBus.register(materialsService);
        mBus.register(questionService);

        mBus.register(this);

        applicationSubscribers = new ApplicationSubscribers(this);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Uses the application context and AlarmManager so the upload schedule does not depend on
        // any activity.
        uploadIntentHelper = new UploadIntentHelper(alarmManager, getApplicationContext());
        uploadIntentHelper.scheduleUpload();
    }

    /**
     * Instantiates the application services.
     */
    public void instantiateServices(EventBus mBus){
        // Each service gets the bus and this application, except TrackingService, which gets only
        // the context, and LinkedInService, which gets only the bus. onCreate calls this before
        // any register call. Calling it again would create fresh instances that are not
        // registered.
        trackingService = new TrackingService(this);
        eventService = new EventService(mBus,this);
        lectureService = new LectureService(mBus,this);
        personService = new PersonService(mBus,this);
        companyService = new CompanyService(mBus,this);
        feedService = new FeedService(mBus,this);
        fileService = new FileService(mBus,this);
        speakerService = new SpeakerService(mBus,this);
        notificationService = new NotificationService(mBus,this);
        advertisementService = new AdvertisementService(mBus,this);
        quizService = new QuizService(mBus,this);
        linkService = new LinkService(mBus,this);
        sponsorService = new SponsorService(mBus,this);
        signInService = new SignInService(mBus,this);
        checkInOutService = new CheckInOutService(mBus,this);
        lodgingService = new LodgingService(mBus,this);
        feedbackService = new FeedbackService(mBus,this);
        linkedInService = new LinkedInService(mBus);
        eventBeaconService = new EventBeaconService(mBus,this);
        gamingService = new GamingService(mBus, this);
        photoService = new PhotoService(mBus, this);
        chatService = new ChatService(mBus, this);
        commentService = new CommentService(mBus, this);
        materialsService = new MaterialsService(mBus, this);
        questionService = new QuestionService(mBus, this);
    }

    /**
     * Marker event. Posting it signs the user out and returns to MainActivity.
     */
    public static class UnauthorizedEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorizedAccess(UnauthorizedEvent event) {
        // Sign-out errors are ignored, so the restart always happens.
        try {
            GlobalContents.signOut(this);
        } catch (Exception ignore) {}

        Intent intent = new Intent(this, MainActivity.class);

        // NEW_TASK is needed because this starts an activity from the Application context.
        // CLEAR_TASK replaces the whole back stack with a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    public static class OnExitEvent {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(OnExitEvent event) {
        // Shows the access-closed toast, drops the current event from the session and restarts
        // MainActivity the same way as the unauthorized case.
        ToastHelper.make(R.string.event_access_closed, this);
        try {
            GlobalContents.getGlobalContents(this).destroyCurrentEventForSession();
        } catch (Exception ignore) {}

        Intent intent = new Intent(this, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }


    /**
     * Marker event with no subscriber in this class.
     */
    public static class InEventerNotEnrolled {
    }

    /**
     * A non-null picture sends the share down the image path. An event with a null activity is
     * ignored.
     */
    public static class ShareIntentEvent {
        public String text = null;
        public String picture = null;
        public Activity activity = null;

        public ShareIntentEvent(String text, String picture, Activity activity) {
            this.text = text;
            this.picture = picture;
            this.activity = activity;
        }
    }

    /**
     * Set from the start of an image share until onPostExecute or a permission denial. While it is
     * set, every further ShareIntentEvent is dropped.
     */
    private boolean lock = false;

    /**
     * Loads the picture's bitmap on a background thread, inserts it into MediaStore images as
     * "temporary_file", and uses the returned path as the stream URI. A null bitmap clears the
     * intent, so no chooser appears. An IOException leaves uri null, and the intent is then sent
     * with the text only.
     */
    private void doShareWithImage(final ShareIntentEvent ev) {
        new AsyncTask<String, String, String>() {

            private Intent intent;

            @Override
            protected String doInBackground(String... strings) {
                Uri uri = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/*");

                    GlobalContents globalContents = GlobalContents.getGlobalContents(ev.activity);

                    Bitmap photoBmp = globalContents.getImageLoader(ev.picture).get();

                    if (photoBmp == null) {
                        intent = null;
                        return null;
                    }

                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), photoBmp, "temporary_file", null);

                    uri = path != null ? Uri.parse(path) : null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, ev.text);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // The lock is released first, so a failure in the launch below cannot leave shares
                // blocked. Any exception from startActivity is only printed.
                lock = false;

                try {
                    if (intent != null)
                        ev.activity.startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * The permission callbacks are registered only once and read this field instead of capturing
     * ev. Later shares through the same PermissionsManager therefore act on the newest event.
     */
    private ShareIntentEvent lastShareIntentEvent;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareIntent(final ShareIntentEvent ev) {
        // A share already running drops the new event. This check comes before the null-activity
        // check.
        if (lock) return;
        if (ev.activity == null) return;
        if (ev.picture != null) {
            // Image shares are handled only when the activity implements ActionPermission.
            // Otherwise nothing happens and the lock is left untouched.
            if (ev.activity instanceof ActionPermission) {
                lock = true;
                lastShareIntentEvent = ev;

                PermissionsManager permissionsManager = ((ActionPermission) ev.activity).getPermissionManager();

                // Request code 8 is the key for the share callbacks. They are registered only when
                // none exist yet under that code.
                PermissionCallbacks callbacks = permissionsManager.getPermissionCallbacks(8);

                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

                if (callbacks == null) {
                    permissionsManager.registerPermissionCallbacks(8,
                            new PermissionCallbacks() {
                        @Override
                        public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                            doShareWithImage(lastShareIntentEvent);
                        }

                        @Override
                        public void onPermissionsGranted(int requestCode, List<String> perms) {
                            doShareWithImage(lastShareIntentEvent);
                        }

                        @Override
                        public void onPermissionsDenied(int requestCode, List<String> perms) {
                            // A denial releases the lock and shows a toast on the activity of the
                            // last share event.
                            lock = false;
                            ToastHelper.make(R.string.access_storage_permission_denied, lastShareIntentEvent.activity);
                        }
                    });
                }

                // The result comes back through the callbacks stored under the same code 8.
                permissionsManager.doCheckForPermissions(ev.activity,
                        8,
                        R.string.access_storage_rationale,
                        permissions);
            }
        } else {
            // Text-only share. It checks whether any app handles an image/jpeg SEND. If one does,
            // it starts a text/plain SEND directly with NEW_TASK and no chooser. If none does,
            // nothing happens.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!resInfo.isEmpty()) {
                Intent chooserIntent = new Intent(Intent.ACTION_SEND);
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.setType("text/plain");
                chooserIntent.putExtra(Intent.EXTRA_TEXT, ev.text);
                ev.activity.startActivity(chooserIntent);
            }
        }
    }

    private ApplicationSubscribers applicationSubscribers;
    private UploadIntentHelper uploadIntentHelper;

    /**
     * companyService and eventService are public so other code can reach them. The rest are
     * private and simply keep the registered instances referenced for the application's lifetime.
     */
    public CompanyService companyService;
    public EventService eventService;
    private LectureService lectureService;
    private PersonService personService;
    private FeedService feedService;
    private FileService fileService;
    private SpeakerService speakerService;
    private SponsorService sponsorService;
    private NotificationService notificationService;
    private AdvertisementService advertisementService;
    private QuizService quizService;
    private QuestionService questionService;
    private LinkService linkService;
    private SignInService signInService;
    private CheckInOutService checkInOutService;
    private LodgingService lodgingService;
    private FeedbackService feedbackService;
    private EventBeaconService eventBeaconService;
    private LinkedInService linkedInService;
    private TrackingService trackingService;
    private GamingService gamingService;
    private PhotoService photoService;
    private ChatService chatService;
    private CommentService commentService;
    private MaterialsService materialsService;
}
