/*
 * Lists the device's video folders from MediaStore and switches to a grid of one folder's videos
 * when a folder is tapped. Tapping a video starts a popup playback service. onCreate wires the
 * toolbar and ads, then loadVideoBuckets fills the folder list. A folder tap runs
 * loadBucketVideos, which queries that folder and hands grid setup to videoLoaderTask on a worker
 * thread that posts back to the UI thread. The chosen video, its index, the video list, the popup
 * flags and the popup counter live in public static fields and in NewsMarathonHelper, where other
 * classes can read them.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.SettingsActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.BucketAdapter;
import unnamed.BucketInfo;
import unnamed.VideoGridAdapter;
import unnamed.VideoItem;
import unnamed.ThumbnailLoadTask;
import unnamed.AppPreferences;
import unnamed.MediaType;
import unnamed.VideoLoader;

/**
 * Most state here is static, so it belongs to the class rather than to one instance of this
 * screen; a new instance starts from whatever values an earlier instance or another class left
 * behind.
 */
public class PopupModeActivity extends BaseActivity {
    /**
     * Counts popups started through the multi-popup branch of the grid click handler, which
     * refuses a new popup once this equals 3; the single-popup path for VideoPopupService4 never
     * changes it.
     */
    public static int activePopupCount = 0;
    private BucketAdapter bucketAdapter;
    /**
     * Assigned in onCreate and read by the grid click handler to choose between multi-popup and
     * single-popup behaviour.
     */
    public static AppPreferences preferences;
    /**
     * Rebuilt for each opened folder by loadBucketVideos, which also points
     * NewsMarathonHelper.videoList and shuffledVideoList at this same list object.
     */
    public static ArrayList<VideoItem> videoList;
    public static int selectedIndex = 0;
    public static int initialPosition = -1;
    /**
     * Each flag is given a fixed value just before its service is started: 200, 300, 400 and 100
     * for popups 1 to 4. Nothing in this class resets them.
     */
    public static int popup1Flag;
    public static int popup2Flag;
    public static int popup3Flag;
    public static int popup4Flag;
    /**
     * In multi-popup mode the first of these three that is true picks the service. With the
     * defaults here, popup 1 is picked until popup1Enabled is set false from outside this class.
     */
    public static boolean popup1Enabled = true;
    public static boolean popup2Enabled;
    public static boolean popup3Enabled;
    /**
     * Holds the cursor of the most recently opened folder so other classes can reach it; each
     * folder tap replaces it, and this class does not close it.
     */
    public static Cursor videoCursor = null;
    private AdView mAdView;
    public static String selectedPath;
    /**
     * Gates loading a folder's videos on tap; nothing in this class sets it to false.
     */
    private boolean autoLoadVideos = true;
    /**
     * Thumbnail tasks started for on-screen grid cells. The set is checked so a task already
     * present is not started twice, and it is emptied, with each task cancelled, whenever the grid
     * scrolls.
     */
    public static Set<ThumbnailLoadTask> loadingTasks = new HashSet<ThumbnailLoadTask>();
    private VideoGridAdapter videoAdapter;
    private GridView videoGrid = null;
    private ViewFlipper viewFlipper;
    private ArrayList<BucketInfo> bucketList;
    private ListView bucketListView;
    private InterstitialAd mInterstitialAd;

