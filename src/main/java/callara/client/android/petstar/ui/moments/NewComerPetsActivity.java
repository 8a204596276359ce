/*
 * Shows a two-column grid of newcomer pet shares, loaded page by page through a PageDataLoader
 * that calls ShareController and reports back to mDataRespListener. mNewComerPetBeanList is the
 * activity's working list: the listener fills it, and it is copied into NearPetAdapter on cache
 * completion, on load completion and at setup. The like and unlike event handlers change the
 * shared beans in that list and refresh single rows. View holders keep their row's beans as view
 * tags, so clicks can open user, pet or share-detail screens or send a like or unlike. The loader
 * must be built in initDataLoad before it is wired up, and the event bus registration in
 * onPostCreate is undone in onRelease.
 */
package callara.client.android.petstar.ui.moments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.NewComerBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.http.bean.GetNewComerPetsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.petstar.ui.share.ISharePushMore;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.headerrecyclerview.HeaderSpanSizeLookup;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.GridItemDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 新宠露脸
 */
public class NewComerPetsActivity extends PetstarActivity implements IShareLoadMore {

    private RecyclerView mRecyclerView;

    private LayoutInflater mLayoutInflater;
    private NearPetAdapter mAdapter;

    private LoadMoreView mLoadMoreView;
    private PageDataLoader<GetNewComerPetsBean> mNewPetDataLoader;

