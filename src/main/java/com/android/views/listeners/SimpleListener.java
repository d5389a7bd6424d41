/*
 * Callback pair for an operation that either finishes or fails with a message.
 */
package com.android.views.listeners;

public interface SimpleListener {
    void onFinished();
    void onError(String error);
}
