/*
 * Lets the signed-in user edit their birthday and whether their age is shown, then sends both to
 * the server. onCreate seeds the working date and visibility fields from the login account. The
 * date picker and the visibility switch write into those shared fields and call refreshAccountInfo
 * to redraw the switch and age label. Save in the title bar reads the same fields, sends an age
 * update only when the date or switch was touched, and follows a successful update with a
 * horoscope update.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EditAgeActivity extends PetstarActivity {

    /**
     * Does nothing when given null; the screen needs no extras because it reads everything from
     * the login account.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity,
                    EditAgeActivity.class));
        }
    }

    private TitleBar mTitleBar;
    private LinearLayout mAgeLayoutView;
    private SwitchButton mAgeCheckBox;
    private TextView mAgeView;

    // 1 shows the age publicly, 2 hides it
    private int mOpenAge;
    /**
     * Birthday in epoch milliseconds as stored on the account, zero meaning none is set; it drives
     * the age label.
     */
    private long mAgeTime;
    /**
     * Set once the switch fires and never cleared; together with mIsChoiceAge it decides whether
     * save sends a request.
     */
    private boolean mClickedAgeCheckBox;
    /**
     * Year, month and day of the working date; they seed the picker and build mBirthdayStr.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    /**
     * True once a date was picked on this screen; it lets save proceed when the account has no
     * birthday yet.
     */
    private boolean mIsChoiceAge;
    /**
     * Date text sent by save, with no zero padding, e.g. year 1990, month 3, day 5 gives
     * "1990-3-5".
     */
    private String mBirthdayStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_age);

        mAgeLayoutView = (LinearLayout) findViewById(R.id.age_layout);
        mAgeCheckBox = (SwitchButton) findViewById(R.id.age_checkbox);
        mAgeView = (TextView) findViewById(R.id.age);

        initTitleBar();
        setListener();

        Account account = getLoginAccount();
        mOpenAge = account.getOpenAge();
        mAgeTime = account.getBirthday();

        // With no stored birthday the working date falls back to today, so the picker opens on the
        // current day.
        if (mAgeTime == 0) {
            mCurrentYear = TimeUtils.getYear(System.currentTimeMillis());
            mCurrentMonth = TimeUtils.getMonth(System.currentTimeMillis());
            mCurrentDay = TimeUtils.getDay(System.currentTimeMillis());
        } else {
            mCurrentYear = TimeUtils.getYear(mAgeTime);
            mCurrentMonth = TimeUtils.getMonth(mAgeTime);
            mCurrentDay = TimeUtils.getDay(mAgeTime);
        }

        // Built here so a save after only toggling the switch still sends the existing birthday.
        mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
    }

    private void setListener() {
        mAgeLayoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(getActivity(), "不能选择未来时间");
                choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int monthOfYear, int dayOfMonth) {
                        mIsChoiceAge = true;
                        mCurrentYear = year;
                        mCurrentMonth = monthOfYear;
                        mCurrentDay = dayOfMonth;
                        try {
                            mBirthdayStr = mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay;
                            // The parse accepts unpadded parts, so "1990-3-5" gives midnight local
                            // time on that day.
                            mAgeTime = new SimpleDateFormat("yyyy-MM-dd").parse(mBirthdayStr).getTime();
                            // Only the display changes here; nothing reaches the server until
                            // save.
                            refreshAccountInfo();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                choiceDayWindow.show(findViewById(R.id.root_layout), mCurrentYear, mCurrentMonth, mCurrentDay);
            }
        });

        mAgeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle, even one back to the starting state, counts as a change to send.
                mClickedAgeCheckBox = true;
                if (isChecked) {
                    mOpenAge = 1;
                } else {
                    mOpenAge = 2;
                }
                refreshAccountInfo();
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Runs after setup so the switch and label show the values loaded in onCreate.
        refreshAccountInfo();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("年龄");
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
        // A user with no stored birthday must pick one first; the toast leaves the screen open.
        if (getLoginAccount().getBirthday() == 0 && !mIsChoiceAge) {
            ToastUtils.show(getActivity(), "请设置年龄");
        } else {
            // If neither the date nor the switch was touched, the screen closes without a request.
            if (mIsChoiceAge || mClickedAgeCheckBox) {
                UserController.getInstance().updateAge(getLoginAccount(), mBirthdayStr, mOpenAge, new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean result, Object... otherResults) {
                        super.onNext(controller, result, otherResults);
                        // The horoscope comes from month and day alone and is skipped when either
                        // is zero or below; its result is not watched.
                        if (mCurrentMonth > 0 && mCurrentDay > 0) {
                            UserController.getInstance().updateHoroscope(getLoginAccount(), TimeUtils.getHoroscope(mCurrentMonth, mCurrentDay), null);
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        ToastUtils.show(getActivity(), error.toString());
                    }
                });
            }
            // Runs as soon as the request is issued, not when it completes, so an error toast can
            // appear after the screen has closed.
            finish();
        }
    }

    private void refreshAccountInfo() {
        // Any value other than 2 shows the switch as on.
        if (mOpenAge == 2) {
            mAgeCheckBox.setChecked(false);
        } else {
            mAgeCheckBox.setChecked(true);
        }

        int age = TimeUtils.getUserAge(mAgeTime);
        // An age of zero or below leaves the label blank rather than showing a count.
        if (age <= 0) {
            mAgeView.setText("");
        } else {
            mAgeView.setText("" + age + "岁");
        }
    }
}
