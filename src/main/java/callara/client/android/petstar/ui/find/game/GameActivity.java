/*
 * Lists games in a paged list with pull-to-refresh and automatic loading near the end; tapping a
 * game opens it in the shared web view. Every load goes through loadData, which keeps one
 * outstanding controller in mLastController and feeds one listener: a cached result fills the
 * first page early, network results replace or extend mGameBeanList, and mPageNextNo carries the
 * server's time cursor into the next request. A cursor of zero or less marks a first-page load
 * that clears the list before adding. The isLoading flag is read by the Mugen attacher so
 * scrolling does not start a second load while one runs.
 */
package callara.client.android.petstar.ui.find.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.GameBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class GameActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;

    private Controller mLastController;
    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    /**
     * True from onStart until onNext or onError; Mugen reads it through isLoading() before asking
     * for more.
     */
    private boolean isLoading;
    private LayoutInflater mLayoutInflater;

    private final GameAdapter mAdapter = new GameAdapter();
    private final List<GameBean> mGameBeanList = new ArrayList<>();
    /**
     * Paging cursor sent with each request; initData sets it to 0 for the first page and onNext
     * replaces it with result.time.
     */
    private long mPageNextNo = 1;
    /**
     * Page size asked of the server; the end of the list is decided by result.count or an empty
     * page, not by a short page.
     */
    private final int mPageSize = 20;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, GameActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        // Sits below the last game as a list footer and stays hidden while a first page loads.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // Because of the footer, parent's adapter wraps GameAdapter; a tap on the
                    // footer yields its null data item, which the check below skips.
                    GameBean gameBean = (GameBean) parent.getAdapter().getItem(position);
                    if (gameBean != null) {
                        HashMap<String, String> expands = new HashMap<String, String>();
                        expands.put("gameid", "" + gameBean.id);

                        // WebUrlConfig builds the page address from the game's url, name and icon.
                        PublicWebViewActivity.launchGame(getActivity(), WebUrlConfig.getGameUrl(gameBean.url, gameBean.name, gameBean.icon), gameBean.icon, gameBean.name);
                    }
                }
            }
        });
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets the cursor and reloads from the first page.
                initData();
            }
        });

        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // Starts loading 5 rows before the end on Wi-Fi and 2 rows otherwise; the offset is chosen
        // once, when the screen is created.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The first load runs here, after onCreate has built every view and the attacher that the
        // listener touches.
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels the outstanding request when the screen closes.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Cancelling first stops an older page request from landing after the reset. The cache is
     * asked for only when nothing is listed yet, so refreshing a filled list goes straight to the
     * network.
     */
    private void initData() {
        mPageNextNo = 0;
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mGameBeanList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Each callback reads mPageNextNo live to tell a first page from a later one; onNext moves the
     * cursor only at its end, so its own checks still see the value used for this request.
     */
    private void loadData(boolean needCache) {
        mLastController = FindController.getInstance().getGameList(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<GetGamesBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // For a later page the footer shows the loading text; for a first page the
                // LoadingView covers loading, so the footer is hidden.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetGamesBean result, Object... otherResults) {
                // A cache result only comes with first-page loads, since needCache is true only
                // from initData with an empty list; onNext later clears these rows again and puts
                // in the network result.
                if (mPageNextNo <= 0) {
                    mGameBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }
                if (result.games != null && !result.games.isEmpty()) {
                    mGameBeanList.addAll(result.games);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cached first page, the full-screen loading state is shown until onNext
                // or onError.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, GetGamesBean result, Object... otherResults) {
                if (mPageNextNo <= 0) {
                    mGameBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }
                mLoadMoreView.noMoreText();
                if (result != null) {
                    if (result.games != null && !result.games.isEmpty()) {
                        mGameBeanList.addAll(result.games);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Paging stops on an empty page or once the list holds at least result.count
                    // games; e.g. with count 45 and pages of 20, it stays on after 20 and 40 rows
                    // and stops after 45.
                    if (result.games == null || result.games.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        if (mGameBeanList.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                            mLoadMoreView.loadMoreText();
                        }
                    }
                }

                // Judged on the whole list, not this page, so an empty later page still leaves
                // earlier rows visible.
                if (!mGameBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("还没有游戏哦");
                }
                mPullToRefreshView.setRefreshComplete();
                // A null result leaves the cursor unchanged, so the next load repeats the same
                // request.
                if (result != null) {
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing listed, a failure shows a retry view that restarts from the first
                // page; with rows already listed the error is only a toast and the list stays.
                if (mGameBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                // Load-more is switched on again so further scrolling retries the failed page with
                // the same cursor.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("游戏中心");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private class GameAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGameBeanList.size();
        }

        @Override
        public GameBean getItem(int position) {
            return mGameBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused through the tag holder; every field is rebound on
            // each call because a reused row still shows another game.
            GameViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_game_list_item, null);
                viewHolder = new GameViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GameViewHolder) convertView.getTag();
            }
            GameBean gameBean = mGameBeanList.get(position);
            viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(gameBean.icon)));
            viewHolder.name.setText(gameBean.name);
            viewHolder.introduce.setText(gameBean.introduce);

            // The divider of the last item spans the full width
            if (position == mGameBeanList.size() - 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.line.getLayoutParams();
                params.leftMargin = 0;
                viewHolder.line.setLayoutParams(params);
            } else {
                // This branch must reset the 12 dp indent, because a recycled row may have been
                // the last row with a zero margin.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.line.getLayoutParams();
                params.leftMargin = ScreenUtils.dp2px(getContext(), 12);
                viewHolder.line.setLayoutParams(params);
            }
            return convertView;
        }
    }

    /**
     * Caches the four child views of a row so that reuse in getView skips findViewById.
     */
    private class GameViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView introduce;
        public View line;

        public GameViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            introduce = (TextView) view.findViewById(R.id.introduce);
            line = view.findViewById(R.id.line);
        }
    }
}
