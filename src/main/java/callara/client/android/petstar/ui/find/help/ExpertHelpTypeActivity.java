/*
 * Lets the user pick one help category from a list and returns it to the caller as an activity
 * result. A caller starts it through launch with a request code and the currently chosen type,
 * which onCreate stores in mChooseType. CategoryAdapter compares each row against that value to
 * draw the check mark. Categories come from FindHelpController via loadCategoryData: a cached copy
 * is allowed first, then the network answer, and both refill mHelpCategoryBeanList, the list that
 * backs the adapter. Tapping a row puts its type and name into the result Intent and finishes.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

public class ExpertHelpTypeActivity extends PetstarActivity {
    /**
     * Extra key under which launch passes the pre-selected type; onCreate reads it back with a
     * default of 0.
     */
    private static final String CHOOSE_TYPE = "choose_type";

    private TitleBar mTitleBar;

    private ListView mRecyclerView;

    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private final CategoryAdapter mAdapter = new CategoryAdapter();

    /**
     * Backing list for CategoryAdapter, replaced wholesale by the cache and network callbacks;
     * whether it is empty decides if an error fills the screen or only shows a toast.
     */
    private final List<HelpCategoryBean> mHelpCategoryBeanList = new ArrayList<>();

    /**
     * Type of the row drawn with the check icon, compared by value, so any categories that share
     * this type are all marked.
     */
    private int mChooseType;

    /**
     * Does nothing for a null activity; the choice comes back to the caller's onActivityResult
     * under requestCode, while leaving by the back arrow sets no result.
     */
    public static void launch(Activity activity, int requestCode, int type) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ExpertHelpTypeActivity.class)
                    .putExtra(CHOOSE_TYPE, type), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_type);

        Intent intent = getIntent();
        // A missing extra gives 0, which then marks only a category whose type is 0.
        mChooseType = intent.getIntExtra(CHOOSE_TYPE, 0);

        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header or footer is added to this list, so position indexes
                // mHelpCategoryBeanList directly.
                HelpCategoryBean bean = (HelpCategoryBean) parent.getAdapter().getItem(position);
                mChooseType = bean.type;
                mAdapter.notifyDataSetChanged();
                save(bean.type,bean.name);
            }
        });

        loadCategoryData(true);
    }

    /**
     * The caller must read the keys "type" and "name" exactly as written; setResult runs before
     * finish so the Intent is delivered with RESULT_OK.
     */
    private void save(int type, String name){
        Intent intent = new Intent();
        intent.putExtra("type",type);
        intent.putExtra("name",name);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("求助类型");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * The first load passes true so a cached list can appear at once; the retry from the failure
     * view passes false and goes straight to the network.
     */
    private void loadCategoryData(boolean enableCache){
        FindHelpController.getInstance().getCategoryList(getLoginAccount(), enableCache, new Listener<CategoryListBean>() {

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // The spinner appears only when no cached copy exists, so cached categories show
                // without a loading state.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onCacheComplete(Controller controller, CategoryListBean result, Object... params) {
                // A null categorys keeps the current rows, while an empty non-null list clears
                // them.
                if (result.categorys != null) {
                    // The list is cleared before refilling, so the network result replaces the
                    // cached entries instead of duplicating them.
                    mHelpCategoryBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                    mHelpCategoryBeanList.addAll(result.categorys);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNext(Controller controller, CategoryListBean result, Object... params) {
                if (result.categorys != null) {
                    mHelpCategoryBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                    mHelpCategoryBeanList.addAll(result.categorys);
                    mAdapter.notifyDataSetChanged();
                }

                // The loading view is settled only here, after the network answer: hidden when any
                // category exists, otherwise showing the no-data message.
                if (!mHelpCategoryBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有求助类型哦");
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // With no rows on screen, the failure view takes over and a tap on it reloads
                // without cache. Once rows exist, they stay visible and only the error detail is
                // toasted.
                if (mHelpCategoryBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(e.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadCategoryData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        });
    }

    /**
     * Caches a row's views and is stored as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView name;

        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.type_choose_icon);
            this.name = (TextView) view.findViewById(R.id.type_name);
        }
    }

    private class CategoryAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mHelpCategoryBeanList.size();
        }

        @Override
        public HelpCategoryBean getItem(int position) {
            return mHelpCategoryBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works by position, so ids are never
            // needed.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_help_public_type_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HelpCategoryBean bean = getItem(position);
            // Resource 0 clears the background, because a recycled row may still show the check
            // from the position it held before.
            if (bean.type == mChooseType){
                holder.icon.setBackgroundResource(R.drawable.space_gender_check_light);
            }else {
                holder.icon.setBackgroundResource(0);
            }
            holder.name.setText(bean.name);

            return convertView;
        }
    }
}
