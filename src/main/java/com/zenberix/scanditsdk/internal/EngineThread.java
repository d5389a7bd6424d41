/*
 * Runs a barcode recognition engine and the device camera on one background looper thread, so
 * every reader call and most camera calls happen there one at a time. Public methods ending in
 * Async post a message to EngineHandler, whose handleMessage dispatches it to a private method on
 * the engine thread. Preview frames arrive through CameraPreviewCallback and are posted as
 * PROCESS_FRAME messages. Each frame is decoded, merged into the shared ScanSession, and passed to
 * the frame callback, scan listeners and capture listener before its buffer goes back to the
 * camera. INITIALIZE has to be handled before any message that touches the reader, because
 * mBarcodeReader is created there. Camera-open failures are reported through a second handler on
 * the main looper.
 */
package com.zenberix.scanditsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zenberix.scanditsdk.BelritraSDKBarcodeReader;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.internal.location.LocationHub;
import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbCamera.CameraFacing;
import com.belritra.base.camera.SbCamera.TorchState;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbFocusEvent;
import com.belritra.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Being a HandlerThread gives each instance its own looper. The constructor starts the thread and
 * builds the engine handler on that looper before any message can be posted.
 */
public class EngineThread extends HandlerThread {

	/**
	 * Native library loaded in initializeReader, only when the first reader is created.
	 */
	private static final String BELRITRA_SDK_SHARED_LIBRARY_NAME = "scanditsdk-android-4.4.0";

	/**
	 * Held weakly. getInstance hands back the referenced instance while it is reachable and
	 * otherwise builds a new one, which starts a new thread.
	 */
	private static WeakReference<EngineThread> sInstanceReference = null;

	/**
	 * Bound to this thread's looper. Every Async method posts through it, and removeMessages on it
	 * discards frames that are still queued.
	 */
	private Handler mHandler = null;
	/**
	 * Bound to the main looper. It is used only to show the camera-failure dialog, which needs the
	 * UI thread.
	 */
	private UIHandler mUIHandler = null;

	private SbCamera mCamera = null;

	private BelritraSDKBarcodeReader mBarcodeReader = null;

	/**
	 * Stored only; it is cleared on each initialization. The camera itself is handed the surface
	 * in setPreviewSurface.
	 */
	private SurfaceHolder mPreviewSurface = null;

	/**
	 * Shared with the camera in initializeReader. It forwards frames to the engine thread, or
	 * returns them at once while scanning is off.
	 */
	private CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();
	private CameraEventListener mCameraEventListener = new CameraEventListener();

	/**
	 * Written on the engine thread. While it is false, frames are handed straight back to the
	 * camera without decoding. isScanning reports it to other threads.
	 */
	private boolean mProcessFrames = false;
	/**
	 * Called after each decoded camera frame with the session. It is not called for user-supplied
	 * buffers.
	 */
	private ProcessFrameCallback mProcessFrameCallback = null;

	/**
	 * Weak so the engine does not keep the listener alive. It may wrap null, so callers check both
	 * the reference and its referent.
	 */
	private WeakReference<BelritraSDKCaptureListener> mCaptureListener = null;

	/**
	 * Weak references in insertion order. Entries whose listener was collected are skipped when
	 * notifying but stay in the list.
	 */
	private List<WeakReference<BelritraSDKOnScanListener>> mOnScanListeners = null;

	private BelritraSDKScanSettings mScanSettings = null;

	/**
	 * Null until INITIALIZE has been handled. supportsCameraFacing and
	 * setCameraFacingDirectionAsync read it on the caller's thread, so they depend on
	 * initialization having run.
	 */
	private SbDeviceProfile mDeviceProfile = null;
	/**
	 * When true, the detector angle is fixed at 90 degrees and display-rotation polling is never
	 * started.
	 */
	private boolean mIsLegacy = false;

	/**
	 * -1 matches no real rotation, so the first checkOrientation after initialization always
	 * applies the current rotation.
	 */
	private int mLastRotation = -1;

	private ScanSession mScanSession = null;

	private WeakReference<Context> mContext = null;

	private LocationGathering mLocationGathering = LocationGathering.NO;
	/**
	 * Wall-clock milliseconds of the last location poll. Starting at 0 makes the first processed
	 * frame poll.
	 */
	private long mLastLocationPoll = 0;

	public enum LocationGathering {
		IF_AVAILABLE, NO
	}

	public EngineThread() {
		super("engine thread");

		mOnScanListeners = new ArrayList<>();

		mCamera = new SbCamera();
		// start() must come before getLooper(), because getLooper returns null for a thread that
		// is not yet alive and otherwise waits until the looper is prepared.
		start();
		mHandler = new EngineHandler(this.getLooper());
		mUIHandler = new UIHandler(Looper.getMainLooper());

		mScanSession = new ScanSession(1000);

		mCaptureListener = null;
		mLastRotation = -1;
		mProcessFrameCallback = null;

		mCamera.addListener(mCameraEventListener);
		// Location polling is on from construction, and nothing in this class turns it off.
		mLocationGathering = LocationGathering.IF_AVAILABLE;
	}

	/**
	 * Returns the existing instance if the weak reference still resolves; otherwise it creates,
	 * starts and records a new one.
	 */
	public static EngineThread getInstance() {
		EngineThread thread = sInstanceReference != null ? sInstanceReference.get() : null;
		if (thread == null) {
			thread = new EngineThread();
			sInstanceReference = new WeakReference<>(thread);
		}
		return thread;
	}

	public boolean isScanning() {
		return mProcessFrames;
	}

