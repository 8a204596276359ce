/*
 * Sets up a deworming reminder for one pet. It reads the pet and notice from intent extras, shows
 * the scheme text and suggests a next date. When mIsWorms is true the user must first pick the
 * last date, which feeds setNextTimeIsWorms (type 2) or setNextTimeIsWormsOutside (type 3);
 * otherwise the suggestion comes from the pet's age alone. Picking a next date by hand only raises
 * warning dialogs and never blocks the choice. Saving sends the last time, next time and reminder
 * offset through NoticeController, and only one request is kept in mLastController.
 */
package callara.client.android.petstar.ui.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
 * 设置驱虫提醒
 */

public class NoticeWormsActivity extends PetstarActivity {

	private PetBean mPetBean;
	private PetNoticeBean mPetNoticeBean;
	private boolean mIsWorms;
	/**
	 * Loaded in initData from the pet's raceId and the notice type; supplies the scheme text and
	 * the noticeType sent with the save statistics event.
	 */
	private NoticeBean mNoticeBean;

	private int mNextTimeYear;
	private int mNextTimeMonth;
	private int mNextTimeDay;
	/**
	 * Epoch millis of the suggested or chosen next date; it is sent on save and copied into
	 * mPetNoticeBean when the save succeeds.
	 */
	private long mNextTime;

	private int mLastTimeYear;
	private int mLastTimeMonth;
	private int mLastTimeDay;
	/**
	 * Stays 0 until a valid last date is picked; 0 means "unknown", so the interval warnings are
	 * skipped and saving is refused when mIsWorms is set.
	 */
	private long mLastTime;

	private long ONE_DAY_TIME = 86400000L;
	/**
	 * Evaluated once, when the activity object is built, so it is exactly 24 hours after that
	 * moment and does not move while the screen stays open.
	 */
	private long TOMORROW = System.currentTimeMillis() + ONE_DAY_TIME;

	private View mLastTimeLayout;
	private TextView mLastTimeView;
	private View mNextTimeLayout;
	private TextView mNextTimeView;
	private TextView mSolutionView;
	private TitleBar mTitleBar;
	private View mPlanTimeLayout;
	private TextView mPlanTimeNameView;

	/**
	 * Index into mNoticeDayArray that is sent on save; it starts at 0.
	 */
	private int mNoticeDay;
	private String[] mNoticeDayArray;

	/**
	 * The single in-flight save request; it is cancelled and cleared before a new save, when the
	 * progress dialog is dismissed, and in finish.
	 */
	private Controller mLastController;

	public static void launch(Activity activity, PetBean pet, PetNoticeBean petNotices, boolean isWorms) {
		if (activity != null) {
			activity.startActivity(new Intent(activity, NoticeWormsActivity.class).putExtra("PetBean", pet).putExtra("PetNoticeBean", petNotices).putExtra("mIsWorms", isWorms));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_worms);
		Intent intent = getIntent();
		mIsWorms = intent.getBooleanExtra("mIsWorms", false);
		mPetNoticeBean = (PetNoticeBean) intent.getSerializableExtra("PetNoticeBean");
		mPetBean = (PetBean) intent.getSerializableExtra("PetBean");
		// Both beans are dereferenced throughout, so the screen closes at once if either extra is
		// missing.
		if (mPetBean == null || mPetNoticeBean == null) {
			finish();
		} else {
			// The order matters: the title bar reads mPetNoticeBean, and initView must bind the
			// views before initData writes to them.
			initTitleBar();
			initView();
			mNoticeDayArray = NoticeController.getInstance().getNoticeDayArray(3);
			initData();
			setListener();
		}

	}

