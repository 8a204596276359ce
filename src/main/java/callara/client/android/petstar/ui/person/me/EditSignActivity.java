/*
 * Lets the logged-in user edit a personal sign text of up to 50 characters. onCreate sets up the
 * editor, its length limit and counter label, and the title bar. onPostCreate then fills the
 * editor from the login account, keeps that text in mOldStr and opens the soft keyboard. Save
 * sends the trimmed text through UserController and closes the screen at once. Closing by any path
 * also hides the keyboard.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;

public class EditSignActivity extends PetstarActivity {

    private EditText mEditView;
    private TextView mCountView;
    /**
     * Sign text the account held when the screen opened. save compares against it so that clearing
     * an existing sign is still sent.
     */
    private String mOldStr;

    private TitleBar mTitleBar;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditSignActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);

        mEditView = (EditText)findViewById(R.id.edit);
        mCountView = (TextView)findViewById(R.id.count);

        // The 100-unit limit is applied by EditTextUtil, and the callback only redraws the counter
        // label.
        EditTextUtil.autoLimitLength(mEditView, 100, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long limitCount, long overCount) {
                // the limit counts double-width units, the display shows characters
                int inputCount = (int) Math.ceil((limitCount - overCount) / 2F);
                // Example: limitCount 100 and overCount 37 give (100 - 37) / 2 = 31.5, rounded up
                // to 32, so the label reads "32/50".
                mCountView.setText(inputCount + "/50");
            }
        });

        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Runs after onCreate has found mEditView, which refreshAccountInfo writes into. It
        // assumes getLoginAccount returns an account.
        refreshAccountInfo();

        KeyBoardUtils.showSoftInput(this, mEditView);
    }

    private void save() {
        // Newlines are removed only for this emptiness test. The text actually sent, below, keeps
        // inner newlines.
        String replaceStr = mEditView.getText().toString().replace("\n", "").trim();
        // Sends when the new text has visible content or the old sign was non-empty. Old "hi" with
        // new "" sends "" and clears the sign. Old "" with new "\n \n" sends nothing.
        if (!TextUtils.isEmpty(replaceStr) || !TextUtils.isEmpty(mOldStr)) {
            final String sign = mEditView.getText().toString().trim();

            // Only onError is overridden, so success shows nothing here and a failure appears as a
            // toast after the screen may already be gone.
            UserController.getInstance().updateSignText(getLoginAccount(), sign, new Listener<Boolean>() {

                @Override
                public void onError(Controller controller, ClientException e) {
                    super.onError(controller, e);
                    ToastUtils.show(getActivity(), e.getDetail());
                }
            });
        }
        // Runs whether or not a request was sent, without waiting for its listener.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // mEditView is still null if finish runs before onCreate has looked up the views.
        if (mEditView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mEditView);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("个人说明");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightView("保存");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });
    }

    private void refreshAccountInfo() {
        Account account = getLoginAccount();

        mEditView.setText(account.getSignText());
        mOldStr = account.getSignText();

        // Puts the cursor at the length of the trimmed text, which is the end unless the sign ends
        // in whitespace.
        mEditView.setSelection(mEditView.getText().toString().trim().length());
    }
}
