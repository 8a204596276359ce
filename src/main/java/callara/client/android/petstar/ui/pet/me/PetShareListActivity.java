/*
 * Shows the photo and video grid for one pet inside a title-barred screen. The pet id comes from
 * the "petId" extra; a missing extra yields -1, and any id that is not positive finishes the
 * activity before a layout is set. The grid fragment is added in onPostCreate only if the fragment
 * manager does not already hold one in its container. When "isMe" is true, the title bar gets a
 * right button that opens the picker's share menu, unless InterceptUtils.interceptAvatar() returns
 * true.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class PetShareListActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private long mPetId;
    private boolean isMe;
    private PetSpaceShareGridFragment mShareGridFragment;

    public static void launch(Activity activity, long petId, boolean isMe) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetShareListActivity.class)
                    .putExtra("petId", petId).putExtra("isMe", isMe));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPetId = getIntent().getLongExtra("petId", -1);
        isMe = getIntent().getBooleanExtra("isMe", false);
        // Both the missing-id default of -1 and an explicit 0 land here, so only positive ids
        // reach the layout and title setup.
        if (mPetId <= 0) {
            finish();
        } else {
            setContentView(R.layout.activity_my_pet_shares);
            initTitleBar();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Looking the fragment up by its container first avoids adding a second grid when the
        // fragment manager has restored one, for example after recreation.
        mShareGridFragment = (PetSpaceShareGridFragment) getSupportFragmentManager().findFragmentById(R.id.shares_framelayout);
        if (mShareGridFragment == null) {
            mShareGridFragment = PetSpaceShareGridFragment.newPetSharesInstance(mPetId);
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved. The cost is that the addition can be missing if that saved state is
            // later restored.
            getSupportFragmentManager().beginTransaction().add(R.id.shares_framelayout, mShareGridFragment).commitAllowingStateLoss();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("\u7167\u7247\u4e0e\u89c6\u9891");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });

        // Only the owner's view gets the right title button. For other viewers the title bar has
        // just a back action.
        if (isMe) {
            mTitleBar.setRightView(R.drawable.icon_photo);
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    // A true result from interceptAvatar stops the menu from opening. Any handling
                    // in that case happens inside InterceptUtils.
                    if (!InterceptUtils.interceptAvatar()) {
                        getPickerModule().showShareActionMenu();
                    }
                }
            });
        }
    }
}
