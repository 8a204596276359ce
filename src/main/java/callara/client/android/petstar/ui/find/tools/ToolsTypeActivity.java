/*
 * Shows the handbook categories as a grid loaded from FindController.getKnowledgeList, with the
 * list held in mTypeList and read directly by TypeAdapter. initData sends the request, first from
 * onPostCreate with cache allowed and then on each pull-to-refresh without it, and it cancels any
 * request still pending; finish cancels too. Each result replaces the whole list rather than
 * adding to it. Tapping a cell opens a web page or runs a command, depending on the item's type,
 * and records a statistics event for any item tapped.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.KnowledgeBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.KnowledgeListBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 养宠宝典分类列表
 */
public class ToolsTypeActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private GridView mGridView;
    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    /**
     * TypeAdapter reads this list directly, so each change to it must be followed by
     * notifyDataSetChanged.
     */
    private final List<KnowledgeBean> mTypeList = new ArrayList<>();
    private final TypeAdapter mAdpter = new TypeAdapter();
    private Controller mLastController;
    /**
     * Created on the first command tap and reused for later ones.
     */
    private YourPetCommandHandlers mYourPetCommandHandlers;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ToolsTypeActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_type);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mLoadingView = findViewById(R.id.loadingView);
        mPullToRefreshView = findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always skips the cache; the first load from onPostCreate allows it.
                initData(false);
            }
        });
        mGridView = findViewById(R.id.gridview);
        mGridView.setAdapter(mAdpter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                KnowledgeBean bean = (KnowledgeBean) adapterView.getAdapter().getItem(position);
                if (bean != null) {
                    // Type 1 opens redirectUrl as a web page titled with the item name, type 2
                    // runs redirectUrl as a command, and any other type only records the
                    // statistics event.
                    if (bean.type == 1) {
                        //h5
                        PublicWebViewActivity.launch(getActivity(), bean.redirectUrl, bean.name);
                    } else if (bean.type == 2) {
                        //command
                        if (mYourPetCommandHandlers == null) {
                            mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
                        }
                        mYourPetCommandHandlers.executeCommand(bean.redirectUrl);
                    }
                    // Recorded for every non-null item whatever its type, with the item id stored
                    // under the key "type" and the event number passed as given.
                    Map<String, Object> statisticsParamsMap = new HashMap<>();
                    statisticsParamsMap.put("type", bean.id);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10090, statisticsParamsMap));

                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The first load allows cached data so the grid can fill before the network reply.
        initData(true);
    }

    private void initData(boolean needCache) {
        // The previous request is cancelled first, so only the newest request is kept.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = FindController.getInstance().getKnowledgeList(getLoginAccount(), needCache, new Listener<KnowledgeListBean>() {
            @Override
            public void onCacheComplete(Controller controller, KnowledgeListBean result, Object... otherResults) {
                // Cached data replaces the list, but the loading view and refresh state are left
                // for onNext or onError.
                mTypeList.clear();
                mTypeList.addAll(result.knowledgeList);
                mAdpter.notifyDataSetChanged();
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache to show, the loading view shows a waiting message.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, KnowledgeListBean result, Object... otherResults) {
                mTypeList.clear();
                mTypeList.addAll(result.knowledgeList);
                mAdpter.notifyDataSetChanged();
                // Ends the pull-to-refresh, then either hides the loading view or shows the
                // no-data text when the reply held no items.
                mPullToRefreshView.setRefreshComplete();
                if (!mTypeList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有养宠宝典哦");
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing shown yet, a full failure view appears and tapping it retries with
                // cache allowed; with items shown they stay and only a toast appears.
                if (mTypeList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData(true);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                // The refresh is marked failed in both cases so the pull indicator stops.
                mPullToRefreshView.setRefreshFail();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The pending request is cancelled whenever the screen finishes, including through the
        // back button.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("养宠宝典");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts straight from mTypeList, so the grid matches the list as of the last
            // notifyDataSetChanged.
            return mTypeList.size();
        }

        @Override
        public KnowledgeBean getItem(int position) {
            return mTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports the same id, so ids cannot tell cells apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_tools_type_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            KnowledgeBean bean = getItem(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(bean.icon)));
            holder.name.setText(bean.name);
            // The margin is set in both branches because cells are recycled: a view made for
            // position 0 with 17 dp would keep that margin at position 5 if the else branch did
            // not reset it to 0.
            if (position < 3) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
                params.topMargin = ScreenUtils.dp2px(getContext(), 17);
                holder.icon.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
                params.topMargin = ScreenUtils.dp2px(getContext(), 0);
                holder.icon.setLayoutParams(params);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            // Fixes the icon's width-to-height ratio at 1, so each icon is drawn square.
            icon.setAspectRatio(1f);
        }
    }
}
