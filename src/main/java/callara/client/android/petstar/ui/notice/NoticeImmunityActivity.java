/*
 * Screen for setting up a pet's immunisation reminder, opened through launch with the pet, its
 * immunisation and bath notices, and whether the pet has been immunised before. onCreate closes
 * the screen unless all three beans arrive, then binds views, loads the brand and notice-day lists
 * and fills the four stage rows from the notice scheme. Picks of last date, stage, brand and
 * notice day write shared fields, and setPlanTime derives mNextTime from them, moving it after any
 * bath date within a week. Saving validates those fields and sends them through NoticeController;
 * on success it updates the immunisation bean and closes.
 */
package callara.client.android.petstar.ui.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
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

/**
 * 预约提醒疫苗开启
 */
public class NoticeImmunityActivity extends PetstarActivity {

    /**
     * Besides the title and Save button, it serves as the anchor view for every pop-up window on
     * this screen.
     */
    private TitleBar mTitleBar;
    /**
     * The save request in flight, if any; it is cancelled before a new save, when the progress
     * dialog is dismissed and in finish.
     */
    private Controller mLastController;

    private PetBean mPetBean;
    private PetNoticeBean mImmuneNoticeBean;
    private PetNoticeBean mBathNoticeBean;
    /**
     * Chooses the flow: true asks for last date, brand and stage; false only asks for a brand and
     * plans from the birthday.
     */
    private boolean mIsImmuned;
    /**
     * Millisecond time of the picked last immunisation date; 0 until picked, which blocks both
     * setPlanTime and saving in the immunised flow.
     */
    private long mLastTime;
    /**
     * Planned next reminder time sent on save; written only by setPlanTime or by confirming the
     * bath-conflict dialog, and 0 before either.
     */
    private long mNextTime;
    /**
     * One-based index into mImmuneBrandArray, so 0 means no brand chosen yet.
     */
    private int mImmuneBrand;
    /**
     * Stage 1 to 4, or 0 for none; both setStageIcon and getIntervalTime write it.
     */
    private int mImmuneStage;
    private NoticeBean mNoticeBean;
    private String[] mImmuneBrandArray;
    /**
     * Date shown when the date window opens; set to today in setListener and then to each accepted
     * pick.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    private int mNoticeDay;
    private String[] mNoticeDayArray;

    private View mTimeLayout;
    private TextView mTimeNameView;
    private TextView mTimeView;
    private View mBrandLayout;
    private TextView mBrandNameView;
    private TextView mBrandView;
    private TextView mStageNameView;
    private View mOneStageLayout;
    private TextView mOneStageNameView;
    private TextView mOneStageContentView;
    private TextView mOneStageStartView;
    private ImageView mOneStageIconView;
    private View mTwoStageLayout;
    private TextView mTwoStageNameView;
    private TextView mTwoStageContentView;
    private ImageView mTwoStageIconView;
    private View mThreeStageLayout;
    private TextView mThreeStageNameView;
    private TextView mThreeStageContentView;
    private ImageView mThreeStageIconView;
    private View mFourStageLayout;
    private TextView mFourStageNameView;
    private TextView mFourStageContentView;
    private ImageView mFourStageIconView;
    private View mPlanTimeLayout;
    private TextView mPlanTimeNameView;
    private TextView mPlanTimeView;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in int before widening to long.
     */
    private long ONE_DAY_TIME = 1000 * 60 * 60 * 24;
    /**
     * Fixed when the activity is created, not per call; setPlanTime never plans earlier than this.
     */
    private long TOMORROW = System.currentTimeMillis() + ONE_DAY_TIME;

