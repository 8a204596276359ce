/*
 * Shows the signed-in user's avatar, nickname and coin balance above a three-page pager of coin
 * tasks, statements and orders, opening on the page passed in the launch intent. The balance is
 * first drawn from the cached account, then replaced by a server fetch on each resume and on each
 * SynTaskEvent from the common event bus, which the activity joins in onCreate and leaves in
 * finish or onDestroy. The pager adapter records each page's fragment into fields, and both page
 * changes and the delayed first load call initData on whatever fragment those fields hold. Tab
 * text colors follow the current page through changeItemColor.
 */
package callara.client.android.petstar.ui.find.coin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class MallAccountActivity extends PetstarActivity {
    /**
     * Page positions accepted as showIndex; they match adapter positions 0, 1 and 2 and the index
     * branches of changeItemColor.
     */
    public static final int SHOW_INDEX_SCORE_TASKS = 0;
    public static final int SHOW_INDEX_SCORE_STATEMENTS = 1;
    public static final int SHOW_INDEX_SCORE_ORDERS = 2;

    private TitleBar mTitleBar;

    /**
     * First page to show, read from the "showIndex" extra and defaulting to the tasks page when
     * the extra is absent.
     */
    private int mShowIndex;

    private UserAvatarView mIconImageView;
    private TextView mNicknameSexTextView;
    private TextView mScoreTextView;

    private TextView mTabTaskView;
    private TextView mTabDetailView;
    private TextView mTabExchangeView;
    private CoinTaskFragment mCoinTaskFragment;
    private ExchangeRecordsFragment mExchangeRecordsFragment;
    private ExchangeOrdersFragment mExchangeOrdersFragment;

    private ViewPager mViewPager;
    private ScoreFragmentAdapter mScoreFragmentAdapter;

    /**
     * A null activity does nothing; otherwise any existing instance of this screen is closed
     * through ActivitiesHelper before a new one starts with the requested page in the "showIndex"
     * extra.
     */
    public static void launch(Activity activity, int showIndex) {
        if (activity != null) {
            ActivitiesHelper.getInstance().closeTarget(MallAccountActivity.class);

            Intent intent = new Intent(activity, MallAccountActivity.class);
            intent.putExtra("showIndex", showIndex);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_account);

        mShowIndex = getIntent().getIntExtra("showIndex", SHOW_INDEX_SCORE_TASKS);

        mIconImageView = (UserAvatarView) findViewById(R.id.icon);
        mNicknameSexTextView = (TextView) findViewById(R.id.nickname);
        mScoreTextView = (TextView) findViewById(R.id.score_count);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mTabTaskView = (TextView) findViewById(R.id.tab_task);
        mTabExchangeView = (TextView) findViewById(R.id.tab_exchange);
        mTabDetailView = (TextView) findViewById(R.id.tab_detail);

        initTitleBar();

        // Fills the header from the cached account so something shows at once; the coin count is
        // overwritten when the wealth request started in onResume returns.
        refreshAccountInfo();
        mScoreFragmentAdapter = new ScoreFragmentAdapter(getSupportFragmentManager());
        // With three pages, a limit of 2 keeps all three attached at once, so swiping between the
        // two ends does not rebuild a page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mScoreFragmentAdapter);
        // The page listener is attached later in setListener, so this initial selection does not
        // reach onPageSelected; the first page's data is loaded by initData below instead.
        mViewPager.setCurrentItem(mShowIndex, false);

        changeItemColor(mShowIndex);

        // Registration is what routes SynTaskEvent to onEventMainThread; it is undone in finish
        // and in onDestroy.
        EventBusUtil.getInstance().getCommonEventBus().register(this);

        setListener();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the balance each time the screen comes back to the foreground, such as after
        // returning from the exchange page that the exchange button opens.
        getUserVealth();
    }

    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Invoked on the main thread for each SynTaskEvent posted to the common bus; it only refreshes
     * the balance.
     */
    public void onEventMainThread(SynTaskEvent event) {
        getUserVealth();
    }

    /**
     * Asks for the logged-in account's wealth and writes result.coinCount into the score text;
     * only onNext is overridden, so a failed request leaves the last value shown.
     */
    private void getUserVealth() {
        UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {
            @Override
            public void onNext(Controller controller, UserWealthBean result, Object... otherResults) {
                refreshGodInfo(result.coinCount);
            }
        });
    }

    /**
     * getItem() runs only when the pager builds a new page; after a recreate the pager hands back
     * the saved fragments without it. Each fragment field holds the instance the pager gives for
     * that position and stays null until then.
     */
    private class ScoreFragmentAdapter extends FragmentStatePagerAdapter {

        public ScoreFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, one per SHOW_INDEX constant.
            return 3;
        }

        /**
         * Positions 0 and 1 build the task and statement pages; any other position builds the
         * orders page.
         */
        @Override
        public Fragment getItem(int position) {
            PetstarFragment fragment;
            if (position == 0) {
                mCoinTaskFragment = CoinTaskFragment.newInstance();
                fragment = mCoinTaskFragment;

            } else if (position == 1) {
                mExchangeRecordsFragment = ExchangeRecordsFragment.newInstance();
                fragment = mExchangeRecordsFragment;

            } else {
                mExchangeOrdersFragment = ExchangeOrdersFragment.newInstance();
                fragment = mExchangeOrdersFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Whether super built a new fragment through getItem or returned a restored one, the
            // cast and assignment below keep the field on the instance actually shown; any
            // position but 0 and 1 is treated as the orders page.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                mCoinTaskFragment = (CoinTaskFragment) fragment;
            } else if (position == 1) {
                mExchangeRecordsFragment = (ExchangeRecordsFragment) fragment;
            } else {
                mExchangeOrdersFragment = (ExchangeOrdersFragment) fragment;
            }
            return fragment;
        }
    }

    private void setListener() {
        // The exchange button opens the coin web page and records a statistics event for the tap.
        getUIModule().setViewInertOnClickListener(R.id.exchange, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launchCoinMain(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13114));
            }
        });

        // Tab taps switch without animation and recolor at once; when the page really changes,
        // setCurrentItem also fires onPageSelected, which loads that page's data.
        mTabTaskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mViewPager.setCurrentItem(0, false);
                changeItemColor(0);
            }
        });

        mTabDetailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mViewPager.setCurrentItem(1, false);
                changeItemColor(1);
            }
        });

        mTabExchangeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mViewPager.setCurrentItem(2, false);
                changeItemColor(2);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeItemColor(position);
                if (position == 0) {
                    if (mCoinTaskFragment != null) {
                        mCoinTaskFragment.initData();
                    }
                } else if (position == 1) {
                    if (mExchangeRecordsFragment != null) {
                        mExchangeRecordsFragment.initData();
                    }
                } else if (position == 2) {
                    if (mExchangeOrdersFragment != null) {
                        mExchangeOrdersFragment.initData();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // Retries every 500 ms until the fragment for the initial tab has been created
    private void initData() {
        // Only the page named by mShowIndex is loaded here; other pages load when first selected.
        // An mShowIndex outside 0 to 2 matches no branch, so nothing loads and no retry is
        // scheduled.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mShowIndex == SHOW_INDEX_SCORE_TASKS) {
                    if (mCoinTaskFragment != null) {
                        mCoinTaskFragment.initData();
                    } else {
                        initData();
                    }
                } else if (mShowIndex == SHOW_INDEX_SCORE_STATEMENTS) {
                    if (mExchangeRecordsFragment != null) {
                        mExchangeRecordsFragment.initData();
                    } else {
                        initData();
                    }
                } else if (mShowIndex == SHOW_INDEX_SCORE_ORDERS) {
                    if (mExchangeOrdersFragment != null) {
                        mExchangeOrdersFragment.initData();
                    } else {
                        initData();
                    }
                }
            }
        }, 500);
    }

    /**
     * Index 0 highlights the task tab, 1 the detail tab and any other value the exchange tab, in
     * the vi color with the other two black; detail is pager page 1 and exchange page 2, which is
     * why the exchange tab is not the second branch.
     */
    private void changeItemColor(int index) {
        if (index == 0) {
            mTabTaskView.setTextColor(getResources().getColor(R.color.vi));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.black));
            mTabDetailView.setTextColor(getResources().getColor(R.color.black));
        } else if (index == 1) {
            mTabTaskView.setTextColor(getResources().getColor(R.color.black));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.black));
            mTabDetailView.setTextColor(getResources().getColor(R.color.vi));
        } else {
            mTabTaskView.setTextColor(getResources().getColor(R.color.black));
            mTabExchangeView.setTextColor(getResources().getColor(R.color.vi));
            mTabDetailView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的宠币");
        mTitleBar.setRightView("帮助");
        // Back finishes the activity, which also leaves the event bus; the help button opens the
        // coin shop help page in the shared web view.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launch(MallAccountActivity.this, WebUrlConfig.COIN_SHOP_HELPER, "宠币帮助");
            }
        });
    }

    /**
     * Shows the count as a plain decimal string, e.g. 1500 becomes "1500" with no grouping.
     */
    private void refreshGodInfo(long godCount) {
        mScoreTextView.setText(String.valueOf(godCount));
    }

    /**
     * The coin value from the cached account may be stale; it is only a placeholder until the
     * wealth request returns.
     */
    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        mIconImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(account.getAvatar())), account.isAuthFlag(), account.isAuthFlagSpecial());
        mNicknameSexTextView.setText(getLoginAccount().getNickName());
        refreshGodInfo(account.getCoin());
    }
}
