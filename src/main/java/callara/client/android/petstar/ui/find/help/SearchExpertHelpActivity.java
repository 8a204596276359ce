/*
 * Runs a search screen for expert help posts of one type. A keyword typed in the field or tapped
 * in the history list goes through search(), which moves it to the front of the stored history and
 * starts a paged request. Pages are added to mExpertHelpBeanList, which SearchResultAdapter reads
 * directly and renders with each keyword character highlighted in the title and content. A history
 * list, a keyword list and a result list with a loading view share the screen, and each handler
 * sets their visibility itself. The text of the button beside the field also acts as the screen's
 * mode and decides what a tap or an editor action does. Category icons load separately into a map
 * keyed by help type, and result rows read that map.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * The result list with its loading view counts as showing results; onBack reads the loading view's
 * visibility for this.
 */
public class SearchExpertHelpActivity extends PetstarActivity {

    /**
     * Intent extra key for the help type. onCreate falls back to ExpertHelpBean.TYPE_All when the
     * extra is missing.
     */
    public static final String SEARCH_TYPE = "search_type";

    private ListView mSearchListView;
    private ListView mRecordsListView;

    private TitleBar mTitleBar;
    private EditText mSearchEditView;
    private TextView mSearchOrCancleView;
    /**
     * Holds the search history. A failed load is replaced with an empty bean, so once
     * initSearchListView has run, this bean and its keywords list are non-null. That list is the
     * same object the history adapter shows.
     */
    private ExpertHelpKeywordsBean mExpertHelpKeywordsBean;
    private final SearchAdapter mRecordsAdapter = new SearchAdapter();

    private final SearchAdapter mSearchAdapter = new SearchAdapter();
    private final SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter();
    /**
     * Result rows gathered across pages. SearchResultAdapter reads this list directly, so each
     * change must be followed by a notify call on that adapter.
     */
    public final List<ExpertHelpBean> mExpertHelpBeanList = new ArrayList<>();

    private ListView mSearchResultListView;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;

    private LayoutInflater mLayoutInflater;

    /**
     * True while a search page request is running. Mugen reads it through isLoading, so scrolling
     * does not start a second page request on top of it.
     */
    private boolean isLoading;

    private View mFootView;

    private final List<String> suggestList = new ArrayList<>();
    /**
     * 1-based number of the next page to request. It is reset to 1 for a new keyword and advanced
     * only in onNext.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;

    private BaseAttacher mLoadMoreAttacher;

    private int mScreenWidth;

    /**
     * The last search request started here. It is cancelled before the next one starts.
     */
    private Controller mLastContrller;

    /**
     * The keyword of the current search. The result adapter highlights with it, and the cancel
     * button uses it to pick which list to return to. mSearchString holds the text sent to the
     * server, and search() sets both together.
     */
    private String initKeyword = "";
    private String mSearchString = "";

    /**
     * Set when a search starts and cleared when the user cancels back to the lists. Search
     * callbacks do nothing while it is false.
     */
    private boolean isSearch;

    private int mType;

