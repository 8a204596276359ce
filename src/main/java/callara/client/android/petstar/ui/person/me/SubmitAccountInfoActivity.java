/*
 * Collects the owner's nickname, avatar and gender after registration and saves them to the
 * account. onPostCreate builds the title bar, binds the views, attaches listeners and fills in
 * starting values from the login account. Tapping done checks the nickname and shows a blocking
 * progress dialog. If a photo was picked, it uploads the photo and passes the returned URL to
 * updateAccountInfo; otherwise it passes null. When that update succeeds, the screen opens the
 * main activity and closes the others. The image picker reports its result through onChoiceImage,
 * which sets mPhotoFilePath and shows a preview.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * 注册提交用户信息
 */
public class SubmitAccountInfoActivity extends PetstarActivity {

    private EditText mNickNameEditText;
    private SimpleDraweeView mProfileImageView;
    private ImageView mSexGirlRadioButton;
    private ImageView mSexBoyRadioButton;
    private Button mDoneButton;
    private TitleBar mTitleBar;
    /**
     * Gender code: 1 selects the boy icon and any other value the girl icon (the code itself only
     * uses 2). setGenderOnClick stores it, and the value is sent unchanged in the account update.
     */
    private int mGender;
    /**
     * Stays null until onChoiceImage gets a non-null Uri. While it is null, or the file fails
     * FileUtils.checkFile, no upload happens and the avatar is left unchanged.
     */
    private String mPhotoFilePath = null;
    /**
     * Holds only the account-update request; the upload request is not stored. It is cancelled in
     * onRelease and before each new update, so at most one update is tracked.
     */
    private Controller mLastController;
    /**
     * Set by the nickname length listener and read only by setCompleteButtonBg. It changes how the
     * done button looks but does not block clicks; checkBeforRegister does the real check.
     */
    private boolean isNickNameComplete;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SubmitAccountInfoActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here. All view fields stay null until onPostCreate binds them, so
        // code that uses them must run after that.
        setContentView(R.layout.activity_submit_person_info);
    }

    private void initView() {
        mProfileImageView = findViewById(R.id.profile_image);
        mNickNameEditText = findViewById(R.id.nickname_edit);
        mSexGirlRadioButton = findViewById(R.id.sex_girl);
        mSexBoyRadioButton = findViewById(R.id.sex_boy);
        mDoneButton = findViewById(R.id.done_button);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initTitleBar();
        initView();
        setOnListener();

        // For login type 1, the avatar and nickname keep their layout defaults and gender starts
        // at 2. Any other type copies avatar, nickname and gender from the account, and a non-boy
        // account maps to 2.
        if (getLoginAccount().getLoginType() == 1) {
            setGenderOnClick(2);
        } else {
            mProfileImageView.setImageURI(UriUtils.parseUri(getLoginAccount().getAvatar()));
            mNickNameEditText.setText(getLoginAccount().getNickName());
            if (getLoginAccount().isBoy()) {
                setGenderOnClick(1);
            } else {
                setGenderOnClick(2);
            }
        }

        getKeyBordHeight();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11055));
    }

    private void setGenderOnClick(int action) {
        mGender = action;
        if (action == 1) {
            mSexBoyRadioButton.setBackgroundResource(R.drawable.icon_boy_light);
            mSexGirlRadioButton.setBackgroundResource(R.drawable.icon_girl_grey);
        } else {
            mSexBoyRadioButton.setBackgroundResource(R.drawable.icon_boy_grey);
            mSexGirlRadioButton.setBackgroundResource(R.drawable.icon_girl_light);
        }
    }

    private void setOnListener() {
        mProfileImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                getPickerModule().showAvatarActionMenu();
            }
        });

        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                uploadAvatar();
            }
        });

        // The listener receives the counted input length against the limit of 32. A length from 1
        // to 32 marks the nickname complete. Example: clearing the field gives length 0, which
        // sets the flag to false and switches the button to the pressed-look background.
        EditTextUtil.autoLimitLength(mNickNameEditText, 32, new EditTextUtil.OnLimitLengthListener() {

            @Override
            public void limit(long limitLength, long inputLength) {
                if (inputLength <=limitLength&&inputLength>0) {
                    isNickNameComplete = true;
                }else{
                    isNickNameComplete = false;
                }
                setCompleteButtonBg();
            }
        });

        mSexBoyRadioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setGenderOnClick(1);
            }
        });

        mSexGirlRadioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setGenderOnClick(2);
            }
        });
    }

    private void getKeyBordHeight() {
        KeyBoardUtils.OnKeyBoardListener onKeyBoardListener = new KeyBoardUtils.OnKeyBoardListener() {

            @Override
            public void onKeyBoardShow(int bottom) {
                // Saves the height only when it is positive and differs from the stored value.
                // Example: stored 0 and bottom 700 saves 700. Showing again at 700 writes nothing,
                // and a bottom of 0 is ignored.
                int keyBodyHeight = LocalSystemStore.getInstance().getSoftKeyBoardHeight(getContext());
                if (keyBodyHeight != bottom && bottom > 0) {
                    LocalSystemStore.getInstance().saveSoftKeyBoardHeight(getContext(), bottom);
                }
            }

            @Override
            public void onKeyBoardHide() {
            }
        };

        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(this), onKeyBoardListener);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key-down event, back included. Hardware keys therefore cannot leave this
        // screen, and only events with other actions reach the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels a pending account update so its callbacks do not act on a released screen. The
        // upload request is not cancelled here.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mNickNameEditText != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mNickNameEditText);
        }
        KeyBoardUtils.clearKeyBoardListener(mNickNameEditText);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * 初始化头部
     */
    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        // The left view is hidden, but a finish listener is still attached. That listener only
        // matters if the view is shown again somewhere else.
        mTitleBar.setLeftViewIsGone();
        mTitleBar.setTitleView("主人资料");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Trims the nickname, then measures it with EditTextUtil.calculateLength. An empty name gets
     * the "add a nickname" toast first. A name that is not empty must measure from 1 to 32, or a
     * length toast is shown. Returns true only when both checks pass.
     */
    private boolean checkBeforRegister() {
        boolean check = false;
        String nickName = mNickNameEditText.getText().toString().trim();
        int length = EditTextUtil.calculateLength(nickName,true);
        if (ValidationUtils.isEmpty(nickName)) {
            ToastUtils.show(getContext(), "请添加主人昵称");
        } else if (length > 32 || length <= 0) {
            ToastUtils.show(getContext(), "昵称长度不符合要求");
        } else {
            check = true;
        }
        return check;
    }

    /**
     * 上传头像
     */
    private boolean uploadAvatar() {
        // A failed check returns before the dialog is shown, so nothing needs dismissing on that
        // path.
        if (!checkBeforRegister()) {
            return false;
        }

        // The dialog cannot be cancelled, so every path must dismiss it. The upload error path
        // dismisses it here, and both update results dismiss it in updateAccountInfo's listener.
        getDialogModule().showProgressDialog("正在更新资料中,请稍候...", false);

        // Uploads only when a path is set and the file check passes. The URL returned by the
        // upload then becomes the profile path sent with the update.
        if (mPhotoFilePath != null && FileUtils.checkFile(new File(mPhotoFilePath))) {
            UploadController.getInstance().uploadFile(Account.newAccount(0L), 1, mPhotoFilePath, new Listener<String>() {
                @Override
                public void onNext(Controller controller, String url, Object... ext) {
                    updateAccountInfo(url);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), "头像上传失败");
                }
            });
        } else {
            // 头像没有改变
            updateAccountInfo(null);
        }
        return true;
    }

    /**
     * 更新主人信息
     */
    private void updateAccountInfo(String profilePath) {
        // Cancels any earlier update before starting a new one, so a repeated submit replaces the
        // previous request instead of running alongside it.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11056));
        String nickName = mNickNameEditText.getText().toString().trim();
        mLastController = UserController.getInstance().updateAccountInfo(getLoginAccount(), nickName, profilePath, mGender, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean attr, Object... ext) {
                getDialogModule().dismissDialog();
                // Navigation goes through the base activity's runOnUiThread overload, which takes
                // 500L along with the Runnable, after the dialog has been dismissed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.launchFromRegister(getActivity());
                        // Keeps only MainActivity open, so this registration screen is closed as
                        // well and cannot be returned to.
                        ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                        // The add-pet screen opens on top of the main screen only when this
                        // application-wide flag is true.
                        if (BaseApplication.REGISTER_OPEN_ADD_PET) {
                            AddPetActivity.launchToRegister(getActivity());
                        }
                    }
                }, 500L);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                getDialogModule().dismissDialog();
                if (e instanceof ClientException) {
                    // Shows the detail text carried by the request error. The else branch, which
                    // uses the generic "update failed" message, is reached only if e is not a
                    // ClientException.
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ToastUtils.show(getContext(), "更新资料失败");
                }
            }
        });
    }

    @Override
    public void onChoiceImage(Uri url) {
        if (url != null) {
            // The Uri's path is used directly as the local file path for the upload check and the
            // upload itself.
            mPhotoFilePath = url.getPath();

            // Decodes the preview at a size of 64 dp square, so a large picked photo is not
            // decoded at full size. Progressive rendering lets it appear while it loads.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(url)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64.0F),
                            ScreenUtils.dp2px(getContext(), 64.0F)))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mProfileImageView.getController())
                    .build();

            mProfileImageView.setController(controller);
        } else {
            // A null Uri only clears the preview. mPhotoFilePath keeps any earlier value, so a
            // file picked before is still uploaded on submit.
            mProfileImageView.setImageURI(null);
        }
    }

    /**
     * Changes only the background, switching between the active selector and a pressed look. The
     * click listener stays active in both states.
     */
    private void setCompleteButtonBg() {
        if (isNickNameComplete) {
            mDoneButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mDoneButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }
}