	private void setListener() {
		// These seed where the date pickers open: today for the last date and tomorrow for the
		// next date. They are overwritten after each accepted pick, so a picker reopens on the
		// previous choice.
		mLastTimeYear = TimeUtils.getYear(System.currentTimeMillis());
		mLastTimeMonth = TimeUtils.getMonth(System.currentTimeMillis());
		mLastTimeDay = TimeUtils.getDay(System.currentTimeMillis());
		mLastTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClickNotFast(View v) {
				ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(getActivity(), "不能选择未来时间");
				choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {

					@Override
					public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
						try {
							String timeStr = year + "-" + month + "-" + day;
							long time = new SimpleDateFormat("yyyy-MM-dd").parse(timeStr).getTime();
							// Dates before the birthday are rejected without being stored. A toast
							// is shown only for raceId 1 or 2; other races are rejected silently.
							if (time < mPetBean.birthday) {
								if (mPetBean.breed.raceId == 1) {
									ToastUtils.show(getActivity(), "狗狗还没出生哦~");
								} else if (mPetBean.breed.raceId == 2) {
									ToastUtils.show(getActivity(), "猫猫还没出生哦~");
								}
							} else {
								mLastTimeView.setText(timeStr);
								mLastTime = time;
								mLastTimeYear = year;
								mLastTimeMonth = month;
								mLastTimeDay = day;
								// Recomputes the recommended next date from the new last date;
								// types other than 2 or 3 leave the next date unchanged.
								if (mPetNoticeBean.type == 2) {
									setNextTimeIsWorms(mLastTime);
								} else if (mPetNoticeBean.type == 3) {
									setNextTimeIsWormsOutside(mLastTime);

								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
				choiceDayWindow.show(mTitleBar, mLastTimeYear, mLastTimeMonth, mLastTimeDay);
			}
		});
		mNextTimeYear = TimeUtils.getYear(TOMORROW);
		mNextTimeMonth = TimeUtils.getMonth(TOMORROW);
		mNextTimeDay = TimeUtils.getDay(TOMORROW);
		mNextTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClickNotFast(View v) {
				ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(getActivity());
				// The minimum is always TOMORROW.
				choiceDayWindow.setMinDate(TimeUtils.getYear(TOMORROW), TimeUtils.getMonth(TOMORROW), TimeUtils.getDay(TOMORROW), "下次驱虫时间，都不能早于今天");
				choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {

					@Override
					public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
						try {
							String lastTimeStr = year + "-" + month + "-" + day;
							long time = new SimpleDateFormat("yyyy-MM-dd").parse(lastTimeStr).getTime();
							// These checks only show warnings; the chosen date is stored below
							// whatever they decide.
							if (mPetNoticeBean.type == 2) {
								isShowDialogWorms(time);
							} else if (mPetNoticeBean.type == 3) {
								isShowDialogWormsOutside(time);
							}
							mNextTime = time;
							mNextTimeYear = year;
							mNextTimeMonth = month;
							mNextTimeDay = day;
							mNextTimeView.setText(lastTimeStr);
							mNextTimeView.setVisibility(View.VISIBLE);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
				choiceDayWindow.show(mTitleBar, mNextTimeYear, mNextTimeMonth, mNextTimeDay);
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
							mNoticeDay = position;
							mPlanTimeNameView.setText(name);
						}
					});
					brandWindow.show(mTitleBar, mNoticeDay);
				}
			}
		});
	}

	/**
	 * The age check uses today's age, not the age on the chosen date. A pet younger than 30 days
	 * always gets a warning. Otherwise the minimum gap is 30 days before 180 days of age and 90
	 * days after. Example: a 200-day-old pet with its last dose 60 days before the chosen date is
	 * warned, because 60 < 90.
	 */
	private void isShowDialogWorms(long choiceTime) {
		long currentTime = System.currentTimeMillis();
		long petAge = currentTime - mPetBean.birthday;
		if (petAge < ONE_DAY_TIME * 30) {
			String title = "";
			if (mPetBean.breed.raceId == 1) {
				title = "您的狗狗未满一个月，请咨询医生确定驱虫时间。";
			} else if (mPetBean.breed.raceId == 2) {
				title = "您的猫猫未满一个月，请咨询医生确定驱虫时间。";
			}
			getDialogModule().showOneButtonDialog(title, "知道了", null);
		} else {
			if (mLastTime != 0) {
				if (petAge >= ONE_DAY_TIME * 30 && petAge < ONE_DAY_TIME * 180) {
					if (choiceTime - mLastTime < 30 * ONE_DAY_TIME) {
						getDialogModule().showOneButtonDialog("距上次驱虫时间未满1个月，请咨询医生确定驱虫时间。", "知道了", null);
					}
				} else if (petAge >= ONE_DAY_TIME * 180) {
					if (choiceTime - mLastTime < 90 * ONE_DAY_TIME) {
						getDialogModule().showOneButtonDialog("距上次驱虫时间未满3个月，请咨询医生确定驱虫时间。", "知道了", null);
					}
				}
			}
		}
	}

	/**
	 * The same idea with a single rule: under 42 days of age always warns, and older pets are
	 * warned when the chosen date is less than 30 days after mLastTime.
	 */
	private void isShowDialogWormsOutside(long choiceTime) {
		long currentTime = System.currentTimeMillis();
		long petAge = currentTime - mPetBean.birthday;
		if (petAge < ONE_DAY_TIME * 42) {
			String title = "";
			if (mPetBean.breed.raceId == 1) {
				title = "您的狗狗还未满42天，请咨询医生确定驱虫时间";
			} else if (mPetBean.breed.raceId == 2) {
				title = "您的猫猫还未满42天，请咨询医生确定驱虫时间";
			}
			getDialogModule().showOneButtonDialog(title, "知道了", null);
		} else {
			if (mLastTime != 0) {
				if (choiceTime - mLastTime < 30 * ONE_DAY_TIME) {
					getDialogModule().showOneButtonDialog("距上次驱虫时间未满1个月，请咨询医生确定驱虫时间", "知道了", null);
				}
			}
		}
	}

	private void setNextTimeIsWormsOutside(long lastTime) {
		long time = System.currentTimeMillis();
		// For a pet younger than 42 days, a last dose more than 30 days ago gives birthday plus 42
		// days. Example: a 20-day-old pet treated 35 days ago gets a date 22 days from now.
		if (time - mPetBean.birthday < ONE_DAY_TIME * 42) {
			if (time - lastTime > ONE_DAY_TIME * 30) {
				setNextTime(mPetBean.birthday + ONE_DAY_TIME * 42);
			} else {
				// 30 and 42 days computed in int arithmetic; both sides still differ by 12 days
				if (lastTime - 1702967296L < mPetBean.birthday - 666167296L) {
					setNextTime(mPetBean.birthday + ONE_DAY_TIME * 42);
				} else {
					setNextTime(lastTime + ONE_DAY_TIME * 30);
				}
			}
		} else {
			// Older pets follow a plain 30-day cycle: if the cycle is overdue, the next date is
			// tomorrow; otherwise it is the last date plus 30 days.
			if (time - lastTime > ONE_DAY_TIME * 30) {
				setNextTime(TOMORROW);
			} else {
				setNextTime(lastTime + ONE_DAY_TIME * 30);
			}
		}
	}

	/**
	 * Before 180 days of age the cycle is 30 days, then 90. Example: a 200-day-old pet last
	 * treated 60 days ago gets the last date plus 90, which is 30 days ahead; if it was treated
	 * 100 days ago, it gets TOMORROW.
	 */
	private void setNextTimeIsWorms(long lastTime) {
		long time = System.currentTimeMillis();
		if (time - mPetBean.birthday < ONE_DAY_TIME * 180) {
			if (time - lastTime > ONE_DAY_TIME * 30) {
				setNextTime(TOMORROW);
			} else {
				setNextTime(lastTime + ONE_DAY_TIME * 30);
			}
		} else {
			if (time - lastTime > ONE_DAY_TIME * 90) {
				setNextTime(TOMORROW);
			} else {
				setNextTime(lastTime + ONE_DAY_TIME * 90);
			}
		}
	}

	private void setNextTime(long time) {
		// A 0 time is ignored, and anything earlier is raised to TOMORROW, so a suggestion is
		// never in the past. The picker fields are not updated here, so the manual picker does not
		// open on this suggestion.
		if (time != 0) {
			if (time < (TOMORROW)) {
				time = TOMORROW;
			}
			mNextTime = time;
			String playTime = TimeUtils.timeFormat3(time);
			mNextTimeView.setText(playTime + "(推荐)");
			mNextTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void petNoticeOpen() {
		// Saving needs a last date only when mIsWorms is set; otherwise mLastTime is sent as 0.
		if (mIsWorms && mLastTime == 0) {
			ToastUtils.show(getActivity(), "请选择上次驱虫时间。");
		} else {
			if (mLastController != null) {
				mLastController.cancelController();
				mLastController = null;
			}
			mLastController = NoticeController.getInstance().petNoticeOpen(getLoginAccount(), mPetBean.id, mPetNoticeBean.type, 0, 0, mLastTime, mNextTime, mNoticeDay, new Listener<Boolean>() {
				@Override
				public void onStart(Controller controller) {
					super.onStart(controller);
					// Dismissing the progress dialog, including by the user, cancels the request,
					// so its callbacks should not run afterwards.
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
				public void onNext(Controller controller, Boolean result, Object... others) {
					super.onNext(controller, result, others);
					getDialogModule().dismissDialog();
					// The bean passed in is updated only after the server accepts the save. The
					// screen then closes through the activity's delayed runOnUiThread overload.
					mPetNoticeBean.setNextTime(mNextTime);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 200);
				}

				@Override
				public void onError(Controller controller, ClientException clientException) {
					super.onError(controller, clientException);
					getDialogModule().dismissDialog();
					ToastUtils.show(getActivity(), clientException.getDetail());
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Cancels any request still running so that its callbacks do not touch a finished
		// activity.
		if (mLastController != null) {
			mLastController.cancelController();
			mLastController = null;
		}

	}

	private void initData() {
		mNoticeBean = NoticeController.getInstance().getNoticeByBreedAndType(mPetBean.breed.raceId, mPetNoticeBean.type);
		// This assumes the controller always returns a notice for this race and type; a null
		// result would throw here.
		mSolutionView.setText(mNoticeBean.scheme);
		mPlanTimeNameView.setText("当天提醒");
		if (mIsWorms) {
			mNextTimeView.setVisibility(View.GONE);
			mLastTimeLayout.setVisibility(View.VISIBLE);
		} else {
			mLastTimeLayout.setVisibility(View.GONE);
			long time = System.currentTimeMillis();
			long minTime = 0;
			// For mIsWorms false, the suggestion depends only on age. Type 2 needs 30 days and
			// type 3 needs 42; other types use 0 and so get TOMORROW. Example: a 10-day-old pet
			// with type 3 gets birthday plus 42, which is 32 days from now.
			if (mPetNoticeBean.type == 2) {
				minTime = 30 * ONE_DAY_TIME;
			} else if (mPetNoticeBean.type == 3) {
				minTime = 42 * ONE_DAY_TIME;
			}
			if (time - mPetBean.birthday >= minTime) {
				setNextTime(TOMORROW);
			} else {
				setNextTime(mPetBean.birthday + minTime);
			}
		}
	}

	private void initView() {
		mLastTimeLayout = findViewById(R.id.time_layout);
		mLastTimeView = (TextView) findViewById(R.id.time);
		mNextTimeLayout = findViewById(R.id.next_time_layout);
		mNextTimeView = (TextView) findViewById(R.id.next_time);
		mSolutionView = (TextView) findViewById(R.id.solution);
		mPlanTimeLayout = findViewById(R.id.plan_time_layout);
		mPlanTimeNameView = (TextView) findViewById(R.id.play_time_name);

	}

	protected void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setTitleView(mPetNoticeBean.getName());
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				finish();
			}
		});
		mTitleBar.setRightView("保存");
		// The statistics event is sent on every tap, even when petNoticeOpen refuses to save
		// because no last date has been chosen.
		mTitleBar.setRightViewOnClickListener(new OnClickListener() {

			@Override
			public void onClickNotFast(View v) {
				petNoticeOpen();
				Map<String, Object> paramsMap = new HashMap<>();
				paramsMap.put("type", 1);
				paramsMap.put("noticeId", mNoticeBean.noticeType);
				StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10126, paramsMap));
			}
		});
	}

}
