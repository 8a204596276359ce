/*
 * Shows a short vertical list of news items recommended for one news id and opens the right detail
 * screen when one is tapped. getInstance stores the id and a launch flag as arguments;
 * onViewCreated builds the list and adapter; onActivityCreated reads the arguments and starts the
 * load through NewsController. The load's cache and network callbacks replace the contents of the
 * single shared mRecommendNewsList and push it to the adapter. The adapter picks an item view from
 * each bean's showType, and its click handlers mark the news as read, launch a detail activity
 * and, when the flag is set, finish the host activity.
 */
package callara.client.android.petstar.ui.news;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.NewsImageTextItem;
import callara.client.android.petstar.ui.adapteritem.NewsVideoTextItem;
import callara.client.android.petstar.ui.news.Adapter.NewsRecommendGalleryItem;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsRecommendVideoFragment extends PetstarFragment {

    private LoadingView mLoadingView;
    private RecyclerView mRecycleView;
    private NewsListAdapter mNewsAdapter;

    private Controller mNewsController;
    /**
     * Id of the news whose recommendations are requested; it stays 0 until onActivityCreated
     * copies it from the arguments.
     */
    private long mNewsId;
    /**
     * When true, every item click also finishes the host activity after launching the next screen,
     * so the new detail screen replaces the current one instead of stacking on top of it.
     */
    private boolean isLanuchFromRecommend = false;
    /**
     * Final list shared by the adapter and the load callbacks; it is only ever cleared and
     * refilled in place, never replaced, so the adapter always holds the same instance.
     */
    private final List<NewsBean> mRecommendNewsList = new ArrayList<>();

    /**
     * The bundle keys "mNewsId" and "isLaunchFromRecommend" must match the ones read in
     * onActivityCreated, and the fragment must be created here so that getArguments there is not
     * null.
     */
    public static NewsRecommendVideoFragment getInstance(long newsId, boolean isLanuchFromRecommend) {
        NewsRecommendVideoFragment videoFragment = new NewsRecommendVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("mNewsId", newsId);
        bundle.putBoolean("isLaunchFromRecommend", isLanuchFromRecommend);
        videoFragment.setArguments(bundle);
        return videoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_recommend, null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mRecycleView = (RecyclerView) view.findViewById(R.id.recycle_view);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecycleView.setHasFixedSize(true);
        // The adapter wraps the same list that the callbacks refill, so it must exist before any
        // callback fires; loading only starts in onActivityCreated, which runs after this.
        mNewsAdapter = new NewsListAdapter(mRecommendNewsList);
        mRecycleView.setAdapter(mNewsAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the id was never put into the arguments, this yields 0 and the request is made for
        // news id 0.
        mNewsId = getArguments().getLong("mNewsId");
        isLanuchFromRecommend = getArguments().getBoolean("isLaunchFromRecommend", false);
        getRecommendNewsList();
    }

    private void getRecommendNewsList() {
        LogUtils.e("getRecommendNewsList");
        // Cancelling the previous request first keeps at most one request active, so results from
        // an older load cannot overwrite the list after a newer load has begun.
        if (mNewsController != null) {
            mNewsController.cancelController();
            mNewsController = null;
        }
        mNewsController = NewsController.getInstance().getNewsRecommend(getLoginAccount(),
                mNewsId,
                1,
                3,
                true,
                new Listener<NewsCateNewsBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, NewsCateNewsBean result, Object... datas) {
                        super.onCacheComplete(controller, result, datas);
                        // A null or empty cached result leaves the list and the loading view as
                        // they are and waits for onNext.
                        if (result != null && result.newsList != null && !result.newsList.isEmpty()) {
                            mRecommendNewsList.clear();
                            mRecommendNewsList.addAll(result.newsList);
                            mNewsAdapter.setData(mRecommendNewsList);
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        super.onCacheFail(controller);
                        // With nothing cached, the loading indicator stays up until onNext or
                        // onError replaces it.
                        mLoadingView.setLoading(true);
                    }

                    @Override
                    public void onNext(Controller controller, NewsCateNewsBean result, Object... datas) {
                        super.onNext(controller, result, datas);
                        // A non-empty network result hides the loading view and replaces the shown
                        // items; an empty or null result keeps whatever the cache filled and shows
                        // the no-data message instead.
                        if (result != null && result.newsList != null && !result.newsList.isEmpty()) {
                            mLoadingView.setLoading(false);
                            mRecommendNewsList.clear();
                            mRecommendNewsList.addAll(result.newsList);
                            mNewsAdapter.setData(mRecommendNewsList);
                        } else {
                            mLoadingView.setNoDataVisible("暂时没有推荐数据哦~");
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        super.onError(controller, e);
                        // Any failed request ends in the load-failed message, even if cached items
                        // are already on screen.
                        mLoadingView.setLoadFailVisible("加载失败");
                    }
                });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels any pending request and drops the reference, so a later getRecommendNewsList
        // starts with no previous controller.
        if (mNewsController != null) {
            mNewsController.cancelController();
            mNewsController = null;
        }
    }


    /**
     * The TYPE_ constants are showType values carried by NewsBean, not view types; getItemType
     * translates them into the view types that onCreateItem expects.
     */
    public class NewsListAdapter extends CommonRcvAdapter<NewsBean> {
        public static final int TYPE_IMAGE_TEXT = 1;
        public static final int TYPE_IMAGE_GALLERY = 2;
        public static final int TYPE_VIDEO_NEWS = 3;
        public static final int TYPE_VIDEO_TEXT = 4;

        protected NewsListAdapter(List<NewsBean> data) {
            super(data);
        }

        // Maps showType to item view types 0..3 used by onCreateItem
        @Override
        public int getItemType(int position, NewsBean newsBean) {
            // A showType outside 1 to 4 keeps the default 0, so such a bean is shown as an
            // image-text item.
            int type = 0;
            if (newsBean.showType == TYPE_IMAGE_TEXT) {
                type = 0;
            } else if (newsBean.showType == TYPE_IMAGE_GALLERY) {
                type = 1;
            } else if (newsBean.showType == TYPE_VIDEO_TEXT) {
                type = 2;
            } else if (newsBean.showType == TYPE_VIDEO_NEWS) {
                type = 3;
            }
            return type;
        }

        @Override
        public AdapterItem<NewsBean> onCreateItem(int type) {
            // getItemType only returns 0 to 3, and each of those values creates an item below, so
            // this null is never returned for items from this adapter.
            AdapterItem<NewsBean> item = null;
            if (type == 0) {
                item = new NewsImageTextItem() {
                    @Override
                    public int getLayoutResId() {
                        return R.layout.item_news_pic_text_video_recommend;
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        // The news is marked as read before the detail screen opens; all three
                        // item kinds follow the same mark, launch, optionally finish order.
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsDetailActivity.launch(getActivity(), model.newsId, true);
                        if (isLanuchFromRecommend){
                            getActivity().finish();
                        }
                    }
                };
            } else if (type == 1) {
                // The gallery item keeps its own layout, while the image-text and video items
                // below override theirs with the shared recommend layout.
                item = new NewsRecommendGalleryItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsImageTextActivity.launch(getActivity(), model.newsId, true);
                        if (isLanuchFromRecommend){
                            getActivity().finish();
                        }
                    }
                };
            } else if (type == 2 || type == 3) {
                // Both video show types (3 and 4) share this item, layout and detail screen, so
                // they look and behave the same in this list.
                item = new NewsVideoTextItem() {
                    @Override
                    public int getLayoutResId() {
                        return R.layout.item_news_pic_text_video_recommend;
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsVideoDetailActivity.launch(getActivity(), model.newsId, true);
                        if (isLanuchFromRecommend){
                            getActivity().finish();
                        }
                    }
                };
            }
            return item;
        }
    }


}
