/*
 * Tracks the process's activities in one shared instance, keeping an ordered list for finding the
 * top activity and a map from class name to activity for finishing one by name. Callers report
 * creation, resume and finish, and this class then returns the top activity or finishes all or one
 * tracked activity. onActivityDestroy does nothing, so only onActivityFinish and the finish
 * methods remove entries.
 */
package com.alrodor.identity.platform;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDActivityLifeCircle {

    private static IDActivityLifeCircle mInstance = new IDActivityLifeCircle();

    /**
     * This list iterates over a snapshot, so removals while finishActivity() walks it do not throw
     * ConcurrentModificationException.
     */
    private List<Activity> actList = new CopyOnWriteArrayList<>();
    /**
     * There is one entry per class name, so two live instances of the same class share a single
     * slot.
     */
    HashMap<String, Activity> activityMap = new HashMap<>();


    private IDActivityLifeCircle() {
    }

    public Activity getTopActivity() {
        if(actList == null || actList.size() == 0) {
            return null;
        }
        // The last element is the most recently added activity.
        return actList.get(actList.size() - 1);
    }

    public static IDActivityLifeCircle getInstance() {
        return mInstance;
    }

    public void onActivityCreated(Activity activity) {
        actList.add(activity);
        // A second instance of the same class overwrites the earlier one in the map but not in the
        // list.
        activityMap.put(activity.getClass().getName(), activity);
    }

    public void onActivityResumed(Activity activity) {
        // An activity already in the list keeps its position, so resuming it does not make it the
        // top activity.
        if (!actList.contains(activity)) {
            actList.add(activity);
        }
        // Unlike onActivityCreated, this keeps whichever instance is already stored for the class
        // name.
        if(!activityMap.containsKey(activity.getClass().getName())) {
            activityMap.put(activity.getClass().getName(), activity);
        }
    }

    public void onActivityFinish(Activity activity) {
        if (actList.contains(activity)) {
            actList.remove(activity);
        }
        if(activityMap.containsKey(activity.getClass().getName())) {
            // The removal is by class name, so it drops whatever instance is stored under that
            // name.
            activityMap.remove(activity.getClass().getName());
        }
    }

    public void onActivityDestroy(Activity activity) {

    }

    public boolean hasVerifyActivity() {
        // This is true when any activity is tracked, whatever its class.
        return actList.size() > 0;
    }

    /**
     * No entries are removed here, and an activity held in both collections has finish() called
     * from each loop.
     */
    public void finishActivity() {
        if (actList.size() > 0) {
            for (Activity activity : actList) {
                activity.finish();
            }
        }
        if (activityMap.size() > 0) {
            Iterator<Activity> iterator = activityMap.values().iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                activity.finish();
            }
        }
    }

    public void finishActivity(String activityName) {
        if(activityMap.containsKey(activityName)) {
            // The activity is removed from both collections before it is finished.
            Activity activity = activityMap.remove(activityName);
            if(actList.contains(activity)) {
                actList.remove(activity);
            }
            activity.finish();
        }
    }

}
