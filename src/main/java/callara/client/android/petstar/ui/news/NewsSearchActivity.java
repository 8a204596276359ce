/*
 * Runs a news keyword search screen with a text field, a button that toggles between searching and
 * cancelling, a list of recent keywords, and a paged list of results. Every search, whether typed,
 * sent from the keyboard or picked from the history, goes through search(). That method stores the
 * keyword in mSearchString, moves it to the front of the history and asks the page loader for the
 * first page. The loader's request methods read mSearchString. mGetNewsListListener fills the
 * shared mNewsList, decides whether more pages remain and sets the result-count header. Emptying
 * the field or pressing back clears the results and returns to the history or tip view.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.NewsGalleryItem;
import callara.client.android.petstar.ui.adapteritem.NewsImageTextItem;
import callara.client.android.petstar.ui.adapteritem.NewsVideoTextItem;
import callara.client.android.petstar.ui.adapteritem.TextHeadItem;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * launch() builds a plain explicit intent with no extras, so the screen always starts with an
 * empty field and reads its history itself.
 */
public class NewsSearchActivity extends PetstarActivity {
    public static void launch(final Activity activity) {
        Intent intent = new Intent(activity, NewsSearchActivity.class);
        activity.startActivity(intent);
    }

    private EditText mSearchEditView;
    private View mClearSearchRecordView;
    private View mSearchTipView;
    private TextView mSearchOrCancelView;
    private ListView mSearchHistoryListView;
    private RecyclerView mNewsRecycleView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private NewsListAdapter mNewsListAdapter;
    private PageDataLoader<NewsCateNewsBean> mNewsListDataLoader;
    /**
     * Holds the results of every page loaded for the current search. It is passed to
     * NewsListAdapter at creation and again through setData in onComplete, and it is cleared when
     * a first page arrives or the results are cleared.
     */
    public final List<NewsBean> mNewsList = new ArrayList<>();
    /**
     * Request currently in flight for a result page. It is kept so that starting another page
     * request cancels it first.
     */
    private Controller mGetNewsListController;
    private SearchAdapter mRecordsAdapter;
    /**
     * Keyword last accepted by search(). The page requests send it to the server, and the item
     * views use it to highlight matches in titles. It stays empty until the first search.
     */
    private String mSearchString = "";
    /**
     * Recent keywords, newest first, reordered and trimmed by saveNewsSearchHistory. It is the
     * backing list of mRecordsAdapter, so changes to it need notifyDataSetChanged to show.
     */
    private final List<String> mSearchHistoryKeyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_search);
        // initView must come before initData, because the history callbacks in initData touch the
        // list view, the tip view and mRecordsAdapter that initView creates.
        initView();
        initData();
    }

    private void initView() {
        initTitleBar();
        mSearchTipView = findViewById(R.id.layout_search_tip);
        // The footer is inflated without a parent and carries the control that clears the search
        // history.
        View footView = LayoutInflater.from(this).inflate(R.layout.item_expert_help_search_list_foot, null);
        mClearSearchRecordView = footView.findViewById(R.id.emtpy_search_records);
        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancelView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchHistoryListView = (ListView) findViewById(R.id.records_listview);
        // On older Android versions a ListView footer had to be added before setAdapter, so this
        // order is kept.
        mSearchHistoryListView.addFooterView(footView);
        mRecordsAdapter = new SearchAdapter(mSearchHistoryKeyList, this);
        mSearchHistoryListView.setAdapter(mRecordsAdapter);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(this);
        mNewsListAdapter = new NewsListAdapter(mNewsList);
        mNewsRecycleView = (RecyclerView) findViewById(R.id.recycler_view);
        mNewsRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mNewsRecycleView.setHasFixedSize(true);
        mNewsRecycleView.setAdapter(mNewsListAdapter);
        setListener();
        // The loader is built last because it takes the already configured RecyclerView.
        initDataLoad(mLoadingView);
    }

    private void initDataLoad(LoadingView mLoadingView) {
        // The anonymous loader supplies the two request methods. Each one cancels a pending
        // request before starting a new one, so a newer request replaces an older one. The last
        // constructor argument is 5 on Wi-Fi and 2 otherwise.
        mNewsListDataLoader = new PageDataLoader<NewsCateNewsBean>(mNewsRecycleView, true, 20,
                NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<NewsCateNewsBean> listener,
                                          boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mGetNewsListController != null) {
                    mGetNewsListController.cancelController();
                    mGetNewsListController = null;
                }
                // pageNextNo is ignored; paging relies only on pageNum and pageSize. The cache
                // flag is passed through from the caller.
                mGetNewsListController = NewsController.getInstance().getSearchNews(getLoginAccount(), needCache, mSearchString, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<NewsCateNewsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mGetNewsListController != null) {
                    mGetNewsListController.cancelController();
                    mGetNewsListController = null;
                }
                // Later pages never ask for cached data.
                mGetNewsListController = NewsController.getInstance().getSearchNews(getLoginAccount(), false, mSearchString, pageNum, pageSize, listener);
            }
        };
        // Responses for every page are routed to mGetNewsListListener, which owns the list and
        // load-more updates.
        mNewsListDataLoader.setDelegateLoadListener(mGetNewsListListener);
        mNewsListDataLoader.setLoadMoreView(mLoadMoreView);
        mNewsListDataLoader.setLoadingView(mLoadingView);
        // Load-more starts enabled; onNext turns it on or off after each page by comparing the
        // loaded count with the server total.
        mNewsListDataLoader.setLoadMoreEnabled(true);
    }

    private void searchData() {
        mSearchHistoryListView.setVisibility(View.GONE);
        // needCache is false, so a new search always asks the server rather than serving a cached
        // result for an earlier keyword.
        mNewsListDataLoader.loadFirstPageData(false);
    }

    private void initData() {
        // The history arrives only through the cache callback. With empty keywords, a cache
        // failure or an error, the history list stays hidden and the tip view is left unchanged.
        NewsController.getInstance().getNewsSearchHistory(getLoginAccount(), new Listener<ExpertHelpKeywordsBean>() {
            @Override
            public void onCacheComplete(Controller controller, ExpertHelpKeywordsBean result, Object... otherResults) {
                if (null != result && result.keywords != null && !result.keywords.isEmpty()) {
                    // addAll appends, so any keyword already saved by a search made before this
                    // callback stays ahead of the loaded ones.
                    mSearchHistoryKeyList.addAll(result.keywords);
                    mSearchHistoryListView.setVisibility(View.VISIBLE);
                    mSearchTipView.setVisibility(View.GONE);
                    mRecordsAdapter.notifyDataSetChanged();
                } else {
                    mSearchHistoryListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                mSearchHistoryListView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mSearchHistoryListView.setVisibility(View.GONE);
            }
        });
    }

    private void showClearSearchHistoryDialog() {
        // The supplied callback deletes the stored history and the in-memory list, then shows the
        // tip in place of the list.
        getDialogModule().showTwoButtonDialog("确定清空历史记录吗？", "清除", "取消", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                getLoginAccount().getLocalNewsStore().deleteNewsSearchHistory();
                mSearchHistoryKeyList.clear();
                mSearchHistoryListView.setVisibility(View.GONE);
                mSearchTipView.setVisibility(View.VISIBLE);
            }
        }, null);
    }

    private void setListener() {
        mSearchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // addFooterView(View) registers the footer's data as null. A click on the footer
                // row therefore yields null here and is skipped by the emptiness check.
                String keyword = (String) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(keyword)) {
                    search(keyword);
                }
            }
        });

        mClearSearchRecordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showClearSearchHistoryDialog();
            }
        });

        mSearchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or whitespace-only field sets the cancel label, shows the history when
                // there is any and the tip otherwise, and drops the current results. Any other
                // text sets the search label. search() itself calls setText, which comes through
                // here with non-empty text.
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    mSearchOrCancelView.setText("取消");
                    if (!mSearchHistoryKeyList.isEmpty()) {
                        mSearchHistoryListView.setVisibility(View.VISIBLE);
                        mSearchTipView.setVisibility(View.GONE);
                    } else {
                        mSearchHistoryListView.setVisibility(View.GONE);
                        mSearchTipView.setVisibility(View.VISIBLE);
                    }
                    clearSearchResultList();
                } else {
                    mSearchOrCancelView.setText("搜索");
                }
            }
        });
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: {
                        String keyword = mSearchEditView.getText().toString().trim();
                        if (!TextUtils.isEmpty(keyword)) {
                            search(keyword);
                        }
                    }
                    break;
                    default:
                        break;
                }
                return false;
            }
        });

        mSearchOrCancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                String keyword = mSearchEditView.getText().toString().trim();
                // The action depends on the label. With the search label it searches; an empty
                // keyword is ignored inside search(). With the cancel label, an empty field closes
                // the screen, and a non-empty field is emptied, which through afterTextChanged
                // clears the results.
                if (mSearchOrCancelView.getText().toString().equals("搜索")) {
                    search(keyword);
                } else {
                    if (StringUtils.isEmpty(keyword)) {
                        finish();
                    } else {
                        mSearchEditView.setText("");
                    }
                }
            }
        });

        // Accepts the Search, Go and Done IME actions and hardware Search or Enter keys, but acts
        // only while the button shows the search label. It then goes through performClick so
        // keyboard and button take the same path. It returns true only in that case, so other
        // actions keep their default handling.
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null
                                && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ||
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (mSearchOrCancelView.getText().toString().equals("搜索")) {
                        mSearchOrCancelView.performClick();
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    private void clearSearchResultList() {
        // The adapter is cleared only when there is something to remove. The no-data and load-fail
        // states of the loading view are hidden every time, so a stale message does not remain
        // over the history.
        if (!mNewsList.isEmpty()) {
            mNewsList.clear();
            mNewsListAdapter.clearDatas();
        }
        mLoadingView.setNoDataVisible(false);
        mLoadingView.setLoadFailVisible(false);
    }

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden after finishing, whether the screen closes from the title bar,
        // the cancel button or back.
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("搜索");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Order matters here. mSearchString is set before searchData because the loader's request
     * methods read it. setText fires afterTextChanged, which sets the search label until onNext or
     * onError sets the cancel label again. setSelection moves the cursor to the end of the
     * keyword.
     */
    private void search(String keyword) {
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
        if (!TextUtils.isEmpty(keyword)) {
            mSearchString = keyword;
            saveNewsSearchHistory(keyword);
            mSearchEditView.setText(keyword);
            mSearchEditView.setSelection(keyword.length());
            clearSearchResultList();
            // saveNewsSearchHistory has just reordered the backing list, so the history view is
            // refreshed even though searchData hides it.
            mRecordsAdapter.notifyDataSetChanged();
            mSearchTipView.setVisibility(View.GONE);
            searchData();
        }
    }

    @NonNull
    private void saveNewsSearchHistory(String keyword) {
        // Keeps most-recent-first order. Example: from [a,b,c,d], searching "b" gives [b,a,c,d],
        // and searching "e" gives [e,a,b,c], because with four or more entries the last one is
        // dropped before inserting.
        if (mSearchHistoryKeyList.contains(keyword)) {
            mSearchHistoryKeyList.remove(keyword);
            mSearchHistoryKeyList.add(0, keyword);
        } else if (mSearchHistoryKeyList.size() >= 4) {
            mSearchHistoryKeyList.remove(mSearchHistoryKeyList.size() - 1);
            mSearchHistoryKeyList.add(0, keyword);
        } else {
            mSearchHistoryKeyList.add(0, keyword);
        }

        // The whole reordered list is saved each time, not just the new keyword.
        NewsController.getInstance().saveNewsSearchHistory(getLoginAccount(), new ExpertHelpKeywordsBean(mSearchHistoryKeyList));
    }

    @Override
    public void onBackPressed() {
        // The first back press with results on screen clears them and shows the history list. The
        // next back press, with no results, leaves the screen.
        if (!mNewsList.isEmpty()) {
            clearSearchResultList();
            mSearchHistoryListView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the history keywords. Its list is the activity's mSearchHistoryKeyList, so edits made
     * there are visible after notifyDataSetChanged; getCount treats a null list as empty.
     */
    public class SearchAdapter extends BaseAdapter {
        private List<String> list;
        private LayoutInflater mLayoutInflater;

        public SearchAdapter(List<String> list, Context mContext) {
            this.list = list;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void setData(List<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, so they change whenever the history is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchViewHolder viewHolder;
            // A new row is inflated only when there is no view to reuse. A reused row carries its
            // holder in the tag, which saves repeated findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_expert_help_search_list, parent, false);

                viewHolder = new SearchViewHolder();
                viewHolder.searchItemView = (TextView) convertView.findViewById(R.id.search_item_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
            }

            String keyword = getItem(position);
            viewHolder.searchItemView.setText(keyword);
            return convertView;
        }
    }

    public class SearchViewHolder {
        public TextView searchItemView;
    }

    /**
     * Renders the search results with a count header, one of three item layouts chosen by
     * showType, and a load-more footer tied to mNewsListDataLoader.
     */
    public class NewsListAdapter extends CommonRcvAdapter<NewsBean> {
        /**
         * Server showType codes. getItemType maps 1, 2 and 4 to view types 0, 1 and 2.
         */
        public static final int TYPE_IMAGE_TEXT = 1;
        public static final int TYPE_IMAGE_GALLERY = 2;
        public static final int TYPE_VIDEO_TEXT = 4;
        private String searchResultCount = "";

        protected NewsListAdapter(List<NewsBean> data) {
            super(data);
        }

        public void setSearchCount(int count) {
            // Only builds the text; the header shows it on its next update. Example: a count of 37
            // gives "共搜索到37篇文章".
            searchResultCount = "共搜索到" + count + "篇文章";
        }

        @Override
        public boolean hasHeadView() {
            // The header appears only when there is at least one result, so an empty search shows
            // no count line.
            return getDataCount() > 0;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new TextHeadItem() {
                @Override
                public void onUpdateViews() {
                    super.onUpdateViews();
                    mTextView.setText(searchResultCount);
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // The footer appears only when the adapter has items and the loader still allows more
            // pages.
            return getItemCount() != 0 && mNewsListDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(NewsSearchActivity.this.getContext()) {
                @Override
                public void onUpdateViews() {
                    super.onUpdateViews();
                    // The footer spinner shows only while a later page loads. A first-page load is
                    // shown by the loading view instead.
                    if (mNewsListDataLoader.isLoading() && !mNewsListDataLoader.isLoadFirst()) {
                        mLoadingMoreView.setVisibility(View.VISIBLE);
                    } else {
                        mLoadingMoreView.setVisibility(View.GONE);
                    }
                }
            };
        }

        // View types: 0 image-text (default), 1 gallery, 2 video
        @Override
        public int getItemType(int position, NewsBean newsBean) {
            // Any showType outside the three codes falls back to type 0; for example, showType 3
            // renders as image-text.
            int type = 0;
            if (newsBean.showType == TYPE_IMAGE_TEXT) {
                type = 0;
            } else if (newsBean.showType == TYPE_IMAGE_GALLERY) {
                type = 1;
            } else if (newsBean.showType == TYPE_VIDEO_TEXT) {
                type = 2;
            }
            return type;
        }

        @Override
        public AdapterItem<NewsBean> onCreateItem(int itemViewType) {
            if (itemViewType == 0) {
                return new NewsImageTextItem() {
                    @Override
                    public int getLayoutResId() {
                        // Each item type overrides the layout with a search-specific one.
                        return  R.layout.item_news_pic_text_search;
                    }

                    @Override
                    public void onUpdateViews(NewsBean model, int position) {
                        super.onUpdateViews(model, position);
                        // When getMatchSpannableString gives null, the plain title set by the
                        // parent update stays.
                        SpannableString mSpannableString = StringUtils.getMatchSpannableString(model.title, mSearchString);
                        if (null != mSpannableString) {
                            mTvTitle.setText(mSpannableString);
                        }
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        // The item is marked as read before the detail screen opens, so it already
                        // counts as read on the way back.
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsDetailActivity.launch(NewsSearchActivity.this.getActivity(), model.newsId, false);
                    }
                };
            } else if (itemViewType == 1) {
                return new NewsGalleryItem() {
                    @Override
                    public int getLayoutResId() {
                        return R.layout.item_news_pic_gallery_search;
                    }


                    @Override
                    public void onUpdateViews(NewsBean model, int position) {
                        super.onUpdateViews(model, position);
                        SpannableString mSpannableString = StringUtils.getMatchSpannableString(model.title, mSearchString);
                        if (null != mSpannableString) {
                            mTvTitle.setText(mSpannableString);
                        }
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsImageTextActivity.launch(NewsSearchActivity.this.getActivity(), model.newsId, false);
                    }
                };
            } else if (itemViewType == 2) {
                return new NewsVideoTextItem() {
                    @Override
                    public int getLayoutResId() {
                        // Video items reuse the same search layout as image-text items.
                        return R.layout.item_news_pic_text_search;
                    }

                    @Override
                    public void onUpdateViews(NewsBean model, int position) {
                        super.onUpdateViews(model, position);
                        SpannableString mSpannableString = StringUtils.getMatchSpannableString(model.title, mSearchString);
                        if (null != mSpannableString) {
                            mTvTitle.setText(mSpannableString);
                        }
                    }

                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        NewsReadStatusManager.addReadNews(model.newsId);
                        NewsVideoDetailActivity.launch(NewsSearchActivity.this.getActivity(), model.newsId, false);
                    }
                };
            } else {
                // getItemType only returns 0, 1 or 2, so this branch is not reached through it.
                return null;
            }
        }
    }

    private Listener<NewsCateNewsBean> mGetNewsListListener = new Listener<NewsCateNewsBean>() {
        @Override
        public void onNext(Controller controller, NewsCateNewsBean result, Object... otherResults) {
            // Returns early when getActivity() gives null, so no views are touched after the
            // screen is gone.
            if (getActivity() == null) {
                return;
            }
            // Sets the cancel label back, since the text set by search() had switched it to the
            // search label.
            mSearchOrCancelView.setText("取消");
            // A first page replaces the earlier results, and later pages append to them.
            if (mNewsListDataLoader.isLoadFirst()) {
                mNewsList.clear();
            }

            if (null != result) {
                if (null != result.newsList && !result.newsList.isEmpty()) {
                    mNewsList.addAll(result.newsList);
                    // The count is updated only when a page brings items, so an empty later page
                    // keeps the header unchanged.
                    mNewsListAdapter.setSearchCount(result.count);
                }

                // Load-more stays on while a page brings items and the loaded total is below the
                // server count. Example: with a count of 45 and pages of 20, 20 and 5, it is still
                // on at 40 and turns off at 45. A null result leaves the flag unchanged.
                if (null != result.newsList && !result.newsList.isEmpty() && mNewsList.size() < result.count) {
                    mNewsListDataLoader.setLoadMoreEnabled(true);
                } else {
                    mNewsListDataLoader.setLoadMoreEnabled(false);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // Runs after each page. An empty list shows the no-data message, and the adapter
            // receives the list again so it redraws.
            if (mNewsList.isEmpty()) {
                mNewsListDataLoader.setNoDataVisible(getString(R.string.searched_no_data));
            }
            mNewsListAdapter.setData(mNewsList);
            mNewsRecycleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getActivity() == null) {
                return;
            }
            mSearchOrCancelView.setText("取消");
            // With nothing loaded, the failure goes to the loading view's fail state. Otherwise
            // the error detail is shown as a toast and the last adapter position is redrawn, so
            // the footer spinner is hidden.
            if (mNewsList.isEmpty()) {
                mNewsListDataLoader.setLoadFail("数据加载失败");
            } else {
                ToastUtils.show(getContext(), error.getDetail());
                mNewsListAdapter.notifyItemChanged(mNewsListAdapter.getItemCount() - 1);
            }
        }
    };

}
