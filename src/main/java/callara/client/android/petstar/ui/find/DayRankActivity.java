/*
 * Opens a one-day rank screen for a time value: launch passes it as an intent extra, and onCreate
 * reads it back and finishes on a missing or negative value. Otherwise it titles the bar from that
 * time and hosts a DayRankFragment for the same time.
 */
package callara.client.android.petstar.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.TimeUtils;

/**
 * 日榜 通过time这个时间来访问
 */
public class DayRankActivity extends PetstarActivity {

    private static final String TIME = "time";

    private TitleBar mTitleBar;

    private long mTime;

    /**
     * Does nothing for a null activity.
     */
    public static void launch(Activity activity, long time) {
        if (activity != null) {
            Intent intent = new Intent(activity, DayRankActivity.class);
            intent.putExtra(TIME, time);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_day_rank_list);

        // A missing extra yields -1, so launching without a time, or with a negative one, closes
        // the screen before any setup.
        mTime = getIntent().getLongExtra(TIME, -1);
        if (mTime < 0) {
            finish();
        } else {
            initTitleBar();
            // On recreation the fragment manager restores the earlier fragment, so adding only on
            // a fresh start avoids stacking a second copy in ranks_framelayout.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.ranks_framelayout,
                        DayRankFragment.newInstance(mTime)).commitAllowingStateLoss();
            }
        }



    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(TimeUtils.timeFormatSquareRank(mTime));
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
