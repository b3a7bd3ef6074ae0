/*
 * Plays videos from a playlist in a floating overlay window that this Service adds through
 * WindowManager, with play/pause, seek, next/previous, shuffle, mute, fullscreen, minimize, home
 * and close controls. onCreate builds the window parameters, then setupViews inflates the layout,
 * wires the controls and adds the window; onStartCommand then chooses the URL (from
 * NewsMarathonHelper, FullScreenPlayer or a saved resume) and starts playback. Playlist moves
 * change playlistIndex within NewsMarathonHelper.videoList and wrap at both ends, while
 * progressUpdater reposts itself on handler to keep the seek bar and time labels current. Static
 * fields such as videoUrl, savedPosition and resumeState, plus the PopupModeActivity flags, carry
 * state between this service, its notification and other screens.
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
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
 * Foreground service that owns the overlay window; it also receives seek bar callbacks and
 * end-of-playback events from PlayerEventWatcher.
 */
public class VideoPopupService1 extends Service implements
		OnSeekBarChangeListener, PlayerEventWatcher.Listener {

	SeekBar progressBar;
	Button shuffleButton;
	Button soundButton;
	Button closeButton, minimizeButton;
	/**
	 * URL of the loaded video; the sound button reopens it, a resume in onStartCommand plays it,
	 * and close, home or a final error set it to null.
	 */
	public static String videoUrl;
	/**
	 * Height reported by the last prepared player; the error listener compares it and resets it to
	 * 0, so the reload path runs once per prepare.
	 */
	static int videoHeight;
	int videoWidth;
	FullscreenHelper fullScreenHelper;
	int screenHeight;
	int screenWidth;
	Vodview videoView;
	private Notification popupNotification;
	LinearLayout bottomLayout;
	RelativeLayout upperLayout;
	Button playButton;
	Button forwardButton;
	Button backwordButton;
	private TimeFormatter timeFormatter;
	Button fullscreenButton;
	Button homeButton;
	/**
	 * Index into NewsMarathonHelper.videoList of the entry playing now; seeded from
	 * PopupModeActivity.selectedIndex in setupViews.
	 */
	private int playlistIndex = 0;
	TextView curPosText, maxPosText;
	Runnable hideControlsTask;
	public static String currentUrl = null;
	// set to 2 once a playback error has occurred, until the next backward press
	private int errorState = 1;
	boolean isFullscreen = false;
	boolean isBusy = false;
	public static AppPreferences preferences;
	/**
	 * Flipped by the sound button and reset to false by every prepare, so it describes the player
	 * that was prepared last.
	 */
	public boolean muted;
	protected int notificationId = 5;
	private boolean shuffleOn = false;
	/**
	 * Position saved by minimize; onStartCommand seeks to it when resumeState is 200.
	 */
	public static int savedPosition = 0;
	/**
	 * Minimize sets 100; onStartCommand resumes from savedPosition only when it finds 200, and
	 * then sets it to 3 so a later start does not resume again.
	 */
	public static int resumeState;
	public static String sourceUrl = "";
	RelativeLayout videoFrame;
	// Sizes the window for each prepared video; set in onStartCommand.
	private OnPreparedListener preparedListener;

	/**
	 * Initializations Of All Variables and their resource object
	 */
	@SuppressLint({ "RtlHardcoded", "WrongConstant" })
	@Override
	public void onCreate() {
		super.onCreate();
		this.timeFormatter = new TimeFormatter();
		preferences = AppPreferences.getInstance(this);
		PlayerEventWatcher.register(this, this);
		WindowManager wm = (WindowManager) VideoPopupService1.this
				.getSystemService(Context.WINDOW_SERVICE);
		// Screen size in pixels, read once here; fullscreen uses it for the window size and the
		// scale gesture uses the height as its upper limit.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		fullScreenHelper = new FullscreenHelper(VideoPopupService1.this);
		// Overlay window that wraps its content, is translucent and, being not focusable, leaves
		// key input to the app underneath.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT ,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

        // With left and vertical-center gravity, params.x and params.y are offsets from the left
        // edge and the vertical center, which the drag handler changes.
        this.layoutParams.gravity= Gravity.LEFT|Gravity.CENTER_VERTICAL;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// setupViews must run after layoutParams and windowManager are set, because it ends by
		// adding popupView with them.
		this.setupViews();
		this.gestureDetector = new GestureDetector(this, new VideoPopupService1.TapListener());
		// From ICE_CREAM_SANDWICH on, the service runs in the foreground under notification id
		// 400, separate from the minimize notification posted under notificationId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

		      Notification notification = new NotificationCompat.Builder(getApplicationContext())
		           .setSmallIcon(R.mipmap.ic_launcher)
		           .setContentTitle("Video Popup player")
		           .build();


		         notification.flags |= Notification.FLAG_ONGOING_EVENT;
		         startForeground(400, notification);
		      
		    }
	}

	@SuppressLint("WrongConstant")
	private void setupViews() {
		// Inflated with no parent, because the view becomes the root of its own window in
		// windowManager.addView.
		popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.mypopup, null, false);
		this.scaleDetector = new ScaleGestureDetector(VideoPopupService1.this,
				new VideoPopupService1.ScaleListener());
		this.videoView = (Vodview)this.popupView.findViewById(R.id.myvodView1);
		this.bottomLayout = (LinearLayout)this.popupView.findViewById(R.id.bottom_layout);
		this.upperLayout = (RelativeLayout)this.popupView.findViewById(R.id.upper_layout);
		videoFrame = (RelativeLayout)popupView.findViewById(R.id.video_frm);
		this.progressBar = (SeekBar)this.popupView.findViewById(R.id.mplayer_seekbar);
		this.progressBar.setOnSeekBarChangeListener(this);
		this.progressBar.setProgress(0);
		this.progressBar.setMax(100);
		this.playButton = (Button)this.popupView.findViewById(R.id.play_btn);
		this.forwardButton = (Button)this.popupView.findViewById(R.id.forword_btn);
		this.backwordButton = (Button)this.popupView.findViewById(R.id.backword_btn);
		this.fullscreenButton = (Button)this.popupView.findViewById(R.id.fullscreenbtn);
		this.shuffleButton = (Button)this.popupView.findViewById(R.id.suffle_btn);
		this.closeButton = (Button)this.popupView.findViewById(R.id.cross);
		this.minimizeButton = (Button)this.popupView.findViewById(R.id.minimize);
		soundButton = (Button)popupView.findViewById(R.id.sound);
			
		homeButton=(Button)popupView.findViewById(R.id.back);
		this.curPosText = (TextView)this.popupView.findViewById(R.id.mplayer_curpos);
		this.maxPosText = (TextView)this.popupView.findViewById(R.id.mplayer_maxpos);
		playlistIndex = PopupModeActivity.selectedIndex;
		hideControlsTask = new VideoPopupService1.HideControlsTask();
		// Fills the time labels before any URI is set; progressUpdater overwrites them once
		// playback starts.
		long duration = videoView.getDuration();
		int curPosition = videoView.getCurrentPosition();
		curPosText.setText(timeFormatter.formatTime(curPosition));
		maxPosText.setText(timeFormatter.formatTime(duration));
		
