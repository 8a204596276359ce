/*
 * Shows up to five hot reviews for one news item in a vertical list, with a trailing "see more"
 * row that opens the full review screen. The news id is stored in the fragment arguments by
 * getInstance and read in onActivityCreated, which then starts the review request; the request
 * callbacks write into the adapter and loading view that onViewCreated sets up. The fragment is
 * registered on the common event bus from onCreate until onRelease, so like changes arriving
 * through onEventMainThread update matching rows. Like taps go through likeRequest, reply taps go
 * to a host-supplied ReplyEventListener, and addReview lets the host append a newly posted review
 * locally.
 */
package callara.client.android.petstar.ui.news;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.NewsLikeChangeEvent;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.CountItem;
import callara.client.android.petstar.ui.adapteritem.NewsReviewItem;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class NewsVideoReviewFragment extends PetstarFragment {
    private RecyclerView mRecycleView;
    private LoadingView mLoadingView;
    /**
     * Backing list handed to the adapter at construction; the request callbacks and addReview
     * mutate it directly.
     */
    private final List<NewsReviewBean> mNewsReviewBeanList = new ArrayList<>();
    private NewsReviewAdapter mNewsReviewAdapter;
    private long mNewsId;

    /**
     * Kept so a new review-list request can cancel one still pending.
     */
    private Controller mLastReviewListController;
    /**
     * Kept so only one like or unlike request is pending at a time.
     */
    private Controller mLastLikeController;
    private ReplyEventListener mReplyEventListener;

    /**
     * The argument key must match the one read back in onActivityCreated.
     */
    public static NewsVideoReviewFragment getInstance(long newId){
        NewsVideoReviewFragment fragment = new NewsVideoReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("mNewsId", newId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onRelease; while registered, onEventMainThread receives
        // NewsLikeChangeEvent.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_news_recommend, null, false);
        return  view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mRecycleView = (RecyclerView) view.findViewById(R.id.recycle_view);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecycleView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged from the like handler redraws the row without a
        // change animation.
        mRecycleView.setItemAnimator(null);

        mNewsReviewAdapter = new NewsReviewAdapter(mNewsReviewBeanList);
        mRecycleView.setAdapter(mNewsReviewAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on the fragment having been built by getInstance; with no arguments set,
        // getArguments returns null.
        mNewsId=getArguments().getLong("mNewsId");
        getHotReviewList();
    }

    public void setReplyEventListener(ReplyEventListener mReplyEventListener) {
        this.mReplyEventListener = mReplyEventListener;
    }

    /**
     * 新闻评论列表
     */
    private void getHotReviewList(){
        // Cancels an earlier request so its callbacks cannot overwrite the list after this one
        // starts.
        if (mLastReviewListController !=null){
            mLastReviewListController.cancelController();
            mLastReviewListController =null;
        }
        // The 5 passed here is the same limit that addReview and hasCountView use for the preview.
        mLastReviewListController =NewsController.getInstance().getHotReviewList(getLoginAccount(),true,mNewsId,1,5,new Listener<NewsReviewListBean>(){
            @Override
            public void onCacheComplete(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // The list is cleared before the check, so an empty cached result leaves it empty,
                // and the adapter is only told when there is data.
                mNewsReviewBeanList.clear();
                if (result.reviews!=null && !result.reviews.isEmpty()){
                    mNewsReviewBeanList.addAll(result.reviews);
                    mNewsReviewAdapter.setData(mNewsReviewBeanList);
                }
            }
            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // With no cache the spinner shows until onNext or onError hides it.
                mLoadingView.setLoading(true);
            }

            @Override
            public void onNext(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mLoadingView.setLoading(false);
                // A non-empty network result replaces the cached rows; an empty one keeps whatever
                // rows exist and shows the no-comments message.
                if (result.reviews!=null && !result.reviews.isEmpty()){
                    mNewsReviewBeanList.clear();
                    mNewsReviewBeanList.addAll(result.reviews);
                    mNewsReviewAdapter.setData(mNewsReviewBeanList);
                }else {
                    mLoadingView.setNoDataVisible("暂时没有评论哦~");
                }
            }
            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                mLoadingView.setLoading(false);
                mLoadingView.setLoadFailVisible("加载失败");
            }
        });
    }

    /**
     * Appends a review the current user just posted, only while the preview holds fewer than five
     * rows: with four rows it becomes the fifth, with five it is dropped here and seen only on the
     * full review screen.
     */
    public void addReview(long reviewId, UserBean atUserBean, String content, int floor){
        if (mNewsReviewBeanList.size()<5){
            NewsReviewBean bean=new NewsReviewBean();
            bean.reviewId=reviewId;
            bean.user=getLoginAccount().makeUserBean();
            // When no user was mentioned, atUser is left at its default.
            if (atUserBean!=null){
                bean.atUser =atUserBean;
            }
            bean.content=content;
            // The local time stands in as the review time since this bean is built on the device.
            bean.reviewTime=System.currentTimeMillis();
            bean.floor=floor;
            mNewsReviewBeanList.add(bean);
            mNewsReviewAdapter.addData(bean);
        }
    }

    private void likeRequest(NewsReviewBean mNewsReviewBean){
        if (mNewsReviewBean!=null){
            // The current state picks unlike or like; this method never changes the bean's like
            // flag or count, which change only when a NewsLikeChangeEvent reaches
            // onEventMainThread.
            boolean isLiked=mNewsReviewBean.isLiked();
            // Tapping like again, on any row, cancels the previous like request still in flight.
            if (mLastLikeController!=null){
                mLastLikeController.cancelController();
                mLastLikeController=null;
            }
            if (isLiked){
                mLastLikeController=NewsController.getInstance().unlikeReview(getLoginAccount(),mNewsReviewBean.reviewId,new Listener<Boolean>(){
                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        // A failed request only shows the error detail; no row state is rolled
                        // back since none was changed.
                        ToastUtils.show(getActivity(),error.getDetail());
                    }

                    @Override
                    public void onComplete(Controller controller) {
                        super.onComplete(controller);
                    }
                });
            }else {
                mLastLikeController=NewsController.getInstance().likeReview(getLoginAccount(),mNewsReviewBean.reviewId,new Listener<Boolean>(){
                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        ToastUtils.show(getActivity(),error.getDetail());
                    }
                });
            }
        }
    }

    private class NewsReviewAdapter extends CommonRcvAdapter<NewsReviewBean>{

        protected NewsReviewAdapter(List<NewsReviewBean> data) {
            super(data);
        }

        @Override
        public boolean hasCountView() {
            // The "see more" row appears only for a non-empty list whose item count reaches five.
            return !isDataEmpty()&&getItemCount()>=5;
        }

        @Override
        public AdapterCountItem onCreateCountItem() {
            return new CountItem(){
                @Override
                public void onUpdateViews() {
                    super.onUpdateViews();
                    count.setText("查看更多评论");
                    // setCompoundDrawables draws using the drawable's own bounds, so they are set
                    // from its minimum size first.
                    Drawable nav_up = getResources().getDrawable(R.drawable.more_right);
                    if (nav_up != null) {
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                        count.setCompoundDrawables(null, null, nav_up, null);
                    }
                }

                @Override
                public void onClickItem() {
                    super.onClickItem();
                    // Opens the full review list for the same news id.
                    NewsReviewsActivity.launch(getActivity(),mNewsId);
                }
            };
        }

        @Override
        public AdapterItem<NewsReviewBean> onCreateItem(int itemViewType) {
            return new NewsReviewItem(getActivity()){
                @Override
                public void onClickLike(NewsReviewBean model, int position) {
                    super.onClickLike(model, position);
                    // When interceptAvatar returns true the tap is dropped and no request is sent.
                    if (!InterceptUtils.interceptAvatar()) {
                        likeRequest(model);
                    }
                }

                @Override
                public void onClickReply(NewsReviewBean model) {
                    super.onClickReply(model);
                    // Reply taps do nothing until the host has called setReplyEventListener, and
                    // are also dropped when interceptAvatar returns true.
                    if (mReplyEventListener != null) {
                        if (!InterceptUtils.interceptAvatar()) {
                            mReplyEventListener.onClickReply(model);
                        }
                    }
                }

                @Override
                public void setBackground(View rootLayoutView) {
                    super.setBackground(rootLayoutView);
                    rootLayoutView.setBackgroundResource(R.color.white);
                }
            };
        }
    }

    /**
     * Updates every row with the event's reviewId: likeNum goes up by one on a like and down by
     * one otherwise, clamped at zero, so an unlike event on a count of 0 gives -1 and then 0.
     */
    public void onEventMainThread(NewsLikeChangeEvent event) {
        List<NewsReviewBean> mList = mNewsReviewAdapter.getData();
        for (int i=0;i<mList.size();i++){
            NewsReviewBean bean=mList.get(i);
            if (bean.reviewId == event.reviewId){
                bean.setLike(event.isLike);
                bean.likeNum=event.isLike?bean.likeNum+1:bean.likeNum-1;
                bean.likeNum = bean.likeNum < 0 ? 0 : bean.likeNum;
                mNewsReviewAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Ends the event subscription started in onCreate.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Implemented by the host and set through setReplyEventListener to handle reply taps.
     */
    interface ReplyEventListener {
        void onClickReply(NewsReviewBean reviewBean);
    }
}
