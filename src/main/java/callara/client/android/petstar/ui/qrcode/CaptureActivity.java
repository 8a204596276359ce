package callara.client.android.petstar.ui.qrcode;

// Stand-in for the camera QR scanner: no camera or decoder runs in this build, so the code printed
// under a QR code is typed in instead (a user's number opens their space); a tracker can also be bound by hand.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.hardware.HardwareBindActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;

/**
 * "Scan": takes a code; a user's number (printed under their QR code) opens their space, any other
 * code shows in ResultActivity. Opened to bind a tracker to a pet, it
 * offers the manual bind screen instead.
 */
public class CaptureActivity extends PetstarActivity {

    private static final String EXTRA_PET_ID = "petId";

    private long mPetId;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        }
    }

    public static void launchForHardWareBind(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CaptureActivity.class).putExtra(EXTRA_PET_ID, petId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mPetId = getIntent().getLongExtra(EXTRA_PET_ID, 0L);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getString(R.string.capture_title));
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        final EditText codeEdit = (EditText) findViewById(R.id.capture_code_edit);
        findViewById(R.id.capture_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(getContext(), getString(R.string.capture_code_empty));
                } else if (TextUtils.isDigitsOnly(code) && code.length() < 19) {
                    UserSpaceActivity.launch(getActivity(), Long.parseLong(code), null);
                    finish();
                } else {
                    ResultActivity.launch(getActivity(), code);
                    finish();
                }
            }
        });
        View manualBind = findViewById(R.id.capture_manual_bind);
        if (mPetId != 0L) {
            codeEdit.setVisibility(View.GONE);
            findViewById(R.id.capture_done).setVisibility(View.GONE);
            manualBind.setVisibility(View.VISIBLE);
            manualBind.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    HardwareBindActivity.launch(getActivity(), mPetId);
                    finish();
                }
            });
        }
    }
}
