/*
 * Holds the options for a barcode scan session. These cover enabled symbologies, working range,
 * recognition flags, zoom, timing values, camera preference, a scanning hot spot with
 * per-orientation scan areas, and free-form key/value properties. Instances come only from
 * getDefaultSettings, which enables no symbologies, or getPre43DefaultSettings, which enables
 * nine. Moving the hot spot or changing its height recenters both scan rectangles vertically on
 * the hot spot's y. toJSON and fromJSON carry only a subset of the fields, so zoom, hot spot, scan
 * areas and timing values return to their defaults after a round trip.
 */
package com.zenberix.scanditsdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.WorkingRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the settings needed for scanning, such as the searched symbologies or the relative zoom.
 */



public class BelritraSDKScanSettings {

    /**
     * Set semantics mean enabling a symbology twice has no effect. The constructor replaces this
     * null with an empty HashSet.
     */
    private Set<Symbology> mEnabledSymbologies = null;

    private WorkingRange mWorkingRange = WorkingRange.STANDARD_RANGE;
    private boolean mEnableMicroDataMatrix = false;
    private boolean mEnableColorInverted2dCodes = false;
    /**
     * Relative coordinates in 0..1, starting at the view center.
     */
    private PointF mScanningHotSpot =  new PointF(0.5f, 0.5f);
    private int mMsiPlesseyChecksumType = 1;

    private boolean mForce2dRecognition = false;

    private boolean mHighDensityModeEnabled = false;
    private boolean mEnableRestrictedAreaScanning = false;

    private float mZoomPercentage = 0f;

    private int mCodeCachingDuration = -1;
    private int mCodeDuplicateFilter = 500;

    private int mCameraFacingPreference = 0;

    // scan areas per orientation, kept centered vertically on the scanning hot spot
    private RectF mLandscapeScanArea = new RectF(0, 0.375f, 1, 0.625f);
    /**
     * Both default to the full width and a band of height 0.25, from 0.375 to 0.625, which is
     * centered on the default hot spot y of 0.5.
     */
    private RectF mPortraitScanArea = new RectF(0, 0.375f, 1, 0.625f);

    /**
     * Arbitrary key/value properties used to configure the SDK.
     **/
    private HashMap<String, Object> mOptions = null;

    /**
     * Private, so instances are created only by the static factories, and both collections are
     * therefore never null.
     */
    private BelritraSDKScanSettings() {

        mEnabledSymbologies = new HashSet<Symbology>();
        mOptions = new HashMap<String, Object>();
    }

    /**
     * enabling symbologies
     */
    public void enableSymbologies(Symbology[] symbologies) {
        // Adds to the current set rather than replacing it, so earlier symbologies stay enabled.
        Collections.addAll(mEnabledSymbologies, symbologies);
    }

    public void enableSymbology(Symbology symbology) {
        mEnabledSymbologies.add(symbology);
    }

    public Set<Symbology> getEnabledSymbologies() {
        // Returns the live set, so callers that modify it change these settings directly.
        return mEnabledSymbologies;
    }

    /* Checks if a particular symbology's enabled */
    public boolean isSymbologyEnabled(Symbology symbology) {
        return mEnabledSymbologies.contains(symbology);
    }

    public void enableMicroDataMatrix(boolean enable) {
        mEnableMicroDataMatrix = enable;
    }

    public boolean isMicroDataMatrixEnabled() {
        return mEnableMicroDataMatrix;
    }


    /**
     * Keeps each scan area's current height while recentering it on y. For example, with the
     * default height 0.25 and y 0.3, both areas become top 0.175, bottom 0.425. The x value is
     * stored but does not move the areas, and the result is not clamped to 0..1.
     */
    public void setScanningHotSpot(float x, float y) {
        mScanningHotSpot.set(x, y);

        float tempValue = mLandscapeScanArea.height() * 0.5f;
        mLandscapeScanArea.set(0, y - tempValue,  1.f, y + tempValue);

        tempValue = mPortraitScanArea.height() * 0.5f;
        mPortraitScanArea.set(0, y - tempValue,  1.f, y + tempValue);
    }

    /**
     * returns the scanning hot spot in relative coordinates.
     */
    public PointF getScanningHotSpot() {
        // Returns the live point, so changing it directly skips the scan area recentering done by
        // setScanningHotSpot.
        return mScanningHotSpot;
    }


    /**
     * setting the working range, default is standard range.
     */
    public void setWorkingRange(WorkingRange range) {
        mWorkingRange = range;
    }

