/*
 * Keeps one process-wide list of open screens used as a stack: register pushes a screen on top and
 * unregister pops the newest. Calls must pair in opening order for the list to match what is open.
 * On an empty list, unregister does nothing rather than throw.
 */
package com.chinaums.pppay.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay screens that are open, newest last.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    /** Forgets the newest screen. */
    public void unregister() {
        if (!activities.isEmpty()) {
            activities.remove(activities.size() - 1);
        }
    }
}
