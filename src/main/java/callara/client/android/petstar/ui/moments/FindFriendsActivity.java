/*
 * Shows a swipeable stack of cards, each one a recommended user's share, and turns each discarded
 * card into an ignore or like call through ShareController. Pages come from
 * ShareController.getRecommendUsers and are appended to mRecommendUserBeans, the same list that
 * backs CardStackAdapter, so new data appears after notifyDataSetChanged. When fewer than five
 * cards remain, discarding a card prefetches the next page. A changed result from the filter
 * screen resets the list, the adapter and the stack, then reloads from page 1. The event bus is
 * registered in onPostCreate and unregistered in onRelease, and its events keep the cached users'
 * follow state, note and nickname current.
 */
package callara.client.android.petstar.ui.moments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wenchao.cardstack.CardStack;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.RecommendUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetRecommendUserBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.MomentStatisticEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 找萌友主类
 */

public class FindFriendsActivity extends PetstarActivity implements View.OnClickListener {
    /**
     * Passed to FindFriendsFilterActivity.launch and matched in onActivityResult to recognise the
     * filter screen's result.
     */
    public static final int REQUEST_CODE_FILTER_FRIEND = 10001;
    private TitleBar mTitleBar;
    private CardStack mCardStack;
    private CardStackAdapter mCardAdapter;

    private ImageView btnUnlike;
    private ImageView btnLike;
    private ImageView btnChat;
    private TextView tvFindTip;
    private LoadingView loadingView;
    private Controller mController;
    /**
     * Page number sent with the next request; initData resets it to 1, and onNext increments it
     * only when a page comes back non-empty.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 10;
    /**
     * True from a request's onStart until its onNext or onError; discarded reads it so it does not
     * start a second load, and to decide whether to show the loading view once the last card is
     * gone.
     */
    private boolean isLoading = false;

    /**
     * Height-to-width threshold: a 1280x800 screen gives 1.6, which is below it, so initRatio sets
     * mAspectRatio to 1.1; a 1920x1080 screen gives about 1.7778, which is not below it, so the
     * ratio stays 1.0.
     */
    private static final float RIGHT_RATION = 1.777f;
    /**
     * Backing list handed to the adapter's constructor, so adding to or clearing it changes the
     * cards directly; onRelease sets it to null, which is why the event handlers check it for
     * null.
     */
    private List<RecommendUserBean> mRecommendUserBeans = new ArrayList<>();
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Aspect ratio applied to the share image views: 1.0 unless initRatio finds a shorter screen.
     */
    private float mAspectRatio = 1.0f;

    //接口参数
    private long mLat = 0;
    /**
     * Filter values for latitude, longitude, city, user gender, pet gender, breed and race. Each
     * request sends them, they are all zero until onActivityResult receives a changed filter, and
     * zero is also what the filter values fall back to when the result lacks a location or a
     * breed.
     */
    private long mLng = 0;
    private long mCityId = 0;
    private int mGender = 0;
    private int mPetGender = 0;
    private long mBreedId = 0;
    private long mRaceId = 0;

    /**
     * Set after the first filter change; combined with page 1, it makes an empty result show the
     * no-match message instead of the general one.
     */
    private boolean isFilter = false;

    /**
     * Last location and breed returned by the filter screen; they are handed back to
     * FindFriendsFilterActivity.launch so the screen opens with the previous choice.
     */
    private ClientLocation mCurrentLocation;
    private PetBreedBean mPetBreedBean;