    public WorkingRange getWorkingRange() {
        return mWorkingRange;
    }


    /**
     * set arbitrary properties to ScanSettings.
     */
    public void setProperty(String key, Object value){
        // A later put with the same key overwrites the earlier value. toJSON writes the whole map
        // out as the properties object.
        mOptions.put(key, value);
    }

    public void enableColorInverted2dRecognition(boolean enable) {
        mEnableColorInverted2dCodes = enable;
    }

    public boolean isColorInverted2dRecognitionEnabled() {
        return mEnableColorInverted2dCodes;
    }

    public void setMsiPlesseyChecksumType(int type) {
        mMsiPlesseyChecksumType = type;
    }

    public int getMsiPlesseyChecksumType() {
        return mMsiPlesseyChecksumType;
    }

    public void setRelativeZoom(float zoomPercentage) {
        mZoomPercentage = zoomPercentage;
    }

    public float getRelativeZoom() {
        return mZoomPercentage;
    }

    public static BelritraSDKScanSettings getPre43DefaultSettings() {
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        settings.enableSymbologies(new Symbology[] {
                Symbology.EAN13,
                Symbology.UPC12,
                Symbology.EAN8,
                Symbology.UPCE,
                Symbology.CODE39,
                Symbology.CODE93,
                Symbology.CODE128,
                Symbology.QR,
                Symbology.DATAMATRIX
        });
        return settings;
    }

    /**
     * Sets the code caching duration; the default is -1.
     */
    public void setCodeCachingDuration(int duration) {
        mCodeCachingDuration = duration;
    }

    public int getCodeCachingDuration() {
        return mCodeCachingDuration;
    }


    public void setCodeDuplicateFilter(int duration) {
        mCodeDuplicateFilter = duration;
    }

    public int getCodeDuplicateFilter() {
        return mCodeDuplicateFilter;
    }

    public static BelritraSDKScanSettings getDefaultSettings() {
        return new BelritraSDKScanSettings();
    }

    /**
     *     Returns the currently selected camera facing preference.
     * @return camera facing preference
     */
    public int getCameraFacingPreference() {
        return mCameraFacingPreference;
    }

    /**
     * Allows the user to specify which camera type is preferred to be used.
     * @param  cameraType preferred camera type.
     */
    public void setCameraFacingPreference(int cameraType) {
        mCameraFacingPreference = cameraType;
    }

    public boolean is2dRecognitionForced() {
        return mForce2dRecognition;
    }

    public void force2dRecognition(boolean enabled) {
        mForce2dRecognition = enabled;
    }

    public void enableHighDensityMode(boolean enabled) {
        mHighDensityModeEnabled = enabled;
    }

    public boolean isHighDensityModeEnabled() {
        return mHighDensityModeEnabled;
    }

    public void enableRestrictedAreaScanning(boolean enabled) {
        mEnableRestrictedAreaScanning = enabled;
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return mEnableRestrictedAreaScanning;
    }

    // sets the height of both scan areas, centered on the scanning hot spot
    public void setScanningHotSpotHeight(float relativeHeight) {
        // Sets an explicit height for both areas, e.g. 0.4 with hot spot y 0.5 gives top 0.3,
        // bottom 0.7. It does not turn on restricted area scanning.
        float tempValue = relativeHeight * 0.5f;
        mPortraitScanArea.set(0, mScanningHotSpot.y - tempValue,  1.f, mScanningHotSpot.y + tempValue);
        mLandscapeScanArea.set(0, mScanningHotSpot.y - tempValue,  1.f, mScanningHotSpot.y + tempValue);
    }

    public float getScanningHotSpotHeight() {
        // Only the portrait height is reported, so once setActiveScanningArea gives the
        // orientations different heights this no longer describes the landscape area.
        return mPortraitScanArea.height();
    }

