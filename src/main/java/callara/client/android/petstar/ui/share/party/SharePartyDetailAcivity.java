/*
 * Shows the detail page of one party. It checks the party id from the intent, builds a title bar
 * whose right button subscribes or unsubscribes, and adds a floating add button that opens a
 * blurred hover menu with camera, video and album entries for posting a share to that party. The
 * share list is a PartyShareListFragment attached in onPostCreate. It reports the loaded PartyBean
 * back so mSharePartyBean and the subscribe label can be refreshed, and its scroll callbacks slide
 * the add button away and back. SubscribeEvent and UnSubscribeEvent arrive on the common event
 * bus, which is registered in onCreate and unregistered in finish and onDestroy. mSharePartyBean
 * can be null until the fragment supplies it, so every action that needs it checks for null first.
 */
package callara.client.android.petstar.ui.share.party;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.controller.PartyController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.uilibrary.androidviewhover.BlurLayout;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.Helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.EventBusUtil;

public class SharePartyDetailAcivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private ImageView mAddShareView;

    private BlurLayout mBlurLayout;

    private PartyShareListFragment mShareListFragment;

    /**
     * Party data passed in the intent or later reported by the list fragment; null until one of
     * them provides it.
     */
    private PartyBean mSharePartyBean;

    /**
     * Id of the shown party, read from the "partyId" extra; a value of 0 or less closes the page
     * in onCreate.
     */
    private long mPartyId;

    /**
     * Starts a page carrying only the id, so mSharePartyBean stays null until the list fragment
     * reports a bean through onGetPartyBean.
     */
    public static void launch(Activity activity, long partyId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SharePartyDetailAcivity.class).putExtra("partyId", partyId));
        }
    }

    public static void launch(Activity activity, long partyId, PartyBean partyBean) {
        if (activity != null) {
            // Return to an already open detail page of the same party instead of opening a new one
            List<Activity> activities = ActivitiesHelper.getInstance().getTargetActivity(SharePartyDetailAcivity.class);
            if (activities != null) {
                // Each match is cast back to this class; the first one whose id equals partyId is
                // handed to closeToTarget, and the method returns without starting a new page.
                for (Activity targetActivity : activities) {
                    SharePartyDetailAcivity sharePartyDetailAcivity = (SharePartyDetailAcivity) targetActivity;
                    if (sharePartyDetailAcivity.getPartyId() == partyId) {
                        ActivitiesHelper.getInstance().closeToTarget(targetActivity);
                        return;
                    }
                }
            }
            activity.startActivity(new Intent(activity, SharePartyDetailAcivity.class).putExtra("partyId", partyId).putExtra("party", partyBean));
        }
    }

    public long getPartyId() {
        return mPartyId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bean extra is optional, but the id is required and defaults to -1, so a missing id
        // fails the check below and finishes the page.
        mSharePartyBean = (PartyBean) getIntent().getSerializableExtra("party");
        mPartyId = getIntent().getLongExtra("partyId", -1);
        if (mPartyId <= 0) {
            finish();
            return;
        }

        registerModule(ThirdShareModule.class);

        setContentView(R.layout.activity_share_party_detail);

        initTitleBar();

        // Seeds the right button from the passed bean, or shows the unsubscribed state until the
        // fragment reports real data.
        if (mSharePartyBean != null) {
            refreshRightTitle(mSharePartyBean.isSubscribe());
        } else {
            refreshRightTitle(false);
        }

        // The first-open flag is keyed by account uuid plus "party_add_share", so each account
        // sees the tip once; dismissing it clears both the keyed flag and the bare key.
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "party_add_share")) {
            final View newUserTip = findViewById(R.id.tip_layout_add_share);
            newUserTip.setVisibility(View.VISIBLE);
            newUserTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ClientUtils.setFirstOpenApp(getContext(), "party_add_share", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "party_add_share", false);
                    newUserTip.setVisibility(View.GONE);
                }
            });
        }

        mAddShareView = (ImageView) findViewById(R.id.add_share);
        mAddShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InterceptUtils.interceptAvatar()) {
                    return;
                }
                // With no bean the level limit is unknown and the menu opens anyway; otherwise the
                // account level must be at least levelLimit, e.g. a limit of 3 and level 2 shows a
                // toast naming Lv3 instead of the menu.
                if (mSharePartyBean == null) {
                    showHover();
                } else {
                    int level = getLoginAccount().getLevel();
                    if (mSharePartyBean.levelLimit <= level) {
                        showHover();
                    } else {
                        ToastUtils.show(getContext(), "用户等级达到Lv" + mSharePartyBean.levelLimit + "才能发布哦");
                    }
                }
            }
        });

        // Registered last, after the early return, so a page closed for a bad id never registers
        // on the bus.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // After recreation the fragment manager may already hold the list in share_framelayout;
        // reusing it avoids adding a second copy, while the listener is attached in both cases
        // because it refers to this activity instance.
        mShareListFragment = (PartyShareListFragment) getSupportFragmentManager().findFragmentById(R.id.share_framelayout);
        boolean isNewFragment = mShareListFragment == null;
        if (isNewFragment) {
            mShareListFragment = PartyShareListFragment.newInstance(mPartyId, mSharePartyBean, true);
        }
        mShareListFragment.setOnPartyShareListFragmentListener(new PartyShareListFragment.OnPartyShareListFragmentListener() {
            @Override
            public void onGetPartyBean(PartyBean partyBean) {
                // A null report keeps the current bean; the button shows subscribed only when a
                // bean exists and isSubscribe() is true.
                if (partyBean != null) {
                    mSharePartyBean = partyBean;
                }
                refreshRightTitle(mSharePartyBean != null && mSharePartyBean.isSubscribe());
            }

            @Override
            public void onScrolling() {
                // Slides the add button 300 pixels down while scrolling and back to 0 at scroll
                // end; each call starts a new animator from the fixed start value.
                ObjectAnimator.ofFloat(mAddShareView, "translationY", 0, 300).start();
            }

            @Override
            public void onScrollEnd() {
                ObjectAnimator.ofFloat(mAddShareView, "translationY", 300, 0).start();
            }
        });
        if (isNewFragment) {
            // commitAllowingStateLoss lets the add go through even after state was saved, at the
            // cost of that transaction not being kept in the saved state.
            getSupportFragmentManager().beginTransaction().add(R.id.share_framelayout, mShareListFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopAllPlayVideo();
    }

    private void stopAllPlayVideo() {
        // Posts SinglePlayEvent(0) on the common bus; this is the signal the page sends on pause
        // to stop video playback.
        EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(0));
    }

    @Override
    public void finish() {
        super.finish();

        // Unregistering here as well as in onDestroy stops event delivery as soon as the page
        // starts finishing.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("活动详情");
        // Tapping the title scrolls the share list back to the top, if the fragment exists yet.
        mTitleBar.setTitleViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareListFragment != null) {
                    mShareListFragment.gotoListTop();
                }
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
     * Each call replaces both the label and the click listener, so the button always does the
     * opposite of what it shows. A tap only calls PartyController; the label itself changes when
     * the resulting SubscribeEvent or UnSubscribeEvent arrives.
     */
    private void refreshRightTitle(boolean isSubscribe) {
        if (isSubscribe) {
            mTitleBar.setRightView("已订阅");
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mSharePartyBean != null) {
                        PartyController.getInstance().cancelSubscribe(getLoginAccount(), mSharePartyBean, null);
                        // Statistics type 2 marks a cancel, and type 1 below marks a subscribe.
                        addStaticEvent(2);
                    }
                }
            });
        } else {
            mTitleBar.setRightView("订阅");
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mSharePartyBean != null) {
                        PartyController.getInstance().subscribe(getLoginAccount(), mSharePartyBean, null);
                        addStaticEvent(1);
                    }
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open hover menu, then lets the fragment consume the key, and only
        // then falls back to the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBlurLayout != null && mBlurLayout.getHoverStatus() == BlurLayout.HOVER_STATUS.APPEARED) {
                mBlurLayout.dismissHover();
                return true;
            }
            if (mShareListFragment != null && mShareListFragment.onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by all four hover buttons. Every tap closes the menu, and the close icon matches no
     * branch, so it only dismisses. The actions need a bean because its title is passed to the
     * picker module.
     */
    private View.OnClickListener mHoverItemClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            mBlurLayout.dismissHover();
            if (mSharePartyBean == null) {
                return;
            }
            if (v.getId() == R.id.camera_icon) {
                getPickerModule().launchCameraToShareForResult(true, mPartyId, mSharePartyBean.title);
            } else if (v.getId() == R.id.video_icon) {
                getPickerModule().launchRecorderToShare(true, mPartyId, mSharePartyBean.title);
            } else if (v.getId() == R.id.album_icon) {
                getPickerModule().launchPickerToShareForResult(true, mPartyId, mSharePartyBean.title);
            }
        }
    };

    /**
     * The hover is built lazily on first use, so mBlurLayout stays null until then, which is why
     * onKeyDown checks it for null.
     */
    public void showHover() {
        if (mBlurLayout == null) {
            initHover();
        }
        mBlurLayout.showHover();
    }

    private void initHover() {
        mBlurLayout = (BlurLayout) findViewById(R.id.blur_layout);
        View hover = LayoutInflater.from(this).inflate(R.layout.share_main_hover, null);
        // In full screen the statusbar_flag view is shown; otherwise it is set to GONE and takes
        // no space.
        if (Helper.isFullScreen()) {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.VISIBLE);
        } else {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.GONE);
        }
        ImageView photoImageButton = (ImageView) hover.findViewById(R.id.camera_icon);
        ImageView videoImageButton = (ImageView) hover.findViewById(R.id.video_icon);
        ImageView helpImageButton = (ImageView) hover.findViewById(R.id.album_icon);
        ImageView closeImageButton = (ImageView) hover.findViewById(R.id.close_icon);

        // Returning true makes the blur layout consume every touch event it receives.
        mBlurLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mBlurLayout.setHoverView(hover);
        // Flip animations for the three action icons are added only when getDeviceLevel returns
        // more than 1; the close icon always gets its rotate animations.
        if (DeviceYearUtils.getDeviceLevel(getContext()) > 1) {
            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.camera_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.camera_icon);

            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.video_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.video_icon);

            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.album_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.album_icon);
        }

        mBlurLayout.addChildAppearAnimatorWithRotate(hover, R.id.close_icon);
        mBlurLayout.addChildDisappearAnimatorWithRotate(hover, R.id.close_icon);

        photoImageButton.setOnClickListener(mHoverItemClickListener);
        videoImageButton.setOnClickListener(mHoverItemClickListener);
        helpImageButton.setOnClickListener(mHoverItemClickListener);
        closeImageButton.setOnClickListener(mHoverItemClickListener);
    }

    /**
     * Acts only when a bean is held and the event's party id matches. It also updates isSubscribe
     * on the local bean, so later reads agree with the button.
     */
    public void onEventMainThread(SubscribeEvent event) {
        if (mSharePartyBean != null && mPartyId == event.partyBean.id) {
            mSharePartyBean.isSubscribe = 1;
            refreshRightTitle(true);
        }
    }

    /**
     * Mirror of the subscribe handler: it sets isSubscribe to 0 and shows the unsubscribed button.
     */
    public void onEventMainThread(UnSubscribeEvent event) {
        if (mSharePartyBean != null && mPartyId == event.partyBean.id) {
            mSharePartyBean.isSubscribe = 0;
            refreshRightTitle(false);
        }
    }

    /**
     * Puts the type in a params map under "type" and sends it as common statistics event 12035.
     */
    private void addStaticEvent(int type) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12035, params));
    }
}
