/*
 * Edits the user's delivery address and hands the saved result back to the caller. The address
 * either arrives as the "address" extra or is fetched from UserController in onPostCreate, and
 * refreshAddress fills the form from it. refreshAddress also snapshots the field values into the
 * mInit* fields, which isChange compares against so that a discard prompt is shown on back. save
 * validates the fields, posts them, and on success returns a new DeliveryAddressBean under "data"
 * with RESULT_OK. A keyboard listener shrinks the scroll view while the soft keyboard is shown and
 * restores it when hidden.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceCityWindow;
import callara.client.android.petstar.ui.publicview.MobileTextWatcher;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;

/**
 * 编辑收货地址
 */
public class EditReceiveAddressActivity extends PetstarActivity {
    private EditText mNameEditView;
    private EditText mPhoneEditView;
    private EditText mAddrEditView;
    private EditText mZipCodeEditView;
    private TextView mCityView;
    /**
     * City id sent with the update. It comes from the loaded address, from a lookup by area name,
     * or from the city picker, and 0 means no id is known yet.
     */
    private int mCityId;

    /**
     * The pending address fetch, kept so that a repeat fetch or dismissing the progress dialog can
     * cancel it. It is set back to null once the request finishes.
     */
    private Controller mLastController;

    private TitleBar mTitleBar;
    /**
     * Last province and city picked in the window. It is passed back to the picker so that picker
     * can start from that choice, and it is null until the first pick.
     */
    private ClientLocation mCurrentLocation;
    private ScrollView mScrollView;

    private DeliveryAddressBean mDeliveryAddressBean;

    /**
     * Field values as loaded, used by isChange. They stay null when no address was loaded.
     */
    private String mInitName;
    private String mInitMobile;
    private String mInitAddress;
    private String mInitPost;
    private String mInitArea;

