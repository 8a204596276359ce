/*
 * Shows one pet's profile and lets the user edit each field: icon, name, gender, breed, birthday,
 * arrival date, weight and food. It can also delete the pet. The pet data either arrives as a
 * serialized detail bean in the intent or is fetched by id once the screen is ready, and initAll
 * copies it into the views. Most edits are sent to PetController with no listener. The screen is
 * redrawn by the event-bus handlers below, which patch mPetDetailBean when account change events
 * arrive. Dates are cached as year/month/day ints, which bound and seed the date pickers.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.AccountPetWeightChangeEvent;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceOneActivity;
import callara.client.android.petstar.ui.pet.PetFoodListActivity;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.ChoiceWeightWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Holds the screen state in mPetDetailBean and the cached date fields. Every click handler reads
 * mPetDetailBean.pet, so the handlers assume the detail data has been loaded and initAll has run.
 */
public class EditPetInfoActivity extends PetstarActivity {

    /**
     * Intent extra key for the pet id; onCreate reads it with a default of 0.
     */
    private static final String PET_ID = "petid";

    /**
     * Intent extra key for a serialized GetPetDetailBean; when it carries a pet, that pet's id
     * replaces the PET_ID extra.
     */
    private static final String PET_DETAIL = "petdetail";

    private GetPetDetailBean mPetDetailBean;

    private long mPetId;

    /**
     * True only when the screen was started through launchForSetWeight; onBackPressed uses it to
     * decide whether to report a result.
     */
    private boolean mSetWeightAction;

    /**
     * The pet's creation date, split into parts; it is the latest date allowed in both the
     * birthday picker and the arrival-date picker.
     */
    private int mCreateYear;
    private int mCreateMonth;
    private int mCreateDay;

    /**
     * The birth date; it seeds the birthday picker and is the earliest date allowed for the
     * arrival date.
     */
    private int mBirthYear;
    private int mBirthMonth;
    private int mBirthDay;

    /**
     * The arrival date; updateBirthDay moves it forward when a new birthday falls after it.
     */
    private int mGoHomeYear;
    private int mGoHomeMonth;
    private int mGoHomeDay;

    /**
     * Whole kilograms. refreshPetInfo overwrites the starting 1 with the bean's weight, which can
     * be 0.
     */
    private int mCurrentWeight = 1;

    private TitleBar mTitleBar;

    private SimpleDraweeView mPetIcon;
    private TextView mNameTextView;
    private TextView mGenderTextView;
    private TextView mBreedTextView;
    private TextView mBirthdayTextView;
    private TextView mArriveDayTextView;
    private TextView mWeightTextView;
    private TextView mFoodTextView;
    private TextView mCreateTimeTextView;

    private View mDeletePetButton;

    private View mIconLayout;
    private View mNameLayout;
    private View mGenderLayout;
    private View mBreedLayout;
    private View mBirthdayLayout;
    private View mArriveDayLayout;
    private View mWeightLayout;
    private View mFoodLayout;
    private View mCreateTimeLayout;
    private View mSterilizationIcon;

    /**
     * The icon string last handed to mPetIcon, kept so refreshPetInfo does not reload an unchanged
     * image on every event.
     */
    private String mLastLoadIcon;

    /**
     * The running icon upload; it is cancelled in finish or when its progress dialog is dismissed
     * early.
     */
    private Controller mLastController;
    /**
     * Non-null only while a detail fetch is in flight; the progress dialog's dismiss listener uses
     * this to tell a user dismissal from a normal one.
     */
    private Controller mLastGetPetDetailController;

