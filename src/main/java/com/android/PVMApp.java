/*
 * Runs once per process before any screen opens. It reads the device's Android ID and the build's
 * version name into public static fields for later code to read, then sets up the network and
 * image helpers with the application context.
 */
package com.android;

import android.app.Application;
import android.provider.Settings;

import com.android.utils.ImageLoader;
import com.android.utils.NetworkManager;
import com.ralvolin.gestionproductos.BuildConfig;

/**
 * The application: device and version data for the user's device record, and the start of the
 * helpers that every screen uses.
 */
public class PVMApp extends Application {

    public static String androidId;
    public static String version;
    /**
     * Set by MainActivity once it has started the startup workflow in this process.
     */
    public static boolean isFirstRun = false;

    @Override
    public void onCreate() {
        super.onCreate();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        version = BuildConfig.VERSION_NAME;
        NetworkManager.initialize(this);
        ImageLoader.initialize(this);
    }
}
