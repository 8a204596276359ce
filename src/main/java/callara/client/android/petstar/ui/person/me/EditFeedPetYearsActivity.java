/*
 * Shows how many years the user has kept pets, worked out from the account birthday, and lets the
 * user pick a new date in a ChoiceDayWindow. onCreate binds the views and title bar, then copies
 * the birthday into mAgeTime and its year, month and day fields. onPostCreate turns mAgeTime into
 * the age label. Each date picked in the window rewrites those fields and refreshes the label at
 * once. The title bar's save and back buttons both close the screen.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 养宠年限编辑
 */
public class EditFeedPetYearsActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LinearLayout mAgeLayoutView;
    private TextView mAgeView;
    private boolean mClickedAgeCheckBox;
    private int mOpenAge;
    /**
     * Birthday as epoch milliseconds. It is first read from the account and later replaced by each
     * picked date that parses.
     */
    private long mAgeTime;
    /**
     * mCurrentYear, mCurrentMonth and mCurrentDay hold the date last shown in the picker, so
     * reopening the picker starts there.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    private boolean mIsChoiceAge;
    private String mBirthdayStr;

    /**
     * Starts the screen with no extras, since all data comes from the logged-in account. A null
     * activity is ignored.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditFeedPetYearsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_pet_years);
        mAgeLayoutView = (LinearLayout) findViewById(R.id.age_layout);
        mAgeView = (TextView) findViewById(R.id.age);
        initTitleBar();
        setListener();
        // The account is read after the listeners are attached, but the picker can only open on a
        // later tap, so the date fields are filled before they are used.
        Account account = getLoginAccount();
        mOpenAge = account.getOpenAge();
        mAgeTime = account.getBirthday();
        mCurrentYear = TimeUtils.getYear(mAgeTime);
        mCurrentMonth = TimeUtils.getMonth(mAgeTime);
        mCurrentDay = TimeUtils.getDay(mAgeTime);
        // Built without zero padding, so a month of 3 gives "2015-3-7" rather than "2015-03-07".
        mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
    }

    private void setListener() {
        mAgeLayoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(getActivity(), "不能选择未来时间");
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
                        mIsChoiceAge = true;
                        mCurrentYear = year;
                        mCurrentMonth = month;
                        mCurrentDay = day;
                        try {
                            mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
                            // SimpleDateFormat parsing accepts unpadded numbers, so "2015-3-7"
                            // parses to midnight of that day in the default time zone, and
                            // getTime() gives its milliseconds.
                            mAgeTime = new SimpleDateFormat("yyyy-MM-dd").parse(mBirthdayStr).getTime();
                            refreshAccountInfo();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // mTitleBar is passed as the anchor view and the last chosen date as the starting
                // date. initTitleBar runs before setListener, so it is set before any click.
                choiceDayWindow.show(mTitleBar, mCurrentYear, mCurrentMonth, mCurrentDay);
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Runs after onCreate has loaded mAgeTime, so the label first shows the account's stored
        // birthday.
        refreshAccountInfo();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("养宠年限");
        mTitleBar.setRightView("保存");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void save() {
        finish();
    }

    /**
     * Turns mAgeTime into the label text through TimeUtils.getUserAge, which is called on every
     * refresh.
     */
    private void refreshAccountInfo() {
        int age = TimeUtils.getUserAge(mAgeTime);
        // Zero or a negative age clears the label instead of showing "0岁". An age of 3 shows as
        // "3岁".
        if (age <= 0) {
            mAgeView.setText("");
        } else {
            mAgeView.setText(age + "岁");
        }
    }
}
