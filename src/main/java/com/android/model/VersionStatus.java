/*
 * Decides whether the running app needs an update by comparing its installed versionName with a
 * list of Version records. getFromVersions picks the entry whose id matches the installed version
 * and the valid entry with the latest pubDate. updateStatus then maps that pair to one of the
 * three status codes.
 */
package com.android.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.Timestamp;

import java.util.List;

public class VersionStatus {
    public static int UPDATED = 0;
    public static int NEW_VERSION_AVAILABLE = 1;
    public static int UPDATE_MANDATORY = 2;
    public Version newestValidVersion;
    public Version currentVersion;
    public int updateStatus;

    public VersionStatus() {
    }

    public static VersionStatus getFromVersions(Context context, List<Version> versionsList) {
        VersionStatus vs = new VersionStatus();

        PackageManager manager = context.getApplicationContext().getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            String appVersion = info.versionName;
            Timestamp lastValidTimestamp = null;
            for(Version v: versionsList) {
                if (appVersion.equals(v.id)) {
                    vs.currentVersion = v;
                }

                // Only valid entries that have a pubDate compete; the test is strictly after, so
                // when timestamps are equal the earlier list entry is kept.
                if ((v.pubDate!= null && (lastValidTimestamp == null || v.pubDate.toDate().after(lastValidTimestamp.toDate()))) && v.valid) {
                    lastValidTimestamp = v.pubDate;
                    vs.newestValidVersion = v;
                }
            }

            vs.updateStatus = vs.updateStatus();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return vs;
    }

    private int  updateStatus() {
        if (currentVersion == null) {
            //versionesdb mal!
            return UPDATED;
        } else if (newestValidVersion == null) {
            //versionesdb mal!
            return UPDATED;
        }else if (currentVersion.equals(newestValidVersion)) {
            // Version keeps Object.equals, so this matches only when both fields hold the same
            // list entry.
            return UPDATED;
        } else if (!currentVersion.valid) {
            // Example: an installed 1.0 marked not valid, with 1.1 as the newest valid entry,
            // gives UPDATE_MANDATORY; if 1.0 were valid the result would be NEW_VERSION_AVAILABLE.
            return UPDATE_MANDATORY;
        } else {
            return NEW_VERSION_AVAILABLE;
        }
    }
}
