/*
 * Lets the user set their gender by tapping one of two rows, each with a check mark. onPostCreate
 * marks the account's current gender, then resets mGender to 0. Tapping a row sets mGender to 1 or
 * 2, moves the check mark, saves and closes. The title-bar back button and the hardware back key
 * also go through save(). save() sends an update only when mGender is not 0.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

/**
 * 性别编辑
 */
public class EditGenderActivity extends PetstarActivity {

    // 0: unknown, 1: boy, 2: girl
    private int mGender = 0;
    private TitleBar mTitleBar;
    private ImageView mBoyCheckBox;
    private ImageView mGirlCheckBox;

    /**
     * Starts the screen with no extras. The current gender comes from the logged-in account.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditGenderActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gender);
        mBoyCheckBox = (ImageView) findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView) findViewById(R.id.gender_girl_cb);
        initTitleBar();
        // One shared listener serves both rows and tells them apart by view id.
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, mOnClickListener);
        getUIModule().setViewInertOnClickListener(R.id.girl_layout, mOnClickListener);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Account.isBoy() is false for anything other than a boy, so the girl row is checked then.
        // mGender is then set back to 0, so only a row the user taps is saved.
        refreshAccountInfo(getLoginAccount().isBoy());
        mGender = 0;
    }

    /**
     * Tapping the girl row, for example, sets mGender to 2, shows the girl check mark, sends 2
     * through save() and closes the screen.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if (v.getId() == R.id.boy_layout) {
                mGender = 1;
                refreshAccountInfo(true);
                save();
            } else if (v.getId() == R.id.girl_layout) {
                mGender = 2;
                refreshAccountInfo(false);
                save();
            }
        }
    };

    /**
     * Passes a null listener, so this screen gives no feedback when the update fails. The screen
     * closes whether or not anything was sent.
     */
    private void save() {
        if (mGender != 0) {
            UserController.getInstance().updateGender(getLoginAccount(), mGender, null);
        }
        finish();
    }

    /**
     * This title bar has no right-hand save button. Leaving through its back button calls save(),
     * which sends nothing when no row was tapped.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("性别");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });
    }

    /**
     * Keeps mGender in step with whichever check mark is visible, so save() sends what the user
     * sees once a row has been tapped.
     */
    private void refreshAccountInfo(boolean isBoy) {
        if (isBoy) {
            mGender = 1;
            mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            mGirlCheckBox.setBackgroundResource(0);
        } else {
            mGender = 2;
            mBoyCheckBox.setBackgroundResource(0);
            mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes only the first event of a held back key call save(). The event
        // is then still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }
}