//--------------           play pause button------------------------------		
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon shows the action of the next tap: play while paused, pause while
				// playing.
				if (videoView.isPlaying()) {
					playButton.setBackgroundResource(R.drawable.play_arrow);
					videoView.pause();
				} else {
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
				}	
			}
		});
//---------------zoom button----------------------------------------		
		fullscreenButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("WrongConstant")
			@Override
			public void onClick(View v) {
				if (isFullscreen) {
					isFullscreen = false;
					fullScreenHelper.exitFullscreen();
					fullscreenButton.setBackgroundResource(R.drawable.scale);

					// Leaving fullscreen restores the popup size the same way preparedListener
					// does: 225x330 dp for portrait or square video, otherwise 310x200 dp (300x210
					// before ICE_CREAM_SANDWICH); at density 2.0, 225 dp becomes 450 px.
					if (videoWidth <= videoHeight) {
						layoutParams.width = dpToPx(225);
						layoutParams.height = dpToPx(330);
						windowManager.updateViewLayout(popupView,
								layoutParams);
						
						
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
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

				} else {
					isFullscreen = true;
					fullScreenHelper.enterFullscreen();
					videoView.setDimensions(screenWidth, screenHeight);

					// Width and height are swapped: on a 1080x1920 screen at density 3.0 the
					// window becomes 1920 wide and 1080 - 60 = 1020 high.
					layoutParams.height = screenWidth - dpToPx(20);
					layoutParams.width = screenHeight;
					fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
					windowManager.updateViewLayout(popupView, layoutParams);
				}
			}
		});
