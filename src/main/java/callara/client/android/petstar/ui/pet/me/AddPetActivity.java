/*
 * Collects a new pet's avatar, name, gender, breed, birthday and optional home day, then uploads
 * the avatar and creates the pet on the server. The static launchers start the screen with at most
 * one boolean extra that picks the flow (register, hardware, adopt, mate or complete task), and
 * initTitleBar, onPostCreate, addPet and onKeyDown read these extras again. The breed arrives
 * through onActivityResult, the avatar through onChoiceImage, and the dates through
 * ChoiceDayWindow callbacks that write year, month and day fields. Submitting chains two
 * asynchronous calls: the file upload first, then PetController.addPet with the upload's result
 * string. mLastController holds the pending add request so onRelease can cancel it.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.adopt.AdoptPetPerfectInfoActivity;
import callara.client.android.petstar.ui.find.mate.MatePublishActivity;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.login.RecommendUserActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceOneActivity;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.ValidationUtils;

public class AddPetActivity extends PetstarActivity {
    /**
     * Request code for the breed picker, matched in onActivityResult to tell its result apart from
     * others.
     */
    private static final int REQUEST_CODE_CHOICE_BREED = 0x3001;//品种类

    private TitleBar mTitleBar;
    private TextView mChoiceBreedTextView;
    private TextView mChoiceBirthDayTextView;
    private TextView mChoiceHomeDayTextView;
    private SimpleDraweeView mProfileImageView;
    private EditText mPetNameEditText;
    /**
     * 1 means boy and 2 means girl, as setGenderOnClick assigns them; the default 1 is sent if the
     * user never taps a gender.
     */
    private int mGender = 1;
    private ImageView mGirlView;
    private ImageView mBoyView;

    private Button mCancelButton;
    private Button mDoneButton;

    /**
     * Set by onChoiceImage and cleared when the chosen image is null; addPet refuses to submit
     * while it is empty and later uploads this path.
     */
    private String mPhotoFilePath = null;
    /**
     * Pending addPet request, kept so it can be cancelled in onRelease or replaced before a new
     * request is started.
     */
    private Controller mLastController;
    /**
     * 0 means no breed was chosen yet; addPet rejects any value that is not positive.
     */
    private long mBreedId = 0;

    /**
     * Birthday parts exactly as ChoiceDayWindow reports them; all three being 0 means "not
     * chosen".
     */
    private int mCurrentBirthdayYear;
    private int mCurrentBirthdayMonth;
    private int mCurrentBirthdayDay;

    /**
     * Optional home day, with the same all-zero "not chosen" rule; it also serves as the upper
     * bound for the birthday picker.
     */
    private int mCurrentHomedayYear;
    private int mCurrentHomedayMonth;
    private int mCurrentHomedayDay;

    /**
     * Starts the screen without flow extras, so a successful add only finishes the activity.
     */
    public static void launch(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, AddPetActivity.class));
        }
    }

    /**
     * Register flow: shows the cancel button instead of the back arrow, reports extra statistics,
     * handles the back key itself and may open RecommendUserActivity after success.
     */
    public static void launchToRegister(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, AddPetActivity.class)
                    .putExtra("isRegister", true));
        }
    }

    public static void launchToHardware(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, AddPetActivity.class)
                    .putExtra("isHardware", true));
        }
    }

    public static void launchToPublicAdopt(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, AddPetActivity.class)
                    .putExtra("isAdopt", true));
        }
    }

    public static void launchToPublicMate(Activity activity){
        if(activity != null){
            activity.startActivity(new Intent(activity, AddPetActivity.class)
                    .putExtra("isMate", true));
        }
    }

    /**
     * Started for a result: after a successful add, the caller receives RESULT_OK with a
     * completeTask extra.
     */
    public static void launchCompleteTask(Activity activity, int requestCode){
        if(activity != null){
            activity.startActivityForResult(new Intent(activity, AddPetActivity.class)
                    .putExtra("completeTask", true), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before initTitleBar runs, because initTitleBar wires
        // mCancelButton and mDoneButton and would fail on null fields.
        setContentView(R.layout.activity_add_pet_info);
        mProfileImageView = (SimpleDraweeView)findViewById(R.id.profile_image);
        mPetNameEditText = (EditText)findViewById(R.id.petname_edit);
        mChoiceBreedTextView = (TextView) findViewById(R.id.choice_breed);
        mChoiceBirthDayTextView = (TextView)findViewById(R.id.choice_birthday);
        mChoiceHomeDayTextView = (TextView)findViewById(R.id.choice_homeday);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mDoneButton = (Button) findViewById(R.id.done_button);
        initTitleBar();
        mGirlView = (ImageView)findViewById(R.id.girl_icon);
        mBoyView = (ImageView)findViewById(R.id.boy_icon);
        // Gender rows pass false for the girl and true for the boy to setGenderOnClick.
        getUIModule().setViewInertOnClickListener(R.id.girl_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setGenderOnClick(false);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setGenderOnClick(true);
            }
        });
        // Opens the avatar picker menu; the picked image comes back through onChoiceImage.
        mProfileImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                getPickerModule().showAvatarActionMenu();
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.breed_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        // Reset to the all-zero "not chosen" state, which the picker and addPet both check.
        mCurrentBirthdayYear = 0;
        mCurrentBirthdayMonth = 0;
        mCurrentBirthdayDay = 0;
        getUIModule().setViewInertOnClickListener(R.id.birthday_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(AddPetActivity.this, "不能选择大于当前的时间哦。");
                // Passes the current home day as the upper bound, so the birthday cannot fall
                // after the home day; while the home day is unset, its zeros are passed as they
                // are.
                choiceDayWindow.setMaxDate(mCurrentHomedayYear, mCurrentHomedayMonth, mCurrentHomedayDay, "宝贝已经加入有宠，怎么还没出生？");
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow dialog, int year, int month, int day) {
                        mCurrentBirthdayYear = year;
                        mCurrentBirthdayMonth = month;
                        mCurrentBirthdayDay = day;
                        // Shown without zero padding, for example year 2020, month 3, day 7
                        // becomes "2020-3-7".
                        mChoiceBirthDayTextView.setText(mCurrentBirthdayYear + "-" + mCurrentBirthdayMonth + "-" + mCurrentBirthdayDay);
                    }
                });
                // The picker opens on today's date the first time and on the previous choice
                // afterwards.
                if(mCurrentBirthdayYear == 0 && mCurrentBirthdayMonth == 0 && mCurrentBirthdayDay == 0){
                    long time = System.currentTimeMillis();
                    choiceDayWindow.show(mTitleBar, TimeUtils.getYear(time), TimeUtils.getMonth(time), TimeUtils.getDay(time));
                } else {
                    choiceDayWindow.show(mTitleBar, mCurrentBirthdayYear, mCurrentBirthdayMonth, mCurrentBirthdayDay);
                }
            }
        });

        mCurrentHomedayYear = 0;
        mCurrentHomedayMonth = 0;
        mCurrentHomedayDay = 0;
        getUIModule().setViewInertOnClickListener(R.id.homeday_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(AddPetActivity.this, "不能选择大于当前的时间哦。");
                // This mirrors the birthday picker: the chosen birthday is the lower bound, so the
                // home day cannot come before birth.
                choiceDayWindow.setMinDate(mCurrentBirthdayYear, mCurrentBirthdayMonth, mCurrentBirthdayDay, "你的宠物还没出生，请重新选择");
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow dialog, int year, int month, int day) {
                        mCurrentHomedayYear = year;
                        mCurrentHomedayMonth = month;
                        mCurrentHomedayDay = day;
                        // The text is realigned to the left once a real date replaces the
                        // placeholder.
                        mChoiceHomeDayTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        mChoiceHomeDayTextView.setText(mCurrentHomedayYear + "-" + mCurrentHomedayMonth + "-" + mCurrentHomedayDay);
                    }
                });
                if(mCurrentHomedayYear == 0 && mCurrentHomedayMonth == 0 && mCurrentHomedayDay == 0){
                    long time = System.currentTimeMillis();
                    choiceDayWindow.show(mTitleBar, TimeUtils.getYear(time), TimeUtils.getMonth(time), TimeUtils.getDay(time));
                } else {
                    choiceDayWindow.show(mTitleBar, mCurrentHomedayYear, mCurrentHomedayMonth, mCurrentHomedayDay);
                }
            }
        });
        // The limit of 32 matches the length check in addPet.
        EditTextUtil.autoLimitLength(mPetNameEditText, 32);
        getKeyBordHeight();
    }

    /**
     * Saves the soft keyboard height to LocalSystemStore each time the keyboard shows with a
     * positive height that differs from the stored one; hide events are ignored.
     */
    private void getKeyBordHeight(){
        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(this), new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int height) {
                if(LocalSystemStore.getInstance().getSoftKeyBoardHeight(getContext()) != height && height > 0){
                    LocalSystemStore.getInstance().saveSoftKeyBoardHeight(getContext(), height);
                }
            }

            @Override
            public void onKeyBoardHide() {
            }
        });
    }

    /**
     * Updates the stored gender and both icons together, so only the chosen gender is highlighted.
     */
    private void setGenderOnClick(boolean isBoy){
        if(isBoy){
            mGender = 1;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_boy_light);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
        } else {
            mGender = 2;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_girl_light);
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Statistics event 11057 is reported once after creation, and only in the register flow.
        if(getIntent().getBooleanExtra("isRegister", false)){
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11057));
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancelling the pending add request keeps its listener from finishing or launching
        // screens after release.
        if(mLastController != null){
            mLastController.cancelController();
        }
        KeyBoardUtils.clearKeyBoardListener(mPetNameEditText);
        if(mPetNameEditText != null){
            KeyBoardUtils.hideSoftInput(getActivity(), mPetNameEditText);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("添加宠物");
        mTitleBar.setRightViewIsGone();

        // In the register flow the left title view is hidden, so leaving goes through the cancel
        // button or the back key in onKeyDown; both report event 11058, as the back arrow does in
        // the other flows.
        if(getIntent().getBooleanExtra("isRegister", false)){
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11058));
                    AddPetActivity.this.finish();
                }
            });
            mTitleBar.setLeftViewIsGone();
            mTitleBar.setLeftViewOnClickListener(null);
        } else {
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setOnClickListener(null);
            mTitleBar.setLeftViewIsBack();
            mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11058));
                    AddPetActivity.this.finish();
                }
            });
        }
        // addPet's boolean result is ignored here; all feedback is given through toasts and
        // dialogs.
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                addPet();
            }
        });
    }

    /**
     * Checks the inputs in a fixed order (photo, name, name length, breed, birthday); the first
     * failure shows a toast and returns false. When all checks pass, it starts the upload and
     * returns true at once, before any network result arrives.
     */
    private boolean addPet(){
        boolean isSubmitted = false;
        if(TextUtils.isEmpty(mPhotoFilePath)){
            ToastUtils.show(getContext(), "请添加宠物头像");
        } else {
            final String petName = mPetNameEditText.getText().toString().trim();
            // The length comes from EditTextUtil.calculateLength rather than String.length, and it
            // must be from 1 to 32.
            int petNameLength = EditTextUtil.calculateLength(petName, true);
            if(ValidationUtils.isEmpty(petName)){
                ToastUtils.show(getContext(), "请添加宠物昵称");
            } else if (petNameLength > 32 || petNameLength <= 0) {
                ToastUtils.show(getContext(), "昵称长度不符合要求");
            } else if (mBreedId <= 0) {
                ToastUtils.show(getContext(), "请为您的宠物选择一个品种");
            } else if (mCurrentBirthdayYear <= 0 || mCurrentBirthdayMonth <= 0 || mCurrentBirthdayDay <= 0) {
                ToastUtils.show(getContext(), "请给宠物选择一个出生年月日");
            } else {
                if(getIntent().getBooleanExtra("isRegister", false)){
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11059));
                }
                // Built in the same unpadded form as the label, for example "2019-5-3".
                final String brithDay = mCurrentBirthdayYear + "-" + mCurrentBirthdayMonth + "-" + mCurrentBirthdayDay;
                final String goHomeTime;
                // The home day is optional: it is sent only when all three parts are positive,
                // otherwise null.
                if(mCurrentHomedayYear > 0 && mCurrentHomedayMonth > 0 && mCurrentHomedayDay > 0){
                    goHomeTime = mCurrentHomedayYear + "-" + mCurrentHomedayMonth + "-" + mCurrentHomedayDay;
                } else {
                    goHomeTime = null;
                }
                // The progress dialog stays up until one of the callbacks below dismisses it.
                getDialogModule().showProgressDialog("正在操作中,请稍候...",false);
                // The avatar is uploaded first, and its result string is passed to addPet as the
                // avatar argument.
                UploadController.getInstance().uploadFile(getLoginAccount(), 1, mPhotoFilePath, new Listener<String>() {
                    @Override
                    public void onNext(Controller controller, String result, Object... resultExts) {
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13050));
                        // Any earlier pending add is cancelled before the new request is stored,
                        // so at most one is tracked.
                        if(mLastController != null){
                            mLastController.cancelController();
                            mLastController = null;
                        }
                        mLastController = PetController.getInstance().addPet(getLoginAccount(),
                                petName, result, mGender, mBreedId, brithDay, goHomeTime,
                                new Listener<Boolean>() {
                                    @Override
                                    public void onNext(Controller controller, Boolean result, Object... resultExts) {
                                        mLastController = null;
                                        getDialogModule().dismissDialog();
                                        // The result is set before finish(), so the caller started
                                        // through launchCompleteTask receives it.
                                        if(getIntent().getBooleanExtra("completeTask", false)){
                                            Intent intent = new Intent();
                                            intent.putExtra("completeTask", true);
                                            setResult(RESULT_OK, intent);
                                        }
                                        // The flows are tested in the order register, hardware,
                                        // adopt, mate, and only the first matching extra acts. In
                                        // the register flow, RecommendUserActivity opens only when
                                        // BaseApplication.REGISTER_OPEN_RECOMMEND_USER is set.
                                        if(getIntent().getBooleanExtra("isRegister", false)){
                                            if(BaseApplication.REGISTER_OPEN_RECOMMEND_USER){
                                                RecommendUserActivity.launch(getActivity());
                                            }
                                        } else if (getIntent().getBooleanExtra("isHardware", false)){
                                            HardWareMainActivity.launch(getActivity());
                                        } else if (getIntent().getBooleanExtra("isAdopt", false)){
                                            // Publishing uses the account's last pet and is
                                            // skipped when there is none.
                                            PetBean petBean = getLoginAccount().getLastPet();
                                            if(petBean != null){
                                                AdoptPetPerfectInfoActivity.launchToPublish(getActivity(), getLoginAccount().getLastPet());
                                            }
                                        } else if (getIntent().getBooleanExtra("isMate", false)){
                                            PetBean petBean = getLoginAccount().getLastPet();
                                            if(petBean != null){
                                                MatePublishActivity.launchToPublish(getActivity(), getLoginAccount().getLastPet().id);
                                            }
                                        }
                                        // Reached on every successful add, whichever flow ran
                                        // before it.
                                        AddPetActivity.this.finish();
                                    }

                                    @Override
                                    public void onError(Controller controller, ClientException exception) {
                                        // On failure the screen stays open with all inputs kept,
                                        // so the user can submit again.
                                        mLastController = null;
                                        getDialogModule().dismissDialog();
                                        ToastUtils.show(getContext(), exception.getDetail());
                                    }
                                });
                    }

                    @Override
                    public void onError(Controller controller, ClientException exception) {
                        // An upload failure never reaches PetController, so mLastController is
                        // left unchanged.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), "头像上传失败");
                    }
                });
                isSubmitted = true;
            }
        }
        return isSubmitted;
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        if(photoUri != null){
            mPhotoFilePath = photoUri.getPath();
            ImageRequest imageRequests =  ImageRequestBuilder.newBuilderWithSource(photoUri)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64),ScreenUtils.dp2px(getContext(), 64)))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequests)
                    .setOldController(mProfileImageView.getController())
                    .build();
            mProfileImageView.setController(controller);
        } else {
            mPhotoFilePath = null;
            mProfileImageView.setImageURI(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_CHOICE_BREED){
                if (resultCode == RESULT_OK) {
                    // The picker returns a PetBreedBean under "result": its name is shown and its
                    // id becomes mBreedId.
                    PetBreedBean breedBean = (PetBreedBean) data.getSerializableExtra("result");
                    mChoiceBreedTextView.setText(breedBean.name);
                    mBreedId = breedBean.id;
                }
        }
    }

    /**
     * In the register flow, Back reports event 11058, finishes and consumes the key; every other
     * key and flow falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra("isRegister", false)) {
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11058));
            finish();
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }
        return consume;
    }

}