    /**
     * With a full detail bean the screen fills its views in onPostCreate, and onCheckData makes no
     * request.
     */
    public static void launch(Activity activity, GetPetDetailBean petDetailBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetInfoActivity.class).putExtra(PET_DETAIL, petDetailBean));
        }
    }

    /**
     * Only the id is passed, so onCheckData fetches the details because mPetDetailBean stays null.
     */
    public static void launch(Activity activity, long petId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetInfoActivity.class).putExtra(PET_ID, petId));
        }
    }

    /**
     * Started for a result with request code 3; the caller gets RESULT_OK back only when the pet
     * has a non-zero weight on leaving.
     */
    public static void launchForSetWeight(Activity activity, long petId) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditPetInfoActivity.class).putExtra(PET_ID, petId);
            intent.setAction("setWeight");
            activity.startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id extra gives 0, which counts as no id in the check below.
        mPetId = getIntent().getLongExtra(PET_ID, 0);
        mPetDetailBean = (GetPetDetailBean) getIntent().getSerializableExtra(PET_DETAIL);
        mSetWeightAction = "setWeight".equals(getIntent().getAction());
        if (mPetDetailBean != null && mPetDetailBean.pet != null) {
            mPetId = mPetDetailBean.pet.id;
        }
        // With neither a bean nor a positive id there is nothing to show, so the screen closes
        // before any layout or view is bound.
        if (mPetDetailBean == null && mPetId <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_pet);

        initTitleBar();

        mPetIcon = (SimpleDraweeView) findViewById(R.id.icon);
        mNameTextView = (TextView) findViewById(R.id.name);
        // Limits the name label to the screen width minus 120 dp, as converted by dp2px, so a long
        // name cannot push the row past the screen edge.
        mNameTextView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120));
        mGenderTextView = (TextView) findViewById(R.id.gender);
        mBreedTextView = (TextView) findViewById(R.id.breed);
        mBirthdayTextView = (TextView) findViewById(R.id.birthday);
        mArriveDayTextView = (TextView) findViewById(R.id.arrive);
        mFoodTextView = (TextView) findViewById(R.id.food);
        mWeightTextView = (TextView) findViewById(R.id.weight);
        mCreateTimeTextView = (TextView) findViewById(R.id.create_time_);

        mDeletePetButton = findViewById(R.id.delete_pet);

        mIconLayout = findViewById(R.id.icon_layout);
        mNameLayout = findViewById(R.id.name_layout);
        mGenderLayout = findViewById(R.id.gender_layout);
        mBreedLayout = findViewById(R.id.breed_layout);
        mBirthdayLayout = findViewById(R.id.birthday_layout);
        mFoodLayout = findViewById(R.id.food_layout);
        mArriveDayLayout = findViewById(R.id.arrive_layout);
        mWeightLayout = findViewById(R.id.weight_layout);
        mCreateTimeLayout = findViewById(R.id.create_time_layout);
        mSterilizationIcon = findViewById(R.id.sterilization_icon);

        initListener();

        // Registers the onEventMainThread handlers for the account change events; finish
        // unregisters them.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // A bean supplied through the intent is shown at once; the fetched case is handled in
        // onCheckData and the listener.
        if (mPetDetailBean != null) {
            initAll();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Fetches only when no bean came in the intent; a later successful response fills the
        // views through initAll.
        if (mPetDetailBean == null) {
            loadPetDetailData();
        }
    }

    private void initAll() {
        refreshPetInfo(mPetDetailBean.pet);
        refreshPetFoodInfo(mPetDetailBean.food);
    }

    /**
     * Cancels any earlier detail request first, so only the newest one reports to
     * mGetPetDetailListener.
     */
    public void loadPetDetailData() {
        if (mLastGetPetDetailController != null) {
            mLastGetPetDetailController.cancelController();
            mLastGetPetDetailController = null;
        }
        mLastGetPetDetailController = PetController.getInstance().getPetDetail(getLoginAccount(), true, mPetId, mGetPetDetailListener);
    }

    /**
     * Also cancels a pending icon upload, so its listener does not touch this screen after it
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private Listener<GetPetDetailBean> mGetPetDetailListener = new Listener<GetPetDetailBean>() {

        @Override
        public void onStart(Controller controller) {
            // If this dialog is dismissed while the fetch is still pending, the controller is
            // non-null and the screen closes, because there is no data to edit.
            getDialogModule().showProgressDialog("请稍候...", new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mLastGetPetDetailController != null) {
                        finish();
                    }
                }
            });
        }

        @Override
        public void onNext(Controller controller, GetPetDetailBean result, Object... otherResults) {
            // Cleared before the dialog is dismissed, because the dismiss callback checks
            // mLastGetPetDetailController.
            mLastGetPetDetailController = null;
            // A null result is treated as a failure: the dialog is dismissed and the screen
            // closes.
            if (result != null) {
                mPetDetailBean = result;
                initAll();
                getDialogModule().dismissDialog();
            } else {
                getDialogModule().dismissDialog();
                finish();
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // Cleared before the dialog is dismissed, so the dismiss callback does not call finish
            // a second time; the toast shows the error detail.
            mLastGetPetDetailController = null;
            ToastUtils.show(getApplicationContext(), error.getDetail());
            getDialogModule().dismissDialog();
            finish();
        }
    };

    /**
     * Consecutive request codes; onActivityResult matches the breed and food codes.
     */
    private static final int REQUEST_CODE_PHOTO = 24575 + 1;
    private static final int REQUEST_CODE_CHOICE_BREED = REQUEST_CODE_PHOTO + 1;
    private static final int REQUEST_CODE_CHOICE_FOOD = REQUEST_CODE_CHOICE_BREED + 1;

    private void initListener() {
        mIconLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The picker module shows the avatar menu; a chosen image comes back through
                // onChoiceImage.
                getPickerModule().showAvatarActionMenu();
            }
        });

        mPetIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the image viewer on the pet's current icon string.
                ShowImagesActivity.launch(getActivity(), mPetDetailBean.pet.icon);
            }
        });

        mNameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The name and gender editors get the pet bean; this screen reads their changes
                // only through the account events.
                EditPetNameActivity.launch(getActivity(), mPetDetailBean.pet);
            }
        });

        mGenderLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                EditPetGenderActivity.launch(getActivity(), mPetDetailBean.pet);
            }
        });

        mBreedLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Changing the breed needs a confirmation first; the positive callback opens the
                // breed chooser, whose answer arrives in onActivityResult under
                // REQUEST_CODE_CHOICE_BREED.
                getDialogModule().showTwoButtonDialog(null, "修改品种将导致部分提醒数据丢失，请谨慎操作！", "取消", "继续", null, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
                    }
                });
            }
        });

        mBirthdayLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Confirmation comes first; the picker then opens on the cached birth date and
                // cannot go later than the creation date.
                getDialogModule().showTwoButtonDialog(null, "修改生日将导致所有提醒数据丢失，请谨慎操作！", "取消", "继续", null, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(EditPetInfoActivity.this, "不能选择大于当前的时间哦。");
                        choiceDayWindow.setMaxDate(mCreateYear, mCreateMonth, mCreateDay, "生日不能迟于加入有宠的时间哦");
                        choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                            @Override
                            public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
                                updateBirthDay(year, month, day);
                            }
                        });
                        choiceDayWindow.show(mTitleBar, mBirthYear, mBirthMonth, mBirthDay);
                    }
                });
            }
        });

        mArriveDayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The warning dialog appears only when an arrival date already exists; a pet with
                // goHomeTime 0 goes straight to the picker.
                if (mPetDetailBean.pet.goHomeTime > 0) {
                    getDialogModule().showTwoButtonDialog(null, "修改后，宠物主页的记录会有修改，确定修改？", "取消", "继续", null, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            showChoiceGoHomeTimeWindow();
                        }
                    });
                } else {
                    showChoiceGoHomeTimeWindow();
                }
            }
        });

        mWeightLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The label and mCurrentWeight change at once, before the request. The request
                // gets both the old weight from the bean and the new value, with no listener.
                ChoiceWeightWindow mChoiceWeightWindow = new ChoiceWeightWindow(EditPetInfoActivity.this);
                mChoiceWeightWindow.setChoiceWeightListener(new ChoiceWeightWindow.OnChoiceWeightListener() {
                    @Override
                    public void onChoiceWeight(ChoiceWeightWindow choiceWeightWindow, int Weight) {
                        mCurrentWeight = Weight;
                        mWeightTextView.setText(mCurrentWeight + "kg");
                        PetController.getInstance().updatePetWeight(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.weight, mCurrentWeight, null);
                    }
                });
                mChoiceWeightWindow.show(mTitleBar, mCurrentWeight);
            }
        });

        mFoodLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The food list is started for a result, filtered by the breed's raceId; the pick
                // is handled in onActivityResult under REQUEST_CODE_CHOICE_FOOD.
                PetFoodListActivity.launchForChoice(getActivity(), mPetDetailBean.pet.breed.raceId, REQUEST_CODE_CHOICE_FOOD);
            }
        });

        mDeletePetButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Deletion runs only after this confirmation; the progress dialog is not
                // cancelable while the request runs.
                getDialogModule().showTwoButtonDialog("删除宠物后，相关资料不可恢复，您确定要删除吗?"
                        , "再考虑下", "删除", null, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                PetController.getInstance().delPet(getLoginAccount(), mPetId, new Listener<Boolean>() {
                                    @Override
                                    public void onStart(Controller controller) {
                                        getDialogModule().showProgressDialog("正在操作中,请稍候...", false);
                                    }

                                    @Override
                                    public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                        getDialogModule().dismissDialog();
                                        // The activity that ActivitiesHelper reports as second is
                                        // captured before this one finishes, and is then closed
                                        // too.
                                        Activity activity = ActivitiesHelper.getInstance().getSecondActivity();
                                        finish();
                                        if (activity != null) {
                                            activity.finish();
                                        }
                                    }

                                    @Override
                                    public void onError(Controller controller, ClientException error) {
                                        // On failure the screen stays open and shows the error
                                        // detail.
                                        getDialogModule().dismissDialog();
                                        ToastUtils.show(getContext(), error.getDetail());
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Limits the arrival date to between the cached birth date and creation date, and opens on the
     * current arrival date.
     */
    public void showChoiceGoHomeTimeWindow() {
        ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(EditPetInfoActivity.this, "不能选择大于当前的时间哦。");
        choiceDayWindow.setMinDate(mBirthYear, mBirthMonth, mBirthDay, "你的宠物还没出生，请重新选择");
        choiceDayWindow.setMaxDate(mCreateYear, mCreateMonth, mCreateDay, "到家时间不能迟于加入有宠的时间哦");
        choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
            @Override
            public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
                updateGoHomeTime(year, month, day);
            }
        });
        choiceDayWindow.show(mTitleBar, mGoHomeYear, mGoHomeMonth, mGoHomeDay);
    }

    /**
     * Sends the date as an unpadded year-month-day string, for example 2021-5-10. If the new
     * birthday is later than the arrival date, for instance a birthday of 2021-5-10 against an
     * arrival of 2021-4-1, the arrival date is moved to the birthday and the user is asked to
     * revise it.
     */
    private void updateBirthDay(int year, int month, int day) {
        mBirthYear = year;
        mBirthMonth = month;
        mBirthDay = day;
        PetController.getInstance().updatePetBirthday(getLoginAccount(), mPetDetailBean.pet.id, mBirthYear + "-" + mBirthMonth + "-" + mBirthDay, null);
        mBirthdayTextView.setText(mBirthYear + "-" + mBirthMonth + "-" + mBirthDay);
        if (compareDate(mBirthYear, mBirthMonth, mBirthDay, mGoHomeYear, mGoHomeMonth, mGoHomeDay)) {
            updateGoHomeTime(year, month, day);
            ToastUtils.show(getContext(), "请修改宠物的到家时间，以便于计算陪伴天数");
        }
    }

    /**
     * Sends the update with no listener and sets the label at once, in the same unpadded format as
     * the birthday.
     */
    private void updateGoHomeTime(int year, int month, int day) {
        mGoHomeYear = year;
        mGoHomeMonth = month;
        mGoHomeDay = day;
        PetController.getInstance().updateGoHomeTime(getLoginAccount(), mPetDetailBean.pet.id, mGoHomeYear + "-" + mGoHomeMonth + "-" + mGoHomeDay, null);
        mArriveDayTextView.setText(mGoHomeYear + "-" + mGoHomeMonth + "-" + mGoHomeDay);
    }

    // True if the first date is later than the second one.
    private boolean compareDate(int year1, int month1, int day1, int year2, int month2, int day2) {
        // Compares the year, then the month, then the day. For 2021-5-10 against 2021-4-1 the
        // years are equal and 5 > 4, so the result is true; two identical dates give false.
        return year1 > year2 || (year1 == year2 && (month1 > month2 || (month1 == month2 && day1 > day2)));
    }

    /**
     * Rebuilds every profile field from pet and from mPetDetailBean.weight; the event handlers
     * call it again when the account changes.
     */
    private void refreshPetInfo(PetBean pet) {
        boolean refreshIcon = true;
        // The icon reloads unless a non-empty icon string was loaded before and equals the new
        // one.
        if (!TextUtils.isEmpty(mLastLoadIcon) && pet != null && mLastLoadIcon.equals(pet.icon)) {
            refreshIcon = false;
        }
        if (refreshIcon) {
            mLastLoadIcon = pet.icon;
            String avatar = pet.icon;
            // Only strings that start with "http" are rewritten by getWebP160PicUrl; other values,
            // such as local paths, go to parseUri unchanged.
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            mPetIcon.setImageURI(UriUtils.parseUri(avatar));
        }
        mNameTextView.setText(pet.name);

        // A gender of 1 shows one label; any other value, 0 included, shows the other.
        if (pet.gender == 1) {
            mGenderTextView.setText("GG");
        } else {
            mGenderTextView.setText("MM");
        }
        if (pet.breed != null) {
            mBreedTextView.setText(pet.breed.name);
        }

        // A zero birthday uses the current time, so the picker opens on today while the label
        // stays empty.
        long birthday = pet.birthday != 0 ? pet.birthday : System.currentTimeMillis();
        mBirthYear = TimeUtils.getYear(birthday);
        mBirthMonth = TimeUtils.getMonth(birthday);
        mBirthDay = TimeUtils.getDay(birthday);
        if (pet.birthday != 0) {
            mBirthdayTextView.setText(mBirthYear + "-" + mBirthMonth + "-" + mBirthDay);
        }

        // The arrival date follows the same rule: 0 seeds the picker with today and leaves the
        // label untouched.
        long goHomeTime = pet.goHomeTime != 0 ? pet.goHomeTime : System.currentTimeMillis();
        mGoHomeYear = TimeUtils.getYear(goHomeTime);
        mGoHomeMonth = TimeUtils.getMonth(goHomeTime);
        mGoHomeDay = TimeUtils.getDay(goHomeTime);
        if (pet.goHomeTime != 0) {
            mArriveDayTextView.setText(mGoHomeYear + "-" + mGoHomeMonth + "-" + mGoHomeDay);
        }

        // The creation time is used as it is, with no zero check, and caps both date pickers.
        long createTime = pet.createTime;
        mCreateYear = TimeUtils.getYear(createTime);
        mCreateMonth = TimeUtils.getMonth(createTime);
        mCreateDay = TimeUtils.getDay(createTime);

        mCreateTimeTextView.setText(mCreateYear + "-" + mCreateMonth + "-" + mCreateDay);

        // The weight comes from the detail bean, not from pet; a zero weight leaves the label's
        // previous text in place.
        mCurrentWeight = mPetDetailBean.weight;
        if (mCurrentWeight != 0) {
            mWeightTextView.setText(mCurrentWeight + "kg");
        }

        // The icon shows only when the breed exists, supports sterilization and pet.sterilization
        // equals 2.
        boolean sterilization = pet.breed != null && pet.breed.hasSterilization() && pet.sterilization == 2;
        mSterilizationIcon.setVisibility(sterilization ? View.VISIBLE : View.GONE);

    }

    /**
     * A null food shows a prompt in place of a name.
     */
    private void refreshPetFoodInfo(PetFoodBean food) {
        if (food == null) {
            mFoodTextView.setText("点击添加");
        } else {
            mFoodTextView.setText(food.name);
        }
    }

    /**
     * The back button calls onBackPressed rather than finish, so the set-weight result is still
     * set.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("编辑资料");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Finds this pet in the login account's list by id and swaps it into the bean; if no pet
     * matches, the screen is left unchanged.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        for (PetBean pet : getLoginAccount().getPets()) {
            if (pet.id == mPetDetailBean.pet.id) {
                mPetDetailBean.pet = pet;
                refreshPetInfo(mPetDetailBean.pet);
                break;
            }
        }
    }

    /**
     * Ignores food changes for other pets; otherwise it stores the new food and redraws only the
     * food row.
     */
    public void onEventMainThread(AccountPetFoodChangeEvent event) {
        if (event.petId == mPetDetailBean.pet.id) {
            mPetDetailBean.food = event.food;
            refreshPetFoodInfo(mPetDetailBean.food);
        }
    }

    /**
     * Stores the weight in the bean first, because refreshPetInfo reads mCurrentWeight from
     * mPetDetailBean.weight.
     */
    public void onEventMainThread(AccountPetWeightChangeEvent event) {
        if (event.petId == mPetDetailBean.pet.id) {
            mPetDetailBean.weight = event.weight;
            refreshPetInfo(mPetDetailBean.pet);
        }
    }

    /**
     * Acts only on RESULT_OK and reads the choice from the "result" extra. Each update sends the
     * current food along with the new breed or food.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == Activity.RESULT_OK) {
            PetBreedBean breedBean = (PetBreedBean) data.getSerializableExtra("result");
            PetController.getInstance().updatePetBreed(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.food, breedBean, null);
        } else if (requestCode == REQUEST_CODE_CHOICE_FOOD && resultCode == Activity.RESULT_OK) {
            PetFoodBean foodBean = (PetFoodBean) data.getSerializableExtra("result");
            PetController.getInstance().updatePetFood(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.food, foodBean, null);
        }
    }

    /**
     * Uploads the chosen file with type 1. On success it sends updatePetIcon with both the local
     * path and the string the upload returned.
     */
    @Override
    public void onChoiceImage(final Uri photoUri) {
        if (photoUri != null) {
            mLastController = UploadController.getInstance().uploadFile(getLoginAccount(), 1, photoUri.getPath(), new Listener<String>() {

                @Override
                public void onStart(Controller controller) {
                    // Dismissing this dialog before the upload ends cancels it. After onNext or
                    // onError the controller is already null, so a dismissal does nothing.
                    getDialogModule().showProgressDialog("正在上传...", new DialogInterface.OnDismissListener() {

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
                public void onNext(Controller controller, String result, Object... otherResults) {
                    // Cleared before the dialog is dismissed, so the dismiss listener does not
                    // cancel an upload that has already finished.
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    PetController.getInstance().updatePetIcon(getLoginAccount(), mPetDetailBean.pet.id, photoUri.getPath(), result, null);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), "上传失败");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // In set-weight mode, RESULT_OK is set only when a weight exists; otherwise no result is
        // set and the caller gets the platform default, RESULT_CANCELED.
        if (mSetWeightAction) {
            if (mPetDetailBean.weight != 0) {
                setResult(Activity.RESULT_OK);
            }
        }
        super.onBackPressed();
    }
}
