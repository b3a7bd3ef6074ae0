/*
 * Plays a video in a floating window drawn over other apps, run as a foreground service that can
 * be dragged, pinch-resized and switched to full screen. onCreate builds the shared window
 * parameters and calls initPopupView, which inflates the layout, wires the buttons, seek bar,
 * touch, completion and error listeners, and adds the window. onStartCommand then installs the
 * sizing listener and loads a URL chosen by startState and the "mode" extra. Forward, backward,
 * completion, error and the auto-next callback all step playlistIndex through
 * NewsMarathonHelper.videoList and write the chosen URL into the static videoUrl and selectedUrl.
 * SeekUpdater keeps the time labels and seek bar current by reposting itself every 100 ms once
 * startSeekUpdates is called.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.HomeActivity;
import prinenor.apps.popupplayer.popupvideoplayer.View.Vodview;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.AppPreferences;
import unnamed.FullscreenHelper;
import android.support.v4.app.NotificationCompat;
import unnamed.PlayerEventWatcher;
import unnamed.TimeFormatter;

/**
 * Registered with PlayerEventWatcher in onCreate and released in onDestroy, so onPlaybackFinished
 * only arrives while the service is alive.
 */
public class VideoPopupService4 extends Service implements PlayerEventWatcher.Listener {

	/**
	 * Static so that a later start with startState 2000 can reload it. Set to null when the popup
	 * closes through the close button, the back button, or an error on the last playlist item.
	 */
	public static	String videoUrl;
	private WindowManager windowManager;
	private View popupView;
	RelativeLayout upperLayout;
	RelativeLayout videoFrame;
	LinearLayout bottomLayout;
	Vodview videoView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	int screenHeight, screenWidth;
	private Runnable seekUpdater;
	// Sizes the window for each prepared video; set in onStartCommand.
	private OnPreparedListener preparedListener;
	Runnable hideControlsTask;
	private Notification notification;
	private TimeFormatter timeFormatter;
	/**
	 * Written only by preparedListener and 0 before the first prepare. Because 0 <= 0, exiting
	 * full screen before any video has prepared picks the portrait size.
	 */
	int videoWidth, videoHeight;
	/**
	 * Read from the start intent. A missing extra leaves it null, so the equals calls in
	 * onStartCommand throw inside their try blocks and nothing is loaded or started.
	 */
	String mode = "";
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Flipped only by the sound button's one-time prepare listener. preparedListener resets it to
	 * false on every other prepare, so each new playlist item starts unmuted.
	 */
	public boolean isMuted;

	Button minimizeButton, backwordButton, forwordButton, fullscreenButton,
			shuffleButton, playButton, closeButton, soundButton, backButton;
	SeekBar seekBar;

	FullscreenHelper screenHelper;

	boolean isReady = false;

	/**
	 * playlistIndex is the position in NewsMarathonHelper.videoList and is seeded from
	 * PopupModeActivity.selectedIndex. errorState is 1 normally; onError sets it to 2 and the
	 * backward button consumes it.
	 */
	private int playlistIndex = 0, errorState = 1;
	boolean isFullscreen = false, isPaused = false;

	TextView curPosText, maxPosText;;
	protected int notificationId = 8;
	public static AppPreferences preferences;

	private boolean isShuffle = false;

	/**
	 * At 2000, onStartCommand resumes videoUrl at savedPosition and then sets it to 3, so only one
	 * start takes that path. Minimize sets it to 1000.
	 */
	public static int startState;

	/**
	 * Both handlers are created with the service on the main thread, so the hide and seek
	 * runnables they post can touch views directly.
	 */
	private Handler hideHandler = new Handler();
	private Handler seekHandler = new Handler();

	public static String selectedUrl = null;

	/**
	 * Milliseconds captured by minimize. It is used as the seekTo target when startState is 2000.
	 */
	public static int savedPosition = 0;

