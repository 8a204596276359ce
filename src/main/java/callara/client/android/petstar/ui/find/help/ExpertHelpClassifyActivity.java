package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.ExpertHelpPublishCompleteEvent;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * The help posts of one category, as three lists: all, essence and newest; its experts open from
 * the row above them.
 */
public class ExpertHelpClassifyActivity extends PetstarActivity {

    private int mType;
    private String mTypeName;
    private TitleBar mTitleBar;
    private PostAdapter mAdapter;
    private PageDataLoader<GetExpertHelpListBean> mPageDataLoader;
    private Controller mLastController;
    private int mListId = R.id.tab_all;

    public static void launch(Activity activity, int type) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpClassifyActivity.class).putExtra("type", type));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_classify);
        mType = getIntent().getIntExtra("type", 0);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView("发求助");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (!InterceptUtils.interceptAvatar()) {
                    ExpertHelpPublishActivity.launch(getActivity(), mType, mTypeName);
                }
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                SearchExpertHelpActivity.launch(getActivity(), mType);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.expert_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ExpertListActivity.launch(getActivity(), mType, mTypeName);
            }
        });
        ((RadioGroup) findViewById(R.id.tab_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mListId = checkedId;
                mAdapter.clearDatas();
                mPageDataLoader.loadFirstPageData(true);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPageDataLoader.loadFirstPageData(false);
            }
        });
        mPageDataLoader = new PageDataLoader<GetExpertHelpListBean>(recyclerView, false, 20, NetworkUtils.isWifiConnected(this) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetExpertHelpListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                loadList(listener, needCache, pageNextNo, pageSize);
            }

            @Override
            public void loadNextPageData(Listener<GetExpertHelpListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                loadList(listener, false, pageNextNo, pageSize);
            }
        };
        // The adapter asks the loader whether to show its footer, so it comes after the loader.
        mAdapter = new PostAdapter();
        recyclerView.setAdapter(mAdapter);
        mPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mPageDataLoader.setLoadingView((LoadingView) findViewById(R.id.loadingView));
        mPageDataLoader.setDelegateLoadListener(new Listener<GetExpertHelpListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                mAdapter.setData(result.helps);
            }

            @Override
            public void onNext(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                if (mPageDataLoader.isLoadFirst()) {
                    mAdapter.setData(result.helps);
                } else {
                    mAdapter.addDatas(result.helps);
                }
                mPageDataLoader.setLoadMoreEnabled(!result.helps.isEmpty() && mAdapter.getDataCount() < result.count);
            }

            @Override
            public void onComplete(Controller controller) {
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setNoDataVisible("暂时没有数据哦");
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setLoadFail(e.getDetail());
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        });
        loadTypeName();
        mPageDataLoader.loadFirstPageData(true);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void loadList(Listener<GetExpertHelpListBean> listener, boolean needCache, long time, int pageSize) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        FindHelpController controller = FindHelpController.getInstance();
        if (mListId == R.id.tab_essence) {
            mLastController = controller.getEssenceHelpList(getLoginAccount(), needCache, mType, time, pageSize, listener);
        } else if (mListId == R.id.tab_new) {
            mLastController = controller.getNewHelpList(getLoginAccount(), needCache, mType, time, pageSize, listener);
        } else {
            mLastController = controller.getAllHelpList(getLoginAccount(), needCache, mType, time, pageSize, listener);
        }
    }

    /**
     * The screen is opened with the type alone; its name comes from the category list.
     */
    private void loadTypeName() {
        FindHelpController.getInstance().getCategoryList(getLoginAccount(), true, new Listener<CategoryListBean>() {
            @Override
            public void onCacheComplete(Controller controller, CategoryListBean result, Object... otherResults) {
                setTypeName(result.categorys);
            }

            @Override
            public void onNext(Controller controller, CategoryListBean result, Object... otherResults) {
                setTypeName(result.categorys);
            }
        });
    }

    private void setTypeName(List<HelpCategoryBean> categorys) {
        if (categorys != null) {
            for (HelpCategoryBean bean : categorys) {
                if (bean.type == mType) {
                    mTypeName = bean.name;
                    mTitleBar.setTitleView(bean.name);
                }
            }
        }
    }

    /** A question just asked in this category: the list shown loads anew, to show it. */
    public void onEventMainThread(ExpertHelpPublishCompleteEvent event) {
        if (event.expertHelpBean.type == mType) {
            mPageDataLoader.loadFirstPageData(false);
        }
    }

    public void onEventMainThread(DeleteExpertHelpEvent event) {
        List<ExpertHelpBean> data = mAdapter.getData();
        for (int i = 0; data != null && i < data.size(); i++) {
            if (data.get(i).id == event.helpId) {
                mAdapter.removeData(i);
                return;
            }
        }
    }

    private class PostAdapter extends CommonRcvAdapter<ExpertHelpBean> {

        PostAdapter() {
            super(null);
        }

        @Override
        public boolean hasFootView() {
            return mPageDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public AdapterItem<ExpertHelpBean> onCreateItem(int viewType) {
            return new PostItem();
        }
    }

    private class PostItem extends AdapterItem<ExpertHelpBean> {
        private TextView title;
        private ImageView isTop;
        private ImageView isNew;
        private ImageView isHot;
        private ImageView isEssence;
        private ImageView hasImg;
        private UserAvatarView icon;
        private TextView name;
        private TextView time;
        private TextView reviewNum;

        @Override
        public int getLayoutResId() {
            return R.layout.expert_help_list_item_post;
        }

        @Override
        public void onBindViews(View root) {
            super.onBindViews(root);
            title = (TextView) root.findViewById(R.id.title);
            isTop = (ImageView) root.findViewById(R.id.isTop);
            isNew = (ImageView) root.findViewById(R.id.isNew);
            isHot = (ImageView) root.findViewById(R.id.isHot);
            isEssence = (ImageView) root.findViewById(R.id.isEssence);
            hasImg = (ImageView) root.findViewById(R.id.hasImg);
            icon = (UserAvatarView) root.findViewById(R.id.icon);
            name = (TextView) root.findViewById(R.id.name);
            reviewNum = (TextView) root.findViewById(R.id.reviewNum);
            time = (TextView) root.findViewById(R.id.time);
            root.findViewById(R.id.classify).setVisibility(View.GONE);
        }

        @Override
        public void onUpdateViews(ExpertHelpBean model, int position) {
            super.onUpdateViews(model, position);
            isTop.setVisibility(model.isTop() ? View.VISIBLE : View.GONE);
            isNew.setVisibility(model.isNew() ? View.VISIBLE : View.GONE);
            isHot.setVisibility(model.isHot() ? View.VISIBLE : View.GONE);
            isEssence.setVisibility(model.isEssence() ? View.VISIBLE : View.GONE);
            hasImg.setVisibility(model.hasImage() ? View.VISIBLE : View.GONE);
            title.setText(model.title);
            reviewNum.setText(String.valueOf(model.reviewCount));
            time.setText(TimeUtils.timeFormat(model.createTime));
            if (model.user != null) {
                name.setText(model.user.nickName);
                icon.setVisibility(View.VISIBLE);
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.user.icon)),
                        model.user.isAuthFlag(), model.user.isAuthFlagSpecial());
            } else {
                name.setText("");
                icon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClickItem(ExpertHelpBean model, int position) {
            ExpertHelpDetailActivity.launch(getActivity(), model.id);
        }

        @Override
        public void onLongClickItem(ExpertHelpBean model, int position) {
        }
    }
}
