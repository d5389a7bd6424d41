package com.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The app as Robolectric starts it, plus the part of the Android host that Robolectric leaves
 * out: the content providers of the manifest (Picasso's, WorkManager's start-up, the
 * FileProvider) are created before the application's onCreate, as on a device.
 */
public class TestPVMApp extends PVMApp {

    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the manifest's providers", e);
        }
        super.onCreate();
    }
}
