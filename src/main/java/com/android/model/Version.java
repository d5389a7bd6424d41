/*
 * Holds one release entry: id, publish time, APK file name and validity flag.
 */
package com.android.model;

import com.google.firebase.Timestamp;

public class Version {

    public Timestamp pubDate;
    public String apkFilename;
    public boolean valid;
    public String id;

    public Version() {
    }
}