//--------------close button-------------------------------------------		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The pending auto-hide is removed so it cannot run against a view that is about
				// to leave the window.
				controlsHandler.removeCallbacks(hideControlsTask);
				if (isFullscreen) {
					fullScreenHelper.exitFullscreen();
				}
				// Marks popup1Enabled true and popup1Flag 2 and decrements activePopupCount before
				// removing the window and stopping.
				PopupModeActivity.popup1Enabled = true;
				videoUrl = null;
				PopupModeActivity.popup1Flag = 2;
				PopupModeActivity.activePopupCount--;
				windowManager.removeView(popupView);
				stopSelf();	
				
			}
		});
//---------------minimize button-----------------------------------------			
		PopupModeActivity.popup1Enabled = false;
		PopupModeActivity.popup2Enabled = true;
		PopupModeActivity.popup3Enabled = false;		
		minimizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				controlsHandler.removeCallbacks(hideControlsTask);
				try {	
					
					Toast.makeText(
									VideoPopupService1.this,
									"You Can Open Popup From Notification",
									Toast.LENGTH_SHORT).show();

					// Saves the position and sets resumeState, then posts a notification whose tap
					// opens MyServiceStart; unlike close, activePopupCount and the popup flags are
					// left unchanged.
					savedPosition = videoView.getCurrentPosition();
					resumeState = 100;
					
					showNotification(1);
					if (isFullscreen) {
						fullScreenHelper.exitFullscreen();
					}
					stopSelf();
					windowManager.removeView(popupView);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		/* Sound on/off by button*/
		soundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
			    	// Reopening videoUrl at the current position creates a new player, so its
			    	// volume can be set in the onPrepared below.
			    	int currentPosition = videoView.getCurrentPosition();
				    videoView.setVideoURI(Uri.parse(videoUrl));
	                videoView.seekTo(currentPosition);
	                videoView.start();
		    	} catch (Exception e) {
					e.printStackTrace();
				}
				// The mute toggle runs in onPrepared because the URI was just reopened, so the
				// volume is applied to the newly prepared player; it stands in for the listener set
				// in onStartCommand for this one prepare, then puts that listener back.
				videoView.setOnPreparedListener(new OnPreparedListener() {
					@Override
			   		public void onPrepared(MediaPlayer mp) {
						if(muted){
							mp.setVolume(100f, 100f);
							soundButton.setBackgroundResource(R.drawable.volume_icon);
					    	muted  = false;
				    	}else{
				    		mp.setVolume(0f, 0f);
							soundButton.setBackgroundResource(R.drawable.mute_blue_60);
							muted = true;
				    	}
						videoView.setOnPreparedListener(preparedListener);
			    	}
			   	});	
			}
		});
		
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// Service context rather than from an activity.
				Intent i=new Intent(VideoPopupService1.this,HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				if (isFullscreen) {
					fullScreenHelper.exitFullscreen();
				}
				PopupModeActivity.popup1Enabled = true;
				videoUrl = null;
				PopupModeActivity.popup1Flag = 2;
				PopupModeActivity.activePopupCount--;
				stopSelf();
				windowManager.removeView(popupView);
			}
		});
