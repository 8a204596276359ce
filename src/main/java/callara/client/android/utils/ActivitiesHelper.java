package callara.client.android.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The app's open activities, oldest first, as BaseActivity adds and removes them. */
public class ActivitiesHelper {
    private static final ActivitiesHelper INSTANCE = new ActivitiesHelper();

    private final List<Activity> mActivities = new ArrayList<>();

    public static ActivitiesHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public synchronized Activity getTopActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /** The activity just below the top one. */
    public synchronized Activity getSecondActivity() {
        return mActivities.size() < 2 ? null : mActivities.get(mActivities.size() - 2);
    }

    /** The open activities of this class, oldest first; null when there is none. */
    public synchronized List<Activity> getTargetActivity(Class<? extends Activity> clazz) {
        List<Activity> result = new ArrayList<>();
        for (Activity activity : mActivities) {
            if (activity.getClass() == clazz) {
                result.add(activity);
            }
        }
        return result.isEmpty() ? null : result;
    }

    public synchronized Activity getTopTargetActivity(Class<? extends Activity> clazz) {
        return getTopTargetActivity(clazz.getName());
    }

    public synchronized Activity getTopTargetActivity(String className) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (mActivities.get(i).getClass().getName().equals(className)) {
                return mActivities.get(i);
            }
        }
        return null;
    }

    public synchronized boolean hasActivity(Class<? extends Activity> clazz) {
        return getTopTargetActivity(clazz) != null;
    }

    /** Finishes every activity above target, so that it comes to the top. */
    public synchronized void closeToTarget(Activity target) {
        int index = mActivities.indexOf(target);
        for (int i = mActivities.size() - 1; i > index && index >= 0; i--) {
            mActivities.get(i).finish();
        }
    }

    /** Finishes every open activity of this class. */
    public synchronized void closeTarget(Class<? extends Activity> clazz) {
        for (Activity activity : mActivities) {
            if (activity.getClass() == clazz) {
                activity.finish();
            }
        }
    }

    /** Finishes every open activity not of this class. */
    public synchronized void closeExcept(Class<? extends Activity> clazz) {
        for (Activity activity : mActivities) {
            if (activity.getClass() != clazz) {
                activity.finish();
            }
        }
    }

    public synchronized void closeAll() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }
}
