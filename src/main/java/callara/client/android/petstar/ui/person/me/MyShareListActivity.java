/*
 * Hosts the user's shared-photo grid, a MySpaceShareGridFragment, beneath a title bar. The title
 * bar's right button opens the picker's share action menu. The fragment is attached in
 * onPostCreate, reusing one already in the container, and IShareLoadMore.loadMore calls are
 * forwarded to it.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.uilibrary.title.TitleBar;

public class MyShareListActivity extends PetstarActivity implements IShareLoadMore {

    private TitleBar mTitleBar;

    /**
     * Null until onPostCreate runs, so loadMore before then does nothing.
     */
    private MySpaceShareGridFragment mShareGridFragment;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MyShareListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_me_shares);

        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // instanceof is false for null too, so a new fragment is added both when the container is
        // empty and when it holds a different fragment type. A fragment restored after recreation
        // is reused.
        if (getSupportFragmentManager().findFragmentById(R.id.shares_framelayout) instanceof MySpaceShareGridFragment) {
            mShareGridFragment = (MySpaceShareGridFragment) getSupportFragmentManager().findFragmentById(R.id.shares_framelayout);
        } else {
            mShareGridFragment = MySpaceShareGridFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.shares_framelayout, mShareGridFragment).commitAllowingStateLoss();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的相册");
        mTitleBar.setRightView(R.drawable.icon_photo);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The share menu opens only when InterceptUtils.interceptAvatar() returns false.
                if (!InterceptUtils.interceptAvatar()) {
                    getPickerModule().showShareActionMenu();
                }
            }
        });
    }

    @Override
    public void loadMore(int currentCount) {
        if (mShareGridFragment != null) {
            mShareGridFragment.loadMore(currentCount);
        }
    }
}
