/*
 * Plays one entry of NewsMarathonHelper.videoList full screen, starting from the URL and index
 * that FullScreenModeActivity left in its static fields, and moves through the list with next and
 * previous buttons, completion and error listeners, and the PlayerEventWatcher auto-next callback.
 * Every track change follows the same steps: update playlistIndex, nextUrl and currentUrl, call
 * setVideoURI, reset the seek bar, start, and call startProgressUpdates. ProgressUpdater then
 * reposts itself every 100 ms to keep the seek bar and time labels in step with the Vodview.
 * Touches on the root view feed three detectors: vertical edge swipes change volume or window
 * brightness, a pinch resizes the video, and a single tap toggles the controls, which
 * HideControlsTask hides again after 20 seconds. Interstitial ads load only when a network is
 * connected, and the popup button hands playback to one of the VideoPopupService classes and then
 * closes this screen.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import prinenor.apps.popupplayer.popupvideoplayer.View.Vodview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import unnamed.AdManager;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.PlayerEventWatcher;
import unnamed.TimeFormatter;

/**
 * Receives onPlaybackFinished through PlayerEventWatcher, which onCreate registers and the
 * lifecycle methods resume, stop and release.
 */
public class FullScreenPlayer extends BaseActivity implements PlayerEventWatcher.Listener {

    /**
     * Rewritten on every track change; the popup button compares it with the URLs held by the
     * popup services to refuse a video that is already playing in a popup.
     */
    public static String currentUrl;
    /**
     * Filled in onPrepared from the MediaPlayer, so until the first source is prepared these keep
     * their default of 0.
     */
    public static int videoWidth;
    public static int videoHeight;
    static Vodview videoView;
    public static final String logTag = FullScreenPlayer.class.getSimpleName();
    public static AppPreferences preferences;
    /**
     * Static copy of shuffleOn: it survives past this activity instance, while shuffleOn starts
     * false in each new instance.
     */
    public static boolean shuffleEnabled = false;
    public static FullScreenPlayer instance = null;
    /**
     * After any switch this equals currentUrl; it is only the working variable the switch code
     * reads the next list entry into.
     */
    public static String nextUrl = null;
    Button popupButton;
    /**
     * Display size read once in onCreate; portrait orientation restores the video layout to it,
     * and portraitHeight is also the upper height limit for pinch zoom.
     */
    int portraitHeight;
    int portraitWidth;
    LinearLayout playerControls;
    FrameLayout.LayoutParams videoLayoutParams;
    RelativeLayout topBar;
    FrameLayout rootView;
    int videoViewWidth;
    int videoViewHeight;
    /**
     * Lower width limit for pinch zoom; it starts as the creation-time display width and is
     * replaced with the landscape width on rotation.
     */
    int screenWidth;
    Runnable progressUpdater;
    TextView currentPositionText;
    TextView durationText;
    SeekBar seekBar;
    Button playPauseButton;
    Button forwardButton;
    Button backwardButton;
    Button fullscreenButton;
    AdManager adManager;
    Button shuffleButton;
    private AudioManager audioManager;
    private int maxVolume;
    private View volumeOverlay;
    ImageView volumeBg;
    ImageView operationPercent;
    private TimeFormatter timeFormatter;
    private Handler hideHandler;
    private Handler progressHandler;
    Runnable hideControlsTask;
    private long touchDownTime;
    /**
     * Position in NewsMarathonHelper.videoList; every list move wraps at both ends, so the index
     * stays between 0 and size - 1 as long as the list does not shrink.
     */
    private int playlistIndex = 0;
    private GestureDetector gestureDetector;
    private GestureDetector tapDetector;
    private ScaleGestureDetector scaleDetector;
    private com.facebook.ads.InterstitialAd fbInterstitialAd;
    private InterstitialAd adMobInterstitial;
    boolean sessionActive = true;
    boolean isLandscape = false;
    private boolean shuffleOn = false;
    boolean landscapeFlag = false;
    /**
     * -1 means no brightness swipe is in progress; adjustBrightness then captures the window's
     * level as the base, and hideVolumeOverlay puts the -1 back.
     */
    private float brightnessLevel = -1.0f;
    /**
     * Same -1 sentinel for the volume swipe; while it is set, adjustVolume reads the current
     * stream volume as the base of the drag.
     */
    private int initialVolume = -1;
    private boolean popupIconSelected = false;
    int touchState;
    int seekStepMs = 10000;