	public static String lastUrl = "";

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint({ "RtlHardcoded", "WrongConstant" })
	public void onCreate() {
		super.onCreate();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		timeFormatter = new TimeFormatter();
		preferences = AppPreferences.getInstance(this);
		PlayerEventWatcher.register(this, this);
		// Pixel size is read once at creation and is not refreshed on rotation. Full screen and
		// the pinch height limit use these values.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenHelper = new FullscreenHelper(this);
		// TYPE_PHONE makes an overlay above other apps. FLAG_NOT_FOCUSABLE leaves key input with
		// the app underneath, while touches inside the window still reach popupView. This single
		// object is mutated by sizing, dragging and full screen, then pushed with
		// updateViewLayout.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// With LEFT | CENTER_VERTICAL, x is an offset from the left edge and y is an offset from
		// the vertical centre. The drag listener adds finger movement to both.
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Must come after layoutParams and windowManager are set, because initPopupView ends by
		// adding the window with them.
		initPopupView();
		gestureDetector = new GestureDetector(this, new TapListener());
		// Only API 14 and above run as a foreground service with notification id 600. This is
		// separate from the id-8 notification posted by minimize.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("video_view Popup player").build();
			notification.flags = notification.flags
					| Notification.FLAG_ONGOING_EVENT;
			startForeground(600, notification);
		}
	}
	

	/**
	 * The window is added last, after every listener is attached, so no touch or player callback
	 * can arrive unwired.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("WrongConstant")
	private void initPopupView() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.mypopup, null);

		scaleDetector = new ScaleGestureDetector(VideoPopupService4.this,
				new ScaleListener());

		videoView = (Vodview) popupView.findViewById(R.id.myvodView1);
		bottomLayout = (LinearLayout) popupView
				.findViewById(R.id.bottom_layout);
		upperLayout = (RelativeLayout) popupView
				.findViewById(R.id.upper_layout);
		videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frm);
		seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
		seekBar.setProgress(0);
		seekBar.setMax(100);
		playButton = (Button) popupView.findViewById(R.id.play_btn);
		forwordButton = (Button) popupView.findViewById(R.id.forword_btn);
		backwordButton = (Button) popupView.findViewById(R.id.backword_btn);
		fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenbtn);
		shuffleButton = (Button) popupView.findViewById(R.id.suffle_btn);
		closeButton = (Button) popupView.findViewById(R.id.cross);
		minimizeButton = (Button) popupView.findViewById(R.id.minimize);
		soundButton = (Button) popupView.findViewById(R.id.sound);
		backButton = (Button) popupView.findViewById(R.id.back);
		curPosText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
		maxPosText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);

		playlistIndex = PopupModeActivity.selectedIndex;
		seekUpdater = new SeekUpdater();
		hideControlsTask = new HideControlsTask();
		// These values are read before any URI is set, so the labels only show a placeholder until
		// SeekUpdater's first run overwrites them.
		long totalDuration = videoView.getDuration();
		long currentPosition = videoView.getCurrentPosition();

		curPosText.setText(timeFormatter.formatTime(currentPosition));
		maxPosText.setText(timeFormatter.formatTime(totalDuration));

		// The icon shows what the next press will do: a play arrow while paused, the pause icon
		// while playing.
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					playButton
							.setBackgroundResource(R.drawable.play_arrow);
					videoView.pause();

				} else {
					playButton
							.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
				}
			}
		});

		// Leaving full screen restores the same aspect-based sizes that preparedListener chooses.
		// Entering full screen swaps the axes: at 1080x1920 px and density 3, the window becomes
		// 1920 wide and 1080 - 60 = 1020 high.
		fullscreenButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (isFullscreen) {
					isFullscreen = false;
					screenHelper.exitFullscreen();

					fullscreenButton
							.setBackgroundResource(R.drawable.scale);
					// Portrait or square video gets 225x330 dp; at density 2 that is 450x660 px.
					if (videoWidth <= videoHeight) {
						layoutParams.width = dpToPx(225);
						layoutParams.height = dpToPx(330);
						windowManager.updateViewLayout(popupView,
								layoutParams);
					} else {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							layoutParams.width = dpToPx(300);
							layoutParams.height = dpToPx(210);
							windowManager.updateViewLayout(popupView,
									layoutParams);
						} else {
							layoutParams.width = dpToPx(310);
							layoutParams.height = dpToPx(200);
							windowManager.updateViewLayout(popupView,
									layoutParams);
						}
					}

				} else {

					isFullscreen = true;
					screenHelper.enterFullscreen();

					videoView.setDimensions(screenWidth, screenHeight);
					layoutParams.height = screenWidth - dpToPx(20);
					layoutParams.width = screenHeight;

					fullscreenButton
							.setBackgroundResource(R.drawable.screen_zoomout2);
					windowManager.updateViewLayout(popupView, layoutParams);
				}
			}
		});

		// Cancels the pending auto-hide, leaves full screen, clears videoUrl and updates
		// PopupModeActivity's static counters. The window is removed before stopSelf.
		closeButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				hideHandler.removeCallbacks(hideControlsTask);
				if (isFullscreen) {
					screenHelper.exitFullscreen();
				}
				videoUrl = null;
				PopupModeActivity.popup4Flag = 1;
				PopupModeActivity.activePopupCount--;
				windowManager.removeView(popupView);
				stopSelf();
			}
		});

		// Captures the playback position and posts a notification whose tap opens MyServiceStart,
		// then stops the service and removes the window. Any exception during this teardown is
		// printed, not rethrown.
		minimizeButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View view) {
				hideHandler.removeCallbacks(hideControlsTask);
				try {

					Toast.makeText(VideoPopupService4.this,
							"You Can Open Popup From Notification",
							Toast.LENGTH_SHORT).show();
					savedPosition = videoView.getCurrentPosition();
					startState = 1000;
					showNotification();
					if (isFullscreen) {
						screenHelper.exitFullscreen();
					}
					stopSelf();
					windowManager.removeView(popupView);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		soundButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View view) {
				try {

					final int currentPosition = videoView
							.getCurrentPosition();

					// Volume can only be set on the MediaPlayer handed to onPrepared, so the
					// current video is reloaded at its position. The new listener stands in for the
					// sizing listener set in onStartCommand for this one prepare, then puts it back.
					videoView.setVideoURI(Uri.parse(videoUrl));
					videoView.seekTo(currentPosition);
					videoView.start();

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The mute state is toggled once the reloaded video is prepared
				videoView
						.setOnPreparedListener(new OnPreparedListener() {
							public void onPrepared(MediaPlayer mPlayer) {

								if (isMuted) {
									// Both channels get the same value, so this only switches
									// between silent and audible, never balance.
									mPlayer.setVolume(100, 100);
									soundButton
											.setBackgroundResource(R.drawable.volume_icon);
									isMuted = false;
								} else {
									mPlayer.setVolume(0, 0);
									soundButton
											.setBackgroundResource(R.drawable.mute_blue_60);
									isMuted = true;
								}
								videoView.setOnPreparedListener(preparedListener);
							}
						});

			}
		});

		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. The
		// popup is then torn down the same way as close, except that activePopupCount is left
		// unchanged.
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent homeIntent = new Intent(
						VideoPopupService4.this,
						HomeActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				if (isFullscreen) {
					screenHelper.exitFullscreen();
				}
				videoUrl = null;
				PopupModeActivity.popup4Flag = 1;
				stopSelf();
				windowManager.removeView(popupView);
			}
		});

		// Advances with wraparound: with 3 items and playlistIndex 2, the next press loads index
		// 0.
		forwordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (playlistIndex < (NewsMarathonHelper.videoList
						.size() - 1)) {
					try {
						// The index is incremented only after get succeeds, so a failed lookup
						// leaves the position unchanged.
						selectedUrl = NewsMarathonHelper.videoList
								.get(playlistIndex + 1).url;
						playlistIndex++;
						videoUrl = selectedUrl;
						videoView
								.setVideoURI(Uri.parse(selectedUrl));
						seekBar.setProgress(0);
						seekBar.setMax(100);
						playButton
								.setBackgroundResource(R.drawable.pause_1);
						videoView.start();
						startSeekUpdates();

					} catch (Exception e) {

					}
				} else {
					selectedUrl = NewsMarathonHelper.videoList.get(0).url;
					playlistIndex = 0;
					videoView.setVideoURI(Uri.parse(selectedUrl));
					videoUrl = selectedUrl;
					seekBar.setProgress(0);
					seekBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					startSeekUpdates();

				}

			}
		});

		// Back Word Button Action
		backwordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a playback error the next press steps back one extra, past the failed
				// video, and clears errorState.
				if (errorState == 2) {
					playlistIndex = playlistIndex - 1;
					errorState = 1;
				}
				// At index 0 the press wraps to the last item: with 5 items it loads index 4.
				if (playlistIndex > 0) {
					try {
						selectedUrl = NewsMarathonHelper.videoList
								.get(playlistIndex - 1).url;
						// This steps playlistIndex down by one. It comes after get(), so a failed
						// lookup leaves the index unchanged.
						playlistIndex = playlistIndex - 1;

						videoUrl = selectedUrl;
						videoView.setVideoURI(Uri.parse(selectedUrl));
						seekBar.setProgress(0);
						seekBar.setMax(100);
						videoView.start();
						playButton.setBackgroundResource(R.drawable.pause_1);
						startSeekUpdates();
					} catch (Exception e) {

					}
				}

				else {
					try {
						selectedUrl = NewsMarathonHelper.videoList.get(
								NewsMarathonHelper.videoList.size() - 1).url;
						videoUrl = selectedUrl;
						videoView.setVideoURI(Uri.parse(selectedUrl));
						seekBar.setProgress(0);
						seekBar.setMax(100);
						videoView.start();
						startSeekUpdates();

						// Assigned after the load calls, so if any of them throws, playlistIndex
						// keeps its old value.
						playlistIndex = NewsMarathonHelper.videoList.size() - 1;
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}
		});

		// The flag does not randomise the order. onCompletion uses it only to decide whether to
		// continue to the next item in sequence, wrapping at the end.
		shuffleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isShuffle) {
					isShuffle = false;
					shuffleButton
							.setBackgroundResource(R.drawable.shuffle_pop);
					Toast.makeText(getApplicationContext(),
							"Shuffle is OFF", Toast.LENGTH_SHORT).show();
				} else {
					isShuffle = true;
					shuffleButton
							.setBackgroundResource(R.drawable.popup_tab_shuffle_blue);
					Toast.makeText(getApplicationContext(),
							"Shuffle is ON", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// With shuffle off, playback simply stops at the end of the item; the icon update below
		// shows which of the two happened.
		videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (isShuffle) {
					if (playlistIndex < (NewsMarathonHelper.videoList
							.size() - 1)) {
						try {
							selectedUrl = NewsMarathonHelper.videoList
									.get(playlistIndex + 1).url;
							playlistIndex++;
							videoUrl = selectedUrl;
							videoView
									.setVideoURI(Uri.parse(selectedUrl));

							seekBar.setProgress(0);
							seekBar.setMax(100);
							videoView.start();
							startSeekUpdates();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try {
							selectedUrl = NewsMarathonHelper.videoList.get(0).url;
							playlistIndex = 0;
							videoUrl = selectedUrl;
							videoView
									.setVideoURI(Uri.parse(selectedUrl));
							seekBar.setProgress(0);
							seekBar.setMax(100);
							videoView.start();
							startSeekUpdates();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}

				}
				if (isShuffle) {
					playButton.setBackgroundResource(R.drawable.pause_1);

				} else {
					playButton.setBackgroundResource(R.drawable.play_arrow);

				}

			}
		});

		videoView.setOnErrorListener(new OnErrorListener() {

			@SuppressLint("WrongConstant")
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				errorState = 2;
				// videoHeight comes from the last successful prepare. At 1080 the same index is
				// retried once; otherwise playback skips to the next item. If the last item fails,
				// the popup closes.
				if (videoHeight == 1080) {
					// Cleared so that a second failure of the same item goes to the skip branch,
					// unless a fresh prepare reports 1080 again.
					videoHeight = 0;
					try {
						selectedUrl = NewsMarathonHelper.videoList
								.get(playlistIndex).url;
						Uri videoUri = Uri.parse(selectedUrl);
						videoUrl = selectedUrl;

						videoView.setVideoURI(videoUri);
						seekBar.setProgress(0);
						seekBar.setMax(100);
						videoView.start();
						startSeekUpdates();

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					if (playlistIndex < (NewsMarathonHelper.videoList
							.size() - 1)) {
						try {
							selectedUrl = NewsMarathonHelper.videoList
									.get(playlistIndex + 1).url;
							playlistIndex++;
							Uri videoUri = Uri.parse(selectedUrl);
							videoUrl = selectedUrl;

							videoView.setVideoURI(videoUri);
							seekBar.setProgress(0);
							seekBar.setMax(100);

							videoView.start();
							startSeekUpdates();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						if (isFullscreen) {
							screenHelper.exitFullscreen();
						}
						videoUrl= null;
						PopupModeActivity.popup4Flag = 1;
						stopSelf();
						windowManager.removeView(popupView);

					}

				}

				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener for this failure.
				return true;
			}
		});

		// These replace the detectors created in onCreate and earlier in this method. The touch
		// listener reads the fields at each event, so these are the ones used.
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		gestureDetector = new GestureDetector(this, new TapListener());
		// Drags the popup window with the finger
		popupView.setOnTouchListener(new OnTouchListener() {

			// Raw screen coordinates are used because the window moves under the finger, so
			// view-relative positions would drift during a drag.
			double startX, startY, startRawX, startRawY;
			// Aliases layoutParams, so a dragged position persists through later resizes and
			// full-screen changes.
			WindowManager.LayoutParams params = layoutParams;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = params.x;
					startY = params.y;
					startRawX = event.getRawX();
					startRawY = event.getRawY();

					break;
				case MotionEvent.ACTION_MOVE:
					// Example: a down at raw (500, 800) with x=40, y=0, then a move to (560, 750),
					// gives x=100, y=-50.
					params.x = (int) (startX + (event.getRawX() - startRawX));
					params.y = (int) (startY + (event.getRawY() - startRawY));
					windowManager.updateViewLayout(popupView, params);
					break;
				}

				return false;
			}
		});

		// Touching the bar stops SeekUpdater so it cannot pull the thumb back while the user
		// drags. Release converts the 0-100 progress into a time with TimeFormatter and the
		// duration, seeks there, and restarts updates.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekHandler.removeCallbacks(seekUpdater);
				videoView.seekTo(timeFormatter.progressToTimer(seekBar.getProgress(), videoView
						.getDuration()));
				startSeekUpdates();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				seekHandler.removeCallbacks(seekUpdater);
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		try {
			windowManager.addView(popupView, layoutParams);
		} catch (Exception e) {
			// Without a window, e.g. lacking the draw-over-apps permission, the service stops.
			e.printStackTrace();
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 225 dp at density 2.625 is
	 * 590.625, plus 0.5 gives 591.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5f);
	}
	/**
	 * Schedules SeekUpdater 100 ms ahead. From then on it reposts itself until removeCallbacks in
	 * the seek bar listener or onDestroy.
	 */
	public void startSeekUpdates() {
		seekHandler.postDelayed(seekUpdater,100);

	}

	/**
	 * Hides both bars only when both are shown. Any mixed or hidden state shows both, so one tap
	 * always ends with the bars matching.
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
	 * Uses id 8 and the PendingIntent from buildOpenPopupIntent. FLAG_AUTO_CANCEL removes the
	 * notification when tapped, and FLAG_ONGOING_EVENT keeps it from being swiped away.
	 */
	private void showNotification() {

		notification = new Notification(
				R.mipmap.ic_launcher,
				"click open popup", System.currentTimeMillis());
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setTicker("click open popup")
				.setContentText("open popup video")
				.setContentIntent(buildOpenPopupIntent()).setSmallIcon(R.mipmap.ic_launcher);
		// build() is used only on exactly API 16; every other level takes the deprecated
		// getNotification.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		notification.flags |=

		Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);

	}

	/**
	 * Every 100 ms, refreshes both time labels and sets the bar to the percentage TimeFormatter
	 * derives from position and duration, then reposts itself on seekHandler.
	 */
	class SeekUpdater implements Runnable {
		public void run() {
			long totalDuration = videoView.getDuration();
			long currentPosition = videoView.getCurrentPosition();
			maxPosText.setText(timeFormatter.formatTime(totalDuration));

			curPosText.setText(timeFormatter.formatTime(currentPosition));
			seekBar.setProgress(timeFormatter.getProgressPercentage(currentPosition, totalDuration));
			seekHandler.postDelayed(this, 100);
		}
	}

	/**
	 * Pinch resizing starts from the video view's current pixel size and multiplies the running
	 * size by each scale factor. A size is applied to both the view and the window only when the
	 * width exceeds 100 dp and the height stays under the screen height.
	 */
	class ScaleListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		private int scaledWidth;
		private int scaledHeight;

		private ScaleListener() {
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The compound assignment truncates to int at every event: 600 px times 1.05 gives
			// 630. A rejected size still accumulates, so later factors compound from it.
			scaledWidth *= detector.getScaleFactor();
			scaledHeight *= detector.getScaleFactor();

			if (videoHeight > videoWidth) {
				if (scaledWidth > dpToPx(100)
						&& scaledHeight < screenHeight) {
					videoView.setDimensions(scaledWidth, scaledHeight);
					layoutParams.width = scaledWidth;
					layoutParams.height = scaledHeight;
					windowManager.updateViewLayout(popupView, layoutParams);
				}
			} else {
				if (scaledWidth > dpToPx(100)
						&& scaledHeight < screenHeight) {
					videoView.setDimensions(scaledWidth, scaledHeight);
					layoutParams.width = scaledWidth;
					layoutParams.height = scaledHeight;
					windowManager.updateViewLayout(popupView, layoutParams);
				}
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaledWidth = videoView.getWidth();
			scaledHeight = videoView.getHeight();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
		}
	}

	/**
	 * Only a confirmed single tap, not part of a double tap, toggles the bars and restarts the
	 * 20-second auto-hide.
	 */
	class TapListener extends
			GestureDetector.SimpleOnGestureListener {

		private TapListener() {
		}

		public boolean onSingleTapConfirmed(MotionEvent event) {
			hideHandler.removeCallbacks(hideControlsTask);
			hideHandler.postDelayed(hideControlsTask, 20000);
			toggleControls();
			return true;
		}
	}

	/**
	 * Acts only when both bars are visible, so a delayed run can hide the controls but never
	 * reveal them.
	 */
	class HideControlsTask implements Runnable {
		@Override
		public void run() {
			if (upperLayout.isShown() && bottomLayout.isShown()) {
				toggleControls();
			}
		}
	}
	/**
	 * Every start command restarts the auto-hide timer, replaces the prepared listener and reloads
	 * a URL, even while a video is already playing.
	 */
	@SuppressLint("WrongConstant")

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		mode = intent.getStringExtra("mode");

		try {

			hideHandler.postDelayed(hideControlsTask, 20000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each prepare sizes the window from the video's aspect: 225x330 dp for portrait or
		// square, otherwise 310x200 dp, or 300x210 dp below API 14. It also restores full volume.
		preparedListener = new OnPreparedListener() {
			public void onPrepared(MediaPlayer mPlayer) {

				videoHeight = mPlayer.getVideoHeight();
				videoWidth = mPlayer.getVideoWidth();

				if (videoWidth <= videoHeight) {
					Log.d("height==", "ldcds");
					layoutParams.width = dpToPx(225);
					layoutParams.height = dpToPx(330);
					windowManager.updateViewLayout(popupView,
							layoutParams);
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						layoutParams.width = dpToPx(300);
						layoutParams.height = dpToPx(210);
						windowManager.updateViewLayout(popupView,
								layoutParams);
					} else {
						layoutParams.width = dpToPx(310);
						layoutParams.height = dpToPx(200);
						windowManager.updateViewLayout(popupView,
								layoutParams);
					}
				}

				mPlayer.setVolume(100, 100);
				soundButton.setBackgroundResource(R.drawable.volume_icon);
				isMuted = false;

			}
		};
		videoView.setOnPreparedListener(preparedListener);

		try {
			// Resumes videoUrl at savedPosition. The second block below then sets startState to 3,
			// so the next start takes the mode path.
			if (startState == 2000) {
				try {

					videoView.setVideoURI(Uri.parse(videoUrl));
					videoView.seekTo(savedPosition);
					videoView.start();

					startSeekUpdates();

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {

					if (mode.equals("popup")) {
						// Popup mode plays NewsMarathonHelper.currentVideoUrl. The other mode
						// continues FullScreenPlayer's current URL at its current position.
						videoUrl = NewsMarathonHelper.currentVideoUrl;
						lastUrl = videoUrl;
						videoView.setVideoURI(Uri.parse(videoUrl));

					} else {
						videoUrl = FullScreenPlayer.currentUrl;
						lastUrl = videoUrl;
						videoView.setVideoURI(Uri.parse(videoUrl));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (startState == 2000) {
				startState = 3;
			} else {
				if (mode.equals("popup")) {
					videoView.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);
					startSeekUpdates();

				} else {
					videoView.seekTo(FullScreenPlayer.videoView
							.getCurrentPosition());
					videoView.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);
					startSeekUpdates();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With START_NOT_STICKY the system does not recreate the service after it is killed, so
		// onStartCommand is only called with a real intent.
		return START_NOT_STICKY;
	}

	/**
	 * Called through PlayerEventWatcher. It advances only when the auto-next preference is on,
	 * with the same wraparound as the forward button.
	 */
	@Override
	public void onPlaybackFinished() {
		if (preferences.isAutoNextEnabled()) {
			if (playlistIndex < (NewsMarathonHelper.videoList.size() - 1)) {
				try {
					selectedUrl = NewsMarathonHelper.videoList
							.get(playlistIndex + 1).url;
					playlistIndex++;
					videoUrl = selectedUrl;
					videoView.setVideoURI(Uri.parse(selectedUrl));
					seekBar.setProgress(0);
					seekBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					startSeekUpdates();

				} catch (Exception e) {

				}
			} else {
				selectedUrl = NewsMarathonHelper.videoList.get(0).url;
				playlistIndex = 0;
				videoView.setVideoURI(Uri.parse(selectedUrl));
				videoUrl = selectedUrl;
				seekBar.setProgress(0);
				seekBar.setMax(100);
				playButton.setBackgroundResource(R.drawable.pause_1);
				videoView.start();
				startSeekUpdates();

			}
		}

	}

	/**
	 * Unregisters the watcher and stops the seek updates. The window itself is removed by the
	 * button and error paths before they call stopSelf.
	 */
	@Override
	public void onDestroy() {

		PlayerEventWatcher.release();
		seekHandler.removeCallbacks(seekUpdater);
	}

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT makes repeated minimizes reuse and refresh one
     * PendingIntent instead of creating new ones.
     */
    @SuppressLint("WrongConstant")
    private PendingIntent buildOpenPopupIntent()

    {
        return PendingIntent.getActivity(this, 7, new Intent(this,MyServiceStart.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
