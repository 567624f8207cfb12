/*
 * Runs a burst camera screen: it opens a camera, sizes a CameraPreview to fit above the ad banner,
 * and records frames while the shoot button is held down. onResume opens the camera and registers
 * the accelerometer, the local broadcast receiver and the wake lock, and onPause undoes these and
 * starts SaveService. Touches on the shoot button flip captureState between 0 and 1, which
 * startBurst and stopBurst pair with preview recording. Each frame callback advances the counter
 * and the progress bar. onCreateDialog builds dialogs 1 to 4 (error, purchase offer, rating
 * request, data consent), with errorCode choosing the error text, and billing is set up only for
 * users without the full version.
 */
package com.ralrarex.burstcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrarex.billing.BillingHelper;
import com.ralrarex.billing.OnPurchaseFinishedListener;
import com.ralrarex.billing.QueryInventoryFinishedListener;
import com.ralrarex.lib.Capture;

import java.util.List;

public class CamActivity extends BaseActivity
	implements Camera.AutoFocusCallback, Camera.ErrorCallback, SensorEventListener,
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, FrameListener {

	static final String TAG = "CamActivity";

	/**
	 * Ids of the first back- and front-facing cameras found by detectCameras; -1 means there is no
	 * such camera, and then the switch button stays hidden.
	 */
	int frontCameraId = -1;
	int backCameraId = -1;
	/**
	 * Camera to open: onCreate picks the back camera first, a saved id overrides that choice, and
	 * the switch button swaps it.
	 */
	int cameraId;
	/**
	 * Highest zoom index of the current camera, or 0 when zoom is unsupported; zoom controls stay
	 * hidden at 0.
	 */
	int maxZoom;

	Camera.Size previewSize;
	/**
	 * Byte size of one NV21 preview frame, computed in configureCamera and passed to
	 * CameraPreview.
	 */
	int bufferSize;

	// 0 = idle, 1 = capturing
	volatile int captureState = 0;
	/**
	 * Picks the text of error dialog 1: -2 storage full, -3 storage not available, -10 camera not
	 * available, any other value unknown error.
	 */
	int errorCode;
	boolean flashOn, flashSupported;
	/**
	 * levelDevice is recomputed on every accelerometer event and sets vertical mirroring when a
	 * burst starts; focusing blocks new autofocus requests until onAutoFocus clears it.
	 */
	boolean autoFocusSupported, levelDevice, focusing;
	boolean isPortrait;
	/**
	 * Session count set in onStart; onResume uses it to decide the consent and rating prompts.
	 */
	int launchCount;
	int frameCount;

	/**
	 * Registered for TO_ACTIVITY local broadcasts only between onResume and onPause.
	 */
	BroadcastReceiver activityReceiver = new CaptureReceiver(this);

	QueryInventoryFinishedListener billingListener = new InventoryListener(this);
	OnPurchaseFinishedListener purchaseCallback = new PurchaseListener(this);

	PowerManager.WakeLock wakeLock;
	CamApplication app;

	String storagePath;
	FrameLayout previewContainer;
	RelativeLayout controlContainer;
	Button shootButton, flashButton, soundButton, switchCamButton, proButton;
	SeekBar zoomBar;
	ProgressBar progressBar;
	TextView frameCountView;
	ImageView focusView;

	CameraPreview preview;
	Camera camera;
	SensorManager sensorManager;
	Sensor accelerometer;
	BillingHelper billingHelper;
	boolean billingAvailable;

	//// Android

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10001 = in-app purchase request
		if (requestCode == 10001) {
			// Request code 10001 is the one purchaseRemoveAds passes to the purchase flow; its
			// results go to the billing helper if one exists and are dropped otherwise.
			if (billingHelper != null) {
				billingHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Hides the focus indicator and allows tap-to-focus again, whether or not focusing
		// succeeded.
		focusView.setVisibility(View.GONE);
		focusing = false;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing while no camera is open, for example after Camera.open failed.
		if (camera == null) {
			return;
		}
		int id = v.getId();
		if (v == preview) {
			// A preview tap starts autofocus, but not while an earlier request is still pending.
			if (autoFocusSupported && !focusing) {
				autoFocus();
			}
		} else if (id == R.id.flash && flashSupported) {
			setFlashMode(!flashOn);
			// Reads flashOn back rather than using the requested value, because setFlashMode
			// leaves flashOn unchanged when the parameters cannot be read.
			v.setSelected(flashOn);
		} else if (id == R.id.sound) {
			app.toggleSilent();
			v.setSelected(app.isSilent());
		} else if (id == R.id.switch_cam) {
			// Switching is refused mid-burst, so releasing the camera never cuts off a recording.
			if (captureState == 1) {
				return;
			}
			// Any id other than the front camera's switches to the front camera; the front camera
			// switches to the back one.
			cameraId = (cameraId == frontCameraId ? backCameraId : frontCameraId);
			restartCamera();
		} else if (id == R.id.pro) {
			if (billingAvailable) {
				showDialog(2);
				trackUiEvent("pro");
			} else {
				showToast(R.string.no_billing);
				trackUiEvent("pro_no_billing");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Resizes the preview and control containers to the new display metrics.
		onLayoutChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CamApplication.onCreate sets this instance before any activity is created.
		app = CamApplication.getInstance();
		storagePath = StoragePaths.getAppDirectory();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Screen-dim wake lock, acquired in onResume and released in onPause, and in onDestroy if
		// still held.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CamActivity");

		setContentView(R.layout.main);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		frameCountView = (TextView) findViewById(R.id.frame_count);

		shootButton = (Button) findViewById(R.id.shoot);
		// The shoot button uses touch rather than click, so a burst lasts as long as the finger
		// stays down.
		shootButton.setOnTouchListener(this);

		flashButton = (Button) findViewById(R.id.flash);
		flashButton.setOnClickListener(this);

		soundButton = (Button) findViewById(R.id.sound);
		soundButton.setOnClickListener(this);
		soundButton.setSelected(app.isSilent());

		switchCamButton = (Button) findViewById(R.id.switch_cam);
		switchCamButton.setOnClickListener(this);

		proButton = (Button) findViewById(R.id.pro);
		proButton.setOnClickListener(this);

		zoomBar = (SeekBar) findViewById(R.id.zoom);
		zoomBar.setOnSeekBarChangeListener(this);

		previewContainer = (FrameLayout) findViewById(R.id.preview_container);
		controlContainer = (RelativeLayout) findViewById(R.id.control_container);
		focusView = (ImageView) findViewById(R.id.focus_view);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		isPortrait = isLandscapeRotation();

		// The back camera is preferred; if neither facing is found, cameraId keeps its default of
		// 0.
		detectCameras();
		if (backCameraId >= 0) {
			cameraId = backCameraId;
		} else if (frontCameraId >= 0) {
			cameraId = frontCameraId;
		}
		if (savedInstanceState != null) {
			// An id saved before the activity was recreated overrides the default choice.
			cameraId = savedInstanceState.getInt("camId");
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Storage is checked once here; the shoot button checks free space again on every press.
		if (!StorageUtil.isExternalStorageMounted()) {
			// storage not available
			errorCode = -3;
			showDialog(1);
		}


		// Only users without the full version get a billing helper; SetupListener receives the
		// result of setup.
		if (!app.getPreferences().isFullVersion()) {
			billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			billingHelper.enableDebugLogging(false);
			billingHelper.startSetup(new SetupListener(this));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String msg;
		Resources res = getResources();
		AlertDialog dialog = null;

		// Returns null for any id outside 1 to 4.
		if (id == 2) {
			msg = res.getString(R.string.help_purchase);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(res.getString(R.string.but_price), new ExitClickListener(this))
					.setNegativeButton(res.getString(R.string.but_dismiss), new DismissClickListener(this));
			dialog = builder.create();
		} else if (id == 3) {
			msg = res.getString(R.string.help_rate);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(res.getString(R.string.but_ok), new RateOkClickListener(this))
					.setNeutralButton(res.getString(R.string.but_never), new RateNeverClickListener(this))
					.setNegativeButton(res.getString(R.string.but_not_now), new RateLaterClickListener(this));
			dialog = builder.create();

		} else if (id == 1) {
			// The message follows the errorCode that was set just before showDialog(1).
			if (errorCode == -2) {
				msg = res.getString(R.string.msg_err_sdcard_full);
			} else if (errorCode == -3) {
				msg = res.getString(R.string.msg_err_sdcard_not_available);
			} else if (errorCode == -10) {
				msg = res.getString(R.string.msg_err_camera_not_available);
			} else {
				msg = res.getString(R.string.msg_err_unknown);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user has to press the dismiss button, which
			// ErrorDismissListener handles.
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(res.getString(R.string.but_dismiss), new ErrorDismissListener(this));
			dialog = builder.create();
		} else if (id == 4) {
			msg = res.getString(R.string.msg_consent);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The builder's default leaves this dialog cancelable, so backing out goes to
			// ConsentCancelListener.
			builder.setMessage(msg)
					.setPositiveButton(res.getString(R.string.but_consent_yes), new ConsentYesListener(this))
					.setNeutralButton(res.getString(R.string.but_consent_more), new PrivacyClickListener(this))
					.setNegativeButton(res.getString(R.string.but_consent_no), new CancelClickListener(this))
					.setOnCancelListener(new ConsentCancelListener(this));
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// onPause may already have released the lock, so it is checked first.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (billingHelper != null) {
			// Dispose failures are only logged, so destruction continues.
			try {
				billingHelper.dispose();
			} catch (Exception e) {
				Log.e(TAG, "IAB exception", e);
			}
			billingHelper = null;
		}
		super.onDestroy();
		Capture.onDestroy();
	}

	@Override
	public void onError(int error, Camera camera) {
		Log.e(TAG, String.format("Camera error %d", error));
	}

	@Override
	public void onFrameCount(int frames) {
		// Adds one frame per callback, then refreshes the label and the bar and plays the shutter
		// sound unless silent mode is on.
		frameCount++;
		frameCountView.setText(Integer.toString(frameCount));
		updateProgress();
		if (!app.isSilent()) {
			Capture.play("shutter");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches onResume, which registers the listener only when an accelerometer exists.
		if (accelerometer != null) {
			sensorManager.unregisterListener(this);
		}
		releaseCamera();
		// Reset so that a burst interrupted by the pause does not leave the activity in the
		// capturing state.
		captureState = 0;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
		Capture.onPause();
		// Starts SaveService, which calls Capture.save, after the camera has been released.
		startSaveService();
		wakeLock.release();
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Only user drags change zoom; progress is treated as a percentage with integer division,
		// so maxZoom 30 at progress 50 gives zoom 15.
		if (fromUser && maxZoom > 0) {
			int zoom = maxZoom * progress / 100;
			setZoom(zoom);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs before startPreview, so its layout pass uses the previous previewSize if there is
		// one; startPreview lays out again once the new size is known.
		updateControls();

		startPreview();

		// Clears the counter and the label for the new session.
		setFrameCount(0);

		// Receives the FRAMES and ERROR broadcasts that CamApplication sends with this action.
		LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, new IntentFilter("TO_ACTIVITY"));
		Capture.onResume();

		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}

		wakeLock.acquire();

		UserPrefs prefs = app.getPreferences();
		// Without stored consent, consent is granted silently for a returning user (launchCount
		// above 1) not yet checked, for full-version users, and outside EU countries; otherwise
		// dialog 4 asks. Once the check is marked done, later sessions of an EU user without
		// consent get the dialog again.
		if (!prefs.hasConsent()) {
			if ((launchCount > 1 && !prefs.isConsentChecked())
					|| prefs.isFullVersion()
					|| !GeoUtil.isEuCountry(this)) {
				prefs.setConsent(true);
			} else {
				showDialog(4);
			}
			prefs.setConsentChecked(true);
		} else {
			// ask for a rating every 15th start
			if (launchCount != 0 && launchCount % 15 == 0 && !app.getPreferences().isRatingRequested()) {
				// For example, launch counts 15, 30 and 45 qualify until a rating has been
				// requested.
				showDialog(3);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate reopens the same camera after the activity is recreated.
		outState.putInt("camId", cameraId);
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			// The axis tested depends on isPortrait: levelDevice is true when that axis reads
			// above 1 m/s² and exceeds the other axis, for example x 9.8 and y 0.3 in the first
			// branch.
			if (isPortrait) {
				levelDevice = (x > 1.0 && x > y);
			} else {
				levelDevice = (y > 1 && y > x);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs before onResume, so launchCount is current when the prompts are decided.
		launchCount = app.getPreferences().incrementSessionCount();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (camera == null) {
			// Returning true consumes the touch, so nothing happens without a camera.
			return true;
		}
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Less than 1 MB free blocks a burst; the error code distinguishes missing storage
				// from full storage.
				if (StorageUtil.getFreeSpaceMb() < 1) {
					if (!StorageUtil.isExternalStorageMounted()) {
						// storage not available
						errorCode = -3;
					} else {
						// storage full
						errorCode = -2;
					}
					showDialog(1);
					return true;
				}
				// Repeated DOWN events during a burst are ignored.
				if (captureState == 0) {
					startBurst();
				}
				break;
			case MotionEvent.ACTION_UP:
			// A cancelled gesture also ends the burst.
			case MotionEvent.ACTION_CANCEL:
				if (captureState == 1) {
					stopBurst();
				}
				break;
		}
		// Returning false lets the button run its own touch handling, such as the pressed state.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	//// Purchases

	void purchaseRemoveAds() {
		// Does nothing without a billing helper; a failed launch is only tracked.
		if (billingHelper != null) {
			try {
				billingHelper.launchPurchaseFlow(this, "remove_ads", 10001,
						purchaseCallback, null);
			} catch (Exception e) {
				trackError("purchase");
			}
		}
	}

	//// Internals

	void startBurst() {
		// Mirroring is fixed for each burst: horizontal for the front camera, vertical from the
		// latest accelerometer reading.
		preview.setMirrorHorizontal(cameraId == frontCameraId);
		preview.setMirrorVertical(levelDevice);

		// Set before the service starts and recording begins, so the touch and click handlers see
		// the burst at once.
		captureState = 1;
		startSaveService();
		preview.startRecording();
	}

	void continueStartup() {
		updateControls();
		// Must follow updateControls, which always hides the pro button.
		proButton.setVisibility(app.getPreferences().isFullVersion() ? View.GONE : View.VISIBLE);
		loadInterstitial();
	}

	void stopBurst() {
		// Recording stops before captureState returns to idle.
		preview.stopRecording();
		captureState = 0;
		trackUiEvent("shoot");
	}

	@Override
	void onLayoutChanged() {
		// Nothing is resized until configureCamera has set previewSize.
		if (previewSize != null) {

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			try {
				FrameLayout.LayoutParams params =
						(FrameLayout.LayoutParams) previewContainer.getLayoutParams();

				// Free users lose the banner's height, which is 0 until the banner container has
				// been laid out.
				int banner = app.getPreferences().isFullVersion() ? 0 :
						findViewById(R.id.banner_container).getHeight();
				int height = metrics.heightPixels - banner;
				float metricsRatio = (float) metrics.widthPixels / height;
				float previewRatio = (float) previewSize.width / previewSize.height;
				// Fits the preview inside the free area and keeps its aspect ratio. On a 1920x1080
				// display with no banner and an 800x600 preview, 1.78 > 1.33, so height is 1080
				// and width is 1080*800/600 = 1440.
				if (metricsRatio > previewRatio) {
					params.height = height;
					params.width = height * previewSize.width / previewSize.height;
				} else {
					params.width = metrics.widthPixels;
					params.height = metrics.widthPixels * previewSize.height / previewSize.width;
				}
				Log.d(TAG, String.format("Resizing containers to %d x %d", params.width, params.height));
				previewContainer.setLayoutParams(params);

				FrameLayout.LayoutParams controlParams =
						(FrameLayout.LayoutParams) controlContainer.getLayoutParams();
				// Controls span the preview when it fills more than 85% of the width and the whole
				// screen otherwise; in the example 1440 < 1632, so the width is 1920.
				if (params.width > metrics.widthPixels * 0.85f) {
					controlParams.width = params.width;
				} else {
					controlParams.width = metrics.widthPixels;
				}
				controlContainer.setLayoutParams(controlParams);

			} catch (Exception e) {
				// A failed layout-param cast or banner lookup is logged and leaves the earlier
				// sizes in place.
				Log.e(TAG, "resizeContainers", e);
			}
		}
	}

	// camera related

	void updateControls() {
		boolean fullVersion = app.getPreferences().isFullVersion();
		// Hidden here; continueStartup shows it again for free users.
		proButton.setVisibility(View.GONE);
		// Switching needs both a back and a front camera.
		switchCamButton.setVisibility(backCameraId >= 0 && frontCameraId >= 0
				? View.VISIBLE : View.GONE);
		if (fullVersion) {
			// The full version removes and destroys any banner ad; zoom is offered only in the
			// full version and only when the camera supports it.
			if (bannerAd != null) {
				bannerAd.setVisibility(View.GONE);
				bannerAd.destroy();
				bannerAd = null;
			}
			if (maxZoom > 0) {
				zoomBar.setVisibility(View.VISIBLE);
			}
		} else {
			zoomBar.setVisibility(View.GONE);
			// Banners load only after consent.
			if (app.getPreferences().hasConsent()) {
				loadBanner();
			}
		}
		findViewById(R.id.banner_container).setVisibility(fullVersion ? View.GONE : View.VISIBLE);
		// The banner container's visibility changes the available height, so the layout is
		// computed again.
		onLayoutChanged();
	}

	private void configureCamera() {
		Camera.Parameters params = camera.getParameters();

		// Reset so that a previous camera's capabilities do not carry over.
		flashSupported = false;
		autoFocusSupported = false;

		List<String> flashModes = params.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			flashSupported = true;
		}

		// Smallest supported preview size of at least 800x480, or the fallback size; the NV21
		// format matches the bufferSize formula below.
		previewSize = findPreviewSize(params, 800, 480);
		params.setPreviewSize(previewSize.width, previewSize.height);
		params.setPreviewFormat(ImageFormat.NV21);

		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			autoFocusSupported = true;
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		// When available, continuous video focus replaces auto focus, while autoFocusSupported
		// stays true so taps can still call autoFocus.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		camera.setParameters(params);

		maxZoom = 0;
		// Parameters are read back after the first setParameters to get the zoom range of the
		// configured camera.
		params = camera.getParameters();
		if (params.isZoomSupported()) {
			maxZoom = params.getMaxZoom();
			camera.setParameters(params);
		}

		// NV21 uses 12 bits per pixel, so an 800x600 preview needs 12*800*600/8 = 720000 bytes.
		bufferSize = ImageFormat.getBitsPerPixel(ImageFormat.NV21) *
				previewSize.width * previewSize.height / 8;
	}

	void autoFocus() {
		try {
			// Autofocus is requested only while the preview runs; a failure is logged and leaves
			// focusing false.
			if (preview.isPreviewRunning()) {
				camera.autoFocus(this);
				focusView.setVisibility(View.VISIBLE);
				focusing = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Autofocus failed", e);
		}
	}

	void detectCameras() {
		int n = Camera.getNumberOfCameras();
		for (int c = 0; c < n; c++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(c, info);
			// Keeps the first camera of each facing; the < 0 checks skip later ones.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId < 0) {
				backCameraId = c;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0) {
				frontCameraId = c;
			}
		}
	}

	Camera openCamera() {
		Camera c = null;
		try {
			// Returns null instead of throwing when the camera cannot be opened; startPreview
			// turns null into error -10.
			c = Camera.open(cameraId);
		} catch (Exception e) {
			Log.e(TAG, "Camera.open", e);
		}
		return c;
	}

	void releaseCamera() {
		// The preview is removed and detached before the camera is released; both fields end up
		// null, so later clicks and touches do nothing.
		if (preview != null) {
			previewContainer.removeView(preview);
			preview.setCamera(null);
			preview = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	void restartCamera() {
		releaseCamera();
		startPreview();
	}

	void setFlashMode(boolean on) {
		try {
			Camera.Parameters params = camera.getParameters();
			// flashOn changes only when parameters are obtained, and any exception is logged.
			if (params != null) {
				if (on) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					flashOn = true;
				} else {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					flashOn = false;
				}
				camera.setParameters(params);
			}
		} catch (Exception e) {
			Log.e(TAG, "setFlashMode", e);
		}
	}

	void setZoom(int zoom) {
		try {
			Camera.Parameters params = camera.getParameters();
			if (params != null) {
				// zoom is expected in 0..maxZoom; failures are only logged.
				params.setZoom(zoom);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			Log.e(TAG, "setZoom", e);
		}
	}

	void setFrameCount(int count) {
		frameCount = count;
		// A count of 0 shows an empty label instead of "0".
		frameCountView.setText(frameCount > 0 ? Integer.toString(frameCount) : "");
		updateProgress();
	}

	void startPreview() {
		camera = openCamera();
		// On failure, no preview is added and dialog 1 shows the camera message.
		if (camera == null) {
			// camera not available
			errorCode = -10;
			showDialog(1);
		} else {
			// Must run first: the layout and CameraPreview use the previewSize and bufferSize it
			// sets.
			configureCamera();
			camera.setErrorCallback(this);

			focusView.setVisibility(View.GONE);
			focusing = false;
			flashButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
			zoomBar.setVisibility(app.getPreferences().isFullVersion() && maxZoom > 0 ? View.VISIBLE : View.GONE);
			// Flash tracking starts off for each newly opened camera.
			flashOn = false;
			flashButton.setSelected(false);

			onLayoutChanged();

			preview = new CameraPreview(this, camera, this, previewSize, bufferSize);
			preview.setMirrorHorizontal(cameraId == frontCameraId);
			preview.setUpsideDown(isUpsideDown(cameraId));
			preview.setOnClickListener(this);
			previewContainer.addView(preview);
		}
	}

	boolean isUpsideDown(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// True for a back camera mounted at 270 degrees or a front camera mounted at 90, and the
		// preview is told to turn these upside down.
		return (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
				&& info.orientation == 270)
				|| (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				&& info.orientation == 90);
	}

	// misc

	private Camera.Size findPreviewSize(Camera.Parameters params, int width, int height) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();

		// Picks the smallest supported size that is at least width x height in both dimensions;
		// the MAX_VALUE sentinel means none qualified. With sizes 640x480, 800x600 and 1280x720
		// and a request of 800x480, the result is 800x600.
		Camera.Size result = camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Camera.Size fallback = camera.new Size(0, 0);

		for (Camera.Size s : sizes) {
			if (s.width >= width && s.height >= height
					&& s.width <= result.width && s.height <= result.height) {
				result = s;
			}
			// Tracks a size at least as large in both dimensions as the current fallback; with
			// only 640x480 and 320x240 and a request of 800x480, no size qualifies and 640x480 is
			// returned.
			if (s.width >= fallback.width && s.height >= fallback.height) {
				fallback = s;
			}
		}
		if (result.width == Integer.MAX_VALUE || result.height == Integer.MAX_VALUE) {
			result = fallback;
		}
		return result;
	}

	boolean isLandscapeRotation() {
		int rot = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// True when the display's unrotated orientation is landscape, for example rotation 0 at
		// 1280x800 or rotation 90 at 800x1280.
		return ((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && width >= height)
				|| ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && width <= height);
	}

	void startSaveService() {
		Intent intent = new Intent(this, SaveService.class);
		// SaveService queues each start and runs Capture.save on its worker thread.
		startService(intent);
	}

	void updateProgress() {
		// The bar shows frameCount, clamped to the bar's maximum so a long burst leaves it full.
		int progress = frameCount * 100 / 100;
		int max = progressBar.getMax();
		if (progress <= max) {
			progressBar.setProgress(progress);
		} else {
			progressBar.setProgress(max);
		}
	}

	@Override
	public void onStateError(int error) {
	}

}
