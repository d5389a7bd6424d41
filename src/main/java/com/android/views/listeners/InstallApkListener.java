/*
 * Callback pair reporting whether an APK install was started or abandoned.
 */
package com.android.views.listeners;

public interface InstallApkListener {
    void onInstall();
    void onCancel();
}
