/*
 * Shows one pet's reminder of a given type: the next reminder date, a days-until or days-overdue
 * line, and the last completion time, and lets the user mark it done, close it, or change the last
 * completion date. Callers start it with a pet id, a reminder type and, optionally, the next
 * reminder time. When that time is absent it reads as 0, and onCreate asks NoticeController for
 * the reminder info. initView binds the views and listeners, then onPostCreate fills the texts
 * with the reminder name. The close and complete requests share one controller field and the info
 * fetch has another; a new request cancels the older one, and finish cancels both.
 */
package callara.client.android.petstar.ui.notice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.NoticeController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 提醒设置
 */
public class DisplayNoticeActivity extends PetstarActivity implements View.OnClickListener {

    private TextView mPetName;
    private SimpleDraweeView mPetIcon;
    private TitleBar mTitle;
    private TextView mTvDistanceDayDesc; // 距离【通知描述】还有 xx 天
    private TextView mTvNextTimeYear;
    private TextView mTvNextTimeMonth;
    private TextView mTvNextTimeDay;
    private TextView mTvNextTimeDesc;
    private TextView mLastFinishTime;
    private TextView mTvCompleteNotice;
    private TextView mTvCloseNotice;
    /**
     * Reminder name from NoticeController.getName, set in initData; it is the format argument for
     * the title, button and day texts, so text built before onPostCreate would get null here.
     */
    private String mHoticeDesc;
    /**
     * Both dialog titles are formatted on first click and then cached for the life of the
     * activity.
     */
    private String mCloseNoticeDialogTitle;
    private String mFinishNoticeDialogTitle;
    /**
     * Null when the logged-in account has no pet with mPetId; renderPetInfo and the title's right
     * button both check for this.
     */
    private PetBean mPetBean;
    private View mEditFinishTime;
    // 需要显示的宠物id
    private long mPetId;
    // 需要显示的宠物的提醒类型
    private int mNoticeType;
    // 下次提醒时间
    private long mNextTime;

    /**
     * Intent extra keys; NEXT_TIME is optional, and a missing value reads as 0 in onCreate, which
     * triggers a fetch.
     */
    public static final String PET_ID = "petId";
    public static final String NOTICE_TYPE = "notice_type";
    public static final String NEXT_TIME = "next_time";

    /**
     * Pending close or complete request; the two share this field, so starting one cancels the
     * other if it is still running.
     */
    private Controller mLastController;
    private Controller mLastInfoController;

