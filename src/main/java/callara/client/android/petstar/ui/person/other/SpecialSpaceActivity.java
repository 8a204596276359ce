/*
 * Shows a profile page for accounts whose uid falls in the range 1 to 20000; launch sends all
 * other uids to UserSpaceActivity. onCreate reads the uid and an optional UserBean from the intent
 * and wires the send-message button. onCheckData fetches SysUserInfoBean once, and refreshView
 * fills the avatar, name, job and content from it. The send-message button builds its chat target
 * from the fetched info first, then the passed bean, then a bare bean.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class SpecialSpaceActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private long mUid;
    private UserAvatarView mIconView;
    private TextView mNameView;
    private TextView mIntroduceView;
    private TextView mContentView;
    private LinearLayout mSendMsgView;
    private UserBean mUser;
    private SysUserInfoBean mSysUserInfoBean;

    public static void launch(Activity activity, long uid, UserBean user) {
        if (activity != null) {
            // For example, uid 500 opens this screen, while 0 or 20001 go to UserSpaceActivity.
            if (uid < 1 || uid > 20000) {
                UserSpaceActivity.launch(activity, uid, user);
            } else {
                activity.startActivity(new Intent(activity, SpecialSpaceActivity.class).putExtra("uid", uid)
                        .putExtra("user", user));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", -1);
        mUser = (UserBean) getIntent().getSerializableExtra("user");
        // Only a missing or negative uid closes the screen here, so uid 0 passes this check even
        // though launch never sends it.
        if (mUid < 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_special_space);
        initTitleBar();

        mIconView = (UserAvatarView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mIntroduceView = (TextView) findViewById(R.id.introduce);
        mContentView = (TextView) findViewById(R.id.content);
        mSendMsgView = (LinearLayout) findViewById(R.id.send_msg_layout);
        // The button is only hidden; the click listener below is still attached.
        if (UserController.getInstance().isSpecialUserNotChat(mUid)) {
            mSendMsgView.setVisibility(View.GONE);
        }
        mSendMsgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The fetched info wins over the intent's bean, which wins over a minimal bean
                // built from the uid alone.
                if (mSysUserInfoBean != null) {
                    UserBean userBean = mSysUserInfoBean.makeUserBean();
                    UserMessageActivity.launch(getActivity(), userBean);
                } else if (mUser != null) {
                    UserMessageActivity.launch(getActivity(), mUser);
                } else {
                    // The last fallback carries only the uid and an empty nickname, with attention
                    // set to true.
                    UserBean userBean = new UserBean();
                    userBean.uid = mUid;
                    userBean.nickName = "";
                    userBean.setAttention(true);
                    UserMessageActivity.launch(getActivity(), userBean);
                }
            }
        });
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // The fetch runs only while no info is stored, so coming back to the screen does not fetch
        // again. A null result in either callback shows a toast and closes the screen.
        if (mSysUserInfoBean == null) {
            UserController.getInstance().getSysUserInfo(getLoginAccount(), mUid, new Listener<SysUserInfoBean>() {
                @Override
                public void onNext(Controller controller, SysUserInfoBean result, Object... otherResults) {
                    if (result != null) {
                        mSysUserInfoBean = result;
                        refreshView();
                    } else {
                        ToastUtils.show(getContext(), "用户不存在");
                        finish();
                    }
                }

                @Override
                public void onCacheComplete(Controller controller, SysUserInfoBean result, Object... otherResults) {
                    if (result != null) {
                        mSysUserInfoBean = result;
                        refreshView();
                    } else {
                        ToastUtils.show(getContext(), "用户不存在");
                        finish();
                    }
                }
            });
        }
    }

    private void refreshView() {
        // refreshView reads mSysUserInfoBean without a null check; both callbacks call it only
        // after storing a non-null result.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mSysUserInfoBean.icon)), false, true);
        mNameView.setText(mSysUserInfoBean.name);
        mIntroduceView.setText(mSysUserInfoBean.job);
        mContentView.setText(mSysUserInfoBean.content);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
