/*
 * Shows the current event's photos in a two-column grid. The grid is filled first from the local
 * ORMLite table and then from the server through EventBus. onViewCreated resets paging, loads
 * cached rows and posts a GetPhotosEvent. onGotPhotosEvent handles each page on the main thread
 * and replaces the cached rows when the first page arrives; loadPhotos then appends the page,
 * queues it for saving on a background thread and advances offset. Scrolling posts further page
 * requests until an empty page sets reachedEnd. Admins can pick and crop an image, which is
 * uploaded and then registered as an event photo, after which the grid refreshes.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FullScreenPhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PhotosAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PhotoService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class PhotoFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {

    public static String TAG = "EventActivity$PhotoFragment";
    private GlobalContents globalContents;
    private ToolbarActivity mainActivity = null;
    private Person user;
    private Event currentEvent;
    private Tracking tracking;
    private View rootView;
    private RecyclerView gridview;
    private View layoutNoContent;
    private View layoutContent;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private PhotosAdapter adapter;
    private Bitmap selectedImage;
    private ByteArrayOutputStream imageBytes = null;
    private File croppedImageFile;
    private File imageFile;
    private boolean changedPicture = false;
    /**
     * Paging state shared by the scroll listener, onRefresh and the response handlers: limit is
     * the page size sent with each request, offset is the start of the next page, and counter
     * counts pages received since the last flush.
     */
    private int limit = Constants.API_LIMIT, offset = 0, counter = 0;
    /**
     * Set when the server returns an empty page; it stops the scroll listener from requesting more
     * until flush clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Obtained in onCreate; loadFromBD and the first-page delete in onGotPhotosEvent both depend
     * on it.
     */
    private Dao<Photo, Integer> photoDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            mainActivity = (ToolbarActivity) getActivity();
            photoDao = ContentHelper.getDbHelper(mainActivity).getPhotoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);
    }
    /**
     * Bound to this fragment; it runs the permission checks, the capture or pick, and the crop
     * whose results arrive in onActivityResult.
     */
    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = ((ToolbarActivity) getActivity());
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/photos", user.getPersonID(), new Date().getTime()));
        }

        rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridview = (RecyclerView) rootView.findViewById(R.id.gridview);
        // GridLayoutManager extends LinearLayoutManager, which is why the cast in
        // configureScrollListener succeeds.
        gridview.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridview.setItemAnimator(new DefaultItemAnimator());
        configureScrollListener();

        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        layoutContent = rootView.findViewById(R.id.layoutContent);

        ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imagePlaceholder.setBackgroundResource(R.drawable.fotos_empty);
        textTitle.setText(R.string.photos_gallery_title);
        textMessage.setText(R.string.text_no_photos);
        // The empty-state layout shows until cached rows or a server page arrive.
        noContent();

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(gridview);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new PhotosAdapter(getActivity());
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PhotosAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PhotosAdapter.ViewHolder viewHolder) {
                Intent intent = new Intent(getActivity(), FullScreenPhotoActivity.class);
                // FullScreenPhotoActivity receives the tapped item's position and image URL as
                // extras.
                intent.putExtra("position", viewHolder.currentPosition);
                intent.putExtra("photoUrl", viewHolder.photoUrl);
                getActivity().startActivity(intent);
            }
        });
        gridview.setAdapter(adapter);

        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.PHOTO, mainActivity);

        // flush and loadFromBD show cached rows; onRefresh then flushes again, empties the grid
        // and requests page zero, so the server result replaces the cached list.
        flush();
        loadFromBD();
        onRefresh();
    }

    public void configureScrollListener() {
        // A new listener is installed on each flush; setOnScrollListener keeps a single listener,
        // so the previous one is dropped.
        gridview.setOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager)gridview.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Loads more only when at least one full page is shown and no empty page has come
                // back; with a limit of 20 and 12 items loaded, nothing more is requested.
                if (totalItemsCount >= limit && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
                    EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
                }
            }
        });
    }

    // if there's already pictures
    public void loadFromBD(){
        try {
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            queryBuilder.orderBy("date", false);
            Where<Photo, Integer> where = queryBuilder.where().eq("eventID", currentEvent.getEventID());

            List<Photo> dataList = where.query();
            if(dataList != null && !dataList.isEmpty()){
                hasContent();
            }

            adapter.setDataList(dataList);
        } catch (SQLException e) {

        }
    }

    private void hasContent() {
        layoutNoContent.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
    }

    private void noContent() {
        layoutNoContent.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Returns paging to the first page and empties the grid, so the next response is treated as
     * page zero.
     */
    private void flush() {
        limit = Constants.API_LIMIT;

        offset = 0;
        reachedEnd = false;
        counter = 0;

        adapter.setDataList(new ArrayList<Photo>());
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        // The request uses the event from GlobalContents and the freshly reset offset of 0.
        mPullToRefreshLayout.setRefreshing(true);
        flush();

        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();

        noContent();

        EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, event, limit, offset));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosEvent(PhotoService.GotPhotosEvent event) {
        // A non-200 code shows a network snackbar; the refresh spinner is still stopped below.
        if(event.response.code() == 200) {
            List<Photo> photos = event.response.body();
            if (photos == null || photos.isEmpty()) {
                // An empty page ends paging; on the first request this leaves the list empty and
                // the check below shows the empty state.
                this.reachedEnd = true;
            } else {

                // Offset 0 marks the first page. counter goes from 0 to 1, the grid is emptied and
                // this event's stored rows are deleted, so the saved page replaces the old cache.
                // A delete failure is ignored.
                if(offset == 0){
                    counter++;

                    adapter.setDataList(new ArrayList<Photo>());
                    try {
                        DeleteBuilder<Photo, Integer> db = photoDao.deleteBuilder();
                        db.where().eq("eventID", currentEvent.getEventID());
                        photoDao.delete(db.prepare());
                    } catch (SQLException e) {

                    }
                }

                hasContent();
                loadPhotos(photos);
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // Covers the case where nothing was added, such as an empty first page.
        if(adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()){
            noContent();
        }

        mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosErrorEvent(PhotoService.GotPhotosErrorEvent e) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        mPullToRefreshLayout.setRefreshing(false);

        if(adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()){
            noContent();
            loadFromBD();
        }
    }

    /**
     * Save in DB
     */
    public void loadPhotos(List<Photo> photos) {
        EventBus.getDefault().post(new SavePhotosToBD(photos));

        List<Photo> dataList = adapter.getDataList();
        Collections.sort(dataList, new Comparator<Photo>() {

            @Override
            public int compare(Photo lhs, Photo rhs) {
                return Long.valueOf(rhs.getDate()).compareTo(Long.valueOf(lhs.getDate()));
            }

        });

        adapter.addToDataList(photos);

        if(adapter.getDataList().isEmpty()){
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }

        mPullToRefreshLayout.setRefreshing(false);

        // The offset uses a fixed 20, not limit. After the first page counter is 1, so offset
        // becomes 20 and counter 2; the next page gives offset 40 and counter 3.
        offset = (counter * 20);
        counter++;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (ToolbarActivity) getActivity();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (user.isAdmin()) {
            inflater.inflate(R.menu.photo, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_file_upload){
            // Starts the helper's permission check and capture flow; its result returns through
            // onActivityResult.
            takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 9 and 10 are handled: 9 passes the picked picture to the helper, and
        // 10 is the crop result. Exceptions are printed and not rethrown.
        if (requestCode == 9){
            try {
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (requestCode == 10){
            try {
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data,
                        new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                            @Override
                            public void run(Activity activity) {
                                // In the crop callback, the cropped file is decoded and copied at
                                // the same size, then written as PNG into imageBytes. If decoding
                                // returns null, nothing is uploaded.
                                croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();

                                // Setup image for display
                                Bitmap image = BitmapHelper.decodeSampledBitmapFromFile(croppedImageFile.getAbsolutePath(), 0, 0);

                                if (image != null){
                                    selectedImage = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
                                    imageBytes = new ByteArrayOutputStream();
                                    selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                                    // upload file
                                    EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(), croppedImageFile, getActivity()));
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.PHOTO;
    }

    @Override
    public void onTabReSelect() {
        if(gridview != null)
            gridview.smoothScrollToPosition(0);
    }

    /**
     * Runs on the main thread. A null response means the upload failed. Otherwise the returned
     * URL is registered as a photo of the current event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileForProfileProcessed(FileService.FileUploadedEvent ev){
        if(ev.response == null){
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            String picture = ev.response.self.get("url").getAsString();
            // The instance is not stored; its constructor sends the create request, and the
            // response comes back through requestResults.
            new CreatePhoto(picture);
        }
    }

    /**
     * A Delegate that registers an uploaded image URL as a photo of the current event, using the
     * user's token. The request is sent from the constructor.
     */
    class CreatePhoto extends Delegate {

        public CreatePhoto(String pictureURL){
            Photo.create(
                    user.getTokenID(),
                    currentEvent.getEventID(),
                    pictureURL,
                    new DefAPI<String>(this)
            );
        }

        @Override
        public Context getContext() {
            // Supplies the host activity as the Context for the request.
            return mainActivity;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> serverResponse, JSONObject jsonObject, String errorMsg) {
            // A 200 triggers onRefresh so the new photo appears from page zero. A 401 shows a
            // toast and posts UnauthorizedEvent. Any other code, or no connection, shows the
            // network snackbar.
            if(hasInternet) {
                switch (serverResponse.code()){
                    case 200: {
                        onRefresh();
                        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);

                        break;
                    }

                    case 401: {
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        break;
                    }

                    default: {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

    }

    /**
     * ASYNC delivery runs these database writes off the main thread, one photo at a time in list
     * order.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSavePhotosToBD(SavePhotosToBD ev){
        for (Photo photo : ev.photos) {
            photo.saveToBD(mainActivity);
        }
    }

    /**
     * A private event type, so only this fragment posts it; its one use is passing a received page
     * to onSavePhotosToBD.
     */
    private class SavePhotosToBD {
        public List<Photo> photos;

        public SavePhotosToBD(List<Photo> photos){
            this.photos = photos;
        }
    }

}
