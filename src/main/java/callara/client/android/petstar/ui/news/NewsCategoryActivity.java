/*
 * Shows the news categories in a four-column grid, split into the ones the user has added
 * (defaultList) and the rest of cateList. The list comes from the launch intent when given, and
 * NewsController then refreshes it with cached and network results. Tapping a category returns its
 * id with RESULT_CODE_SWITCH. Leaving through the title-bar back button or the system back key
 * writes the edited added list to the local news store, and posts NewCatesUpdateEvent when the
 * adapter reports a change. initView must run before initData, because the loader callbacks call
 * refreshCatesData, which needs mAdapter.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import callara.client.android.library.bean.NewsCatesBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.NewCatesUpdateEvent;
import callara.client.android.petstar.ui.news.Adapter.NewsCateAdapter;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * 栏目定制
 *
 */
public class NewsCategoryActivity extends PetstarActivity {

    /**
     * Intent extra keys. RESULT_CODE_CATEGORY_ID carries the current category in the launch intent
     * and the chosen category in the result.
     */
    public static final String NEWS_CATES = "newsCates";
    public static final int RESULT_CODE_SWITCH = 17;
    public static final String RESULT_CODE_CATEGORY_ID = "categoryId";



    private TitleBar mTitleBar;
    private RecyclerView mListView;

    private NewsCateAdapter mAdapter;


    /**
     * Holds defaultList (added) and cateList (all). It is null until it comes from the intent or
     * the loader, and save() writes the adapter's added list back into it.
     */
    private NewsCatesListBean mNewCatesListBeans;


    private long mCurrentCategoryId;


    /**
     * categoryId is always put in the intent, but the category list only when non-null; without it
     * the screen stays empty until NewsController delivers data.
     */
    public static void launch(Activity activity, long categoryId, NewsCatesListBean newsCatesBeanList, int reqCode){
        Intent intent = new Intent(activity, NewsCategoryActivity.class);
        if (newsCatesBeanList != null) {
            intent.putExtra(NEWS_CATES, newsCatesBeanList);
        }
        intent.putExtra(RESULT_CODE_CATEGORY_ID, categoryId);
        activity.startActivityForResult(intent, reqCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the extra is missing.
        mCurrentCategoryId = getIntent().getLongExtra(RESULT_CODE_CATEGORY_ID, 0);
        Serializable serializable = getIntent().getSerializableExtra(NEWS_CATES);
        if(serializable != null){
            mNewCatesListBeans = (NewsCatesListBean) serializable;
        }
        // The layout must be set before the init methods below look up views, and initView must
        // precede initData so mAdapter exists when results arrive.
        setContentView(R.layout.activity_news_cates);
        initTitleBar();
        initView();
        initData();
    }


    private void initView() {
        mListView = (RecyclerView) findViewById(R.id.list);
        mAdapter = new NewsCateAdapter(mListView, mCurrentCategoryId);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        mListView.setItemAnimator(new DefaultItemAnimator());
        mAdapter.setOnCatesListener(new NewsCateAdapter.OnCatesListener() {
            @Override
            public void onCatesClick(long categoryId) {
                // Reuses the launching intent, so the result still holds NEWS_CATES and gets the
                // chosen categoryId written over the one passed in.
                Intent intent = getIntent();
                intent.putExtra(RESULT_CODE_CATEGORY_ID, categoryId);
                setResult(RESULT_CODE_SWITCH, intent);
                // On this path the list is saved only if the adapter changed, while both back
                // paths always save.
                if (mAdapter.hasChange()) {
                    save();
                }
                finish();
            }
        });
        // Shows intent-supplied data at once; it does nothing when no list was passed in.
        refreshCatesData();
    }

    private void initData() {
        NewsController.getInstance().getNewsCates(getLoginAccount(), new Listener<NewsCatesListBean>(){

            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
            }

            @Override
            public void onCacheComplete(Controller controller, NewsCatesListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // A cached result replaces the current list and redraws the grid.
                mNewCatesListBeans = result;
                refreshCatesData();
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
            }

            @Override
            public void onNext(Controller controller, NewsCatesListBean result, Object... otherResults) {
                // A network result also replaces the list, so it overrides any cached or
                // intent-supplied data that arrived first.
                mNewCatesListBeans = result;
                refreshCatesData();
                super.onNext(controller, result, otherResults);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
            }
        });
    }

    public void refreshCatesData() {
        if(mNewCatesListBeans != null) {
            mAdapter.setAddItems(mNewCatesListBeans.defaultList);
            mAdapter.setUnAddItems(getUnAddItems(mNewCatesListBeans));
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Returns cateList minus every entry whose categoryId is in defaultList, working on copies so
     * the bean's own lists are not modified. Example: defaults with ids [1,3] and cateList
     * [1,2,3,4] give [2,4].
     */
    private List<NewsCatesBean> getUnAddItems(NewsCatesListBean result) {

        List<NewsCatesBean> defaults = new ArrayList<NewsCatesBean>(result.defaultList);
        List<NewsCatesBean> all = new ArrayList<NewsCatesBean>(result.cateList);

        for(NewsCatesBean bean : defaults){
            for(NewsCatesBean item : all){
                if(bean.categoryId == item.categoryId){
                    // The break is required, since continuing the for-each after remove would
                    // throw ConcurrentModificationException; it also means only the first entry
                    // with a matching id is removed.
                    all.remove(item);
                    break;
                }
            }
        }

        return all;
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("栏目定制");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
                finish();
            }
        });

    }

    /**
     * Writes the adapter's added items into the bean, notifies other screens only when something
     * changed, and then always persists the bean.
     */
    private void save(){
        // categories may not be loaded yet
        if (mNewCatesListBeans == null) {
            return;
        }
        // Overwrites defaultList even when nothing changed, so the store always receives the
        // adapter's current order.
        mNewCatesListBeans.defaultList = mAdapter.getAddItems();
        if (mAdapter.hasChange()) {
            EventBusUtil.getInstance().getCommonEventBus().post(new NewCatesUpdateEvent(mNewCatesListBeans));
        }
        getLoginAccount().getLocalNewsStore().saveNewsCates(mNewCatesListBeans);
    }

    @Override
    public void onBackPressed() {
        // When checkAndCancel returns true, the back press is consumed and nothing is saved or
        // closed.
        if (!mAdapter.checkAndCancel()) {
            save();
            super.onBackPressed();
        }
    }

}
