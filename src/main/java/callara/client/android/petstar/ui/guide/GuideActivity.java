package callara.client.android.petstar.ui.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;

/**
 * The full guide of a first run: four pages swiped in turn; the last page's button closes it.
 */
public class GuideActivity extends PetstarActivity {

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, GuideActivity.class));
            activity.overridePendingTransition(R.anim.alpha_activityin, R.anim.alpha_activityout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return GuideOneFragment.newInstance();
                    case 1:
                        return GuideTwoFragment.newInstance();
                    case 2:
                        return GuideThreeFragment.newInstance();
                    default:
                        return GuideFourFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }
}
