/*
 * Entry point for the news section: it records a statistics event, then routes by account. A
 * visitor account goes to StartActivity, with ActivitiesHelper.closeExcept called for
 * StartActivity. Any other account opens NewsMainActivity unless one is already open, and this
 * activity then finishes.
 */
package callara.client.android.petstar.ui.news;

import android.os.Bundle;

import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.utils.ActivitiesHelper;

public class NewsLauncherActivity extends PetstarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10127));
        if (getLoginAccount().isVistor()) {
            StartActivity.launch(this);
            ActivitiesHelper.getInstance().closeExcept(StartActivity.class);
        } else {
            if (!ActivitiesHelper.getInstance().hasActivity(NewsMainActivity.class)) {
                NewsMainActivity.launch(getActivity());
            }
            finish();
        }

    }
}
