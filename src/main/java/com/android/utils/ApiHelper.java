/*
 * Static pass-through helpers: each method forwards its arguments unchanged to one call on an
 * AppBarLayout, BottomAppBar, SystemJobService, SystemForegroundService or
 * AppMeasurementJobService, and returns that call's result if it has one. No state is kept, so the
 * methods can be called in any order and independently of one another.
 */
package com.android.utils;

import android.animation.StateListAnimator;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewOutlineProvider;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * Class that helps for accessing APIs that are available only starting from a certain Android version.
 */
public final class ApiHelper {

    public static StateListAnimator getStateListAnimator(AppBarLayout layout) {
        return layout.getStateListAnimator();
    }

    public static Application getApplication(SystemJobService service) {
        return service.getApplication();
    }

    public static Context getApplicationContext(SystemJobService service) {
        return service.getApplicationContext();
    }

    public static Drawable getForeground(AppBarLayout layout) {
        return layout.getForeground();
    }

    public static ViewOutlineProvider getOutlineProvider(AppBarLayout layout) {
        return layout.getOutlineProvider();
    }

    /**
     * Hands the job parameters and the reschedule flag to the WorkManager job service. The
     * overload below does the same for an AppMeasurementJobService, and the compiler picks between
     * the two by the static type of the first argument.
     */
    public static void jobFinished(SystemJobService service, JobParameters params, boolean needsRescheduled) {
        service.jobFinished(params, needsRescheduled);
    }

    /**
     * Uses the overload that also takes a foreground service type, passing the id, notification
     * and type through unchanged.
     */
    public static void startForeground(SystemForegroundService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void jobFinished(AppMeasurementJobService service, JobParameters param, boolean wantsReschedule) {
        service.jobFinished(param, wantsReschedule);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout layout, boolean isCluster) {
        layout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * The color is a packed ARGB int given straight to the bar; setOutlineSpotShadowColor below
     * works the same way for the spot shadow.
     */
    public static void setOutlineAmbientShadowColor(BottomAppBar bar, int color) {
        bar.setOutlineAmbientShadowColor(color);
    }

    public static void setTouchscreenBlocksFocus(AppBarLayout layout, boolean touchscreenBlocksFocus) {
        layout.setTouchscreenBlocksFocus(touchscreenBlocksFocus);
    }

    public static void setOutlineSpotShadowColor(BottomAppBar bar, int color) {
        bar.setOutlineSpotShadowColor(color);
    }

}