    /**
     * Set only by the info fetch, so when the activity is launched with a next time it stays null;
     * the last finish label then stays empty and the date picker does not open.
     */
    private GetPetNoticeHistoryBean mGetPetNoticeHistoryBean;
    /**
     * Outside an Activity there is no task to join, so FLAG_ACTIVITY_NEW_TASK is added before
     * starting.
     */
    public static void launch(Context context, int noticeType, long petId) {
        if (context != null) {
            Intent intent = new Intent(context, DisplayNoticeActivity.class);
            intent.putExtra(PET_ID, petId);
            intent.putExtra(NOTICE_TYPE, noticeType);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Passing nextTime lets onCreate skip the network fetch and show that date directly.
     */
    public static void launch(Context context, int noticeType, long petId, long nextTime) {
        if (context != null) {
            Intent intent = new Intent(context, DisplayNoticeActivity.class);
            intent.putExtra(PET_ID, petId);
            intent.putExtra(NOTICE_TYPE, noticeType);
            intent.putExtra(NEXT_TIME, nextTime);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Java overload resolution picks these Activity versions over the Context ones when the
     * argument's static type is Activity, so no task flag is added.
     */
    public static void launch(Activity activity, int noticeType, long petId) {
        if (activity != null) {
            Intent intent = new Intent(activity, DisplayNoticeActivity.class);
            intent.putExtra(PET_ID, petId);
            intent.putExtra(NOTICE_TYPE, noticeType);
            activity.startActivity(intent);
        }
    }

    public static void launch(Activity activity, int noticeType, long petId, long nextTime) {
        if (activity != null) {
            Intent intent = new Intent(activity, DisplayNoticeActivity.class);
            intent.putExtra(PET_ID, petId);
            intent.putExtra(NOTICE_TYPE, noticeType);
            intent.putExtra(NEXT_TIME, nextTime);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_notice);
        Intent intent = getIntent();
        // Missing extras default to 0; a next time of 0 is treated as unknown and fetched from the
        // server.
        mPetId = intent.getLongExtra(PET_ID, 0);
        mNoticeType = intent.getIntExtra(NOTICE_TYPE, 0);
        mNextTime = intent.getLongExtra(NEXT_TIME, 0);
        if (mNextTime == 0) {
            getNoticeInfo();
        }
        initView();

        // The pet comes from the logged-in account's cached pets, not from the network.
        mPetBean = getLoginAccount().getPet(mPetId);
        renderPetInfo();
    }

    /**
     * 获取提醒信息
     */
    private void getNoticeInfo() {
        // Only one info fetch is kept; an earlier one is cancelled so a stale response cannot
        // overwrite the view.
        if (mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }

        mLastInfoController = NoticeController.getInstance().getPetNoticeInfo(getLoginAccount(), mPetId, mNoticeType, new Listener<GetPetNoticeHistoryBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                getDialogModule().showProgressDialog("请稍候...", null);
            }

            @Override
            public void onNext(Controller controller, GetPetNoticeHistoryBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mGetPetNoticeHistoryBean = result;
                getDialogModule().dismissDialog();
                // A null result, a missing notice or a next time of 0 all mean the reminder no
                // longer exists, so the user gets a toast and the screen closes.
                if(result == null || result.notice == null || result.notice.nextTime == 0){
                    ToastUtils.show(getActivity(), "该提醒已经失效");
                    finish();
                }else{
                    // The bean was stored above, before this branch, because refreshLastFinishTime
                    // reads it from the field.
                    updateView(result.notice.nextTime);
                    refreshLastFinishTime();
                }
            }
            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                // On failure the screen stays open showing whatever initData rendered for the zero
                // time.
                ToastUtils.show(getActivity(), error.getDetail());
            }
        });
    }

    private void initView() {
        mTvNextTimeDesc = (TextView) findViewById(R.id.tv_next_notice_desc);
        mTvNextTimeYear = (TextView) findViewById(R.id.tv_next_notice_time_year);
        mTvNextTimeMonth = (TextView) findViewById(R.id.tv_next_notice_time_month);
        mTvNextTimeDay = (TextView) findViewById(R.id.tv_next_notice_time_day);
        mEditFinishTime = findViewById(R.id.update_time);
        mPetName = (TextView) findViewById(R.id.pet_name);
        mPetIcon = (SimpleDraweeView) findViewById(R.id.pet_icon);
        mLastFinishTime = (TextView) findViewById(R.id.last_finish_time);
        mTvDistanceDayDesc = (TextView) findViewById(R.id.tv_distance_desc);
        mTvCompleteNotice = (TextView) findViewById(R.id.tv_complete);
        mTvCloseNotice = (TextView) findViewById(R.id.tv_close_notice);

        mTitle = (TitleBar) findViewById(R.id.titleBar);
        mTitle.setLeftViewIsBack();
        mTitle.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        // The detail page URL is built from the breed's race id and the reminder type; without a
        // pet or breed the tap does nothing.
        mTitle.setRightView("详情介绍");
        mTitle.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPetBean != null && mPetBean.breed != null) {
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getPetNoticeUrl(mPetBean.breed.raceId, mNoticeType), "");
                }
            }
        });
        mTvCompleteNotice.setOnClickListener(this);
        mTvCloseNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formatted lazily so mHoticeDesc, set in onPostCreate, is already available by
                // the time the user can click.
                if (mCloseNoticeDialogTitle == null) {
                    mCloseNoticeDialogTitle = getString(R.string.close_notice_there_is_no_remind_are_u_sure);
                    mCloseNoticeDialogTitle = String.format(mCloseNoticeDialogTitle, mHoticeDesc);
                }
                showCloseNoticeDialog(mCloseNoticeDialogTitle);
            }
        });
        mEditFinishTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceFinishTimeWindow();
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Runs after initView, so every view field used by initData is already bound.
        initData();
    }

    private void initData() {
        String nextTimeDesc = getString(R.string.next_notice_time);
        mHoticeDesc = NoticeController.getInstance().getName(mNoticeType);
        nextTimeDesc = String.format(nextTimeDesc, mHoticeDesc);
        mTvNextTimeDesc.setText(nextTimeDesc);
        String completeNotice = getString(R.string.complete_notice);
        completeNotice = String.format(completeNotice, mHoticeDesc);
        mTvCompleteNotice.setText(completeNotice);
        mTitle.setTitleView(mHoticeDesc);
        // When mNextTime is 0 the fetch is still pending; getNoticeString returns an empty string
        // here and the fetch result later redraws these views.
        updateView(mNextTime);
    }

    /**
     * 获取【今日提醒】|【距离下次提醒还有xx天】|【已过期xx天】提示字符串
     */
    private String getNoticeString(long time, String hoticeDesc) {
        String s;
        // Zero means no date is known, so no day text is shown.
        if (time == 0) {
            return "";
        }

        try {
            // Formatting to a yyyy-MM-dd string and parsing it back gives local midnight of the
            // reminder's day, dropping the time of day; the formatter's output must match this
            // pattern or a ParseException occurs.
            String timeStr = TimeUtils.timeFormat3((time));
            long timeDay = new SimpleDateFormat("yyyy-MM-dd").parse(timeStr).getTime();
            // 86400000 为一天的毫秒数，不足一天按一天计
            long day = (timeDay - System.currentTimeMillis()) / 86400000L;
            // The division truncates toward zero, and only a positive remainder rounds up. At
            // 15:00, tomorrow's midnight is 9 hours away: 0 plus remainder gives 1 day. Today's
            // midnight is 15 hours past: 0, negative remainder, so it counts as today. Yesterday's
            // midnight is 39 hours past: -1, so one day overdue.
            if ((timeDay - System.currentTimeMillis()) % 86400000L > 0) {
                day = day + 1;
            }

            if (day == 0) {
                String nextNoticeDayDesc = getString(R.string.distance_today_notice_time);
                s = String.format(nextNoticeDayDesc, hoticeDesc);
            } else if (day > 0) {
                String nextNoticeDayDesc = getString(R.string.distance_next_notice_time);
                s = String.format(nextNoticeDayDesc, hoticeDesc, day);
            } else {
                String nextNoticeDayDesc = getString(R.string.distance_past_notice_time);
                // Here day is negative; its absolute value is passed before the notice name. The
                // argument order must match this resource's placeholders, which differ from the
                // other two branches.
                s = String.format(nextNoticeDayDesc, Math.abs(day), hoticeDesc);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure returns null, which setText in updateView shows as empty text.
            s = null;
        }
        return s;
    }

    /**
     * 更新提示文字，包括下次通知时间，距离多少天提醒
     * @param time 下次提醒时间
     */
    private void updateView(long time) {
        // The date fields are filled even for a time of 0; only the day-distance text is blanked
        // in that case.
        String nextNoticeDayDesc = getNoticeString(time, mHoticeDesc);
        mTvNextTimeYear.setText(String.valueOf(TimeUtils.getYear(time)));
        mTvNextTimeMonth.setText(String.valueOf(TimeUtils.getMonth(time)));
        mTvNextTimeDay.setText(String.valueOf(TimeUtils.getDay(time)));
        mTvDistanceDayDesc.setText(nextNoticeDayDesc);
    }

    @Override
    public void onClick(View v) {
        // Only the complete button routes here; the close button, title bar and edit view have
        // their own listeners.
        if(v == mTvCompleteNotice){
            if (mFinishNoticeDialogTitle == null) {
                mFinishNoticeDialogTitle = getString(R.string.finish_notice_there_is_no_remind_are_u_sure);
                mFinishNoticeDialogTitle = String.format(mFinishNoticeDialogTitle, mHoticeDesc);
            }
            showFinishNoticeDialog(mFinishNoticeDialogTitle);
        }
    }

    private void showFinishNoticeDialog(String title){
        // The passed callback runs finishNotice; null is given for the other callback slot.
        getDialogModule().showTwoButtonDialog(title, getString(R.string.sure), getString(R.string.cancel), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finishNotice();
            }
        }, null);
    }

    private void showCloseNoticeDialog(String title) {
        getDialogModule().showTwoButtonDialog(title, getString(R.string.sure), getString(R.string.cancel), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The statistics event is sent as soon as the close request is started, whether or
                // not it later succeeds.
                closeNotice();
                // 统计
                Map<String, Object> statisticsParamsMap = new HashMap<>();
                statisticsParamsMap.put("type", 2);
                statisticsParamsMap.put("noticeId", mNoticeType);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10126, statisticsParamsMap));
            }
        }, null);
    }

    /**
     * 关闭提醒
     */
    private void closeNotice() {
        // Cancels any close or complete request still running, since both use mLastController.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        mLastController = NoticeController.getInstance().petNoticeClose(getLoginAccount(), mPetId, mNoticeType, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                // Dismissing the progress dialog also cancels the request and clears the field.
                getDialogModule().showProgressDialog("请稍后...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                // The Boolean result is only logged; any successful response closes the screen.
                LogUtils.e("result :  " + result);
                getDialogModule().dismissDialog();
                // 关闭后结束当前界面
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getApplicationContext(), error.getDetail());
            }
        });
    }

    /**
     * On success the server returns the updated history, and only the next-time views are redrawn
     * from it; the stored bean and the last finish label keep their earlier values.
     */
    private void finishNotice() {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        mLastController = NoticeController.getInstance().petNoticeFinish(getLoginAccount(), mPetId, mNoticeType, new Listener<GetPetNoticeHistoryBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("请稍后...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, GetPetNoticeHistoryBean result, Object... otherResults) {
                LogUtils.e("finish result :  " + result);
                getDialogModule().dismissDialog();
                // A response without a notice leaves the current dates on screen.
                if (result != null && result.notice != null) {
                    updateView(result.notice.nextTime);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                // The error toast uses the application context, so it can still show while the
                // activity is finishing.
                ToastUtils.show(getApplicationContext(), error.getDetail());
            }
        });
    }

    @Override
    public void finish() {
        // Pending requests from both controller fields are cancelled once the activity is
        // finishing.
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        if (mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
    }

    private void refreshLastFinishTime() {
        // Requires mGetPetNoticeHistoryBean and its notice to be non-null; the fetch path only
        // calls this after checking both.
        String timeStr = TimeUtils.timeFormat3(mGetPetNoticeHistoryBean.notice.lastFinishTime);
        mLastFinishTime.setText(timeStr);
    }

    private void renderPetInfo() {
        if (mPetBean != null) {
            // The icon is loaded from a WebP 160 variant of the pet's icon URL.
            Uri iconUri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mPetBean.icon));
            mPetName.setText(mPetBean.name);
            mPetIcon.setImageURI(iconUri);
        }
    }
    /**
     * 显示日期选择器，用于修改上次提醒时间
     */
    public void showChoiceFinishTimeWindow() {
        // Nothing happens until the info fetch has stored a bean, because both the picker's start
        // date and the update on success use its notice.
        if(mGetPetNoticeHistoryBean !=null) {
            final ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(DisplayNoticeActivity.this, "不能选择大于当前的时间哦。");
            // The newest selectable date is today, so a completion date cannot lie in the future.
            choiceDayWindow.setMaxDate(TimeUtils.getYear(System.currentTimeMillis()), TimeUtils.getMonth(System.currentTimeMillis()), TimeUtils.getDay(System.currentTimeMillis()), "不能迟于上上次的提醒时间，文案请产品定～");
            choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                @Override
                public void onChoice(final ChoiceDayWindow choiceDayWindow, final int year, final int month, final int day) {
                    // The chosen year, month and day become a millisecond time, and that exact
                    // value is sent to the server and kept locally.
                    final long time = TimeUtils.getMillsFromDate(year, month, day);
                    NoticeController.getInstance().updateFinishTime(getLoginAccount(), mPetId, mNoticeType, time, new Listener<Boolean>() {

                        @Override
                        public void onNext(Controller controller, Boolean result, Object... otherResults) {
                            super.onNext(controller, result, otherResults);
                            // The local bean is changed only after the server accepts the update,
                            // so the label never shows a date that failed to save.
                            DisplayNoticeActivity.this.mGetPetNoticeHistoryBean.notice.lastFinishTime = time;
                            refreshLastFinishTime();
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
                }

            });
            // The picker opens on the currently stored last finish date.
            long time = mGetPetNoticeHistoryBean.notice.lastFinishTime;
            choiceDayWindow.show(mTitle, TimeUtils.getYear(time), TimeUtils.getMonth(time), TimeUtils.getDay(time));
        }
    }
}
