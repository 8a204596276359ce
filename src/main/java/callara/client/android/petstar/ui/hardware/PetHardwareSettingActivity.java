/*
 * Runs the settings screen for the tracking device bound to one pet: battery and online state,
 * device number, name, remaining flow, power-off switch and unbind. The PetBean passed in the
 * intent is the shared state here: refreshDeviceInfo draws only from mPetBean.deviceInfo, and the
 * fetch callbacks, the event handlers and the power-off confirmation all change that object and
 * then redraw. onCreate has to find the views before onPostCreate draws them. onPostCreate
 * registers for events, draws the device info carried in the intent, then fetches fresh info.
 * Unbinding returns RESULT_OK with the pet id.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.hardware.DeviceOnlineStatusEvent;
import callara.client.android.library.events.hardware.DevicePowerEvent;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.GradientCircleView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.RotationImageView;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetHardwareSettingActivity extends PetstarActivity{

    private TitleBar mTitleBar;
    private PetBean mPetBean;

    private TextView mPetName;
    private TextView mStateText;
    private ImageView offlineView;
    private TextView mHardWareNumber;
    private TextView mHardWareName;
    private TextView mHardWareRomVersion;
    private TextView mHardWareFlow;
    private SimpleDraweeView mPetIcon;
    private SwitchButton mHardWareSwitch;
    private GradientCircleView mCircleView;
    private Button mUnBindBtn;
    private RotationImageView mRetryIcon;

    private View mHardWareFlowLayout;

    /**
     * Uses HardWareMainActivity's request code, so a successful unbind shows up there as RESULT_OK
     * with a "pet_id" extra.
     */
    public static void launch(Activity activity, PetBean petBean) {
        Intent intent = new Intent(activity, PetHardwareSettingActivity.class);
        intent.putExtra("petBean", petBean);
        activity.startActivityForResult(intent, HardWareMainActivity.REQUEST_CODE_LAUNCH_TYPE_PET_SETTING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_hardware_setting);
        // Required: initView and every callback read mPetBean without a null check.
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered only after the views exist, because the event handlers redraw them. onRelease
        // unregisters.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        // Draws the possibly stale device info from the intent at once, then initData replaces it
        // with fetched data.
        refreshDeviceInfo();
        initData();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("设备设置");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initView() {
        mPetName = (TextView) findViewById(R.id.name);
        mStateText = (TextView) findViewById(R.id.state_text);
        offlineView = (ImageView) findViewById(R.id.offline_view);
        mHardWareNumber = (TextView) findViewById(R.id.hardware_number);
        mHardWareName = (TextView) findViewById(R.id.hardware_name);
        mHardWareRomVersion = (TextView) findViewById(R.id.hardware_version);
        mHardWareFlow = (TextView) findViewById(R.id.flow_check);
        mPetIcon = (SimpleDraweeView) findViewById(R.id.pet_icon);
        mHardWareSwitch = (SwitchButton) findViewById(R.id.hardware_switch);
        mCircleView = (GradientCircleView) findViewById(R.id.circle_view);

        mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mPetBean.icon)));
        mPetName.setText(mPetBean.name);
        mUnBindBtn = (Button) findViewById(R.id.cancel_bind);
        mRetryIcon = (RotationImageView) findViewById(R.id.retry_icon);
        mHardWareFlowLayout = findViewById(R.id.flow_layout);
        // Tapping the flow row simply runs the whole device-info fetch again, which also spins the
        // retry icon.
        mHardWareFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
        mUnBindBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                getDialogModule().showTwoButtonDialog(null, "解除绑定后,有宠贝贝将不再为您提供服务？",
                        "解绑", "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Runs only on the confirm button, because the cancel callback is
                                // null.
                                HardwareController.getInstance().cancelBind(
                                        getLoginAccount(),
                                        mPetBean.id,
                                        new Listener<Boolean>() {

                                            @Override
                                            public void onStart(Controller controller) {
                                                getDialogModule().showProgressDialog("正在解绑设备，请稍候...", true);
                                                super.onStart(controller);
                                            }

                                            @Override
                                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                // Only a true result dismisses the progress dialog,
                                                // records the statistic and closes the screen with
                                                // the pet id.
                                                if (result) {
                                                    getDialogModule().dismissDialog();
                                                    ServicesStatistics.addStatisticEvent(10124);
                                                    ToastUtils.show(getContext(), "解除绑定成功");
                                                    Intent intent = new Intent();
                                                    intent.putExtra("pet_id", mPetBean.id);
                                                    setResult(Activity.RESULT_OK, intent);
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onError(Controller controller, ClientException error) {
                                                super.onError(controller, error);
                                                getDialogModule().dismissDialog();
                                                // Shows the error's detail text.
                                                ToastUtils.show(getContext(), error.getDetail());
                                            }
                                        }
                                );
                            }
                        }, null);
            }
        });
    }

    private void refreshDeviceInfo() {
        if (mPetBean.deviceInfo != null) {
            // An onlineStatus of 3 is drawn exactly like a null deviceInfo. A status of 1 shows
            // the open state with battery, and any other value shows "not connected" with 0
            // percent.
            if (mPetBean.deviceInfo.onlineStatus != 3) {
                if (mPetBean.deviceInfo.onlineStatus == 1) {
                    SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(
                            getActivity(), mStateText);
                    replySpanBuild.appendNormalText("已开启，")
                    .appendSpecialUnit(new SpecialTextUnit("电量" + mPetBean.deviceInfo.electricity + "%",
                            mPetBean.deviceInfo.electricity <= 20 ? 0xFFF2374D : 0xFF999999));
                    mStateText.setText(replySpanBuild.build());
                    mCircleView.setPercent(mPetBean.deviceInfo.electricity);
                    mCircleView.invalidate();
                    offlineView.setVisibility(View.GONE);
                } else {
                    mStateText.setText("未连接");
                    mCircleView.setPercent(0);
                    mCircleView.invalidate();
                    offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                    offlineView.setVisibility(View.VISIBLE);
                }
                mHardWareNumber.setText(mPetBean.deviceInfo.id + "");
                mHardWareName.setText(mPetBean.deviceInfo.name);
                mHardWareFlow.setText("还剩" + mPetBean.deviceInfo.lasetFlux);
                mHardWareSwitch.setChecked(mPetBean.deviceInfo.onoff == 1, false);
                //switch 状态是开 才能关机
                mHardWareSwitch.setEnabled(mPetBean.deviceInfo.onoff == 1);
                // A new listener is attached on each redraw, replacing the previous one.
                mHardWareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only turning the switch off does anything, and the switch is disabled
                        // whenever the device is already off.
                        if (!isChecked) {
                            getDialogModule().showTwoButtonDialog(null,
                                    "您确定要将有宠贝贝关机？重新开机请长按有宠贝贝硬件开关"
                                    , "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Sends the power-off request with no listener and
                                            // updates the state locally right away. Setting onoff
                                            // to 0 and onlineStatus to 2 makes the redraw take the
                                            // "not connected" branch and keep the switch disabled.
                                            HardwareController.getInstance().deviceOff(getLoginAccount(), mPetBean.id, null);
                                            mHardWareSwitch.setEnabled(false);
                                            mPetBean.deviceInfo.onoff = 0;
                                            mPetBean.deviceInfo.onlineStatus = 2;
                                            refreshDeviceInfo();
                                            ServicesStatistics.addStatisticEvent(10125);
                                        }
                                    }, new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Cancelling puts the switch back on, so it again
                                            // matches the device.
                                            mHardWareSwitch.setChecked(true, false);
                                        }
                                    });
                        }
                    }
                });
            } else {
                mStateText.setText("未绑定");
                mCircleView.setPercent(0);
                mCircleView.invalidate();
                offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
                offlineView.setVisibility(View.VISIBLE);
                mHardWareSwitch.setChecked(false, false);
            }
        } else {
            mStateText.setText("未绑定");
            mCircleView.setPercent(0);
            mCircleView.invalidate();
            offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
            offlineView.setVisibility(View.VISIBLE);
            mHardWareSwitch.setChecked(false, false);
        }
    }

    private void initData() {
        HardwareController.getInstance().deviceInfo(getLoginAccount(), mPetBean.id, new Listener<DeviceInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mRetryIcon.start();
            }

            @Override
            public void onCacheComplete(Controller controller, DeviceInfoBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // Cached and network results both replace deviceInfo and redraw. A null result
                // falls through to the unbound rendering.
                mPetBean.deviceInfo = result;
                refreshDeviceInfo();
            }

            @Override
            public void onNext(Controller controller, DeviceInfoBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mPetBean.deviceInfo = result;
                refreshDeviceInfo();
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // The spinner stops on completion or on error.
                mRetryIcon.stop();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                mRetryIcon.stop();
            }
        });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Matches the registration in onPostCreate.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    /**
     * Refetches only when the pushed onlineStatus for this pet differs from the stored one. With
     * no stored deviceInfo the event is ignored.
     */
    public void onEventMainThread(DeviceOnlineStatusEvent event) {
        if (mPetBean != null && event != null
                && event.receiveHardwareOnlineStatusResponseBody.petId == mPetBean.id) {
            if (mPetBean.deviceInfo != null) {
                if (mPetBean.deviceInfo.onlineStatus != event.receiveHardwareOnlineStatusResponseBody.onlineStatus) {
                    initData();
                }
            }
        }
    }

    /**
     * Patches the battery level in place and redraws without a network fetch. The event is ignored
     * if no device info is loaded yet.
     */
    public void onEventMainThread(DevicePowerEvent event) {
        if (event != null && mPetBean != null && event.petId == mPetBean.id) {
            if (mPetBean.deviceInfo != null) {
                mPetBean.deviceInfo.electricity = event.electricity;
                refreshDeviceInfo();
            }
        }
    }
}
