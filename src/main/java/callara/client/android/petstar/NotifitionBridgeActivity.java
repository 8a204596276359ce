/*
 * Routes a notification tap. Callers build an intent that names a target activity class, and
 * onCreate reuses a live instance of it, starts a new one, or falls back to the launcher. Routing
 * to the target needs MainActivity in the activity stack; otherwise LauncherActivity starts. An
 * optional activity key lets a caller demand one specific instance, compared against
 * BaseActivity.getActivityKey.
 */
package callara.client.android.petstar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import callara.client.android.library.BaseActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.utils.ActivitiesHelper;

public class NotifitionBridgeActivity extends PetstarActivity {

    /**
     * These extra keys are shared by the getLauncherIntent builders and onCreate, so both sides
     * must change together.
     */
    public static final String CLASS_NAME = "className";
    public static final String BUNDLES = "bundles";
    public static final String ACTIVITY_KEY = "activityKey";

    /**
     * NEW_TASK is added only for a context that is neither an Application nor an Activity, such as
     * a Service. The four overloads differ only in which optional extras they store.
     */
    public static Intent getLauncherIntent(Context context, String className) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        if (!(context instanceof Application) && !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(CLASS_NAME, className);
        return intent;
    }

    public static Intent getLauncherIntent(Context context, String className, String activityKey) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        if (!(context instanceof Application) && !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(CLASS_NAME, className);
        intent.putExtra(ACTIVITY_KEY, activityKey);
        return intent;
    }

    public static Intent getLauncherIntent(Context context, String className, Bundle bundle) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        if (!(context instanceof Application) && !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(CLASS_NAME, className);
        // A null bundle is not stored, and onCreate then forwards no extras.
        if (bundle != null) {
            intent.putExtra(BUNDLES, bundle);
        }
        return intent;
    }

    public static Intent getLauncherIntent(Context context, String className, Bundle bundle, String activityKey) {
        Intent intent = new Intent(context, NotifitionBridgeActivity.class);
        if (!(context instanceof Application) && !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(CLASS_NAME, className);
        if (bundle != null) {
            intent.putExtra(BUNDLES, bundle);
        }
        intent.putExtra(ACTIVITY_KEY, activityKey);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Intent newIntent = new Intent();
            String className = intent.getStringExtra(CLASS_NAME);
            // Needs both checks. An empty class name, or a stack without MainActivity, sends the
            // user to LauncherActivity.
            if (!TextUtils.isEmpty(className) && ActivitiesHelper.getInstance().hasActivity(MainActivity.class)) {
                // Looks up the topmost live instance of the named class. Null means none is open,
                // so a fresh one starts with the forwarded bundle as its extras.
                Activity activity = ActivitiesHelper.getInstance().getTopTargetActivity(className);
                if (activity == null) {
                    Bundle bundle = intent.getBundleExtra(BUNDLES);
                    if (bundle != null) {
                        newIntent.putExtras(bundle);
                    }
                    newIntent.setClassName(getPackageName(), className);
                    startActivity(newIntent);
                    finish();
                } else {
                    String activityKey = intent.getStringExtra(ACTIVITY_KEY);
                    // With no key, any existing instance is accepted and handed to closeToTarget.
                    if (TextUtils.isEmpty(activityKey)) {
                        ActivitiesHelper.getInstance().closeToTarget(activity);
                    } else {
                        // Only a BaseActivity can match a key. With key "7", the found activity is
                        // reused only if its getActivityKey returns "7"; otherwise a new instance
                        // starts even though one exists.
                        if (activity instanceof BaseActivity && activityKey.equals(((BaseActivity) activity).getActivityKey())) {
                            ActivitiesHelper.getInstance().closeToTarget(activity);
                        } else {
                            Bundle bundle = intent.getBundleExtra(BUNDLES);
                            if (bundle != null) {
                                newIntent.putExtras(bundle);
                            }
                            newIntent.setClassName(getPackageName(), className);
                            startActivity(newIntent);
                            finish();
                        }
                    }
                }
            } else {
                className = LauncherActivity.class.getName();
                newIntent.setClassName(getPackageName(), className);
                startActivity(newIntent);
                finish();
            }
        } else {
            // A null intent leaves nothing to route, so the screen simply closes.
            finish();
        }
    }
}
