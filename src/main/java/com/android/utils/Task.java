/*
 * A single unit of work with no arguments, queued and run in order by TaskManager.
 */
package com.android.utils;

public interface Task {
    void run();
}
