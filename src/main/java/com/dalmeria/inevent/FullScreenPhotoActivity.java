/*
 * Shows every photo of the current event in a swipeable full-screen pager, opening at the page
 * given by the launching intent or the saved state, with back, download and share actions for the
 * visible page. onCreate loads the event's photos from the ORMLite photo DAO, newest first, hands
 * them to the inner adapter and then jumps to the requested page. The adapter inflates one
 * zoomable image page per photo and loads its image through GlobalContents. The share action uses
 * the same loader to get the bitmap, which it compresses to a JPEG file. Download passes the photo
 * URL to the system DownloadManager through DownloadHelper.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.view.TouchImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullScreenPhotoActivity extends Activity {

    /**
     * Index of the page to open, read from the "position" extra or the saved state;
     * onSaveInstanceState writes it back.
     */
    private int position = 0;
    /**
     * URL the launcher gave for the entry at position; it replaces that entry's URL when the two
     * differ.
     */
    private String photoUrl = "";
    private FullScreenPhotoAdapter adapter;

    private GlobalContents globalContents;
    private Event currentEvent;
    private Dao<Photo, Integer> photoDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        setContentView(R.layout.activity_full_screen_photo);
        GlobalContents.setStatusBarColor(this);
        ViewPager viewPager = findViewById(R.id.pager);

        // The adapter starts with an empty list, so the pager shows no pages until setDataList
        // fills it and notifies the pager.
        adapter = new FullScreenPhotoAdapter(this);
        viewPager.setAdapter(adapter);

        // A fresh launch reads the intent extras. With no extras at all there is nothing to show,
        // so the activity finishes and returns before the database is touched. A recreated
        // activity reads the saved Bundle instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                finish();
                return;
            }
            photoUrl = extras.getString("photoUrl", "");
            position = extras.getInt("position", 0);
        } else {
            // onSaveInstanceState writes only "position", so here "photoUrl" falls back to "" and
            // the URL override below is skipped.
            photoUrl = savedInstanceState.getString("photoUrl", "");
            position = savedInstanceState.getInt("position", 0);
        }
        try {
            photoDao = ContentHelper.getDbHelper(this).getPhotoDao();
            // Sorts by date, newest first, and filters to the current event's ID; position indexes
            // into this order.
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            queryBuilder.orderBy("date", false);
            Where<Photo, Integer> where = queryBuilder.where().eq("eventID", currentEvent.getEventID());
            List<Photo> dataList = where.query();
            try {
                // The override needs position to be inside the list and photoUrl to be non-blank
                // and different from the stored URL. For example, with 4 photos, position 2 and a
                // different photoUrl, item 2's Photo gets photoUrl and its page shows that image.
                // Any exception here, such as a null URL from getUrl, is ignored and the list is
                // used as loaded.
                if (dataList.size() > position) {
                    if (!dataList.get(position).getUrl().equals(photoUrl) && !photoUrl.trim().isEmpty()) {
                        Photo photo = dataList.get(position);
                        photo.setUrl(photoUrl);
                        dataList.set(position, photo);
                    }
                }
            } catch (Exception ignore) {}
            adapter.setDataList(dataList);
        } catch (SQLException e) {
            finish();
            return;
        }
        // Runs only after the data is set, so the pager has a page at this index to select.
        viewPager.setCurrentItem(position);

        final View actionBack = findViewById(R.id.actionBack);
        final View actionDownload = findViewById(R.id.actionDownload);
        final View actionShare = findViewById(R.id.actionShare);

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Downloads the photo of the page currently visible, which may differ from the page the
        // screen opened on.
        actionDownload.setOnClickListener(new View.OnClickListener() {

            boolean lock = false;

            @Override
            public void onClick(View view) {
                if (!lock) {
                    lock = true;
                    Photo photo = adapter.getItem(viewPager.getCurrentItem());
                    download(photo);
                    lock = false;
                }
            }
        });

        // The share lock stays set from the click until onPostExecute, so taps made while the
        // bitmap is being prepared are ignored.
        actionShare.setOnClickListener(new View.OnClickListener() {
            boolean lock = false;
            @Override
            public void onClick(View view) {
                if (!lock) {
                    lock = true;

                    // Capture the current page so it can be used inside the background task
                    final int currentItem = viewPager.getCurrentItem();

                    new AsyncTask<String, String, String>() {

                        private Intent intent;

                        @Override
                        protected String doInBackground(String... strings) {
                            // Runs on the background thread. A null bitmap means loading failed;
                            // the intent is then cleared and nothing is started.
                            Bitmap photoBmp = adapter.getBitmap(currentItem);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            if (photoBmp == null) {
                                intent = null;
                            } else {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Compresses the bitmap to a JPEG at quality 100 in memory and
                                // writes the bytes to a file that FileProviderHelper creates under
                                // the pictures directory. The FileProvider URI carries a read
                                // grant so the receiving app can open the file. If no file can be
                                // created, the intent is still sent, but with no stream attached.
                                photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                                File jpg = FileProviderHelper.createFile(getApplication(), Environment.DIRECTORY_PICTURES, "jpg");
                                if (jpg != null) {

                                    try (FileOutputStream fo = new FileOutputStream(jpg)) {
                                        fo.write(bytes.toByteArray());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    Uri uri = FileProviderHelper.getUri(getApplication(), jpg);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            // Opens a chooser titled with action_share. The lock is released on
                            // the main thread whether or not anything was started.
                            if (intent != null)
                                startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                            lock = false;
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", this.position);
    }

    /**
     * Saves the photo URL to the public Downloads folder as "photo-" plus the current epoch
     * milliseconds, so repeated downloads get different names. The file is made visible to the
     * media scanner, and a notification shows progress and completion. The request is then passed
     * to DownloadHelper.startDownload.
     */
    public void download(Photo photo) {
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(photo.getUrl()));

        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + new Date().getTime());

        r.allowScanningByMediaScanner();

        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadHelper.startDownload(this, r);
    }

    /**
     * Holds the photo list, which setDataList replaces as a whole. Each page's root view also
     * serves as its key object.
     */
    public class FullScreenPhotoAdapter extends PagerAdapter {
        private Activity activity;
        private List<Photo> dataList;
        private LayoutInflater inflater;

        private GlobalContents globalContents;

        public FullScreenPhotoAdapter(Activity activity) {
            this.activity = activity;
            this.dataList = new ArrayList<>();
            globalContents = GlobalContents.getGlobalContents(this.activity);
        }

        /**
         * Throws IndexOutOfBoundsException for a pos outside the current list.
         */
        public Photo getItem(int pos) {
            return dataList.get(pos);
        }

        /**
         * Blocks on the image loader's get(), so the share task calls it from its background
         * thread. An IOException is printed and the method returns null.
         */
        public Bitmap getBitmap(int pos) {
            Bitmap bitmap = null;
            try {
                bitmap = globalContents.getImageLoader(getItem(pos).getUrl()).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        public void setDataList(List<Photo> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated without being attached, added to the container by hand, and
            // its URL and TouchImageView are handed to GlobalContents' image loader.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View viewLayout = inflater.inflate(R.layout.fragment_full_screen_photo, container, false);

            TouchImageView imageView = viewLayout.findViewById(R.id.imageView);

            Photo photo = dataList.get(position);

            globalContents.getImageLoader(photo.getUrl(), imageView);

            container.addView(viewLayout);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of fragment_full_screen_photo to be a RelativeLayout; any
            // other root type throws ClassCastException.
            container.removeView((RelativeLayout) object);
        }
    }
}
