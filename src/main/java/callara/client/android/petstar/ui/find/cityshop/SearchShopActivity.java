/*
 * Searches businesses by keyword within a city and shows the results in a ListView that pages on
 * scroll. Each non-empty edit to the search box, or a tap on the search button, resets paging to
 * page 1 and sends a request through searchDataImpl, which cancels the previous one. Scrolling
 * near the end makes the Mugen attacher call searchMoreData for the next page. The listener built
 * in the constructor adds each page to mBusinessList, advances mPageNextNo, and turns load-more on
 * or off. The city and location come from the launch intent and are sent with every request.
 */
package callara.client.android.petstar.ui.find.cityshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.controller.CityServiceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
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
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class SearchShopActivity extends PetstarActivity {
    /**
     * Intent extra keys shared by launch and onCreate.
     */
    private static final String LOCATION_LATITUDE = "latitude";
    private static final String LOCATION_LONGITUDE = "longitude";
    private static final String CITY_ID = "cityid";

    private TitleBar mTitleBar;

    private EditText mSearchEditView;
    private TextView mSearchOrCancleView;
    private ListView mSearchResultListView;

    private BaseAttacher mLoadMoreAttacher;
    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    /**
     * True while a request is running; the Mugen callback reads it so a scroll does not start a
     * second page load.
     */
    private boolean isLoading;
    private final MyAdapter mAdapter = new MyAdapter();
    private String mKeyWord = "";
    /**
     * The page number to request next. It starts at 1, and any value of 1 or less marks the
     * request as a first page.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Holds every result loaded for the current keyword. The adapter receives copies of it through
     * setData.
     */
    private final List<BusinessBean> mBusinessList = new ArrayList<BusinessBean>();

    private Controller mSearchController;
    private Listener<BusinessListBean> mListener;
    private long mLatitude;
    private long mLongitude;
    private int mCityId;

    public static void launch(Activity activity, int cityId, long latitude, long longitude) {
        Intent intent = new Intent(activity, SearchShopActivity.class);
        intent.putExtra(LOCATION_LATITUDE, latitude);
        intent.putExtra(LOCATION_LONGITUDE, longitude);
        intent.putExtra(CITY_ID, cityId);
        activity.startActivity(intent);
    }

    public SearchShopActivity() {
        // The listener touches views that exist only after onCreate; it is used only by
        // searchDataImpl, which runs after that.
        mListener = new Listener<BusinessListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                mLoadingView.setVisibility(View.VISIBLE);
                // A first page shows the full loading view and hides the footer; later pages show
                // the footer's load-more text instead.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading(R.string.loading);
                    mLoadMoreView.setVisibility(View.GONE);
                } else {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                }
            }

            @Override
            public void onNext(Controller controller, BusinessListBean result,
                    Object... otherResults) {
                // A first page clears results left from the previous keyword before adding the new
                // ones.
                if (mPageNextNo <= 1) {
                    mBusinessList.clear();
                    mAdapter.setData(mBusinessList);
                    mLoadingView.setLoading(false);
                }
                if (result != null) {
                    if (null != result.businessList && !result.businessList.isEmpty()) {
                        mBusinessList.addAll(result.businessList);
                        mAdapter.setData(mBusinessList);
                    }

                    if (null != result.businessList && !result.businessList.isEmpty()) {
                        // Load more stays enabled only while fewer rows are held than
                        // result.count. With count 45, after 20 rows it is enabled and the
                        // attacher is restarted; at 45 of 45 it turns off. An empty page also
                        // turns it off. A null result leaves it as it was.
                        if (mBusinessList.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }

                if (!mBusinessList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有查找到相关商户");
                }
                mLoadMoreView.noMoreText();
                // The page number advances even when the result is null, so the next scroll asks
                // for the page after it.
                mPageNextNo++;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // A failed first page replaces the list area with the error text; a failed later
                // page only shows a toast.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                // Load more is re-enabled and mPageNextNo is not advanced, so scrolling again
                // retries the same page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each missing extra defaults to 0.
        mCityId = getIntent().getIntExtra(CITY_ID, 0);
        mLatitude = getIntent().getLongExtra(LOCATION_LATITUDE, 0);
        mLongitude = getIntent().getLongExtra(LOCATION_LONGITUDE, 0);
        setContentView(R.layout.activity_user_search);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        // The footer is added before setAdapter, which older ListView versions require.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mSearchResultListView.setAdapter(mAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView's own adapter wraps MyAdapter with the footer, and the footer added
                // without data gives a null item, so the null check ignores taps on it.
                BusinessBean businessBean = (BusinessBean) parent.getAdapter().getItem(position);
                if (businessBean != null) {
                    ShopDetailActivity.launch(getActivity(), businessBean.id, businessBean);
                }
            }
        });
        mSearchEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that leaves non-empty trimmed text starts a new search from page 1.
                // Clearing the box only hides the loading view and switches the button to cancel;
                // results already shown stay in the list.
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    mSearchOrCancleView.setText("搜索");
                    search(keyword);
                }
            }
        });

        mSearchOrCancleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The button's text tells which mode it is in: "搜索" searches the current text and
                // hides the keyboard, and anything else closes the screen.
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                } else {
                    finish();
                }
            }
        });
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
        // The keyboard is hidden as soon as the list starts scrolling.
        mLoadMoreAttacher.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // Loading starts earlier on Wi-Fi (5) than on other networks (2).
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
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
     * Starts a new search: the keyword is saved and paging reset, so later pages use this same
     * keyword.
     */
    private void search(String keyword) {
        mKeyWord = keyword;
        mPageNextNo = 1;
        searchDataImpl();
    }

    /**
     * Requests page mPageNextNo with the saved mKeyWord.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    private void searchDataImpl() {
        // Cancelling first keeps one request in flight, so a quick series of edits does not let an
        // older keyword's reply land after a newer one.
        if (mSearchController != null) {
            mSearchController.cancelController();
            mSearchController = null;
        }
        mSearchController = CityServiceController.getInstance().searchBusiness(getLoginAccount(),
                mCityId, mLatitude, mLongitude, mPageNextNo, mPageSize, mKeyWord, mListener);
    }

    private class MyAdapter extends BaseAdapter {
        private List<BusinessBean> mAdapterBusinessList;

        /**
         * The list is copied, so later changes to mBusinessList do not reach the adapter until
         * setData is called again. A null argument gives an empty list.
         */
        public void setData(List<BusinessBean> businessList) {
            if (businessList == null) {
                mAdapterBusinessList = new ArrayList<BusinessBean>();
            } else {
                mAdapterBusinessList = new ArrayList<BusinessBean>(businessList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAdapterBusinessList == null ? 0 : mAdapterBusinessList.size();
        }

        @Override
        public BusinessBean getItem(int position) {
            // Positions come from getCount, so they stay within the copied list.
            return mAdapterBusinessList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are recycled through the ViewHolder in the tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_shop_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BusinessBean bean = getItem(position);
            // The icon is loaded through the size-specific URL from ImageDisplayer, and the
            // distance is formatted by LocationUtils.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(bean.icon)));
            holder.type.setText(bean.categoryDesc);
            holder.distance.setText(LocationUtils.covertSelfDistance(bean.distance));

            String name = bean.name;
            holder.name.setText(name);
            return convertView;
        }

    }

    private class ViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView type;
        public TextView distance;

        public ViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            type = (TextView) view.findViewById(R.id.type);
            distance = (TextView) view.findViewById(R.id.distance);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finish so the keyboard is hidden as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        // The keyboard is hidden on every way out: the back key, the title bar, and the cancel
        // button.
        super.finish();
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
    }

}