    /**
     * Animations are held per activity, not per row, so starting a like or unlike animation on one
     * row cancels any heart animation still running on another row.
     */
    private AnimatorSet mLikeAnimatorSet = null;
    private AnimatorSet unLikeAnimatorSet = null;
    /**
     * Working list owned by the activity; the adapter holds its own copy and sees changes only
     * when setData is called again.
     */
    private final List<NewComerBean> mNewComerPetBeanList = new ArrayList<>();
    /**
     * The single request in flight; each page load cancels it before replacing it, and onRelease
     * cancels it as well.
     */
    private Controller mLastController;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewComerPetsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_comer_pet);
        initView();
    }

    /**
     * Order matters here: the adapter and layout manager must exist before the span lookup is
     * built, and initDataLoad must run before the loader setters, because it creates
     * mNewPetDataLoader.
     */
    private void initView() {
        mLayoutInflater = LayoutInflater.from(NewComerPetsActivity.this);
        initTitleBar();

        mLoadMoreView = new LoadMoreView(getActivity());
        // The footer view starts hidden; it is handed to the loader below.
        mLoadMoreView.setVisibility(View.GONE);
        LoadingView mLoadingView = findViewById(R.id.loadingView);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new GridItemDecoration(getResources().
                getDrawable(R.drawable.divider_bg), getResources().getDrawable(R.drawable.divider_vertical)));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // Removing the item animator lets notifyItemChanged from the like handlers rebind a row
        // without the default change animation.
        mRecyclerView.setItemAnimator(null);

        mAdapter = new NearPetAdapter();
        // The footer object only makes the adapter create a footer row, which
        // onCreateFooterViewHolder fills with mLoadMoreView.
        mAdapter.setFooter(new Object());
        mAdapter.setData(mNewComerPetBeanList);
        mRecyclerView.setAdapter(mAdapter);

        // The span lookup lets the grid size header and footer rows differently from the
        // two-column item cells.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);
        PullToRefreshView mPullToRefreshView = findViewById(R.id.pull_to_refresh);

        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads the first page without using the cache.
                initData(false);
            }
        });
        initDataLoad();
        mNewPetDataLoader.setPullToRefreshView(mPullToRefreshView);
        mNewPetDataLoader.setLoadMoreView(mLoadMoreView);
        mNewPetDataLoader.setLoadingView(mLoadingView);
        mNewPetDataLoader.setDelegateLoadListener(mDataRespListener);
    }

    /**
     * Both page callbacks cancel the previous controller first, so a refresh that starts during a
     * next-page load supersedes it. Only the first page may use the cache; next pages always pass
     * false. The last constructor argument is 5 on Wi-Fi and 2 otherwise.
     */
    private void initDataLoad() {
        mNewPetDataLoader = new PageDataLoader<GetNewComerPetsBean>(mRecyclerView,
                false, 20,
                NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetNewComerPetsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                mLastController = ShareController.getInstance().getNewComerPets(getLoginAccount(), pageNextNo, needCache, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetNewComerPetsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                mLastController = ShareController.getInstance().getNewComerPets(getLoginAccount(), pageNextNo, false, pageSize, listener);
            }
        };
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registration here is paired with unregister in onRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * The first load is made, with the cache allowed, only while the list is empty, so returning
     * to a filled screen does not reload.
     */
    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mNewComerPetBeanList.isEmpty()) {
            initData(true);
        }
    }

    /**
     * Finds the first row whose share id matches, sets isLike to 1, adds one to likeNum and puts
     * the current user's bean at the front of likes. The bean is shared with the adapter's copy,
     * so notifyItemChanged redraws it.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        Account account = getLoginAccount();
        for (int i = 0; i < mNewComerPetBeanList.size(); i++) {
            NewComerBean psb = mNewComerPetBeanList.get(i);
            if (psb.share.id == event.share.id) {
                psb.share.isLike = 1;
                psb.share.likeNum++;
                if (psb.share.likes == null) {
                    // likes may come back null from the server, so an empty list is created before
                    // the user is added.
                    psb.share.likes = new LinkedList<>();
                }
                psb.share.likes.addFirst(account.makeUserBean());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Mirrors the like handler: isLike becomes 2 and likeNum drops by one.
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        Account account = getLoginAccount();
        for (int i = 0; i < mNewComerPetBeanList.size(); i++) {
            NewComerBean psb = mNewComerPetBeanList.get(i);
            if (psb.share.id == event.share.id) {
                psb.share.isLike = 2;
                psb.share.likeNum--;
                if (psb.share.likes == null) {
                    psb.share.likes = new LinkedList<>();
                }
                // LinkedList.remove uses equals, so the user is removed only if UserBean equality
                // matches a freshly built bean.
                psb.share.likes.remove(account.makeUserBean());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Receives results from the loader. onNext gathers beans into the working list, and onComplete
     * pushes them to the adapter in one step.
     */
    private Listener<GetNewComerPetsBean> mDataRespListener = new Listener<GetNewComerPetsBean>() {
        @Override
        public void onCacheComplete(Controller controller, GetNewComerPetsBean result, Object... otherResults) {
            // Cached data is used only for a first-page load; it replaces the list. An empty cache
            // still clears the list, but the adapter keeps its old copy until onComplete.
            if (mNewPetDataLoader.isLoadFirst()) {
                mNewComerPetBeanList.clear();
                if (result.newPets != null && !result.newPets.isEmpty()) {
                    mNewComerPetBeanList.addAll(result.newPets);
                    mAdapter.setData(mNewComerPetBeanList);
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetNewComerPetsBean result, Object... otherResults) {
            // On a first-page load, network results replace everything; on a next-page load they
            // are appended.
            if (mNewPetDataLoader.isLoadFirst()) {
                mNewComerPetBeanList.clear();
            }
            if (result != null) {
                if (result.newPets != null && !result.newPets.isEmpty()) {
                    mNewComerPetBeanList.addAll(result.newPets);
                }

                // Paging continues while fewer beans are held than result.count and the last page
                // was not empty. For example, with count 45 and pages of 20, the sizes 20 and 40
                // keep it on, and 45 turns it off; an empty page turns it off whatever the count.
                if(mNewComerPetBeanList.size() < result.count && result.newPets != null
                        && !result.newPets.isEmpty()){
                    mNewPetDataLoader.setLoadMoreEnabled(true);
                } else {
                    mNewPetDataLoader.setLoadMoreEnabled(false);
                }
            }

            // If the top activity implements ISharePushMore, it is handed the share ids of the
            // page just loaded, so a share list opened from here can grow as more pages arrive.
            if (result != null && result.newPets != null && !result.newPets.isEmpty()) {
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if (activity != null && activity instanceof ISharePushMore) {
                    List<Long> shareIds = new ArrayList<>();
                    for (int i = 0, count = result.newPets.size(); i < count; i++) {
                        shareIds.add(result.newPets.get(i).share.id);
                    }
                    ((ISharePushMore) activity).pushMore(shareIds);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            super.onComplete(controller);
            // An empty list after loading shows the loader's fail view with a fixed message;
            // either way, the adapter then receives a fresh copy.
            if (mNewComerPetBeanList.isEmpty()) {
                mNewPetDataLoader.setLoadFail("暂时没有数据哦");
            }
            mAdapter.setData(mNewComerPetBeanList);
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // Errors replace the content only when there is nothing to show; otherwise the list
            // stays and the error is shown as a toast.
            if (mNewComerPetBeanList.isEmpty()) {
                mNewPetDataLoader.setLoadFail(error.getDetail());

            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }
    };

    private void initData(boolean needCache) {
        mNewPetDataLoader.loadFirstPageData(needCache);
    }

    /**
     * Both animation fields are cancelled before the unlike animation starts. The new animator is
     * stored before the cancel, so cancelling the like set does not touch it.
     */
    private void showUnLikeAnim(final View heartLeft, final View heartRight, final View like) {
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet = MomentsUtil.getUnLikeAnim(heartLeft, heartRight, like, null);

        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet.start();
    }

    /**
     * Cancels both running animations so that only the new like animation plays.
     */
    private void showLikeAnim(final View heart, final View like) {
        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        mLikeAnimatorSet = MomentsUtil.getLikeAnim(heart, like, null, NewComerPetsActivity.this);
        mLikeAnimatorSet.start();
    }

    /**
     * Cancels the pending request and stops event delivery before clearing the list, so no late
     * result or event refills it.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        mNewComerPetBeanList.clear();
    }

    /**
     * A next page is requested once the bound position passes half the adapter's item count, and
     * only if no load is running and paging is on. With 41 items, integer division gives 20, so
     * position 21 or later triggers it.
     */
    @Override
    public void loadMore(int position) {
        if (position > mAdapter.getItemCount() / 2 && !mNewPetDataLoader.isLoading() && mNewPetDataLoader.isLoadMoreEnabled()){
            mNewPetDataLoader.loadNextPageData();
        }
    }

    /**
     * Output of getShareIdsAndPositon: the caller reads it right after the call, to tell the
     * detail screen which share to open.
     */
    private int position = 0;
    /**
     * Builds an array of every share id in the working list, in list order, and records in
     * position the index whose id matches shareBean. If several match, the last one wins.
     */
    private long[] getShareIdsAndPositon(ShareBean shareBean) {
        long[] shareIds = new long[mNewComerPetBeanList.size()];
        for (int i = 0; i < shareIds.length; i++) {
            long id = mNewComerPetBeanList.get(i).share.id;
            shareIds[i] = id;
            if (id == shareBean.id) {
                position = i;
            }
        }
        return shareIds;
    }

    private void initTitleBar() {
        TitleBar mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("新宠露脸");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The back arrow in the title bar only finishes this activity.
                finish();
            }
        });
    }


    /**
     * Adapter with no header and one footer row. Items are NewComerBean entries, each drawn by
     * NearPetViewHolder.
     */
    private class NearPetAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, NewComerBean, Object> {

        /**
         * The list is copied, so later changes to mNewComerPetBeanList, such as clear or addAll in
         * onNext, do not reach the adapter until the next setData. A null list becomes empty.
         */
        public void setData(List<NewComerBean> items) {
            if (items == null) {
                super.setItems(new ArrayList<NewComerBean>());
            } else {
                super.setItems(new ArrayList<>(items));
            }
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View convertView = mLayoutInflater.inflate(R.layout.item_new_comer_pet, parent, false);
            return new NearPetViewHolder(convertView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The single LoadMoreView is reused as the footer and given full width and
            // wrap-content height as RecyclerView layout params.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {}

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            final NearPetViewHolder mHolder = (NearPetViewHolder) holder;
            // getItem resolves the item for this adapter position; bindData ignores a null item.
            mHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {}

    }


    /**
     * Binds one grid cell and handles its clicks. The beans bound to the cell are stored as view
     * tags, so handlers read them back from the clicked view rather than from the holder.
     */
    private class NearPetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            ViewUtils.OnDoubleClickListener{

        public UserAvatarView userIcon;
        public SimpleDraweeView petIcon;
        public SimpleDraweeView shareContent;
        public PetstarTextView petName;
        public PetstarTextView name;
        public ImageView sexIcon;
        public TextView lastDisplayTime;
        public TextView tvShareLike;
        public View heart;
        public View heartLeft;
        public View heartRight;
        public ImageView videoIcon;
        public LinearLayout petView;
        public View centerHeartLike;
        public LinearLayout layoutUserPet;


        public NearPetViewHolder(View view) {
            super(view);

            userIcon = view.findViewById(R.id.user_icon);
            petIcon = view.findViewById(R.id.pet_icon);
            shareContent = view.findViewById(R.id.drawee_view_content);
            petName = view.findViewById(R.id.pet_name);
            name = view.findViewById(R.id.tv_user_name);
            sexIcon = view.findViewById(R.id.sex_icon);
            lastDisplayTime = view.findViewById(R.id.tv_last_display_time);
            // Caps the name width at the screen width minus 140dp. On a 360dp screen at density 2,
            // that is 720 - 280 = 440 pixels.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
            tvShareLike = view.findViewById(R.id.like_text);
            heart = view.findViewById(R.id.share_like_heart);
            heartLeft = view.findViewById(R.id.share_like_heart_left);
            heartRight = view.findViewById(R.id.share_like_heart_right);
            videoIcon = view.findViewById(R.id.img_video_ic);
            petView = view.findViewById(R.id.pet_info_layout);
            centerHeartLike = view.findViewById(R.id.like_icon);
            layoutUserPet = view.findViewById(R.id.layout_name_pet);

        }

        /**
         * Every branch sets tags, visibility and gravity, because recycled holders would otherwise
         * keep the previous row's state.
         */
        public void bindData(NewComerBean bean) {
            if (bean != null) {

                if (bean.user != null) {
                    userIcon.setImageURI(
                            UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(
                                    bean.user.icon)),
                            bean.user.isAuthFlag(),
                            bean.user.isAuthFlagSpecial());
                    name.setText(bean.user.nickName);
                    userIcon.setTag(bean.user);
                } else {
                    userIcon.setTag(null);
                }
                // Only the user's first pet is shown. When a pet is shown, the name block sits at
                // the top; with no pet, it is centred vertically.
                if (bean.user != null && bean.user.pets != null && !bean.user.pets.isEmpty()) {
                    PetBean pet = bean.user.pets.get(0);
                    if (pet != null) {
                        petView.setVisibility(View.VISIBLE);
                        setLayoutParams(Gravity.TOP);
                        petName.setText(pet.name);
                        petIcon.setImageURI(
                                UriUtils.parseUri(ImageDisplayer.getS60PicUrl(pet.icon)));
                        ViewUtils.setRightDrawable(petName, pet.isBoy()?R.drawable.space_pet_sex_boy:R.drawable.space_pet_sex_girl);

                    } else {

                        petView.setVisibility(View.GONE);
                        setLayoutParams(Gravity.CENTER_VERTICAL);
                    }
                } else {

                    petView.setVisibility(View.GONE);
                    setLayoutParams(Gravity.CENTER_VERTICAL);
                }
                // Like count, time, selection state and image are set only when a share exists. A
                // video share shows the play icon and loads its attachment image; any other type
                // loads the share url.
                ShareBean shareBean = bean.share;
                if (shareBean != null) {
                    tvShareLike.setText(MomentsUtil.getLikeNum(shareBean.likeNum));
                    lastDisplayTime.setText(TimeUtils.timeFormat(shareBean.createTime));
                    tvShareLike.setSelected(shareBean.isLike());

                    // type 3: video share, shown by its attachment
                    if (shareBean.type == ShareBean.TYPE_VIDEO) {
                        videoIcon.setVisibility(View.VISIBLE);
                        shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.attachment)));
                    } else {
                        videoIcon.setVisibility(View.GONE);
                        shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.url)));
                    }

                }

                petView.setTag(bean.user);
                petView.setOnClickListener(this);
                shareContent.setAspectRatio(1.0f);
                shareContent.setTag(shareBean);
                // Clearing the plain click listener leaves taps on the image to the double-click
                // helper, which sends single taps to OnSingleClick and double taps to
                // OnDoubleClick.
                shareContent.setOnClickListener(null);
                ViewUtils.registerDoubleClickListener(shareContent, this);

                tvShareLike.setTag(shareBean);
                tvShareLike.setOnClickListener(this);
                userIcon.setOnClickListener(this);
                name.setTag(bean.user);
                name.setOnClickListener(this);

            }
        }

        /**
         * Changes only the gravity of the name and pet block inside its LinearLayout parent,
         * keeping its other layout params.
         */
        private void setLayoutParams(int gravity) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutUserPet.getLayoutParams();
            layoutParams.gravity = gravity;
            layoutUserPet.setLayoutParams(layoutParams);
        }

        /**
         * Opens the share-detail list with every loaded share id and the index of the tapped
         * share, then records a statistics event.
         */
        @Override
        public void OnSingleClick(View v) {
            ShareBean shareBean = (ShareBean) v.getTag();
            if (shareBean != null) {
                ShareListDetailActivity.launch(getActivity(), getShareIdsAndPositon(shareBean),position);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12078));
            }
        }

        /**
         * A double tap always plays the centre heart animation, but it only sends a like when the
         * share is not yet liked, so double-tapping never unlikes. Nothing happens when
         * interceptAvatar returns true.
         */
        @Override
        public void OnDoubleClick(View v) {
            ShareBean shareBean = (ShareBean) v.getTag();
            if (shareBean != null && !InterceptUtils.interceptAvatar()) {
                MomentsUtil.showLikeAnim(centerHeartLike);
                if(!shareBean.isLike()){
                    ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                }
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12077));
            }

        }


        /**
         * Picks an action by the clicked view's id. The avatar and the name carry a UserBean tag,
         * the like text a ShareBean, and the pet block the UserBean.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.user_icon || v.getId() == R.id.tv_user_name) {
                UserBean bean = (UserBean) v.getTag();
                if (bean != null) {
                    UserSpaceActivity.launch(NewComerPetsActivity.this, bean.uid, bean);
                }
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12075));
            } else if (v.getId() == R.id.like_text) {

                ShareBean shareBean = (ShareBean) v.getTag();
                if (shareBean != null && !InterceptUtils.interceptAvatar()) {
                    // The like text toggles. This handler plays the animation and sends the
                    // request, but it changes no count or state itself; the row is redrawn by the
                    // like or unlike event handlers.
                    if (shareBean.isLike()) {
                        showUnLikeAnim(heartLeft, heartRight, tvShareLike);
                        ShareController.getInstance().unlikeShare(getLoginAccount(), shareBean, null);
                    } else {
                        showLikeAnim(heart, tvShareLike);
                        ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                    }

                }

            } else if (v.getId() == R.id.drawee_view_content) {

                ShareBean shareBean = (ShareBean) v.getTag();
                if (shareBean != null) {
                    ShareListDetailActivity.launch(getActivity(), getShareIdsAndPositon(shareBean),position);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12078));
                }

            } else if (v.getId() == R.id.pet_info_layout) {
                // Opens the space of the user's first pet, the same pet that bindData shows.
                UserBean bean = (UserBean) v.getTag();
                if (bean != null && bean.pets != null) {
                    PetBean pet = bean.pets.get(0);
                    PetSpaceActivity.launch(NewComerPetsActivity.this, pet.id, bean.uid, bean, true);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12076));
                }
            }
        }
    }

    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }


}
