/*
 * Shows a paged, pull-to-refresh list of featured users. Each row has the user's avatar and follow
 * button, their first pet, and up to three share thumbnails. A PageDataLoader drives paging: its
 * overridden load methods ask ShareController for a page, and the reply goes to mDataRespListener,
 * which fills mStarPets and rebinds the adapter when a load completes. RecycleAdapter shows a copy
 * of that list through RecycleViewHolder rows plus one footer holding the loader's LoadMoreView.
 * Follow changes reach the list as AttentionEvent and UnAttentionEvent on the common event bus,
 * which the activity joins in onPostCreate and leaves in onRelease.
 */
package callara.client.android.petstar.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.StarPetBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.push.HeadImgSetEvent;
import callara.client.android.library.http.bean.GetStarPetBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LongToShortView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.ListDividerDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * The screen opens through launch, onCreate builds the views and the loader, and onCheckData
 * starts the first load once the list is found empty and idle.
 */
public class StarAndPetsActivity extends PetstarActivity {
    private RecyclerView mRecyclerView;
    private RecycleAdapter mAdapter;
    /**
     * One footer view, created hidden and shared between the loader, which toggles it, and every
     * footer holder the adapter creates.
     */
    private LoadMoreView mLoadMoreView;

    /**
     * Built by initPageDataLoader inside initView, so it is non-null from onCreate onward;
     * onCheckData and the listener both dereference it without checks.
     */
    private PageDataLoader<GetStarPetBean> mStarPetPageDataLoader;
    /**
     * Backing list filled by mDataRespListener. The adapter only sees it through setData, which
     * copies it, so rows appended in onNext stay off screen until onComplete rebinds.
     */
    private List<StarPetBean> mStarPets = new ArrayList<>();

