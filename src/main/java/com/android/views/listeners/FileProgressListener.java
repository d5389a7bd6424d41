/*
 * Callback contract for a file transfer: percent progress, finished file, or error message.
 */
package com.android.views.listeners;

import java.io.File;

public interface FileProgressListener {
    public void onProgressUpdate(int progress);
    public void onFinished(File mFile);
    public void onError(String error);
}