    /**
     * It allows to change manually ScanningArea for a specific layout
     * @param orientation 0 for Landscape, 1 for portrait. Other values are ignored
     * @param activeScanningArea a valid RectF object with all parameters between 0.0 and 1.0
     */
    public void setActiveScanningArea(int orientation, RectF activeScanningArea) {

        // Rejects rectangles with any edge outside 0..1 or with negative width or height. It logs
        // and leaves both areas and the restriction flag unchanged.
        if(activeScanningArea.height() < 0 || activeScanningArea.width() < 0 ||
                activeScanningArea.top > 1 || activeScanningArea.top < 0 ||
                activeScanningArea.left > 1 || activeScanningArea.left < 0 ||
                activeScanningArea.bottom > 1 || activeScanningArea.bottom < 0||
                activeScanningArea.right > 1 || activeScanningArea.right < 0){
            Log.e("BelritraSDK", "calling setActiveScanningArea with an invalid rectangle.");
            return;
        }

        // RectF.set copies the values, so later changes to the caller's rectangle do not affect
        // these settings. Only orientations 0 and 1 turn restriction on.
        if(orientation == 0) {
            mLandscapeScanArea.set(activeScanningArea);
            mEnableRestrictedAreaScanning = true;
        }
        if(orientation == 1) {
            mPortraitScanArea.set(activeScanningArea);
            mEnableRestrictedAreaScanning = true;
        }
    }

    /**
     * Method to retrieve ScanningArea for the selected layout, valid values of orientation are 0 for Landscape, 1 for Portrait
     * @param orientation 0 for Landscape, 1 for portrait. Other values will return null
     */
    public RectF getActiveScanningArea(int orientation) {
        // With restriction off, every orientation gets a fresh full-frame rectangle. With it on,
        // the stored rectangle itself is returned, so edits to it change the settings.
        if(!mEnableRestrictedAreaScanning) return new RectF(0, 0, 1, 1);

        if(orientation == 0) return mLandscapeScanArea;
        if(orientation == 1) return mPortraitScanArea;

        return null;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JSONArray jSymbologies = new JSONArray();
        // fromJSON parses these strings back with valueOf, so they must match the constant names.
        // HashSet iteration leaves the array order unspecified.
        for (Symbology s : mEnabledSymbologies) {
            jSymbologies.put(s.toString());
        }
        jsonObject.put("enabledSymbologies", jSymbologies);

        jsonObject.put("workingRange", mWorkingRange.toString());
        jsonObject.put("microDataMatrixEnabled", mEnableMicroDataMatrix);
        jsonObject.put("inverted2DCodesEnabled", mEnableColorInverted2dCodes);
        jsonObject.put("2dRecognitionForced", mForce2dRecognition);
        jsonObject.put("restrictedAreaScanning", mEnableRestrictedAreaScanning);

        JSONObject jOptions = new JSONObject();
        // The casts rely on every key being a String, which setProperty's signature and fromJSON
        // both ensure.
        Iterator it = mOptions.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry)it.next();
            jOptions.put((String) pair.getKey(), pair.getValue());
        }
        jsonObject.put("properties", jOptions);

        return jsonObject;
    }

    public static BelritraSDKScanSettings fromJSON(JSONObject json) throws JSONException {
        BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();

        // optJSONArray returns null for a missing or non-array entry, which leaves no symbologies
        // enabled.
        JSONArray arr = json.optJSONArray("enabledSymbologies");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // valueOf throws IllegalArgumentException for a name that is not an exact
                // constant, which aborts the whole parse.
                settings.enableSymbology(Symbology.valueOf(arr.getString(i)));
            }
        }

        // Each optional key is read only when present, so missing keys keep the defaults from
        // getDefaultSettings.
        if (json.has("workingRange")) {
            settings.setWorkingRange(WorkingRange.valueOf(json.getString("workingRange")));
        }

        if (json.has("microDataMatrixEnabled")) {
            settings.enableMicroDataMatrix(json.getBoolean("microDataMatrixEnabled"));
        }

        if (json.has("inverted2DCodesEnabled")) {
            settings.enableColorInverted2dRecognition(json.getBoolean("inverted2DCodesEnabled"));
        }

        if (json.has("2dRecognitionForced")) {
            settings.force2dRecognition(json.getBoolean("2dRecognitionForced"));
        }

        if (json.has("restrictedAreaScanning")) {
            settings.enableRestrictedAreaScanning(json.getBoolean("restrictedAreaScanning"));
        }

        if (json.has("properties")) {
            JSONObject properties = json.getJSONObject("properties");
            Iterator<?> keys = properties.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                // Values go into the map as org.json returns them, so nested objects or arrays
                // stay JSONObject or JSONArray instances.
                settings.mOptions.put(key, properties.get(key));
            }
        }

        return settings;
    }

    public HashMap<String, Object> getProperties() {
        // Returns the live map that setProperty and fromJSON fill, so edits through it change
        // these settings.
        return mOptions;
    }
}
