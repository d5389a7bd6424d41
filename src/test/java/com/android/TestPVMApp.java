/*
 * Test application that rebuilds, before the app's own start-up, the part of the host that
 * Robolectric leaves out. onCreate first clears the static singletons that Robolectric keeps
 * between tests. It then creates and attaches every content provider the manifest declares,
 * installs a Picasso singleton whose downloads always fail, and writes ANDROID_ID. Only after all
 * that does it call super.onCreate. The order is required: the reset must come before the
 * providers are attached, or they would reuse an earlier test's instances, and everything must be
 * in place before the app's onCreate reads it.
 */
package com.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app as Robolectric starts it, plus the part of the Android host that Robolectric leaves
 * out: the content providers of the manifest (Picasso's, WorkManager's start-up, the
 * FileProvider) are created before the application's onCreate, as on a device, and the device
 * has its ANDROID_ID.
 */
public class TestPVMApp extends PVMApp {

    /**
     * Written into Settings.Secure in onCreate, before super.onCreate runs, so the app's start-up
     * code finds this value.
     */
    public static final String ANDROID_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        freshProcess();
        try {
            // GET_META_DATA is asked for along with the providers, because FileProvider and
            // androidx.startup read their settings from each provider's meta-data.
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                // Each provider is built through its no-argument constructor. attachInfo then runs
                // the provider's onCreate with this application as context, as the host does on a
                // device.
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            // Any failure stops the application's creation, so a test fails at start instead of
            // running without a provider.
            throw new IllegalStateException("Could not create the manifest's providers", e);
        }
        // Runs after the providers have started and before super.onCreate, so the app only ever
        // sees the offline Picasso.
        offlinePictures();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }

    /**
     * WorkManager, androidx.startup and FileProvider keep their instances in static fields, which Robolectric
     * keeps from test to test.
     */
    private static void freshProcess() {
        try {
            // Both static instances are set to null; a static field takes null as its target
            // object.
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field startup = AppInitializer.class.getDeclaredField("sInstance");
            startup.setAccessible(true);
            startup.set(null, null);
            // FileProvider's cache of path settings is emptied, so they are read again from the
            // current application's meta-data.
            Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
            fileProviderPaths.setAccessible(true);
            ((java.util.Map<?, ?>) fileProviderPaths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the start instead of leaving the previous
            // test's state in place.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The catalogue pictures (ImageLoader) come from a storage service on the Internet, which the
     * tests do not reach: Picasso's downloads fail at once, as on a device without that service.
     */
    private void offlinePictures() {
        try {
            // Picasso.setSingletonInstance refuses to replace an existing singleton, so the
            // previous one is cleared first.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every load throws IOException, so each picture request goes straight to Picasso's error
        // path and no network is used.
        Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new Downloader() {
            @Override
            public Response load(Request request) throws IOException {
                throw new IOException("No picture service in the tests");
            }

            // Nothing to release, since the downloader holds no resources.
            @Override
            public void shutdown() {
            }
        }).build());
    }
}
