/*
 * Lets the user pick one city of a province passed in the launching intent, and returns it to the
 * caller. launch puts the province, the current location and, optionally, a title into the intent.
 * onCreate closes the screen at once when the province or its city list is missing, and
 * onPostCreate copies the cities into mCityBeans and attaches the adapter. A tap builds a
 * ClientLocation from the province id and name plus the city's id and name, and returns it as the
 * "clientLocation" extra with RESULT_OK. A row whose name equals the default location's city name
 * is marked as the chosen area.
 */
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

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class ChoiceCityActivity extends PetstarActivity {

    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    private CitiessRecyclerAdapter mCitiesRecyclerAdapter;
    private final List<CityBean> mCityBeans = new ArrayList<CityBean>();
    private ProvinceBean mProvince;
    private String mTitle;
    private ClientLocation mDefaultClientLocation;

    /**
     * The resultCode argument is passed to startActivityForResult as the request code, so the
     * caller matches on that value in onActivityResult.
     */
    public static void launch(Activity activity,ClientLocation clientLocation, ProvinceBean provinceBean, int resultCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ChoiceCityActivity.class).
                    putExtra("province", provinceBean).putExtra("defaultClientLocation", clientLocation), resultCode);
        }
    }

    /**
     * Same as the other launch, but also passes a title; a null or empty title falls back to the
     * default heading in initTitleBar.
     */
    public static void launch(Activity activity,
                              ClientLocation clientLocation, ProvinceBean provinceBean,
                              int resultCode, String title) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ChoiceCityActivity.class).
                    putExtra("province", provinceBean).putExtra("defaultClientLocation", clientLocation)
                    .putExtra("title", title), resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_city);
        mDefaultClientLocation = (ClientLocation) getIntent().getSerializableExtra("defaultClientLocation");
        mProvince = (ProvinceBean) getIntent().getSerializableExtra("province");
        mTitle = getIntent().getStringExtra("title");
        // Without a province or its cities there is nothing to list, so the screen closes before
        // any view is set up.
        if (mProvince == null || mProvince.citys == null) {
            finish();
            return;
        }
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mRecyclerView = (ListView) findViewById(R.id.cities_recycler_view);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter by position, not by id; getItemId returns 0 for
                // every row.
                CityBean city = (CityBean) parent.getAdapter().getItem(position);

                if (city != null) {
                    ClientLocation location = new ClientLocation();
                    location.provinceId = mProvince.provinceID;
                    location.provinceName = mProvince.provinceName;
                    location.cityId = city.cityID;
                    location.cityName = city.name;

                    // The caller reads the chosen location from the "clientLocation" extra when
                    // the result is RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("clientLocation", location);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Clearing first leaves only this province's cities in the list.
        mCityBeans.clear();
        mCityBeans.addAll(mProvince.citys);

        mCitiesRecyclerAdapter = new CitiessRecyclerAdapter();
        mRecyclerView.setAdapter(mCitiesRecyclerAdapter);
    }

    /**
     * Empties the city list and detaches the adapter, so the list view no longer holds this
     * screen's adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCityBeans != null) {
            mCityBeans.clear();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // Uses the title passed by launch when one was given.
        mTitleBar.setTitleView(TextUtils.isEmpty(mTitle) ? "城市" : mTitle);
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private class CitiessRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCityBeans.size();
        }

        @Override
        public CityBean getItem(int position) {
            return mCityBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder viewHolder;
            if (convertView == null) {
                // Views are inflated once and then reused; the holder stored in the tag saves
                // repeated findViewById calls.
                convertView = mLayoutInflater.inflate(R.layout.space_edit_location_list_item, null);
                viewHolder = new CityViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CityViewHolder) convertView.getTag();
            }
            CityBean cityBean = getItem(position);
            // With no default location, only the name is set and the point label keeps its text
            // from the layout.
            if (mDefaultClientLocation == null) {
                viewHolder.name.setText(cityBean.name);
            } else {
                // Cities are matched by name, not id, and equals is called on cityBean.name, so
                // each city needs a non-null name.
                if (cityBean.name.equals(mDefaultClientLocation.cityName)) {
                    viewHolder.name.setText(mDefaultClientLocation.cityName);
                    viewHolder.point.setText("已选地区");
                } else {
                    viewHolder.name.setText(cityBean.name);
                    // The label is cleared because a reused view may still show the marker from a
                    // city that was drawn earlier.
                    viewHolder.point.setText("");
                }
            }
            return convertView;
        }
    }

    private class CityViewHolder {
        public TextView name;
        public TextView point;

        public CityViewHolder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            point = (TextView) convertView.findViewById(R.id.point);
        }
    }
}