// -------------------fast forward button---------------------------------------		
		forwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Advances to the next entry and wraps to index 0 after the last one: with 3
					// entries at index 2 it loads entry 0. The index is raised only after get()
					// succeeded.
					if (playlistIndex < (NewsMarathonHelper.videoList.size() - 1)) {

					try {
						currentUrl = NewsMarathonHelper.videoList.get(
								playlistIndex + 1).url;
						playlistIndex = playlistIndex + 1;
						videoUrl = currentUrl;

						videoView.setVideoURI(Uri.parse(currentUrl));

						progressBar.setProgress(0);
						progressBar.setMax(100);
						playButton
								.setBackgroundResource(R.drawable.pause_1);
						videoView.start();
						startProgressUpdates();


					} catch (Exception e) {
					}

				} else {

					currentUrl = NewsMarathonHelper.videoList.get(0).url;
					playlistIndex = 0;

					videoView.setVideoURI(Uri.parse(currentUrl));
					videoUrl = currentUrl;
					
					progressBar.setProgress(0);
					progressBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					startProgressUpdates();


				}

			}
		});
//---------------backward button---------------------------------------		
		backwordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a playback error, the next backward press steps one extra entry back before
				// the bounds check, past the entry that failed, and clears the error state.
				if ((errorState == 2)) {
					playlistIndex = playlistIndex - 1;
					errorState = 1;
				}
				if (playlistIndex > 0) {
					try {
						currentUrl = NewsMarathonHelper.videoList.get(
								playlistIndex - 1).url;
						// The index is lowered only after get() succeeded, so a failed lookup leaves
						// it unchanged.
						playlistIndex = playlistIndex - 1;
						videoUrl = currentUrl;

						videoView.setVideoURI(Uri.parse(currentUrl));

						progressBar.setProgress(0);
						progressBar.setMax(100);

						videoView.start();
						playButton.setBackgroundResource(
								R.drawable.pause_1);
						startProgressUpdates();

					} catch (Exception e) {
					}

				} else {

					// Wraps to the last entry: with 3 entries at index 0 it loads entry 2; the
					// index is set last, so an exception before it leaves the index unchanged.
					try {
						currentUrl = NewsMarathonHelper.videoList.get(
								NewsMarathonHelper.videoList.size() - 1).url;
						videoUrl = currentUrl;

						videoView.setVideoURI(Uri.parse(currentUrl));
						progressBar.setProgress(0);
						progressBar.setMax(100);

						videoView.start();
						startProgressUpdates();
						playlistIndex = NewsMarathonHelper.videoList
								.size() - 1;

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		});
//------------------------suffle button -------------------		
		shuffleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shuffle only decides whether onCompletion moves on; it advances in list order
				// and does not randomize.
				if (shuffleOn) {
					shuffleOn = false;
					shuffleButton.setBackgroundResource(R.drawable.shuffle_pop);

					Toast.makeText(getApplicationContext(),
							"Shuffle is OFF", Toast.LENGTH_SHORT).show();
				} else {

					shuffleOn = true;
					shuffleButton.setBackgroundResource(R.drawable.popup_tab_shuffle_blue);
					
					Toast.makeText(getApplicationContext(),
							"Shuffle is ON", Toast.LENGTH_SHORT)
							.show();

				}
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

							// With shuffle on, a finished video is followed by the next entry,
							// wrapping to 0 like the forward button; with it off, playback stops.
							if (shuffleOn) {


								if (playlistIndex < (NewsMarathonHelper.videoList.size() - 1)) {

									try {
										currentUrl = NewsMarathonHelper.videoList.get(
												playlistIndex + 1).url;
										playlistIndex = playlistIndex + 1;
										videoUrl = currentUrl;

										videoView.setVideoURI(Uri.parse(currentUrl));

										progressBar.setProgress(0);
										progressBar.setMax(100);
										videoView.start();
										startProgressUpdates();


									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {

									try {

										currentUrl = NewsMarathonHelper.videoList.get(0).url;
										playlistIndex = 0;
										videoUrl = currentUrl;

										videoView.setVideoURI(Uri.parse(currentUrl));

										progressBar.setProgress(0);
										progressBar.setMax(100);
										videoView.start();
										startProgressUpdates();


									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}

						// The icon follows the result: pause when the next video was started, play
						// when playback ended.
						if (shuffleOn) {

							playButton.setBackgroundResource(
									R.drawable.pause_1);
				

						} else {
							
							playButton.setBackgroundResource(
									R.drawable.play_arrow);
					

						}

					

			}
		});
//--------------------------Error Listener--------------------		
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Setting errorState makes the next backward press skip the failed entry.
				errorState = 2;
				// When the last prepared video reported a height of exactly 1080, the same
				// playlist entry is reloaded once instead of moving on.
				if (videoHeight == 1080) {
					videoHeight = 0;

					try {
						currentUrl = NewsMarathonHelper.videoList.get(playlistIndex).url;
						Uri u = Uri.parse(currentUrl);
						videoUrl = currentUrl;
						videoView.setVideoURI(u);
						progressBar.setProgress(0);
						progressBar.setMax(100);
						videoView.start();
						startProgressUpdates();

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

							// Otherwise it moves to the next entry; at the last entry there is
							// nothing left, so the popup tears down like close.
							if (playlistIndex < (NewsMarathonHelper.videoList.size() - 1)) {
								try {
									currentUrl = NewsMarathonHelper.videoList.get(
											playlistIndex + 1).url;
									playlistIndex = playlistIndex + 1;

									Uri u = Uri.parse(currentUrl);
									videoUrl = currentUrl;
									videoView.setVideoURI(u);
									progressBar.setProgress(0);
									progressBar.setMax(100);
									videoView.start();
									startProgressUpdates();
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								if (isFullscreen) {
									fullScreenHelper.exitFullscreen();
								}
								PopupModeActivity.popup1Enabled = true;
								videoUrl = null;
								PopupModeActivity.popup1Flag = 2;
								PopupModeActivity.activePopupCount--;
								stopSelf();
								windowManager.removeView(popupView);
							}

				}

				// Returning true tells the player the error was handled here.
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(VideoPopupService1.this,
				new VideoPopupService1.ScaleListener());
		gestureDetector = new GestureDetector(VideoPopupService1.this,
				new VideoPopupService1.TapListener());
		// drag the popup window around the screen
		popupView.setOnTouchListener(new View.OnTouchListener() {
			double startRawX;
			double startRawY;
			double startLayoutX;
			double startLayoutY;
			// Same object as layoutParams, so moves made here and sizes set by fullscreen or
			// scaling update one shared set of window parameters.
			LayoutParams params = layoutParams;

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {

				// Both detectors see each event before the drag logic, so taps and pinches work
				// alongside dragging.
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					startLayoutX = params.x;
					startLayoutY = params.y;
					startRawX = event.getRawX();
					startRawY = event.getRawY();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// New position is the start position plus the finger's movement: start x 40
					// with the finger moving from 300 to 360 gives x 100.
					params.x = (int) (startLayoutX + (event.getRawX() - startRawX)) ;
					params.y = (int) (startLayoutY + (event.getRawY() - startRawY)) ;
					windowManager.updateViewLayout(popupView, params);
					break;
				}

				}
				return false;
			}
		});
		try {
			// If adding the overlay fails, e.g. without the draw-over-apps permission, the
			// service stops, as it has no window to show.
			windowManager.addView(popupView, layoutParams);
		} catch (Exception ex) {
			ex.printStackTrace();
			stopSelf();
		}

	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the progress loop so it does not run against a destroyed view, and releases the
		// PlayerEventWatcher registration made in onCreate.
		handler.removeCallbacks(progressUpdater);
		PlayerEventWatcher.release();
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = VideoPopupService1.this
				.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel: 225 dp at density 1.5 gives
		// 337.5 + 0.5 = 338.
		return (int) (dp * displayMetrics.density + 0.5f);
	}

	public void startProgressUpdates() {
		// The first tick runs 100 ms later, and progressUpdater reposts itself from then on.
		handler.postDelayed(this.progressUpdater, 100);
	}

	private void showNotification(int id) {
		popupNotification = new Notification(
				R.mipmap.ic_launcher, "click open popup",
				System.currentTimeMillis());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this)

				.setContentTitle(getString(R.string.app_name))

				.setTicker("click open popup")

				.setContentText("open popup video")

				.setContentIntent(createContentIntent())

				.setSmallIcon(R.mipmap.ic_launcher);

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			popupNotification = builder.build();

		} else {
			popupNotification = builder.getNotification();
		}

		// FLAG_AUTO_CANCEL removes the notification when tapped, and FLAG_ONGOING_EVENT keeps it
		// from being swiped away; it is posted under notificationId, which is 5.
		popupNotification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;

		mNotificationManager.notify(notificationId, popupNotification);
	}

	@SuppressLint("WrongConstant")
	private PendingIntent createContentIntent() {

		Intent notificationIntent = new Intent(this,
				MyServiceStart.class);
		// FLAG_UPDATE_CURRENT reuses the pending intent with request code 5 on each minimize
		// instead of creating another one.
		return PendingIntent.getActivity(this, 5,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressLint("WrongConstant")
	private void toggleControls() {
		// Hides both bars only when both are shown; if either one is hidden, both become visible.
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Controls auto-hide 20 seconds after each start command; an exception here is printed
			// and the start goes on.
			mode = intent.getStringExtra("mode");
			controlsHandler.postDelayed(hideControlsTask, 20000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		preparedListener = new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				// Each prepared video sets the window shape: portrait or square gets 225x330 dp,
				// landscape gets 310x200 dp (300x210 before ICE_CREAM_SANDWICH).
				videoHeight = mp.getVideoHeight();
				videoWidth = mp.getVideoWidth();

				if (videoWidth <= videoHeight) {
					layoutParams.width = dpToPx(225);
					layoutParams.height = dpToPx(330);
					windowManager.updateViewLayout(popupView, layoutParams);
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					layoutParams.width = dpToPx(300);
					layoutParams.height = dpToPx(210);
					windowManager.updateViewLayout(popupView, layoutParams);
				} else {
					layoutParams.width = dpToPx(310);
					layoutParams.height = dpToPx(200);
					windowManager.updateViewLayout(popupView, layoutParams);
				}
				// Every prepare restores full volume, the volume icon and the unmuted state.
				soundButton.setBackgroundResource(R.drawable.volume_icon);
		    	mp.setVolume(100f, 100f);
				muted = false;
				
			}
		};
		videoView.setOnPreparedListener(preparedListener);

		try {

			// A resume reopens videoUrl at savedPosition; otherwise the URL is taken from the
			// screen named by the mode extra.
			if (resumeState == 200) {

				try {
					videoView.setVideoURI(Uri.parse(videoUrl));
					videoView.seekTo(savedPosition);
					videoView.start();
					startProgressUpdates();

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				try {
					// In "popup" mode the URL comes from NewsMarathonHelper; any other mode takes
					// FullScreenPlayer's URL.
					if (mode.equals("popup")) {
						videoUrl = NewsMarathonHelper.currentVideoUrl;
						sourceUrl = NewsMarathonHelper.currentVideoUrl;

						videoView.setVideoURI(Uri
								.parse(NewsMarathonHelper.currentVideoUrl));
					} else {
						videoUrl = FullScreenPlayer.currentUrl;
						sourceUrl = FullScreenPlayer.currentUrl;

						videoView.setVideoURI(Uri
								.parse(FullScreenPlayer.currentUrl));
					}

                  
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (resumeState == 200) {

				resumeState = 3;

			} else {
				if (mode.equals("popup")) {
					videoView.start();
					progressBar.setProgress(0);
					progressBar.setMax(100);
					startProgressUpdates();
				} else {
					// Seeks to FullScreenPlayer's position so playback picks up where the
					// full-screen player was.
					videoView.seekTo(FullScreenPlayer.videoView
							.getCurrentPosition());
					videoView.start();
					progressBar.setProgress(0);
					progressBar.setMax(100);
					startProgressUpdates();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Both handlers are created with the service on the main thread, so the runnables they post
	 * update views on that thread.
	 */
	private Handler handler = new Handler();
	private Handler controlsHandler = new Handler();
	@SuppressLint("WrongConstant")
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			long duration = videoView.getDuration();
			long currentPosition = videoView.getCurrentPosition();
			maxPosText.setText(timeFormatter.formatTime(duration));
			curPosText.setText(timeFormatter.formatTime(currentPosition));
			progressBar.setProgress(timeFormatter.getProgressPercentage(
					currentPosition, duration));
			handler.postDelayed(this, 100);
		}
	};
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private View popupView;
	String mode = "";
	boolean isPaused = false;
	/**
	 * Only hides the controls, never shows them; it is posted 20 seconds after each start command
	 * and after each single tap.
	 */
	class HideControlsTask implements Runnable {
		@Override
		public void run() {
			if (upperLayout.isShown() && bottomLayout.isShown()) {
				toggleControls();
			}
		}
	}

	class TapListener extends SimpleOnGestureListener {
		private TapListener() {

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			controlsHandler.removeCallbacks(hideControlsTask);
			controlsHandler.postDelayed(hideControlsTask, 20000);
			toggleControls();
			return true;
		}
	}

	@SuppressLint("WrongConstant")
	class ScaleListener implements OnScaleGestureListener {
		/**
		 * Running size for the current pinch, seeded from videoView in onScaleBegin and multiplied
		 * by each step's factor.
		 */
		private int width;
		private int height;

		private ScaleListener() {

		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: 600x400 with a factor of 1.1 becomes 660x440. The running size changes even
			// when a step is rejected, so a later step can pass the limits again.
			this.width = (int) (this.width * detector.getScaleFactor());
			this.height = (int) (this.height * detector.getScaleFactor());
			if (videoHeight > videoWidth) {

				// A step is applied only while the width stays above 100 dp and the height stays
				// below the screen height.
				if (this.width > dpToPx(100)
						&& this.height < screenHeight) {
					videoView.setDimensions(this.width, this.height);
					VideoPopupService1.this.layoutParams.width = this.width;
					VideoPopupService1.this.layoutParams.height = this.height;

					windowManager.updateViewLayout(popupView,
							layoutParams);
				}

			} else {

				if (this.width > dpToPx(100)
						&& this.height < screenHeight) {
					videoView.setDimensions(this.width, this.height);
					VideoPopupService1.this.layoutParams.width = this.width;
					VideoPopupService1.this.layoutParams.height = this.height;
					windowManager.updateViewLayout(popupView,
							layoutParams);

				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			width = videoView.getWidth();
			height = videoView.getHeight();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the loop while the user drags, so updates do not move the thumb under the finger.
		handler.removeCallbacks(this.progressUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(this.progressUpdater);
		// progressToTimer turns the thumb position and the duration into a seek target, and the
		// loop then restarts.
		int newPosition = timeFormatter.progressToTimer(
				seekBar.getProgress(), videoView.getDuration());
		videoView.seekTo(newPosition);
		startProgressUpdates();
	}

	// -----------------OnVideoFinished----------------------------------
	@Override
	public void onPlaybackFinished() {
		// When the auto-next preference is on, a finished video is followed by the next entry,
		// wrapping to 0 after the last one, as with the forward button.
		if (preferences.isAutoNextEnabled()) {
			if (playlistIndex < (NewsMarathonHelper.videoList.size() - 1)) {

				try {
					currentUrl = NewsMarathonHelper.videoList.get(
							playlistIndex + 1).url;

					playlistIndex = playlistIndex + 1;
					videoUrl = currentUrl;

					videoView.setVideoURI(Uri.parse(currentUrl));

					progressBar.setProgress(0);
					progressBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					startProgressUpdates();


				} catch (Exception e) {

				}

			} else {

				currentUrl = NewsMarathonHelper.videoList.get(0).url;
				playlistIndex = 0;

				videoView.setVideoURI(Uri.parse(currentUrl));
				videoUrl = currentUrl;

				progressBar.setProgress(0);
				progressBar.setMax(100);
				playButton.setBackgroundResource(R.drawable.pause_1);
				videoView.start();
				startProgressUpdates();

			}
		}
	}
}