	/**
	 * The int is boxed into obj as an Integer, and the handler unboxes it back.
	 */
	public void setMaxNumberOfCodesPerFrameAsync(int value) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MAX_NUMBER_OF_CODES_PER_FRAME, value));
	}

	public void resetAsync() {
		mHandler.sendEmptyMessage(EngineHandler.RESET_ENGINE);
	}

	/**
	 * Passed in arg1. Out-of-range values are replaced by 1 on the engine thread in
	 * setMsiPlesseyChecksumType.
	 */
	public void setMsiPlesseyChecksumTypeAsync(int type) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MSI_PLESSEY_CHECKSUM_TYPE, type, 0));
	}

	/**
	 * Null listeners and listeners already registered (compared by identity) are ignored once the
	 * message is handled.
	 */
	public void addOnScanListenerAsync(BelritraSDKOnScanListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_ON_SCAN_LISTENER, listener));
	}

	public void setMicroDataMatrixEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_MICRO_DATA_MATRIX, enabled));
	}

	/**
	 * Calls the reader directly on the calling thread. Inside this class it is reached from the
	 * ENABLE_MICRO_DATA_MATRIX message and from applyScanSettings, both of which run on the engine
	 * thread.
	 */
	public void setMicroDataMatrixEnabled(boolean enabled) {
		mBarcodeReader.setImprovedMicroDataMatrixRecognitionActive(enabled);
	}

	/**
	 * index picks the stored area slot. setActiveScanningAreaAndHotSpot reads slot 0 for display
	 * rotations of 0 or 180 degrees and slot 1 for every other rotation.
	 */
	public void setActiveScanningAreaAsync(int index, RectF activeScanningArea) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ACTIVE_SCANNING_AREA, index, 0, activeScanningArea));
	}

	public void addCameraListenerAsync(SbCameraListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_CAMERA_LISTENER, listener));
	}

	public void setProcessFrameCallbackAsync(ProcessFrameCallback processFrameCallback) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PROCESS_FRAME_CALLBACK, processFrameCallback));
	}

	public void setScanSettingsAsync(BelritraSDKScanSettings settings) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCAN_SETTINGS, settings));
	}

	public void removeOnScanListenerAsync(BelritraSDKOnScanListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.REMOVE_ON_SCAN_LISTENER, listener));
	}

	/**
	 * Width goes in arg1, height in arg2 and the buffer in obj. The buffer is decoded whether or
	 * not camera scanning is active.
	 */
	public void processImageAsync(byte[] buffer, int width, int height) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_USER_DEFINED_BUFFER, width, height, buffer));
	}

	public void setGlareCompensationEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_GLARE_COMPENSATION, enabled));
	}

	public boolean isLegacy() {
		return mIsLegacy;
	}

	private void setProcessFrameCallback(ProcessFrameCallback processFrameCallback) {
		mProcessFrameCallback = processFrameCallback;
	}

	public void setCaptureListenerAsync(BelritraSDKCaptureListener captureListener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAPTURE_LISTENER, captureListener));
	}

	public void setWorkingRangeAsync(BelritraSDK.WorkingRange workingRange) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_WORKING_RANGE, workingRange));
	}

	/**
	 * Handled by setHotSpot, which does nothing when the point equals the hot spot already stored
	 * in the settings.
	 */
	public void setScanningHotSpotAsync(float x, float y) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT, new PointF(x, y)));
	}

	// CAMERA RELATED THINGS

	public boolean supportsCameraFacing(int direction) {
		// Reads the device profile on the calling thread rather than through the handler.
		return mDeviceProfile.hasCamera(direction);
	}

	/**
	 * Returns false without posting anything when the profile lacks that camera. A true result
	 * means only that the switch was queued. Queued frames are dropped first, so none is decoded
	 * across the switch, and those buffers never pass back through reuseCallbackBuffer. The READD
	 * message posted after the switch makes the camera reset its callback buffers.
	 */
	public boolean setCameraFacingDirectionAsync(int direction) {
		if (!mDeviceProfile.hasCamera(direction)) {
			return false;
		}

		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAMERA_FACING_DIRECTION, direction));

		readdPendingCallbackBuffersAsync();
		return true;
	}

	/**
	 * Removes only the PROCESS_FRAME messages still waiting in the queue; a frame already being
	 * processed finishes normally.
	 */
	private void removePendingFramesAsync() {
		mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
	}

	private void readdPendingCallbackBuffersAsync() {
		mHandler.sendEmptyMessage(EngineHandler.READD_PENDING_CALLBACK_BUFFERS);
	}

	/**
	 * Any facing other than FRONT is reported as the back camera.
	 */
	public int getCameraFacingDirection() {
		return mCamera.getCameraFacing() == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	public void setScanningHotSpotHeightAsync(float height) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT_HEIGHT, height));
	}

	// Torch methods
	public boolean hasTorch() {
		return mCamera.hasTorch();
	}

	public TorchState getTorchState() {
		return mCamera.getTorchState();
	}

	/**
	 * Synchronized on this instance so concurrent callers see a consistent torch state. When the
	 * camera is not running, the requested state is recorded and nothing is queued. Otherwise only
	 * OFF to on, or ON to off, queues a switch. For example, a call with on=false while the state
	 * is SWITCHING_ON fails the ON check and returns, so requests made during a switch are
	 * dropped.
	 */
	public void switchTorchOnAsync(boolean on) {

		synchronized (this) {

			if (!mCamera.isRunning()) {
				mCamera.setTorchState(on ? TorchState.ON : TorchState.OFF);
				return;
			}

			if (on && mCamera.getTorchState() != TorchState.OFF) {
				return;
			}

			if (!on && mCamera.getTorchState() != TorchState.ON) {
				return;
			}

			// The transitional state is set before the restart is queued, which blocks further
			// requests until the camera leaves it.
			if (on) {
				mCamera.setTorchState(TorchState.SWITCHING_ON);
			} else {
				mCamera.setTorchState(TorchState.SWITCHING_OFF);
			}

			removePendingFramesAsync();
			mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SWITCH_TORCH));
			readdPendingCallbackBuffersAsync();
		}
	}

	// END TORCH METHODS

	public void set1DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_1D_SCANNING, enabled));
	}

	public void set2DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_2D_SCANNING, enabled));
	}

	public void setSymbologyEnabledAsync(BelritraSDK.Symbology symbology, boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SYMBOLOGY, new SymbologyEnableCommand(symbology, enable)));
	}

	public void setInverseRecognitionEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_COLOR_INVERTED_2D_RECOGNITION, enable));
	}

	public void setRestrictActiveScanningAreaAsync(boolean restrict) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_RESTRICT_ACTIVE_SCANNING_AREA, restrict));
	}

	public void setForce2DRecognitionEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FORCE_2D_RECOGNITION, enable));
	}

	/**
	 * Float overload for relative zoom. An int argument selects the absolute overload below.
	 */
	public void setZoomAsync(float zoomRatio) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_RELATIVE, zoomRatio));
	}

	public void setZoomAsync(int level) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_ABSOLUTE, level));
	}

	public void setBlurryRecognitionEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_BLURRY_1D_SCANNING, enable));
	}

	public void setSharpRecognitionEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SHARP_1D_SCANNING, enable));
	}

	public void setCheckDefaultLocationAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_CHECK_DEFAULT_LOCATION, enable));
	}

	public void setAutoFocusEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_AUTO_FOCUS, enable));
	}

	public void setRecordAllScansAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_RECORD_ALL_SCANS, enable));
	}

	public void setHighDensityModeEnabledAsync(boolean enable) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_HIGH_DENSITY_MODE, enable));
	}

	public void setFedexModeEnabledAsync(boolean fedexMode) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FEDEX_MODE, fedexMode));
	}

	// Delegate all public methods to internal handler thread so that all calls to the BelritraSDKBarcodeReader are thread-safe.

	public SbDeviceProfile getDeviceProfile() {
		return mDeviceProfile;
	}

	/**
	 * A null surface stops scanning once the message is handled.
	 */
	public void setPreviewSurfaceAsync(SurfaceHolder surface) {
		Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_SURFACE, surface);
		mHandler.sendMessage(msg);
	}

	/**
	 * Degrees go in arg1. setPreviewRotation configures the reader only for 0, 90, 180 and 270.
	 */
	public void setPreviewRotationAsync(int rotation) {
		Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_ROTATION);
		msg.arg1 = rotation;
		mHandler.sendMessage(msg);
	}

	public void autoFocusAtPointAsync(PointF focusPoint) {
		// Posted at the front of the queue so the focus request is handled before frames and
		// settings already waiting.
		mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(EngineHandler.AUTO_FOCUS_AT_POINT, focusPoint));
	}

	/**
	 * STOP both stops and closes the camera. Queued frames are dropped before the change and the
	 * buffers are reset after it, as with the other state changes below.
	 */
	public void stopScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.STOP));
		readdPendingCallbackBuffersAsync();
	}

	public void startScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.START));
		readdPendingCallbackBuffersAsync();
	}

	public void pauseScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.PAUSE));
		readdPendingCallbackBuffersAsync();
	}

	public void resumeScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.RESUME));
		readdPendingCallbackBuffersAsync();
	}

	/**
	 * State changes that result from user interaction
	 */
	public enum ScanStateChange {
		PAUSE, START, STOP, RESUME
	}

	// INTERNAL METHODS OF THE UNDERLYING ENGINE THREAD

	private void changeScanState(ScanStateChange state) {
		switch (state) {
			case PAUSE:
				mProcessFrames = false;
				break;
			case RESUME:
				mProcessFrames = true;
				mBarcodeReader.resetEngine();
				if (mOnScanListeners.isEmpty()) {
					mScanSession.reset();
				}
				break;
			case START:
				doStartScanning();
				mBarcodeReader.resetEngine();
				break;
			case STOP:
				doStopScanning();
				doCloseCamera();
				break;
		}
	}

	private void doCloseCamera () {
		mCamera.close();
	}

	private void doStopScanning() {
		mProcessFrames = false;
		mCamera.stop();
	}

	/**
	 * The flag is raised only after startCamera has returned, including its retry path.
	 */
	private void doStartScanning() {
		// In any case, reset all scan-related states.
		mScanSession.reset();
		startCamera();
		mProcessFrames = true;
	}

	/**
	 * Order matters here. Location is updated before decoding, the engine's focus request is
	 * forwarded to the camera, and results are merged into the session before callbacks and
	 * listeners see it. The capture listener reads the frame before the buffer is handed back to
	 * the camera.
	 */
	private void processFrame(byte[] frame) {
		if (mCamera == null) {
			return;
		}

		// Covers frames posted before a pause or stop took effect. Their buffers still have to go
		// back to the camera.
		if (!mProcessFrames) {
			mCamera.reuseCallbackBuffer(frame);
			return;
		}

		updateLocation();

		mBarcodeReader.processImage(frame, frame.length, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());

		SbFocusEvent focusEvent = generateFocusEventFromEngine();
		mCamera.handleAutoFocusEvent(focusEvent);

		ArrayList<Code> frameBarcodes = getFrameBarcodes();
		mScanSession.update(frameBarcodes);

		if (mProcessFrameCallback != null) {
			mProcessFrameCallback.onFrameCompleted(mScanSession);
		}

		informOnScanListeners();

		if (mCaptureListener != null && mCaptureListener.get() != null) {
			mCaptureListener.get().didCaptureImage(frame, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());
		}
		// A listener may have stopped or paused scanning above, but the buffer is still returned.
		mCamera.reuseCallbackBuffer(frame);
	}

	/**
	 * Nothing is called unless a listener exists and the current frame produced newly decoded
	 * codes. Listeners run in registration order. A stop request resets the session, stops and
	 * closes the camera, and skips the remaining listeners. A pause request pauses, clears the
	 * request flags, and also skips the rest.
	 */
	private void informOnScanListeners() {
		if (mOnScanListeners.isEmpty()) {
			return;
		}

		if (!mScanSession.hasNewlyDecodedCodes()) {
			return;
		}

		for (WeakReference<BelritraSDKOnScanListener> listener : mOnScanListeners) {
			if (listener.get() == null) {
				continue;
			}
			listener.get().didScan(mScanSession);
			if (mScanSession.hasUserRequestedStop()) {
				mScanSession.reset();
				changeScanState(ScanStateChange.STOP);
				break;
			} else if (mScanSession.hasUserRequestedPause()) {
				changeScanState(ScanStateChange.PAUSE);
				mScanSession.resetUserRequests();
				break;
			}
		}
	}

	/**
	 * Each result is a byte array read as JSON text with the platform's default charset. Entries
	 * that fail to parse are printed and skipped, so the list can be shorter than the reader's
	 * result count.
	 */
	private ArrayList<Code> getFrameBarcodes() {
		ArrayList<Code> barcodes = new ArrayList<Code>();
		for (byte[] barcode : mBarcodeReader.fetchResults()) {
			try {
				barcodes.add(Code.createFromJSON(new String(barcode)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return barcodes;
	}

	private SbFocusEvent generateFocusEventFromEngine() {
		int[] focusRectVector = mBarcodeReader.getFocusRect();
		// The reader gives x, y, width and height, and Rect takes left, top, right and bottom. For
		// example, {10, 20, 100, 50} becomes Rect(10, 20, 110, 70).
		Rect focusRect = new Rect(focusRectVector[0], focusRectVector[1], focusRectVector[0] + focusRectVector[2], focusRectVector[1] + focusRectVector[3]);
		int rangeRestriction = mBarcodeReader.getFocusRangeRestriction();
		int trigger = mBarcodeReader.getFocusTrigger();

		return generateFocusEvent(focusRect, rangeRestriction, trigger);
	}

	/**
	 * Codes 0, 1 and 2 map to range NEAR, FAR and NONE, and to trigger NONE, ON_AREA and
	 * CONTINUOUS. Any other code leaves that field as SbFocusEvent initialises it. Trigger 0 sets
	 * no mode.
	 */
	private SbFocusEvent generateFocusEvent(Rect focusros, int rangeRestriction, int trigger) {
		SbFocusEvent focusEvent = new SbFocusEvent();

		focusEvent.area = focusros;

		switch (rangeRestriction) {

			case 0: {
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.NEAR;
				break;
			}

			case 1: {
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.FAR;
				break;
			}

			case 2: {
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.NONE;
				break;
			}

		}

		switch (trigger) {

			case 0: {
				focusEvent.trigger = SbFocusEvent.Trigger.NONE;
				break;
			}

			case 1: {
				focusEvent.trigger = SbFocusEvent.Trigger.ON_AREA;

				// Use macro mode instead of auto when a focus request for a near object comes in.
				if (mCamera.hasMacroMode() && focusEvent.rangeRestriction == SbFocusEvent.RangeRestriction.NEAR) {
					focusEvent.mode = "macro";
				} else {
					focusEvent.mode = "auto";
				}
				break;
			}

			case 2: {
				focusEvent.trigger = SbFocusEvent.Trigger.CONTINUOUS;
				focusEvent.mode = "continuous-picture";
				break;
			}
		}

		return focusEvent;
	}

	/**
	 * Polls at most once every 10000 ms. With a poll at time t, frames before t + 10000 skip it,
	 * and the first frame after that polls again. The timestamp advances even when no location is
	 * returned, because setScanLocation ignores null.
	 */
	private void updateLocation() {
		if (mLocationGathering == LocationGathering.NO) {
			return;
		}

		long now = System.currentTimeMillis();

		if (now - mLastLocationPoll > 10000) {
			Location location = LocationHub.getInstance().getLastKnownLocation(mContext.get());
			setScanLocation(location);
			mLastLocationPoll = now;
		}
	}

	// INTERNAL CALLS

	public void initializeAsync(EngineSetupParams setupParams) {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.INITIALIZE, setupParams));
		readdPendingCallbackBuffersAsync();
	}

	/**
	 * Initializes the reader which implicitly springs into action.
	 * @param setupParams Contains all necessary parameters for initialization.
	 */
	private void initializeReader (EngineSetupParams setupParams) {

		//TODO Consider clearing up member variables

		mContext = setupParams.context;
		mPreviewSurface = null;

		mOnScanListeners.clear();

		mCaptureListener = null;
		mLastRotation = -1;
		mProcessFrameCallback = null;

		mCamera.addListener(mCameraEventListener);
		mCamera.initialize(setupParams.deviceProfile, mPreviewCallback);
		// The torch starts off after every initialization.
		mCamera.setTorchState(TorchState.OFF);

		CameraFacing cameraFacing = CameraFacing.BACK;
		if (setupParams.scanSettings.getCameraFacingPreference() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			cameraFacing = CameraFacing.FRONT;
		}

		mCamera.setCameraFacing(cameraFacing);

		// Both fields must be set before setScanSettings below, because that method reads
		// mIsLegacy and the settings code reads both.
		mDeviceProfile = setupParams.deviceProfile;
		mIsLegacy = setupParams.isLegacy;

		//TODO Check if/why the engine needs to be initialized multiple times
		if (mBarcodeReader == null) {
			// The native library is loaded only together with the first reader construction, and
			// never again.
			System.loadLibrary(BELRITRA_SDK_SHARED_LIBRARY_NAME);

			mBarcodeReader = new BelritraSDKBarcodeReader();
			mBarcodeReader.initialize(setupParams.workingDirectory);
			setupAnalytics(setupParams);
		}

		setScanSettings(setupParams.scanSettings);
	}

	/**
	 * All symbologies are disabled first, so the enabled list from these settings replaces
	 * whatever was active before rather than adding to it. Enabling micro Data Matrix also forces
	 * 2D recognition. Changing the high-density mode also touches the camera and drops queued
	 * frames. Property-map values are applied last.
	 */
	private void applyScanSettings(BelritraSDKScanSettings settings) {

		disableAllSymbologies();
		for (BelritraSDK.Symbology symbology : settings.getEnabledSymbologies()) {
			enableSymbology(symbology, true);
		}

		setWorkingRange(settings.getWorkingRange());

		setHotSpot(settings.getScanningHotSpot());
		setRelativeZoom(settings.getRelativeZoom());

		setColorInverted2dRecognitionEnabled(settings.isColorInverted2dRecognitionEnabled());
		setMsiPlesseyChecksumType(settings.getMsiPlesseyChecksumType());
		setMicroDataMatrixEnabled(settings.isMicroDataMatrixEnabled());
		setForce2dRecognition(settings.is2dRecognitionForced() || settings.isMicroDataMatrixEnabled());

		mScanSession.setCodeCachingDuration(settings.getCodeCachingDuration());
		mScanSession.setCodeDuplicateFilter(settings.getCodeDuplicateFilter());

		setHighResolutionMode(settings.isHighDensityModeEnabled());
		setActiveScanningAreaAndHotSpot(mScanSettings);

		// Apply settings that are only available through the properties map.
		applyHiddenScanSettings(settings);
	}

	/**
	 * Each key is applied only when present. Its value is cast to Boolean and unboxed, so it must
	 * be a non-null Boolean.
	 */
	private void applyHiddenScanSettings(BelritraSDKScanSettings settings) {

		HashMap<String, Object> properties = settings.getProperties();

		if (properties.containsKey("blurryRecognition")) {
			mBarcodeReader.setEnableBlurryRecognition((Boolean) properties.get("blurryRecognition"));
		}

		if (properties.containsKey("sharpRecognition")) {
			mBarcodeReader.setEnableSharpRecognition((Boolean) properties.get("sharpRecognition"));
		}

		if (properties.containsKey("checkDefaultLocation")) {
			mBarcodeReader.setEnableCheckDefaultLocation((Boolean) properties.get("checkDefaultLocation"));
		}

		if (properties.containsKey("fedexMode")) {
			mBarcodeReader.setFedexModeEnabled((Boolean) properties.get("fedexMode"));
		}

		if (properties.containsKey("glareCompensation")) {
			mBarcodeReader.setGlareCompensationEnabled((Boolean) properties.get("glareCompensation"));
		}
	}

	/**
	 * Maps the hot spot and active area from display orientation to camera-buffer orientation. It
	 * rotates by the negative display rotation about the centre (0.5, 0.5) and mirrors
	 * horizontally for the front camera. At 90 degrees on the back camera, hot spot (0.5, 0.25)
	 * becomes (0.25, 0.5), or (0.75, 0.5) on the front camera. Area (0, 0.25, 1, 0.75) becomes
	 * left 0.25, top 0, width 0.5, height 1.
	 */
	private void setActiveScanningAreaAndHotSpot(BelritraSDKScanSettings scanSettings) {
		int displayRotation = SbSystemUtils.getDisplayRotation(mContext.get());
		PointF hotspot = scanSettings.getScanningHotSpot();

		if (mIsLegacy) {
			// If we're running in compat mode we force the angle to 90 degrees.
			displayRotation = 90;
		}

		Matrix invertRotation = new Matrix();
		invertRotation.postRotate(-displayRotation, 0.5f, 0.5f);

		// If we're using the front camera, we have to also mirror an additional time
		if (mCamera.getCameraFacing() == CameraFacing.FRONT) {
			invertRotation.postScale(-1, 1, 0.5f, 0.5f);
		}

		RectF activeArea;
		switch (displayRotation) {
			case 0:
			case 180:
				activeArea = scanSettings.getActiveScanningArea(0);
				break;
			default:
				activeArea = scanSettings.getActiveScanningArea(1);
				break;
		}

		// Transform to the coordinate system relative to the camera buffer orientation
		RectF rotatedActiveArea = new RectF();
		// mapRect stores the bounding box of the mapped corners. For rotations in multiples of 90
		// degrees this is exactly the rotated rectangle.
		invertRotation.mapRect(rotatedActiveArea, activeArea);

		float[] points = new float[2];
		points[0] = hotspot.x;
		points[1] = hotspot.y;

		// Transform to the coordinate system relative to the camera buffer orientation
		invertRotation.mapPoints(points);

		mBarcodeReader.setHotSpot(points[0], points[1]);
		mBarcodeReader.setRelativeRestrictedArea(rotatedActiveArea.left, rotatedActiveArea.top, rotatedActiveArea.width(), rotatedActiveArea.height());
	}

	private void setForce2dRecognition(boolean enabled) {
		mBarcodeReader.force2dRecognition(enabled);
	}

	private void setColorInverted2dRecognitionEnabled(boolean enabled) {
		mBarcodeReader.setInverseDetectionActive(enabled);
	}

	/**
	 * Changes params: a device id that is null or shorter than 16 characters is replaced with a
	 * fixed 16-character id before it is passed to the reader.
	 */
	private void setupAnalytics(EngineSetupParams params) {
		String packageName = params.packageName;
		if (params.deviceId == null || params.deviceId.length() < 16) {
			params.deviceId = "0000000000000000";
		}
		mBarcodeReader.setLegacyDeviceId(params.deviceId);
		mBarcodeReader.setDeviceId(params.deviceId);

		mBarcodeReader.setDeviceModel(Build.MODEL);
		mBarcodeReader.setPlatform("android");
		mBarcodeReader.setPlatformVersion(Build.VERSION.RELEASE);
		mBarcodeReader.setUsedFramework(BelritraSDKGlobals.usedFramework);

		mBarcodeReader.setupLicenseInformation(params.appKey, packageName);
	}

	/**
	 * STANDARD_RANGE, LONG_RANGE and HIGH_DENSITY map to 0, 1 and 2. Null and any other value give
	 * -1.
	 */
	private int translateWorkingRangeToInt(BelritraSDK.WorkingRange workingRange) {
		if (workingRange == null) {
			return -1;
		}
		switch (workingRange) {
			case STANDARD_RANGE:
				return 0;
			case LONG_RANGE:
				return 1;
			case HIGH_DENSITY:
				return 2;
			default:
				return -1;
		}
	}

	/**
	 * Makes one retry, 500 ms after the first failure, and the engine thread blocks for that wait.
	 * If the retry also throws, the main thread is asked to show the camera error dialog. An
	 * interrupt during the wait is printed, and the retry still happens.
	 */
	private void startCamera() {
		try {
			mCamera.start(mContext.get());
		} catch (Exception e) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				mCamera.start(mContext.get());
			} catch (Exception e1) {
				e1.printStackTrace();
				mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
			}
		}
	}

	private void setGlareCompensationEnabled(boolean enabled) {
		mBarcodeReader.setGlareCompensationEnabled(enabled);
	}

	/**
	 * Unlike processFrame, this skips location updates, focus events and the frame callback, and
	 * returns no buffer to the camera. Session update, scan listeners and the capture listener
	 * behave the same way.
	 */
	private void processUserDefinedBuffer(byte[] buffer, int width, int height) {

		mBarcodeReader.processImage(buffer, buffer.length, width, height);

		ArrayList<Code> frameBarcodes = getFrameBarcodes();
		mScanSession.update(frameBarcodes);

		informOnScanListeners();

		if (mCaptureListener != null && mCaptureListener.get() != null) {
			mCaptureListener.get().didCaptureImage(buffer, width, height);
		}

	}

	/**
	 * Settings are stored before they are applied, because the orientation check and area code
	 * read mScanSettings. checkOrientation re-posts itself, so rotation polling continues on the
	 * engine thread.
	 */
	private void setScanSettings(BelritraSDKScanSettings scanSettings) {
		mScanSettings = scanSettings;

		if (!mIsLegacy) {
			checkOrientation();
		}

		applyScanSettings(scanSettings);
	}

	/**
	 * Matches by identity and removes only the first match. The break is required, because
	 * continuing a for-each loop after remove would throw ConcurrentModificationException.
	 */
	private void removeOnScanListener(BelritraSDKOnScanListener listener) {
		for (WeakReference<BelritraSDKOnScanListener> listenerRef : mOnScanListeners) {
			if (listenerRef.get() == listener) {
				mOnScanListeners.remove(listenerRef);
				break;
			}
		}
	}

	/**
	 * Applies the rotation only when it changes. For example, with a last rotation of 0 and a
	 * current rotation of 90, the preview is rotated and 90 is stored, and the next poll at 90
	 * does nothing. It re-posts itself every 20 ms.
	 */
	private void checkOrientation() {
		int rotation = SbSystemUtils.getDisplayRotation(mContext.get());
		if (rotation != mLastRotation) {
			setPreviewRotation(rotation);
			mLastRotation = rotation;
		}

		mHandler.sendEmptyMessageDelayed(EngineHandler.CHECK_ORIENTATION, 20);
	}

	/**
	 * Ignores null and any listener already present by identity, so one listener is never called
	 * twice per scan.
	 */
	private void addOnScanListener(BelritraSDKOnScanListener listener) {
		if (listener == null) {
			return;
		}
		for (WeakReference<BelritraSDKOnScanListener> listenerRef : mOnScanListeners) {
			if (listenerRef.get() == listener) {
				return;
			}
		}
		mOnScanListeners.add(new WeakReference<>(listener));
	}

	private void resetEngine() {
		mBarcodeReader.resetEngine();
	}

	private void setMaxNumberOfCodesPerFrame(int value) {
		mBarcodeReader.setMaxNumberOfCodesPerFrame(value);
	}

	private void focusAtPoint(PointF focusPoint) {
		mBarcodeReader.focusAtPoint(focusPoint.x, focusPoint.y);
	}

	/**
	 * Switches the 1D symbologies together, leaving the 2D ones untouched.
	 */
	private void enable1dRecognition(boolean enable) {
		mBarcodeReader.enableEan13Upc12(enable);
		mBarcodeReader.enableEan13Upc12(enable);
		mBarcodeReader.enableUpce(enable);
		mBarcodeReader.enableCode39(enable);
		mBarcodeReader.enableItf(enable);
		mBarcodeReader.enableEan128(enable);
		mBarcodeReader.enableCode93(enable);
		mBarcodeReader.enableMsiPlessey(enable);
		mBarcodeReader.enableGS1DataBar(enable);
		mBarcodeReader.enableGS1DataBarExpanded(enable);
		mBarcodeReader.enableCodabar(enable);
		mBarcodeReader.enableEan8(enable);
	}

	private void enable2dRecognition(boolean enable) {
		mBarcodeReader.setEnable2dRecognition(enable);
	}

	public void enableSharpRecognition(boolean enable) {
		mBarcodeReader.setEnableSharpRecognition(enable);
	}

	public void enableBlurryRecognition(boolean enable) {
		mBarcodeReader.setEnableBlurryRecognition(enable);
	}

	public void enableColorInverted2dRecognition(boolean enable) {
		mBarcodeReader.setInverseDetectionActive(enable);
	}

	private void setRestrictActiveScanningArea(boolean restrict) {
		mScanSettings.enableRestrictedAreaScanning(restrict);
		setActiveScanningAreaAndHotSpot(mScanSettings);
	}

	public void setHotSpot(PointF point) {
		if (point.equals(mScanSettings.getScanningHotSpot())) {
			return;
		}
		mScanSettings.setScanningHotSpot(point.x, point.y);
		setActiveScanningAreaAndHotSpot(mScanSettings);
	}

	public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
		mBarcodeReader.setWorkingRange(translateWorkingRangeToInt(workingRange));
	}

	private void setCheckDefaultLocation(boolean checkDefaultLocation) {
		mBarcodeReader.setEnableCheckDefaultLocation(checkDefaultLocation);
	}

	private void setRecordAllScans(boolean recordAllScans) {
		mBarcodeReader.setRecordAllScans(recordAllScans);
	}

	/**
	 * Values outside 0 to 4 become 1. For example, 7 and -1 both become 1, while 4 passes through
	 * unchanged.
	 */
	public void setMsiPlesseyChecksumType(int type) {
		if (type < 0 || type > 4) {
			type = 1;
		}
		mBarcodeReader.setMsiPlesseyChecksumType(type);
	}

	/**
	 * processFrame reads the preview size at decode time. Dropping queued frames and resetting
	 * buffers after the camera change means no frame taken before the change is decoded with a
	 * size read after it.
	 */
	private void setHighResolutionMode(boolean highResolution) {
		mBarcodeReader.setHighDensityModeEnabled(highResolution);
		mCamera.setHighResolutionMode(highResolution, mContext.get());
		mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
		mCamera.resetCallbackBuffers();
	}

	private void setFedexMode(boolean fedexMode) {
		mBarcodeReader.setFedexModeEnabled(fedexMode);
	}

	/**
	 * Always wraps, even a null listener. processFrame and processUserDefinedBuffer check the
	 * referent before calling it.
	 */
	public void setCaptureListener(BelritraSDKCaptureListener captureListener) {
		this.mCaptureListener = new WeakReference<>(captureListener);
	}

	private void setScanningHotSpotHeight(float value) {
		mScanSettings.setScanningHotSpotHeight(value);
		setActiveScanningAreaAndHotSpot(mScanSettings);
	}

	/**
	 * When the camera rejects the surface, scanning stops and the UI thread shows the camera error
	 * dialog. A null surface only stops scanning and leaves the camera open.
	 */
	private void setPreviewSurface(SurfaceHolder surface) {
		mPreviewSurface = surface;
		if (surface != null) {
			if (!mCamera.setPreviewSurface(surface)) {
				doStopScanning();
				mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
			}
		} else {
			doStopScanning();
		}
	}

	/**
	 * In legacy mode the degrees are ignored and a fixed angle and orientation are used. Otherwise
	 * the display orientation is always set, and the reader is configured only for 0, 90, 180 and
	 * 270. The front camera swaps orientation codes 1 and 2 at 90 and 270. The area and hot spot
	 * are recomputed in every case.
	 */
	private void setPreviewRotation(int degrees) {

		if (mIsLegacy) {
			mBarcodeReader.setDefaultDetectorAngle(90);
			mBarcodeReader.setOrientation(1);
			setActiveScanningAreaAndHotSpot(mScanSettings);
			return;
		}

		boolean isFrontCamera = (mCamera.getCameraFacing() == CameraFacing.FRONT);

		mCamera.setDisplayOrientation(degrees);

		switch (degrees) {
			case 0:
				mBarcodeReader.setDefaultDetectorAngle(0);
				mBarcodeReader.setOrientation(4);
				break;
			case 90:
				mBarcodeReader.setDefaultDetectorAngle(90);
				mBarcodeReader.setOrientation(isFrontCamera ? 2 : 1);
				break;
			case 180:
				mBarcodeReader.setDefaultDetectorAngle(0);
				mBarcodeReader.setOrientation(3);
				break;
			case 270:
				mBarcodeReader.setDefaultDetectorAngle(90);
				mBarcodeReader.setOrientation(isFrontCamera ? 1 : 2);
				break;
		}

		setActiveScanningAreaAndHotSpot(mScanSettings);
	}

	/**
	 * Does nothing when the camera already faces that way. Otherwise the camera restarts with the
	 * new facing.
	 */
	private void setCameraFacing(int direction) {
		CameraFacing cf = (direction == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.FRONT : CameraFacing.BACK);

		if (cf == mCamera.getCameraFacing()) {
			return;
		}

		mCamera.setCameraFacing(cf);
		mCamera.restart(mContext.get());
	}

	private void setRelativeZoom(float factor) {
		mCamera.setRelativeZoom(factor);
	}

	private void setAbsoluteZoom(int level) {
		mCamera.setAbsoluteZoom(level);
	}

	private void enableSymbology(SymbologyEnableCommand command) {
		enableSymbology(command.symbology, command.enable);
	}

	/**
	 * Covers the 1D and the 2D symbologies, including PDF417, Data Matrix, QR and Aztec.
	 */
	public void disableAllSymbologies() {
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableUpce(false);
		mBarcodeReader.enableCode39(false);
		mBarcodeReader.enablePdf417(false);
		mBarcodeReader.enableDataMatrix(false);
		mBarcodeReader.enableQR(false);
		mBarcodeReader.enableItf(false);
		mBarcodeReader.enableEan128(false);
		mBarcodeReader.enableCode93(false);
		mBarcodeReader.enableMsiPlessey(false);
		mBarcodeReader.enableGS1DataBar(false);
		mBarcodeReader.enableGS1DataBarExpanded(false);
		mBarcodeReader.enableCodabar(false);
		mBarcodeReader.enableEan8(false);
		mBarcodeReader.enableAztec(false);
	}

	/**
	 * EAN13 and UPC12 share one reader switch, so toggling either one toggles both. Symbologies
	 * without a case are ignored.
	 */
	public void enableSymbology(BelritraSDK.Symbology symbology, boolean enable) {
		switch (symbology) {
			case EAN13:
				mBarcodeReader.enableEan13Upc12(enable);
				break;
			case UPC12:
				mBarcodeReader.enableEan13Upc12(enable);
				break;
			case EAN8:
				mBarcodeReader.enableEan8(enable);
				break;
			case UPCE:
				mBarcodeReader.enableUpce(enable);
				break;
			case CODE39:
				mBarcodeReader.enableCode39(enable);
				break;
			case CODE93:
				mBarcodeReader.enableCode93(enable);
				break;
			case CODE128:
				mBarcodeReader.enableEan128(enable);
				break;
			case ITF:
				mBarcodeReader.enableItf(enable);
				break;
			case PDF417:
				mBarcodeReader.enablePdf417(enable);
				break;
			case QR:
				mBarcodeReader.enableQR(enable);
				break;
			case DATAMATRIX:
				mBarcodeReader.enableDataMatrix(enable);
				break;
			case MSI_PLESSEY:
				mBarcodeReader.enableMsiPlessey(enable);
				break;
			case GS1_DATABAR:
				mBarcodeReader.enableGS1DataBar(enable);
				break;
			case GS1_DATABAR_EXPANDED:
				mBarcodeReader.enableGS1DataBarExpanded(enable);
				break;
			case CODABAR:
				mBarcodeReader.enableCodabar(enable);
				break;
			case AZTEC:
				mBarcodeReader.enableAztec(enable);
				break;
		}
	}

	/**
	 * Used for both directions. It restarts the camera after switchTorchOnAsync has already set
	 * the transitional torch state.
	 */
	private void doSwitchTorchOn() {
		mCamera.restart(mContext.get());
	}

	/**
	 * Null locations are ignored, so the reader keeps its last location.
	 */
	private void setScanLocation(Location location) {
		if (mLocationGathering == LocationGathering.IF_AVAILABLE && location != null) {
			mBarcodeReader.setScanLocation(location);
		}
	}

	/**
	 * Each constant is the what code of one message. Values travel boxed in obj, or as ints in
	 * arg1 and arg2, as each case below unpacks them.
	 */
	private final class EngineHandler extends Handler {

		static final int INITIALIZE = 0;
		static final int SET_PREVIEW_SURFACE = 1;
		static final int SET_PREVIEW_ROTATION = 2;
		static final int PROCESS_FRAME = 3;
		static final int CHANGE_SCAN_STATE = 4;
		static final int ENABLE_1D_SCANNING = 5;
		static final int ENABLE_2D_SCANNING = 6;
		static final int ENABLE_SHARP_1D_SCANNING = 7;
		static final int ENABLE_BLURRY_1D_SCANNING = 8;
		static final int ENABLE_COLOR_INVERTED_2D_RECOGNITION = 9;
		static final int ENABLE_FORCE_2D_RECOGNITION = 10;
		static final int ENABLE_CHECK_DEFAULT_LOCATION = 11;
		static final int ENABLE_HIGH_DENSITY_MODE = 12;
		static final int ENABLE_AUTO_FOCUS = 13;
		static final int ENABLE_RECORD_ALL_SCANS = 14;
		static final int ENABLE_SYMBOLOGY = 15;
		static final int SET_CAMERA_FACING_DIRECTION = 16;
		static final int SET_WORKING_RANGE = 17;
		static final int SET_SCANNING_HOT_SPOT = 18;
		static final int SET_RESTRICT_ACTIVE_SCANNING_AREA = 19;
		static final int SET_SCANNING_HOT_SPOT_HEIGHT = 20;
		static final int SET_MAX_NUMBER_OF_CODES_PER_FRAME = 21;
		static final int AUTO_FOCUS_AT_POINT = 22;
		static final int SWITCH_TORCH = 23;
		static final int SET_ZOOM_RELATIVE = 24;
		static final int SET_ZOOM_ABSOLUTE = 25;
		static final int SET_CAPTURE_LISTENER = 26;
		static final int READD_PENDING_CALLBACK_BUFFERS = 27;
		static final int RESET_ENGINE = 28;
		static final int SET_MSI_PLESSEY_CHECKSUM_TYPE = 29;
		static final int ADD_ON_SCAN_LISTENER = 30;
		static final int ENABLE_MICRO_DATA_MATRIX = 31;
		static final int CHECK_ORIENTATION = 32;
		static final int SET_ACTIVE_SCANNING_AREA = 33;
		static final int ADD_CAMERA_LISTENER = 34;
		static final int SET_PROCESS_FRAME_CALLBACK = 35;
		static final int SET_SCAN_SETTINGS = 36;
		static final int ENABLE_FEDEX_MODE = 37;
		static final int REMOVE_ON_SCAN_LISTENER = 38;
		static final int PROCESS_USER_DEFINED_BUFFER = 39;
		static final int ENABLE_GLARE_COMPENSATION = 40;

		public EngineHandler(Looper looper) {
			super(looper);
		}

		/**
		 * This is the message handler of the thread of the underlying barcode recognition engine.
		 * There is the guarantee that this message handler is called exclusively, that it cannot be called from more than one thread at a time.
		 * All calls of engine functions are synchronized to this thread.
		 * @param msg The message specifying engine instructions. The kinds of messages and corresponding actions are defined by the constants in {@link EngineHandler}
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case INITIALIZE: {
					initializeReader((EngineSetupParams) msg.obj);
					break;
				}

				case SET_PREVIEW_SURFACE: {
					setPreviewSurface((SurfaceHolder) msg.obj);
					break;
				}

				case SET_PREVIEW_ROTATION: {
					setPreviewRotation(msg.arg1);
					break;
				}

				case CHANGE_SCAN_STATE: {
					changeScanState((ScanStateChange) msg.obj);
					break;
				}

				// Only camera frames come through here. User buffers use
				// PROCESS_USER_DEFINED_BUFFER.
				case PROCESS_FRAME: {
					processFrame((byte[]) msg.obj);
					break;
				}

				case ENABLE_1D_SCANNING: {
					enable1dRecognition((Boolean) msg.obj);
					break;
				}

				case ENABLE_2D_SCANNING: {
					enable2dRecognition((Boolean) msg.obj);
					break;
				}

				case ENABLE_SHARP_1D_SCANNING: {
					enableSharpRecognition((Boolean) msg.obj);
					break;
				}

				case ENABLE_BLURRY_1D_SCANNING: {
					enableBlurryRecognition((Boolean) msg.obj);
					break;
				}

				case ENABLE_SYMBOLOGY: {
					enableSymbology((SymbologyEnableCommand) msg.obj);
					break;
				}

				case SET_RESTRICT_ACTIVE_SCANNING_AREA: {
					setRestrictActiveScanningArea((Boolean) msg.obj);
					break;
				}

				case SET_SCANNING_HOT_SPOT: {
					setHotSpot((PointF) msg.obj);
					break;
				}

				case ENABLE_CHECK_DEFAULT_LOCATION: {
					setCheckDefaultLocation((Boolean) msg.obj);
					break;
				}

				case ENABLE_RECORD_ALL_SCANS: {
					setRecordAllScans((Boolean) msg.obj);
					break;
				}

				case ENABLE_HIGH_DENSITY_MODE: {
					setHighResolutionMode((Boolean) msg.obj);
					break;
				}

				case ENABLE_FEDEX_MODE: {
					setFedexMode((Boolean) msg.obj);
					break;
				}

				case SET_CAPTURE_LISTENER: {
					setCaptureListener((BelritraSDKCaptureListener) msg.obj);
					break;
				}

				case ENABLE_COLOR_INVERTED_2D_RECOGNITION: {
					enableColorInverted2dRecognition((Boolean) msg.obj);
					break;
				}

				case ENABLE_FORCE_2D_RECOGNITION: {
					setForce2dRecognition((Boolean) msg.obj);
					break;
				}

				case SET_CAMERA_FACING_DIRECTION: {
					setCameraFacing((Integer) msg.obj);
					break;
				}

				case SET_WORKING_RANGE: {
					setWorkingRange((BelritraSDK.WorkingRange) msg.obj);
					break;
				}

				case SET_SCANNING_HOT_SPOT_HEIGHT: {
					setScanningHotSpotHeight((Float) msg.obj);
					break;
				}

				case SET_ZOOM_RELATIVE: {
					setRelativeZoom((Float) msg.obj);
					break;
				}

				case SET_ZOOM_ABSOLUTE: {
					setAbsoluteZoom((Integer) msg.obj);
					break;
				}

				case AUTO_FOCUS_AT_POINT: {
					focusAtPoint((PointF) msg.obj);
					break;
				}

				// Handles switching the torch both on and off.
				case SWITCH_TORCH: {
					doSwitchTorchOn();
					break;
				}

				// Posted after each change that first dropped queued frames.
				case READD_PENDING_CALLBACK_BUFFERS: {
					mCamera.resetCallbackBuffers();
					break;
				}

				case RESET_ENGINE: {
					resetEngine();
					break;
				}

				case SET_MSI_PLESSEY_CHECKSUM_TYPE: {
					setMsiPlesseyChecksumType(msg.arg1);
					break;
				}

				case ADD_ON_SCAN_LISTENER: {
					addOnScanListener((BelritraSDKOnScanListener) msg.obj);
					break;
				}

				case REMOVE_ON_SCAN_LISTENER: {
					removeOnScanListener((BelritraSDKOnScanListener) msg.obj);
					break;
				}

				case ENABLE_MICRO_DATA_MATRIX: {
					setMicroDataMatrixEnabled((Boolean) msg.obj);
					break;
				}

				case CHECK_ORIENTATION: {
					checkOrientation();
					break;
				}

				// Stores the area in slot arg1, then recomputes the reader's area and hot spot.
				case SET_ACTIVE_SCANNING_AREA: {
					mScanSettings.setActiveScanningArea(msg.arg1, (RectF) msg.obj);
					setActiveScanningAreaAndHotSpot(mScanSettings);
					break;
				}

				case ADD_CAMERA_LISTENER: {
					mCamera.addListener((SbCameraListener) msg.obj);
					break;
				}

				case SET_PROCESS_FRAME_CALLBACK: {
					setProcessFrameCallback((ProcessFrameCallback) msg.obj);
					break;
				}

				case SET_SCAN_SETTINGS: {
					setScanSettings((BelritraSDKScanSettings) msg.obj);
					break;
				}

				case SET_MAX_NUMBER_OF_CODES_PER_FRAME: {
					setMaxNumberOfCodesPerFrame((Integer) msg.obj);
					break;
				}

				// arg1 is the width and arg2 the height, as packed by processImageAsync.
				case PROCESS_USER_DEFINED_BUFFER: {
					processUserDefinedBuffer((byte[]) msg.obj, msg.arg1, msg.arg2);
					break;
				}

				case ENABLE_GLARE_COMPENSATION: {
					setGlareCompensationEnabled((Boolean) msg.obj);
					break;
				}

			}
		}
	}

	/**
	 * Runs on the main looper, because the dialog must be shown from the UI thread. It does
	 * nothing before any initialization has stored a context.
	 */
	private final class UIHandler extends Handler {

		static final int CAMERA_OPEN_FAILED = 0;

		public UIHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CAMERA_OPEN_FAILED) {
				if (mContext == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
				builder.setTitle("Camera Error");
				builder.setMessage("The device failed to give access to the camera.");
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						dlg.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}

	/**
	 * Bundles the symbology and flag so both travel in a single message obj.
	 */
	private final class SymbologyEnableCommand {
		final BelritraSDK.Symbology symbology;
		final boolean enable;

		SymbologyEnableCommand(BelritraSDK.Symbology symbology, boolean enable) {
			this.symbology = symbology;
			this.enable = enable;
		}
	}

	/**
	 * After the camera initialises, records the preview size, reapplies the current display
	 * rotation, and tells the reader which camera and focus abilities it has. It then sends the
	 * engine's current focus request to the camera.
	 */
	private final class CameraEventListener implements SbCameraListener {
		@Override
		public void didInitializeCamera(CameraFacing cf, int width, int height) {
			mScanSession.setPreviewSize(width, height);

			setPreviewRotation(SbSystemUtils.getDisplayRotation(mContext.get()));

			if (cf == CameraFacing.FRONT) {
				mBarcodeReader.setCameraUsed(1);
			} else {
				mBarcodeReader.setCameraUsed(2);
			}

			mBarcodeReader.setCameraCapabilities(mCamera.getSupportedFocusBitMask());

			SbFocusEvent focusEvent = generateFocusEventFromEngine();
			mCamera.handleAutoFocusEvent(focusEvent);
		}

		@Override
		public void didCloseCamera() {
		}
	}

	/**
	 * When scanning is off, the frame is returned to the camera immediately instead of being
	 * queued. Frames queued before the flag dropped are recycled in processFrame.
	 */
	private final class CameraPreviewCallback implements PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] frame, Camera camera) {
			if (!mProcessFrames) {
				mCamera.reuseCallbackBuffer(frame);
				return;
			}
			mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_FRAME, frame));
		}
	}

}
