/*
 * Runs a floating video player as a Service: onCreate inflates the popup layout, wires its
 * buttons, gestures and media listeners, adds it as an overlay window through WindowManager and
 * goes foreground, then onStartCommand picks the source and starts playback. Moving through
 * NewsMarathonHelper.videoList is driven by playlistIndex from the forward and rewind buttons, the
 * completion and error listeners and onPlaybackFinished; each path sets currentUrl and queuedUrl,
 * resets the seek bar and reschedules ProgressUpdater. Static fields and PopupModeActivity flags
 * carry state between service instances and other screens, so minimizing stores savedPosition and
 * resumeMode and posts a notification. A single shared windowParams object is mutated by resizing,
 * dragging and pinching, and each change is applied with updateViewLayout.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;
import unnamed.FullscreenHelper;
import unnamed.AppPreferences;
import unnamed.TimeFormatter;
import unnamed.PlayerEventWatcher;

/**
 * Implementing PlayerEventWatcher.Listener lets onPlaybackFinished be called; the watcher is
 * registered in onCreate and released in onDestroy.
 */
public class VideoPopupService2 extends Service implements PlayerEventWatcher.Listener {
	Vodview videoView;
	/**
	 * Id passed to notify in showNotification, so each minimize replaces the previous notification
	 * rather than adding another.
	 */
	protected int notificationId = 6;
	RelativeLayout upperLayout, videoFrame;
	private WindowManager windowManager;
	boolean isFullscreen = false;
	/**
	 * One LayoutParams instance shared by the fullscreen button, preparedListener, the drag
	 * listener and ScaleListener; edits only take effect once updateViewLayout is called with it.
	 */
	private WindowManager.LayoutParams windowParams;
	LinearLayout bottomLayout;
	/**
	 * Screen sizes are pixel values read once in onCreate and not refreshed here; the video sizes
	 * come from the prepared MediaPlayer and select portrait or landscape window sizes.
	 */
	int screenWidth, screenHeight, videoWidth, videoHeight;
	private TimeFormatter timeFormatter;
	SeekBar seekBar;
	TextView durationText;
	/**
	 * A no-argument Handler binds to the looper of the thread creating the service, the main
	 * thread, so ProgressUpdater may touch views.
	 */
	private Handler mainHandler = new Handler();
	private Runnable progressTask;
	// Sizes the window for each prepared video; set in onStartCommand.
	private MediaPlayer.OnPreparedListener preparedListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private View popupView;
	FullscreenHelper windowModeHelper;
	TextView positionText;
	Button playButton, forwardButton, rewindButton, shuffleButton,
	fullscreenButton, closeButton, soundButton, minimizeButton,
	backButton;
	private Notification popupNotification;
	/**
	 * Index into NewsMarathonHelper.videoList of the entry playing; seeded from
	 * PopupModeActivity.selectedIndex in initViews.
	 */
	private int playlistIndex = 0;
	public boolean isMuted;
	public static AppPreferences preferences;
	/**
	 * 1 is normal and 2 marks that onError ran; only the rewind button reads it and sets it back
	 * to 1.
	 */
	private int playbackState = 1;
	private boolean isShuffleOn = false;
	boolean isLocked = false;
	boolean isHidden = false;
	private Handler hideHandler = new Handler();
	Runnable hideControlsTask;
	String playMode = "";
	public static String currentUrl = null;
	/**
	 * URL loaded last; the sound button and the resumeMode 400 path reload it, and the close paths
	 * set it to null.
	 */
	public static String queuedUrl;
	/**
	 * Set to 300 by minimize; onStartCommand treats 400 as resume and then changes it to 3.
	 */
	public static int resumeMode;
	/**
	 * Playback position in milliseconds stored by minimize and used as the seek target when
	 * resuming.
	 */
	public static int savedPosition = 0;
	public static String sourceUrl = "";

