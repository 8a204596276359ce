/*
 * Shows a paged list of medicines for one category; the category number comes from the launching
 * intent and goes out with every list request. A PageDataLoader drives the loading, and its two
 * overrides send requests through FindController, keeping only the newest in mLastController.
 * Every result reaches the listener from getListener, which collects items in mDrugsList and hands
 * the adapter a copy of that list. The first load runs from onCheckData while nothing has arrived
 * yet, a pull-to-refresh reloads without cache, and onRelease cancels any pending request.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.MedicineBean;
import callara.client.android.library.bean.MedicineListBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 药箱详细分类列表界面
 */
public class DrugsListActivity extends PetstarActivity {
    /**
     * Category sent with each medicine list request; 0 when the intent carries no "type" extra.
     */
    private int type = 0;
    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds its own copy of the rows, so changes to mDrugsList show only after the next setData
     * call.
     */
    private final DrugsAdapter mAdapter = new DrugsAdapter();
    /**
     * Every item received so far; the listener clears it only when the loader reports a first-page
     * load, so later pages are appended.
     */
    private final List<MedicineBean> mDrugsList = new ArrayList<>();
    private PageDataLoader<MedicineListBean> mGetDrugsPageDataLoader;
    /**
     * The one request kept; each new request cancels and replaces the previous one.
     */
    private Controller mLastController;

    /**
     * Does nothing when activity is null; the "type" extra set here is what onCreate reads back.
     */
    public static void launch(Activity activity, int type) {
        if (activity != null) {
            Intent intent = new Intent(activity, DrugsListActivity.class);
            intent.putExtra("type", type);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_drugs_list);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        // The footer starts hidden and is handed to the loader along with the refresh and loading
        // views.
        LoadMoreView mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        LoadingView mLoadingView = findViewById(R.id.loadingView);
        mRecyclerView = findViewById(R.id.recycler_view);
        // The footer is added before the adapter is set, which older ListView versions require.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MedicineBean medicineBean = (MedicineBean) parent.getAdapter().getItem(position);
            }
        });
        PullToRefreshView mPullToRefreshView = findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always skips the cache, unlike the first load from onCheckData.
                loadFirstPageData(false);
            }
        });
        // The last argument is chosen once, here: 5 when Wi-Fi is connected and 2 otherwise, and
        // it does not follow later network changes.
        mGetDrugsPageDataLoader = new PageDataLoader<MedicineListBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<MedicineListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // The previous request is cancelled first, so at most one list request is held at
                // a time.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // The request is built only from the account, the category and the cache flag.
                mLastController = FindController.getInstance().getMedicineList(getLoginAccount(), type, needCache, listener);
            }

            @Override
            public void loadNextPageData(Listener<MedicineListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Next-page requests never ask for cached data.
                mLastController = FindController.getInstance().getMedicineList(getLoginAccount(), type, false, listener);
            }
        };
        mGetDrugsPageDataLoader.setPullToRefreshView(mPullToRefreshView);
        mGetDrugsPageDataLoader.setLoadMoreView(mLoadMoreView);
        mGetDrugsPageDataLoader.setLoadingView(mLoadingView);
        // All results flow to this listener, which fills mDrugsList and the adapter.
        mGetDrugsPageDataLoader.setDelegateLoadListener(getListener());
    }

    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("药箱");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewIsGone();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only while nothing has been received, so a repeated call leaves items already
        // shown in place.
        if (mDrugsList.isEmpty()) {
            loadFirstPageData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mGetDrugsPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private Listener<MedicineListBean> getListener() {
        return new Listener<MedicineListBean>() {
            @Override
            public void onCacheComplete(Controller controller, MedicineListBean result, Object... otherResults) {
                // A cached first page replaces whatever the list held before.
                if (mGetDrugsPageDataLoader.isLoadFirst()) {
                    mDrugsList.clear();
                }
                if (result != null && result.medicineList != null) {
                    mDrugsList.addAll(result.medicineList);
                }
                // Cached items are shown at once instead of waiting for onComplete.
                mAdapter.setData(mDrugsList);
            }

            @Override
            public void onNext(Controller controller, MedicineListBean result, Object... otherResults) {
                if (mGetDrugsPageDataLoader.isLoadFirst()) {
                    mDrugsList.clear();
                }
                if (result != null) {
                    if (result.medicineList != null) {
                        mDrugsList.addAll(result.medicineList);
                    }
                    // More pages are allowed only while the last page was non-empty and fewer
                    // items are held than the total; with count 45, pages of 20 and 20 leave 40 <
                    // 45 so loading stays on, and a final page of 5 reaches 45 and turns it off.
                    if (result.medicineList != null && !result.medicineList.isEmpty() && mDrugsList.size() < result.count) {
                        mGetDrugsPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mGetDrugsPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // onNext only fills mDrugsList, so the adapter gets the network data here; with
                // nothing received the no-data message shows and the adapter is left as it is.
                if (mDrugsList.isEmpty()) {
                    mGetDrugsPageDataLoader.setNoDataVisible("没有数据哦");
                } else {
                    mAdapter.setData(mDrugsList);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With an empty list the whole screen shows the failure; otherwise the items
                // already shown stay and only a toast appears.
                if (mDrugsList.isEmpty()) {
                    mGetDrugsPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    private class DrugsAdapter extends BaseAdapter {

        /**
         * Null until the first setData call, which getCount allows for.
         */
        private List<MedicineBean> mAdapterDrugsList;

        public void setData(List<MedicineBean> drugsList) {
            if (drugsList == null) {
                mAdapterDrugsList = new ArrayList<>();
            } else {
                // Copies the list, so later clears and appends on the caller's list do not change
                // the rows until the next call.
                mAdapterDrugsList = new ArrayList<>(drugsList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports no rows before any data has been set.
            return mAdapterDrugsList == null ? 0 : mAdapterDrugsList.size();
        }

        @Override
        public MedicineBean getItem(int position) {
            return mAdapterDrugsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view gets its holder stored as its tag; a recycled view reuses that holder
            // and skips the lookups.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_drugs_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MedicineBean bean = getItem(position);
            // The icon field is turned into an image URL by ImageDisplayer before being parsed
            // into a Uri.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(bean.icon)));
            holder.name.setText(bean.name);
            holder.summary.setText(bean.summary);
            return convertView;
        }

    }

    private class ViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView summary;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            // The medicine summary is shown in the view with id description.
            summary = view.findViewById(R.id.description);
        }
    }

}
