/*
 * Lets the user type a place query, pages through point-of-interest results from
 * ChatController.searchPOI, and returns the tapped POIBean to the caller as the "data" extra with
 * RESULT_OK. search() records the query and resets to page 1 through searchData(), and Mugen's
 * scroll callback calls searchMoreData() for later pages. Both go through searchDataImpl(), whose
 * listener fills mPOIBeanList behind SearchResultAdapter. mSearchGeneration and isSearch let
 * replies for a replaced or cancelled search be dropped. One button switches between its search
 * and cancel labels based on the edit text, and the code compares that label to decide what a
 * click or keyboard action does.
 */
package callara.client.android.petstar.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import callara.client.android.library.bean.POIBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPOIListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.HighlightedTextView;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private final SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter();
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private ListView mSearchResultListView;

    private EditText mSearchEditView;
    private TextView mSearchOrCancleView;
    private LayoutInflater mLayoutInflater;
    private BaseAttacher mLoadMoreAttacher;

    /**
     * Backing list for SearchResultAdapter. It is cleared when a new search starts or page 1
     * returns, and each later page is appended to it.
     */
    public final List<POIBean> mPOIBeanList = new ArrayList<POIBean>();
    /**
     * Set by search() and cleared by the cancel branch of the button. While false, onNext and
     * onError ignore replies.
     */
    private boolean isSearch;
    /**
     * Reported to Mugen through isLoading(), so another page is not requested while one is in
     * flight.
     */
    private boolean isLoading;
    /**
     * Incremented each time a new search starts. Replies from requests made for an earlier search
     * carry an older value and are dropped.
     */
    private int mSearchGeneration;

    /**
     * Query sent to the server. The adapter also passes it to HighlightedTextView for every row.
     */
    private String mSearchString = "";

    /**
     * Page to request next, starting at 1. It is incremented after each accepted reply, so with
     * page size 20 the second request asks for page 2.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;

    public SearchLocationActivity() {
    }

    /**
     * Start with startActivityForResult; the chosen POIBean comes back in the result Intent under
     * the "data" key. A null activity does nothing.
     */
    public static void launchForResult(Activity context, int requestCode) {
        if (context != null) {
            Intent intent = new Intent(context, SearchLocationActivity.class);
            context.startActivityForResult(intent, requestCode);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        mLayoutInflater = LayoutInflater.from(SearchLocationActivity.this);
        initTitleBar();
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        // The footer is added before setAdapter, and the ListView then wraps the adapter. Clicks
        // on this footer reach the item listener with a null item.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mLoadingView = (LoadingView) findViewById(R.id.loginLoadingView);
        mLoadingView.setVisibility(View.GONE);

        setListener();

        // Mugen watches the list scroll and calls onLoadMore near the end unless isLoading()
        // returns true.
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
        // Load-more triggers earlier from the end of the list on Wi-Fi (offset 5) than on other
        // networks (offset 2).
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        mSearchResultListView.setAdapter(mSearchResultAdapter);
    }

    /**
     * Starts a fresh search: page 1 and a new generation, so replies still pending for the
     * previous query no longer match.
     */
    private void searchData() {
        mPageNextNo = 1;
        mSearchGeneration++;
        searchDataImpl();
    }

    /**
     * Keeps the current page number and generation, so the reply is appended to the existing
     * results.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    private void searchDataImpl() {
        // Captured per request and compared in onNext and onError. Example: search "A" (generation
        // 1), then "B" (generation 2) before A replies; A's reply sees 1 != 2 and is dropped.
        final int generation = mSearchGeneration;
        ChatController.getInstance().searchPOI(getLoginAccount(), mSearchString, mPageNextNo, mPageSize, new Listener<GetPOIListBean>() {
            @Override
            public void onStart(Controller controller) {
                KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                isLoading = true;
                mLoadingView.setVisibility(View.VISIBLE);
                // Page 2 and later show the footer's loading text, while page 1 hides the footer
                // and uses the full-screen loading view.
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
            public void onError(Controller controller, ClientException error) {
                if (isSearch && generation == mSearchGeneration) {

                    if (error instanceof ClientException) {
                        if (mPageNextNo > 1) {
                            ToastUtils.show(getContext(), error.getDetail());
                        } else {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                        }
                    }

                    mLoadMoreView.noMoreText();
                    isLoading = false;
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                }
            }

            // Accepted only for the active search. Page 1 replaces the list and later pages append
            // to it. Load-more stays enabled only while fewer items are held than the server's
            // total count. Example with count 45 and page size 20: 20 then 40 keep it on, and 45
            // turns it off.
            @Override
            public void onNext(Controller controller, GetPOIListBean getPOIListBean, Object... other) {
                if (isSearch && generation == mSearchGeneration) {
                    // Clearing here, on the reply and not on the request, keeps old rows visible
                    // until the first page arrives.
                    if (mPageNextNo <= 1){
                        mLoadingView.setLoading(false);
                        mPOIBeanList.clear();
                        mSearchResultAdapter.notifyDataSetInvalidated();
                    }

                    if (getPOIListBean != null ) {
                        if (getPOIListBean.placeList != null&& !getPOIListBean.placeList.isEmpty()){
                            mPOIBeanList.addAll(getPOIListBean.placeList);
                            mSearchResultAdapter.notifyDataSetChanged();
                        }

                        // An empty or null page turns load-more off even if count says more exist,
                        // so an empty page cannot cause repeated requests.
                        if (getPOIListBean.placeList != null && !getPOIListBean.placeList.isEmpty()) {
                            if (mPOIBeanList.size() >= getPOIListBean.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }
                    }
                    mLoadMoreView.noMoreText();

                    // An empty list after page 1 shows the no-result message in the loading view
                    // instead of an empty list.
                    if (mPOIBeanList.isEmpty()) {
                        mLoadingView.setNoDataVisible("搜索不到该地址");
                    }else{
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                    // Advanced only for accepted replies, so a failed or dropped request repeats
                    // the same page next time.
                    mPageNextNo++;
                    isLoading = false;
                }
            }
        });

    }


    private void setListener() {
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // The ListView passes its wrapping adapter, whose getItem returns null for the
                    // load-more footer, so the null check below skips footer taps.
                    POIBean bean = (POIBean) parent.getAdapter().getItem(position);
                    if (bean != null) {
                        Intent data = new Intent();
                        data.putExtra("data", bean);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });

        // Keeps the button label in step with the text: empty text shows the cancel label and
        // hides the loading view, and any text shows the search label.
        mSearchEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = s.toString().trim();
                if (search.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    mSearchOrCancleView.setText("搜索");
                }
            }
        });

        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String search = SearchLocationActivity.this.mSearchEditView.getText().toString().trim();
                        if (!TextUtils.isEmpty(search)) {
                            search(search);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mSearchOrCancleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The label decides the action. The search label runs the query; the cancel label
                // finishes the activity when the text is empty, and otherwise clears the query.
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String text = mSearchEditView.getText().toString().trim();
                    search(text);
                } else {
                    if (SearchLocationActivity.this.mSearchEditView.getText().toString().trim().isEmpty()) {
                        finish();
                    } else {
                        // Clearing isSearch makes any reply still on its way be ignored. Clearing
                        // the text also sets the button to its cancel label through the
                        // TextWatcher.
                        isSearch = false;
                        mSearchEditView.setText("");
                        mLoadingView.setVisibility(View.GONE);

                        mLoadingView.setNoDataVisible(false);
                    }
                }
            }
        });

        // Keyboard search, go, done and the search or enter keys act like tapping the button, but
        // only while it shows the search label. The event is consumed only in that case.
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean filter = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                        mSearchOrCancleView.performClick();
                        filter = true;
                    }
                }
                return filter;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the keyboard is hidden as the activity closes.
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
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
     * Holder kept in each row's tag so getView does not look up the two text views again on reuse.
     */
    public class SearchResultViewHolder {
        public HighlightedTextView title;
        public HighlightedTextView content;
    }

    public class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPOIBeanList.size();
        }

        @Override
        public POIBean getItem(int position) {
            return mPOIBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no information.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SearchResultViewHolder viewHolder;
            if (convertView == null) {
                // The row is inflated without a parent, so its root layout params come from the
                // ListView and not from the row layout.
                convertView = mLayoutInflater.inflate(R.layout.item_location_search_result_list, null);
                viewHolder = new SearchResultViewHolder();
                viewHolder.title = (HighlightedTextView) convertView.findViewById(R.id.search_item_view_name);
                viewHolder.content = (HighlightedTextView) convertView.findViewById(R.id.search_item_view_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchResultViewHolder) convertView.getTag();
            }
            POIBean bean = getItem(position);
            viewHolder.title.setText(bean.name, mSearchString, getResources().getColor(R.color.vi));
            viewHolder.content.setText(bean.address, mSearchString, getResources().getColor(R.color.vi));
            return convertView;
        }
    }

    /**
     * Ignores empty text. The order matters: setText fires the TextWatcher, which sets the search
     * label, and the cancel label is set after it so it stays.
     */
    private void search(String text) {
        if (!TextUtils.isEmpty(text)) {
            isSearch = true;
            mSearchString = text;
            // Writes the query back into the field and puts the cursor at its end.
            mSearchEditView.setText(text);
            mSearchEditView.setSelection(text.length());
            mPOIBeanList.clear();
            mSearchResultAdapter.notifyDataSetChanged();
            mSearchOrCancleView.setText("取消");
            searchData();
        }
    }

    /**
     * The hardware back key goes through onBack(), which always returns true, so the default back
     * handling never runs here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return onBack();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back while the loading view is showing only hides it and clears the query; a second back
     * with it hidden closes the activity.
     */
    private boolean onBack() {
        if (mLoadingView.getVisibility() == View.GONE)
            finish();
        else {
            mLoadingView.setVisibility(View.GONE);
            mSearchOrCancleView.setText("搜索");
            mSearchEditView.setText("");
        }
        return true;
    }
}
