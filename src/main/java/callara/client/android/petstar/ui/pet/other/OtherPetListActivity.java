/*
 * Opens a screen listing another user's pets. launch packs a uid and a nickname into the intent,
 * and onCreate reads them back, ending the screen when the uid is missing or not positive.
 * onPostCreate then places an OtherPetListFragment for that uid into the pets container. The title
 * bar shows a nickname-based or generic title, and its left button closes the screen.
 */
package callara.client.android.petstar.ui.pet.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class OtherPetListActivity extends PetstarActivity {
    private long mUid;
    private String mNickName;

    private TitleBar mTitleBar;

    private OtherPetListFragment mPetListFragment;

    /**
     * A null activity is ignored, so nothing starts.
     */
    public static void launch(Activity activity, long uid, String nickName) {
        if (activity != null) {
            activity.startActivity(
                    new Intent(activity, OtherPetListActivity.class)
                    .putExtra("uid", uid)
                    .putExtra("nickName", nickName)
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", 0);
        mNickName = getIntent().getStringExtra("nickName");
        // getLongExtra returns the default 0 when no uid was passed, so a missing uid ends the
        // screen before any layout is set.
        if (mUid <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_other_pets);
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // After recreation the fragment manager may already hold the fragment in this container,
        // and reusing it avoids adding a second copy on top.
        if (getSupportFragmentManager().findFragmentById(R.id.pets_framelayout) instanceof OtherPetListFragment) {
            mPetListFragment = (OtherPetListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.pets_framelayout);
            return;
        }
        mPetListFragment = OtherPetListFragment.newUserPetsInstance(mUid);
        // commitAllowingStateLoss does not throw when the activity state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pets_framelayout, mPetListFragment)
                .commitAllowingStateLoss();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)this.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // A null or empty nickname gives the generic pet-list title; otherwise the nickname is
        // followed by the possessive suffix.
        mTitleBar.setTitleView(TextUtils.isEmpty(mNickName)
                ? "宠物列表"
                : mNickName + "的宠物们");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
