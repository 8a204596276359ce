/*
 * Shows a vertical list of recommended news from the fragment arguments, with each row built by
 * the item type matching the bean's showType. getInstance packs the NewsCateNewsBean and an
 * isLaunchFromRecommend flag. onViewCreated builds the RecyclerView and an adapter over
 * mRecommendNewsList, and onActivityCreated later fills that same list. Tapping a row marks the
 * news read through NewsReadStatusManager and opens the matching detail screen. It also closes the
 * host activity when the flag is set.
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
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.NewsImageTextItem;
import callara.client.android.petstar.ui.adapteritem.NewsVideoTextItem;
import callara.client.android.petstar.ui.news.Adapter.NewsRecommendGalleryItem;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration2;

import java.util.ArrayList;
import java.util.List;

public class NewsRecommendImagesFragment extends PetstarFragment {

    private RecyclerView mRecycleView;
    private NewsCateNewsBean newsCateNewsBean;
    private NewsListAdapter mNewsAdapter;
    /**
     * Shared with the adapter from onViewCreated onward. It is cleared and refilled, never
     * replaced.
     */
    private final List<NewsBean> mRecommendNewsList = new ArrayList<>();
    private boolean isLaunchFromRecommend = false;

    public static NewsRecommendImagesFragment getInstance(NewsCateNewsBean newsBeanList, boolean isLaunchFromRecommend) {
        NewsRecommendImagesFragment mNewsRecommendImagesFragment = new NewsRecommendImagesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("newsCateNewsBean", newsBeanList);
        bundle.putBoolean("isLaunchFromRecommend", isLaunchFromRecommend);
        mNewsRecommendImagesFragment.setArguments(bundle);
        return mNewsRecommendImagesFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_recommed_images, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecycleView = (RecyclerView) view.findViewById(R.id.recycle_view);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecycleView.setHasFixedSize(true);
        mRecycleView.addItemDecoration(new DividerDecoration2(getContext(), 20, getResources().getColor(R.color.transparent)));
        mNewsAdapter = new NewsListAdapter(mRecommendNewsList);
        mRecycleView.setAdapter(mNewsAdapter);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newsCateNewsBean = (NewsCateNewsBean) getArguments().getSerializable("newsCateNewsBean");
        isLaunchFromRecommend = getArguments().getBoolean("isLaunchFromRecommend", false);
        // Runs after onViewCreated, so mNewsAdapter already exists here. A null bean, a null list
        // or an empty list leaves the rows empty.
        if (newsCateNewsBean != null && newsCateNewsBean.newsList != null && !newsCateNewsBean.newsList.isEmpty()) {
            mRecommendNewsList.clear();
            mRecommendNewsList.addAll(newsCateNewsBean.newsList);
            mNewsAdapter.setData(mRecommendNewsList);
        }

    }

    @Override
    protected void onRelease() {
        super.onRelease();

    }

    /**
     * Maps showType values to view types 0 to 3. showType 4 (TYPE_VIDEO_TEXT) maps to view type 2
     * and showType 3 (TYPE_VIDEO_NEWS) to view type 3, and both build the same video row.
     */
    public class NewsListAdapter extends CommonRcvAdapter<NewsBean> {
        public static final int TYPE_IMAGE_TEXT = 1;
        public static final int TYPE_IMAGE_GALLERY = 2;
        public static final int TYPE_VIDEO_NEWS = 3;
        public static final int TYPE_VIDEO_TEXT = 4;

        protected NewsListAdapter(List<NewsBean> data) {
            super(data);
        }

        // 视图类型：0 图文，1 图集，2 视频图文，3 视频新闻
        @Override
        public int getItemType(int position, NewsBean newsBean) {
            // Example: showType 2 returns 1, the gallery row. Any showType outside 1 to 4 falls
            // back to 0, the image-text row.
            if (newsBean.showType == TYPE_IMAGE_TEXT) {
                return 0;
            } else if (newsBean.showType == TYPE_IMAGE_GALLERY) {
                return 1;
            } else if (newsBean.showType == TYPE_VIDEO_TEXT) {
                return 2;
            } else if (newsBean.showType == TYPE_VIDEO_NEWS) {
                return 3;
            }
            return 0;
        }

        @Override
        public AdapterItem<NewsBean> onCreateItem(int itemViewType) {
            // getItemType only returns 0 to 3, so the closing null is never reached for this
            // adapter's own view types.
            if (itemViewType == 0) {
                return new NewsImageTextItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        // Each click handler follows the same order: mark the news read, launch
                        // its screen with the news id and true, then finish the host activity if
                        // launched from a recommendation.
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsDetailActivity.launch(NewsRecommendImagesFragment.this.getActivity(), model.newsId, true);
                        if (isLaunchFromRecommend) {
                            NewsRecommendImagesFragment.this.getActivity().finish();
                        }

                    }

                    @Override
                    public void onBindViews(View root) {
                        super.onBindViews(root);
                        setBackgroundColorDark();
                    }
                };
            } else if (itemViewType == 1) {
                // Gallery rows open NewsImageTextActivity instead of NewsDetailActivity.
                return new NewsRecommendGalleryItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsImageTextActivity.launch(NewsRecommendImagesFragment.this.getActivity(), model.newsId, true);
                        if (isLaunchFromRecommend) {
                            NewsRecommendImagesFragment.this.getActivity().finish();
                        }
                    }
                };
            } else if (itemViewType == 2 || itemViewType == 3) {
                // View types 2 and 3 share this row, which opens NewsVideoDetailActivity.
                return new NewsVideoTextItem() {

                    @Override
                    public void onBindViews(View root) {
                        super.onBindViews(root);
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsVideoDetailActivity.launch(NewsRecommendImagesFragment.this.getActivity(), model.newsId, true);
                        if (isLaunchFromRecommend) {
                            NewsRecommendImagesFragment.this.getActivity().finish();
                        }
                    }
                };
            }
            return null;
        }
    }


}