    /**
     * A null activity is ignored; the extra keys must match those read back in onCreate.
     */
    public static void launch(Activity activity, PetBean pet, PetNoticeBean immuneNotice, PetNoticeBean bathNotice, boolean isImmuned) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NoticeImmunityActivity.class)
                    .putExtra("PetBean", pet)
                    .putExtra("immuneNotice", immuneNotice)
                    .putExtra("bathNotice", bathNotice)
                    .putExtra("isImmuned", isImmuned)
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_immunity);
        Intent intent = getIntent();
        mIsImmuned = intent.getBooleanExtra("isImmuned", false);
        mImmuneNoticeBean = (PetNoticeBean) intent.getSerializableExtra("immuneNotice");
        mBathNoticeBean = (PetNoticeBean) intent.getSerializableExtra("bathNotice");
        mPetBean = (PetBean) intent.getSerializableExtra("PetBean");
        // The bath notice is required here too, even though setPlanTime also tolerates it being
        // null.
        if (mPetBean != null && mImmuneNoticeBean != null && mBathNoticeBean != null) {
            initTitleBar();
            initView();
            // A null brand list leaves the brand row without a pop-up.
            mImmuneBrandArray = NoticeController.getInstance().getImmuneBrand(mPetBean.breed.raceId);
            mNoticeDayArray = NoticeController.getInstance().getNoticeDayArray(3);
            initData();
            setListener();
        } else {
            finish();
        }
    }

    /**
     * The stage rows and the date row react only in the immunised flow; brand and notice-day rows
     * react in both.
     */
    private void setListener() {
        if (mIsImmuned) {
            mOneStageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // getIntervalTime(2) then overwrites mImmuneStage with 2, so after this tap
                    // the field holds 2 while the icon marks stage 1. With race 1 the plan is
                    // mLastTime + 21 days.
                    setStageIcon(1);
                    setPlanTime(mLastTime + getIntervalTime(2));
                }
            });
            mTwoStageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    setStageIcon(2);
                    setPlanTime(mLastTime + getIntervalTime(3));
                }
            });
            mThreeStageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    setStageIcon(3);
                    setPlanTime(mLastTime + getIntervalTime(4));
                }
            });
            mFourStageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Stage 4 reuses interval 4, so the plan is mLastTime + 365 days for either
                    // race.
                    setStageIcon(4);
                    setPlanTime(mLastTime + getIntervalTime(4));
                }
            });

            // The date window first opens on today.
            mCurrentYear = TimeUtils.getYear(System.currentTimeMillis());
            mCurrentMonth = TimeUtils.getMonth(System.currentTimeMillis());
            mCurrentDay = TimeUtils.getDay(System.currentTimeMillis());

            mTimeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(NoticeImmunityActivity.this.getActivity(), "不能选择未来时间");
                    choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                        @Override
                        public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
                            try {
                                String lastTimeStr = year + "-" + month + "-" + day;
                                // The default-zone midnight of that date; the lenient parser also
                                // takes single-digit fields such as 2020-3-5.
                                long time = new SimpleDateFormat("yyyy-MM-dd").parse(lastTimeStr).getTime();
                                // A date before the birthday is rejected; only races 1 and 2 get a
                                // message, others are ignored silently.
                                if (time < mPetBean.birthday) {
                                    if (mPetBean.breed.raceId == 1) {
                                        ToastUtils.show(getActivity(), "狗狗还没出生哦~");
                                    } else if (mPetBean.breed.raceId == 2) {
                                        ToastUtils.show(getActivity(), "猫猫还没出生哦~");
                                    }

                                } else {
                                    mLastTime = time;
                                    mCurrentYear = year;
                                    mCurrentMonth = month;
                                    mCurrentDay = day;
                                    mTimeView.setText(lastTimeStr);
                                    // Uses whatever mImmuneStage holds now; with stage 0 the
                                    // interval is 0, so the plan is the last date itself, which
                                    // setPlanTime then lifts to TOMORROW.
                                    setPlanTime(mLastTime + getIntervalTime(mImmuneStage));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    choiceDayWindow.show(mTitleBar, mCurrentYear, mCurrentMonth, mCurrentDay);
                }
            });
        }

        mBrandLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mImmuneBrandArray != null) {
                    ChoiceCommentStringWindow brandWindow = new ChoiceCommentStringWindow(getContext(), mImmuneBrandArray);
                    brandWindow.setOnChoiceWeightListener(new ChoiceCommentStringWindow.OnChoiceWeightListener() {
                        @Override
                        public void onChoice(ChoiceCommentStringWindow choicePetWeightWindow, int position, String name) {
                            // Stored one-based so that 0 can mean unselected.
                            mImmuneBrand = position + 1;
                            mBrandView.setText(name);
                        }
                    });
                    // Reopens on the previous choice, or the first entry if none.
                    brandWindow.show(mTitleBar, mImmuneBrand > 0 ? mImmuneBrand - 1 : 0);
                }
            }
        });
        mPlanTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mNoticeDayArray != null) {
                    ChoiceCommentStringWindow brandWindow = new ChoiceCommentStringWindow(getContext(), mNoticeDayArray);
                    brandWindow.setOnChoiceWeightListener(new ChoiceCommentStringWindow.OnChoiceWeightListener() {
                        @Override
                        public void onChoice(ChoiceCommentStringWindow choicePetWeightWindow, int position, String name) {
                            // mNoticeDay is the zero-based position in mNoticeDayArray.
                            // It is sent with the save, separately from the planned next time.
                            mNoticeDay = position;
                            // The chosen text replaces the plan-time row label.
                            mPlanTimeNameView.setText(name);
                        }
                    });
                    brandWindow.show(mTitleBar, mNoticeDay);
                }
            }
        });
    }


    /**
     * Checks run in this order and the first failure shows a toast and stops: last date (immunised
     * only), brand, then stage (immunised only).
     */
    private void petNoticeOpen() {
        if (mIsImmuned && mLastTime == 0) {
            ToastUtils.show(getActivity(), "请选择上次免疫时间");
        } else if (mImmuneBrand == 0) {
            if (mIsImmuned) {
                ToastUtils.show(getActivity(), "请选择上次免疫品牌");
            } else {
                ToastUtils.show(getActivity(), "请选择免疫品牌");
            }
        } else if (mIsImmuned && mImmuneStage == 0) {
            ToastUtils.show(getActivity(), "请选择上次免疫阶段");
        } else {
            // Only one save request runs at a time; a repeated tap cancels the earlier one.
            if (mLastController != null) {
                mLastController.cancelController();
                mLastController = null;
            }
            // In the non-immunised flow mLastTime and mImmuneStage are never set, so both are sent
            // as 0.
            mLastController = NoticeController.getInstance().petNoticeOpen(getLoginAccount(), mPetBean.id, mImmuneNoticeBean.type, mImmuneStage, mImmuneBrand, mLastTime, mNextTime, mNoticeDay, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                    // Dismissing the progress dialog cancels the request.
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
                    super.onNext(controller, result, otherResults);
                    getDialogModule().dismissDialog();
                    // The immunisation bean is updated here with the saved time before the screen
                    // closes.
                    mImmuneNoticeBean.setNextTime(mNextTime);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 200);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    getDialogModule().dismissDialog();
                    // On error the screen stays open so the user can retry.
                    ToastUtils.show(getActivity(), error.getDetail());
                }
            });
        }
    }

    /**
     * Cancelling here keeps a pending save from calling back into a closed screen.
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
        // The notice definition is looked up by race and notice type; its scheme text describes
        // the stages.
        mNoticeBean = NoticeController.getInstance().getNoticeByBreedAndType(mPetBean.breed.raceId, mImmuneNoticeBean.type);
        // The stage rows are filled only when the scheme has exactly four lines, each split at a
        // full-width colon into exactly two parts; "A：B" puts A in the name view and B in the
        // content view. Any other shape leaves that row, or all rows, as laid out.
        String[] schemeArray = mNoticeBean.scheme.split("\n");
        if (schemeArray.length == 4) {
            for (int i = 0; i < schemeArray.length; i++) {
                String[] stageArray = schemeArray[i].split("：");
                if (stageArray.length == 2) {
                    if (i == 0) {
                        mOneStageNameView.setText(stageArray[0]);
                        mOneStageContentView.setText(stageArray[1]);
                    } else if (i == 1) {
                        mTwoStageNameView.setText(stageArray[0]);
                        mTwoStageContentView.setText(stageArray[1]);
                    } else if (i == 2) {
                        mThreeStageNameView.setText(stageArray[0]);
                        mThreeStageContentView.setText(stageArray[1]);
                    } else if (i == 3) {
                        mFourStageNameView.setText(stageArray[0]);
                        mFourStageContentView.setText(stageArray[1]);
                    }
                }
            }
        }
        // The plan date stays hidden until setPlanTime accepts a time.
        mPlanTimeNameView.setText("当天提醒");
        mPlanTimeView.setVisibility(View.GONE);
        if (mIsImmuned) {
            // Stage 0 greys all four icons, so no stage starts selected.
            setStageIcon(0);
            mOneStageStartView.setVisibility(View.GONE);
            mTimeLayout.setVisibility(View.VISIBLE);
            mTimeNameView.setText("上次免疫时间");
            mBrandNameView.setText("上次免疫品牌");
            mStageNameView.setText("上次免疫阶段");

        } else {
            // Without a past immunisation the plan is derived from the birthday at once.
            setPlayTimeUnImmune();
            mOneStageStartView.setVisibility(View.VISIBLE);
            mTimeLayout.setVisibility(View.GONE);
            mBrandNameView.setText("选择免疫品牌");
            mStageNameView.setText("免疫阶段");
        }
    }

    /**
     * Only the icon matching the stage is lit; any value outside 1 to 4 greys all four.
     */
    private void setStageIcon(int immuneStage) {
        mImmuneStage = immuneStage;
        mOneStageIconView.setBackgroundResource(mImmuneStage == 1 ? R.drawable.icon_check_favorite_light : R.drawable.icon_check_favorite_grey);
        mTwoStageIconView.setBackgroundResource(mImmuneStage == 2 ? R.drawable.icon_check_favorite_light : R.drawable.icon_check_favorite_grey);
        mThreeStageIconView.setBackgroundResource(mImmuneStage == 3 ? R.drawable.icon_check_favorite_light : R.drawable.icon_check_favorite_grey);
        mFourStageIconView.setBackgroundResource(mImmuneStage == 4 ? R.drawable.icon_check_favorite_light : R.drawable.icon_check_favorite_grey);
    }

    /**
     * Returns milliseconds from the last immunisation to the due date for the given stage. A
     * non-zero stage is also written to mImmuneStage. Stage 0, or a race other
     * than 1 and 2, gives 0. Example: race 1, stage 2 gives 21 × 86,400,000 =
     * 1,814,400,000 ms.
     */
    private long getIntervalTime(int immuneStage) {
        long intervalTime = 0;
        if (immuneStage != 0) {
            mImmuneStage = immuneStage;
            long intervalDay = 0;
            if (mPetBean.breed.raceId == 1) {
                if (immuneStage == 1) {
                    intervalDay = 45;
                } else if (immuneStage == 2) {
                    intervalDay = 21;
                } else if (immuneStage == 3) {
                    intervalDay = 21;
                } else if (immuneStage == 4) {
                    intervalDay = 365;
                }
            } else if (mPetBean.breed.raceId == 2) {
                if (immuneStage == 1) {
                    intervalDay = 56;
                } else if (immuneStage == 2) {
                    intervalDay = 21;
                } else if (immuneStage == 3) {
                    intervalDay = 21;
                } else if (immuneStage == 4) {
                    intervalDay = 365;
                }
            }
            intervalTime = intervalDay * ONE_DAY_TIME;
            // An unknown race gives an interval of 0.
            if (intervalDay == 0) {
                intervalTime = 0;
            }
        }
        return intervalTime;
    }

    /**
     * The first immunisation falls due 45 days after birth for race 1 and 56 for race 2. Example:
     * a race 2 pet born 20 days ago gets birthday + 56 days, 36 days from now; one born 60 days
     * ago gets TOMORROW. Other races get interval 0 and so TOMORROW unless the birthday lies in
     * the future.
     */
    private void setPlayTimeUnImmune() {
        //当前时间与免疫周期进行判断
        long intervalDay = 0;
        if (mPetBean.breed.raceId == 1) {
            intervalDay = 45;
        } else if (mPetBean.breed.raceId == 2) {
            intervalDay = 56;
        }
        long intervalTime = intervalDay * ONE_DAY_TIME;
        long currentTime = System.currentTimeMillis();
        if (currentTime - mPetBean.birthday < intervalTime) {
            setPlanTime(mPetBean.birthday + intervalTime);
        } else {
            setPlanTime(TOMORROW);
        }
    }

    /**
     * Does nothing in the immunised flow until a last date is picked. Earlier times are raised to
     * TOMORROW. If the bath notice falls from nextTime up to 7 days later, the bath dialog
     * proposes the day after the bath; example: plan on day 10 and bath on day 13 differ by 3
     * days, so day 14 is offered. Otherwise nextTime is stored and shown.
     */
    private void setPlanTime(long nextTime) {
        if (mIsImmuned && mLastTime == 0) {
        } else {
            if (nextTime < TOMORROW) {
                nextTime = TOMORROW;
            }
            if (nextTime != 0) {
                //判断免疫时间与洗澡时间冲突
                if (mBathNoticeBean != null && mBathNoticeBean.getNextTime() > 0 && mBathNoticeBean.getNextTime() - nextTime >= 0 && mBathNoticeBean.getNextTime() - nextTime <= 7 * ONE_DAY_TIME) {
                    showBathDialog(mBathNoticeBean.getNextTime() + ONE_DAY_TIME);
                } else {
                    mNextTime = nextTime;
                    String playTime = TimeUtils.timeFormat3(mNextTime);
                    mPlanTimeView.setText(playTime);
                    mPlanTimeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * mNextTime and the shown date change only when the dialog button is pressed; until then the
     * earlier plan stays.
     */
    private void showBathDialog(final long nextTime) {
        final String playTime = TimeUtils.timeFormat3(nextTime);
        getDialogModule().showOneButtonDialog("免疫时间与洗澡时间冲突，系统自动调整下次免疫时间为：" + playTime, "确定", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mNextTime = nextTime;
                mPlanTimeView.setText(playTime);
                mPlanTimeView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run before initData and setListener, which read these fields.
     */
    private void initView() {
        mTimeLayout = findViewById(R.id.time_layout);
        mTimeNameView = (TextView) findViewById(R.id.time_name);
        mTimeView = (TextView) findViewById(R.id.time);
        mBrandLayout = findViewById(R.id.brand_layout);
        mBrandNameView = (TextView) findViewById(R.id.brand_name);
        mBrandView = (TextView) findViewById(R.id.brand);
        mStageNameView = (TextView) findViewById(R.id.stage_name);
        mOneStageLayout = findViewById(R.id.one_stage_layout);
        mOneStageNameView = (TextView) findViewById(R.id.one_stage_name);
        mOneStageContentView = (TextView) findViewById(R.id.one_stage_content);
        mOneStageStartView = (TextView) findViewById(R.id.one_stage_start);
        mOneStageIconView = (ImageView) findViewById(R.id.one_stage_icon);
        mTwoStageLayout = findViewById(R.id.two_stage_layout);
        mTwoStageNameView = (TextView) findViewById(R.id.two_stage_name);
        mTwoStageContentView = (TextView) findViewById(R.id.two_stage_content);
        mTwoStageIconView = (ImageView) findViewById(R.id.two_stage_icon);
        mThreeStageLayout = findViewById(R.id.three_stage_layout);
        mThreeStageNameView = (TextView) findViewById(R.id.three_stage_name);
        mThreeStageContentView = (TextView) findViewById(R.id.three_stage_content);
        mThreeStageIconView = (ImageView) findViewById(R.id.three_stage_icon);
        mFourStageLayout = findViewById(R.id.four_stage_layout);
        mFourStageNameView = (TextView) findViewById(R.id.four_stage_name);
        mFourStageContentView = (TextView) findViewById(R.id.four_stage_content);
        mFourStageIconView = (ImageView) findViewById(R.id.four_stage_icon);
        mPlanTimeLayout = findViewById(R.id.plan_time_layout);
        mPlanTimeNameView = (TextView) findViewById(R.id.play_time_name);
        mPlanTimeView = (TextView) findViewById(R.id.play_time);
    }

    /**
     * Reads mImmuneNoticeBean, so it runs only after onCreate has checked it is non-null.
     */
    protected void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(mImmuneNoticeBean.getName());
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightView("保存");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                petNoticeOpen();

                // The statistics event is sent on every Save tap, whether or not validation passed
                // and before the request finishes.
                Map<String, Object> statisticsParamsMap = new HashMap<String, Object>();
                statisticsParamsMap.put("type", 1);
                statisticsParamsMap.put("noticeId", mNoticeBean.noticeType);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10126, statisticsParamsMap));
            }
        });
    }


}