	@Override
	@SuppressLint("WrongConstant")
	public void onCreate() {
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		timeFormatter = new TimeFormatter();

		// Static shared preferences instance; onPlaybackFinished reads the auto-next setting from
		// it.
		preferences =
		AppPreferences.getInstance(this); 
		PlayerEventWatcher.register(this, this);

		// Raw pixel size of the default display; fullscreen and the pinch size limit are based on
		// these values.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		windowModeHelper = new FullscreenHelper(this);

		// TYPE_SYSTEM_ALERT draws the window above other apps, and FLAG_NOT_FOCUSABLE keeps key
		// input going to the app underneath; with CENTER gravity the x and y fields are offsets
		// from the screen centre, which the drag listener edits.
		windowParams =
		new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowParams.gravity = Gravity.CENTER;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Must run after windowParams is built, because initViews ends by adding the view with
		// those params.
		initViews();
		gestureDetector = new GestureDetector(this, new TapListener());

		// Foreground status keeps the service running while the popup is visible; id 500 is
		// separate from notificationId, so the minimize notification does not replace this one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext())
			.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Popup player").build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT; 
			startForeground(500, notification);
		}

	}

	@SuppressLint("WrongConstant")
	private void initViews() {		
		LayoutInflater li = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params come from windowParams when addView
		// runs.
		popupView = li.inflate(R.layout.mypopup, null);
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		videoView = (Vodview) popupView.findViewById(R.id.myvodView1);
		bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
		upperLayout = (RelativeLayout) popupView.findViewById(R.id.upper_layout);

		videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frm);
		seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
		// The bar works in percent, 0 to 100; ProgressUpdater and the seek listener convert
		// between percent and milliseconds.
		seekBar.setProgress(0);
		seekBar.setMax(100);
		playButton = (Button) popupView.findViewById(R.id.play_btn);
		forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
		rewindButton = (Button) popupView.findViewById(R.id.backword_btn);
		fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenbtn);
		shuffleButton = (Button) popupView.findViewById(R.id.suffle_btn);
		closeButton = (Button) popupView.findViewById(R.id.cross);
		minimizeButton = (Button) popupView.findViewById(R.id.minimize);
		soundButton = (Button) popupView.findViewById(R.id.sound);
		backButton = (Button) popupView.findViewById(R.id.back);
		positionText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
		durationText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
		playlistIndex = PopupModeActivity.selectedIndex;
		progressTask = new ProgressUpdater();
		hideControlsTask = new ControlsHider();
		// No source is set until onStartCommand, so these texts are placeholders that
		// ProgressUpdater overwrites once it runs.
		long videoDuration = videoView.getDuration();
		positionText.setText(timeFormatter.formatTime(videoView.getCurrentPosition()));
		durationText.setText(timeFormatter.formatTime(videoDuration));

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button shows the action the next tap will perform: a play arrow while paused
				// and a pause icon while playing.
				if (videoView.isPlaying()) {

					playButton.setBackgroundResource(R.drawable.play_arrow);
					videoView.pause();

				} else {

					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();

				}

			}
		});


		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				

				// Leaving fullscreen restores the same sizes preparedListener uses: 225x330 dp for
				// portrait or square video, 300x210 dp below API 14, otherwise 310x200 dp.
				if (isFullscreen) {

					isFullscreen = false;
					windowModeHelper.exitFullscreen();
					fullscreenButton.setBackgroundResource(R.drawable.scale);
					if (videoWidth <= videoHeight) {
						// portrait mode video
						windowParams.width = dpToPx(225);

						windowParams.height = dpToPx(330);
						windowManager.updateViewLayout(popupView, windowParams);

					}
					else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						windowParams.width = dpToPx(300);

						windowParams.height = dpToPx(210);
						windowManager.updateViewLayout(popupView, windowParams);

					}
					else
					{
						windowParams.width = dpToPx(310);

						windowParams.height = dpToPx(200);
						windowManager.updateViewLayout(popupView, windowParams);

					}

				} else {
					// The window takes the screen dimensions crossed over, less 20 dp of height;
					// on a 1080x1920 screen at density 3, dpToPx(20) is 60, so the window becomes
					// 1920 wide and 1020 high.
					isFullscreen = true;
					windowModeHelper.enterFullscreen();
					videoView.setDimensions(screenWidth,
							screenHeight);

					windowParams.height = (screenWidth - dpToPx(20)) ;
					windowParams.width =  screenHeight;
					fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
					windowManager.updateViewLayout(popupView, windowParams);

				}

			}
		});


		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pending auto-hide is cancelled before the window goes, then the shared
				// PopupModeActivity flags and popup count are updated so other screens see this
				// popup as closed.
				hideHandler.removeCallbacks(hideControlsTask);
				if (isFullscreen)
				{
					windowModeHelper.exitFullscreen();
				}
				PopupModeActivity.popup2Enabled=true;
				queuedUrl=null;
				PopupModeActivity.popup2Flag=4;
				PopupModeActivity.activePopupCount--;
				windowManager.removeView(popupView);

				stopSelf();

			}
		});
		// Set whenever the views are built; only the close, back and last-entry error paths set
		// popup2Enabled back to true.
		PopupModeActivity.popup1Enabled = false;
		PopupModeActivity.popup2Enabled = false;
		PopupModeActivity.popup3Enabled = true;
		minimizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideHandler.removeCallbacks(hideControlsTask);



				try
				{

					Toast.makeText(VideoPopupService2.this, "You Can Open Popup From Notification", Toast.LENGTH_SHORT).show();
					// Unlike close, minimizing leaves the popup count and flags alone and records
					// the position and resumeMode 300, so the popup can be reopened from the
					// notification.
					savedPosition = videoView.getCurrentPosition();
					resumeMode=300;
					showNotification();
					if (isFullscreen)
					{
						windowModeHelper.exitFullscreen();
					}
					// Any exception in these steps is logged and the remaining steps are skipped.
					stopSelf();
					windowManager.removeView(popupView);

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}

		});
		soundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					// The stream is reloaded at the current position only so that a prepare event
					// fires again; the mute toggle itself happens in the listener set below.
					int currentPosition = videoView.getCurrentPosition();
					videoView.setVideoURI(Uri.parse(queuedUrl));
					videoView.seekTo(currentPosition);
					videoView.start();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// The mute toggle runs when the reloaded stream is prepared, and flips isMuted
				// each time; then the listener set in onStartCommand is put back.
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if(isMuted){
							mp.setVolume(100,100);
							soundButton.setBackgroundResource(R.drawable.volume_icon);
							isMuted = false;
						} else{
							mp.setVolume(0, 0);
							soundButton.setBackgroundResource(R.drawable.mute_blue_60);
							isMuted = true;
						}
						videoView.setOnPreparedListener(preparedListener);

					}
				});
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
				// context rather than from an activity.
				Intent intent = new Intent(VideoPopupService2.this,HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				startActivity(intent);
				if (isFullscreen)
				{
					windowModeHelper.exitFullscreen();
				}
				PopupModeActivity.popup2Enabled=true;
				queuedUrl=null;
				PopupModeActivity.popup2Flag=4;
				PopupModeActivity.activePopupCount--;
				stopSelf();
				windowManager.removeView(popupView);
			}
		});

		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only flips the flag and its icon; the completion listener reads it to decide
				// whether to move on.
				if(isShuffleOn==true){
					isShuffleOn=false;
					shuffleButton.setBackgroundResource(R.drawable.shuffle_pop);

					Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();

				}
				else{
					isShuffleOn=true;
					shuffleButton.setBackgroundResource(R.drawable.popup_tab_shuffle_blue);

					Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();

				}					
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				// With isShuffleOn set, playback moves to the next entry in list order and wraps
				// at the end: with 5 entries and playlistIndex 4, the else branch loads entry 0.
				if(isShuffleOn){
					if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
						try {
							currentUrl =
									NewsMarathonHelper.videoList.get(
											playlistIndex + 1).url;
							playlistIndex = playlistIndex + 1;
							queuedUrl= currentUrl;
							videoView.setVideoURI(Uri.parse(currentUrl));					
							seekBar.setProgress(0);
							seekBar.setMax(100);

							videoView.start();
							scheduleProgressUpdate();
						} catch (Exception e) {
							e.printStackTrace();
						}


					}else {
						try {
							currentUrl =
									NewsMarathonHelper.videoList.get(
											0).url;
							playlistIndex = 0;
							queuedUrl= currentUrl;
							videoView.setVideoURI(Uri.parse(currentUrl));				
							seekBar.setProgress(0);
							seekBar.setMax(100);

							videoView.start();
							scheduleProgressUpdate();
						} catch (Exception e) {
							e.printStackTrace();
						}



					}
				}

				// The icon matches whether playback carries on; without shuffle the video just
				// stops and the button offers play.
				if(isShuffleOn){	
					playButton.setBackgroundResource(R.drawable.pause_1);
				}
				else{				
					playButton.setBackgroundResource(R.drawable.play_arrow);
				}					
			}			
		});

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. A 1080-pixel-high video retries the same entry once; anything else
		// skips to the next entry, and an error on the last entry closes the popup.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playbackState = 2;
				// Resetting videoHeight to 0 means a second error on the same entry, unless a
				// prepare sets it to 1080 again, goes to the skip branch.
				if(videoHeight==1080){
					videoHeight=0;
					try
					{
						currentUrl = NewsMarathonHelper.videoList.get(playlistIndex).url;
						Uri myUri = Uri.parse(currentUrl);
						queuedUrl= currentUrl;
						videoView.setVideoURI(myUri);
						seekBar.setProgress(0);
						seekBar.setMax(100);
						videoView.start();
						scheduleProgressUpdate();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else{
					if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
						try
						{
							currentUrl = NewsMarathonHelper.videoList.get(playlistIndex + 1).url;
							playlistIndex = playlistIndex + 1;
							Uri myUri = Uri.parse(currentUrl);
							queuedUrl= currentUrl;
							videoView.setVideoURI(myUri);
							seekBar.setProgress(0);
							seekBar.setMax(100);
							videoView.start();
							scheduleProgressUpdate();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					} else {
						// Uses the same cleanup as the close button, so the popup count and flags
						// stay in step.
						if (isFullscreen)
						{
							windowModeHelper.exitFullscreen();
						}
						PopupModeActivity.popup2Enabled=true;
						queuedUrl=null;
						PopupModeActivity.popup2Flag=4;
						PopupModeActivity.activePopupCount--;
						stopSelf();
						windowManager.removeView(popupView);
					}
				}

				return true;
			}
		});
		rewindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// After an error the index may already have moved forward, so the next rewind
				// steps back one extra here. playbackState is set to 2 in onError and reset here.
				if(playbackState==2){

					playlistIndex=playlistIndex -1;
					playbackState = 1;
				}

				// From index 0 the list wraps to the last entry: with 5 entries, rewinding at 0
				// plays entry 4 and sets playlistIndex to 4. After an error moved the index from 2
				// to 3, the extra step gives 2 and then entry 1 plays.
				if (playlistIndex > 0) {		

					try {
						currentUrl =
								NewsMarathonHelper.videoList.get(
										playlistIndex - 1).url;
						playlistIndex = playlistIndex - 1;
						queuedUrl= currentUrl;
						videoView.setVideoURI(Uri.parse(currentUrl));					
						seekBar.setProgress(0);
						seekBar.setMax(100);

						videoView.start();
						playButton.setBackgroundResource(R.drawable.pause_1);
						scheduleProgressUpdate();
					} catch (Exception e) {
					}

				} else {
					try {
						currentUrl =
								NewsMarathonHelper.videoList.get(NewsMarathonHelper.videoList.size()-1).url;
						queuedUrl= currentUrl;
						videoView.setVideoURI(Uri.parse(currentUrl));					
						seekBar.setProgress(0);
						seekBar.setMax(100);

						videoView.start();
						scheduleProgressUpdate();

						playlistIndex = NewsMarathonHelper.videoList.size() - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the last entry the list wraps to entry 0; that branch has no try block,
				// unlike the one above it.
				if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
					try{
						currentUrl =
								NewsMarathonHelper.videoList.get(
										playlistIndex + 1).url;
						playlistIndex = playlistIndex + 1;
						queuedUrl= currentUrl;
						videoView.setVideoURI(Uri.parse(currentUrl));
						seekBar.setProgress(0);
						seekBar.setMax(100);
						playButton.setBackgroundResource(R.drawable.pause_1);	
						videoView.start();
						scheduleProgressUpdate();


					}catch (Exception e) {

					}
				} else {
					currentUrl =
							NewsMarathonHelper.videoList.get(
									0).url;
					playlistIndex = 0;
					videoView.setVideoURI(Uri.parse(currentUrl));
					queuedUrl= currentUrl;
					seekBar.setProgress(0);
					seekBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					scheduleProgressUpdate();

				}

			}
		});

		// These replace the detectors created earlier; the touch listener below uses the ones
		// built here.
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		gestureDetector = new GestureDetector(this, new TapListener());

		// drag the popup window around the screen
		popupView.setOnTouchListener(new View.OnTouchListener() {
			// Window and finger positions at ACTION_DOWN; each ACTION_MOVE adds the raw screen
			// delta to them, e.g. x 0 with a touch at rawX 500 moved to 620 gives x 120.
			double viewStartX, viewStartY;
			double touchStartX, touchStartY;
			WindowManager.LayoutParams layoutParams = windowParams;

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Both detectors see every event before the drag logic, so taps and pinches work
				// on the same view that is dragged.
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					viewStartX = layoutParams.x; viewStartY = layoutParams.y;
					touchStartX = event.getRawX(); touchStartY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					layoutParams.x = (int) (viewStartX + (event.getRawX() - touchStartX));
					layoutParams.y = (int) (viewStartY + (event.getRawY() - touchStartY));
					windowManager.updateViewLayout(popupView, layoutParams);
					break;
				}
				return false;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress updates stop while the thumb is dragged so ProgressUpdater does not
				// move it; on release the percentage is turned into milliseconds of the current
				// duration and updates resume.
				mainHandler.removeCallbacks(progressTask);
				videoView.seekTo(timeFormatter.progressToTimer(seekBar.getProgress(), videoView.getDuration()));
				scheduleProgressUpdate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mainHandler.removeCallbacks(progressTask);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		try {

			// The overlay appears only once this call succeeds.
			windowManager.addView(popupView, windowParams);
		} catch (Exception e) {
			// Without a window, e.g. lacking the draw-over-apps permission, the service stops.
			e.printStackTrace();
			stopSelf();
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The "mode" extra decides both the source and the start position used below.
		playMode = intent.getStringExtra("mode");
		try
		{
			// Controls auto-hide 20 seconds after each start command; TapListener restarts the
			// same delay on every tap.
			hideHandler.postDelayed(hideControlsTask,20000); 

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs on every prepare, including after the sound button reloads; it picks the window
		// size by orientation and restores full volume, so a mute never carries over to another
		// entry.
		preparedListener = new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaplayer) {

				videoHeight = mediaplayer.getVideoHeight();
				videoWidth = mediaplayer.getVideoWidth();

				if (videoWidth <= videoHeight) {	
					Log.d("height==", "ldcds");
					// portrait mode video
					windowParams.width = dpToPx(225);

					windowParams.height = dpToPx(330);
					windowManager.updateViewLayout(popupView, windowParams);

				}
				else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					windowParams.width = dpToPx(300);

					windowParams.height = dpToPx(210);
					windowManager.updateViewLayout(popupView, windowParams);

				}
				else
				{
					windowParams.width = dpToPx(310);

					windowParams.height = dpToPx(200);
					windowManager.updateViewLayout(popupView, windowParams);

				}

				mediaplayer.setVolume(100,100);
				soundButton.setBackgroundResource(R.drawable.volume_icon);
				isMuted = false;

			}
		};
		// The sound button puts this listener back after its one-time mute toggle.
		videoView.setOnPreparedListener(preparedListener);
		try
		{
			// resumeMode 400 resumes queuedUrl at savedPosition. Any other value loads a new
			// source chosen by the "mode" extra: "popup" takes NewsMarathonHelper.currentVideoUrl,
			// anything else takes FullScreenPlayer.currentUrl.
			if(resumeMode==400)
			{
				try
				{
					videoView.setVideoURI(Uri.parse(queuedUrl));
					videoView.seekTo(savedPosition);	
					videoView.start();
					scheduleProgressUpdate();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}


			}
			else
			{
				try
				{
					if(playMode.equals("popup")) {
						String url = NewsMarathonHelper.currentVideoUrl;
						queuedUrl = url;
						sourceUrl = url;
						videoView.setVideoURI(Uri.parse(url));
					}
					else {
						String url = FullScreenPlayer.currentUrl;
						queuedUrl = url;
						sourceUrl = url;
						videoView.setVideoURI(Uri.parse(url));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{

			e.printStackTrace();
		}
		try
		{
			if(resumeMode==400)
			{
				// The resume path already started playback above; changing the value stops a later
				// start command from resuming again.
				resumeMode=3;

			}
			else{
				if(playMode.equals("popup")) {
					videoView.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);	
					scheduleProgressUpdate();
				}
				else {

					// Coming from the full-screen player, playback carries on from that player's
					// current position.
					videoView.seekTo(FullScreenPlayer.videoView.getCurrentPosition());
					videoView.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);	
					scheduleProgressUpdate();
				}
			}
		}
		catch(Exception e)
		{

			e.printStackTrace();
		}
		// START_NOT_STICKY means the system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {

		// Stops the progress loop; the overlay window is removed by the close, back, minimize and
		// error paths, not here.
		PlayerEventWatcher.release();
		mainHandler.removeCallbacks(progressTask);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 225 dp at density 1.5 is 337.5,
	 * plus 0.5 gives 338.
	 */
	public int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;

		return (int) (dp * density + 0.5f);
	}

	/**
	 * Posts the first update after 100 ms; ProgressUpdater then reposts itself, and only
	 * removeCallbacks on mainHandler ends the loop.
	 */
	public void scheduleProgressUpdate() {
		mainHandler.postDelayed(progressTask, 100);
	}

	class ProgressUpdater implements Runnable {		
		@Override
		public void run() {
			// Each run refreshes both time labels and converts position to a seek bar percentage,
			// then posts itself again 100 ms later.
			long duration = videoView.getDuration();
			long current = videoView.getCurrentPosition();
			durationText.setText(timeFormatter.formatTime(duration));
			positionText.setText(timeFormatter.formatTime(current));
			seekBar.setProgress(timeFormatter.getProgressPercentage(current, duration));
			mainHandler.postDelayed(this, 100);
		}
	}

	/**
	 * isShown is true only if the view and all its ancestors are visible, so both layouts showing
	 * means hide; any other state shows both.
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
	 * Confirmed single taps only, so a double tap does not toggle; each tap restarts the 20-second
	 * hide timer.
	 */
	class TapListener extends GestureDetector.SimpleOnGestureListener {
		private TapListener() {}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{


			hideHandler.removeCallbacks(hideControlsTask);
			hideHandler.postDelayed(hideControlsTask,20000); 

			toggleControls();

			return true;
		}
	}

	/**
	 * Only hides; if the controls are already hidden it does nothing, so it never brings them
	 * back.
	 */
	class ControlsHider implements Runnable {
		@Override
		public void run() {

			if (upperLayout.isShown() && bottomLayout.isShown()) 
			{	
				toggleControls();				
			}
		}
	}

	/**
	 * Starts from the view's current size and multiplies it by each scale step, truncating to int,
	 * e.g. 600 wide with factor 1.05 becomes 630.
	 */
	class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		private int scaleWidth, scaleHeight;

		private ScaleListener() {}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaleWidth = videoView.getWidth();
			scaleHeight = videoView.getHeight();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			scaleWidth *= detector.getScaleFactor();
			scaleHeight *= detector.getScaleFactor();
			if(videoHeight>videoWidth)
			{

				// The new size applies only while the width stays above 100 dp and the height
				// below the screen height; both orientation branches run the same test.
				if (scaleWidth > dpToPx(100) && scaleHeight < screenHeight) {
					videoView.setDimensions(scaleWidth, scaleHeight);
					windowParams.width = scaleWidth;
					windowParams.height = scaleHeight;
					windowManager.updateViewLayout(popupView, windowParams);
				}
			}
			else
			{
				if (scaleWidth > dpToPx(100) && scaleHeight < screenHeight) {
					videoView.setDimensions(scaleWidth, scaleHeight);
					windowParams.width = scaleWidth;
					windowParams.height = scaleHeight;
					windowManager.updateViewLayout(popupView, windowParams);
				}
			}
			return true;
		}
	}

	@Override
	public void onPlaybackFinished() {
		// Advances only when auto-next is on, wrapping from the last entry to entry 0, e.g. index
		// 4 of 5 moves to 0.
		if(preferences.isAutoNextEnabled()){
			if (playlistIndex < NewsMarathonHelper.videoList.size() - 1) {
				try
				{
					currentUrl =
							NewsMarathonHelper.videoList.get(
									playlistIndex + 1).url;
					playlistIndex = playlistIndex + 1;
					queuedUrl= currentUrl;
					videoView.setVideoURI(Uri.parse(currentUrl));
					seekBar.setProgress(0);
					seekBar.setMax(100);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					scheduleProgressUpdate();				
				}
				catch(Exception e)
				{

				}
			} else {
				currentUrl =
						NewsMarathonHelper.videoList.get(
								0).url;
				playlistIndex = 0;
				videoView.setVideoURI(Uri.parse(currentUrl)); 
				queuedUrl= currentUrl;       
				seekBar.setProgress(0);
				seekBar.setMax(100);					
				playButton.setBackgroundResource(R.drawable.pause_1);
				videoView.start();
				scheduleProgressUpdate();

			}
		}}

	@SuppressLint("WrongConstant")
	private void showNotification() {
		// The first Notification built here is replaced by the builder's result; API 16 exactly
		// uses build(), others getNotification().
		popupNotification = new Notification(R.mipmap.ic_launcher, "click open popup",
				System.currentTimeMillis());
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(this)
		.setContentTitle(getString(R.string.app_name))
		.setTicker("click open popup").setContentText("open popup video")

		.setContentIntent(createContentIntent()).setSmallIcon(
				R.mipmap.ic_launcher);

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			popupNotification = builder.build();
		} else {
			popupNotification = builder.getNotification();
		}

		// FLAG_ONGOING_EVENT keeps it from being swiped away, and FLAG_AUTO_CANCEL removes it when
		// tapped.
		popupNotification.flags = popupNotification.flags
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_AUTO_CANCEL;
		notiManager.notify(notificationId, popupNotification);
	}

	@SuppressLint("WrongConstant")
	private PendingIntent createContentIntent() {
		Intent i = new Intent(this, MyServiceStart.class);
		// Request code 6 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
		// its extras instead of creating another.
		return PendingIntent.getActivity(this, 6, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
