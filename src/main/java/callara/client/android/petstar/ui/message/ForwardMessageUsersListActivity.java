/*
 * Shows a list of fans, followed users or friends, chosen by the type extra, from which a user is
 * picked as the target of a forwarded message. onCreate reads the extras and sets up the layout
 * and title. onPostCreate then puts the matching ForwardMessageUsersListFragment, built with the
 * message id and preview, into the user_list container.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class ForwardMessageUsersListActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    /**
     * Values of the type extra; each one selects a fragment factory in initData and a title in
     * initTitleBar.
     */
    public static final int TYPE_ATTENTION = 0;
    public static final int TYPE_FANS = 1;
    public static final int TYPE_FRIENDS = 2;

    public static void launchForResult(Activity activity, int requestCode,
            int type, long messageModelId, String messagePreview) {
        if(activity != null) {
            activity.startActivityForResult(new Intent(activity, ForwardMessageUsersListActivity.class)
                    .putExtra("type", type)
                    .putExtra("messageModelId", messageModelId)
                    .putExtra("messagePreview", messagePreview), 
                    requestCode);
        }
    }

    private int mType;
    private long mMessageModelId;
    private String mMessagePreview;
    private ForwardMessageUsersListFragment mForwardMessageUsersListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type means fans, and a negative type closes the screen without setting a
        // layout.
        mType = getIntent().getIntExtra("type", 1);
        mMessageModelId = getIntent().getLongExtra("messageModelId", -1);
        mMessagePreview = getIntent().getStringExtra("messagePreview");
        if (mType < 0) {
            finish();
        } else {
            setContentView(R.layout.activity_users_simple_list);
            initTitleBar();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The fragment is added here, after onCreate has read the extras.
        initData();
    }

    private void initData() {
        if (mType == TYPE_FANS) {
            mForwardMessageUsersListFragment = ForwardMessageUsersListFragment.newFansUsersInstance(mMessageModelId, mMessagePreview);
        } else if (mType == TYPE_ATTENTION) {
            mForwardMessageUsersListFragment = ForwardMessageUsersListFragment.newAttentionUsersInstance(mMessageModelId, mMessagePreview);
        } else if (mType == TYPE_FRIENDS) {
            mForwardMessageUsersListFragment = ForwardMessageUsersListFragment.newFriendUsersInstance(mMessageModelId, mMessagePreview);
        }
        // replace swaps in the fragment, and commitAllowingStateLoss lets the commit go through
        // even after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.user_list, mForwardMessageUsersListFragment).commitAllowingStateLoss();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        if (mType == TYPE_FANS) {
            mTitleBar.setTitleView("粉丝");
        } else if (mType == TYPE_ATTENTION) {
            mTitleBar.setTitleView("关注");
        } else {
            mTitleBar.setTitleView("好友");
        }
        mTitleBar.setRightViewIsGone();
    }
}
