/*
 * Shows the detail of one share inside a `ShareDetailView` that is added to a frame layout at run
 * time. The static launch variants fill the intent with a share id and, depending on the variant,
 * a prefetched bean, a comment user, a review id, comment flags or intent flags, then play the
 * slide-in animation. `onCreate` checks the id, registers `ThirdShareModule`, reads the extras and
 * inflates the layout. `onPostCreate` then builds the view in a mode chosen from those extras,
 * attaches it and may open the comment keyboard. Callbacks from the view switch the title bar's
 * more-menu and close the screen on delete; `finish` and `onDestroy` both release the view.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class ShareDetailActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private ShareDetailView mShareDetailView;
    
    /**
     * -1 when the extra is missing; any value of 0 or below closes the activity in `onCreate`.
     */
    private long mShareId;
    /**
     * Optional bean from the "share" extra; it may be null and is still passed to `setup`.
     */
    private ShareBean mShareDetailBean;

	/**
	 * From the "reviewId" extra, -1 when absent; it is used only when a comment user was supplied.
	 */
	private long mJumpReviewId;
    
    private boolean isMoveToComment;
    /**
     * When non-null, this selects the comment-user mode ahead of every other mode.
     */
    private UserBean mCommentUserBean;

    public static void launch(Activity activity, long shareId) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId);
	        activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }
    
    public static void launch(Activity activity, long shareId, int flag) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId);
	        // `setFlags` replaces all flags on the intent with the given value instead of adding
	        // to them.
	        intent.setFlags(flag);
	        activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }

    /**
     * Also sets "comment" to true, but because a comment user is present, `onPostCreate` skips the
     * delayed keyboard and passes the user and review id to the view instead.
     */
    public static void launchToCommentUser(Activity activity, long shareId, UserBean commentUserBean, long reviewId) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId)
	        		.putExtra("commentUser",commentUserBean)
	        		.putExtra("reviewId", reviewId)
	        		.putExtra("comment", true);
	        activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }

    public static void launch(Activity activity, long shareId, ShareBean bean) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId)
	                .putExtra("share", bean);
	        activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }

    /**
     * When `comment` is true and no comment user is present, `onPostCreate` opens the input
     * keyboard after a delay.
     */
    public static void launchToComment(Activity activity, long shareId, ShareBean bean, boolean comment) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId)
	                .putExtra("share", bean)
	                .putExtra("comment", comment);
			activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }

    public static void launchToCommentList(Activity activity, long shareId, ShareBean bean, boolean isMoveToComment) {
    	if(activity!=null) {
	        Intent intent = new Intent(activity, ShareDetailActivity.class)
	                .putExtra("shareId", shareId)
	                .putExtra("share", bean)
	                .putExtra("move_to_comment", isMoveToComment);
			activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_activityin,R.anim.none_activity);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShareDetailBean = (ShareBean) getIntent().getSerializableExtra(
				"share");
		mShareId = getIntent().getLongExtra("shareId", -1);
		mJumpReviewId = getIntent().getLongExtra("reviewId", -1);
		// An invalid id returns before the module, the layout and the title bar are set up.
		if (mShareId <= 0) {
			finish();
			return;
		}
		registerModule(ThirdShareModule.class);
        isMoveToComment = getIntent().getBooleanExtra("move_to_comment", false);
        mCommentUserBean = (UserBean) getIntent().getSerializableExtra("commentUser");
        setContentView(R.layout.activity_share_detail);
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
    	super.onPostCreate();
		// Precedence is comment user first, then move-to-comment, then plain detail.
		if (mCommentUserBean != null) {
			mShareDetailView = ShareDetailView.newInstance(ShareDetailActivity.this, mCommentUserBean, mJumpReviewId);
        } else if (isMoveToComment) {
            mShareDetailView = ShareDetailView.newInstance(ShareDetailActivity.this, isMoveToComment);
        } else {
			mShareDetailView = ShareDetailView.newInstance(ShareDetailActivity.this);
        }
		mShareDetailView.setShareDetailViewListener(new ShareDetailView.ShareDetailViewListener() {
			@Override
			public void onShowMoreBar(ShareDetailView view) {
				showTitleBarRight();
			}

			@Override
			public void onHideMoreBar(ShareDetailView view) {
				hideTitleBarRight();
			}

			@Override
			public void onDeleteShare(ShareDetailView view, long shareId) {
				finish();
			}
		});
		mShareDetailView.setUsed(true);
		mShareDetailView.setup(mShareId, mShareDetailBean);
		ViewGroup framelayout = (ViewGroup) findViewById(R.id.share_framelayout);
		framelayout.addView(mShareDetailView);
		// Holds only for launches that set "comment" without a comment user, such as
		// `launchToComment(..., true)`.
		if (getIntent().getBooleanExtra("comment", false) && mCommentUserBean == null) {
			// Passed a delay argument of 300; the runnable checks `isDestroyedActivity` because
			// the screen may have closed before it runs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroyedActivity()) {
						mShareDetailView.showInputKeyBoard();
					}
				}
			}, 300);
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // `mShareDetailView` is created only in `onPostCreate`, so before then the back key goes
        // straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mShareDetailView!=null && mShareDetailView.onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        hideTitleBarRight();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

	private void showTitleBarRight() {
		// Uses the same icon as `hideTitleBarRight`; only the click listener differs, and this one
		// opens the view's action menu.
		mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
            	if(mShareDetailView!=null) {
            		mShareDetailView.showActionMenu();
            	}
            }
        });
	}

	private void hideTitleBarRight() {
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        // The icon stays visible, but clearing the listener makes clicks do nothing.
        mTitleBar.setRightViewOnClickListener(null);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mShareDetailView!=null) {
        	// Released with `true` here and with `false` in `finish`, so a view can be released by
        	// both paths.
        	mShareDetailView.release(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if(mShareDetailView!=null) {
            mShareDetailView.release(false);
        }
        // Exit animation that mirrors the launch: the screen below does not move and this one
        // slides out.
        getActivity().overridePendingTransition(R.anim.none_activity,R.anim.slide_activityout);
    }
}
