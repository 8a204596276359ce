/*
 * Hosts the ledger screen, which switches between a detail page and a map page held in a
 * ViewFlipper. initView creates both fragments at once and shows child 0, and each tab button
 * changes the flipper child and swaps the highlight colour between the two labels. The title bar's
 * right button starts TallyAddActivity for a result. onActivityResult passes every result on to
 * both fragments, so they can react to records created elsewhere.
 */
package callara.client.android.petstar.ui.find.tools.tally;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.tools.tally.fragment.TallyDetailFragment;
import callara.client.android.petstar.ui.find.tools.tally.fragment.TallyMapFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class TallyMainActivity extends PetstarActivity {
    /**
     * Has the same value, 0, as the request code that TallyCategoryActivity.launchForResult uses.
     */
    public static final int REQUEST_CODE_ADD = 0;
    private ViewFlipper mSwitcher;
    private TallyDetailFragment mDetailFragment;
    private TallyMapFragment mMapFragment;
    private TextView mDetailBtn;
    private TextView mMapBtn;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, TallyMainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tally_main);
        initView();
        initTitleBar();
    }

    private void initView() {
        mSwitcher = (ViewFlipper) findViewById(R.id.Tally_switcher);
        mDetailBtn = (TextView) findViewById(R.id.Tally_btn_detail);
        mMapBtn = (TextView) findViewById(R.id.Tally_btn_map);
        mDetailBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Child 0 is the detail page and child 1 is the map page; the label colours have
                // to match the child that is shown.
                mSwitcher.setDisplayedChild(0);
                mMapBtn.setTextColor(getResources().getColor(R.color.black));
                mDetailBtn.setTextColor(getResources().getColor(R.color.vi));
            }
        });
        mMapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mSwitcher.setDisplayedChild(1);
                mMapBtn.setTextColor(getResources().getColor(R.color.vi));
                mDetailBtn.setTextColor(getResources().getColor(R.color.black));
                // Only switching to the map tab records a statistics event; the detail tab records
                // none.
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10093));
            }
        });

        // Both fragments are created up front, before either tab is tapped, so switching tabs only
        // flips the view and never builds a fragment.
        mSwitcher.setDisplayedChild(0);
        loadTallyDetailFragment();
        loadTallyMapFragment();
        mDetailBtn.setTextColor(getResources().getColor(R.color.vi));
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("账本");
        mTitleBar.setRightView("新建");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                TallyAddActivity.launchForResult(getActivity());
            }
        });

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Creates the fragment at most once and returns true only when it made and committed a new
     * one; a destroyed activity or an existing fragment returns false.
     */
    private boolean loadTallyDetailFragment() {
        boolean result = false;
        if (!isDestroyedActivity() && mDetailFragment == null) {
            mDetailFragment = TallyDetailFragment.newInstance();
            // Uses commitAllowingStateLoss, so the commit does not throw if state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.Tally_layout_detail, mDetailFragment).commitAllowingStateLoss();
            result = true;
        }
        return result;
    }

    private boolean loadTallyMapFragment() {
        boolean result = false;
        if (!isDestroyedActivity() && mMapFragment == null) {
            mMapFragment = TallyMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.Tally_layout_map, mMapFragment).commitAllowingStateLoss();
            result = true;
        }
        return result;
    }

    /**
     * Forwards every result, whatever its request or result code, to both fragments; each fragment
     * must filter the codes it cares about.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDetailFragment != null) {
            mDetailFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (mMapFragment != null) {
            mMapFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
