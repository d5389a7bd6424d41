/*
 * Wraps the legacy android.hardware.Camera API to open a front or back camera, configure preview
 * size, focus, torch and zoom, and stream NV21 preview frames into reusable byte buffers. Callers
 * call initialize with a device profile and preview callback, then start, which opens the device
 * and runs initCameraAfterStart to apply parameters in a fixed order before starting the preview
 * and notifying listeners. Torch, zoom and facing targets set while the camera is closed are kept
 * in fields and applied on the next start. A focus event that arrives before a preview surface
 * exists is held and replayed when setPreviewSurface is called.
 */
package com.belritra.base.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;
import com.belritra.base.system.SbSystemUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SbCamera {

	/**
	 * Event codes for notifyListeners; each one selects which listener method is called.
	 */
	private static final int CAMERA_INITIALIZED = 0;
	private static final int CAMERA_CLOSED = 1;
	
	/**
	 * Counts returned by getNumberOfPreviewBuffers: one for armeabi or a memory class below 64 MB,
	 * otherwise two.
	 */
	private static final int NUMBER_OF_PREVIEW_BUFFERS_LOW_END = 1;
	private static final int NUMBER_OF_PREVIEW_BUFFERS_HIGH_END = 2;

	private SbDeviceProfile mDeviceProfile;

	private Camera mCamera;

	private SurfaceHolder mPreviewSurface;

	/**
	 * Buffers queued to the camera for preview frames; they are kept across restarts while their
	 * count and length still match, see needsBufferAllocation.
	 */
	private ArrayList<byte[]> mVideoBuffers;

	private int mNumBuffers;

	public enum CameraFacing {BACK, FRONT};

	public enum TorchState {ON, OFF, SWITCHING_ON, SWITCHING_OFF};

	private CameraFacing mPreferredFacing;
	private CameraFacing mActualFacing;
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * Built from the curated focus modes by SbFocusUtils; stays zero until a camera has started.
	 */
	private int mSupportedFocusBitMask;

	private boolean mHasMacroMode;

	private SbResolutionStrategy mResolutionStrategy;

	/**
	 * Flash mode used to light the torch, or FLASH_MODE_OFF when none is usable; hasTorch compares
	 * against that value.
	 */
	private String mTorchMode;

	/**
	 * Requested or current torch state; initTorch turns SWITCHING_ON into ON and every other value
	 * into OFF when the camera starts.
	 */
	private com.belritra.base.camera.SbCamera.TorchState mTorchState;

	private int mMaxZoom;

	/**
	 * At most one zoom target is nonzero, because each setter zeroes the other; the relative
	 * target is a fraction of mMaxZoom.
	 */
	private int mTargetAbsoluteZoom;

	private float mTargetRelativeZoom;

	private PreviewCallback mPreviewCallback;

	/**
	 * Focus event held while no preview surface is set, replayed by setPreviewSurface.
	 */
	private SbFocusEvent mPendingFocusEvent;

	/**
	 * Cleared references are skipped when notifying, but they stay in the set.
	 */
	private HashSet<WeakReference<SbCameraListener>> mListeners;

	public SbCamera () {
		mCamera = null;
		mPreviewSurface = null;
		mVideoBuffers = new ArrayList<byte[]>();
		mPreferredFacing = CameraFacing.BACK;
		mActualFacing = CameraFacing.BACK;
		mPreviewWidth = 0;
		mPreviewHeight = 0;
		mSupportedFocusBitMask = 0;
		mHasMacroMode = false;
		mResolutionStrategy = null;
		mTorchMode = "off";
		mTorchState = TorchState.OFF;
		mMaxZoom = 0;
		mTargetAbsoluteZoom = 0;
		mTargetRelativeZoom = 0f;
		mPendingFocusEvent = null;
		mListeners = new HashSet<WeakReference<SbCameraListener>>();
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

	/**
	 * Must run before start, which dereferences both the profile and the resolution strategy.
	 */
	public void initialize(SbDeviceProfile profile, PreviewCallback previewCallback) {
		mDeviceProfile = profile;
		mResolutionStrategy = profile.createDefaultResolutionStrategy();
		mPreviewCallback = previewCallback;
	}

	public boolean isRunning() {
		return mCamera != null;
	}

	/**
	 * Does nothing if a camera is already open. Choice order: preferred front camera if one
	 * exists, else the first back camera, else the first front camera, else Camera.open() with no
	 * id. Throws when open returns null.
	 */
	public void start(Context context) throws Exception {
		if (mCamera == null) {
			mNumBuffers = getNumberOfPreviewBuffers(context);
			if (mPreferredFacing == CameraFacing.FRONT && mDeviceProfile.getFrontCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getFrontCamera());
				mActualFacing = CameraFacing.FRONT;
			} else if (mDeviceProfile.getBackCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getBackCamera());
				mActualFacing = CameraFacing.BACK;
			} else if (mDeviceProfile.getFrontCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getFrontCamera());
				mActualFacing = CameraFacing.FRONT;
			} else {
				mCamera = Camera.open();
				mActualFacing = CameraFacing.BACK;
			}
			if (mCamera == null) {
				throw new Exception("The camera could not be opened.");
			}
			initCameraAfterStart(context);
		}
	}

	/**
	 * Uses stop(false) so the preview surface is kept and the reopened camera draws to the same
	 * holder; a failure in start is printed, not rethrown, so callers must check isRunning.
	 */
	public void restart(Context context) {
		stop(false);
		close();
		try {
			start(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		stop(true);
	}

	/**
	 * With destroyPreview false the stored surface survives, which restart and
	 * setHighResolutionMode rely on.
	 */
	private void stop(boolean destroyPreview){
		if (mCamera == null) {
			return;
		}

		// The callback is detached before the preview stops, so no frame is delivered while the
		// buffers are being reset.
		mCamera.setPreviewCallbackWithBuffer(null);
		if(SbDeviceProfile.isGlass(Build.MODEL) && destroyPreview){
			killMediaServer();
		}
		mCamera.stopPreview();
		if(destroyPreview){
			mPreviewSurface = null;
			try {
				mCamera.setPreviewDisplay(null);
			} catch (IOException e) { }
		}
	}

	private void killMediaServer(){
		try {
			mCamera.setPreviewDisplay(null);
		} catch (IOException e) { }
	}
	
	/**
	 * Setting mCamera to null makes isRunning false and turns most public methods into no-ops
	 * until start is called again.
	 */
	public void close() {
		if (mCamera == null) {
			return;
		}
		
		mCamera.setPreviewCallbackWithBuffer(null);
		mCamera.release();
		mCamera = null;
		notifyListeners(CAMERA_CLOSED);
	}

	/**
	 * Profile parameters, preview size, focus, torch and zoom are applied in that order, each
	 * pushed with setParameters; then the surface and orientation are set and buffers are sized
	 * from the final preview size before startPreview. If attaching the surface fails, the method
	 * returns without starting the preview or notifying listeners.
	 */
	private void initCameraAfterStart(Context context) {
		if (mCamera == null) {
			return;
		}
		
		Camera.Parameters parameters = mCamera.getParameters();
		mDeviceProfile.setupCameraParameters(false, parameters);
		mCamera.setParameters(parameters);
		initPreviewResolution(parameters, context);
		initFocusControl(parameters);
		initTorch(parameters);
		initZoom(parameters);
		try {
			if (mPreviewSurface != null) {
				mCamera.setPreviewDisplay(mPreviewSurface);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		setDisplayOrientation(SbSystemUtils.getDisplayRotation(context));
		initPreviewCallback(parameters);
		mCamera.startPreview();
		notifyListeners(CAMERA_INITIALIZED);
	}

	private void initPreviewResolution(Parameters parameters, Context context) {
		// The strategy returns the size as {width, height}.
		int[] size = mResolutionStrategy.getResolution(context, mCamera);
		if (SbDeviceProfile.isGalaxyNoteOne(Build.MODEL) || Build.MODEL.equals("VM670")) {
			// These devices are forced to a 640x480 preview.
			size[0] = 640;
			size[1] = 480;
		}
		parameters.setPreviewSize(size[0], size[1]);
		// Provisional values; initPreviewCallback rereads the size the camera actually reports.
		mPreviewWidth = size[0];
		mPreviewHeight = size[1];
		mCamera.setParameters(parameters);
	}

	private void initFocusControl(Parameters parameters) {
		// Macro support is read from the curated list, not from the raw list the camera reports.
		List<String> supportedFocusModes = SbFocusUtils.curateSupportedFocusModes(parameters.getSupportedFocusModes(), mDeviceProfile);
		mSupportedFocusBitMask = SbFocusUtils.getFocusingModeBitMask(supportedFocusModes);
		mHasMacroMode = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);
	}

	private void initTorch(Parameters parameters) {
		// Read first so hasTorch below reflects the camera just opened.
		mTorchMode = mDeviceProfile.getFlashModeForTorch(parameters);
		
		if (!hasTorch()) {
			return;
		}
		
		// A switch still in progress is resolved to its target, so the stored state matches the
		// flash mode set here.
		if (mTorchState == TorchState.ON || mTorchState == TorchState.SWITCHING_ON) {
			mTorchState = TorchState.ON;
			parameters.setFlashMode(mTorchMode);
		} else {
			mTorchState = TorchState.OFF;
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		mCamera.setParameters(parameters);
	}

	private void initZoom(Parameters parameters) {
		if (!parameters.isZoomSupported()) {
			return;
		}
		
		mMaxZoom = parameters.getMaxZoom();

		// Example: with mMaxZoom 30 and a relative target of 0.5 the zoom is 15; an absolute
		// target of 40 is capped to 30. A result of zero or less leaves the camera's own zoom.
		int zoom = mTargetAbsoluteZoom;
		if (mTargetRelativeZoom > 0) {
			zoom = (int) (mMaxZoom * mTargetRelativeZoom);
		}
		
		zoom = Math.min(mMaxZoom, zoom);
		
		if (zoom <= 0) {
			return;
		}
		
		parameters.setZoom(zoom);
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPreviewCallback(Parameters parameters) {
		Size size = parameters.getPreviewSize();

		mPreviewWidth = size.width;
		mPreviewHeight = size.height;

		// NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes per
		// buffer.
		int bufferSize = (size.width * size.height *
				ImageFormat.getBitsPerPixel(ImageFormat.NV21)) / 8;
		if (needsBufferAllocation(bufferSize)) {
			mVideoBuffers.clear();
			for (int i = 0; i < mNumBuffers; i++) {
				byte[] buffer = new byte[bufferSize];
				mVideoBuffers.add(buffer);
			}
		}
		resetCallbackBuffers();
	}

	/**
	 * True when the count or any length differs, such as after a preview change from 640x480 to
	 * 1280x720.
	 */
	private boolean needsBufferAllocation(int bufferSize) {
		if (mVideoBuffers.size() != mNumBuffers) {
			return true;
		}
		for (byte[] buffer : mVideoBuffers) {
			if (buffer.length != bufferSize) {
				return true;
			}
		}
		return false;
	}

	private int getNumberOfPreviewBuffers(Context context) {
		if (Build.CPU_ABI.equals("armeabi")) {
			return NUMBER_OF_PREVIEW_BUFFERS_LOW_END;
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClassInMb = manager.getMemoryClass();
		if (memoryClassInMb >= 64) {
			return NUMBER_OF_PREVIEW_BUFFERS_HIGH_END;
		} else {
			return NUMBER_OF_PREVIEW_BUFFERS_LOW_END;
		}
	}

	/**
	 * Synchronized on mListeners, as addListener is, so the set is not changed while it is
	 * iterated.
	 */
	private void notifyListeners(int event) {
		synchronized (mListeners) {
			switch (event) {
			case CAMERA_INITIALIZED:
				for (WeakReference<SbCameraListener> listener : mListeners) {
					if (listener != null && listener.get() != null) {
						listener.get().didInitializeCamera(mActualFacing, mPreviewWidth, mPreviewHeight);
					}
				}
				break;
			case CAMERA_CLOSED:
				for (WeakReference<SbCameraListener> listener : mListeners) {
					if (listener != null && listener.get() != null) {
						listener.get().didCloseCamera();
					}
				}
				break;
			}
		}
	}

	public void addListener(SbCameraListener listener) {
		synchronized (mListeners) {
			// Duplicates are found by identity, so adding a listener twice leaves one entry.
			for (WeakReference<SbCameraListener> ref : mListeners)  {
				if (ref.get() != null && ref.get() == listener) {
					return;
				}
			}
			mListeners.add(new WeakReference<SbCameraListener>(listener));
		}
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	/**
	 * Returns the preferred facing, not mActualFacing; the two differ when the preferred camera is
	 * missing.
	 */
	public CameraFacing getCameraFacing() {
		return mPreferredFacing;
	}

	public void setCameraFacing(CameraFacing facing) {
		mPreferredFacing = facing;
	}

	public void setDisplayOrientation(int orientation) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setDisplayOrientation(orientation);
		} catch (RuntimeException e) {
			Log.w("BelritraSDK", "Failed to set display orientation");
		}
	}

	/**
	 * No-op when the requested kind of strategy is already set. On a running camera only the
	 * preview size and buffers are redone in place; focus, torch and zoom are not reapplied.
	 */
	public void setHighResolutionMode(boolean enabled, Context context) {
		if (enabled) {
			if (mResolutionStrategy != null && mResolutionStrategy instanceof SbHighDensityResolutionStrategy) {
				return;
			}
			mResolutionStrategy = new SbHighDensityResolutionStrategy();
		} else {
			if (mResolutionStrategy != null && mResolutionStrategy instanceof SbLegacyResolutionStrategy) {
				return;
			}
			mResolutionStrategy = new SbLegacyResolutionStrategy();
		}
		if (mCamera != null) {
			// The preview is stopped while the size and the callback buffers change.
			stop(false);
			Parameters parameters = mCamera.getParameters();
			initPreviewResolution(parameters, context);
			initPreviewCallback(parameters);
			mCamera.startPreview();
		}
	}

	public int getSupportedFocusBitMask() {
		return mSupportedFocusBitMask;
	}

	/**
	 * Because mTorchMode starts as "off", this is false until a camera has started and the profile
	 * returned a usable mode.
	 */
	public boolean hasTorch() {
		return !mTorchMode.equals(Camera.Parameters.FLASH_MODE_OFF);
	}

	public TorchState getTorchState() {
		return mTorchState;
	}

	/**
	 * Only stores the value; initTorch applies it on the next start.
	 */
	public void setTorchState(TorchState state) {
		mTorchState = state;
	}

	public boolean hasMacroMode() {
		return mHasMacroMode;
	}

	/**
	 * The holder is stored even when no camera is open, so start can attach it later. Returns
	 * false only when attaching fails, and any pending focus event then stays pending.
	 */
	public boolean setPreviewSurface(SurfaceHolder holder) {
		mPreviewSurface = holder;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.e("BelritraSDK", "SbCamera.setPreviewDisplay() failed");
				return false;
			}
			if (mPendingFocusEvent != null) {
				handleAutoFocusEvent(mPendingFocusEvent);
				mPendingFocusEvent = null;
			}
		}
		return true;
	}

	/**
	 * Hands a frame buffer back after the callback is done with it so the camera can fill it
	 * again.
	 */
	public void reuseCallbackBuffer(byte[] buffer) {
		if (mCamera != null) {
			mCamera.addCallbackBuffer(buffer);
		}
	}

	/**
	 * The callback is re-registered, then every buffer in mVideoBuffers is queued.
	 */
	public void resetCallbackBuffers() {
		if (mCamera == null) {
			return;
		}
		mCamera.setPreviewCallbackWithBuffer(null);
		mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
		for (byte[] buffer : mVideoBuffers) {
			mCamera.addCallbackBuffer(buffer);
		}
	}

	/**
	 * Camera.Area coordinates span -1000 to 1000 on each axis, and 1000 is the highest weight. The
	 * autofocus result is ignored by the empty callback.
	 */
	public void autoFocusOnArea(String mode, Rect rect) {
		if (mCamera == null) {
			return;
		}
		Parameters parameters = mCamera.getParameters();
		parameters.setFocusMode(mode);

		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(rect, 1000 /* weight */));

		// The rect drives both focus and metering.
		if (parameters.getMaxNumFocusAreas() > 0) {
			parameters.setFocusAreas(areas);
		}
		if (parameters.getMaxNumMeteringAreas() > 0) {
			parameters.setMeteringAreas(areas);
		}
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mCamera.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Triggers other than CONTINUOUS and ON_AREA do nothing once a surface exists.
	 */
	public void handleAutoFocusEvent(SbFocusEvent event) {
		if (mPreviewSurface == null) {
			mPendingFocusEvent = event;
			return;
		}
		mPendingFocusEvent = null;
		switch (event.trigger) {
		case CONTINUOUS:
			continuousAutoFocus(event.mode);
			break;
		case ON_AREA:
			autoFocusOnArea(event.mode, event.area);
			break;
		}
	}

	/**
	 * A running autofocus is cancelled before the new focus mode is set.
	 */
	public void continuousAutoFocus(String mode) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.cancelAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Parameters params = mCamera.getParameters();
		params.setFocusMode(mode);

		setupMeteringAndFocusAreasForContinuous(params);

		try {
			mCamera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupMeteringAndFocusAreasForContinuous(Parameters params) {
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		// The central rectangle covers 600 of the 2000 units on each axis; focus areas are cleared
		// while metering uses this rectangle.
		areas.add(new Camera.Area(new Rect(-300, -300, 300, 300), 1000 /* weight */));

		params.setFocusAreas(null);
		if (params.getMaxNumMeteringAreas() > 0) {
			params.setMeteringAreas(areas);
		}
	}

	/**
	 * Example: with mMaxZoom 30, 0.5 zooms to 15. Before start mMaxZoom is 0, so nothing changes
	 * now, but initZoom uses the stored target.
	 */
	public void setRelativeZoom(float relativeZoom) {
		mTargetRelativeZoom = relativeZoom;
		mTargetAbsoluteZoom = 0;
		changeToZoom((int) (mTargetRelativeZoom * mMaxZoom));
	}

	public void setAbsoluteZoom(int absoluteZoom) {
		mTargetAbsoluteZoom = absoluteZoom;
		mTargetRelativeZoom = 0f;
		changeToZoom(absoluteZoom);
	}

	private void changeToZoom(int zoom) {
		if (mCamera == null) {
			return;
		}
		// Clamps to the range 0 to mMaxZoom, so a negative value becomes 0.
		zoom = Math.max(0, Math.min(zoom, mMaxZoom));
		Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			params.setZoom(zoom);
			try {
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
