/*
 * Shows three sound-notice switches for a hardware device and, when the links exist, rows that
 * open a purchase page and an about page. The switches map to bits 0, 1 and 2 of byte 3 in the
 * array Helper.int2Bytes makes from the account's hardware notice setting; that array, mSetting,
 * is the state shared by refreshUI, the switch listeners and setNotice. onCreate finds the views
 * and attaches listeners, but these do nothing until onPostCreate has asked HardwareController for
 * the notice setting and refreshUI has filled mSetting. Each toggle changes its bit and sends the
 * whole value through setNotice, and a failed send puts the switch and bit back.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.SettingNoticeBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

public class HardWareSettingActivity extends PetstarActivity {

	private SwitchButton mFenceCheckBox;
	private SwitchButton mWalkCheckBox;
	private SwitchButton mChargeCheckBox;

	/**
	 * Null until refreshUI runs, so toggles made before then are ignored; changed in place by the
	 * listeners and by the error path of setNotice.
	 */
	private byte[] mSetting;

	private TitleBar mTitleBar;

	/**
	 * Created on the first tap on the purchase row and reused on later taps.
	 */
	private YourPetCommandHandlers mYourPetCommandHandlers;

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, HardWareSettingActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hard_ware_setting);

		initTitleBar();
		initView();
		setListener();
	}

	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		HardwareController.getInstance().getNotice(getLoginAccount(), new Listener<SettingNoticeBean>() {
			@Override
			public void onComplete(Controller controller) {
				refreshUI();
			}

			@Override
			public void onError(Controller controller, ClientException error) {
				refreshUI();
			}
		});
	}

	private void refreshUI() {
		int setting = getLoginAccount().getHardwareNoticeSetting();
		// A new array replaces mSetting on each refresh, dropping any local bit changes not
		// present in the account value.
		mSetting = Helper.int2Bytes(setting);
		// Listeners are detached while the switches are set from code, so showing the saved state
		// does not fire setNotice; they are attached again afterwards.
		setListenerIsNull();
		mFenceCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3], 0));
		mWalkCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3], 1));
		mChargeCheckBox.setChecked(BitUtils.checkBitValue(mSetting[3], 2));
		setListener();
	}

	private void setListenerIsNull() {
		mFenceCheckBox.setOnCheckedChangeListener(null);
		mWalkCheckBox.setOnCheckedChangeListener(null);
		mChargeCheckBox.setOnCheckedChangeListener(null);
	}

	/**
	 * Each listener writes its own bit of mSetting[3] (fence 0, walk 1, charge 2), then calls
	 * setNotice with the opposite of the new state, which is the state to restore if the send
	 * fails.
	 */
	private void setListener() {
		mFenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mSetting != null) {
					if (isChecked) {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 0, (byte) 1);
					} else {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 0, (byte) 0);
					}

					setNotice(buttonView, !isChecked);
				}
			}
		});
		mWalkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mSetting != null) {
					if (isChecked) {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 1, (byte) 1);
					} else {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 1, (byte) 0);
					}
					setNotice(buttonView, !isChecked);
				}
			}
		});
		mChargeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mSetting != null) {
					if (isChecked) {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 2, (byte) 1);
					} else {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], 2, (byte) 0);
					}
					setNotice(buttonView, !isChecked);
				}
			}
		});
	}

	private void initView() {
		// Reads the locally stored device links; each row is hidden when its link is missing or
		// empty.
		final SettingNoticeBean settingNoticeBean = LocalSystemStore.getInstance().getDeviceWebUrl(BaseApplication.app);
		if (settingNoticeBean == null || TextUtils.isEmpty(settingNoticeBean.buyUrl)) {
			findViewById(R.id.shop_layout).setVisibility(View.GONE);
			// The shared last divider is hidden when either link is absent, so it shows only when
			// both rows are visible.
			findViewById(R.id.last_divider).setVisibility(View.GONE);
		} else {
			getUIModule().setViewInertOnClickListener(R.id.shop_layout, new OnClickListener() {
				@Override
				public void onClickNotFast(View v) {
					if (mYourPetCommandHandlers == null) {
						mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
					}
					mYourPetCommandHandlers.executeCommand(settingNoticeBean.buyUrl);
					// Each tap on the purchase row is also recorded as statistics event 10111.
					ServicesStatistics.addStatisticEvent(10111);
				}
			});
		}

		if (settingNoticeBean == null || TextUtils.isEmpty(settingNoticeBean.aboutUrl)) {
			findViewById(R.id.about_layout).setVisibility(View.GONE);
			findViewById(R.id.last_divider).setVisibility(View.GONE);
		} else {
			getUIModule().setViewInertOnClickListener(R.id.about_layout, new OnClickListener() {
				@Override
				public void onClickNotFast(View v) {
					PublicWebViewActivity.launch(getActivity(), settingNoticeBean.aboutUrl, "");
				}
			});
		}

		// The switches are looked up last; onCreate calls setListener right after this method, and
		// it needs them.
		mFenceCheckBox = (SwitchButton) findViewById(R.id.fence_sound_cb);
		mWalkCheckBox = (SwitchButton) findViewById(R.id.walk_sound_cb);
		mChargeCheckBox = (SwitchButton) findViewById(R.id.charge_sound_cb);

	}

	/**
	 * Sends the full integer rebuilt from mSetting, not just the changed bit, so all three switch
	 * states travel together. Only the error callback is handled; on success the switch and
	 * mSetting already hold the new state.
	 */
	private void setNotice(final CompoundButton compoundButton, final boolean oldCheckedStatus) {
		HardwareController.getInstance().setNotice(getLoginAccount(), Helper.bytes2Int(mSetting), new Listener<Boolean>() {
			@Override
			public void onError(Controller controller, ClientException error) {
				if (mSetting != null) {
					ToastUtils.show(getActivity(), error.getDetail());
					// Listeners are off while the switch is set back, otherwise the rollback would
					// start another setNotice.
					setListenerIsNull();
					// The position matches the bit that the switch's own listener wrote, so the
					// rollback sets or clears that same bit.
					int position = 0;
					if (compoundButton == mFenceCheckBox) {
						position = 0;
						mFenceCheckBox.setChecked(oldCheckedStatus);
					} else if (compoundButton == mWalkCheckBox) {
						position = 1;
						mWalkCheckBox.setChecked(oldCheckedStatus);
					} else if (compoundButton == mChargeCheckBox) {
						position = 2;
						mChargeCheckBox.setChecked(oldCheckedStatus);
					}
					if (oldCheckedStatus) {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 1);
					} else {
						mSetting[3] = BitUtils.setBitValue(mSetting[3], position, (byte) 0);
					}
				}
				// Runs even when mSetting is null, so the listeners are in place again after every
				// error.
				setListener();
			}
		});
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("设置");

		// Back only closes the screen; changes already sent stay sent.
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