    /**
     * Starts this screen for one help type, which is passed through the SEARCH_TYPE extra.
     */
    public static void launch(Activity activity, int type) {
        Intent intent = new Intent(activity, SearchExpertHelpActivity.class);
        intent.putExtra(SEARCH_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_search);

        mType = getIntent().getIntExtra(SEARCH_TYPE, ExpertHelpBean.TYPE_All);
        mLayoutInflater = LayoutInflater.from(this);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        initTitleBar();
        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mRecordsListView = (ListView) findViewById(R.id.records_listview);
        mSearchListView = (ListView) findViewById(R.id.search_listview);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        // Footer of the history list; it holds the clear-history button. It is inflated without a
        // parent, and the ListView gives it layout params when the footer is added.
        mFootView = mLayoutInflater.inflate(R.layout.item_expert_help_search_list_foot, null);
        // The load-more view is added before any adapter is set, because older Android versions
        // require footers to be added before setAdapter.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mLoadingView = (LoadingView) findViewById(R.id.loginLoadingView);
        mLoadingView.setVisibility(View.GONE);
        mScreenWidth = ScreenUtils.getScreenWidth(this);
        setListener();

        // Mugen calls onLoadMore when the result list nears its end. isLoading reports the flag,
        // so a request already in flight is not repeated.
        mLoadMoreAttacher = Mugen.with(mSearchResultListView, new MugenCallbacks() {

            @Override
            public void onLoadMore() {
                searchMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The offset is picked from the connection type once, at creation. A later change of
        // network does not update it.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);

        // The history loads first, and the adapters are attached only when it arrives, in
        // initSearchListView. Category icons load at the same time, and a cached copy is allowed.
        initData();
        loadCategoryData(true);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10200));
    }

    /**
     * A new keyword always starts again at page 1.
     */
    private void searchData() {
        mPageNextNo = 1;
        searchDataImpl();
    }

    /**
     * Continues from mPageNextNo as the last successful page left it, so a page that failed is
     * requested again.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    private void searchDataImpl() {
        if (null != mLastContrller) {
            mLastContrller.cancelController();
        }
        // The request uses mSearchString, not the current field text, so editing the field after a
        // search does not change later pages.
        mLastContrller = FindHelpController.getInstance().getHelpSearch(getLoginAccount(), mType, mSearchString, mPageNextNo, mPageSize, new Listener<GetExpertHelpListBean>() {

            @Override
            public void onStart(final Controller controller) {
                // Hides the keyboard and both keyword lists and marks a load in progress before
                // any result arrives.
                KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                isLoading = true;
                mRecordsListView.setVisibility(View.GONE);
                mSearchListView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);

                // From page 2 on, the footer at the bottom of the list shows the loading text. The
                // first page uses the full loading view instead and keeps the footer hidden.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }

                if (mPageNextNo == 1) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.setLoading("正在搜索...");
                }
            }

            @Override
            public void onNext(Controller controller, GetExpertHelpListBean result,
                               Object... otherResults) {

                // Results that arrive after the user has cancelled (isSearch false) are dropped.
                // They touch neither the list nor the page number.
                if (isSearch) {
                    // The first page replaces whatever rows were shown before.
                    if (mPageNextNo <= 1) {
                        mLoadingView.setLoading(false);
                        mExpertHelpBeanList.clear();
                        mSearchResultAdapter.notifyDataSetInvalidated();
                    }

                    if (result != null) {
                        if (result.helps != null && !result.helps.isEmpty()) {
                            mExpertHelpBeanList.addAll(result.helps);
                            mSearchResultAdapter.notifyDataSetChanged();
                        }

                        // Load more stays on only while a page had rows and the list is still
                        // shorter than result.count. For example, with a count of 45 and a page
                        // size of 20, the list holds 20 and then 40, so load more stays on; at 45
                        // it is turned off.
                        if (result.helps == null || result.helps.isEmpty()) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            if (mExpertHelpBeanList.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        }

                    }
                    // The footer is set to its end text after every page. When load more stays
                    // enabled, the next onStart sets the loading text again.
                    mLoadMoreView.noMoreText();

                    if (mExpertHelpBeanList.isEmpty()) {
                        mLoadingView.setNoDataVisible("没有查找到相关帖子");
                    } else {
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                    // Advanced after every successful response, even one with an empty page.
                    mPageNextNo++;

                    isLoading = false;

                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (isSearch) {
                    // Code 300 is treated as "no matching posts" rather than as a failure. The
                    // first page shows the empty state, and later pages show a toast instead.
                    if(error.getCode() == 300){
                        if (mPageNextNo <= 1) {
                            mLoadingView.setNoDataVisible("没有查找到相关帖子");
                        } else {
                            ToastUtils.show(getContext(), "没有查找到相关帖子");
                        }

                    }else{
                        // For other errors, the first page shows the failure view with the error
                        // detail. Later pages only show a toast, so rows already listed stay on
                        // screen.
                        if (mPageNextNo <= 1) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                        } else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }


                    mLoadMoreView.noMoreText();
                    isLoading = false;
                    // Load more is re-enabled after an error other than code 300, so scrolling
                    // again retries the same page number, because mPageNextNo was not advanced.
                    mLoadMoreAttacher.setLoadMoreEnabled(error.getCode() != 300);
                }
            }
        });
    }

    /**
     * Only the cache and error callbacks are handled, so the history comes from the local store.
     * Every one of the three paths, including a cache miss or an error, ends in
     * initSearchListView, which attaches all the adapters.
     */
    private void initData() {
        FindHelpController.getInstance().getExpertHelpKeywords(getLoginAccount(), new Listener<ExpertHelpKeywordsBean>() {
            @Override
            public void onCacheComplete(Controller controller, ExpertHelpKeywordsBean result, Object... otherResults) {
                initSearchListView(result);
            }

            @Override
            public void onCacheFail(Controller controller) {
                initSearchListView(null);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                initSearchListView(null);
            }
        });
    }

    /**
     * Builds an empty history when none was loaded, then attaches the history, result and keyword
     * adapters. The result list has no adapter until this runs.
     */
    private void initSearchListView(ExpertHelpKeywordsBean result) {
        mExpertHelpKeywordsBean = result;
        if (null == mExpertHelpKeywordsBean) {
            mExpertHelpKeywordsBean = new ExpertHelpKeywordsBean();
            mExpertHelpKeywordsBean.keywords = new ArrayList<>();
            mRecordsListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
        // The footer is added before setAdapter, following the same order rule as the result
        // list's footer.
        mRecordsListView.addFooterView(mFootView);
        mRecordsAdapter.setData(mExpertHelpKeywordsBean.keywords);
        mRecordsListView.setAdapter(mRecordsAdapter);
        mSearchResultListView.setAdapter(mSearchResultAdapter);
        mSearchListView.setAdapter(mSearchAdapter);
    }

    private void setListener() {
        // parent.getAdapter() is the list's wrapping adapter, so tapping the footer gives a null
        // item. The isEmpty check filters that out.
        mRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String keyword = (String) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(keyword)) {
                    search(keyword);
                }
            }
        });
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String keyword = (String) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(keyword)) {
                    search(keyword);
                }
            }
        });
        // The load-more footer gives a null item when tapped, and the null check skips it. A real
        // row opens the detail screen for a result.
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    ExpertHelpBean bean = (ExpertHelpBean) parent.getAdapter().getItem(position);
                    if (null != bean) {
                        ExpertHelpDetailActivity.launchForResult(SearchExpertHelpActivity.this, bean, 352);
                    }
                }
            }
        });

        // Asks for confirmation, then deletes the stored history and clears the in-memory list.
        // That list is the same object the history adapter holds, so notifying redraws it empty.
        getUIModule().setViewInertOnClickListener(mFootView, R.id.emtpy_search_records, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                new MaterialDialog.Builder(getActivity()).title("确定清空历史记录吗？").positiveText("清除").negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        getLoginAccount().getLocalFindHelpStore().deleteExpertHelpKeywordsBean();
                        mExpertHelpKeywordsBean.keywords.clear();
                        mRecordsAdapter.notifyDataSetChanged();
                        mRecordsListView.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.GONE);
                    }
                }).show();
            }
        });
        // Keeps the button label in step with the field. Empty trimmed text shows 取消 and brings
        // back the history list; any other text shows 搜索. Button clicks and editor actions read
        // this label as the mode.
        mSearchEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mSearchListView.setVisibility(View.GONE);
                    mRecordsListView.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    mSearchOrCancleView.setText("搜索");
                }
            }
        });
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String keyword = mSearchEditView.getText().toString().trim();
                        if (!TextUtils.isEmpty(keyword)) {
                            search(keyword);
                            break;
                        }
                }
                return false;
            }
        });
        // When the label is 搜索, a tap searches the trimmed text, and search() ignores empty text.
        // Otherwise, an empty field closes the screen, and a filled field leaves the results.
        mSearchOrCancleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                } else {
                    if (mSearchEditView.getText().toString().trim().isEmpty()) {
                        finish();
                    } else {
                        // The flag is cleared first so that callbacks from a request still in
                        // flight are ignored.
                        isSearch = false;
                        mSearchEditView.setText("");
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.setNoDataVisible(false);
                        // Goes back to the history list unless a search has been made and keywords
                        // are loaded in suggestList, in which case that keyword list shows.
                        if (TextUtils.isEmpty(initKeyword)) {
                            mSearchListView.setVisibility(View.GONE);
                            mRecordsListView.setVisibility(View.VISIBLE);
                        } else {
                            if (suggestList.size() > 0) {
                                mSearchListView.setVisibility(View.VISIBLE);
                                mRecordsListView.setVisibility(View.GONE);
                            } else {
                                mSearchListView.setVisibility(View.GONE);
                                mRecordsListView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        // The keyboard's search, go or done action, or a hardware search or enter key, taps the
        // button only while it reads 搜索. The method returns true then, to consume the action, and
        // false otherwise.
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                        mSearchOrCancleView.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The keyboard is hidden after super.finish so it does not stay up over the previous screen.
     */
    @Override
    public void finish() {
        super.finish();
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
    }

    private void searchSuggest(String keyword) {
        FindHelpController.getInstance().getHelpSearchSuggest(getLoginAccount(), mType, keyword, new Listener<GetExpertHelpSearchSuggestListBean>() {
            @Override
            public void onNext(Controller controller, GetExpertHelpSearchSuggestListBean result, Object... otherResults) {
                suggestList.clear();
                suggestList.addAll(result.suggests);
                mSearchAdapter.setData(suggestList);
                mSearchAdapter.notifyDataSetChanged();
                mSearchListView.setVisibility(View.VISIBLE);
                mRecordsListView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The title bar's back arrow uses onBack, the same path as the hardware back key.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("搜索");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                onBack();
            }
        });
    }

    /**
     * Runs a new search. It relies on mExpertHelpKeywordsBean having been set by
     * initSearchListView.
     */
    private void search(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            isSearch = true;
            mSearchString = keyword;
            List<String> keywords = mExpertHelpKeywordsBean.keywords;
            // Removes every earlier copy of the keyword; i -= 1 makes up for the shift after each
            // removal. For example, with ["b","a","c","a"] and "a", the loop leaves ["b","c"], and
            // the next step makes it ["a","b","c"].
            for (int i = 0; i < keywords.size(); i++) {
                String keywordOld = keywords.get(i);
                if (keywordOld.equals(keyword)) {
                    keywords.remove(i);
                    i -= 1;
                }
            }
            keywords.add(0, keyword);
            mExpertHelpKeywordsBean.keywords = keywords;
            // The whole history bean is saved on every search.
            FindHelpController.getInstance().saveExpertHelpKeywords(getLoginAccount(), mExpertHelpKeywordsBean);

            initKeyword = keyword;
            // setText fires the text watcher, which sets the label to 搜索. The label is then set to
            // 取消 further down, so a second tap on the button leaves the results instead of
            // searching again.
            mSearchEditView.setText(keyword);
            mSearchEditView.setSelection(keyword.length());
            // Old rows are cleared at once, so they do not show while page 1 loads.
            mExpertHelpBeanList.clear();
            mSearchResultAdapter.notifyDataSetChanged();
            mRecordsAdapter.setData(keywords);
            mRecordsAdapter.notifyDataSetChanged();
            mSearchOrCancleView.setText("取消");
            searchData();
        }
    }

    /**
     * Both the cached and the fresh category lists feed setCategoryMap. A null or empty list
     * leaves the map as it is.
     */
    private void loadCategoryData(boolean needCache) {
        FindHelpController.getInstance().getCategoryList(getLoginAccount(), needCache, new Listener<CategoryListBean>() {

            @Override
            public void onCacheComplete(Controller controller, CategoryListBean result,
                                        Object... otherResults) {
                if (result.categorys != null && !result.categorys.isEmpty()) {
                    mSearchResultAdapter.setCategoryMap(result.categorys);
                }
            }

            @Override
            public void onNext(Controller controller, CategoryListBean result, Object... otherResults) {
                if (result.categorys != null && !result.categorys.isEmpty()) {
                    mSearchResultAdapter.setCategoryMap(result.categorys);
                }
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through onBack, and the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When results are showing, back returns to the history list and clears the field, which lets
     * the text watcher reset the label. Otherwise the screen closes. It always returns true.
     */
    private boolean onBack() {
        if (mLoadingView.getVisibility() == View.GONE) {
            finish();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mRecordsListView.setVisibility(View.VISIBLE);
            mSearchOrCancleView.setText("搜索");
            mSearchEditView.setText("");
        }
        return true;
    }

    public class SearchViewHolder {
        public TextView searchItemView;
    }

    /**
     * Used for both the history list and the keyword list. It keeps a reference to the list it is
     * given rather than a copy, so changes to that list show after a notify call.
     */
    public class SearchAdapter extends BaseAdapter {

        private List<String> list;

        public void setData(List list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A list that has not been set yet shows as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchViewHolder viewHolder;
            // Rows are reused: the holder is stored in the view's tag when the row is first
            // inflated and read back for recycled rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_expert_help_search_list, null);
                viewHolder = new SearchViewHolder();
                viewHolder.searchItemView = (TextView) convertView.findViewById(R.id.search_item_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
            }
            final String keyword = getItem(position);
            viewHolder.searchItemView.setText(keyword);
            return convertView;
        }
    }

    public class SearchResultViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public SimpleDraweeView title_right_icon;
        public TextView content;
        public TextView name;
        public TextView reviewCount;
        public TextView time;
    }

    public class SearchResultAdapter extends BaseAdapter {

        /**
         * Maps a category type to its small icon URL. Entries are added or overwritten by type and
         * never removed, so the cached list and the fresh list merge.
         */
        private Map<Integer, String> mCategoryMap = new TreeMap<>();

        public void setCategoryMap(List<HelpCategoryBean> mCategoryList) {
            for (HelpCategoryBean bean : mCategoryList) {
                mCategoryMap.put(bean.type, bean.smallIcon);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mExpertHelpBeanList.size();
        }

        @Override
        public ExpertHelpBean getItem(int position) {
            return mExpertHelpBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchResultViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_expert_help_search_result_list, null);
                viewHolder = new SearchResultViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                // Maximum widths come from the screen width, set once when a row view is first
                // created: the screen width minus 60dp for the title and minus 150dp for the name.
                viewHolder.title.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 60));
                viewHolder.title_right_icon = (SimpleDraweeView) convertView.findViewById(R.id.title_right_icon);
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 150));
                viewHolder.reviewCount = (TextView) convertView.findViewById(R.id.reviewCount);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchResultViewHolder) convertView.getTag();
            }
            final ExpertHelpBean bean = getItem(position);

            // Position of the first keyword character found in the title
            int j = -1;
            String title = bean.title;
            // Checks the keyword's characters in order and stops at the first one found anywhere
            // in the title. With the keyword "ab" and the title "b....a", it picks the 'a' at
            // index 5, not the 'b' at 0.
            for (int i = 0; i < initKeyword.length(); i++) {
                String keywore = initKeyword.substring(i, i + 1);
                int index = title.indexOf(keywore);
                if (index != -1) {
                    j = index;
                    break;
                }
            }
            // When the title text before the match, measured in pixels at 15sp, is wider than the
            // screen width minus 70dp, and the match is past index 8, the start is cut off. "..."
            // plus the 8 characters before the match stay in front.
            if (j != -1) {
                String frontContent = title.substring(0, j);
                float textSize = StringUtils.getTextWidth(frontContent, ScreenUtils.sp2px(SearchExpertHelpActivity.this, 15));
                if (textSize > (mScreenWidth - ScreenUtils.dp2px(SearchExpertHelpActivity.this, 70))) {
                    if (j > 8) {
                        title = "..." + title.substring(j - 8, title.length());
                    }
                }
            }

            SpannableString titleSpan = new SpannableString(title);
            // Colours each occurrence of every keyword character. initIndex turns offsets in the
            // shrinking tempTitle back into positions in the full title. For example, for 'a' in
            // "abcab", it finds index 0, giving a span at 0 to 1 and a rest of "bcab"; it then
            // finds index 2, so initIndex becomes 3 and the span is 3 to 4.
            for (int d = 0; d < initKeyword.length(); d++) {
                int initIndex = 0;
                String keywore = initKeyword.substring(d, d + 1);
                String tempTitle = title;
                while (!(tempTitle.indexOf(keywore) == -1) && initKeyword.length() > 0) {
                    int index = tempTitle.indexOf(keywore);
                    initIndex += index;
                    titleSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), initIndex, initIndex + keywore.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tempTitle = tempTitle.substring(keywore.length() + index, tempTitle.length());
                    initIndex += keywore.length();
                }
            }
            viewHolder.title.setText(titleSpan);

            // The content gets the same first-match search, shortening and highlighting as the
            // title.
            j = -1;
            String content = bean.content;
            for (int i = 0; i < initKeyword.length(); i++) {
                String keywore = initKeyword.substring(i, i + 1);
                int index = content.indexOf(keywore);
                if (index != -1) {
                    j = index;
                    break;
                }
            }
            if (j != -1) {
                String frontContent = content.substring(0, j);
                float textSize = StringUtils.getTextWidth(frontContent, ScreenUtils.sp2px(SearchExpertHelpActivity.this, 15));
                if (textSize > (mScreenWidth - ScreenUtils.dp2px(SearchExpertHelpActivity.this, 70))) {
                    if (j > 8) {
                        content = "..." + content.substring(j - 8, content.length());
                    }
                }
            }

            SpannableString contentSpan = new SpannableString(content);
            for (int d = 0; d < initKeyword.length(); d++) {
                int initIndex = 0;
                String keyword = initKeyword.substring(d, d + 1);
                String tempContent = content;
                while (!(tempContent.indexOf(keyword) == -1) && initKeyword.length() > 0) {
                    int index = tempContent.indexOf(keyword);
                    initIndex += index;
                    contentSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), initIndex, initIndex + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tempContent = tempContent.substring(keyword.length() + index, tempContent.length());
                    initIndex += keyword.length();
                }
            }
            viewHolder.content.setText(contentSpan);

            viewHolder.name.setText(bean.user.nickName);
            // The count is joined to a string first, because setText(int) would treat the number
            // as a resource id.
            viewHolder.reviewCount.setText("" + bean.reviewCount);
            viewHolder.time.setText(TimeUtils.timeFormat(bean.newReplyTime));
            // Visibility is set in both branches, because a reused row may still show the icon
            // left by another row.
            String smallIcon = mCategoryMap.get(bean.type);
            if (!TextUtils.isEmpty(smallIcon)) {
                viewHolder.title_right_icon.setVisibility(View.VISIBLE);
                viewHolder.title_right_icon.setImageURI(UriUtils.parseUri(smallIcon));
            } else {
                viewHolder.title_right_icon.setVisibility(View.GONE);
            }
            // The avatar loads from a 160-pixel WebP URL built from the user's icon.
            viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.icon)));

            return convertView;
        }
    }
}
