/*
 * Shows a pull-to-refresh list of coin-earning tasks and opens a task-specific screen when a row
 * is tapped. Loading runs in two stages: loadData fetches the list through getUserTaskStatusList
 * and shows it, then chains into loadServerData, which calls syncUserTaskStatusList and replaces
 * the rows again; loadData's error path also moves on to the second stage, as long as the fragment
 * is still attached. The adapter's list is the state shared by every callback and by the event-bus
 * handlers. A SynTaskEvent triggers a full reload, while a SignFinishEvent updates the sign-in
 * task in place. The bus is registered in onActivityCreated and unregistered in onDestroyView.
 */
package callara.client.android.petstar.ui.find.coin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.SignFinishEvent;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.CoinTaskWebViewActivity;
import callara.client.android.petstar.ui.webview.SignTaskWebViewActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class CoinTaskFragment extends PetstarFragment {
    /**
     * Set by the first initData call; together with the empty-adapter check, it lets initData keep
     * reloading until some rows have arrived.
     */
    private boolean isInitData = false;
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;

    private ListView mRecyclerView;
    /**
     * Created with the fragment rather than the view, so its rows survive view recreation; the
     * SignFinishEvent handler reads its list directly.
     */
    private final ScoreTasksRecyclerAdapter mScoreTasksRecyclerAdapter = new ScoreTasksRecyclerAdapter();

    public static CoinTaskFragment newInstance() {
        return new CoinTaskFragment();
    }

    /**
     * Used by the adapter's getView, so rows can only be built after onCreateView has run.
     */
    private LayoutInflater mLayoutInflater;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_score_task, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);
        View headView = new View(getActivity());
        headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView; the onEventMainThread methods receive
        // SynTaskEvent and SignFinishEvent.
        EventBusUtil.getInstance().getCommonEventBus().register(this);

        // The adapter is attached here because mRecyclerView is looked up in onViewCreated, which
        // runs before onActivityCreated.
        mRecyclerView.setAdapter(mScoreTasksRecyclerAdapter);
    }

    public void onEventMainThread(SynTaskEvent event){
        refreshData();
    }

    /**
     * Second stage of a load. A null task list keeps the current rows, but an empty one clears
     * them, unlike loadData. It is the only stage that completes or fails the pull-to-refresh
     * indicator.
     */
    private void loadServerData() {
        ShopController.getInstance().syncUserTaskStatusList(getLoginAccount(), new Listener<GetScoreTaskListBean>() {

            @Override
            public void onNext(Controller controller, GetScoreTaskListBean result, Object... otherResults) {
                if (result.tasks != null) {
                    mScoreTasksRecyclerAdapter.update(result.tasks);
                }

                if (!mScoreTasksRecyclerAdapter.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有任务");
                }
                mPullToRefreshView.setRefreshComplete();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mPullToRefreshView.setRefreshFail();
                mLoadingView.setLoadFailVisible(error.getDetail());
                // The retry tap repeats only this sync call, not the first stage.
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadServerData();
                    }
                });
            }
        });
    }


    /**
     * Example: on the first call isInitData is false, so it reloads. A later call with rows
     * present does nothing, but if the adapter is still empty it reloads again.
     */
    public void initData() {
        if (!isInitData || mScoreTasksRecyclerAdapter.isEmpty()) {
            isInitData = true;
            refreshData();
        }
    }

    /**
     * Shared entry point for pull-to-refresh, SynTaskEvent and initData.
     */
    private void refreshData() {
        loadData();
    }

    private void loadData() {
        ShopController.getInstance().getUserTaskStatusList(getLoginAccount(), new Listener<GetScoreTaskListBean>() {

            @Override
            public void onNext(Controller controller, GetScoreTaskListBean result, Object... otherResults) {
                // The response can arrive after the fragment is detached; in that case the views
                // are left alone and no sync follows.
                if (getActivity() != null) {
                    // An empty list is ignored here, so rows already on screen stay until the sync
                    // stage replaces them.
                    if (result.tasks != null && !result.tasks.isEmpty()) {
                        mScoreTasksRecyclerAdapter.update(result.tasks);
                    }

                    if (!mScoreTasksRecyclerAdapter.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("没有任务");
                    }

                    // Always followed by the server sync, which also ends the refresh indicator.
                    loadServerData();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    // A failed first stage is not shown as an error; the loading message stays up
                    // while the sync stage decides the outcome.
                    mLoadingView.setLoading("正在载入中,请稍候...");
                    loadServerData();
                }
            }
        });
    }

    /**
     * Type 19 is the task that the row click opens in SignTaskWebViewActivity. Its counters are
     * updated locally without a reload, e.g. 2/7 becomes 3/7 and is marked done for today. The
     * adapter is notified once for each matching row.
     */
    public void onEventMainThread(SignFinishEvent event) {
        for (ScoreTaskBean bean : mScoreTasksRecyclerAdapter.mScoreTaskBeans) {
            if (bean.taskType == 19) {
                bean.finishCount += 1;
                bean.todayFinish = 1;
                mScoreTasksRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Backs the ListView with a plain list that is swapped by update or extended by add.
     */
    private class ScoreTasksRecyclerAdapter extends BaseAdapter {
        protected List<ScoreTaskBean> mScoreTaskBeans = new ArrayList<ScoreTaskBean>();

        /**
         * Copies the argument, so later changes to the caller's list do not change the rows; null
         * yields an empty list.
         */
        public void update(List<ScoreTaskBean> scoreTaskBeans) {
            if (scoreTaskBeans == null) {
                mScoreTaskBeans = new ArrayList<ScoreTaskBean>();
            } else {
                mScoreTaskBeans = new ArrayList<ScoreTaskBean>(scoreTaskBeans);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends to the current rows; null adds nothing but the list is still notified.
         */
        public void add(List<ScoreTaskBean> scoreTaskBeans) {
            if (scoreTaskBeans != null) {
                mScoreTaskBeans.addAll(scoreTaskBeans);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mScoreTaskBeans.size();
        }

        @Override
        public ScoreTaskBean getItem(int position) {
            return mScoreTaskBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they change when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            // A holder is made once per inflated row; its constructor stores it as the view's tag,
            // which is what the cast below relies on for recycled rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.score_task_list_item, parent, false);
                holder = new PetViewHolder(convertView);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }
            holder.bindData(getItem(position));
            return convertView;
        }

    }

    /**
     * Caches a row's child views and the task currently bound to it.
     */
    private class PetViewHolder {
        public SimpleDraweeView icon;
        public ImageView taskComplete;
        public TextView name;
        public TextView score;
        public ScoreTaskBean bean;

        /**
         * The click listener reads the bean field at click time, so after recycling it acts on the
         * task most recently bound.
         */
        public PetViewHolder(View view) {
            view.setTag(this);

            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            taskComplete = (ImageView) view.findViewById(R.id.shop_task_complete);
            name = (TextView) view.findViewById(R.id.name);
            score = (TextView) view.findViewById(R.id.score);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // The bean is null only if the row is clicked before bindData has run.
                    if (bean != null) {
                        // Type 4 opens the invite-code screen and type 19 the sign-in page; any
                        // other type opens a web detail page whose URL is built from the id, the
                        // progress, the limit and the coin count.
                        if(bean.taskType == 4){
                            InviteCodeTaskDetailActivity.launch(getActivity(), bean);
                        }else if (bean.taskType == 19) {
                            SignTaskWebViewActivity.launch(getActivity());
                        } else {
                            String url = WebUrlConfig.getCoinShopTaskDetailUrl(bean.id, bean.finishCount, bean.limit, bean.coinCount);
                            CoinTaskWebViewActivity.launch(getActivity(), bean.taskType, url);
                        }
                    }
                }
            });

        }

        public void bindData(ScoreTaskBean bean) {
            this.bean = bean;

            icon.setImageURI(UriUtils.parseUri(bean.icon));
            // Shows progress after the name, e.g. "Share (1/3)".
            name.setText(bean.taskName + " (" + bean.finishCount + "/" + bean.limit + ")");
            score.setText(String.valueOf(bean.coinCount));
            // The badge appears only when finishCount equals limit exactly (3/3 shows it, 2/3
            // hides it). It is hidden explicitly because a recycled row keeps its old visibility.
            if (bean.finishCount == bean.limit) {
                taskComplete.setVisibility(View.VISIBLE);
            } else {
                taskComplete.setVisibility(View.GONE);
            }
        }
    }

}
