/*
 * Shows a coin task that is completed by entering a friend's invite code, and submits that code.
 * launch passes the ScoreTaskBean through the intent; onCreate reads it back and closes the screen
 * if it is missing, before any view is bound. The send button calls ShopController.useInviteCode
 * and shows a progress dialog while the request runs. On success it posts a SynTaskEvent on the
 * common event bus, which makes ExchangeRecordsFragment reload its records, and then finishes.
 */
package callara.client.android.petstar.ui.find.coin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class InviteCodeTaskDetailActivity extends PetstarActivity {

    private SimpleDraweeView mIconView;
    private TextView mNameView;
    private TextView mScoreNumView;
    private TitleBar mTitleBar;
    private ScoreTaskBean mScoreTaskBean;
    /**
     * Intent extra key shared by launch and onCreate.
     */
    private static final String SCROTASK_BEAN = "ScoreTaskBean";
    public static final int TASK_TYPE = 4;
    private MaterialDialog mMaterialDialog;
    private ImageView mInvitecodeImageView;
    private EditText mInvitecodeEditView;
    private TextView mInvitecodeSendView;

    private TextView mTitleView;

    /**
     * Does nothing when activity is null; the bean travels as a serializable extra and is read
     * back with getSerializableExtra.
     */
    public static void launch(Activity activity, ScoreTaskBean bean) {
        if (activity != null) {
            Intent intent = new Intent(activity, InviteCodeTaskDetailActivity.class);
            intent.putExtra(SCROTASK_BEAN, bean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_task_detail_invitecode);
        mScoreTaskBean = (ScoreTaskBean) getIntent().getSerializableExtra(SCROTASK_BEAN);
        // Without the bean, every binding in initView would dereference null, so the activity
        // closes at once.
        if (mScoreTaskBean == null) {
            finish();
            return;
        }
        initTitleBar();
        initView();

    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.title_text);
        mIconView = (SimpleDraweeView) findViewById(R.id.icon);
        mScoreNumView = (TextView) findViewById(R.id.score_num);
        mNameView = (TextView) findViewById(R.id.name);
        mInvitecodeImageView = (ImageView) findViewById(R.id.invitecode_image);
        mInvitecodeEditView = (EditText) findViewById(R.id.invitecode_edit);
        mInvitecodeSendView = (TextView) findViewById(R.id.invitecode_send);
        // The icon URL is passed through ImageDisplayer.getWebP160PicUrl before it is loaded.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mScoreTaskBean.icon)));
        // Non-negative counts get a '+' prefix: 50 shows "+50", while -10 shows "-10".
        mScoreNumView.setText(mScoreTaskBean.coinCount >= 0 ? "+" + String.valueOf(mScoreTaskBean.coinCount) : String.valueOf(mScoreTaskBean.coinCount));
        mTitleView.setText("输入好友的邀请码，可获" + mScoreTaskBean.coinCount + "个宠币；");
        mNameView.setText(mScoreTaskBean.taskName);

        mInvitecodeSendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Input is trimmed, so a code made only of spaces counts as empty and is rejected
                // with a toast before any request is sent.
                String inviteCode = mInvitecodeEditView.getText().toString().trim();
                if (TextUtils.isEmpty(inviteCode)) {
                    ToastUtils.show(InviteCodeTaskDetailActivity.this, "请输入邀请码");
                    return;
                } else {
                    ShopController.getInstance().useInviteCode(getLoginAccount(), inviteCode, new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            // A new progress dialog is created only when none is showing, so
                            // repeated onStart calls do not stack dialogs.
                            if (mMaterialDialog == null || !mMaterialDialog.isShowing()) {
                                mMaterialDialog = new MaterialDialog.Builder(getActivity()).progress(true, 0).show();
                            }
                        }

                        @Override
                        public void onNext(Controller controller, Boolean result, Object... otherResults) {
                            super.onNext(controller, result, otherResults);
                            if (mMaterialDialog != null) {
                                mMaterialDialog.dismiss();
                            }
                            // Tells listeners such as ExchangeRecordsFragment, which reloads its
                            // first page on this event, that the coin records changed.
                            EventBusUtil.getInstance().getCommonEventBus().post(new SynTaskEvent());
                            InviteCodeTaskDetailActivity.this.finish();
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            if (mMaterialDialog != null) {
                                mMaterialDialog.dismiss();
                            }
                            // On failure the screen stays open with the typed code, so the user
                            // can correct it and send again.
                            ToastUtils.show(InviteCodeTaskDetailActivity.this, error.getDetail());
                        }
                    });
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        // The back arrow closes the screen without sending anything.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                InviteCodeTaskDetailActivity.this.finish();
            }
        });

    }

}