    /**
     * Gates every ad load and show; it returns false when the system reports no active network,
     * and also when the active network is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * Reads the start URL and index, looks up every view, starts playback and wires all button,
     * player, seek bar and touch listeners; the interstitials are created before any of this.
     */
    @Override
    @SuppressLint({"WrongConstant", "WrongViewCast"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before registering the watcher because onPlaybackFinished reads preferences.
        preferences = AppPreferences.getInstance(this);
        PlayerEventWatcher.register(this, this);
        setContentView(R.layout.activity_fullscreen_player);

        // The Facebook interstitial shows itself from onAdLoaded, so a connected start displays it
        // as soon as it finishes loading, and load errors are ignored.
        if (isNetworkConnected()) {
            try {
                fbInterstitialAd = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interstitial_ad_id));
                fbInterstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
                    @Override
                    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        fbInterstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    }
                });
                // The shuffle-off branch calls loadAd on this same object again, which again ends
                // in onAdLoaded showing it.
                fbInterstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The AdMob interstitial is only loaded here; play/pause and back press show it when
        // isLoaded, and onAdClosed requests a new one so the next press has one ready.
        if (isNetworkConnected()) {
            try {
                adMobInterstitial = new InterstitialAd(this);
                adMobInterstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
                adMobInterstitial.loadAd(new AdRequest.Builder().build());
                adMobInterstitial.setAdListener(new AdListener() {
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
                        adMobInterstitial.loadAd(new AdRequest.Builder().build());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adManager = new AdManager(this);

        progressHandler = new Handler();
        hideHandler = new Handler();
        hideControlsTask = new HideControlsTask();
        progressUpdater = new ProgressUpdater();
        // This params object is shared: onConfigurationChanged and ScaleListener change its width
        // and height in place.
        videoLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.root_view).getLayoutParams();
        playerControls = (LinearLayout) findViewById(R.id.myplayer);
        topBar = (RelativeLayout) findViewById(R.id.topbar);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        videoView = (Vodview) findViewById(R.id.videoView);
        playPauseButton = (Button) findViewById(R.id.play_btn);
        seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        fullscreenButton = (Button) findViewById(R.id.fullscreenbtn);
        forwardButton = (Button) findViewById(R.id.forword_btn);
        backwardButton = (Button) findViewById(R.id.backword_btn);
        popupButton = (Button) findViewById(R.id.popup_btn);
        currentPositionText = (TextView) findViewById(R.id.mplayer_curpos);
        durationText = (TextView) findViewById(R.id.mplayer_maxpos);
        volumeOverlay = findViewById(R.id.operation_volume_brightness);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        timeFormatter = new TimeFormatter();
        // The stream that adjustVolume reads and writes; maxVolume is the divisor for the volume
        // bar width.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBg = (ImageView) findViewById(R.id.video_volumn_bg);
        operationPercent = (ImageView) findViewById(R.id.operation_percent);
        shuffleButton = (Button) findViewById(R.id.suffle_btn);

        durationText.setText(timeFormatter.formatTime(videoView.getDuration()));
        currentPositionText.setText(timeFormatter.formatTime(videoView.getCurrentPosition()));
        gestureDetector = new GestureDetector(this, new ScrollListener());
        // The size is taken at creation in whatever orientation the activity starts in, and it
        // becomes the portrait baseline.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        screenWidth = width;
        portraitWidth = width;
        portraitHeight = height;
        videoViewWidth = videoView.getWidth();
        videoViewHeight = videoView.getHeight();
        // The seek bar max set here comes from getDuration right after start; ProgressUpdater
        // resets the max to the duration on every tick.
        try {
            currentUrl = FullScreenModeActivity.selectedVideoUrl;
            this.playlistIndex = FullScreenModeActivity.selectedPosition;
            videoView.setVideoURI(Uri.parse(currentUrl));
            videoView.start();
            seekBar.setProgress(0);
            seekBar.setMax(videoView.getDuration());
            startProgressUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Next: moves the index forward, or from the last entry back to 0; with 5 entries, index 4
        // becomes 0. The max of 100 only lasts until the next ProgressUpdater tick sets it to the
        // duration.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
                    try {
                        nextUrl = NewsMarathonHelper.videoList.get(playlistIndex + 1).url;
                        playlistIndex = playlistIndex + 1;
                        currentUrl = nextUrl;
                        videoView.setVideoURI(Uri.parse(nextUrl));
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        playPauseButton.setBackgroundResource(R.drawable.tab_pause);
                        videoView.start();
                        startProgressUpdates();
                    } catch (Exception e) {
                    }
                } else {
                    nextUrl = NewsMarathonHelper.videoList.get(0).url;
                    playlistIndex = 0;
                    videoView.setVideoURI(Uri.parse(nextUrl));
                    currentUrl = nextUrl;
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    playPauseButton.setBackgroundResource(R.drawable.tab_pause);
                    videoView.start();
                    startProgressUpdates();
                }
            }
        });

        // Previous: from index 0 it jumps to the last entry, so with 5 entries 0 becomes 4. In
        // that branch the index is written last, so if an earlier step throws, it stays 0.
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlistIndex > 0) {
                    try {
                        nextUrl = NewsMarathonHelper.videoList.get(playlistIndex - 1).url;
                        playlistIndex = playlistIndex - 1;
                        currentUrl = nextUrl;
                        videoView.setVideoURI(Uri.parse(nextUrl));
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        playPauseButton.setBackgroundResource(R.drawable.tab_pause);
                        startProgressUpdates();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        nextUrl = NewsMarathonHelper.videoList.get(NewsMarathonHelper.videoList.size() - 1).url;
                        currentUrl = nextUrl;
                        videoView.setVideoURI(Uri.parse(nextUrl));
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        playPauseButton.setBackgroundResource(R.drawable.tab_pause);
                        startProgressUpdates();
                        playlistIndex = NewsMarathonHelper.videoList.size() - 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Each press first shows the AdMob interstitial if one is loaded, then toggles playback
        // and switches the button icon to match the new state.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    // If creating the interstitial failed, adMobInterstitial can be null; that
                    // exception is caught here along with any other.
                    try {
                        if (adMobInterstitial.isLoaded()) {
                            adMobInterstitial.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startProgressUpdates();
                if (videoView.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.tab_play);
                    videoView.pause();
                    return;
                }
                try {
                    playPauseButton.setBackgroundResource(R.drawable.tab_pos_blue);
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fires once the player has prepared a source; the dimensions it records feed the
        // videoWidth check in the popup button.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                startProgressUpdates();
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
            }
        });

        // Toggles the flags that make the completion and error listeners advance to the next
        // index; turning shuffle off also reloads the Facebook interstitial, which shows itself on
        // load.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shuffleOn) {
                    if (isNetworkConnected()) {
                        try {
                            fbInterstitialAd.loadAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    shuffleOn = false;
                    shuffleEnabled = false;
                    shuffleButton.setBackgroundResource(R.drawable.suffle_white);
                    Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    return;
                }
                shuffleOn = true;
                shuffleEnabled = true;
                shuffleButton.setBackgroundResource(R.drawable.tab_suffle_blue1);
                Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener for this failure.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // With shuffle on, a playback error moves to the next index, from the last to the
                // first; without it, the screen closes.
                if (shuffleOn) {
                    try {
                        // Example: with 5 entries, (4 + 1) % 5 = 0. An empty list makes the modulo
                        // throw ArithmeticException, which the catch below swallows.
                        playlistIndex = (playlistIndex + 1) % NewsMarathonHelper.videoList.size();
                        nextUrl = NewsMarathonHelper.videoList.get(playlistIndex).url;
                        currentUrl = nextUrl;
                        videoView.setVideoURI(Uri.parse(nextUrl));
                        seekBar.setProgress(0);
                        seekBar.setMax(videoView.getDuration());
                        videoView.start();
                        startProgressUpdates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                }
                return true;
            }
        });

        // Only shuffle mode starts another track from here; without it, only the play/pause icon
        // changes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (shuffleOn) {
                    // Same wrap as the next button: with 3 entries, index 2 goes to 0 and index 1
                    // goes to 2.
                    if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
                        try {
                            nextUrl = NewsMarathonHelper.videoList.get(playlistIndex + 1).url;
                            currentUrl = nextUrl;
                            playlistIndex = playlistIndex + 1;
                            Uri uri = Uri.parse(nextUrl);
                            // preferences was set at the top of onCreate, before any listener
                            // could fire.
                            if (preferences.isLoggingEnabled()) {
                                Log.i("shuffle url=", nextUrl);
                            }
                            videoView.setVideoURI(uri);
                            seekBar.setProgress(0);
                            seekBar.setMax(videoView.getDuration());
                            videoView.start();
                            startProgressUpdates();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            nextUrl = NewsMarathonHelper.videoList.get(0).url;
                            playlistIndex = 0;
                            currentUrl = nextUrl;
                            Uri uri2 = Uri.parse(nextUrl);
                            if (preferences.isLoggingEnabled()) {
                                Log.i("shuffle url=", nextUrl);
                            }
                            videoView.setVideoURI(uri2);
                            seekBar.setProgress(0);
                            seekBar.setMax(videoView.getDuration());
                            videoView.start();
                            startProgressUpdates();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs after the switch above: new_pos shows that a next track has started,
                // new_ply that playback has ended.
                if (shuffleOn) {
                    playPauseButton.setBackgroundResource(R.drawable.new_pos);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.new_ply);
                }
            }
        });

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        tapDetector = new GestureDetector(this, new TapListener());

        // Every event goes to all three detectors. Returning true consumes the stream, so the
        // detectors also receive the MOVE and UP events that follow a DOWN.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                tapDetector.onTouchEvent(motionEvent);
                scaleDetector.onTouchEvent(motionEvent);
                // On finger up the overlay hides and both swipe starting points reset, so the next
                // swipe starts from the current level.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hideVolumeOverlay();
                }
                return true;
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPressHighlight(fullscreenButton);
                if (isLandscape) {
                    fullscreenButton.setBackgroundResource(R.drawable.screen_rotation);
                    isLandscape = false;
                    // The layout resize happens in onConfigurationChanged.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
                fullscreenButton.setBackgroundResource(R.drawable.screen_rotation);
                // isLandscape is set before the request; onConfigurationChanged sets it to true
                // again and resizes the layout when the landscape configuration arrives.
                isLandscape = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // In multi-popup mode it takes the first enabled slot, popup 1, then 2, then 3, checks
        // currentUrl against the URLs already in the popup services, counts the new popup and
        // starts that service with mode "fullscreen". Otherwise VideoPopupService4 is used. This
        // activity finishes in every branch, including the refusals.
        popupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("ShowToast")
            public void onClick(View v) {
                if (!popupIconSelected) {
                    popupButton.setBackgroundResource(R.drawable.tab_popup);
                }
                if (preferences.isMultiPopupEnabled()) {
                    if (PopupModeActivity.activePopupCount == 3) {
                        Toast.makeText(getApplicationContext(), " Maximum 3 popup allows.", Toast.LENGTH_SHORT).show();
                    } else if (PopupModeActivity.popup1Enabled) {
                        // Slot 1 compares only with the first service's URL; on a match nothing is
                        // started and the screen still closes.
                        if (!currentUrl.equals(VideoPopupService1.videoUrl)) {
                            PopupModeActivity.activePopupCount = PopupModeActivity.activePopupCount + 1;
                            PopupModeActivity.popup1Flag = 200;
                            Intent popup1Intent = new Intent(FullScreenPlayer.this, VideoPopupService1.class);
                            popup1Intent.putExtra("mode", "fullscreen");
                            startService(popup1Intent);
                            Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                        }
                    } else if (PopupModeActivity.popup2Enabled) {
                        if (videoWidth != 1080) {
                            if (currentUrl.equals(VideoPopupService1.videoUrl) || currentUrl.equals(VideoPopupService2.queuedUrl)) {
                                Toast.makeText(FullScreenPlayer.this, "Video already Playing in Popup", Toast.LENGTH_SHORT).show();

                            } else {
                                PopupModeActivity.activePopupCount = PopupModeActivity.activePopupCount + 1;
                                PopupModeActivity.popup2Flag = 300;
                                Intent popup2Intent = new Intent(FullScreenPlayer.this, VideoPopupService2.class);
                                popup2Intent.putExtra("mode", "fullscreen");
                                startService(popup2Intent);
                                Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (PopupModeActivity.popup3Enabled) {
                        if (currentUrl.equals(VideoPopupService3.popupUrl) || currentUrl.equals(VideoPopupService2.queuedUrl) || currentUrl.equals(VideoPopupService1.videoUrl)) {
                            Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
                        } else {
                            PopupModeActivity.activePopupCount = PopupModeActivity.activePopupCount + 1;
                            PopupModeActivity.popup3Flag = 400;
                            Intent popup3Intent = new Intent(FullScreenPlayer.this, VideoPopupService3.class);
                            popup3Intent.putExtra("mode", "fullscreen");
                            startService(popup3Intent);
                            Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                        }
                    } else if (PopupModeActivity.activePopupCount == 3) {
                        Toast.makeText(getApplicationContext(), " Maximum Limit Over.", Toast.LENGTH_SHORT).show();
                    }
                } else if (currentUrl.equals(VideoPopupService4.videoUrl)) {
                    Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
                } else {
                    PopupModeActivity.popup4Flag = 100;
                    Intent popup4Intent = new Intent(FullScreenPlayer.this, VideoPopupService4.class);
                    popup4Intent.putExtra("mode", "fullscreen");
                    startService(popup4Intent);
                    Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
        // Only drags by the user seek: the setProgress calls from ProgressUpdater arrive with
        // fromUser false, so they never loop back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Setting the max to the duration first keeps progress in milliseconds, so the
                    // progress value passes straight to seekTo.
                    seekBar.setMax(videoView.getDuration());
                    videoView.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seekStepMs += 10000;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * Returning false leaves the event unconsumed, so the button's click listener still runs after
     * the background swap.
     */
    protected void setPressHighlight(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundResource(R.drawable.screen_rotation_blue);
                        touchState = 5;

                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundResource(R.drawable.screen_rotation);
                        view.invalidate();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Ends a swipe: clearing both sentinels makes the next volume or brightness drag re-read the
     * current level as its base.
     */
    @SuppressLint("WrongConstant")
    protected void hideVolumeOverlay() {
        initialVolume = -1;
        brightnessLevel = -1.0f;
        volumeOverlay.setVisibility(View.GONE);
    }


    /**
     * One call starts a loop, because ProgressUpdater reposts itself every 100 ms until onDestroy
     * removes its callbacks.
     */
    protected void startProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 100);
    }


    /**
     * volumeDelta is the drag as a fraction of screen height, applied to the volume captured at
     * drag start. Example: max 15, base 7, delta 0.3 gives (int) 4.5 = 4, plus 7 = 11, clamped to
     * 0..15.
     */
    @SuppressLint({"WrongViewCast", "WrongConstant"})
    public void adjustVolume(float volumeDelta) {
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (initialVolume < 0) {
                initialVolume = 0;
            }
            volumeBg.setImageResource(R.drawable.video_volumn_bg);
            volumeOverlay.setVisibility(View.VISIBLE);
        }
        int index = (int) (maxVolume * volumeDelta) + initialVolume;

        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
        // Multiplying before dividing keeps the integer result: 11 * 200 / 15 = 146 pixels for a
        // 200-pixel full bar.
        lp.width = (index * findViewById(R.id.operation_full).getLayoutParams().width) / maxVolume;
        operationPercent.setLayoutParams(lp);
    }

    /**
     * A negative screenBrightness means the window follows the system setting, so a drag then
     * starts from 0.5. The result is clamped to 0.01..1.0; with base 0.5 and delta -0.6, -0.1
     * becomes 0.01.
     */
    @SuppressLint("WrongViewCast")
    public void adjustBrightness(float brightnessDelta) {

        if (brightnessLevel < 0.0f) {
            brightnessLevel = getWindow().getAttributes().screenBrightness;

            if (brightnessLevel <= 0.0f) {
                brightnessLevel = 0.5f;

            }
            if (brightnessLevel < 0.01f) {
                brightnessLevel = 0.01f;
            }
            volumeBg.setImageResource(R.drawable.video_brightness_bg);
            volumeOverlay.setVisibility(View.VISIBLE);
        }

        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = brightnessLevel + brightnessDelta;

        // The 0.01 floor keeps the stored value positive, so the next drag resumes from 0.01
        // instead of being reset to 0.5.
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        getWindow().setAttributes(lpa);

        ViewGroup.LayoutParams percentLp = operationPercent.getLayoutParams();
        // The bar width is proportional to brightness: a 200-pixel full bar at 0.75 gives 150.
        percentLp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
        operationPercent.setLayoutParams(percentLp);

    }

    class ProgressUpdater implements Runnable {
        /**
         * Each tick copies the duration and position in milliseconds into the seek bar and labels,
         * then schedules itself again; these posts are what onDestroy removes.
         */
        @Override
        public void run() {

            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            durationText.setText(timeFormatter.formatTime(videoView.getDuration()));
            currentPositionText.setText(timeFormatter.formatTime(videoView.getCurrentPosition()));
            progressHandler.postDelayed(this, 100);
        }
    }

    /**
     * The landscape size is read fresh from the display; the portrait size is the one stored in
     * onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the top bar and sets landscapeFlag for pinch zoom; portrait restores the
        // size captured in onCreate.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                isLandscape = true;
                landscapeFlag = true;
                Display displays = getWindowManager().getDefaultDisplay();
                int widths = displays.getWidth();
                int height = displays.getHeight();
                screenWidth = widths;
                videoLayoutParams.width = widths;
                videoLayoutParams.height = height;
                topBar.setVisibility(View.GONE);
                topBar.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                videoLayoutParams.width = portraitWidth;
                videoLayoutParams.height = portraitHeight;
                topBar.setVisibility(View.VISIBLE);
                topBar.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 and 10 dp gives 27.5
     * + 0.5 = 28.
     */
    public int dpToPx(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Single taps only, not double taps. Each one toggles the controls and restarts the 20-second
     * hide timer; removing the pending task first leaves at most one hide scheduled.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideHandler.removeCallbacks(hideControlsTask);
            hideHandler.postDelayed(hideControlsTask, 20000);
            toggleControls();

            return true;
        }
    }

    /**
     * Hides only when both bars are shown, so controls the user has already hidden are not shown
     * again when the timer fires.
     */
    class HideControlsTask implements Runnable {
        @Override
        public void run() {
            if (playerControls.isShown() && topBar.isShown()) {
                toggleControls();
            }
        }
    }

    /**
     * Hides both bars only when both are visible; if just one is visible, both become visible.
     */
    public void toggleControls() {
        if (playerControls.isShown() && topBar.isShown()) {
            playerControls.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            return;
        }
        playerControls.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        playerControls.invalidate();
        topBar.invalidate();

    }

    class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Measures from the drag's first point, so the delta covers the whole drag and pairs with
         * the level captured at drag start. Example: height 1920, start y 1500, now 1020 gives
         * 0.25 up. With width 1080, x > 864 sets volume and x < 216 sets brightness; the middle
         * three fifths do nothing.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float startX = e1.getX();
            float startY = e1.getY();
            int y = (int) e2.getY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();
            // Vertical drags on the right fifth change the volume, on the left fifth the brightness.
            if (startX > windowWidth * 4.0d / 5.0d) {
                adjustVolume((startY - y) / windowHeight);
            } else if (startX < windowWidth / 5.0d) {
                adjustBrightness((startY - y) / windowHeight);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * onScaleBegin captures the view size. Each onScale multiplies it by the factor since the
     * previous event and applies it only while the width exceeds screenWidth and the height stays
     * below portraitHeight; e.g. 1000x560 times 1.2 gives 1200x672.
     */
    class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private int startHeight;
        private int startWidth;

        /**
         * The running size is updated even when it is not applied, so a pinch that shrinks below
         * screen width can carry on from that smaller size.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            startWidth = (int) (startWidth * detector.getScaleFactor());
            startHeight = (int) (startHeight * detector.getScaleFactor());

            if (startWidth > screenWidth && startHeight < portraitHeight) {
                videoView.setDimensions(startWidth, startHeight);
                videoLayoutParams.width = startWidth;
                videoLayoutParams.height = startHeight;
                videoView.setLayoutParams(videoLayoutParams);
            } else if (landscapeFlag && startWidth > screenWidth && startHeight < portraitHeight) {
                videoView.setDimensions(startWidth, startHeight);
                videoLayoutParams.width = startWidth;
                videoLayoutParams.height = startHeight;
                videoView.setLayoutParams(videoLayoutParams);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startWidth = videoView.getWidth();
            startHeight = videoView.getHeight();
            return true;
        }
    }

    /**
     * Cancels any pending auto-hide, shows the AdMob interstitial if one is loaded, then lets the
     * default back handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            hideHandler.removeCallbacks(hideControlsTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isNetworkConnected()) {
            try {
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    /**
     * Runs only when auto-next is on in preferences and uses the same wrap as the next button; if
     * the non-wrapping switch throws, it returns without trying the first entry.
     */
    @Override
    public void onPlaybackFinished() {
        if (!preferences.isAutoNextEnabled()) {
            return;
        }
        if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
            try {
                nextUrl = NewsMarathonHelper.videoList.get(playlistIndex + 1).url;
                playlistIndex = playlistIndex + 1;
                currentUrl = nextUrl;
                videoView.setVideoURI(Uri.parse(nextUrl));
                seekBar.setProgress(0);
                seekBar.setMax(100);
                playPauseButton.setBackgroundResource(R.drawable.tab_pause);
                videoView.start();
                startProgressUpdates();
                return;
            } catch (Exception e) {
                return;
            }
        }
        nextUrl = NewsMarathonHelper.videoList.get(0).url;
        playlistIndex = 0;
        videoView.setVideoURI(Uri.parse(nextUrl));
        currentUrl = nextUrl;
        seekBar.setProgress(0);
        seekBar.setMax(100);
        playPauseButton.setBackgroundResource(R.drawable.tab_pause);
        videoView.start();
        startProgressUpdates();
    }

    /**
     * The watcher is resumed and stopped in step with the activity being in front or hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PlayerEventWatcher.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlayerEventWatcher.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the watcher registered in onCreate and ends the progress updates.
        PlayerEventWatcher.release();
        // Removing the callbacks drops every pending post of progressUpdater, so no tick touches
        // the views after destruction.
        progressHandler.removeCallbacks(progressUpdater);
    }

}
