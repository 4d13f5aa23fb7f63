/*
 * A process-wide list of live activities in the order they were last added, with every method
 * synchronized on the singleton. GeekActivity adds itself in onCreate and removes itself in
 * onDestroy. get picks the top activity that is not finishing, and the finish methods end many
 * activities at once.
 */
package com.alranex.android.geek.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities in start order (GeekActivity adds itself on create and removes itself
 * on destroy). Safe to use from any thread.
 */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * Only touched inside synchronized methods.
     */
    private final List<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getActivity() {
        return INSTANCE;
    }

    public synchronized void add(Activity activity) {
        // Removing first moves a re-added activity to the end, so each activity appears at most
        // once.
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently started activity that is not finishing; if all are finishing, the most
     * recent one; null when none is alive.
     */
    public synchronized Activity get() {
        // Scans from the newest entry; for example, with [A, B, C] where C is finishing, the
        // result is B.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishAll() {
        // Iterates over a copy so the list can change during the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Cleared at once, so the later onDestroy calls find nothing to remove.
        activities.clear();
    }

    /** Finishes every activity whose class is not cls. */
    public synchronized void finishExceptOne(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            // Compares exact classes, so a subclass of cls is finished too, and every instance of
            // cls is kept.
            if (activity.getClass() != cls) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }
}
