/*
 * Keeps process-wide state that all activities share in static fields: the signed-in user, the
 * current event, lecture and quiz, and the chosen splash ad. Each instance is a short-lived
 * wrapper around a Context, returned fresh by getGlobalContents. The user and current event are
 * loaded lazily from ContentHelper on first read and written back through it, and signOut clears
 * the stored copies, the database and the shared preferences. Image loading goes through one
 * lazily built Picasso, which tries the disk cache first and the network only on failure.
 * loadAdvertisement fetches the event's splash ads, and displayAdvertisement then draws one by
 * weight, records it in Tracking and opens AdActivity once its bitmap loads.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalmeria.inevent.AdActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.RoundedTransformation;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class GlobalContents {

    /** Global Contents
     *
     *  Essa é a classe global do nosso programa, tudo que seja
     *  global e de constante acesso por todas as activities
     *  deve estar dentro dessa classe.
     *
     *  Objetos mantidos por essa classe, não devem ser utilizados
     *  para operações de leitura e inserção, para isso ele apenas
     *  mantém o objeto em memória para que as activities tenham
     *  acesso imediato à este.
     *
     *  */

    private static File croppedImageFile;
    /**
     * Static, so one cropped file is shared across activities until it is replaced; it starts as
     * null.
     */
    public static File getCroppedImageFile() {
        return croppedImageFile;
    }
    public static void setCroppedImageFile(File croppedImageFile) {
        GlobalContents.croppedImageFile = croppedImageFile;
    }

    /**
     * Per-instance Context used by the image loaders, dipToPixels and every ContentHelper call.
     */
    protected Context context;
    /* Todo objeto aqui protegido, assim como seu retorno através do objeto
    *  único GlobalContents, deve ser uma referencia temporária, as mesmas
    *  não devem ser utilizadas para operações de leitura/inserção de dados.
    *
    *  Para leitura/inserção de dados, deve ser utilizado o ContentHelper
    *  e suas classes herdadas.
    *
    *  Objetos mantidos por essa classe servem apenas para facilitar o compartilhamento
    *  de dados entre Activities.
    *
    * */
    protected static Person authenticatedUser = null, currentUser = null;
    /**
     * Static like the users above, so every instance reads and writes the same value.
     * getCurrentEvent fills it lazily and setCurrentEvent replaces it.
     */
    protected static Event currentEvent = null;
    protected static Lecture currentLecture = null;
    protected static Quiz currentQuiz = null;

    /**
     * Captured once at class load in the static block, before any setTimeZone call can change the
     * default.
     */
    private static final TimeZone defaultTimeZone;

    private GlobalContents (Context currentContext) {
        context = currentContext;
        randomGenerator = new Random();
    }

    /**
     * Changes the JVM-wide default zone, so any later code in the process that relies on the
     * default zone uses this one. restoreTimeZone puts back the zone captured at class load.
     */
    public static void setTimeZone (TimeZone timeZone) {
        TimeZone.setDefault(timeZone);
    }
    public static void restoreTimeZone () {
        TimeZone.setDefault(defaultTimeZone);
    }

    /**
     * The tool set is kept as the string from getTools under the key "tool". getTool builds a new
     * Tool from that string on every call rather than caching one.
     */
    public static void setTool (Tool tool, Context context) {
        ContentHelper.setKey(context, "tool", tool.getTools());
    }
    public static Tool getTool (Context context) {
        return new Tool(ContentHelper.getKey(context, "tool"));
    }
    /**
     * Persisted as its JSON string under the key "placeholder"; getPlaceholder rebuilds a new
     * object from that string each time.
     */
    public static void setPlaceholder (Placeholder placeholder, Context context) {
        ContentHelper.setKey(context, "placeholder", placeholder.getJson());
    }
    public static Placeholder getPlaceholder (Context context) {
        return new Placeholder(ContentHelper.getKey(context, "placeholder"));
    }

    public static boolean isBeforeIceCreamSandwich() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isBeforeHoneycomb() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns a new instance on each call. Static state is shared, but instance fields such as
     * eventAds, adTarget and fromLogin start fresh each time.
     */
    public static GlobalContents getGlobalContents (Context currentContext) {
        return new GlobalContents(currentContext);
    }

    /**
     * volatile is needed for the double-checked locking below, so that a thread seeing a non-null
     * value also sees the fully built Picasso.
     */
    static private volatile Picasso picassoSingleton = null;
    private Random randomGenerator;
    /**
     * The Context of the first caller builds the shared instance, and contexts passed later are
     * ignored. The OkHttp3Downloader gets Integer.MAX_VALUE as its disk cache size in bytes.
     */
    private static Picasso with(Context context) {
        if (picassoSingleton == null) {
            synchronized (Picasso.class) {
                if (picassoSingleton == null) {
                    picassoSingleton = new Picasso.Builder(context).downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE)).build();
                }
            }
        }
        return picassoSingleton;
    }

    public RequestCreator getImageLoader (String url) {
        // Picasso rejects an empty path, so an empty url is mapped to null, which only shows the
        // placeholder. url must be non-null, since isEmpty is called on it. RGB_565 uses two bytes
        // per pixel instead of four and drops alpha.
        return with(this.context).load((url.isEmpty())?null:url).config(Bitmap.Config.RGB_565);
    }

    public RequestCreator getImageLoader (int url) {
        return with(this.context).load(url).config(Bitmap.Config.RGB_565);
    }

    /**
     * NetworkPolicy.OFFLINE reads only from the cache. If that misses, onError repeats the request
     * with the default policy, which may reach the network. The other String overloads that take a
     * target and their own callback follow this same two-step pattern.
     */
    public void getImageLoader (final String url, final ImageView target) {
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).into(target, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                getImageLoader(url).into(target);
            }
        });
    }

    /**
     * The placeholder resource is set on both attempts, so it stays visible while the network
     * retry runs.
     */
    public void getImageLoader (final String url, final ImageView target, @DrawableRes final int resId) {
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(resId)
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).placeholder(resId).into(target);
                    }
                });
    }

    public void getImageLoader (final String url, final ImageView target, String initials) {
        // The initials bitmap serves as both placeholder and error image, so the view still shows
        // the initials if both cache and network fail.
        final BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, initials));
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(placeholder)
                .error(placeholder)
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).placeholder(placeholder).error(placeholder).into(target);
                    }
                });
    }

    /**
     * Skips the offline-first step, goes straight to the default policy and passes the caller's
     * callback through.
     */
    public void getImageLoader (final String url, final ImageView target, Callback listener) {
        getImageLoader(url).into(target, listener);
    }

    public void getImageLoader (final String url, final ImageView target, final float round) {
        // round is in dp and is converted to pixels for each attempt, so the corner size looks
        // alike across screen densities.
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE).transform(new RoundedTransformation(dipToPixels(round), 0))
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).transform(new RoundedTransformation(dipToPixels(round), 0)).into(target);
                    }
                });
    }

    public void getImageLoader (final String url, final ImageView target, final float round, String initials) {
        final BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, initials));
        getImageLoader(url).networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(placeholder)
                .error(placeholder)
                .transform(new RoundedTransformation(dipToPixels(round), 0))
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        getImageLoader(url).placeholder(placeholder).error(placeholder)
                                .transform(new RoundedTransformation(dipToPixels(round), 0))
                                .into(target);
                    }
                });
    }

    public void getImageLoader (int url, final ImageView target) {
        getImageLoader(url).into(target);
    }

    /**
     * For example, 8 dp on a screen with density 2.0 gives 16 px. The cast drops any fraction, so
     * 8.3 dp at density 1.5 gives 12 px, not 12.45.
     */
    public int dipToPixels(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    static public void dismissKeyboard(Activity currentActivity) {
        try {
            InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus may be null when no view has focus. Any such exception is caught,
            // and the keyboard is left as it is.
            if (imm.isAcceptingText()) imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {}
    }

    /**
     * Set and cleared by callers. The ad target checks it, so AdActivity is started only while the
     * flag is true.
     */
    protected static boolean isMainActivityAlive = false;

    public static void setMainActivityAlive() {
        isMainActivityAlive = true;
    }
    public static void setMainActivityAliveFalse() {
        isMainActivityAlive = false;
    }
    public static boolean isMainActivityAlive() {
        return isMainActivityAlive;
    }

    private void loadAuthenticatedUser () {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        authenticatedUser = ch.getAuthenticatedUser(this.context);
    }

    /**
     * Loads from ContentHelper only while the static field is null, so a null result is looked up
     * again on the next call.
     */
    public Person getAuthenticatedUser() {

        if (authenticatedUser == null) {
            loadAuthenticatedUser();
        }

        return authenticatedUser;
    }

    /**
     * Updates the in-memory copy and the stored copy together.
     */
    public void setAuthenticatedUser(Person user) {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        authenticatedUser = user;
        ch.insertAuthenticatedUser(user, this.context);
    }

    /**
     * Removes only the stored copy; the static authenticatedUser stays set until signOut nulls it.
     * Returns this so that clears can be chained.
     */
    public GlobalContents destroyAuthenticatedUser() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyAuthenticatedUser(this.context);
        return this;
    }

    public Event getCurrentEvent() {

        if (currentEvent == null) {
            loadCurrentEventForSession();
        }

        return currentEvent;
    }

    /**
     * Clears this instance's cached ads, so the next loadAdvertisement on this instance fetches
     * the new event's ads.
     */
    public void setCurrentEvent(Event ce) {
        currentEvent = ce;
        eventAds = null;
    }

    public Person getCurrentPerson() {
        return currentUser;
    }

    public void setCurrentPerson(Person cp) {
        currentUser = cp;
    }

    public Lecture getCurrentLecture() {
        return currentLecture;
    }

    public void setCurrentLecture (Lecture cl) {
        currentLecture = cl;
    }

    public Quiz getCurrentQuiz () {return currentQuiz;}

    public void setCurrentQuiz (Quiz currentQuiz) {GlobalContents.currentQuiz = currentQuiz;}

    /**
     * Persists whatever the static currentEvent holds at the time of the call.
     */
    public void storeCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.insertCurrentEvent(currentEvent, this.context);
    }

    private void loadCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        currentEvent = ch.getCurrentEvent(this.context);
    }

    /**
     * Like destroyAuthenticatedUser, clears only the stored copy and returns this for chaining.
     */
    public GlobalContents destroyCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyCurrentEvent(this.context);
        return this;
    }

    public GlobalContents destroySynchronizerData() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyAllObjectToSynchronize(this.context);
        return this;
    }

    public boolean hasGivenCorrectPassword(Event event) {
        /** Assim saberemos se o usuário digitou a senha
         *  correta na hora de acessar o evento.
         */
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        return ch.hasGivenCorrectPassword(this.context, event);
    }

    /**
     * Builds and returns a new instance while leaving the static fields untouched; signOut
     * discards the result.
     */
    public GlobalContents resetGlobalContents(Context context) {
        return new GlobalContents(context);
    }

    /**
     * The user is read before anything is cleared, so the device dismissal request can still be
     * made for them; the empty delegate ignores its result. Next the database, the stored user,
     * the current event, the sync queue and the check-in controller are cleared. The shared
     * preferences file named after ContentHelper's package is then emptied with a synchronous
     * commit. Last, the static user is nulled, so the next getAuthenticatedUser looks it up again.
     */
    public static void signOut (final Context context) {

        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        if (user != null) {
            user.dismissThisDevice(context, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject requestResults, String rawResults) {

                }
                @Override
                public DefAPI getAPI() {
                    return null;
                }
                @Override
                public Context getContext() {
                    return null;
                }
                @Override
                public void bitmapDelegate(Bitmap bitmap, int width, int height) {

                }
            }));

        }
        ContentHelper.getDbHelper(context).clearDatabase();
        GlobalContents.getGlobalContents(context).destroyAuthenticatedUser()
                                                    .destroyCurrentEventForSession()
                                                    .destroySynchronizerData()
                                                    .resetGlobalContents(context);
        ContentHelper.destroyCheckInController(context);

        context.
                getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE).
                edit().
                clear().
                commit();
        authenticatedUser = null;

    }

    /**
     * Instance flag, so each instance from getGlobalContents starts with false.
     */
    public boolean fromLogin = false;

    static {
        // Guarda o fuso horário padrão para que restoreTimeZone possa voltar a ele.
        defaultTimeZone = TimeZone.getDefault();
    }

    public static interface OnChatReceived { public void onReceive (); };
    public static int chatWithPersonID = -1;

    public static OnChatReceived onChatReceivedListener = null;

    /**
     * Bitmap handed to AdActivity through this static field; it is set just before the activity is
     * started.
     */
    public static Bitmap adToShow = null;

    /**
     * The ad most recently drawn by displayAdvertisement.
     */
    public static Ad adToShowModel = null;
    /**
     * Picasso holds a Target only weakly, so this field keeps the ad target reachable until its
     * bitmap arrives.
     */
    private Target adTarget;

    /**
     * Splash ads of the current event, sorted by Ad's natural order. null means not fetched yet,
     * while an empty list means fetched with nothing to show.
     */
    protected List<Ad> eventAds = null;

    /**
     * The local LoadAd class does its work in its constructor. Without a cached list it asks the
     * current event for its ads and waits for requestResults; with one it goes straight to
     * displayAdvertisement. With no current event, nothing happens.
     */
    public void loadAdvertisement (final Context context, final long time) {

        class LoadAd extends Delegate {

            public LoadAd () {
                if (eventAds == null) {
                    DefAPI api = new DefAPI(this);
                    Event event = getCurrentEvent();
                    if (event != null)
                        event.getAds(api);
                } else displayAdvertisement(context, time);
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject requestResults, String rawResults) {

                // Results are used only when there is internet and a non-null body. Only ads whose
                // isSplash is true are kept. If none are, eventAds stays an empty list, so later
                // calls reach displayAdvertisement and stop at its size check instead of fetching
                // again.
                if (hasInternet) {
                    if (requestResults != null) {
                        try {
                            JSONArray data = requestResults.getJSONArray("data");
                            eventAds = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject d = data.getJSONObject(i);
                                Ad ad = new Ad(d);
                                if (ad.isSplash()) eventAds.add(ad);
                            }
                            if (eventAds.size() > 0) {
                                Collections.sort(eventAds);
                                displayAdvertisement(context, time);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reset to null so that the next call fetches again rather than
                            // keeping a half-filled list.
                            eventAds = null;
                        }
                    }
                }

            }

            @Override
            public void bitmapDelegate(Bitmap bitmap, int width, int height) {

            }
        }

        new LoadAd();

    }

    private void displayAdvertisement (final Context context, final long time) {

        /* Já passou o tempo desde a última exibição do ad em tela? */
        boolean shouldUpdate = UpdateManager.shouldUpdate("ad/view", context, time);
        // UpdateManager decides, under the key "ad/view" and with the given time value, whether
        // enough time has passed. If it has not, or there are no ads, nothing is shown.
        if (!shouldUpdate || eventAds.size() == 0) return;

        /* Contando o weight max */
        long maxWeight = 0;
        for (int c = 0; c < eventAds.size(); c++) maxWeight += eventAds.get(c).getWeight();
        // With all weights zero there is nothing to draw from.
        if (maxWeight <= 0) return;

        /* Sorteando o ad */
        int adRand = (int)Math.floor(Math.random() * maxWeight);
        // Math.random() lies in [0, 1), so floor gives 0 to maxWeight - 1, and this increment
        // makes it 1 to maxWeight. For weights 3, 1 and 2, maxWeight is 6: draws 1 to 3 pick the
        // first ad, 4 picks the second, and 5 or 6 pick the third. Each ad's chance is therefore
        // its share of the total.
        adRand++;

        int totalWeight = 0;
        for (int c = 0; c < eventAds.size(); c++) {
            totalWeight += eventAds.get(c).getWeight();
            if (adRand <= totalWeight) {
                /* Esse é o nosso eleito */
                adToShowModel = eventAds.get(c);
                break;
            }
        }

        /* Fazendo tracking */
        Tracking tracking = Tracking.getInstance(context);
        // The view is recorded only when there is a current event. It is logged under
        // "passive/ad/splash" with the ad id and the current time in milliseconds, then dispatched
        // at once.
        if (getCurrentEvent() != null) {
            tracking.track(new Tracking.Data(getCurrentEvent().getEventID(), "passive/ad/splash", adToShowModel.getId(), new Date().getTime()));
            tracking.dispatch();
        }

        adTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.e("A", "COMPLETE");
                // The bitmap is stored only when the flag is true, and before startActivity, so
                // that AdActivity finds it.
                if (GlobalContents.isMainActivityAlive()) {
                    adToShow = bitmap;
                    Intent i = new Intent(context, AdActivity.class);
                    context.startActivity(i);
                    Log.e("A", "SHOULD H STARTED");
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e("A", "FAIL");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e("A", "STARTED");
            }
        };

        // Uses Picasso's default shared instance, not the picassoSingleton built above.
        Picasso.with(context).load(adToShowModel.getImage()).into(adTarget);
        adToShowModel.setTag(adTarget);

    }

    /**
     * overridePendingTransition takes effect only when called right after startActivity or finish,
     * so these helpers belong immediately after those calls.
     */
    public static void slideTransitionBegin(Activity activity) {
        activity.overridePendingTransition(com.dalmeria.inevent.R.anim.intent_target, com.dalmeria.inevent.R.anim.intent_agent);
    }
    public static void slideTransitionFinish(Activity activity) {
        activity.overridePendingTransition(com.dalmeria.inevent.R.anim.finish_target, com.dalmeria.inevent.R.anim.finish_agent);
    }

    public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipeRefreshColor1, R.color.swipeRefreshColor2, R.color.swipeRefreshColor3);
    }

    public static void setStatusBarColor (Activity activity) {
        // Status bar colouring exists only from Lollipop on, so on older versions both overloads
        // do nothing. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take
        // effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The bar gets a darker shade that ColorUtil computes from the action bar colour.
            window.setStatusBarColor(ColorUtil.calculatePrimaryDark(ContextCompat.getColor(activity, R.color.actionBarBackground)));
        }
    }

    public static void setStatusBarColor (Activity activity, @ColorInt int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Reports the package as installed exactly when getPackageInfo finds the name without throwing
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled (String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
