/*
 * Screen for adding one bookkeeping entry: the user picks a category from a five-column grid
 * filled by TallyController, types an amount into a calculator panel, and may add a note, a date
 * and one photo. When the calculator reports a result, the amount is checked, a category is
 * required, any photo is uploaded first, and then the entry is added and returned to the caller
 * with RESULT_OK. The date fields, the chosen image URI and the adapter's selected category are
 * shared state that the submit path reads at the end. A fling up or down over the category grid
 * slides the calculator panel out of view or back in. The mHasEdit flag records edits so that
 * leaving the screen asks for confirmation.
 */
package callara.client.android.petstar.ui.find.tools.tally;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.FrescoUtils;
import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyCategoryBean;
import callara.client.android.library.bean.TallyCategoryListBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.TallyController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.CalculateController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.calculator.view.CalculatorView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TallyAddActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private CalculatorView mCalculatorView;
    private View mCalculatorLayout;

    private TextView mNoteText;
    private TextView mDateText;
    private SimpleDraweeView mCameraIcon;
    /**
     * Category grid; its adapter also holds the selected category that commitData requires before
     * it submits.
     */
    private RecyclerView mTallyTypeList;
    private TallyTypeAdapter mAdapter;

    /**
     * The date currently chosen, kept so the picker reopens on it; getDateString turns it into
     * mCurrentTimeMills, which is the time sent with the entry.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;

    private TallyNoteDialog mTallyNoteDialog;

    /**
     * Set only as a side effect of getDateString, so it always matches the last date shown in
     * mDateText; it is never below 1.
     */
    private long mCurrentTimeMills;
    /**
     * Obtained lazily on the first touch of a gesture over the category grid and recycled on
     * ACTION_UP, so each gesture measures its own velocity.
     */
    VelocityTracker mVelocityTracker;
    /**
     * Null means no photo is attached; in that state the camera icon opens the source menu instead
     * of the image editor.
     */
    private Uri mImageUri;

    /**
     * Set by a date choice, a non-empty note, a picked image or any change in the calculator
     * window; when true, onBackPressed asks before closing.
     */
    private boolean mHasEdit = false;

    /**
     * Tells the image-editor result apart from other request codes in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_IMAGES = 30617;
    /**
     * Starts this screen with request code 0; on success the caller gets RESULT_OK with the
     * created TallyBean under the extra "tallyBean".
     */
    public static void launchForResult(Activity activity) {
        Intent intent = new Intent(activity, TallyAddActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tally_add);
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadData();
    }

    /**
     * Both the cached list and the fresh network list replace the grid contents, so cached
     * categories show first and are then swapped for the loaded ones. This depends on mAdapter,
     * which initView creates during onCreate.
     */
    private void loadData() {
        TallyController.getInstance().categoryList(getLoginAccount(), new Listener<TallyCategoryListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
            }

            @Override
            public void onCacheComplete(Controller controller, TallyCategoryListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                mAdapter.update(result.categoryList);
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
            }

            @Override
            public void onNext(Controller controller, TallyCategoryListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                // update copies the list, and the selection is matched by id in bindData, so a
                // highlighted category stays highlighted after the reload.
                mAdapter.update(result.categoryList);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("记账");
        mTitleBar.setLeftViewOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * With unsaved edits, only the confirm button closes the screen, through finish(); the other
     * button passes a null callback and leaves the screen open. Without edits the default back
     * behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (mHasEdit) {
            getDialogModule().showTwoButtonDialog("确定要放弃此次编辑？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views and wires every input. The date label is set through getDateString before
     * any submit can happen, which also initialises mCurrentTimeMills.
     */
    private void initView() {
        mCalculatorLayout = findViewById(R.id.calculator_layout);
        mCalculatorView = (CalculatorView) findViewById(R.id.calculator);
        // 计算的窗口
        final TextView mCalculatorWindow = (TextView) findViewById(R.id.calculator_window);
        mTallyNoteDialog = new TallyNoteDialog(getActivity(), R.style.Dialog);
        mNoteText = (TextView) findViewById(R.id.note_text);
        ImageView mNoteIcon = (ImageView) findViewById(R.id.note_icon);
        mDateText = (TextView) findViewById(R.id.date_text);
        ImageView mDateIcon = (ImageView) findViewById(R.id.date_icon);
        mCameraIcon = (SimpleDraweeView) findViewById(R.id.camera_icon);
        // Shows the default camera icon and clears mImageUri, so the screen starts without an
        // attachment.
        setTallyNoteDefault();
        mTallyTypeList = (RecyclerView) findViewById(R.id.tally_type_list);
        // Five categories per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        mTallyTypeList.setLayoutManager(layoutManager);
        mAdapter = new TallyTypeAdapter();
        mTallyTypeList.setAdapter(mAdapter);

        mCurrentYear = TimeUtils.getYear(System.currentTimeMillis());
        mCurrentMonth = TimeUtils.getMonth(System.currentTimeMillis());
        mCurrentDay = TimeUtils.getDay(System.currentTimeMillis());

        String birthdayStr = getDateString(mCurrentYear, mCurrentMonth, mCurrentDay);
        mDateText.setText(birthdayStr);

        OnClickListener dateListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The picker opens on the currently chosen date and is anchored to the title bar;
                // on a choice the label and the submit timestamp are recomputed together through
                // getDateString.
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(getActivity(), "不能选择未来时间", 2100, 1970);
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
                        mCurrentYear = year;
                        mCurrentMonth = month;
                        mCurrentDay = day;
                        String birthdayStr = getDateString(mCurrentYear, mCurrentMonth, mCurrentDay);
                        mDateText.setText(birthdayStr);
                        mHasEdit = true;
                    }
                });
                choiceDayWindow.show(mTitleBar, mCurrentYear, mCurrentMonth, mCurrentDay);
            }
        };
        mDateIcon.setOnClickListener(dateListener);
        mDateText.setOnClickListener(dateListener);
        mTallyNoteDialog.setOnNoteListener(new TallyNoteDialog.OnNoteListener() {
            @Override
            public void onNoteSave(String note) {
                mNoteText.setText(StringUtils.filterSpace(note));
                if (!TextUtils.isEmpty(note)) {
                    mHasEdit = true;
                }
            }
        });
        OnClickListener noteListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Guards against opening the dialog a second time while it is already on screen;
                // the dialog is pre-filled with the current note text.
                if (!mTallyNoteDialog.isShowing()) {
                    mTallyNoteDialog.show(mNoteText.getText().toString());
                }
            }
        };
        mNoteText.setOnClickListener(noteListener);
        mNoteIcon.setOnClickListener(noteListener);
        mCameraIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Without a photo, the tap offers camera or gallery; with one, the single URI
                // opens in the image editor at index 0, whose result may remove it.
                if (mImageUri == null) {
                    showChoiceImagesActionMenu();
                } else {
                    String[] uris = new String[1];
                    uris[0] = mImageUri.toString();
                    ShowImagesActivity.launchToEdit(getActivity(), REQUEST_CODE_EDIT_IMAGES, uris, 0);
                }
            }
        });
        CalculateController mCalculateController = new CalculateController(mCalculatorView, mCalculatorWindow);
        mCalculateController.setOnCalculateListener(new CalculateController.OnCalculateListener() {
            @Override
            public void onCalculateDone(String data) {
                if (TextUtils.isEmpty(data)) {
                    showZeroMoneyToast();
                    return;
                }
                float moneyFloat = Float.valueOf(data);
                // The amount is stored in hundredths, so "12.34" becomes 1234. Extra digits are
                // truncated toward zero, so any input below 0.01 (e.g. "0.004" gives 0) is reported
                // as a missing amount rather than submitted.
                long moneyLong = new BigDecimal(data).movePointRight(2).longValue();
                if (moneyLong == 0) {
                    showZeroMoneyToast();
                } else if (moneyLong < 0) {
                    showLessThanZeroMoneyToast();
                } else {
                    commitData(moneyLong);
                }
            }

            @Override
            public void onWindowChanged(String value) {
                mHasEdit = true;
            }
        });

        // Watches gestures over the grid without consuming them (it returns false), so scrolling
        // and item clicks still work.
        mTallyTypeList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                }                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mVelocityTracker != null) {
                            // 计算屏幕1s滑动的像素数
                            mVelocityTracker.computeCurrentVelocity(1000, 8000);
                            // 算出这一瞬间的伸缩速度
                            float xVelocity = mVelocityTracker.getXVelocity();
                            float yVelocity = mVelocityTracker.getYVelocity();

                            // Only mostly vertical flings faster than 1000 px/s count. For
                            // example, yVelocity 1500 and xVelocity 300 is a downward fling that
                            // shows the calculator, while yVelocity -1500 hides it; yVelocity 600
                            // changes nothing.
                            if (Math.abs(xVelocity) < Math.abs(yVelocity)) {
                                if (Math.abs(yVelocity) > 1000) {
                                    if (yVelocity > 0) {
                                        showCalculator();
                                    } else {
                                        hideCalculator();
                                    }
                                }
                            }
                        }
                        // Recycled after every release, so the next ACTION_DOWN obtains a fresh
                        // tracker.
                        clearVelocityTracker();
                        break;
                }
                return false;
            }
        });

        mCalculatorWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showCalculator();
            }
        });
    }

    /**
     * Slides the calculator panel back to its laid-out position over 200 ms.
     */
    private void showCalculator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mCalculatorLayout, "translationY", 0);
        objectAnimator.setDuration(200).start();
        objectAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * Moves the panel 212 dp below its laid-out position over 200 ms.
     */
    private void hideCalculator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mCalculatorLayout, "translationY", ScreenUtils.dp2px(getContext(), 212));
        objectAnimator.setDuration(200).start();
        objectAnimator.setInterpolator(new LinearInterpolator());
    }

    private void clearVelocityTracker() {
        if (null != mVelocityTracker) {
            // Return a VelocityTracker object back to be re-used by others.
            mVelocityTracker.recycle();
            // Nulling the field makes the next touch obtain a new tracker instead of reusing the
            // recycled one.
            mVelocityTracker = null;
        }
        System.gc();
    }

    /**
     * Converts the last visible grid child's bottom into the parent's coordinates by adding the
     * list's top, then reports whether the calculator's top edge lies above it. It needs at least
     * one laid-out child, since getChildAt(-1) gives null.
     */
    private boolean isListBottomUnderThanCalculator() {
        int childCount = mTallyTypeList.getChildCount();
        View lastChild = mTallyTypeList.getChildAt(childCount - 1);
        int lastChildBottom = lastChild.getBottom() + mTallyTypeList.getTop();
        int calculatorTop = mCalculatorView.getTop();
        if (calculatorTop < lastChildBottom) {
            return true;
        }
        return false;
    }

    private void showZeroMoneyToast() {
        ToastUtils.show(getContext(), "请输入账单金额");
    }

    private void showLessThanZeroMoneyToast() {
        ToastUtils.show(getContext(), "账单金额不能为负数");
    }

    /**
     * The money argument is in hundredths and already positive. A category must be selected first.
     * With a photo attached, the file is uploaded and the returned string is passed to addTally as
     * the image reference; without one, addTally runs directly with null.
     */
    private void commitData(final long money) {
        // 去请求网络
        if (mAdapter.mSelectTallyCategoryBean == null) {
            ToastUtils.show(getContext(), "请选择账单类别");
        } else {
            if (mImageUri != null) {
                UploadController.getInstance().uploadFile(getLoginAccount(), 1,
                        mImageUri.getPath(),
                        new Listener<String>() {
                            @Override
                            public void onStart(Controller controller) {
                                super.onStart(controller);
                                // The upload opens the progress dialog; it stays open through
                                // addTally, whose onStart only opens its own dialog when none is
                                // showing.
                                getDialogModule().showProgressDialog("正在提交...",true);
                            }

                            @Override
                            public void onNext(Controller controller, String result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                addTally(money, result);
                            }

                            // A failed upload stops the submission: the dialog is closed and no
                            // entry is added.
                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                getDialogModule().dismissDialog();
                                ToastUtils.show(getActivity(), error.getDetail());
                            }
                        }
                );
            } else {
                addTally(money, null);
            }
        }
    }

    /**
     * Sends the entry with the timestamp from getDateString, the selected category, the amount in
     * hundredths and the space-stripped note. On success it returns the created TallyBean to the
     * caller through the launching intent and finishes; on error it stays open so the user can
     * retry.
     */
    private void addTally(final long money, String imgUri) {
        String note = mNoteText.getText().toString();
        TallyController.getInstance().addTally(getLoginAccount(), mCurrentTimeMills, mAdapter.mSelectTallyCategoryBean, money, StringUtils.filterSpace(note), imgUri,
                new Listener<TallyBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        if (!getDialogModule().isDialogShowing()) {
                            getDialogModule().showProgressDialog("正在提交，请稍候...", false);
                        }
                    }

                    @Override
                    public void onNext(Controller controller, TallyBean result, Object... otherResults) {
                        super.onNext(controller, result, otherResults);
                        getDialogModule().dismissDialog();
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10091));
                        // The launching intent is reused as the result intent, so any extras it
                        // already carries also go back to the caller.
                        Intent intent = getIntent();
                        intent.putExtra("tallyBean", result);
                        setResult(Activity.RESULT_OK, intent);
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

    private void showChoiceImagesActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从手机相册选择")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Index 0 is the first other button (camera) and index 1 the second
                        // (album); the cancel button does not reach this method.
                        if (index == 0) {
                            // The picker module supplies the file that the camera writes its photo
                            // to; null means no output file could be made, which is reported to
                            // the user instead of starting the camera.
                            File file = getPickerModule().makeLastCameraOutputFile();
                            if (file != null) {
                                Intent intent = IntentUtils.photoCapture(file.getAbsolutePath());
                                // Starts the camera only if some activity can handle the capture
                                // intent; otherwise the user is told to take a photo with the
                                // system camera and then pick it from the album.
                                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                    startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                                } else {
                                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", 1);
                                }
                            } else {
                                ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                            }
                        } else if (index == 1) {
                            getPickerModule().launchPickerForResult();
                        }
                    }
                }).show();
    }

    /**
     * Formats the date as year-month-day and also stores its millisecond value in
     * mCurrentTimeMills. Today and yesterday get relative labels, but only within the current
     * month: for the 1st of a month, the last day of the month before keeps the numeric form.
     */
    private String getDateString(int year, int month, int day) {
        int nowYear = TimeUtils.getYear(System.currentTimeMillis());
        int nowMonth = TimeUtils.getMonth(System.currentTimeMillis());
        int nowDay = TimeUtils.getDay(System.currentTimeMillis());
        String dateString = year + "-" + month + "-" + day;
        // The value is clamped to at least 1, so a non-positive result from getMillsFromDate
        // becomes 1.
        mCurrentTimeMills = Math.max(1L, TimeUtils.getMillsFromDate(year, month, day));
        if (nowYear == year && nowMonth == month) {
            if (day == nowDay) {
                dateString = "今天";
            } else if (day == nowDay - 1) {
                dateString = "昨天";
            }
        }
        return dateString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image editor returns the remaining URIs; an empty or missing array means the only
        // photo was removed, so the attachment is cleared. A non-empty result leaves the current
        // photo as it is.
        if (requestCode == REQUEST_CODE_EDIT_IMAGES) {
            if (resultCode == Activity.RESULT_OK) {
                final String[] uris = data.getStringArrayExtra("uris");
                if (uris == null || uris.length == 0) {
                    setTallyNoteDefault();
                }
            }
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        setTallyNoteImgView(photoUri);
        mHasEdit = true;
    }

    public void setTallyNoteImgView(Uri imageUri) {
        mImageUri = imageUri;
        mCameraIcon.setImageURI(imageUri);
    }

    /**
     * Clears the attachment and puts back the built-in camera drawable, loaded through Fresco as a
     * resource URI.
     */
    public void setTallyNoteDefault() {
        mImageUri = null;
        mCameraIcon.setImageURI(FrescoUtils.getUriFromRes(R.drawable.tally_camera_icon));
    }

    /**
     * Holds the category list and the current selection. Selection is kept across list
     * replacements and is compared by id, not by object.
     */
    class TallyTypeAdapter extends RecyclerView.Adapter<TallyTypeAdapter.TallyItemViewHolder> {
        List<TallyCategoryBean> tallyCategoryBeans;
        public TallyCategoryBean mSelectTallyCategoryBean;

        public TallyTypeAdapter() {
            tallyCategoryBeans = new ArrayList<TallyCategoryBean>();
        }

        /**
         * Replaces the list with a copy, so later changes to the caller's list do not affect the
         * grid; null gives an empty grid.
         */
        public void update(List<TallyCategoryBean> categoryBeans) {
            List<TallyCategoryBean> newCategoryBeans;
            if (categoryBeans != null) {
                newCategoryBeans = new ArrayList<TallyCategoryBean>(categoryBeans);
            } else {
                newCategoryBeans = new ArrayList<TallyCategoryBean>();
            }
            tallyCategoryBeans = newCategoryBeans;
            notifyDataSetChanged();
        }

        /**
         * Appends one category to a copy of the current list, then rebinds everything.
         */
        public void addCategory(TallyCategoryBean categoryBean) {
            List<TallyCategoryBean> newCategoryBeans;
            if (tallyCategoryBeans != null) {
                newCategoryBeans = new ArrayList<TallyCategoryBean>(tallyCategoryBeans);
            } else {
                newCategoryBeans = new ArrayList<TallyCategoryBean>();
            }
            newCategoryBeans.add(categoryBean);
            tallyCategoryBeans = newCategoryBeans;
            notifyDataSetChanged();
        }

        @Override
        public TallyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TallyItemViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.tally_category_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TallyItemViewHolder holder, int position) {
            TallyCategoryBean categoryBean = tallyCategoryBeans.get(position);
            holder.bindData(categoryBean);
        }

        @Override
        public int getItemCount() {
            return tallyCategoryBeans.size();
        }

        /**
         * The click listener is created once per holder; it reads tallyCategoryBean, which
         * bindData refreshes, so a recycled holder selects the category it currently shows.
         */
        public class TallyItemViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private SimpleDraweeView icon;
            private View iconBg;
            TallyCategoryBean tallyCategoryBean;

            public TallyItemViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
                iconBg = itemView.findViewById(R.id.icon_bg);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        // Selecting redraws the whole grid, so the previous highlight is removed
                        // and the new one is drawn in the same pass.
                        mSelectTallyCategoryBean = tallyCategoryBean;
                        TallyTypeAdapter.this.notifyDataSetChanged();
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10092));
                    }
                });
            }

            public void bindData(TallyCategoryBean categoryBean) {
                tallyCategoryBean = categoryBean;
                name.setText(tallyCategoryBean.name);
                // Matching by id keeps the highlight after update replaces the beans with new
                // objects of the same category.
                boolean isSelect = mSelectTallyCategoryBean != null && mSelectTallyCategoryBean.id == categoryBean.id;
                Drawable drawable = isSelect ? getContext().getResources().getDrawable(R.drawable.event_center) : null;
                iconBg.setBackgroundDrawable(drawable);
                if (!TextUtils.isEmpty(categoryBean.icon)) {
                    icon.setImageURI(UriUtils.parseUri(categoryBean.icon));
                } else {
                    // An empty icon string clears the image, so a recycled holder does not keep
                    // showing the previous category's icon.
                    icon.setImageURI((Uri) null);
                }
            }
        }
    }
}
