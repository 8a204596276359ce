/*
 * Shows a paged list of recommended apps and lets the user install or open one. A PageDataLoader
 * built in initView drives the requests: its two overrides send them through FindController and
 * keep the newest Controller in mLastController, and the listener from getAppsListener fills the
 * adapter with cached or fresh pages. After every data change, refreshInstallStatus checks off the
 * UI thread which package names are installed and then redraws the list. initView must run before
 * onCheckData, because onCheckData uses the adapter and loader it creates.
 */
package callara.client.android.petstar.ui.find.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AppBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.AppItem;
import callara.client.android.petstar.ui.publicview.AppSummaryWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.APKUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class AppActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private CommonRcvAdapter<AppBean> mAppsRecyclerAdapter;

    private PageDataLoader<GetAppsBean> mAppsPageDataLoader;

    private Controller mLastController;

    /**
     * A null activity makes this a no-op instead of a crash.
     */
    public static void launch(final Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AppActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initTitleBar();
        initView();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mAppsRecyclerAdapter.isDataEmpty()) {
            mAppsPageDataLoader.loadFirstPageData(true);
        }
        refreshInstallStatus();
    }

    /**
     * The adapter list is copied so the background loop does not see later setData or addDatas
     * calls. The AppBean objects are shared, though, so the flags written here are the ones the
     * adapter draws.
     */
    private void refreshInstallStatus() {
        final List<AppBean> apps = new ArrayList<AppBean>(mAppsRecyclerAdapter.getData());
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                for (AppBean appBean : apps) {
                    if (APKUtils.isInstall(BaseApplication.app, appBean.packageName)) {
                        appBean.isInstall = true;
                    } else {
                        appBean.isInstall = false;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy nulls the adapter, and this runnable can arrive after that.
                        if (mAppsRecyclerAdapter != null) {
                            mAppsRecyclerAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mAppsRecyclerAdapter!=null){
            mAppsRecyclerAdapter.release();
            mAppsRecyclerAdapter = null;
        }
    }

    private Listener getAppsListener() {
        return new Listener<GetAppsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetAppsBean result,
                                        Object... otherResults) {
                // Cached data replaces the list on a first load and is appended otherwise. It
                // leaves the load-more flag alone; only onNext sets that.
                if (result != null) {
                    if (mAppsPageDataLoader.isLoadFirst()) {
                        mAppsRecyclerAdapter.setData(result.apps);
                    } else {
                        mAppsRecyclerAdapter.addDatas(result.apps);
                    }
                    refreshInstallStatus();
                }
            }

            @Override
            public void onNext(Controller controller, GetAppsBean result, Object... otherResults) {
                // Load more stays enabled only while the items held plus this page fall short of
                // result.count. The count is read before this page is added, and a first load
                // counts as zero. With count 45: first page 0+20<45 enables it; the second page
                // 20+20=40<45 keeps it; a third page 40+5=45 disables it. An empty or null page
                // also disables it.
                if (result != null) {
                    // 设置是否允许加载更多
                    if (result.apps != null
                            && !result.apps.isEmpty()
                            && (mAppsPageDataLoader.isLoadFirst() ? 0 : mAppsRecyclerAdapter.getDataCount()) + result.apps
                            .size() < result.count) {
                        mAppsPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mAppsPageDataLoader.setLoadMoreEnabled(false);
                    }
                    if (mAppsPageDataLoader.isLoadFirst()) {
                        mAppsRecyclerAdapter.setData(result.apps);
                    } else {
                        mAppsRecyclerAdapter.addDatas(result.apps);
                    }
                    refreshInstallStatus();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // A failed first load puts the loader into its fail state. A failed later page
                // only shows a toast and keeps the rows already on screen.
                if (getActivity() != null) {
                    if (mAppsPageDataLoader.isLoadFirst()) {
                        mAppsPageDataLoader.setLoadFail();
                    } else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                }
            }
        };
    }

    private void initView() {
        LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xffcccccc));
        // The item animator is removed, so the frequent notifyDataSetChanged calls from
        // refreshInstallStatus redraw rows without animation.
        mRecyclerView.setItemAnimator(null);
        // Starts with no data, so the isDataEmpty check in onCheckData triggers the first fetch.
        mAppsRecyclerAdapter = new AppAdapter(null);
        mRecyclerView.setAdapter(mAppsRecyclerAdapter);
        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes false, while onCheckData passes true for its first load.
                mAppsPageDataLoader.loadFirstPageData(false);
            }
        });
        // The last argument is 5 on Wi-Fi and 2 otherwise.
        mAppsPageDataLoader = new PageDataLoader<GetAppsBean>(mRecyclerView, false, 20,
                NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetAppsBean> listener, boolean needCache,
                                          long pageNextNo, int pageNum, int pageSize) {
                // Cancels any earlier request before starting a new one, so only one page request
                // is in flight and mLastController always holds that one for onRelease.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = FindController.getInstance().getAppList(getLoginAccount(),
                        needCache, pageNextNo, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetAppsBean> listener, long pageNextNo,
                                         int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Later pages are always requested with needCache false.
                mLastController = FindController.getInstance().getAppList(getLoginAccount(), false,
                        pageNextNo, pageSize, listener);
            }
        };
        mAppsPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAppsPageDataLoader.setLoadingView(loadingView);
        // The loader forwards request results to this listener, which updates the adapter.
        mAppsPageDataLoader.setDelegateLoadListener(getAppsListener());
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("推荐应用");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Each row's actions depend on AppBean.isInstall, which refreshInstallStatus keeps current.
     */
    private class AppAdapter extends CommonRcvAdapter<AppBean> {
        protected AppAdapter(List<AppBean> data) {
            super(data);
        }

        @Override
        public AdapterItem onCreateItem(int itemViewType) {
            return new AppItem() {
                @Override
                public void onClickItem(AppBean model, int position) {
                    super.onClickItem(model, position);
                    // The summary popup is anchored to the title bar.
                    AppSummaryWindow appSummaryWindow = new AppSummaryWindow(getActivity());
                    appSummaryWindow.show(mTitleBar, model, new AppSummaryWindow.OnDoneListener() {
                        @Override
                        public void onDone(AppSummaryWindow appSummaryWindow, AppBean appBean) {
                            // The popup is dismissed first. If the app is not installed,
                            // downloadType 1 downloads the APK directly and any other value opens
                            // the URL in the in-app web view. For an installed app the action does
                            // nothing.
                            appSummaryWindow.dismiss();
                            if (appBean != null) {
                                if (!appBean.isInstall) {
                                    if (appBean.downloadType == 1) {
                                        DownloadManager.downloadApkFile(getContext(), appBean.url);
                                    } else {
                                        PublicWebViewActivity.launch(getActivity(), appBean.url,
                                                appBean.name);
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onClickOpen(AppBean model) {
                    // Runs the same install step as the popup's done action, without showing the
                    // summary.
                    if (model != null) {
                        if (!model.isInstall) {
                            if (model.downloadType == 1) {
                                DownloadManager.downloadApkFile(getContext(), model.url);
                            } else {
                                PublicWebViewActivity.launch(getActivity(), model.url, model.name);
                            }
                        }
                    }
                }
            };
        }
    }
}
