package com.android.utils;

import com.android.views.listeners.SimpleListener;

import java.util.ArrayList;

/**
 * Runs tasks one after another, in the order added. Each finish or error callback pops and runs
 * the next task.
 */
public class TaskManager {

    ArrayList<Task> tasks = new ArrayList<>();

    public SimpleListener taskListener = new SimpleListener() {
        @Override
        public void onFinished() {
            if (!tasks.isEmpty()) {
                Task task = tasks.get(0);
                tasks.remove(0);
                task.run();
            }
        }

        @Override
        public void onError(String error) {

            if (!tasks.isEmpty()) {
                Task task = tasks.get(0);
                tasks.remove(0);
                task.run();
            }
        }
    };

    public void add(Task task) {
        this.tasks.add(task);
    }

    /**
     * Needs at least one task; on an empty list remove(0) throws. The task leaves the list before
     * it runs, so a callback it makes at once starts the next one.
     */
    public void start() {
        tasks.remove(0).run();
    }
}
