/*
 * Lists the device's video folders from the media store and, when one is tapped, shows that
 * folder's videos as a thumbnail grid that opens a full-screen player. onCreate first requests a
 * banner ad and an interstitial ad when a network is connected, then fills bucketList through
 * loadBuckets, which counts each folder's videos and binds the list adapter. A folder tap calls
 * loadBucketVideos, which queries that folder into videoList and the static lists in
 * NewsMarathonHelper, then starts loadVideosTask on a new thread. That task posts adapter, scroll
 * and click wiring to the UI thread. A grid tap records the URL and position in the static fields
 * before starting the player.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.SettingsActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ViewFlipper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.BucketAdapter;
import unnamed.BucketInfo;
import unnamed.MediaType;
import unnamed.ThumbnailLoadTask;
import unnamed.VideoGridAdapter;
import unnamed.VideoItem;
import unnamed.VideoLoader;

public class FullScreenModeActivity extends BaseActivity {

    /**
     * Index of the last tapped grid cell; it is static, so it is read through the class rather
     * than through this screen's instance.
     */
    public static int selectedPosition = 0;
    /**
     * Grid position to open automatically in onCreate; -1 means there is none.
     */
    public static int pendingPosition = -1;
    public static String selectedVideoUrl;

    private ArrayList<BucketInfo> bucketList;
    private BucketAdapter bucketAdapter;
    private ListView bucketListView;
    private ViewFlipper flipper;
    /**
     * Must be true for a folder tap to load videos; the flipper still advances either way.
     */
    private boolean bucketClickEnabled = true;
    private GridView gridView = null;
    /**
     * Holds the cursor from the most recent loadBucketVideos query.
     */
    private Cursor cursor = null;
    private ArrayList<VideoItem> videoList;
    private VideoGridAdapter videoAdapter;

    private InterstitialAd interstitialAd_facebook;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreenmode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Create the adView.

        adView = (AdView) findViewById(R.id.adView);
        // Ad requests run only while a network is connected, and any exception from loading is
        // printed rather than thrown.
        if (isOnline()) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Load AdMob banner.
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isOnline()) {
            try {
                // Prepare an interstitial ad
                interstitialAd_facebook = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial_ad_id));
                // set the ad listener
                interstitialAd_facebook.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The interstitial is shown the moment it finishes loading, so it appears
                        // without any further user action.
                        interstitialAd_facebook.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                // Initiate the request to load the ad
                interstitialAd_facebook.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        gridView = (GridView) findViewById(R.id.gridview);

        flipper = (ViewFlipper) findViewById(R.id.fragment_create_gallery_flipper);
        bucketListView = (ListView) findViewById(R.id.fragment_create_gallery_listview);
        bucketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Videos load only while the flipper's first child is showing, so a tap while the
                // other child is displayed just flips the view.
                if (flipper.getDisplayedChild() == 0 && bucketClickEnabled) {
                    loadBucketVideos(bucketList.get(pos).getName());
                }
                // Runs on every tap; ViewFlipper wraps back to its first child after the last one.
                flipper.showNext();
            }
        });
        bucketList = new ArrayList<BucketInfo>();
        // Must run after bucketList is created, because loadBuckets appends to it and then binds
        // the adapter.
        loadBuckets();


        // A stored position makes the screen open that grid cell as soon as it is created, once
        // the grid has its videos.
        if (pendingPosition != -1 && gridView.getAdapter() != null) {
            // getView with null view and parent builds a fresh cell, so performClick runs only
            // that cell's own click handling, not the grid's item listener.
            gridView.getAdapter().getView(pendingPosition, null, null).performClick();
        }


    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fullscreen_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent myIntent = new Intent(this, SettingsActivity.class);
            startActivity(myIntent);
        }

        // Every item, settings included, still reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("ShowToast")
    private void loadBuckets() {
        // Bucket id and display name come first because the grouping clause below refers to the
        // projection by column number.
        String[] projection = {MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.DATA};

        // Base URI of the videos on external storage.
        Uri images = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Make the query.
        Cursor cur = getContentResolver().query(images,
                projection, // Which columns to return
                "1) GROUP BY 1,(2", // One row per bucket
                null, // Selection arguments (none)
                "MAX(datetaken) DESC" // Ordering
        );

        Log.v("ListingImages", " query count=" + cur.getCount());

        if (cur.moveToFirst()) {
            String bucketName, date_taken, _data;
            long bucketId;
            // The Images column constants hold the same column names as the Video ones in the
            // projection, so these indexes match the query.
            int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int date_takenColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int _dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

            int bucketIdColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

            do {
                // Get the field values
                bucketName = cur.getString(bucketColumn);
                date_taken = cur.getString(date_takenColumn);
                _data = cur.getString(_dataColumn);
                // The id is read as an int and then stored in a long field.
                bucketId = cur.getInt(bucketIdColumn);

                // Rows with no display name are skipped, so such folders never appear in the list.
                if (bucketName != null && bucketName.length() > 0) {

                    BucketInfo bucketInfo = new BucketInfo();
                    bucketInfo.setBucketId(bucketId);
                    bucketInfo.setName(bucketName);
                    bucketInfo.setDateTaken(date_taken);
                    bucketInfo.setData(_data);
                    // Each folder costs one extra query; the count matches by display name, so
                    // folders with the same name are counted together.
                    bucketInfo.setVideoCount(countBucketVideos(bucketName));

                    bucketList.add(bucketInfo);
                    Log.v("ListingImages", " bucket=" + bucketName + "  date_taken=" + date_taken + "  _data=" + _data + " bucket_id=" + bucketId);
                }
            } while (cur.moveToNext());

        }

        cur.close();
        refreshBucketAdapter();

    }

    /**
     * Returns the number of rows in the folder; it returns 0 when the folder has no rows or the
     * query throws.
     */
    private int countBucketVideos(String bucketName) {
        int size = 0;
        Cursor cursor = null;
        try {

            // Make the query.
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{bucketName}, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            if (cursor.getCount() > 0) {
                size = cursor.getCount();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private void refreshBucketAdapter() {
        // With no folders found, no adapter is set and the list stays empty.
        if (bucketList.size() > 0) {

            if (bucketAdapter == null) {
                this.bucketAdapter = new BucketAdapter(this);
            } else {
                bucketAdapter.notifyDataSetChanged();
            }
            bucketAdapter.setBuckets(bucketList);
            this.bucketListView.setAdapter(bucketAdapter);
        }
    }

    /**
     * Queries the tapped folder, newest first, and puts its rows into videoList before the grid is
     * built.
     */
    private void loadBucketVideos(String bucketName) {

        try {
            // Make the query.
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                    new String[]{bucketName},
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            if (cursor.getCount() > 0) {
                videoList = new ArrayList<VideoItem>();
                videoList.addAll(VideoLoader.load(cursor, MediaType.VIDEO));
                // The grid is built on a new thread, so the code below runs without waiting for
                // it.
                new Thread(loadVideosTask).start();
            }
            // The same list object is shuffled in place and stored in both static fields, so both
            // see the shuffled order.
            if (videoList.size() > 0) {
                NewsMarathonHelper.videoList = videoList;
                Collections.shuffle(videoList);
                NewsMarathonHelper.shuffledVideoList = videoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thumbnail tasks started for the visible grid cells.
     */
    Set<ThumbnailLoadTask> loadingTasks = new HashSet<ThumbnailLoadTask>();

    /**
     * Builds the grid adapter off the UI thread, then posts all view changes to the UI thread,
     * because views may only be changed there.
     */
    Runnable loadVideosTask = new Runnable() {
        @Override
        public void run() {
            if (!videoList.isEmpty()) {
                Log.v("cursorData.size", String.valueOf(videoList.size()));
                videoAdapter = new VideoGridAdapter(FullScreenModeActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAdapter.setVideos(videoList);
                        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // When scrolling stops, a thumbnail task starts for each visible
                                // cell; any other scroll state cancels every tracked task.
                                if (scrollState == SCROLL_STATE_IDLE) {
                                    videoAdapter.setScrolling(false);
                                    int childCount = view.getChildCount();
                                    for (int i = 0; i < childCount; i++) {
                                        VideoGridAdapter.ViewHolder holder = (VideoGridAdapter.ViewHolder) view.getChildAt(i).getTag();
                                        // A cell without a holder ends the whole loop, so later
                                        // visible cells get no task on this pass.
                                        if (holder == null) {
                                            return;
                                        }
                                        ThumbnailLoadTask task = new ThumbnailLoadTask(FullScreenModeActivity.this, holder.thumbnail, holder.progress, holder.item.url, holder.item.getId());

                                        if (loadingTasks == null) {
                                            loadingTasks = new HashSet<ThumbnailLoadTask>();
                                        }

                                        // Whether a task counts as already tracked depends on
                                        // ThumbnailLoadTask's own equality; a task is added to the
                                        // set only after it has started.
                                        if (!loadingTasks.contains(task)) {
                                            try {
                                                task.execute();
                                                loadingTasks.add(task);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        cancelLoadingTasks();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            public void cancelLoadingTasks() {
                                // Removing through the iterator clears the set while walking it,
                                // without a ConcurrentModificationException.
                                for (Iterator<ThumbnailLoadTask> it = loadingTasks.iterator(); it.hasNext(); ) {
                                    ThumbnailLoadTask task = it.next();
                                    task.cancel(true);
                                    it.remove();
                                }
                            }

                        });
                        gridView.setAdapter(videoAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int sel_position, long id) {
                                // The URL comes from NewsMarathonHelper.videoList by grid
                                // position, so that list and the adapter must share the same
                                // order.
                                selectedVideoUrl = NewsMarathonHelper.videoList.get(sel_position).url;
                                selectedPosition = sel_position;
                                Intent intent = new Intent(getApplicationContext(), FullScreenPlayer.class);
                                // The player receives the video URL under the extra key "id".
                                intent.putExtra("id", selectedVideoUrl);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
