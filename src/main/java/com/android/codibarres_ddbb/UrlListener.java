/*
 * Callback with a single method that receives a URL string.
 */
package com.android.codibarres_ddbb;

public interface UrlListener {
    void onUrlReady(String url);
}