    /**
     * Does nothing for a null activity; no extras are passed, because the list is fetched for the
     * login account.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, StarAndPetsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_pets);
        // initView must follow setContentView, since it looks up the loading view, list and
        // pull-to-refresh view by id.
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // While registered, the attention event handlers below update rows; unregistered again in
        // onRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // mStarPets is never reassigned, so this loads only when the list is empty and the loader
        // is idle. That avoids starting a second first-page request, while a load that ended with
        // no rows is retried on the next check.
        if (mStarPets == null || (mStarPets.isEmpty() && !mStarPetPageDataLoader.isLoading())) {
            initData(true);
        }
    }

    private void initData(boolean needCache) {
        // needCache is true for the first load and false for pull-to-refresh, so a refresh always
        // asks for fresh data.
        mStarPetPageDataLoader.loadFirstPageData(needCache);
    }

    private void initView(){
        initTitleBar();
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        LoadingView mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.divider_bg));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, notifyItemChanged from updateAttention redraws a row without a
        // change animation.
        mRecyclerView.setItemAnimator(null);
        mAdapter = new RecycleAdapter();
        // The footer object's value is unused; setting one makes the adapter create a footer
        // holder, which shows mLoadMoreView.
        mAdapter.setFooter(new Object());
        // Binds the still-empty list, so the adapter starts with no rows.
        mAdapter.setData(mStarPets);
        mRecyclerView.setAdapter(mAdapter);
        PullToRefreshView mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page one, skipping the cache.
                initData(false);
            }
        });

        // The loader's constructor takes mRecyclerView, so it is built only after the list view is
        // found, and the wiring below needs it to exist.
        initPageDataLoader();
        mStarPetPageDataLoader.setLoadingView(mLoadingView);
        mStarPetPageDataLoader.setLoadMoreView(mLoadMoreView);
        // Page results from every request reach mDataRespListener through this delegate.
        mStarPetPageDataLoader.setDelegateLoadListener(mDataRespListener);
        mStarPetPageDataLoader.setPullToRefreshView(mPullToRefreshView);
    }

    private void initPageDataLoader() {
        // The last argument is 5 on Wi-Fi and 2 otherwise, checked once when the loader is built;
        // a later network change does not alter it.
        mStarPetPageDataLoader = new PageDataLoader<GetStarPetBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetStarPetBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancels the request held in mLastController before replacing it, so at most one
                // request is tracked at a time.
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                // pageNextNo is ignored; paging goes only by pageNum and pageSize.
                mLastController = ShareController.getInstance().getStarPetsList(getLoginAccount(), needCache, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetStarPetBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                // Later pages always pass false for the cache, so needCache only affects page one.
                mLastController = ShareController.getInstance().getStarPetsList(getLoginAccount(), false, pageNum, pageSize, listener);
            }
        };
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(getString(R.string.star_hot_people));
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Back only finishes this activity; nothing is returned to the caller.
                finish();
            }
        });
    }

    /**
     * Most recent ShareController request, kept so the loader overrides can cancel it before
     * issuing the next one.
     */
    private Controller mLastController;
    /**
     * One listener serves every page request. isLoadFirst tells it whether a reply belongs to page
     * one, which replaces the list, or to a later page, which appends.
     */
    private Listener<GetStarPetBean> mDataRespListener = new Listener<GetStarPetBean>() {
        @Override
        public void onCacheComplete(Controller controller, GetStarPetBean result, Object... extData) {
            // Cached data is only used for a first-page load; it replaces the list and rebinds at
            // once, so rows show before the network reply arrives.
            if (mStarPetPageDataLoader.isLoadFirst()) {
                mStarPets.clear();
                if (result.starPets != null && !result.starPets.isEmpty()) {
                    mStarPets.addAll(result.starPets);
                    mAdapter.setData(mStarPets);
                }
            }
        }

        @Override
        public void onError(Controller controller, ClientException tr) {
            // With nothing on screen, the loader shows the failure in place of the list; if rows
            // are already shown, they stay and the error only appears as a toast.
            if (mStarPets == null || mStarPets.isEmpty()) {
                mStarPetPageDataLoader.setLoadFail(tr.getDetail());
            } else {
                ToastUtils.show(getContext(), tr.getDetail());
            }
        }

        @Override
        public void onNext(Controller controller, GetStarPetBean result, Object... extData) {
            super.onNext(controller, result, extData);
            // A first-page reply empties the list before appending, so a refresh replaces rows
            // rather than duplicating them, and any cached rows shown earlier are dropped.
            if (mStarPetPageDataLoader.isLoadFirst()) {
                mStarPets.clear();
            }
            // A missing or empty page turns load-more off.
            if (result == null || result.starPets == null || result.starPets.isEmpty()) {
                mStarPetPageDataLoader.setLoadMoreEnabled(false);
            } else {
                mStarPets.addAll(result.starPets);
                // Load-more stays on until held rows reach result.count. For example, with 20 rows
                // held and count 45 it stays on, and after a third page brings 45 rows, 45 >= 45
                // turns it off.
                if (mStarPets.size() >= result.count) {
                    mStarPetPageDataLoader.setLoadMoreEnabled(false);
                } else {
                    mStarPetPageDataLoader.setLoadMoreEnabled(true);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            super.onComplete(controller);
            // If the list is still empty after loading, the loader's fail state shows a fixed
            // message instead of a blank list.
            if (mStarPets.isEmpty()) {
                mStarPetPageDataLoader.setLoadFail("\u6682\u65f6\u6ca1\u6709\u6570\u636e\u54e6");
            }
            // This rebind is what makes rows appended in onNext visible, since the adapter holds
            // its own copy.
            mAdapter.setData(mStarPets);
        }
    };

    /**
     * Received from the common bus while registered; marks that user as followed.
     */
    public void onEventMainThread(AttentionEvent event) {
        updateAttention(event.user.uid, true);
    }

    public void onEventMainThread(UnAttentionEvent event) {
        updateAttention(event.user.uid, false);
    }

    /**
     * Finds the first row whose user has this uid, sets its follow flag and notifies that index.
     * setData copies only the list, not the beans, so the adapter's copy sees the new flag. Rows
     * without a user, and uids not in the list, are ignored.
     */
    private void updateAttention(long uid, boolean isAttention) {
        if (mStarPets != null && !mStarPets.isEmpty()) {
            for (int i = 0; i < mStarPets.size(); i++) {
                if (mStarPets.get(i).user != null && mStarPets.get(i).user.uid == uid) {
                    mStarPets.get(i).user.setAttention(isAttention);
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Balances the registration made in onPostCreate.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Adapter with StarPetBean items and a plain Object footer; item rows use RecycleViewHolder
     * and the footer uses FootViewHolder.
     */
    private class RecycleAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, StarPetBean, Object> {
        /**
         * Copies the list, so later changes to mStarPets do not reach the adapter until the next
         * call; null becomes an empty list. notifyDataSetChanged then rebinds every row, the
         * footer included.
         */
        public void setData(List<StarPetBean> items) {
            if (items == null) {
                super.setItems(new ArrayList<StarPetBean>());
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
            View contentView = LayoutInflater.from(StarAndPetsActivity.this).inflate(R.layout.item_star_pet, parent, false);
            return new RecycleViewHolder(contentView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // Every footer holder wraps the same mLoadMoreView; RecyclerView layout params make it
            // span the list width.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int headPosition) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RecycleViewHolder holder = (RecycleViewHolder) viewHolder;
            // Items come from the adapter's own copied list, not from mStarPets directly.
            holder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int footerPosition) {

        }
    }
    
    /**
     * Row holder. Row views are recycled, so bindData must reset every view it may have changed
     * for an earlier bean.
     */
    class RecycleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Bean last bound; the click handlers read it, so they always act on the row this holder
         * currently shows.
         */
        public StarPetBean mStarPetBean;
        /**
         * The three thumbnail slots, each paired with the play icon at the same index in
         * mVideoIcons.
         */
        public SimpleDraweeView[] mShareImgs = new SimpleDraweeView[3];
        public ImageView[] mVideoIcons = new ImageView[3];

        public LinearLayout mInfoUserLayout;
        public TextView mTvStarInfo;
        public TextView name;
        public UserAvatarView mUserIcon;
        public TextView mAttentionView;

        public View mPetLayout;
        public SimpleDraweeView mPetIcon;
        public TextView mPetNameTv;
        public TextView petType;

        public LongToShortView mUserItem1View;
        public LongToShortView mUserItem2View;

        public RecycleViewHolder(View itemView) {
            super(itemView);
            mInfoUserLayout = (LinearLayout)itemView.findViewById(R.id.layout_user_info);
            mTvStarInfo = (TextView)itemView.findViewById(R.id.star_info);

            name = (TextView) itemView.findViewById(R.id.user_name);
            mUserIcon = (UserAvatarView) itemView.findViewById(R.id.user_icon);
            mAttentionView = (TextView) itemView.findViewById(R.id.attention);

            mPetLayout = itemView.findViewById(R.id.pet_info_layout);
            mPetIcon = (SimpleDraweeView)itemView.findViewById(R.id.pet_icon);
            mPetNameTv = (TextView)itemView.findViewById(R.id.pet_name);
            petType = (TextView)itemView.findViewById(R.id.pet_type);

            mUserItem1View = (LongToShortView) itemView.findViewById(R.id.user_item_1);
            // Both items get a 56dp short-view minimum, converted to pixels for this screen.
            mUserItem1View.setShortViewMinWidth(ScreenUtils.dp2px(getContext(), 56));
            mUserItem2View = (LongToShortView) itemView.findViewById(R.id.user_item_2);
            mUserItem2View.setShortViewMinWidth(ScreenUtils.dp2px(getContext(), 56));


            mShareImgs[0] = (SimpleDraweeView) itemView.findViewById(R.id.drawee_view_one);
            // All three thumbnails are kept square.
            mShareImgs[0].setAspectRatio(1.0f);
            mShareImgs[1] = (SimpleDraweeView) itemView.findViewById(R.id.drawee_view_two);
            mShareImgs[1].setAspectRatio(1.0f);
            mShareImgs[2] = (SimpleDraweeView) itemView.findViewById(R.id.drawee_view_three);
            mShareImgs[2].setAspectRatio(1.0f);

            mVideoIcons[0] = (ImageView) itemView.findViewById(R.id.img_video_ic);
            mVideoIcons[1] = (ImageView) itemView.findViewById(R.id.img_video_ic_two);
            mVideoIcons[2] = (ImageView) itemView.findViewById(R.id.img_video_ic_three);

            // Every clickable view shares this holder as its listener, and onClick dispatches by
            // view id.
            mShareImgs[0].setOnClickListener(this);
            mShareImgs[1].setOnClickListener(this);
            mShareImgs[2].setOnClickListener(this);

            mUserItem1View.setOnClickListener(this);
            mUserItem2View.setOnClickListener(this);
            mUserIcon.setOnClickListener(this);
            mAttentionView.setOnClickListener(this);
        }

        public void bindData(StarPetBean starBean) {
            // A null bean leaves the row showing whatever it showed before.
            if (starBean != null) {
                mStarPetBean = starBean;
                DraweeController userController;
                if (starBean.user != null){
                    mTvStarInfo.setText(starBean.user.authExplain);
                    name.setText(starBean.user.nickName);
                    // Hides the follow button on the logged-in user's own row.
                    if (starBean.user.uid == getLoginAccount().getUid()) {
                        mAttentionView.setVisibility(View.GONE);
                    } else {
                        mAttentionView.setVisibility(View.VISIBLE);
                        refreshShareAttentionData(starBean.user.isAttentionOrFriend(), starBean.user.relation);
                    }
                    // The avatar loads through a controller whose listener posts HeadImgSetEvent
                    // on the common bus once the final image is set.
                    userController = Fresco.newDraweeControllerBuilder()
                            .setControllerListener(new BaseControllerListener<ImageInfo>(){
                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                    super.onFinalImageSet(id, imageInfo, anim);
                                    EventBusUtil.getInstance().getCommonEventBus().post(new HeadImgSetEvent());
                                }
                            })
                            .setUri(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(starBean.user.icon)))
                            .build();
                    mUserIcon.setRightBottomIcon(starBean.user.isAuthFlag(), starBean.user.isAuthFlagSpecial());
                    mUserIcon.setController(userController);
                }

                String petUrl = null;
                // Only the user's first pet is shown, and a pet with id 0 counts as no pet.
                if (starBean.user != null && starBean.user.pets != null && !starBean.user.pets.isEmpty()) {
                    PetBean pet = starBean.user.pets.get(0);
                    if (pet != null && pet.id != 0) {
                        mPetLayout.setVisibility(View.VISIBLE);
                        // When the pet row is shown, the user info drops its vertical centring;
                        // when the pet row is hidden, the info is centred.
                        setRelativeCenterVerticalParams(false);
                        mPetNameTv.setText(pet.name);
                        petUrl = pet.icon;
                        if (pet.isBoy()) {
                            ViewUtils.setRightDrawable(petType, R.drawable.space_pet_sex_boy);
                        } else {
                            ViewUtils.setRightDrawable(petType, R.drawable.space_pet_sex_girl);
                        }
                        if (pet.breed != null) {
                            petType.setText(pet.breed.name);
                            // MomentsUtil turns the breed's color string into the label's text
                            // color.
                            petType.setTextColor(MomentsUtil.parseBreedColor(pet.breed.color, StarAndPetsActivity.this));
                            petType.setVisibility(View.VISIBLE);
                        } else{
                            petType.setVisibility(View.GONE);
                        }
                    } else {
                        mPetLayout.setVisibility(View.GONE);
                        setRelativeCenterVerticalParams(true);
                    }
                } else{
                    mPetLayout.setVisibility(View.GONE);
                    setRelativeCenterVerticalParams(true);
                }
                
                // Runs on every bind, even with petUrl still null, so a recycled row does not keep
                // an earlier pet image.
                mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(petUrl)));

                // With no shares, all three slots are hidden and their tags cleared, so a tap
                // cannot open an earlier row's share. INVISIBLE keeps their space in the layout.
                if (mStarPetBean.shares == null || mStarPetBean.shares.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        mVideoIcons[i].setVisibility(View.GONE);
                        mShareImgs[i].setVisibility(View.INVISIBLE);
                        mShareImgs[i].setTag(null);
                    }
                    return;
                }
                // Fills slots from the first three shares. With 2 shares, slots 0 and 1 get images
                // and slot 2 is hidden; shares past the third are not shown.
                for (int i = 0; i < 3; i++) {
                    if(i < starBean.shares.size()) {
                        setShareImg(i, starBean.shares.get(i));
                    }else{
                        mVideoIcons[i].setVisibility(View.GONE);
                        mShareImgs[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void setRelativeCenterVerticalParams(boolean isSet){
            // Casts to RelativeLayout params, so the user info layout must sit in a
            // RelativeLayout. addRule with 0 clears the rule, which makes this a toggle.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInfoUserLayout.getLayoutParams();
            if (isSet) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            } else {
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            }
        }

        /**
         * Video shares load their preview from attachment and others from url, both at the 320
         * WebP size. The tag stores the share for the click handler.
         */
        private void setShareImg(int imgPosition, ShareBean share){
            // type 3 is a video share: show its preview and the play icon
            if (share.type == ShareBean.TYPE_VIDEO) {
                mVideoIcons[imgPosition].setVisibility(View.VISIBLE);
                mShareImgs[imgPosition].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(share.attachment)));
            } else {
                mVideoIcons[imgPosition].setVisibility(View.GONE);
                mShareImgs[imgPosition].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(share.url)));
            }
            mShareImgs[imgPosition].setVisibility(View.VISIBLE);
            mShareImgs[imgPosition].setTag(share);
        }

        /******************************** on click listener ********************************/
        private void lunchUserActivity() {
            // Opens the user's space with their uid and bean; a row with no user does nothing.
            if (mStarPetBean != null && mStarPetBean.user != null) {
                UserSpaceActivity.launch(StarAndPetsActivity.this, mStarPetBean.user.uid, mStarPetBean.user);
            }
        }

        private void lunchPetActivity() {
            // Opens the space of the user's first pet, passing that pet's id and uid.
            if (mStarPetBean != null && mStarPetBean.user != null && mStarPetBean.user.pets != null && !mStarPetBean.user.pets.isEmpty()) {
                PetSpaceActivity.launch(StarAndPetsActivity.this, mStarPetBean.user.pets.get(0).id, mStarPetBean.user.pets.get(0).uid, null, true);
            }
        }

        private void lunchShareDetailActivity(View view) {
            // The share comes from the tag set by setShareImg; a cleared tag means nothing opens.
            ShareBean shareBean = (ShareBean) view.getTag();
            if (shareBean != null) {
                ShareDetailActivity.launch(getActivity(), shareBean.id, shareBean);
            }
        }

        private void changeAttention(){
            // Toggles follow. If already following or friends, delFriend runs and the statistic
            // type is 2; otherwise addFriend runs with the user's first pet and the type is 1.
            // Only errors are handled, as a toast, and the button itself changes only through
            // updateAttention.
            if (mStarPetBean != null && mStarPetBean.user != null) {
                int type;
                if (mStarPetBean.user.isAttentionOrFriend()) {
                    type = 2;
                    UserController.getInstance().delFriend(getLoginAccount(), mStarPetBean.user, new Listener<Boolean>() {
                        @Override
                        public void onError(Controller controller, ClientException tr) {
                            ToastUtils.show(getContext(), tr.getDetail());
                        }
                    });
                } else {
                    type = 1;
                    // Adding needs a pet to pass, and interceptAvatar can veto it; both exits
                    // return before the statistic is sent.
                    if (mStarPetBean.user.pets == null || mStarPetBean.user.pets.isEmpty()) {
                        return;
                    }
                    if (InterceptUtils.interceptAvatar()) {
                        return;
                    }
                    UserController.getInstance().addFriend(getLoginAccount(), mStarPetBean.user, mStarPetBean.user.pets.get(0), new Listener<Boolean>() {
                        @Override
                        public void onError(Controller controller, ClientException tr) {
                            ToastUtils.show(getContext(), tr.getDetail());
                        }
                    });
                }
                // The statistic is sent when the request is issued, not when it succeeds.
                Map<String, Object> data = new HashMap<>();
                data.put("type", type);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12059, data));
            }
        }

        /**
         * Following shows the gray style, with one label for relation 2 and the friend label with
         * its icon otherwise; not following shows the highlight style with the add icon.
         */
        public void refreshShareAttentionData(boolean isAttention, int relation){
            if (isAttention) {
                mAttentionView.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                mAttentionView.setTextColor(getResources().getColor(R.color.c999999));
                if (relation == 2) {
                    setTextViewAttention();
                } else {
                    setTextViewFriend();
                }
            } else {
                mAttentionView.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                mAttentionView.setTextColor(getResources().getColor(R.color.vi));
                setTextViewUnAttention();
            }
        }

        private void setTextViewAttention(){
            mAttentionView.setGravity(Gravity.CENTER);
            // Padding and icon are cleared because a recycled view may still carry them from the
            // other two states.
            mAttentionView.setPadding(0, 0, 0, 0);
            mAttentionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mAttentionView.setText("已关注");
        }

        private void setTextViewUnAttention(){
            Drawable unAttentionDrawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
            mAttentionView.setGravity(Gravity.CENTER_VERTICAL);
            mAttentionView.setCompoundDrawablesWithIntrinsicBounds(unAttentionDrawable, null, null, null);
            // The 12dp left padding goes with the left icon set just above.
            mAttentionView.setPadding(ScreenUtils.dp2px(getContext(), 12), 0, 0, 0);
            mAttentionView.setText("关注");
        }

        private void setTextViewFriend(){
            Drawable friendDrawable = getResources().getDrawable(R.drawable.share_friend_avatar);
            mAttentionView.setGravity(Gravity.CENTER_VERTICAL);
            mAttentionView.setCompoundDrawablesWithIntrinsicBounds(friendDrawable, null, null, null);
            mAttentionView.setPadding(ScreenUtils.dp2px(getContext(), 12), 0, 0, 0);
            mAttentionView.setText("好友");
        }

        @Override
        public void onClick(View v) {
            // The avatar and first user item both open the user space, the second item opens the
            // pet space, and any thumbnail opens its share; each of these paths logs its own
            // statistic, while follow logs inside changeAttention.
            switch (v.getId()) {
                case R.id.user_icon:
                case R.id.user_item_1:
                    lunchUserActivity();
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12057));
                    break;

                case R.id.attention:
                    changeAttention();
                    break;

                case R.id.user_item_2:
                    lunchPetActivity();
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12058));
                    break;

                case R.id.drawee_view_one:
                case R.id.drawee_view_two:
                case R.id.drawee_view_three:
                    lunchShareDetailActivity(v);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12060));
                    break;
                default:break;
            }
        }
    }

    /**
     * Bare holder for the shared LoadMoreView; the adapter binds nothing to it, since the loader
     * drives that view.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }
}