    //动画
    private AnimatorSet likeAnimatorSet;
    /**
     * Both animator sets are built lazily on the first button press and then reused.
     */
    private AnimatorSet ignoreAnimatorSet;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, FindFriendsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_frinds);
        // Must run before initView, which reads mAspectRatio when sizing the image view.
        initRatio();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registration must come before initData so that attention and note events arriving during
        // the first load are received.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initData();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
    }

    /**
     * 初始化屏幕适配比列
     */
    private void initRatio() {
        mScreenWidth = ScreenUtils.getScreenWidth(this);
        mScreenHeight = ScreenUtils.getScreenHeight(this);
        // The float cast avoids integer division; with plain ints 1280/800 would give 1 and lose
        // the fraction.
        if (((float) mScreenHeight / mScreenWidth) < RIGHT_RATION) {
            mAspectRatio = 1.1f;
        }
    }

    private void initView() {
        initTitleBar();
        btnUnlike = (ImageView) findViewById(R.id.btn_left_swipe);
        btnLike = (ImageView) findViewById(R.id.btn_right_swipe);
        btnChat = (ImageView) findViewById(R.id.tv_chat);
        tvFindTip = (TextView) findViewById(R.id.tv_friend_desc);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        btnUnlike.setOnClickListener(this);
        btnLike.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        mCardStack = (CardStack) findViewById(R.id.card_stack);
        mCardStack.setContentResource(R.layout.item_find_friend);
        mCardStack.setStackMargin(20);
        // Built on mRecommendUserBeans itself, so loadData's addAll followed by
        // notifyDataSetChanged is enough to add cards.
        mCardAdapter = new CardStackAdapter(this, R.layout.item_find_friend, R.id.tv_name, mRecommendUserBeans);
        mCardStack.setAdapter(mCardAdapter);
        mCardStack.setListener(new CardStack.CardEventListener() {
            @Override
            public boolean swipeEnd(int section, float distance) {
                // The hint overlay on the top card is hidden on every release. The return value
                // goes back to CardStack and is false only when the drag ends in section 4, a
                // section that swipeContinue handles in its default branch.
                mCardStack.getTopView().findViewById(R.id.img_tip).setVisibility(View.GONE);
                return section != 4;
            }

            @Override
            public boolean swipeStart(int section, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean swipeContinue(int section, float distanceX, float distanceY) {
                ImageView imgView = (ImageView) mCardStack.getTopView().findViewById(R.id.img_tip);
                // Sections 0 and 2 show the unlike hint and enlarge the unlike button; sections 1
                // and 3 show the like hint and enlarge the like button. The hint's alpha follows
                // getImageAlpha and the button's scale follows getImageScale, both from distanceX;
                // any other section hides the hint and restores both buttons.
                switch (section) {
                    case 0:
                    case 2:
                        imgView.setImageResource(R.drawable.ic_unlike_slide);
                        imgView.setVisibility(View.VISIBLE);
                        imgView.setAlpha(getImageAlpha(distanceX));
                        slideBtnChange(distanceX, btnUnlike, btnLike);
                        break;
                    case 1:
                    case 3:
                        imgView.setImageResource(R.drawable.ic_like_slide);
                        imgView.setAlpha(getImageAlpha(distanceX));
                        imgView.setVisibility(View.VISIBLE);
                        slideBtnChange(distanceX, btnLike, btnUnlike);
                        break;
                    default:
                        imgView.setVisibility(View.GONE);
                        recoveredImageStatus();
                }

                return true;
            }

            @Override
            public void discarded(int mIndex, int direction, boolean isSwipe) {
                try {
                    if (isSwipe) {
                        recoveredImageStatus();
                    }

                    switch (direction) {
                        case 0:
                        case 2:
                            final RecommendUserBean recommendUserBean = mCardAdapter.getItem(mIndex - 1);
                            if (recommendUserBean != null && recommendUserBean.share != null) {
                                ShareController.getInstance().ignore(getLoginAccount(), recommendUserBean.share.id, null);
                            }
                            // Statistics are sent here only for swipes, because the button path in
                            // onClick sends the same codes itself before calling discardTop.
                            if (isSwipe) {
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12042));
                            }
                            break;
                        case 1:
                        case 3:
                            final RecommendUserBean bean = mCardAdapter.getItem(mIndex - 1);
                            ShareController.getInstance().likeShare(getLoginAccount(), bean.share, null);
                            if (isSwipe) {
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12041));
                            }
                            break;
                        default:
                            break;
                    }
                    int count = mCardAdapter.getCount();
                    // Prefetch: with 10 cards loaded, discarding at mIndex 6 gives 11 > 10, so the
                    // next page is requested unless one is already in flight. The isLoading check
                    // matters because loadData cancels any running request.
                    if (mIndex + 5 > count) {
                        if (!isLoading) {
                            loadData();
                        }
                    }
                    // mIndex equal to count means every card has been used up; if a page is still
                    // loading, the loading view covers the empty stack until onNext hides it.
                    if (mIndex == count) {
                        if (isLoading) {
                            loadingView.setLoading(true);
                            loadingView.setLoading("\u6b63\u5728\u8f7d\u5165\u4e2d,\u8bf7\u7a0d\u5019...");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //获取卡片点击事件，点击后进入详情页
            @Override
            public boolean topCardTapped() {
                try {
                    // getCurrIndex indexes straight into the backing list. An index past its end
                    // or a null share throws, the exception is printed and nothing opens.
                    int index = mCardStack.getCurrIndex();
                    ShareBean shareBean = mRecommendUserBeans.get(index).share;
                    ShareDetailActivity.launch(FindFriendsActivity.this, shareBean.id, shareBean);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12044));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // The activity layout's own image view gets the same aspect ratio as the card images.
        SimpleDraweeView image = (SimpleDraweeView) findViewById(R.id.image);
        image.setAspectRatio(mAspectRatio);

    }

    private void initData() {
        // Starting again from page 1 is needed after a filter change, because the earlier pages
        // were fetched with other parameters.
        mPageNextNo = 1;
        loadData();
    }

    /**
     * 恢复左右滑动图片滑动前的状态
     */
    private void recoveredImageStatus() {
        // Clears the selected state and restores a scale of 1 on both bottom buttons; it runs when
        // a card is swiped away or a drag returns to a neutral section.
        btnLike.setSelected(false);
        btnLike.setScaleX(1.0f);
        btnLike.setScaleY(1.0f);
        btnUnlike.setSelected(false);
        btnUnlike.setScaleY(1.0f);
        btnUnlike.setScaleX(1.0f);
    }

    /**
     * 用户在左右滑动时，底部的点赞与忽略图片放大动画
     */
    private void slideBtnChange(float distance, ImageView selImage, ImageView unSelImage) {
        // Only one button is highlighted at a time: the one matching the drag direction grows with
        // distance while the other is reset.
        selImage.setSelected(true);
        selImage.setScaleX(getImageScale(distance));
        selImage.setScaleY(getImageScale(distance));
        unSelImage.setSelected(false);
        unSelImage.setScaleX(1.0f);
        unSelImage.setScaleY(1.0f);
    }

    /**
     * 底部点赞按钮点击后放大动画
     */
    private void startLikeAnim() {
        if (likeAnimatorSet == null) {
            likeAnimatorSet = MomentsUtil.showTwinkleAnim(btnLike);
        }
        // Cancelling first restarts the animation from the beginning when the button is pressed
        // again before it has finished.
        likeAnimatorSet.cancel();
        likeAnimatorSet.start();
    }

    /**
     * 底部忽略按钮放大动画
     */
    private void startIgnoreAnim() {
        if (ignoreAnimatorSet == null) {
            ignoreAnimatorSet = MomentsUtil.showTwinkleAnim(btnUnlike);
        }
        ignoreAnimatorSet.cancel();
        ignoreAnimatorSet.start();
    }

    /**
     * 获取卡片滑动时忽略 点赞图标的alpha值
     */
    private int getImageAlpha(float distance) {
        // Alpha reaches full opacity at half the screen width: on a 1080 px screen a 270 px drag
        // gives 255*270*2/1080 = 127, and 540 px or more gives 255. A zero width leaves alpha at
        // 255.
        int alpha = 255;
        if (mScreenWidth != 0) {
            alpha = (int) (255 * distance * 2 / mScreenWidth);
            alpha = Math.min(255, alpha);
        }
        return alpha;
    }

    /**
     * 在卡片滑动时，计算图片缩放比例
     */
    private float getImageScale(float distance) {
        // Grows by up to 10 percent, reaching the cap at half the screen width: on a 1080 px
        // screen a 270 px drag gives 0.1*(540/1080) = 0.05, so 1.05, and 540 px or more gives 1.1.
        // A zero width returns 1.
        float scale = 1;
        if (mScreenWidth != 0) {
            scale = +0.1f * (2 * distance / mScreenWidth);
            if (scale > 0.1) {
                scale = 0.1f;
            }
            scale = 1 + scale;
        }
        return scale;
    }

    /// Event Bus Start
    public void onEventMainThread(AttentionEvent event) {
        // Follow and unfollow events both go through updateAttention, so cached cards show the new
        // state the next time they are drawn.
        updateAttention(event.user.uid, true);
    }

    public void onEventMainThread(UnAttentionEvent event) {
        updateAttention(event.user.uid, false);
    }

    /**
     * 用户关注个状态改变
     *
     * @param uid         用户id
     */
    private void updateAttention(long uid, boolean isAttention) {
        // Every entry for the uid is updated, including duplicates across pages. No adapter
        // refresh is made here, so cards already drawn keep their old views until they are
        // redrawn.
        if (mRecommendUserBeans == null || mRecommendUserBeans.isEmpty()) {
            return;
        }
        for (int i = 0; i < mRecommendUserBeans.size(); i++) {
            if (mRecommendUserBeans.get(i).user != null && mRecommendUserBeans.get(i).user.uid == uid) {
                mRecommendUserBeans.get(i).user.setAttention(isAttention);
            }
        }
    }

    /**
     * 用户备注改变事件
     */
    public void onEventMainThread(UserNoteEvent event) {
        // Copies the edited note and nickname into every matching cached user, then refreshes the
        // adapter so the names on visible cards redraw.
        if (isDestroyedActivity()) {
            return;
        }
        if (mRecommendUserBeans == null || mRecommendUserBeans.isEmpty()) {
            return;
        }
        for (int i = 0; i < mRecommendUserBeans.size(); i++) {
            if (mRecommendUserBeans.get(i).user != null && mRecommendUserBeans.get(i).user.uid == event.user.uid) {
                mRecommendUserBeans.get(i).user.note = event.user.note;
                mRecommendUserBeans.get(i).user.nickName = event.user.nickName;
            }
        }
        if (mCardAdapter != null ){
            mCardAdapter.notifyDataSetChanged();
        }

    }

    /// Event Bus End

    /**
     * 加载卡片数据
     */
    private void loadData() {
        // Only one request runs at a time: a new load cancels the previous one. Each call reads
        // the current page number and filter fields when it starts.
        if (mController != null) {
            mController.cancelController();
        }
        mController = ShareController.getInstance().getRecommendUsers(getLoginAccount(),
                mPageNextNo, mPageSize, mLat, mLng, mCityId, mGender, mPetGender, mBreedId, mRaceId, new Listener<GetRecommendUserBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        isLoading = true;
                        // The loading view is shown only when the stack's current index has
                        // reached the card count, meaning no cards are left; otherwise the user
                        // keeps swiping while the page loads.
                        if (mCardAdapter != null && mCardAdapter.getCount() == mCardStack.getCurrIndex()) {
                            loadingView.setLoading(true);
                            loadingView.setLoading("\u6b63\u5728\u8f7d\u5165\u4e2d,\u8bf7\u7a0d\u5019...");
                        }
                    }

                    @Override
                    public void onNext(Controller controller, GetRecommendUserBean result, Object... otherResults) {
                        super.onNext(controller, result, otherResults);
                        loadingView.setLoading(false);
                        // An empty page leaves mPageNextNo unchanged. A no-data message is shown
                        // only when the user has already reached the end of the stack; the first
                        // message is used only for page 1 of a filtered search, and the second in
                        // every other case.
                        if (result.recommends == null || result.recommends.isEmpty()) {
                            if (mCardAdapter != null && mCardAdapter.getCount() == mCardStack.getCurrIndex()) {
                                //已处理到最后一张卡片且没有更多数据时，显示无数据提示
                                if (mPageNextNo == 1 && isFilter) {
                                    loadingView.setNoDataDrawable(R.drawable.no_data_icon);
                                    loadingView.setNoDataVisible("\u5f88\u62b1\u6b49\uff0c\u6682\u65e0\u7b26\u5408\u6761\u4ef6\u7684\u5ba0\u53cb");
                                } else {
                                    loadingView.setNoDataDrawable(R.drawable.no_data_find_friends);
                                    loadingView.setNoDataVisible("\u671f\u5f85\u4e0b\u6b21\u4e3a\u60a8\u627e\u5230\u66f4\u591a\u5ba0\u53cb");
                                }
                                if (mRecommendUserBeans != null) {
                                    mRecommendUserBeans.clear();
                                }
                            }
                        } else {
                            // Only a non-empty page advances the page number, so a later call asks
                            // for the next page.
                            mPageNextNo++;
                            mRecommendUserBeans.addAll(result.recommends);
                            mCardAdapter.notifyDataSetChanged();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        // isLoading is cleared first so that a later discard can start a new load.
                        // The failure view appears only when no cards are left, and tapping it
                        // calls loadData again with the same page number.
                        isLoading = false;
                        if (mCardAdapter != null && mCardAdapter.getCount() == mCardStack.getCurrIndex()) {
                            //如果已经处理到最后一个卡片，再获取数据依然未网络错误，则修改并加载失败提示信息
                            loadingView.setLoadFailVisible(error.getDetail());
                            loadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    loadData();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every extra defaults to 0, and a missing location or breed leaves its filter values at
        // 0. The last location and breed are stored even when nothing else changes, so the next
        // filter launch shows them.
        if (data != null && requestCode == REQUEST_CODE_FILTER_FRIEND && resultCode == RESULT_OK) {
            int selPet = data.getIntExtra("gender_type", 0);
            int selFriend = data.getIntExtra("user_gender_type", 0);
            mCurrentLocation = (ClientLocation) data.getSerializableExtra("locationClient");
            mPetBreedBean = (PetBreedBean) data.getSerializableExtra("petBreed");
            int reqCityId = 0;
            long reqBreedId = 0;
            int reqRaceId = 0;
            long lat = 0;
            long lng = 0;
            if (mCurrentLocation != null) {
                reqCityId = mCurrentLocation.cityId;
                lat = mCurrentLocation.getLat();
                lng = mCurrentLocation.getLng();
            }

            if (mPetBreedBean != null) {
                reqBreedId = mPetBreedBean.id;
                reqRaceId = mPetBreedBean.raceId;
            }

            //判断当前的获取参数有无变化，如有变化重新请求数据
            if (mBreedId != reqBreedId
                    || mRaceId != reqRaceId
                    || mCityId != reqCityId
                    || mPetGender != selPet
                    || mGender != selFriend
                    || mLat != lat
                    || mLng != lng) {

                // Only a changed filter resets anything: the list, the adapter and the stack go
                // back to the first card, page 1 is reloaded, isFilter is set and a statistic is
                // sent. A result with identical values leaves the current cards alone.
                mBreedId = reqBreedId;
                mRaceId = reqRaceId;
                mCityId = reqCityId;
                mPetGender = selPet;
                mGender = selFriend;
                mLat = lat;
                mLng = lng;
                mRecommendUserBeans.clear();
                mCardAdapter.clear();
                mCardStack.reset(true);
                initData();
                tvFindTip.setText("\u5df2\u7ecf\u627e\u5230\u4f60\u5fc3\u4eea\u7684\u5ba0\u53cb\u5566");
                isFilter = true;

                MomentStatisticEvent.sendFindFriendsStatisticEvent(reqCityId, selPet, selFriend, reqBreedId, reqRaceId);
            }

        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The left view finishes the activity; the right view opens the filter screen with the
        // current gender choices, location and breed, to be read back in onActivityResult.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("\u627e\u5ba0\u53cb");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                FindFriendsActivity.this.finish();
            }
        });
        mTitleBar.setRightView("\u7b5b\u9009");
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindFriendsFilterActivity.launch(FindFriendsActivity.this, REQUEST_CODE_FILTER_FRIEND, mPetGender, mGender, mCurrentLocation, mPetBreedBean);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12046));
            }
        });
    }

    /**
     * 实现底部点赞、忽略与聊天按钮功能
     */
    @Override
    public void onClick(View v) {
        // The like and unlike buttons do nothing while a discard animation is still running, which
        // keeps rapid taps from discarding several cards. Chat opens a conversation with the
        // current top card's user only if that index is inside the list.
        try {
            if (v.getId() == R.id.btn_left_swipe) {
                if (mCardStack.isDiscardTopAnimFinish()) {
                    startIgnoreAnim();
                    mCardStack.discardTop(0, false);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12042));
                }
            } else if (v.getId() == R.id.btn_right_swipe) {
                if (mCardStack.isDiscardTopAnimFinish()) {
                    startLikeAnim();
                    mCardStack.discardTop(1, false);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12041));
                }
            } else if (v.getId() == R.id.tv_chat) {
                int index = mCardStack.getCurrIndex();
                if (index < mRecommendUserBeans.size()) {
                    RecommendUserBean recommendUserBean = mRecommendUserBeans.get(index);
                    UserMessageActivity.launch(FindFriendsActivity.this, recommendUserBean.user);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12043));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRelease() {
        // Cancels the running request, stops event delivery, then clears and drops the list. After
        // this the event handlers return early at their null checks.
        super.onRelease();
        if (mController != null) {
            mController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mRecommendUserBeans != null) {
            mRecommendUserBeans.clear();
            mRecommendUserBeans = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 卡片类
     */
    private class CardStackAdapter extends ArrayAdapter<RecommendUserBean> {

        private int mResourceId;

        public CardStackAdapter(Context context, int resource) {
            super(context, resource);
            mResourceId = resource;
        }

        public CardStackAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            mResourceId = resource;
        }

        /**
         * The constructor the activity uses; the passed list becomes the adapter's backing data.
         */
        public CardStackAdapter(Context context, int resource, int textViewResourceId, List<RecommendUserBean> objects) {
            super(context, resource, textViewResourceId, objects);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A reused view whose tag holds no holder gets a new holder built from it, so every
            // view that is bound carries a holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(FindFriendsActivity.this).inflate(R.layout.item_find_friend, null);
                holder = getViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = getViewHolder(convertView);
                }
            }
            RecommendUserBean recommendUserBean = getItem(position);
            final UserBean userBean = recommendUserBean.user;
            ShareBean shareBean = recommendUserBean.share;
            // Tapping the user area opens that user's space page when the card has a user; a new
            // listener is set on each bind, so it always refers to the card being shown.
            holder.layoutUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userBean != null) {
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12045));
                        UserSpaceActivity.launch(FindFriendsActivity.this, userBean.uid, userBean);
                    }
                }
            });
            // Image shares load url and hide the video flag; video shares load attachment and show
            // it. Any other type leaves url empty, and loadImage then clears the image.
            if (shareBean != null) {
                String url = "";
                if (shareBean.type == ShareBean.TYPE_IMAGE) {
                    url = shareBean.url;
                    holder.icVideoFlag.setVisibility(View.GONE);
                } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                    url = shareBean.attachment;
                    holder.icVideoFlag.setVisibility(View.VISIBLE);
                }
                loadImage(url, holder.contentShare, mAspectRatio);
                if (holder.contentShare.getDrawable() != null) {
                    LogUtils.e("set filter bitmap ");
                    holder.contentShare.getDrawable().setFilterBitmap(true);
                }
            }
            if (userBean != null) {
                // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds
                // are set to its minimum size first.
                int iconId = userBean.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl;
                Drawable drawable = getResources().getDrawable(iconId);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                }
                holder.tvName.setCompoundDrawables(null, null, drawable, null);
                holder.draweeViewHeadIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userBean.icon)), userBean.isAuthFlag(), userBean.isAuthFlagSpecial());
                holder.tvName.setText(userBean.nickName);
            }
            String source = recommendUserBean.source;
            // getSourceInfo returns either null or two strings. The first string fills tvComm,
            // which is hidden when it is blank; the second fills tvCommInfo, colored by
            // sourceColor.
            String[] mStrings = getSourceInfo(source);
            if (mStrings != null && mStrings.length > 0) {
                if (mStrings.length < 2) {
                    holder.tvComm.setText(mStrings[0]);
                } else {
                    if (StringUtils.isEmptyOrBlank(mStrings[0])) {
                        holder.tvComm.setVisibility(View.GONE);
                    } else {
                        holder.tvComm.setVisibility(View.VISIBLE);
                    }
                    holder.tvComm.setText(mStrings[0]);
                    holder.tvCommInfo.setText(mStrings[1]);
                    holder.tvCommInfo.setTextColor(MomentsUtil.parseBreedColor(recommendUserBean.sourceColor, getApplicationContext()));
                }
            }
            return convertView;
        }

        /**
         * source中会返回后台所有信息，此处处理将其取出,分两部分显示
         */
        private String[] getSourceInfo(String source) {
            // Splits the source at the first '{' and the first '}': "abc {xyz}" becomes ["abc",
            // "xyz"]. Text without both braces keeps the whole source as the first string and null
            // as the second. For "a}b{c" the substring call throws, and the catch falls back to
            // the same result as text without braces.
            String[] strings = null;
            if (StringUtils.isEmpty(source)) {
                return null;
            }
            strings = new String[2];
            try {
                int firstIndex = source.indexOf('{');
                int lastIndex = source.indexOf('}');
                if (firstIndex >= 0 && lastIndex >= 0) {
                    strings[0] = source.substring(0, firstIndex).trim();
                    strings[1] = source.substring(firstIndex + 1, lastIndex);
                } else {
                    strings[0] = source;
                    strings[1] = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strings[0] = source;
                strings[1] = null;
            }
            return strings;
        }

        @NonNull
        private ViewHolder getViewHolder(View convertView) {
            // The holder is stored as the view's tag so that later binds of a reused view skip the
            // findViewById lookups.
            ViewHolder holder = new ViewHolder();
            holder.contentShare = (SimpleDraweeView) convertView.findViewById(R.id.image);
            holder.draweeViewHeadIcon = (UserAvatarView) convertView.findViewById(R.id.view_user_head);
            holder.tvName = (PetstarTextView) convertView.findViewById(R.id.tv_name);
            holder.tvComm = (TextView) convertView.findViewById(R.id.tv_common);
            holder.tvCommInfo = (TextView) convertView.findViewById(R.id.tv_common_info);
            holder.icVideoFlag = (ImageView) convertView.findViewById(R.id.ic_video);
            holder.layoutUser = (RelativeLayout) convertView.findViewById(R.id.layout_user);
            convertView.setTag(holder);
            return holder;
        }

        /**
         * 加载图片
         */
        private void loadImage(String url, SimpleDraweeView mSimpleDraweeView, float aspectAatio) {
            // An empty url clears the view. Otherwise the original url is requested as the
            // low-resolution image and a URL rewritten by ImageDisplayer.useWebpShareImage, for
            // urls starting with "http", as the main one. Passing the old controller lets Fresco
            // reuse it when the view is rebound.
            if (StringUtils.isEmpty(url)) {
                mSimpleDraweeView.setImageURI(null);
            } else {
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                ImageRequest imageRequest1 = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(url)).build();
                String newUrl = url;
                if (url.indexOf("http") == 0) {
                    newUrl = ImageDisplayer.useWebpShareImage(getContext(), url);
                }
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(newUrl)).build();
                builder.setLowResImageRequest(imageRequest1);
                builder.setImageRequest(imageRequest);
                if (aspectAatio != 0) {
                    mSimpleDraweeView.setAspectRatio(aspectAatio);
                }
                builder.setOldController(mSimpleDraweeView.getController());
                mSimpleDraweeView.setController(builder.build());
            }
        }

        /**
         * Caches the card's child views; it is filled once in getViewHolder and read on every
         * bind.
         */
        class ViewHolder {
            public SimpleDraweeView contentShare;
            public UserAvatarView draweeViewHeadIcon;
            public PetstarTextView tvName;
            public TextView tvComm;
            public TextView tvCommInfo;
            public ImageView icVideoFlag;
            public RelativeLayout layoutUser;
        }

    }
}
