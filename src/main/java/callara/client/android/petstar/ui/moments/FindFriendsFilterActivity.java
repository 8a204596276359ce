/*
 * Lets the user pick filter criteria for finding friends (pet gender, user gender, pet breed and
 * city) and returns them to the caller. The caller's current values arrive as Intent extras under
 * the public key constants and are shown in onPostCreate. They go back under the same keys when
 * the confirm button calls setResult with RESULT_OK. Breed and city are picked in other screens
 * started for a result, and onActivityResult stores their answers. Each gender row marks one of
 * its three views selected, tracked by an int field.
 */
package callara.client.android.petstar.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class FindFriendsFilterActivity extends PetstarActivity {

    /**
     * Gender codes shared by the pet and user rows: 1 and 2 pick a gender, and 0 maps to the
     * sex_other view for pets and the no-limit view for users. The same ints travel in GENDER_TYPE
     * and USER_GENDER_TYPE.
     */
    private static final int GANDER_BOY = 1;
    private static final int GANDER_GIRL = 2;
    private static final int GANDER_OTHER = 0;
    private TextView mSexboyView;
    private TextView mSexGrilView;
    private TextView mSexOtherView;
    private TextView mBreedNameView;
    private TextView mTvUserGenderBoy;
    private TextView mTvUserGenderGirl;
    private TextView mTvUserGenderNoLimit;

    private TitleBar mTitleBar;
    /**
     * Both start at GANDER_OTHER to match the views initView selects, until initData overwrites
     * them from the Intent.
     */
    private int mGender = GANDER_OTHER;
    private int mUserGender = GANDER_OTHER;
    private ClientLocation mCurrentLocation;
    /*城市 名称*/
    private TextView mTvCity;

    /*品种Bean*/
    public static final String PET_BREED = "petBreed";
    /*宠物性别*/
    public static final String GENDER_TYPE = "gender_type";
    /*用户性别*/
    public static final String USER_GENDER_TYPE = "user_gender_type";
    /*定位 信息*/
    public static final String LOCATION_CLIENT = "locationClient";
    private PetBreedBean mPetBreedBean;
    /**
     * These request codes tell the breed and city answers apart in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_BREED = 12290;  /*请求码:品种 筛选*/
    private static final int REQUEST_CODE_CHOICE_CITY = 12289;   /*请求码:地址 筛选*/

    // 发现好友 筛选
    public static void launch(Activity activity, int requestCode, int petGenderType, int userGenderType, ClientLocation location, PetBreedBean petBreedBean) {
        // A null activity makes the call do nothing. Otherwise the result comes back to that
        // activity's onActivityResult under requestCode.
        if (activity != null) {
            Intent intent = new Intent(activity, FindFriendsFilterActivity.class);
            intent.putExtra(PET_BREED, petBreedBean);
            intent.putExtra(GENDER_TYPE, petGenderType);
            intent.putExtra(USER_GENDER_TYPE, userGenderType);
            intent.putExtra(LOCATION_CLIENT, location);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends_fillter);
        // Views are looked up here so the click handlers exist. initData, run later from
        // onPostCreate, fills them and needs them already assigned.
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();
    }


    private void initView() {
        mSexboyView = findViewById(R.id.sex_boy);
        mSexGrilView = findViewById(R.id.sex_girl);
        mSexOtherView = findViewById(R.id.sex_other);
        mBreedNameView = findViewById(R.id.breed_name);
        mTvUserGenderBoy = findViewById(R.id.tv_boy);
        mTvUserGenderGirl = findViewById(R.id.tv_girl);
        mTvUserGenderNoLimit = findViewById(R.id.tv_no_limit);
        /*初始化 不限*/
        mTvUserGenderNoLimit.setSelected(true);
        /*初始化 其他*/
        mSexOtherView.setSelected(true);
        mTvCity = findViewById(R.id.tv_city);

        //品种
        mBreedNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NearPetFilterChoiceRaceActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });


        mSexboyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Clicking the view that is already chosen does nothing. Otherwise the field
                // changes, and setViewSelChange selects the clicked view (passed first) and clears
                // the other two.
                if (mGender != GANDER_BOY) {
                    mGender = GANDER_BOY;
                    setViewSelChange(mSexboyView, mSexGrilView, mSexOtherView);
                }
            }
        });

        mSexGrilView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mGender != GANDER_GIRL) {
                    mGender = GANDER_GIRL;
                    setViewSelChange(mSexGrilView, mSexOtherView, mSexboyView);
                }
            }
        });
        mSexOtherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mGender != GANDER_OTHER) {
                    mGender = GANDER_OTHER;
                    setViewSelChange(mSexOtherView, mSexboyView, mSexGrilView);
                }
            }
        });
        /**
         * 用户性别
         */
        mTvUserGenderBoy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Same pattern as the pet row, but it writes mUserGender and toggles the user
                // gender views.
                if (mUserGender != GANDER_BOY) {
                    mUserGender = GANDER_BOY;
                    setViewSelChange(mTvUserGenderBoy, mTvUserGenderGirl, mTvUserGenderNoLimit);
                }
            }
        });

        mTvUserGenderGirl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mUserGender != GANDER_GIRL) {
                    mUserGender = GANDER_GIRL;
                    setViewSelChange(mTvUserGenderGirl, mTvUserGenderBoy, mTvUserGenderNoLimit);
                }
            }
        });
        mTvUserGenderNoLimit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mUserGender != GANDER_OTHER) {
                    mUserGender = GANDER_OTHER;
                    setViewSelChange(mTvUserGenderNoLimit, mTvUserGenderBoy, mTvUserGenderGirl);
                }
            }
        });


        // The current location is handed to the picker, and its answer arrives with
        // REQUEST_CODE_CHOICE_CITY.
        mTvCity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // 发现城市 选择
                EditLocationActivity.launch(getActivity(), mCurrentLocation, true, REQUEST_CODE_CHOICE_CITY);
            }
        });

    }


    private void initData() {
        Intent intent = getIntent();
        // Missing extras fall back to GANDER_OTHER for the genders and null for location and
        // breed. A null value leaves the breed or city label with its layout text.
        if (intent != null) {
            /*初始化宠物性别*/
            mGender = intent.getIntExtra(GENDER_TYPE, GANDER_OTHER);
            /*初始化用户性别*/
            mUserGender = intent.getIntExtra(USER_GENDER_TYPE, GANDER_OTHER);
            /*初始化城市 名称*/
            mCurrentLocation = (ClientLocation) intent.getSerializableExtra(LOCATION_CLIENT);
            /*初始化品种 Bean*/
            mPetBreedBean = (PetBreedBean) intent.getSerializableExtra(PET_BREED);
            /*初始化品种 名称*/
            if (mPetBreedBean != null) {
                mBreedNameView.setText(mPetBreedBean.name);
            }
            /*初始化 地址*/
            if (mCurrentLocation != null) {
                mTvCity.setText(mCurrentLocation.cityName);
            }
            /* 初始化性别*/
            initPetGender(mGender);
            /*初始化用户性别*/
            initUserGender(mUserGender);
        }

    }

    /* 设置  宠物性别*/
    private void initPetGender(int gander) {
        // A code other than 0, 1 or 2 leaves all three views unselected. mGender keeps that code
        // and returns it unchanged on confirm.
        mSexboyView.setSelected(gander == GANDER_BOY);
        mSexGrilView.setSelected(gander == GANDER_GIRL);
        mSexOtherView.setSelected(gander == GANDER_OTHER);
    }


    /* 设置  用户性别*/
    private void initUserGender(int ganUserder) {
        mTvUserGenderBoy.setSelected(ganUserder == GANDER_BOY);
        mTvUserGenderGirl.setSelected(ganUserder == GANDER_GIRL);
        mTvUserGenderNoLimit.setSelected(ganUserder == GANDER_OTHER);
    }

    /*
     * 设置 选中的 状态
     * */
    private void setViewSelChange(TextView view1, TextView view2, TextView view3) {
        // Callers must pass the view to select first; the order of the other two does not matter.
        view1.setSelected(true);
        view2.setSelected(false);
        view3.setSelected(false);
    }


    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("筛选");
        mTitleBar.setRightView("确定");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Returns every current value, including a null breed or location, under the same
                // keys launch used, so the caller reads them back the same way.
                Intent intent=new Intent();
                intent.putExtra(PET_BREED,mPetBreedBean);
                intent.putExtra(GENDER_TYPE,mGender);
                intent.putExtra(USER_GENDER_TYPE,mUserGender);
                intent.putExtra(LOCATION_CLIENT,mCurrentLocation);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {

                // Leaving without setResult gives the caller RESULT_CANCELED, so no filter values
                // are returned.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*品种   回调结果处理*/
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK) {
            // The breed picker answers under the key "result", and the chosen breed's name
            // replaces the label.
            mPetBreedBean = (PetBreedBean) data.getSerializableExtra("result");
            mBreedNameView.setText(mPetBreedBean.name);
            /*地址   回调结果处理*/
        } else if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK) {
            // A RESULT_OK answer without a location is shown as 不限 and leaves mCurrentLocation
            // null, the same end state as the RESULT_CODE_NO_LIMIT branch below.
            mCurrentLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            if (mCurrentLocation != null) {
                mTvCity.setText(mCurrentLocation.cityName);
            } else {
                mTvCity.setText("不限");
            }

        } else if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == EditLocationActivity.RESULT_CODE_NO_LIMIT) {
            // The picker's explicit no-limit answer clears the location, so confirm returns null
            // under LOCATION_CLIENT.
            mTvCity.setText("不限");
            mCurrentLocation = null;
        }
    }

}
