/*
 * Lists the users who liked one share by hosting a `UsersListFragment`. The screen can be launched
 * with either a share id or a share bean. `onCreate` closes the screen when neither is usable,
 * otherwise it sets the layout and the title bar. `onPostCreate` reuses a fragment already in the
 * container or adds a new one keyed by the share's id.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UsersListFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class ShareLikesActivity extends PetstarActivity{
    private TitleBar mTitleBar;
    private long mShareId;
	private ShareBean mShareBean;
    private UsersListFragment mUsersListFragment;
    
    public static void launch(Activity activity, long shareId) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareLikesActivity.class)
	        		.putExtra("shareId",shareId);
	        activity.startActivity(intent);
    	}
    }
    
    public static void launch(Activity activity, ShareBean bean) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareLikesActivity.class)
	                .putExtra("share", bean);
	        activity.startActivity(intent);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareId = getIntent().getLongExtra("shareId", -1);
        mShareBean = (ShareBean) getIntent().getSerializableExtra("share");
        // Closes only when both are unusable; for example, `shareId` -1 with a non-null bean still
        // continues.
        if(mShareId<=0&&mShareBean==null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_share_likes);
        initTitleBar();
    }

	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		// Looks up an existing fragment so that a recreated activity does not add a second one to
		// the container.
		mUsersListFragment = (UsersListFragment) getSupportFragmentManager().findFragmentById(R.id.likes_framelayout);
		if(mUsersListFragment!=null) {
			return;
		}
		// The bean's id takes precedence over the extra. Launching through `launch(activity,
		// bean)` leaves `mShareId` at -1, so `bean.id` is used.
		mUsersListFragment = UsersListFragment.newLikeShareUsersInstance(mShareBean!=null?mShareBean.id:mShareId);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.likes_framelayout, mUsersListFragment).commitAllowingStateLoss();
	}

	private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("称赞列表");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
