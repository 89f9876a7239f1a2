/*
 * Tracks whether any of the app's activities is showing, using only the resume and pause lifecycle
 * callbacks. The object registers itself with the Application in its constructor, so building it
 * is enough to start tracking. isForeground then reads a flag that those two callbacks flip.
 */
package com.landetor.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: the app is in the foreground from an activity's resume until its
 * pause. It is made while the game is in front, so it starts as foreground.
 */
public class GOWForegroundChecker implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts true because no resume arrives for an activity that was already resumed before
     * registration.
     */
    private boolean _foreground = true;

    public GOWForegroundChecker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return _foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        _foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Moving between two of the app's activities pauses the first and then resumes the second,
        // so the flag ends true again; it stays false only while no activity is resumed.
        _foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
