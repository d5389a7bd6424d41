/*
 * Holds per-device camera settings: which camera ids to open, whether torch, continuous focus or
 * macro are disabled, whether a TextureView is used, and how the preview size is chosen. create
 * picks a profile class from the model string, and the constructor probes the cameras and the
 * screen once, so these values stay fixed for the profile's life. Subclasses supply
 * setupCameraParameters, which SbCamera calls on each start before its own configuration.
 */
package com.belritra.base.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;

import java.util.List;

public abstract class SbDeviceProfile {
	/**
	 * Subclasses may change this; the default is true.
	 */
	protected boolean mSupportsFocusOnAreaDuringContinuous = true;
	private boolean mIsTablet = false;
	private boolean mDisableTorch = false;
	private boolean mDisableContinuous = false;
	private boolean mDisableMacro = false;
	private boolean mUseTextureView;
	/**
	 * Camera ids in the order of Camera.getNumberOfCameras, or -1 when no camera faces that way.
	 */
	private int mFrontCamera;
	private int mBackCamera;

	SbDeviceProfile(Context context) {
		this(context, false, false, false);
	}

	SbDeviceProfile(Context context, boolean disableTorch, boolean disableContinuous, boolean disableMacro) {
		// On an xlarge screen isTabletDevice casts the context to Activity, so the constructor
		// then needs an Activity.
		mUseTextureView = !isCyanogenMod();
		mFrontCamera = getFirstFrontCamera();
		mBackCamera = getFirstBackCamera();
		mIsTablet = isTabletDevice(context);
		mDisableTorch = disableTorch;
		mDisableContinuous = disableContinuous;
		mDisableMacro = disableMacro;
	}

	/**
	 * @return <code>true</code> if the surface used to display the live video stream should
	 * be a <code>TextureView</code>, else a <code>SurfaceView</code> should be used.
	 */
	final boolean shouldUseTextureView() {
		return mUseTextureView;
	}

	/**
	 * @return an <code>SbResolutionStrategy</code> instance that defines how the preview size
	 * should be chosen.
	 */
	public SbResolutionStrategy createDefaultResolutionStrategy() {
		return new SbLegacyResolutionStrategy();
	}

	private boolean isCyanogenMod() {
		// Looks for the marker in both the kernel version and the build host.
		return System.getProperty("os.version").contains("cyanogenmod") || Build.HOST.contains("cyanogenmod");
	}

	public boolean supportsFocusOnAreaDuringContinuous() {
		return mSupportsFocusOnAreaDuringContinuous;
	}

	/**
	 * @param model	Device string
	 * @return <code>SbDeviceProfile</code> subclass instance for the given device.
	 */
	public static SbDeviceProfile create(Context context, String model) {
		// S5 and Glass models are checked before the generic profile; for the rest, flags follow
		// the model, so "GT-P1000" disables only the torch and "M100" disables only macro.
		if (isGalaxyS5(model)) {
			return new SbGalaxySxProfile(context);
		} else if (isGlass(model)) {
			return new SbGlassProfile(context);
		} else {
			boolean disableTorch = model.equals("GT-P1000") || model.equals("HTC One X");
			// Continuous focus is disabled only for "HTC One X", which also has torch and macro
			// disabled.
			boolean disableContinuous = model.equals("HTC One X");
			boolean disableMacro = model.equals("M100") || model.equals("HTC One X") || Build.BRAND.equalsIgnoreCase("kyocera");
			return new SbStandardProfile(context, disableTorch, disableContinuous, disableMacro);
		}
	}

	/**
	 * Each model is matched in full, ignoring case.
	 */
	public static boolean isGalaxyS4(String model) {
		return	model.equalsIgnoreCase("GT-I9500") ||
				model.equalsIgnoreCase("GT-I9502") ||
				model.equalsIgnoreCase("GT-I9505") ||
				model.equalsIgnoreCase("SC-04E") ||
				model.equalsIgnoreCase("SCH-I545") ||
				model.equalsIgnoreCase("SCH-I959") ||
				model.equalsIgnoreCase("SCH-R970") ||
				model.equalsIgnoreCase("SGH-I337") ||
				model.equalsIgnoreCase("SGH-M919") ||
				model.equalsIgnoreCase("SHV-E300K") ||
				model.equalsIgnoreCase("SHV-E300S") ||
				model.equalsIgnoreCase("SPH-L720");
	}

	public static boolean isGalaxyS5(String model) {

		return	model.startsWith("SM-G900") || 								//all S5
				model.startsWith("GT-I9600");	 							//GT-I9600 is S5 too
	}

	public static boolean isGlass(String model){
		String Google_Glass_DEBUG_COM = "Glass";

		// Checks the running device's model, not the given one.
		return Build.MODEL.startsWith(Google_Glass_DEBUG_COM);
	}

	/**
	 * @return <code>true</code> if the device seems to have a front-facing camera,
	 * <code>false</code> otherwise.
	 */
	public boolean hasFrontCamera() {
		return mFrontCamera >= 0;
	}

	public int getFrontCamera() {
		return mFrontCamera;
	}

	public int getBackCamera() {
		return mBackCamera;
	}

	/**
	 * @return <code>true</code> if the device seems to have a back-facing camera,
	 * <code>false</code> otherwise.
	 */
	public boolean hasBackCamera() {
		return mBackCamera >= 0;
	}

	/**
	 * Any value other than CAMERA_FACING_BACK is treated as front.
	 */
	public boolean hasCamera(int facing) {
		if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			return hasBackCamera();
		} else {
			return hasFrontCamera();
		}
	}

	/**
	 * Returns the lowest matching index; a camera whose info lookup throws is skipped.
	 */
	private static int getFirstFrontCamera() {
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return i;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1; // No front camera found
	}

	private static int getFirstBackCamera() {
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					return i;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1; // No back camera found
	}

	/**
	 * Configures the camera parameters to fit the characteristics of the current device.
	 */
	public abstract void setupCameraParameters(boolean restart, Parameters parameters);

	private static boolean isTabletDevice(Context context) {
		// A tablet needs an xlarge screen and a medium, high, TV or xhigh density, so an xlarge
		// screen with any other density is not one.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Torch is preferred over on; off is returned when the torch is disabled, no list is given, or
	 * neither mode is listed.
	 */
	public String getFlashModeForTorch(Parameters parameters) {
		if (mDisableTorch) {
			return Camera.Parameters.FLASH_MODE_OFF;
		}

		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes == null || !(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes.contains(Camera.Parameters.FLASH_MODE_ON))) {
			return Camera.Parameters.FLASH_MODE_OFF;
		}
		if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			return Camera.Parameters.FLASH_MODE_TORCH;
		}
		return Camera.Parameters.FLASH_MODE_ON;
	}

	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}

	public boolean isTablet() {
		return mIsTablet;
	}

	public boolean isContinuousDisabled() {
		return mDisableContinuous;
	}

	public boolean isMacroDisabled() {
		return mDisableMacro;
	}

	public static boolean isGalaxyNoteOne(String model) {
		// Mixes prefix, suffix and exact matches, all case-sensitive, unlike isGalaxyS4.
		return	model.startsWith("GT-N7000") ||
				model.startsWith("GT-N7005") ||
				model.startsWith("SHV-E160") ||
				model.endsWith("SGH-I717") ||
				model.equals("SC-05D") ||
				model.endsWith("SGH-T879") ||
				model.equals("GT-I9220") || model.equals("GT-I9228") ||
				model.equals("SCH-I889");
	}
}
