/*
 * Guide screen shown after a version change: it fades in an enter button after a delay, and on tap
 * either just closes or opens MainActivity first, depending on whether the account is a visitor.
 * launch is the entry point and applies a fade transition.
 */
package callara.client.android.petstar.ui.guide;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;

public class GuideVersionActivity extends PetstarActivity {

    public static void launch(Activity activity) {
        // A null activity is silently ignored and nothing starts.
        if(activity != null) {
            Intent intent = new Intent(activity, GuideVersionActivity.class);
            activity.startActivity(intent);
            // Must follow startActivity for the fade transition to replace the default one.
            activity.overridePendingTransition(R.anim.alpha_activityin, R.anim.alpha_activityout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_guide);

        View enterButton = findViewById(R.id.enter_button);

        // Makes the button transparent at once, so it stays hidden until the delayed fade begins.
        ObjectAnimator.ofFloat(enterButton, "alpha", 0f, 0f).start();

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(enterButton, "alpha", 0f, 1f);
        objectAnimator.setDuration(1000);
        // The button stays hidden for 1500 ms and then fades in over 1000 ms, so it is fully
        // visible 2500 ms after onCreate.
        objectAnimator.setStartDelay(1500);
        objectAnimator.start();
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Visitors only close the guide; other accounts are sent to MainActivity before
                // this screen finishes.
                if (getLoginAccount().isVistor()) {
                    finish();
                } else {
                    MainActivity.launchToIndex(getActivity());
                    finish();
                }
            }
        });
    }
}
