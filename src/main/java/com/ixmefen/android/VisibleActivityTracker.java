/*
 * Tracks which activities are currently started, holding weak references so the tracker does not
 * keep them alive, and records when the visible set last shrank. activityStarted and
 * activityStopped add and remove entries; each synchronized method first purges references the
 * garbage collector has cleared, and every purge or stop that removes an entry updates the
 * timestamp that getBackgroundElapsedTimeMillis measures from.
 */
package com.ixmefen.android;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

class VisibleActivityTracker {

    private final CopyOnWriteArrayList<WeakReference<Activity>> visibleActivitiesList = new CopyOnWriteArrayList<WeakReference<Activity>>();

    /**
     * -1 until the first removal, meaning no change has been recorded yet.
     */
    private final AtomicLong lastChangeTimestampMillisRef = new AtomicLong(-1);

    /**
     * Returns -1 while any activity is visible or before any removal; otherwise the time since the
     * last removal, so a last stop at 1000 ms with now at 4000 ms gives 3000.
     */
    synchronized long getBackgroundElapsedTimeMillis() {
        final int visibleActivitiesCount = getVisibleActivitiesCount();
        if (visibleActivitiesCount > 0) {
            return -1;
        }
        final long lastChangeMillis = lastChangeTimestampMillisRef.get();
        if (lastChangeMillis == -1) {
            return -1;
        }
        return System.currentTimeMillis() - lastChangeMillis;
    }

    synchronized void activityStarted(Activity activity) {
        cleanse();
        // Duplicates are ignored: an activity already tracked, compared by equals, is not added
        // twice.
        if (getActivityReference(activity) == null) {
            visibleActivitiesList.add(new WeakReference<Activity>(activity));
        }
    }

    synchronized void activityStopped(Activity activity) {
        cleanse();
        WeakReference<Activity> activityRef = getActivityReference(activity);
        if (activityRef != null) {
            boolean removed = visibleActivitiesList.remove(activityRef);
            if (removed) {
                lastChangeTimestampMillisRef.set(System.currentTimeMillis());
            }
        }
    }

    synchronized int getVisibleActivitiesCount() {
        cleanse();
        return visibleActivitiesList.size();
    }

    private void cleanse() {
        // CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop does not
        // throw ConcurrentModificationException.
        for (WeakReference<Activity> visibleActivityRef : visibleActivitiesList) {
            final Activity visibleActivity = visibleActivityRef.get();
            if (visibleActivity == null) {
                boolean removed = visibleActivitiesList.remove(visibleActivityRef);
                if (removed) {
                    lastChangeTimestampMillisRef.set(System.currentTimeMillis());
                }
            }
        }
    }

    private WeakReference<Activity> getActivityReference(Activity activity) {
        if (activity == null) {
            return null;
        }
        for (WeakReference<Activity> visibleActivityRef : visibleActivitiesList) {
            final Activity visibleActivity = visibleActivityRef.get();
            if (visibleActivity == null) {
                // Callers run cleanse first; one cleared since then is skipped.
                continue;
            }
            if (visibleActivity.equals(activity)) {
                return visibleActivityRef;
            }
        }
        return null;
    }

}