    public static void launch(Activity activity, DeliveryAddressBean addressBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditReceiveAddressActivity.class).putExtra
                    ("address", addressBean));
        }
    }

    /**
     * Use this variant when the caller needs the saved address, which arrives in onActivityResult
     * under the "data" extra.
     */
    public static void launchForResult(Activity activity, int requestCode, DeliveryAddressBean addressBean) {
        if (activity != null) {
            activity.startActivityForResult((new Intent(activity, EditReceiveAddressActivity.class)).putExtra
                    ("address", addressBean), requestCode);
        }
    }

    /**
     * With no address extra, the screen fetches the saved address from the server.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity((new Intent(activity, EditReceiveAddressActivity.class)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_receive_address);
        mDeliveryAddressBean = (DeliveryAddressBean) getIntent().getSerializableExtra("address");
        mNameEditView = (EditText) findViewById(R.id.name_edit);
        mPhoneEditView = (EditText) findViewById(R.id.mobile_edit);
        mAddrEditView = (EditText) findViewById(R.id.address_edit);
        mZipCodeEditView = (EditText) findViewById(R.id.zipcode_edit);
        mCityView = (TextView) findViewById(R.id.city_edit);
        mScrollView = (ScrollView) findViewById(R.id.scroll);
        mCityView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Hides the keyboard before the picker opens, so the picker is not covered.
                KeyBoardUtils.hideSoftInput(getActivity(), mZipCodeEditView);
                ChoiceCityWindow choiceCityWindow = new ChoiceCityWindow(EditReceiveAddressActivity.this);
                choiceCityWindow.setOnChoiceCityListener(new ChoiceCityWindow.OnChoiceCityListener() {
                    @Override
                    public void onChoice(ChoiceCityWindow window, int provinceId, int provincePosition, String provinceName, int cityId, int cityPosition, String cityName) {
                        mCityView.setText(provinceName + " " + cityName);
                        mCurrentLocation = new ClientLocation();
                        mCurrentLocation.provinceName = provinceName;
                        mCurrentLocation.provinceId = provinceId;
                        mCurrentLocation.provincePosition = provincePosition;
                        mCurrentLocation.cityName = cityName;
                        mCurrentLocation.cityId = cityId;
                        // mCityId is updated together with the location, so a later area-name
                        // lookup sees a nonzero id and does not overwrite the user's pick.
                        mCityId = cityId;
                        mCurrentLocation.cityPosition = cityPosition;
                    }
                });
                choiceCityWindow.show(mTitleBar, mCurrentLocation);
            }
        });
        mPhoneEditView.addTextChangedListener(new MobileTextWatcher(mPhoneEditView));
        initTitleBar();

        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(this), new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int keyBoardHeight) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                // Fits the scroll view into the space above the keyboard. For example, with a 1920
                // px screen, an 800 px keyboard and a title bar ending at 150 px, the height
                // becomes 970 px.
                layoutParams.height = ScreenUtils.getScreenHeight(EditReceiveAddressActivity.this) - keyBoardHeight - mTitleBar.getBottom();
                mScrollView.setLayoutParams(layoutParams);
            }

            @Override
            public void onKeyBoardHide() {
                ScrollView scrollView = (ScrollView) EditReceiveAddressActivity.this.findViewById(R.id.scroll);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                layoutParams.height = ScreenUtils.getScreenHeight(EditReceiveAddressActivity.this);
                scrollView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // A passed-in address is shown directly, with no network call; otherwise the address is
        // fetched.
        if (mDeliveryAddressBean == null) {
            getAddress();
        }else{
            refreshAddress();
        }
    }

    private void getAddress() {
        // Cancels any earlier fetch so that only one request can fill the form.
        if (mLastController != null) {
            mLastController.cancelController();
        }

        mLastController = UserController.getInstance().getDeliveryAddress(getLoginAccount(), new Listener<DeliveryAddressBean>() {

            @Override
            public void onStart(Controller controller) {
                // If the user dismisses the progress dialog, the dismiss listener cancels the
                // request.
                getDialogModule().showProgressDialog("加载收货地址...", new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, DeliveryAddressBean result, Object... otherResults) {
                // Cleared before dismissDialog, so the dismiss listener finds null and does not
                // cancel a request that has already finished. The same order holds in onError.
                mLastController = null;
                getDialogModule().dismissDialog();
                // A null result leaves the form empty and the snapshot unset.
                if (result != null) {
                    mDeliveryAddressBean = result;
                    refreshAddress();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLastController = null;
                getDialogModule().dismissDialog();
                ToastUtils.show(getActivity(), "加载收货地址失败");
            }
        });
    }

    private void refreshAddress() {
        if (mDeliveryAddressBean != null) {
            mNameEditView.setText(mDeliveryAddressBean.name);
            // Moves the cursor to the end of the name.
            mNameEditView.setSelection(mNameEditView.getText().length());
            mPhoneEditView.setText(mDeliveryAddressBean.mobile);
            mAddrEditView.setText(mDeliveryAddressBean.address);
            mZipCodeEditView.setText(mDeliveryAddressBean.post);
            mCityView.setText(mDeliveryAddressBean.area);

            // Snapshot of the loaded values. Any later difference from these makes isChange report
            // an edit.
            mInitName = mDeliveryAddressBean.name;
            mInitMobile = mDeliveryAddressBean.mobile;
            mInitAddress = mDeliveryAddressBean.address;
            mInitPost = mDeliveryAddressBean.post;
            mInitArea = mDeliveryAddressBean.area;

            mCityId = mDeliveryAddressBean.cityId;
            if(mCityId == 0){ //如果cityId没有，根据区县名查id
                BusinessControllers.getInstance().getCityByName(getLoginAccount(),mDeliveryAddressBean.area,new Listener<CityBean>() {
                    @Override
                    public void onNext(Controller controller, CityBean result, Object... otherResults) {
                        // Checked again because the lookup is asynchronous. If the user picked a
                        // city while it was pending, mCityId is already nonzero and the picked id
                        // is kept.
                        if(mCityId == 0){
                            mDeliveryAddressBean.cityId = result.cityID;
                            mCityId = result.cityID;
                        }
                    }
                });
            }
        }
    }


    private void save() {
        final String name = mNameEditView.getText().toString().trim();
        // Spaces are removed before the length check, so "138 1234 5678" counts as 11 characters.
        final String mobile = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        final String address = mAddrEditView.getText().toString().trim();
        final String zipCode = mZipCodeEditView.getText().toString().trim();
        final String area = mCityView.getText().toString().trim();

        // Checks run in a fixed order and only the first failure is shown: empty fields in form
        // order, then mobile length 11, a leading "1", and a zip code of exactly 6 characters.
        if (ValidationUtils.isEmptyOrNull(name)) {
            ToastUtils.show(getContext(), "请完善收货人信息");
        } else if (ValidationUtils.isEmptyOrNull(mobile)) {
            ToastUtils.show(getContext(), "请完善手机号码信息");
        } else if (ValidationUtils.isEmptyOrNull(address)) {
            ToastUtils.show(getContext(), "请完善街道门牌信息");
        } else if (ValidationUtils.isEmptyOrNull(zipCode)) {
            ToastUtils.show(getContext(), "请完善邮政编码");
        } else if (ValidationUtils.isEmptyOrNull(area)) {
            ToastUtils.show(getContext(), "请完善地区信息");
        } else if (mobile.length() != 11) {
            ToastUtils.show(getContext(), "手机号码位数不对");
        } else if (!mobile.startsWith("1")) {
            ToastUtils.show(getContext(), "手机号码不可用");
        } else if (zipCode.length() != 6) {
            ToastUtils.show(getContext(), "请输入正确的邮政编码");
        } else {
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13043));
            UserController.getInstance().updateDeliveryAddress(getLoginAccount(), name, mobile, area, mCityId, address, zipCode, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("", true);
                }

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    getDialogModule().dismissDialog();
                    // The returned bean is built from the submitted values, not from the server
                    // response, and its cityId is not set.
                    DeliveryAddressBean deliveryAddressBean = new DeliveryAddressBean();
                    deliveryAddressBean.address = address;
                    deliveryAddressBean.area = area;
                    deliveryAddressBean.mobile = mobile;
                    deliveryAddressBean.name = name;
                    deliveryAddressBean.post = zipCode;
                    Intent result_ = new Intent();
                    result_.putExtra("data", deliveryAddressBean);
                    // The "completeTask" flag is passed back only if the launching intent carried
                    // it as true.
                    if (getIntent().getBooleanExtra("completeTask", false)) {
                        result_.putExtra("completeTask", true);
                    }
                    // The result is set before finish so the caller receives it.
                    setResult(RESULT_OK, result_);
                    finish();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(EditReceiveAddressActivity.this, error.getDetail());
                }
            });
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的收货地址");
        mTitleBar.setRightView("保存");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Leaves at once when nothing was edited; otherwise the user is asked to confirm
                // the discard.
                if (isChange()) {
                    showDialog();
                } else {
                    finish();
                }
            }

        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });
    }

    private boolean isChange() {
        String name = mNameEditView.getText().toString().trim();
        String mobile = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        String address = mAddrEditView.getText().toString().trim();
        String zipCode = mZipCodeEditView.getText().toString().trim();
        String area = mCityView.getText().toString().trim();
        // True only when at least one field is non-empty and at least one field differs from the
        // snapshot. If every field was cleared, it returns false and the screen closes with no
        // prompt. When no address was loaded, the snapshot is null, so any non-empty field counts
        // as a change.
        return (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(mobile) || !TextUtils.isEmpty(address) || !TextUtils.isEmpty(zipCode) || !TextUtils.isEmpty(area)) && (!name.equals(mInitName) || !mobile.equals(mInitMobile) || !address.equals(mInitAddress) || !zipCode.equals(mInitPost) || !area.equals(mInitArea));
    }

    private void showDialog() {
        // Only the confirm button has a callback, which closes the screen; cancel just dismisses
        // the dialog.
        getDialogModule().showTwoButtonDialog("确定要放弃此次编辑？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                }
                , null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with edits shows the prompt and consumes the key. Back without edits calls finish
        // and then still falls through to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isChange()) {
                showDialog();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
