/*
 * Filter screen for adoption listings. It receives the current city, breed, gender and sort choice
 * as intent extras and lets the user change them. Tapping the right title button returns all four
 * under the same keys with RESULT_OK, while the back button finishes with no result. City and
 * breed come back from child activities through onActivityResult, gender and sort are toggled in
 * place, and the chosen option is marked with setSelected. Distance sort can only be picked while
 * GPS is on, and otherwise a dialog offers the system location settings. initData runs in
 * onPostCreate, after initView has bound the views it writes to.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.moments.NearPetFilterChoiceRaceActivity;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.IntentUtils;

public class AdoptPetFillterActivity extends PetstarActivity {

    private TextView mCityTextView;
    private TextView mBreedTextView;
    private TextView mDistanceTextView;
    private TextView mTimeTextView;
    private TextView mSexboyView;
    private TextView mSexGrilView;
    private TextView mSexOtherView;
    private TitleBar mTitleBar;

    /**
     * Sort codes exchanged through SORT_TYPE, with time as the default.
     */
    private static final int SORT_TIME = 1;
    private static final int SORT_DISTANCE = 2;
    /**
     * These keys serve both the launch extras and the result intent, so a caller reads its result
     * with the same constants it used to launch.
     */
    public static final String LOCATION_CLIENT = "locationClient";

    public static final String PET_BREED = "petBreed";
    public static final String PET_GENDER = "petGender";
    public static final String SORT_TYPE = "sortType";

    /**
     * Request codes that let onActivityResult tell a city result from a breed result.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 12289;
    private static final int REQUEST_CODE_CHOICE_BREED = 12290;
    /**
     * Gender codes exchanged through PET_GENDER. GANDER_OTHER is used when no gender extra is
     * present.
     */
    private static final int GANDER_OTHER = 0;
    private static final int GANDER_BOY = 1;
    private static final int GANDER_GIRL = 2;

    private PetBreedBean mPetBreedBean;
    private int mGender = GANDER_OTHER;
    private ClientLocation mCurrentLocation;
    private int mSortType = SORT_TIME;

    /**
     * The screen is started for a result, so the caller's onActivityResult receives the chosen
     * filters under RequestCode.
     */
    public static void launch(Activity activity, int RequestCode, ClientLocation locationClient, PetBreedBean petBreedBean, int petGender, int sortType) {
        if (activity != null) {
            Intent intent = new Intent(activity, AdoptPetFillterActivity.class);
            intent.putExtra(LOCATION_CLIENT, locationClient);
            intent.putExtra(PET_BREED, petBreedBean);
            intent.putExtra(PET_GENDER, petGender);
            intent.putExtra(SORT_TYPE, sortType);
            activity.startActivityForResult(intent,RequestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adopt_pet_fillter);

        initTitleBar();

        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("筛选");
        mTitleBar.setRightView("确定");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Every field is returned, changed or not. A null breed or location is returned as
                // null, which matches the label shown on screen for that field.
                Intent intent = new Intent();
                intent.putExtra(PET_BREED,mPetBreedBean);
                intent.putExtra(PET_GENDER,mGender);
                intent.putExtra(SORT_TYPE,mSortType);
                intent.putExtra(LOCATION_CLIENT,mCurrentLocation);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mCityTextView = (TextView) findViewById(R.id.tv_city);
        mBreedTextView= (TextView) findViewById(R.id.tv_breed);
        mDistanceTextView = (TextView) findViewById(R.id.tv_distance);
        mTimeTextView = (TextView) findViewById(R.id.tv_time);
        mSexboyView = (TextView) findViewById(R.id.sex_boy);
        mSexGrilView= (TextView) findViewById(R.id.sex_girl);
        mSexOtherView = (TextView) findViewById(R.id.sex_other);

        // The current location is passed in as the starting value, and the picked location returns
        // under REQUEST_CODE_CHOICE_CITY.
        findViewById(R.id.city_ly).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                EditLocationActivity.launch(getActivity(),mCurrentLocation,false,REQUEST_CODE_CHOICE_CITY);
            }
        });


        findViewById(R.id.breed_ly).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NearPetFilterChoiceRaceActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        mSexboyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Each gender handler acts only when the choice changes. It passes the clicked
                // view first and the other two after it, so exactly one gender view ends up
                // selected.
                if(mGender != GANDER_BOY){
                    mGender = GANDER_BOY;
                    setViewSelChange(mSexboyView, mSexGrilView, mSexOtherView);
                }
            }
        });

        mSexGrilView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if(mGender != GANDER_GIRL){
                    mGender = GANDER_GIRL;
                    setViewSelChange(mSexGrilView, mSexOtherView, mSexboyView);
                }
            }
        });

        mSexOtherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if(mGender != GANDER_OTHER) {
                    mGender = GANDER_OTHER;
                    setViewSelChange(mSexOtherView, mSexboyView, mSexGrilView);
                }
            }
        });

        mTimeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if(mSortType != SORT_TIME){
                    mSortType = SORT_TIME;
                    // There are only two sort options, so the third view argument is null.
                    setViewSelChange(mTimeTextView,mDistanceTextView,null);
                    mTimeTextView.setSelected(true);
                }
            }
        });

        mDistanceTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mSortType != SORT_DISTANCE) {
                    // While GPS is off, mSortType is not changed, so the sort stays as it was
                    // until the user enables GPS and taps again. The confirm button opens location
                    // settings when some activity can handle the intent; otherwise it closes the
                    // dialog and shows a toast asking for manual setup.
                    if (!DeviceUtils.isOpenGPS(getContext())) {
                        getDialogModule().showTwoButtonDialog(null, "定位服务尚未开启，请在设置中打开", "去设置", "取消", false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent GPSIntent = IntentUtils.openGPS();
                                if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                    startActivity(GPSIntent);
                                } else {
                                    getDialogModule().dismissDialog();
                                    ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", 1);
                                }
                            }
                        }, null);
                    } else {
                        mSortType = SORT_DISTANCE;
                        setViewSelChange(mDistanceTextView, mTimeTextView, null);

                    }
                }
            }
        });
    }

    /**
     * viewOther2 may be null for groups that have only two options.
     */
    private void setViewSelChange(TextView viewClick,TextView viewOther1,TextView viewOther2){
        viewClick.setSelected(true);
        viewOther1.setSelected(false);
        if(viewOther2 != null){
            viewOther2.setSelected(false);
        }
    }

    /**
     * When extras are missing, gender falls back to GANDER_OTHER and sort to SORT_TIME, and the
     * breed and location become null and show the unrestricted label.
     */
    private void initData(){
        Intent data = getIntent();
        if(data != null){
            mGender = data.getIntExtra(PET_GENDER,GANDER_OTHER);
            mSortType = data.getIntExtra(SORT_TYPE,SORT_TIME);
            mCurrentLocation = (ClientLocation)data.getSerializableExtra(LOCATION_CLIENT);
            mPetBreedBean = (PetBreedBean)data.getSerializableExtra(PET_BREED);
            if(mPetBreedBean != null){
                mBreedTextView.setText(mPetBreedBean.name);
            }else{
                mBreedTextView.setText("不限");
            }
            if(mCurrentLocation != null){
                mCityTextView.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
            }else{
                mCityTextView.setText("不限");
            }
            // Selection is taken straight from the codes, so a code that matches no constant, such
            // as gender 5, leaves every view in that group unselected.
            mSexboyView.setSelected(mGender == GANDER_BOY);
            mSexGrilView.setSelected(mGender == GANDER_GIRL);
            mSexOtherView.setSelected(mGender == GANDER_OTHER);
            mTimeTextView.setSelected(mSortType == SORT_TIME);
            mDistanceTextView.setSelected(mSortType == SORT_DISTANCE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child results are ignored and the previous values kept. Breed arrives under
        // "result" and location under "clientLocation", and a null location clears the city
        // filter.
        if(requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK) {
            mPetBreedBean = (PetBreedBean) data.getSerializableExtra("result");
            mBreedTextView.setText(mPetBreedBean.name);
        }else if(requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK){
            ClientLocation clientLocation = (ClientLocation)data.getSerializableExtra("clientLocation");
            if(clientLocation != null){
               mCurrentLocation = clientLocation;
               mCityTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
           }else{
               mCurrentLocation = null;
               mCityTextView.setText("不限");
           }
        }
    }
}
