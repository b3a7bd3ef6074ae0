/*
 * Plays video in a floating overlay window above other apps, with on-screen controls, dragging,
 * pinch resizing and a foreground notification. onCreate builds the window once through
 * setupPopupView, which wires the buttons and player listeners; onStartCommand then installs the
 * size-on-prepare listener and picks what to play, either resuming a saved URL and position or
 * taking a URL from another screen. The next, previous, completion, error and auto-next handlers
 * load items from NewsMarathonHelper.videoList by currentIndex and keep the static popupUrl set to
 * the loaded item. A 100 ms updater on mainHandler refreshes the seek bar and time labels, and
 * controlsHandler hides the controls after 20 seconds. Close, back and a final error free this
 * popup's slot flags in PopupModeActivity and remove the window.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.HomeActivity;
import prinenor.apps.popupplayer.popupvideoplayer.View.Vodview;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.AppPreferences;
import unnamed.FullscreenHelper;
import android.support.v4.app.NotificationCompat;
import unnamed.PlayerEventWatcher;
import unnamed.TimeFormatter;

/**
 * Plays video in a floating overlay window with its own playback
 * controls, drag and pinch-to-resize support.
 */
public class VideoPopupService3 extends Service
        implements PlayerEventWatcher.Listener {

    /**
     * URL of the item most recently picked from the list by a next, previous, completion, error or
     * auto-next step; being static, it outlives this service instance.
     */
    public static String itemUrl = null;
    /**
     * URL loaded in the player: the sound button reloads it, onStartCommand resumes from it when
     * resumeMode is 600, and close, back and the final error path set it to null.
     */
    public static String popupUrl;
    /**
     * Playback position in milliseconds captured on minimize and passed to seekTo when
     * onStartCommand resumes.
     */
    public static int savedPosition = 0;
    /**
     * Records the URL chosen by onStartCommand on a non-resume start.
     */
    public static String lastUrl = "";

    /**
     * Start mode from the intent extra "mode"; "popup" selects NewsMarathonHelper as the source,
     * and any other value selects FullScreenPlayer.
     */
    String mode = "";
    boolean ready = false;
    /**
     * Pixel size of the last prepared video, set by preparedListener; the window's portrait or
     * landscape size comes from comparing the two, and the error handler checks the height against
     * 1080.
     */
    int videoHeight;
    int videoWidth;

    private View rootView;
    RelativeLayout upperLayout;
    RelativeLayout videoFrame;
    LinearLayout bottomLayout;
    Vodview videoView;
    SeekBar progressBar;
    TextView currentPositionText;
    TextView durationText;
    Button playPauseButton;
    Button forwardButton;
    Button backwardButton;
    Button fullscreenButton;
    Button closeButton;
    Button minimizeButton;
    Button shuffleButton;
    Button soundButton;
    Button backButton;
    /**
     * Position in NewsMarathonHelper.videoList of the loaded item, seeded from
     * PopupModeActivity.selectedIndex when the view is built.
     */
    private int currentIndex = 0;
    private TimeFormatter timeFormatter;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * mainHandler carries the progress ticks and controlsHandler the auto-hide task, so removing
     * callbacks from one leaves the other running.
     */
    private Handler mainHandler = new Handler();
    private Handler controlsHandler = new Handler();
    private Runnable progressUpdater;
    // Sizes the window for each prepared video; set in onStartCommand.
    private MediaPlayer.OnPreparedListener preparedListener;

    /**
     * Posted on controlsHandler with a 20 second delay at start and after each single tap.
     */
    Runnable hideControlsTask;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Notification notification;

    /**
     * Mute state flipped by the sound button and reset to false by preparedListener on each
     * prepare.
     */
    public boolean muted;
    /**
     * Display size in pixels, read once in onCreate; used for the fullscreen size and as the upper
     * height limit for pinch resizing.
     */
    int screenHeight;
    /**
     * True while the popup is in fullscreen; close, back, minimize and the final error path call
     * exitFullscreen when it is set, before the window goes away.
     */
    boolean fullscreen = false;
    int screenWidth;
    boolean paused = false;
    /**
     * Id for the minimize notification; posting again with the same id replaces the earlier
     * notification.
     */
    protected int notificationId = 7;
    /**
     * 1 normally and 2 after a playback error; the backward button reads it and resets it to 1.
     */
    private int errorState = 1;
    public static AppPreferences preferences;
    FullscreenHelper fullscreenHelper;

    /**
     * Start flag shared across service instances: minimize sets 500, onStartCommand resumes from
     * popupUrl and savedPosition only when it is 600, and afterwards sets it to 3.
     */
    public static int resumeMode;

    /**
     * Builds the window parameters, the popup view and the foreground notification once per
     * service instance; onStartCommand depends on rootView, videoView and the buttons existing.
     */
    @SuppressLint({"WrongConstant", "RtlHardcoded"})
    @Override
    public void onCreate() {
        super.onCreate();
        timeFormatter = new TimeFormatter();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        preferences = AppPreferences.getInstance(this);
        // Registers this service for onPlaybackFinished; onDestroy releases the watcher.
        PlayerEventWatcher.register(this, this);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        fullscreenHelper = new FullscreenHelper(this);
        // The window wraps its content until a video is prepared; TYPE_PHONE places it above other
        // apps, and FLAG_NOT_FOCUSABLE sends key input to the app underneath while touches on the
        // popup still arrive.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchors the window to the left edge, vertically centred, so the x and y written by
        // dragging are offsets from that anchor.
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Must come after layoutParams and windowManager are set, because setupPopupView ends by
        // adding the view with them.
        setupPopupView();
        gestureDetector = new GestureDetector(this, new TapGestureListener());

        // Foreground status gives the service a higher priority, so the system is less likely to
        // stop it while the popup plays; id 600 is separate from notificationId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Notification notification =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Video Popup player")
                            .build();
            // FLAG_ONGOING_EVENT keeps the user from dismissing this notification while the
            // service runs.
            notification.flags = notification.flags
                    | Notification.FLAG_ONGOING_EVENT;
            startForeground(600, notification);
        }
    }

    /**
     * Inflates the popup, binds its widgets, installs the click, player, touch and seek listeners,
     * and only then adds the window, so no control is live before its handler exists.
     */
    @SuppressLint("WrongConstant")
    private void setupPopupView() {
        // Inflated without a parent; the window's layoutParams decide the popup's size.
        rootView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.mypopup, null);

        this.scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());

        videoView = (Vodview) rootView.findViewById(R.id.myvodView1);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        upperLayout = (RelativeLayout) rootView.findViewById(R.id.upper_layout);
        videoFrame = (RelativeLayout) rootView.findViewById(R.id.video_frm);

        progressBar = (SeekBar) rootView.findViewById(R.id.mplayer_seekbar);
        // setMax(100) makes the bar a percentage, 0 to 100; the updater fills it from
        // getProgressPercentage, and a drag end converts it back with progressToTimer and the
        // duration.
        progressBar.setProgress(0);
        progressBar.setMax(100);

        soundButton = (Button) rootView.findViewById(R.id.sound);
        playPauseButton = (Button) rootView.findViewById(R.id.play_btn);
        forwardButton = (Button) rootView.findViewById(R.id.forword_btn);
        backwardButton = (Button) rootView.findViewById(R.id.backword_btn);
        fullscreenButton = (Button) rootView.findViewById(R.id.fullscreenbtn);
        shuffleButton = (Button) rootView.findViewById(R.id.suffle_btn);
        closeButton = (Button) rootView.findViewById(R.id.cross);
        minimizeButton = (Button) rootView.findViewById(R.id.minimize);
        backButton = (Button) rootView.findViewById(R.id.back);

        currentPositionText = (TextView) rootView.findViewById(R.id.mplayer_curpos);
        durationText = (TextView) rootView.findViewById(R.id.mplayer_maxpos);

        currentIndex = PopupModeActivity.selectedIndex;
        progressUpdater = new ProgressUpdater();
        hideControlsTask = new ControlsAutoHider();

        // The labels get first values here; ProgressUpdater overwrites both on every tick once
        // updates start.
        long totalDuration = videoView.getDuration();
        long currentPosition = videoView.getCurrentPosition();

        currentPositionText.setText(timeFormatter.formatTime(currentPosition));
        durationText.setText(timeFormatter.formatTime(totalDuration));

        // Decides from the player's own isPlaying state rather than a flag, and sets the button
        // image to the action the next press will take.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play_arrow);
                    videoView.pause();
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                }
            }
        });

        // Leaving fullscreen restores the size preparedListener would choose from videoWidth and
        // videoHeight; for example, a 1920 by 1080 video gets 310 by 200 dp on ICE_CREAM_SANDWICH
        // and later.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreen) {
                    fullscreen = false;
                    fullscreenHelper.exitFullscreen();
                    fullscreenButton.setBackgroundResource(R.drawable.scale);
                    if (videoWidth <= videoHeight) {
                        layoutParams.width = dpToPx(225);
                        layoutParams.height = dpToPx(330);
                        windowManager.updateViewLayout(rootView, layoutParams);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            layoutParams.width = dpToPx(300);
                            layoutParams.height = dpToPx(210);
                            windowManager.updateViewLayout(rootView, layoutParams);
                        } else {
                            layoutParams.width = dpToPx(310);
                            layoutParams.height = dpToPx(200);
                            windowManager.updateViewLayout(rootView, layoutParams);
                        }
                    }
                } else {
                    // Entering takes its size from the screen size read in onCreate: on a 1080 by
                    // 1920 screen the window becomes 1920 pixels wide and 1080 minus 20 dp high.
                    fullscreen = true;
                    fullscreenHelper.enterFullscreen();
                    videoView.setDimensions(screenWidth, screenHeight);
                    layoutParams.height = screenWidth - dpToPx(20);
                    layoutParams.width = screenHeight;

                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
            }
        });

        // Cancels the pending auto-hide first, then frees this popup's slot, clears popupUrl and
        // decrements PopupModeActivity.activePopupCount before removing the window and stopping.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsHandler.removeCallbacks(hideControlsTask);
                if (fullscreen) {
                    fullscreenHelper.exitFullscreen();
                }
                PopupModeActivity.popup3Enabled = true;
                popupUrl = null;
                PopupModeActivity.popup3Flag = 0;
                PopupModeActivity.activePopupCount--;
                windowManager.removeView(rootView);
                stopSelf();
            }
        });

        // While this popup is built, all three popup slots are marked unavailable; close, back and
        // the final error path set only popup3Enabled back to true.
        PopupModeActivity.popup1Enabled = false;
        PopupModeActivity.popup2Enabled = false;
        PopupModeActivity.popup3Enabled = false;

        // Stores the position and sets resumeMode to 500, then posts the notification whose tap
        // opens MyServiceStart. Unlike close, it leaves popupUrl and the slot flags as they are,
        // so a later resume can read popupUrl. Any exception inside the try is only logged.
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsHandler.removeCallbacks(hideControlsTask);
                try {
                    Toast.makeText(VideoPopupService3.this,
                            "You Can Open Popup From Notification",
                            Toast.LENGTH_SHORT).show();
                    savedPosition = videoView.getCurrentPosition();
                    resumeMode = 500;

                    showOpenNotification();
                    if (fullscreen) {
                        fullscreenHelper.exitFullscreen();
                    }
                    stopSelf();
                    windowManager.removeView(rootView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Reloads popupUrl and seeks back to the current position, so the temporary prepared
        // listener below gets a newly prepared MediaPlayer to set the volume on; each press flips
        // muted.
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentPosition = videoView.getCurrentPosition();
                    videoView.setVideoURI(Uri.parse(popupUrl));
                    videoView.seekTo(currentPosition);
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This stands in for the prepared listener installed in onStartCommand, since a
                // video view holds only one prepared listener at a time, and puts it back after
                // this one prepare.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (muted) {
                            mp.setVolume(100f, 100f);
                            soundButton.setBackgroundResource(R.drawable.volume_icon);
                            muted = false;
                        } else {
                            mp.setVolume(0f, 0f);
                            soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                            muted = true;
                        }
                        videoView.setOnPreparedListener(preparedListener);
                    }
                });
            }
        });

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; after
        // launching HomeActivity, the popup clears its state and removes the window as close does.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent hIntent = new Intent(VideoPopupService3.this,
                        HomeActivity.class);
                hIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(hIntent);
                if (fullscreen) {
                    fullscreenHelper.exitFullscreen();
                }
                PopupModeActivity.popup3Enabled = true;
                popupUrl = null;
                PopupModeActivity.popup3Flag = 0;
                PopupModeActivity.activePopupCount--;
                stopSelf();
                windowManager.removeView(rootView);
            }
        });

        // Advances one item and wraps to index 0 after the last; with 5 items at index 4, the else
        // branch loads item 0. The index changes only after get succeeds, so an exception there
        // leaves it on the old item.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < NewsMarathonHelper.videoList.size() - 1) {
                    try {
                        itemUrl = NewsMarathonHelper.videoList.get(currentIndex + 1).url;
                        currentIndex = currentIndex + 1;
                        popupUrl = itemUrl;
                        videoView.setVideoURI(Uri.parse(itemUrl));
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        playPauseButton.setBackgroundResource(R.drawable.pause_1);
                        videoView.start();

                        startProgressUpdates();
                    } catch (Exception e) {
                    }
                } else {
                    itemUrl = NewsMarathonHelper.videoList.get(0).url;
                    currentIndex = 0;
                    videoView.setVideoURI(Uri.parse(itemUrl));
                    popupUrl = itemUrl;
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    playPauseButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();

                    startProgressUpdates();
                }
            }
        });

        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a playback error, the next backward press first steps the index back one
                // extra place, past the item that failed, and clears errorState.
                if (errorState == 2) {
                    // For example, index 3 becomes 2 here, and the branch below then loads item 1.
                    currentIndex = currentIndex - 1;
                    errorState = 1;
                }
                // At index 0 the else branch wraps to the last item; with 5 items it loads index
                // 4, and it sets currentIndex only after the reload steps, so an exception leaves
                // the index unchanged.
                if (currentIndex > 0) {
                    try {
                        itemUrl = NewsMarathonHelper.videoList.get(currentIndex - 1).url;
                        // Lowers currentIndex by one to match the item just read.
                        currentIndex = currentIndex - 1;
                        popupUrl = itemUrl;
                        videoView.setVideoURI(Uri.parse(itemUrl));
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        videoView.start();
                        playPauseButton.setBackgroundResource(R.drawable.pause_1);

                        startProgressUpdates();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        int index = NewsMarathonHelper.videoList.size() - 1;
                        itemUrl = NewsMarathonHelper.videoList.get(index).url;
                        popupUrl = itemUrl;
                        videoView.setVideoURI(Uri.parse(itemUrl));
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        videoView.start();

                        startProgressUpdates();
                        currentIndex = NewsMarathonHelper.videoList.size() - 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Only flips shuffleEnabled and its icon; the completion listener reads the flag to decide
        // whether to move on.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shuffleEnabled) {
                    shuffleEnabled = false;
                    shuffleButton.setBackgroundResource(R.drawable.shuffle_pop);
                    Toast.makeText(getApplicationContext(), "Shuffle is OFF",
                            Toast.LENGTH_SHORT).show();
                } else {
                    shuffleEnabled = true;
                    shuffleButton.setBackgroundResource(R.drawable.popup_tab_shuffle_blue);
                    Toast.makeText(getApplicationContext(), "Shuffle is ON",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // With shuffleEnabled set, the next item in list order plays, wrapping to 0 after the
        // last; otherwise playback simply ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (shuffleEnabled) {
                    if (currentIndex < NewsMarathonHelper.videoList.size() - 1) {
                        try {
                            itemUrl = NewsMarathonHelper.videoList.get(currentIndex + 1).url;
                            currentIndex = currentIndex + 1;
                            popupUrl = itemUrl;
                            videoView.setVideoURI(Uri.parse(itemUrl));
                            progressBar.setProgress(0);
                            progressBar.setMax(100);
                            videoView.start();

                            startProgressUpdates();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            itemUrl = NewsMarathonHelper.videoList.get(0).url;
                            currentIndex = 0;
                            popupUrl = itemUrl;
                            videoView.setVideoURI(Uri.parse(itemUrl));
                            progressBar.setProgress(0);
                            progressBar.setMax(100);
                            videoView.start();

                            startProgressUpdates();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Chooses the button image from the same flag: pause when a new item was started,
                // play when playback ended.
                if (shuffleEnabled) {
                    playPauseButton.setBackgroundResource(R.drawable.pause_1);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.play_arrow);
                }
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener. When the last prepared video was 1080 pixels tall, the same item is
        // retried once. Otherwise playback moves to the next item. At the last item the popup
        // closes and frees its slot, as close does.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Tells the backward button that an error happened.
                errorState = 2;
                // Clearing the height first limits this to one retry: a second error before a new
                // prepare sets videoHeight falls through to the next branch.
                if (videoHeight == 1080) {
                    videoHeight = 0;
                    try {
                        itemUrl = NewsMarathonHelper.videoList.get(currentIndex).url;
                        Uri mediaUri = Uri.parse(itemUrl);
                        popupUrl = itemUrl;
                        videoView.setVideoURI(mediaUri);
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        videoView.start();
                        startProgressUpdates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentIndex < NewsMarathonHelper.videoList.size() - 1) {
                    try {
                        itemUrl = NewsMarathonHelper.videoList.get(currentIndex + 1).url;
                        currentIndex = currentIndex + 1;
                        Uri mediaUri = Uri.parse(itemUrl);
                        popupUrl = itemUrl;
                        videoView.setVideoURI(mediaUri);
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        videoView.start();
                        startProgressUpdates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Error on the last item: cleans up as close does and removes the window.
                    if (fullscreen) {
                        fullscreenHelper.exitFullscreen();
                    }
                    PopupModeActivity.popup3Enabled = true;
                    popupUrl = null;
                    PopupModeActivity.popup3Flag = 0;
                    PopupModeActivity.activePopupCount--;
                    stopSelf();
                    windowManager.removeView(rootView);
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
        gestureDetector = new GestureDetector(this, new TapGestureListener());

        // Dragging the popup moves the overlay window.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Same object as layoutParams, so drag positions and the sizes written by the resize
            // code share one set of parameters.
            WindowManager.LayoutParams params = layoutParams;

            double layoutStartX, layoutStartY;
            double touchStartX, touchStartY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to both detectors before the drag logic, so taps and pinches
                // are recognised alongside dragging.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    // Raw screen coordinates are recorded because the view moves with the window,
                    // which would shift coordinates taken relative to the view.
                    case MotionEvent.ACTION_DOWN:
                        layoutStartX = params.x;
                        layoutStartY = params.y;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus the finger's travel; for
                        // example, window x 40, finger down at raw x 200 and now at 260 gives x =
                        // 40 + 60 = 100.
                        params.x = (int) (layoutStartX + (event.getRawX() - touchStartX));
                        params.y = (int) (layoutStartY + (event.getRawY() - touchStartY));
                        windowManager.updateViewLayout(rootView, params);
                        break;
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing first keeps the restart below from adding a second chain of ticks;
                // while the thumb is held, ticks stay stopped so they cannot move the bar under
                // the finger.
                mainHandler.removeCallbacks(progressUpdater);
                videoView.seekTo(timeFormatter.progressToTimer(seekBar.getProgress(), videoView.getDuration()));
                startProgressUpdates();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mainHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        try {
            // Adding the view shows the popup; every listener is already installed by this point.
            windowManager.addView(rootView, layoutParams);
        } catch (Exception ex) {
            // Without a window, e.g. lacking the draw-over-apps permission, the service stops.
            ex.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    /**
     * Stops the progress ticks and releases the playback watcher; the window is removed in the
     * close, back, minimize and error paths, not here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(progressUpdater);
        PlayerEventWatcher.release();
    }

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds to the nearest
     * pixel; at density 2.75, 225 dp gives 618.75 + 0.5 = 619.25, so 619 px.
     */
    public int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The first tick runs after 100 ms. The seek bar listener and onDestroy remove the updater.
     */
    public void startProgressUpdates() {
        mainHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Each run reads duration and position from the view, refreshes both labels and the bar, then
     * posts itself again, so once started it ticks every 100 ms until removeCallbacks stops it.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            long totalDuration = videoView.getDuration();
            long currentPosition = videoView.getCurrentPosition();

            durationText.setText(timeFormatter.formatTime(totalDuration));
            currentPositionText.setText(timeFormatter.formatTime(currentPosition));

            progressBar.setProgress(
                    timeFormatter.getProgressPercentage(currentPosition, totalDuration));

            mainHandler.postDelayed(this, 100);
        }
    }

    /**
     * Fires only for taps confirmed not to be part of a double tap.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Removing before posting keeps only one hide pending, and the 20 seconds count from
            // this tap.
            controlsHandler.removeCallbacks(hideControlsTask);
            controlsHandler.postDelayed(hideControlsTask, 20000);
            toggleControls();
            return true;
        }
    }

    /**
     * Counts the controls as shown only when both bars are shown; if either is hidden, both become
     * visible.
     */
    private void toggleControls() {
        if (upperLayout.isShown() && bottomLayout.isShown()) {
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            upperLayout.setVisibility(View.VISIBLE);
            bottomLayout.invalidate();
            upperLayout.invalidate();
        }
    }

    /**
     * onScaleBegin seeds width and height from the video view, and each onScale multiplies them by
     * that step's factor; the video view and window change only while the width stays above 100 dp
     * and the height below screenHeight.
     */
    class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

        private int width;
        private int height;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The compound assignment multiplies in float and truncates back to int; for example,
            // 601 times 1.05 is 631.05, stored as 631.
            width *= detector.getScaleFactor();
            height *= detector.getScaleFactor();
            if (videoHeight > videoWidth) {
                if ((width > dpToPx(100)) && (height < screenHeight)) {
                    videoView.setDimensions(width, height);
                    layoutParams.width = width;
                    layoutParams.height = height;
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
            } else {
                if ((width > dpToPx(100)) && (height < screenHeight)) {
                    videoView.setDimensions(width, height);
                    layoutParams.width = width;
                    layoutParams.height = height;
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starts from the view's current pixel size, so each pinch scales relative to where
            // the previous one left off.
            width = videoView.getWidth();
            height = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Hides only when both bars are visible, so a timer firing after the user already hid them
     * does not show them again through toggleControls.
     */
    class ControlsAutoHider implements Runnable {
        @Override
        public void run() {
            if (upperLayout.isShown() && bottomLayout.isShown()) {
                toggleControls();
            }
        }
    }

    /**
     * Read by the completion listener; off by default.
     */
    private boolean shuffleEnabled = false;

    /**
     * Runs on every start request, replacing preparedListener each time, while the window itself
     * is built only once in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mode = intent.getStringExtra("mode");
        try {
            // Starts the 20 second hide timer for the controls visible at start.
            controlsHandler.postDelayed(hideControlsTask, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();

                // Portrait or square videos get a 225 by 330 dp window, and wider ones 310 by 200
                // dp (300 by 210 before ICE_CREAM_SANDWICH); for example, 1280 by 720 takes the
                // landscape branch.
                if (videoWidth <= videoHeight) {
                    Log.d("height==", "ldcds");
                    layoutParams.width = dpToPx(225);
                    layoutParams.height = dpToPx(330);
                    windowManager.updateViewLayout(rootView, layoutParams);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        layoutParams.width = dpToPx(300);
                        layoutParams.height = dpToPx(210);
                        windowManager.updateViewLayout(rootView, layoutParams);
                    } else {
                        layoutParams.width = dpToPx(310);
                        layoutParams.height = dpToPx(200);
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }
                }

                // Each prepare restores volume and the unmuted icon, so mute does not carry over
                // to the next item.
                mp.setVolume(100f, 100f);
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                muted = false;
            }
        };
        videoView.setOnPreparedListener(preparedListener);

        // Works in two steps, choosing and setting the URI first and starting playback second;
        // with resumeMode 600 the first block also seeks to savedPosition and starts, and the
        // second block only sets resumeMode to 3 so a later start reads the source again.
        try {
            if (resumeMode == 600) {
                try {
                    videoView.setVideoURI(Uri.parse(popupUrl));
                    videoView.seekTo(savedPosition);

                    videoView.start();

                    startProgressUpdates();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    // "popup" mode plays NewsMarathonHelper.currentVideoUrl. Any other mode plays
                    // FullScreenPlayer.currentUrl, and lastUrl records whichever was chosen.
                    if (mode.equals("popup")) {
                        popupUrl = NewsMarathonHelper.currentVideoUrl;
                        lastUrl = NewsMarathonHelper.currentVideoUrl;
                        videoView.setVideoURI(Uri.parse(popupUrl));
                    } else {
                        popupUrl = FullScreenPlayer.currentUrl;
                        lastUrl = FullScreenPlayer.currentUrl;
                        videoView.setVideoURI(Uri.parse(popupUrl));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (resumeMode == 600) {
                resumeMode = 3;
            } else if (mode.equals("popup")) {
                videoView.start();
                progressBar.setProgress(0);
                progressBar.setMax(100);

                startProgressUpdates();
            } else {
                // Continues from the position of FullScreenPlayer's view, seeking before playback
                // starts.
                videoView.seekTo(FullScreenPlayer.videoView.getCurrentPosition());
                videoView.start();
                progressBar.setProgress(0);
                progressBar.setMax(100);

                startProgressUpdates();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Auto-advance to the next item when continuous play is enabled.
     */
    @Override
    public void onPlaybackFinished() {
        // Does nothing unless the auto-next preference is on; otherwise it advances like the
        // forward button, wrapping index size - 1 back to 0.
        if (!preferences.isAutoNextEnabled()) return;
        int size = NewsMarathonHelper.videoList.size();

        if (currentIndex < size - 1) {
            try {
                itemUrl = NewsMarathonHelper.videoList.get(currentIndex + 1).url;
                currentIndex = currentIndex + 1;
                popupUrl = itemUrl;
                videoView.setVideoURI(Uri.parse(itemUrl));
                progressBar.setProgress(0);
                progressBar.setMax(100);
                playPauseButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                startProgressUpdates();
            } catch (Exception ignored) {
            }
        } else {
            itemUrl = NewsMarathonHelper.videoList.get(0).url;
            currentIndex = 0;
            videoView.setVideoURI(Uri.parse(itemUrl));
            popupUrl = itemUrl;
            progressBar.setProgress(0);
            progressBar.setMax(100);
            playPauseButton.setBackgroundResource(R.drawable.pause_1);
            videoView.start();
            startProgressUpdates();
        }
    }

    /**
     * Posts a notification under notificationId whose tap opens MyServiceStart through
     * createContentIntent; it uses build() only on JELLY_BEAN and getNotification() otherwise.
     * FLAG_AUTO_CANCEL clears it when tapped, and FLAG_ONGOING_EVENT keeps it from being swiped
     * away.
     */
    private void showOpenNotification() {

        long when = System.currentTimeMillis();

        notification = new Notification(R.mipmap.ic_launcher,
                "click open popup", when);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setTicker("click open popup")
                .setContentText("open popup video")
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_AUTO_CANCEL;
        nm.notify(notificationId, notification);
    }

    /**
     * Request code 7 with FLAG_UPDATE_CURRENT makes repeated minimizes update one matching
     * PendingIntent instead of creating another.
     */
    @SuppressLint("WrongConstant")
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this, MyServiceStart.class);
        return PendingIntent.getActivity(this, 7, openUI,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
