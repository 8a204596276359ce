/*
 * Shows, in a two-column grid, shares that the user's friends have liked, loaded page by page from
 * ShareController through a PageDataLoader. Each page arrives in dateResponListener, which fills
 * mShareBeans. The adapter then gets a copy of that list through setData. Like and unlike events
 * from the common event bus edit the same bean objects in place and refresh a single row.
 * loadMore, called with a position past the middle of the list, asks for the next page. Taps in a
 * row open user, pet or share detail screens or send like requests. The bus registration made in
 * onPostCreate is undone in onRelease, which also cancels the last request.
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
import callara.client.android.library.http.bean.GetFriendsLikePetsBean;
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
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class FriendsLikePetsActivity extends PetstarActivity implements IShareLoadMore {
    private LayoutInflater mLayoutInflater;
    private RecyclerView mRecyclerView;
    private FriendsLikePetAdapter mAdapter;
    private LoadMoreView mLoadMoreView;
    /**
     * Created in initDataLoad. It drives both the first-page and the next-page requests and
     * reports results to dateResponListener.
     */
    private PageDataLoader<GetFriendsLikePetsBean> mFriendLikePageDataLoader;
    /**
     * Holds the request most recently started by either load method, so the next load or onRelease
     * can cancel it and leave at most one request in flight.
     */
    private Controller mLastController;
    /**
     * Each animator set is cancelled before either a like or an unlike animation starts, so the
     * two never run on the same screen at once.
     */
    private AnimatorSet mLikeAnimatorSet = null;
    private AnimatorSet unLikeAnimatorSet = null;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity){
        if(activity != null){
            Intent intent = new Intent(activity, FriendsLikePetsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_pet);
        initView();
    }

    private void initView(){
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        //底部加载视图
        mLoadMoreView = new LoadMoreView(getActivity());
        // The footer view stays hidden until the page loader, which receives it below, decides to
        // show it.
        mLoadMoreView.setVisibility(View.GONE);

        final LoadingView mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new GridItemDecoration(getResources().getDrawable(R.drawable.divider_bg), getResources().getDrawable(R.drawable.divider_vertical)));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // With no item animator, the notifyItemChanged calls from the like events redraw rows in
        // place without a change animation.
        mRecyclerView.setItemAnimator(null);
        mAdapter = new FriendsLikePetAdapter();
        // A non-null footer object gives the adapter one extra row, bound to mLoadMoreView in
        // onCreateFooterViewHolder.
        mAdapter.setFooter(new Object());
        // mShareBeans is a field initialised at construction, so it already exists here, empty,
        // before any page has loaded.
        mAdapter.setData(mShareBeans);
        mRecyclerView.setAdapter(mAdapter);
        // The lookup gets both the adapter and the grid manager, so each row's span can be worked
        // out from the adapter's rows.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mAdapter,gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);

        PullToRefreshView mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // The listener reads mFriendLikePageDataLoader only when a refresh happens, so it is safe
        // to set it before initDataLoad creates the loader.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mFriendLikePageDataLoader.loadFirstPageData(true);
            }
        });

        // Must run before the block below, which wires the views and dateResponListener into the
        // loader this call creates.
        initDataLoad();

        if(null != mFriendLikePageDataLoader){
            mFriendLikePageDataLoader.setPullToRefreshView(mPullToRefreshView);
            mFriendLikePageDataLoader.setLoadingView(mLoadingView);
            mFriendLikePageDataLoader.setLoadMoreView(mLoadMoreView);
            mFriendLikePageDataLoader.setDelegateLoadListener(dateResponListener);
        }

    }

    private void  initDataLoad(){
        // The last constructor argument is 5 on Wi-Fi and 2 otherwise. The other arguments are
        // fixed.
        mFriendLikePageDataLoader = new PageDataLoader<GetFriendsLikePetsBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetFriendsLikePetsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling first means a late reply to an older request cannot be delivered
                // after this one starts.
                if (null != mLastController) {
                    mLastController.cancelController();
                }
                // The request is made by page number and size. pageNextNo is not used.
                mLastController = ShareController.getInstance().getFriendsLikePets(getLoginAccount(), needCache, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetFriendsLikePetsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (null != mLastController) {
                    mLastController.cancelController();
                }
                // Next pages always pass false for the cache flag, so only a first-page load can
                // be answered from cache.
                mLastController = ShareController.getInstance().getFriendsLikePets(getLoginAccount(), false, pageNum, pageSize, listener);
            }
        };
    }

    /**
     * Registers this activity for the ShareLikeEvent and ShareUnLikeEvent handlers below.
     * onRelease removes the registration.
     */
    @Override
    protected void onPostCreate(){
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData(){
        super.onCheckData();
        // Loads only when nothing is shown yet and no load is running, so repeated checks do not
        // restart a request already in progress.
        if(mShareBeans.isEmpty() && !mFriendLikePageDataLoader.isLoading()){
            initData();
        }
    }

    /**
     * Finds the first bean whose share id matches the event and marks it liked. It raises likeNum
     * by one and puts the current user's UserBean at the front of the likes list. Because the
     * adapter's copied list holds the same bean objects, notifyItemChanged(i) is enough to redraw
     * that row.
     */
    public void onEventMainThread(ShareLikeEvent event){
        Account account = getLoginAccount();
        for(int i = 0; i < mShareBeans.size();i++){
            NewComerBean psb = mShareBeans.get(i);
            if(psb.share.id == event.share.id){
                psb.share.isLike = 1;
                ++psb.share.likeNum;
                // A share may arrive with no likes list, so one is created before the current user
                // is added.
                if(psb.share.likes == null){
                    psb.share.likes = new LinkedList<>();
                }
                psb.share.likes.addFirst(account.makeUserBean());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Mirror of the like handler. It marks the bean with isLike 2, lowers likeNum by one and
     * removes the current user's UserBean from likes. Only the first matching share is changed.
     */
    public void onEventMainThread(ShareUnLikeEvent event){
        Account account = getLoginAccount();
        for(int i = 0; i < mShareBeans.size();i++){
            NewComerBean psb = mShareBeans.get(i);
            if(psb.share.id == event.share.id){
                psb.share.isLike = 2;
                --psb.share.likeNum;
                if(psb.share.likes == null){
                    psb.share.likes = new LinkedList<>();
                }
                // The removal relies on UserBean equality, because makeUserBean builds a new
                // object rather than returning one already in the list.
                psb.share.likes.remove(account.makeUserBean());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private void initData(){
        mFriendLikePageDataLoader.loadFirstPageData(true);
    }

    /**
     * The new unlike set is built before the like set is cancelled, then started. Its end listener
     * is null.
     */
    private void showUnLikeAnim(View heartLeft,View heartRight,View like){
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet = MomentsUtil.getUnLikeAnim(heartLeft, heartRight, like, null);
        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet.start();
    }

    private void showLikeAnim(View heart,View like){
        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        // The previous sets were cancelled just above, so only this new like set runs.
        mLikeAnimatorSet = MomentsUtil.getLikeAnim(heart, like, null,FriendsLikePetsActivity.this);
        mLikeAnimatorSet.start();
    }

    /**
     * Receives every result of the page loader. The loader's isLoadFirst tells a first-page reply
     * apart from a next-page reply, which decides whether mShareBeans is replaced or appended to.
     */
    private Listener dateResponListener = new Listener<GetFriendsLikePetsBean>(){
        @Override
        public void onCacheComplete(Controller controller, GetFriendsLikePetsBean result, Object... otherResults) {
            // Cached data only replaces the list on a first-page load. If the cached page is
            // empty, the beans are cleared but the adapter keeps its old copy until onComplete
            // calls setData.
            if (null != result && mFriendLikePageDataLoader.isLoadFirst()) {
                mShareBeans.clear();
                if (result.friendsLikes != null && !result.friendsLikes.isEmpty()) {
                    mShareBeans.addAll(result.friendsLikes);
                    mAdapter.setData(mShareBeans);
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetFriendsLikePetsBean result, Object... otherResults) {
            // A first-page reply replaces the list, for example after pull to refresh. Later pages
            // are appended after the existing beans.
            if (mFriendLikePageDataLoader.isLoadFirst()) {
                mShareBeans.clear();
            }
            if (null != result) {
                if (result.friendsLikes != null && !result.friendsLikes.isEmpty()) {
                    mShareBeans.addAll(result.friendsLikes);
                }
                // More pages are allowed only while the last page had items and fewer beans are
                // held than result.count. Example: with count 45 and pages of 20, 20 and then 40
                // beans keep it on, while reaching 45 turns it off. An empty page also turns it
                // off.
                if(null != result.friendsLikes && !result.friendsLikes.isEmpty() && mShareBeans.size() < result.count){
                    mFriendLikePageDataLoader.setLoadMoreEnabled(true);
                }else{
                    mFriendLikePageDataLoader.setLoadMoreEnabled(false);
                }
            }

            // Sends the new share ids, in page order, to the top activity if it implements
            // ISharePushMore, so a screen opened on top can extend its own list.
            if (null != result && null != result.friendsLikes && !result.friendsLikes.isEmpty()) {
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if (null != activity && activity instanceof ISharePushMore) {
                    List<Long> shareIds = new ArrayList<Long>();
                    for (int i = 0, count = result.friendsLikes.size(); i < count; i++) {
                        shareIds.add(result.friendsLikes.get(i).share.id);
                    }
                    ((ISharePushMore) activity).pushMore(shareIds);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            super.onComplete(controller);
            // An empty list after loading shows the loader's no-data message instead of an empty
            // grid.
            if (mShareBeans.isEmpty()) {
                mFriendLikePageDataLoader.setNoDataVisible("没找到数据哦，赶快关注好友吧");
            }
            // The adapter only sees new or cleared beans after this copy is taken, so rows added
            // in onNext appear when loading completes.
            mAdapter.setData(mShareBeans);
        }

        // When nothing is shown, the error replaces the content through the loader's fail view.
        // Otherwise existing rows stay and the error is shown as a toast.
        @Override
        public void onError(Controller controller, ClientException error) {
            if (mShareBeans.isEmpty()) {
                mFriendLikePageDataLoader.setLoadFail(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }


    };

    @Override
    public void loadMore(int position) {
        // Loads the next page once the given position passes half the adapter's item count, and
        // only if no load is running and more pages are allowed. Example: with 21 items, 21 / 2 is
        // 10, so positions 11 and above request the next page.
        if(position > (mAdapter.getItemCount() / 2) && !mFriendLikePageDataLoader.isLoading() && mFriendLikePageDataLoader.isLoadMoreEnabled()){
            mFriendLikePageDataLoader.loadNextPageData();
        }
    }

    /**
     * Output of getShareIdsAndPosition, read straight after that call returns.
     */
    private int position = 0;
    /**
     * Returns every share id in list order and sets position to the index whose id equals the
     * given share's id. Example: ids 7, 9, 4 and a share with id 9 give that array and position 1.
     * If ids repeat, the last matching index wins.
     */
    private long[] getShareIdsAndPosition(ShareBean shareBean) {
        long[] shareIds = new long[mShareBeans.size()];
        for(int i = 0;i < shareIds.length;i++){
            long id = mShareBeans.get(i).share.id;
            shareIds[i] = id;
            if(id == shareBean.id){
                position = i;
            }
        }
        return shareIds;
    }

    /**
     * The single list that the loader listener fills and the event handlers edit. The adapter only
     * ever holds copies of it.
     */
    private final List<NewComerBean> mShareBeans = new ArrayList<>();

    //好友点赞过部分内容
    private class FriendsLikePetAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, NewComerBean, Object>{
        /**
         * Takes a fresh copy of the list, or an empty list for null, and redraws all rows. Later
         * changes to the caller's list are not seen until setData is called again, although the
         * bean objects inside are shared.
         */
        public void setData(List<NewComerBean> shareBeans){
            if(shareBeans == null){
                super.setItems(new ArrayList<NewComerBean>());
            }else{
                super.setItems(new ArrayList<NewComerBean>(shareBeans));
            }
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View convertView = mLayoutInflater.inflate(R.layout.item_friends_like_pets, parent, false);
            NearPetViewHolder viewHolder = new NearPetViewHolder(convertView);
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The footer reuses the one mLoadMoreView built in initView. It is given full-width
            // RecyclerView layout params because that view was created in code without any.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            NearPetViewHolder mHolder = (NearPetViewHolder)holder;
            // Positions here are item positions as the adapter's base class passes them, and
            // getItem resolves them against the copied list.
            mHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    private class  FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds one share card. Each clickable view carries its UserBean or ShareBean as a tag, and
     * the click callbacks read the tag back rather than keeping their own state. Both branches of
     * every visibility choice are set, because holders are reused for other beans.
     */
    private class NearPetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,ViewUtils.OnDoubleClickListener{
        /***分享布局**/
        public UserAvatarView userIcon;//头像
        public SimpleDraweeView petIcon;//宠物头像
        public SimpleDraweeView shareContent;//内容
        public PetstarTextView petName;//宠物昵称
        public PetstarTextView name;//昵称
        public ImageView sexIcon;//昵称右侧图片
        public TextView tvShareLike;//点赞
        public ImageView videoIcon;
        public View heart;
        public View heartLeft;
        public View heartRight;
        public View centerHeartLike;//点赞分享
        public LinearLayout petView;//携带宠物布局
        /***好友点赞宠物部分布局**/
        public PetstarTextView tvFriendName;//部分好友名字文件
        public TextView tvLikeFriendNum;//点赞好友数量
        public LinearLayout layoutUserPet;//用户和宠物

        public NearPetViewHolder(View view){
            super(view);
            userIcon = (UserAvatarView)view.findViewById(R.id.user_icon);
            petIcon = (SimpleDraweeView)view.findViewById(R.id.pet_icon);
            shareContent = (SimpleDraweeView)view.findViewById(R.id.drawee_view_content);
            petName = (PetstarTextView)view.findViewById(R.id.pet_name);
            name = (PetstarTextView)view.findViewById(R.id.tv_user_name);
            sexIcon = (ImageView)view.findViewById(R.id.sex_icon);
            tvFriendName = (PetstarTextView)view.findViewById(R.id.tv_friend_name);
            tvLikeFriendNum = (TextView)view.findViewById(R.id.tv_like_friend_num);
            // Leaves 140dp of the screen width for the rest of the row. Example: on a 1080px
            // screen at density 3, the name can be at most 1080 - 420 = 660px wide.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
            tvShareLike = (TextView)view.findViewById(R.id.like_text);
            heart = view.findViewById(R.id.share_like_heart);
            heartLeft = view.findViewById(R.id.share_like_heart_left);
            heartRight = view.findViewById(R.id.share_like_heart_right);
            videoIcon = (ImageView)view.findViewById(R.id.img_video_ic);
            petView = (LinearLayout)view.findViewById(R.id.pet_info_layout);
            centerHeartLike = view.findViewById(R.id.like_icon);
            layoutUserPet = (LinearLayout)view.findViewById(R.id.layout_name_pet);
        }

        /**
         * Only the first pet of the user is shown.
         */
        public void bindData(NewComerBean bean){
            if(null != bean) {
                if(bean.user != null){
                    userIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.icon)), bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());
                    name.setText(bean.user.nickName);
                    name.setTag(bean.user);
                    userIcon.setTag(bean.user);
                    if(bean.user.pets != null && !bean.user.pets.isEmpty()){
                        PetBean pet = bean.user.pets.get(0);
                        // A pet id of 0 is treated like having no pet, so the pet block is hidden
                        // and the name block is vertically centred.
                        if(pet != null && pet.id != 0){
                            petView.setVisibility(View.VISIBLE);
                            setLayoutParams(Gravity.TOP);
                            petName.setText(pet.name);
                            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(pet.icon)));
                            ViewUtils.setRightDrawable(petName, pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
                        }else{
                            petView.setVisibility(View.GONE);
                            setLayoutParams(Gravity.CENTER_VERTICAL);
                        }
                    }else{
                        petView.setVisibility(View.GONE);
                        setLayoutParams(Gravity.CENTER_VERTICAL);
                    }
                }
                ShareBean shareBean = bean.share;
                if (null != shareBean) {
                    tvShareLike.setText(MomentsUtil.getLikeNum(shareBean.likeNum));
                    tvFriendName.setText(shareBean.friendName);
                    tvLikeFriendNum.setText(MomentsUtil.getFriendsLikeNum(shareBean.friendNum));
                    tvShareLike.setSelected(shareBean.isLike());
                    // Video shares take their cover from attachment and other shares from url.
                    // Both are loaded at the 480 WebP size.
                    if(shareBean.type == ShareBean.TYPE_VIDEO){
                        videoIcon.setVisibility(View.VISIBLE);
                        shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.attachment)));
                    }else {
                        videoIcon.setVisibility(View.GONE);
                        shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.url)));
                    }

                }
                // The pet block is tagged with the user, not the pet, so onClick reads the first
                // pet from the user again.
                petView.setTag(bean.user);
                petView.setOnClickListener(this);
                shareContent.setAspectRatio(1.0f);
                shareContent.setTag(shareBean);
                tvShareLike.setTag(shareBean);
                tvShareLike.setOnClickListener(this);
                // The plain click listener is cleared so that taps on the content reach the
                // double-click helper, which calls OnSingleClick or OnDoubleClick.
                shareContent.setOnClickListener(null);
                ViewUtils.registerDoubleClickListener(shareContent,this);
                userIcon.setOnClickListener(this);
                name.setOnClickListener(this);
            }
        }

        /**
         * Changes only the gravity of the name-and-pet block inside its LinearLayout parent.
         * Setting the params again makes the view apply the new gravity.
         */
        private void setLayoutParams(int gravity){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutUserPet.getLayoutParams();
            layoutParams.gravity = gravity;
            layoutUserPet.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.user_icon || v.getId() == R.id.tv_user_name) {
                UserBean userBean = (UserBean) v.getTag();
                if (null != userBean) {
                    UserSpaceActivity.launch(FriendsLikePetsActivity.this, userBean.uid, userBean);
                }
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12080));
            } else if (v.getId() == R.id.like_text) {
                ShareBean shareBean = (ShareBean) v.getTag();
                // This handler does not change counts itself. likeNum and isLike in the list
                // change only in the onEventMainThread handlers. Nothing happens when
                // InterceptUtils.interceptAvatar returns true.
                if (null != shareBean && !InterceptUtils.interceptAvatar()) {
                    if (shareBean.isLike()) {
                        showUnLikeAnim(heartLeft,heartRight,tvShareLike);
                        ShareController.getInstance().unlikeShare(getLoginAccount(), shareBean, null);
                    } else {
                        showLikeAnim(heart, tvShareLike);
                        ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                    }
                }
            } else if (v.getId() == R.id.drawee_view_content) {
                // Builds the id array first, because that call sets the position field that is
                // then passed along with it.
                ShareBean shareBean = (ShareBean) v.getTag();
                if (null != shareBean) {
                    ShareListDetailActivity.launch(getActivity(),getShareIdsAndPosition(shareBean), position);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12083));
                }
            } else if (v.getId() == R.id.pet_info_layout) {// 宠物空间
                // The pet space opens for the first pet in the user's list, together with that
                // user's uid and bean.
                UserBean userBean = (UserBean) v.getTag();
                if (null != userBean && userBean.pets != null) {
                    PetBean petBean = userBean.pets.get(0);
                    PetSpaceActivity.launch(FriendsLikePetsActivity.this, petBean.id, userBean.uid, userBean, true);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12081));
                }
            }
        }

        /**
         * Single taps on the content open the detail list at this share's index, the same way the
         * content branch of onClick does.
         */
        @Override
        public void OnSingleClick(View v) {
            ShareBean shareBean = (ShareBean) v.getTag();
            if (null != shareBean) {
                ShareListDetailActivity.launch(getActivity(),getShareIdsAndPosition(shareBean), position);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12083));
            }
        }

        /**
         * The centre heart animation plays on every double tap. A like request is sent only if the
         * share is not already liked, so a double tap never unlikes.
         */
        @Override
        public void OnDoubleClick(View v) {
            ShareBean shareBean = (ShareBean) v.getTag();
            if (null != shareBean && !InterceptUtils.interceptAvatar()) {
                MomentsUtil.showLikeAnim(centerHeartLike);
                if (!shareBean.isLike()) {
                    ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                }
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12082));
            }
        }
    }
    /**
     * The back button on the left finishes this activity.
     */
    private void initTitleBar(){
        TitleBar mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("好友赞过");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                FriendsLikePetsActivity.this.finish();
            }
        });
    }

    /**
     * Cancels any request still running and stops event delivery before the list is cleared, so no
     * late reply or like event works on the emptied list.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if(null != mLastController){
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if(mShareBeans != null){
            mShareBeans.clear();
        }
    }
}
