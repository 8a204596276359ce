package callara.client.android.petstar.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.hardware.HardwareBindActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.executor.AsyncQueueExecutor;

/**
 * "Scan": shows the back camera's preview and decodes its frames as QR codes, one at a time. A
 * user's QR code (QRcodeActivity's) opens that user's space; any other text shows in
 * ResultActivity. Opened to bind a tracker to a pet, it binds the tracker whose label's code it
 * reads (terminal id and bind code, a space between) as the manual bind screen, which it also
 * offers, does.
 */
public class CaptureActivity extends PetstarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String EXTRA_PET_ID = "petId";
    /** The address a user's QR code holds, before its parameters (WebUrlConfig.getShareQrcodeUrl). */
    private static final String USER_QRCODE_URL = WebUrlConfig.WEB_SERVER + "/download/qrcode.do";

    private long mPetId;
    private SurfaceHolder mHolder;
    private boolean mHasSurface;
    private Camera mCamera;
    /** A frame is being decoded; frames that come meanwhile are skipped. */
    private boolean mDecoding;
    /** The code the server last refused to bind; not sent again while it stays in view. */
    private String mRefused;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        }
    }

    public static void launchForHardWareBind(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, CaptureActivity.class).putExtra(EXTRA_PET_ID, petId),
                    HardWareMainActivity.REQUEST_CODE_LAUNCH_TYPE_BIND);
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
        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
        if (mPetId != 0L) {
            View manualBind = findViewById(R.id.capture_manual_bind);
            manualBind.setVisibility(View.VISIBLE);
            manualBind.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    HardwareBindActivity.launch(getActivity(), mPetId);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        closeCamera();
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            closeCamera();
            ToastUtils.show(getContext(), "无法打开相机");
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * A preview frame (NV21, whose first width x height bytes are its brightness) is decoded off
     * the main thread.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding || data == null) {
            return;
        }
        mDecoding = true;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        if (text != null && mCamera != null && !text.equals(mRefused)) {
                            closeCamera();
                            onScanned(text);
                        }
                    }
                });
            }
        });
    }

    /** The QR code's text in the frame, or null when it holds none that reads. */
    private static String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void onScanned(String text) {
        if (mPetId != 0L) {
            bind(text);
            return;
        }
        Uri uri = Uri.parse(text);
        String uid = text.startsWith(USER_QRCODE_URL) ? uri.getQueryParameter("uid") : null;
        if (!TextUtils.isEmpty(uid) && TextUtils.isDigitsOnly(uid) && uid.length() < 19) {
            UserSpaceActivity.launch(getActivity(), Long.parseLong(uid), null);
        } else {
            ResultActivity.launch(getActivity(), text);
        }
        finish();
    }

    /** Binds the tracker whose label's code this is to the pet; its result goes back as HardwareBindActivity's. */
    private void bind(final String text) {
        String[] words = text.trim().split("\\s+", 2);
        // type 2: scanned (HardwareBindActivity's 1 is typed by hand)
        HardwareController.getInstance().deviceBind(getLoginAccount(), words[0], words.length > 1 ? words[1] : "", 2, mPetId, new Listener<DeviceInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                getDialogModule().showProgressDialog("正在绑定设备，请稍候...", true);
            }

            @Override
            public void onNext(Controller controller, DeviceInfoBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                ToastUtils.show(getContext(), "绑定成功");
                getDialogModule().dismissDialog();
                Intent intent = getIntent();
                intent.putExtra("deviceInfo", result);
                intent.putExtra(HardwareBindActivity.PET_ID, mPetId);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
                mRefused = text;
                if (mHasSurface) {
                    openCamera();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
