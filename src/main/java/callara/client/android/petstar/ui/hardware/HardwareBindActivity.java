/*
 * Lets the user bind a device to a pet by typing a terminal ID and a bind code. launch passes the
 * pet id and starts this screen for a result with request code 0, and onCreate reads the id back.
 * The bind button checks that both fields are non-empty after trimming, then calls
 * HardwareController.deviceBind while a progress dialog is shown. On success it returns RESULT_OK
 * with the device info and the pet id and closes; on failure it shows the error and stays open for
 * another try.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ClearEditText;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

public class HardwareBindActivity extends PetstarActivity {

	private TitleBar mTitleBar;
	private ClearEditText mPetImieText;
	private ClearEditText mPetBindNumber;
	private long mPetId;

	/**
	 * Extra key used both for the incoming pet id and for the pet id in the returned intent.
	 */
	public static final String PET_ID = "pet_id";

	private Button mBindButton;

	public static void launch(Activity activity, long petId) {
		Intent intent = new Intent(activity, HardwareBindActivity.class);
		intent.putExtra(PET_ID, petId);
		activity.startActivityForResult(intent, 0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hardware_bind);

		// A missing extra gives 0, and that 0 is what deviceBind receives.
		mPetId = getIntent().getLongExtra(PET_ID, 0L);

		initTitleBar();
		initView();

	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("手动绑定");

		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initView() {
		mPetImieText = (ClearEditText) findViewById(R.id.pet_imie);
		mPetBindNumber = (ClearEditText) findViewById(R.id.bind_number);
		mBindButton = (Button) findViewById(R.id.bind);
		mBindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				// The terminal ID is sent trimmed.
				// The bind code is sent trimmed.
				String imie = mPetImieText.getText().toString().trim();
				String bindNumber = mPetBindNumber.getText().toString().trim();
				// The checks run in order, so only the first empty field is reported and nothing
				// is sent.
				if (TextUtils.isEmpty(imie.trim())) {
					ToastUtils.show(getContext(), "请输入终端ID");
				} else if (TextUtils.isEmpty(bindNumber.trim())) {
					ToastUtils.show(getContext(), "请输入绑定码");
				} else {
					HardwareController.getInstance().deviceBind(getLoginAccount(), imie, bindNumber, 1, mPetId, new Listener<DeviceInfoBean>() {
						@Override
						public void onStart(Controller controller) {
							super.onStart(controller);
							// The dialog is shown in onStart and dismissed in both onNext and
							// onError, so it closes whichever way the call ends.
							getDialogModule().showProgressDialog("正在绑定设备，请稍候...", true);
						}

						@Override
						public void onNext(Controller controller, DeviceInfoBean result, Object... otherResults) {
							super.onNext(controller, result, otherResults);
							ToastUtils.show(getContext(), "绑定成功");
							getDialogModule().dismissDialog();

							// The launching intent is reused as the result, so the caller gets
							// back any extras it sent, plus the device info under "deviceInfo".
							Intent intent = getIntent();
							intent.putExtra("deviceInfo", result);
							intent.putExtra(PET_ID, mPetId);

							setResult(RESULT_OK, intent);
							finish();
						}

						@Override
						public void onError(Controller controller, ClientException error) {
							super.onError(controller, error);
							getDialogModule().dismissDialog();
							ToastUtils.show(getContext(), error.getDetail());
						}

					});
				}
			}
		});

	}

}
