/*
 * Lets the user set the next date for one pet reminder and, on save, sends it to the server
 * through NoticeController. onCreate reads the pet, the reminder and an optional immunization
 * reminder from the launching intent, closes at once if either of the first two is missing, then
 * fills the views and wires the listeners. The date picker writes mNextTime and the day picker
 * writes mNoticeDay, and the title bar's save button passes both to petNoticeOpen. The pending
 * request is kept in mLastController so that a newer save, a dismissed progress dialog or finish
 * can cancel it. For reminder type 4, a picked date inside the week that starts at the
 * immunization time is replaced, after a confirmation dialog, by the date seven days after the
 * immunization.
 */
package callara.client.android.petstar.ui.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.controller.NoticeController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.NoticeBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceCommentStringWindow;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class NoticeCommonActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private PetBean mPetBean;
    private NoticeBean mNoticeBean;
    private PetNoticeBean mPetNoticeBean;
    private View mTimeLayout;
    private TextView mTimeView;
    private TextView mTimeNameView;
    private int mTimeYear;
    private int mTimeMonth;
    private int mTimeDay;
    /**
     * Millisecond timestamp of the chosen date. It stays 0 until the user picks a date, and
     * petNoticeOpen treats 0 as nothing chosen.
     */
    private long mNextTime;
    private TextView mSolutionView;
    /**
     * Handle to the request in flight, or null. Every path that cancels it also sets it back to
     * null.
     */
    private Controller mLastController;
    /**
     * Starts at 0 and is changed only by the plan-time picker. It is sent to the server as the
     * index the picker reported.
     */
    private int mNoticeDay;
    private String[] mNoticeDayArray;
    private View mPlanTimeLayout;
    private TextView mPlanTimeNameView;
    /**
     * Optional immunization reminder. It is consulted only when the current reminder has type 4.
     */
    private PetNoticeBean mImmunePetNoticeBean;
    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private long ONE_DAY_TIME = 86400000L;

    /**
     * Starts the screen without an immunization reminder, so the type-4 conflict check in the date
     * picker never triggers. A null activity is ignored.
     */
    public static void launch(Activity activity, PetBean petBean, PetNoticeBean petNoticeBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NoticeCommonActivity.class)
                    .putExtra("PetBean", petBean)
                    .putExtra("PetNoticeBean", petNoticeBean));
        }
    }

    /**
     * Works like the other launch method but also passes the immunization reminder, under the key
     * that onCreate reads back.
     */
    public static void launch(Activity activity, PetBean petBean, PetNoticeBean notices, PetNoticeBean immune) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NoticeCommonActivity.class)
                    .putExtra("PetBean", petBean)
                    .putExtra("PetNoticeBean", notices)
                    .putExtra("immuneNotice", immune));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_common);
        Intent intent = getIntent();
        // These keys must match the ones used by the launch methods. getSerializableExtra returns
        // null for a missing key.
        mPetNoticeBean = (PetNoticeBean) intent.getSerializableExtra("PetNoticeBean");
        mImmunePetNoticeBean = (PetNoticeBean) intent.getSerializableExtra("immuneNotice");
        mPetBean = (PetBean) intent.getSerializableExtra("PetBean");
        // The immunization extra may be null. Only the pet and the reminder are required, because
        // the later methods dereference both.
        if (mPetBean == null || mPetNoticeBean == null) {
            finish();
        } else {
            initTitleBar();
            initView();
            // Loaded before setListener runs. The plan-time click handler does nothing while this
            // array is null.
            mNoticeDayArray = NoticeController.getInstance().getNoticeDayArray(3);
            initData();
            setListener();
        }
    }

    private void setListener() {
        // The picker starts at today, not at any stored time of the reminder. mNextTime stays 0
        // until the user actually picks a date.
        mTimeYear= TimeUtils.getYear(System.currentTimeMillis());
        mTimeMonth= TimeUtils.getMonth(System.currentTimeMillis());
        mTimeDay= TimeUtils.getDay(System.currentTimeMillis());
        mTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceDayWindow mChoiceDayWindow = new ChoiceDayWindow(getActivity());
                // The lower limit is recomputed as today on each click, so a past date cannot be
                // chosen.
                mChoiceDayWindow.setMinDate(TimeUtils.getYear(System.currentTimeMillis()),
                        TimeUtils.getMonth(System.currentTimeMillis()),
                        TimeUtils.getDay(System.currentTimeMillis()), "不能选择过去时间哦");
                mChoiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow window, int year, int month, int day) {
                        try {
                            // Month and day are not zero-padded. This same string is what the time
                            // view shows after a direct pick.
                            String timeStr = year + "-" + month + "-" + day;
                            long timeLong = new SimpleDateFormat("yyyy-MM-dd").parse(timeStr).getTime();
                            // A bath date within 7 days after the immunization date is moved past that window
                            if (mPetNoticeBean.type == 4 && mImmunePetNoticeBean != null
                                    && (timeLong - mImmunePetNoticeBean.getNextTime() >= 0) && ((timeLong - mImmunePetNoticeBean.getNextTime()) < (7 * ONE_DAY_TIME))) {
                                // The window starts inclusive and ends exclusive: an immunization at
                                // midnight of day D blocks D through D+6, so picking D+3 offers D+7 instead.
                                // In this branch the picker fields are not updated, so the picker
                                // reopens at the last accepted date.
                                showBathDialog(mImmunePetNoticeBean.getNextTime() + (7 * ONE_DAY_TIME));
                            } else {
                                // For an accepted date the picker fields are updated as well, so
                                // the next opening starts from it.
                                mNextTime = timeLong;
                                mTimeYear = year;
                                mTimeMonth = month;
                                mTimeDay = day;
                                mTimeView.setText(timeStr);
                            }
                        } catch (ParseException e) {
                            // If parsing fails, nothing is changed and the previous choice
                            // remains.
                            e.printStackTrace();
                        }
                    }
                });
                // Anchored to the title bar, with the last accepted date preselected.
                mChoiceDayWindow.show(mTitleBar, mTimeYear, mTimeMonth, mTimeDay);
            }
        });
        mPlanTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mNoticeDayArray != null) {
                    ChoiceCommentStringWindow brandWindow = new ChoiceCommentStringWindow(getContext(), mNoticeDayArray);
                    brandWindow.setOnChoiceWeightListener(new ChoiceCommentStringWindow.OnChoiceWeightListener() {
                        @Override
                        public void onChoice(ChoiceCommentStringWindow window, final int pos, final String name) {
                            // Only the index is stored. The visible label comes from the chosen
                            // entry's text.
                            mNoticeDay = pos;
                            mPlanTimeNameView.setText(name);
                        }
                    });
                    // Reopens with the current index selected.
                    brandWindow.show(mTitleBar, mNoticeDay);
                }
            }
        });
    }

    /**
     * mNextTime and the time view change only inside the button callback, so the adjusted date
     * applies only once the user confirms.
     */
    private void showBathDialog(final long time) {
        // Formatted by TimeUtils.timeFormat3, so its format can differ from the year-month-day
        // text that a direct pick shows.
        final String timeStr =TimeUtils.timeFormat3(time);
        getDialogModule().showOneButtonDialog("洗澡时间与免疫时间冲突，系统自动调整下次洗澡时间为："+timeStr, "确定", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mNextTime = time;
                mTimeView.setText(timeStr);
            }
        });
    }

    private void petNoticeOpen() {

        // A value of 0 means no date has been picked. The toast asks for one using the reminder's
        // name, and no request is sent.
        if (mNextTime == 0) {
            ToastUtils.show(getActivity(), String.format("请选择%s时间", mPetNoticeBean.getName()));
        } else {
            // Cancels any earlier request, so two saves in a row cannot both complete.
            if (mLastController != null) {
                mLastController.cancelController();
                mLastController = null;
            }
            // Three arguments are fixed zeros. Only the pet id, the reminder type, the chosen time
            // and the day index come from this screen.
            mLastController = NoticeController.getInstance().petNoticeOpen(getLoginAccount(),
                    mPetBean.id, mPetNoticeBean.type,
                    0, 0, 0L, mNextTime, mNoticeDay, new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            // Dismissing the progress dialog cancels the request and clears the
                            // handle.
                            getDialogModule().showProgressDialog("请稍后...", new DialogInterface.OnDismissListener() {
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
                        public void onNext(Controller controller, Boolean result, Object... args) {
                            super.onNext(controller, result, args);
                            getDialogModule().dismissDialog();
                            // The local bean receives the new time only after the server reports
                            // success.
                            mPetNoticeBean.setNextTime(mNextTime);
                            // Closes the screen after a 200 ms delay.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 200L);

                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            // On failure the screen stays open with the chosen values, so the user
                            // can try saving again.
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });
        }
    }

    /**
     * Cancels any request still in flight whenever the screen closes, including through the title
     * bar's back button and the early exit in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void initData() {
        // Looks up the reminder template by the pet breed's race id and the reminder type. The
        // scheme text, the time prompt and the statistics event all read from this template.
        mNoticeBean = NoticeController.getInstance().getNoticeByBreedAndType(mPetBean.breed.raceId, mPetNoticeBean.type);
        mSolutionView.setText(mNoticeBean.scheme);
        mTimeNameView.setText(String.format("请选择%s时间", mNoticeBean.noticeName));
        mPlanTimeNameView.setText("当天提醒");
    }

    private void initView() {
        mTimeLayout = findViewById(R.id.time_layout);
        mTimeView = (TextView) findViewById(R.id.time);
        mTimeNameView = (TextView) findViewById(R.id.time_name);
        mSolutionView = (TextView) findViewById(R.id.solution);
        mPlanTimeLayout = findViewById(R.id.plan_time_layout);
        mPlanTimeNameView = (TextView) findViewById(R.id.play_time_name);
    }

    protected void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The title uses the reminder's own name, while the time prompt set in initData uses the
        // template's name.
        mTitleBar.setTitleView(mPetNoticeBean.getName());
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View childView) {
                finish();
            }
        });
        mTitleBar.setRightView("保存");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // The statistics event below is sent after petNoticeOpen returns, whether or not a
                // request was started, and before any result arrives.
                petNoticeOpen();
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("type", 1);
                // Records the template's notice type, not the reminder's type field.
                paramsMap.put("noticeId", mNoticeBean.noticeType);

                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10126, paramsMap));
            }
        });
    }
}
