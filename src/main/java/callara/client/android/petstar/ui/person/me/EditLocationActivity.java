package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Picks a province, then its city in ChoiceCityActivity, and returns the city as "clientLocation"
 * with RESULT_OK. With the no-limit row shown, picking it returns RESULT_CODE_NO_LIMIT and no
 * location.
 */
public class EditLocationActivity extends PetstarActivity {

    public static final int RESULT_CODE_NO_LIMIT = 10001;
    private static final int REQUEST_CODE_CHOICE_CITY = 1;

    private ClientLocation mDefaultClientLocation;
    private boolean mIsShowNoLimit;
    private String mTitle;
    private final List<ProvinceBean> mProvinces = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private ListView mListView;
    private LoadingView mLoadingView;
    private ProvinceAdapter mAdapter;

    public static void launch(Activity activity, ClientLocation clientLocation, int requestCode) {
        launch(activity, clientLocation, false, requestCode);
    }

    public static void launch(Activity activity, ClientLocation clientLocation, boolean isShowNoLimit, int requestCode) {
        launch(activity, clientLocation, isShowNoLimit, requestCode, null);
    }

    public static void launch(Activity activity, ClientLocation clientLocation, boolean isShowNoLimit, int requestCode,
            String title) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, EditLocationActivity.class)
                    .putExtra("defaultClientLocation", clientLocation)
                    .putExtra("isShowNoLimit", isShowNoLimit)
                    .putExtra("title", title), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");
        mIsShowNoLimit = getIntent().getBooleanExtra("isShowNoLimit", false);
        mTitle = getIntent().getStringExtra("title");
        mLayoutInflater = LayoutInflater.from(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(TextUtils.isEmpty(mTitle) ? getString(R.string.edit_location_title) : mTitle);
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
            @Override
            public void onClickFailView() {
                loadProvinces();
            }
        });
        mListView = (ListView) findViewById(R.id.province_list);
        mAdapter = new ProvinceAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProvinceBean province = mAdapter.getItem(position);
                if (province == null) {
                    setResult(RESULT_CODE_NO_LIMIT);
                    finish();
                } else {
                    ChoiceCityActivity.launch(getActivity(), mDefaultClientLocation, province,
                            REQUEST_CODE_CHOICE_CITY, mTitle);
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadProvinces();
    }

    private void loadProvinces() {
        BusinessControllers.getInstance().getAllProvinces(getLoginAccount(), new Listener<LinkedList<ProvinceBean>>() {
            @Override
            public void onStart(Controller controller) {
                mLoadingView.setLoading(true);
            }

            @Override
            public void onNext(Controller controller, LinkedList<ProvinceBean> result, Object... otherResults) {
                mProvinces.clear();
                mProvinces.addAll(result);
                mAdapter.notifyDataSetChanged();
                if (mProvinces.isEmpty()) {
                    mLoadingView.setNoDataVisible(true);
                } else {
                    mLoadingView.setLoading(false);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLoadingView.setLoadFailVisible(error.getDetail());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city screen's answer is this screen's answer.
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Row 0 is the no-limit row when it is shown (its item is null), then the provinces.
     */
    private class ProvinceAdapter extends BaseAdapter {

        private int offset() {
            return mIsShowNoLimit ? 1 : 0;
        }

        @Override
        public int getCount() {
            return mProvinces.size() + offset();
        }

        @Override
        public ProvinceBean getItem(int position) {
            return position < offset() ? null : mProvinces.get(position - offset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.space_edit_location_list_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView point = (TextView) convertView.findViewById(R.id.point);
            ProvinceBean province = getItem(position);
            if (province == null) {
                name.setText(R.string.edit_location_no_limit);
                point.setText(mDefaultClientLocation == null ? getString(R.string.edit_location_selected) : "");
            } else {
                name.setText(province.provinceName);
                boolean selected = mDefaultClientLocation != null
                        && province.provinceName.equals(mDefaultClientLocation.provinceName);
                point.setText(selected ? getString(R.string.edit_location_selected) : "");
            }
            return convertView;
        }
    }
}
