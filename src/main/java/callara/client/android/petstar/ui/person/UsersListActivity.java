/*
 * Hosts a user-list fragment for one uid, picking the fans, followed, friends or common-followed
 * variant from the type extra and titling the screen to match. A uid of 0 or less, or a missing
 * uid, closes the screen at once. The title bar is set up in onCreate, and the fragment is created
 * and attached in onPostCreate.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class UsersListActivity extends PetstarActivity {
    /**
     * Type codes passed to launch and read back in onCreate to choose both the fragment and the
     * title.
     */
    public static final int TYPE_ATTENTION = 0;
    public static final int TYPE_FANS = 1;
    public static final int TYPE_FRIENDS = 2;
    public static final int TYPE_COMMON_ATTENTION = 3;
    private TitleBar mTitleBar;
    private UsersListFragment mUsersListFragment;

    private long mUid;
    private int mType;

    public static void launch(Activity activity, long uid, int type) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UsersListActivity.class).putExtra("uid", uid).putExtra("type", type));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", -1);
        if (mUid <= 0) {
            finish();
            return;
        }

        // A missing type falls back to the fans list.
        mType = getIntent().getIntExtra("type", TYPE_FANS);

        setContentView(R.layout.activity_users_list);

        initTitleBar();
    }

    protected void onPostCreate() {
        super.onPostCreate();

        initData();
    }

    private void initData() {
        if (mType == TYPE_FANS) {
            mUsersListFragment = UsersListFragment.newFansUsersInstance(mUid);
        } else if (mType == TYPE_ATTENTION) {
            mUsersListFragment = UsersListFragment.newAttentionUsersInstance(mUid);
        } else if (mType == TYPE_FRIENDS) {
            mUsersListFragment = UsersListFragment.newFriendUsersInstance(mUid);
        } else if (mType == TYPE_COMMON_ATTENTION) {
            mUsersListFragment = UsersListFragment.newCommonAttentionUsersInstance(mUid);
        }
        // commitAllowingStateLoss lets the transaction run even after state was saved, and the
        // change may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.user_list, mUsersListFragment).commitAllowingStateLoss();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        // The possessive prefix is used only on the signed-in user's own list. The common-followed
        // title never gets it, and any type not matched above is titled as friends.
        boolean isSelf = getLoginAccount().getUid() == mUid;
        String mine = isSelf ? "我的" : "";

        if (mType == TYPE_FANS) {
            mTitleBar.setTitleView(mine + "粉丝");
        } else if (mType == TYPE_ATTENTION) {
            mTitleBar.setTitleView(mine + "关注");
        } else if (mType == TYPE_COMMON_ATTENTION) {
            mTitleBar.setTitleView("共同关注");
        } else {
            mTitleBar.setTitleView(mine + "好友");
        }
        mTitleBar.setRightViewIsGone();
    }
}
