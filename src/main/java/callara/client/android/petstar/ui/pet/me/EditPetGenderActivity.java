/*
 * Lets the user set a pet's gender and, when its breed allows it, its sterilization status, then
 * sends both to the server. The pet is passed in as the serializable "pet" extra. onCreate reads
 * it back, wires the four row taps, and decides whether the sterilization row is shown.
 * onPostCreate then paints the checkmarks from the bean. Each tap writes straight into mPetBean
 * and repaints. Nothing reaches PetController until the title bar's right button calls save; the
 * back button closes without saving.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class EditPetGenderActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private ImageView mBoyCheckBox;
    private ImageView mGirlCheckBox;
    private ImageView mSterilizationCheckBox;
    private ImageView mUnSterilizationCheckBox;
    private View mSterilizationLayout;
    private View mSterilizationText;
    private PetBean mPetBean;

    /**
     * A null activity makes this a no-op. PetBean must survive the extra round trip, because
     * onCreate reads it back with getSerializableExtra.
     */
    public static void launch(Activity activity, PetBean petBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetGenderActivity.class)
                    .putExtra("pet", petBean));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet_gender);

        // Without a pet there is nothing to edit. Returning before any view lookup or listener
        // setup ensures no handler can run against a null bean.
        mPetBean = (PetBean) getIntent().getSerializableExtra("pet");
        if (mPetBean == null) {
            finish();
            return;
        }

        mBoyCheckBox = (ImageView) findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView) findViewById(R.id.gender_girl_cb);
        mSterilizationCheckBox = (ImageView) findViewById(R.id.sterilization_cb);
        mUnSterilizationCheckBox = (ImageView) findViewById(R.id.un_sterilization_cb);
        mSterilizationLayout = findViewById(R.id.sterilization);
        mSterilizationText = findViewById(R.id.sterilization_title);

        // refreshPetInfo(true) both stores gender 1 in the bean and moves the highlight to the boy
        // checkmark; the girl row below does the same with gender 2.
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                refreshPetInfo(true);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.girl_layout, new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                refreshPetInfo(false);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.sterilization_layout, new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                // 2 is written for the sterilized row and 1 for the unsterilized row.
                // refreshPetSterilizationInfo then picks the checkmark through the bean's
                // predicate methods, not from these numbers directly.
                mPetBean.sterilization = 2;
                refreshPetSterilizationInfo();
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.un_sterilization_layout, new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                mPetBean.sterilization = 1;
                refreshPetSterilizationInfo();
            }
        });

        // When there is no breed, or the breed has no sterilization option, the row and its
        // title are hidden, but the stored value is still sent on save.
        mSterilizationLayout.setVisibility(mPetBean.breed != null && mPetBean.breed.hasSterilization() ? View.VISIBLE : View.GONE);
        mSterilizationText.setVisibility(mPetBean.breed != null && mPetBean.breed.hasSterilization() ? View.VISIBLE : View.GONE);

        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // This initial paint also rewrites the gender. Any bean for which isBoy() is false leaves
        // here with gender 2, even if it arrived with some other value.
        refreshPetInfo(mPetBean.isBoy());
        refreshPetSterilizationInfo();
    }

    /**
     * A background resource of 0 clears the highlight, so exactly one of the two gender checkmarks
     * is lit after each call.
     */
    private void refreshPetInfo(boolean isBoy) {
        if (isBoy) {
            mPetBean.gender = 1;
            mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            mGirlCheckBox.setBackgroundResource(0);
        } else {
            mPetBean.gender = 2;
            mBoyCheckBox.setBackgroundResource(0);
            mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    /**
     * There are three outcomes. "No sterilization set" clears both marks, sterilized lights the
     * left mark, and any other state lights the right mark.
     */
    private void refreshPetSterilizationInfo() {
        if (mPetBean.isNoSterilization()) {
            mSterilizationCheckBox.setBackgroundResource(0);
            mUnSterilizationCheckBox.setBackgroundResource(0);
        } else if (mPetBean.isSterilization()) {
            mSterilizationCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            mUnSterilizationCheckBox.setBackgroundResource(0);
        } else {
            mSterilizationCheckBox.setBackgroundResource(0);
            mUnSterilizationCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    private void save() {
        // No listener is passed, so this screen does not react to success or failure. It closes as
        // soon as the call returns.
        PetController.getInstance().updatePetGender(getLoginAccount(), mPetBean.id, mPetBean.gender, mPetBean.sterilization, null);
        finish();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("\u5ba0\u7269\u6027\u522b");
        mTitleBar.setRightView("\u4fdd\u5b58");
        // The left button closes without saving, so any taps made here are dropped.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                save();
            }
        });
    }
}