    /**
     * Gates every ad request and ad display in this class. It is called again at each use rather
     * than cached, so the delayed interstitial and the settings menu see the connectivity of that
     * moment.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreenmode);
        /* Add Toolbar as Action Bar*/
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /* On Back Pressed */
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow goes through the same path as the hardware back key.
                onBackPressed();
            }
        });
        /*  Adview*/
        mAdView = (AdView) findViewById(R.id.adView);
        // Any exception from the banner request is printed and swallowed, so the rest of onCreate
        // still runs.
        if (isNetworkConnected()) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /* Interstialads on Screen Open */
        if (isNetworkConnected()) {
            try {
                // The interstitial is created only if a network is connected at this moment;
                // otherwise mInterstitialAd stays null for this instance.
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getResources()
                        .getString(R.string.interstitial_ad_id));
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        // Reloading after each close keeps a fresh ad ready for the next show,
                        // such as the one before opening settings.
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Gives the interstitial 4000 ms after onCreate to load. If it is not loaded by then,
        // nothing is shown and this timer does not retry.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isNetworkConnected()) {
                    try {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This method will be executed once the timer is over

            }
        }, 4000);
        preferences = AppPreferences.getInstance(this);
        videoGrid = (GridView) findViewById(R.id.gridview);
        this.viewFlipper = ((ViewFlipper) findViewById(R.id.fragment_create_gallery_flipper));
        this.bucketListView = ((ListView) findViewById(R.id.fragment_create_gallery_listview));
        this.bucketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Videos are loaded only while the flipper shows its first child, the folder list.
                // The flipper then advances to its next child whether or not a load happened.
                if ((PopupModeActivity.this.viewFlipper.getDisplayedChild() == 0) && (autoLoadVideos)) {
                    PopupModeActivity.this.loadBucketVideos(PopupModeActivity.this.bucketList.get(position).getName());
                }
                PopupModeActivity.this.viewFlipper.showNext();
            }
        });
        this.bucketList = new ArrayList<BucketInfo>();
        // The folder list is filled synchronously on the UI thread: one grouped query for the
        // folders plus one count query per folder.
        loadVideoBuckets();
        // -1 means no video is preselected when the screen opens; the grid has no videos yet
        // until a folder is opened.
        if (initialPosition != -1 && videoGrid.getAdapter() != null)
            videoGrid.getAdapter().getView(initialPosition, null, null).performClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fullscreen_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The settings item shows the interstitial if one is loaded, then opens SettingsActivity
        // either way, and still falls through to the superclass handler.
        if (id == R.id.action_settings) {
            if (isNetworkConnected()) {
                try {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent i = new Intent(PopupModeActivity.this, SettingsActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Load video buckets <p>.
     */
    @SuppressLint("ShowToast")
    private void loadVideoBuckets() {
        // Only the first two projected columns are used for grouping; DATE_TAKEN and DATA come
        // from whichever row the grouped query returns for each folder.
        String[] projection = new String[]{
                MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
        // The selection closes the parenthesis the resolver wraps around the WHERE clause and
        // appends GROUP BY on columns 1 and 2 (bucket id and display name), so each returned row
        // is one folder. The sort puts folders with the newest video first: if folder A's newest
        // video is from yesterday and folder B's is from today, B comes before A.
        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "1) GROUP BY 1,(2",
                null, "MAX(datetaken) DESC");
        Log.v("ListingImages", " query count=" + cursor.getCount());
        if (cursor
                .moveToFirst()) {
            int bucketColumn = cursor
                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

            int dateColumn = cursor
                    .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

            int dataColumn = cursor
                    .getColumnIndex(MediaStore.Video.Media.DATA);

            int bucketIdColumn = cursor
                    .getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
            // A continue inside this do-while jumps to the moveToNext condition, so rows with a
            // null or empty folder name are skipped and the loop still advances.
            do {
                String bucket = cursor
                        .getString(bucketColumn);
                String date = cursor
                        .getString(dateColumn);
                String data = cursor
                        .getString(dataColumn);
                long bucketId = cursor
                        .getInt(bucketIdColumn);
                if (bucket == null || bucket.length() <= 0)
                    continue;
                BucketInfo bucketInfo = new BucketInfo();
                bucketInfo.setBucketId(bucketId);
                bucketInfo.setName(bucket);
                bucketInfo.setDateTaken(date);
                bucketInfo.setData(data);
                // Each kept folder costs a separate query here to fill in its count.
                bucketInfo.setVideoCount(countBucketVideos(bucket));
                this.bucketList.add(bucketInfo);
                Log.v("ListingImages", " bucket=" + bucket + "  date_taken=" + date + "  _data=" + data + " bucket_id=" + bucketId);
            } while (cursor.moveToNext());
        }
        cursor.close();

        refreshBucketAdapter();
    }

    /**
     * Counts rows whose display name equals the given name, so two folders in different paths that
     * share a name are counted together. Returns 0 for an empty result or when the query throws.
     */
    private int countBucketVideos(String bucket) {
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, (MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?"),
                    new String[]{bucket},
                    "datetaken DESC");
            if (cursor.getCount() > 0) {
                int count = cursor.getCount();
                cursor.close();

                return count;
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * With an empty folder list nothing happens and the list view keeps no adapter. Otherwise the
     * adapter is created once and reused, and setBuckets and setAdapter run on every call.
     */
    private void refreshBucketAdapter() {
        if (this.bucketList.size() > 0) {
            if (this.bucketAdapter == null) {
                this.bucketAdapter = new BucketAdapter(this);
            } else {
                this.bucketAdapter.notifyDataSetChanged();
            }
            this.bucketAdapter.setBuckets(this.bucketList);
            this.bucketListView.setAdapter(this.bucketAdapter);
        }
    }

    /**
     * Selects the folder's videos by display name, newest first, and keeps the cursor in
     * videoCursor. The worker thread is started only when the folder has at least one row.
     */
    private void loadBucketVideos(String bucket) {
        try {
            videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, (MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?"), new String[]{bucket},
                    "datetaken DESC");
            if (videoCursor.getCount() > 0) {
                videoList = new ArrayList<VideoItem>();
                videoList.addAll(VideoLoader.load(videoCursor,
                        MediaType.VIDEO));

                new Thread(videoLoaderTask).start();
            }
            if (videoList.size() > 0) {
                NewsMarathonHelper.videoList = videoList;
                // Collections.shuffle reorders videoList in place after the worker thread has been
                // started. Because the three fields share one list object, the grid click handler,
                // which reads through NewsMarathonHelper.videoList, looks up positions in this
                // same shuffled list.
                Collections.shuffle(videoList);
                NewsMarathonHelper.shuffledVideoList = videoList;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs on the thread started by loadBucketVideos. The adapter object is built on that thread,
     * and every call that touches the grid view is posted to the UI thread through runOnUiThread.
     */
    Runnable videoLoaderTask = new Runnable() {
        public void run() {
            if (!videoList.isEmpty()) {
                Log.v("cursorData.size", String.valueOf(videoList.size()));
                videoAdapter = new VideoGridAdapter(PopupModeActivity.this);

                runOnUiThread(new Runnable() {
                    public void run() {
                        videoAdapter.setVideos(videoList);
                        videoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }

                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // Thumbnail loads start only once scrolling stops, and for the
                                // children currently on screen.
                                if (scrollState == SCROLL_STATE_IDLE) {
                                    PopupModeActivity.this.videoAdapter.setScrolling(false);
                                    int count = view.getChildCount();
                                    // A visible child without a ViewHolder tag ends the whole
                                    // pass, so children after it get no thumbnail task in that
                                    // pass.
                                    for (int i = 0; i < count; i++) {
                                        VideoGridAdapter.ViewHolder holder = (VideoGridAdapter.ViewHolder) view.getChildAt(i).getTag();
                                        if (holder != null) {
                                            ThumbnailLoadTask task = new ThumbnailLoadTask(PopupModeActivity.this, holder.thumbnail, holder.progress,
                                                    holder.item.url, holder.item.getId());
                                            if (loadingTasks == null) {
                                                loadingTasks = new HashSet<ThumbnailLoadTask>();
                                            }
                                            // The duplicate check depends on ThumbnailLoadTask's
                                            // equals and hashCode. A task is added to the set only
                                            // after execute returns without throwing.
                                            if (!loadingTasks.contains(task)) {
                                                try {
                                                    task.execute();
                                                    loadingTasks.add(task);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            return;
                                        }
                                    }
                                    return;
                                }
                                // Any other scroll state, such as touch scrolling or fling,
                                // cancels and forgets every tracked thumbnail task.
                                try {
                                    cancelLoadingTasks();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Removing through the iterator empties the set while iterating
                            // without a ConcurrentModificationException.
                            public void cancelLoadingTasks() {
                                Iterator<ThumbnailLoadTask> it = loadingTasks.iterator();
                                while (it.hasNext()) {
                                    it.next().cancel(true);
                                    it.remove();
                                }
                            }
                        });
                        videoGrid.setAdapter(videoAdapter);
                        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @SuppressLint("WrongConstant")
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The selection is stored in statics before any popup decision, so
                                // it changes even when the click is then rejected. For example,
                                // tapping position 5 sets selectedIndex to 5 and currentVideoUrl
                                // to that item's url, even if three popups are already counted.
                                PopupModeActivity.selectedPath = NewsMarathonHelper.videoList.get(position).url;
                                NewsMarathonHelper.currentVideoUrl = PopupModeActivity.selectedPath;
                                selectedIndex = position;
                                if (preferences.isMultiPopupEnabled()) {
                                    // The limit is checked before any slot, so with 3 counted
                                    // popups no service starts.
                                    if (activePopupCount == 3) {
                                        Toast.makeText(getApplicationContext(), " Maximum 3 popup allows.", Toast.LENGTH_SHORT).show();
                                    } else if (PopupModeActivity.popup1Enabled) {
                                        // Popup 1 silently ignores a tap on the URL it already
                                        // holds, and then nothing is counted or started.
                                        if (!NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService1.videoUrl)) {
                                            activePopupCount++;
                                            popup1Flag = 200;
                                            Intent intent = new Intent(PopupModeActivity.this, VideoPopupService1.class);
                                            intent.putExtra("mode", "popup");
                                            startService(intent);
                                            Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (popup2Enabled) {
                                        // Popup 2 does nothing, with no message, when
                                        // VideoPopupService1.videoHeight equals 1080.
                                        if (VideoPopupService1.videoHeight != 1080) {
                                            if (NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService1.videoUrl) || NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService2.queuedUrl)) {
                                                Toast.makeText(PopupModeActivity.this, "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
                                            } else {
                                                activePopupCount++;
                                                popup2Flag = 300;
                                                Intent intent = new Intent(PopupModeActivity.this, VideoPopupService2.class);
                                                intent.putExtra("mode", "popup");
                                                startService(intent);
                                                Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else if (popup3Enabled) {
                                        // Popup 3 rejects a URL already held by any of the three
                                        // popup services.
                                        if (NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService3.popupUrl) || NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService2.queuedUrl) || NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService1.videoUrl)) {
                                            Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
                                        } else {
                                            activePopupCount++;
                                            popup3Flag = 400;
                                            Intent intent = new Intent(PopupModeActivity.this, VideoPopupService3.class);
                                            intent.putExtra("mode", "popup");
                                            startService(intent);
                                            Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (activePopupCount == 3) {
                                        Toast.makeText(getApplicationContext(), " Maximum Limit Over.", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (NewsMarathonHelper.currentVideoUrl.equals(VideoPopupService4.videoUrl)) {
                                    Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
                                } else {
                                    popup4Flag = 100;
                                    Intent intent = new Intent(PopupModeActivity.this, VideoPopupService4.class);
                                    intent.putExtra("mode", "popup");
                                    startService(intent);
                                    Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Only delegates to the superclass. This method does not move the flipper, so it does not
     * switch from the grid back to the folder list itself.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }
}
