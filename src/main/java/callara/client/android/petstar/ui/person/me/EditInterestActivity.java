/*
 * Edits the user's interests text, with an EditText limited to 100 units as counted by
 * EditTextUtil. The counter shows about half the units used, out of 50. onPostCreate loads the
 * stored text into the field, keeps it as mOldStr and opens the keyboard. save() checks the
 * length, sends the text through UserController and closes without waiting for the reply. Closing
 * by any route hides the keyboard.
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

/**
 * 编辑兴趣爱好
 */
public class EditInterestActivity extends PetstarActivity {

    private EditText mEditView;
    private TextView mCountView;
    private TitleBar mTitleBar;
    /**
     * Limit in EditTextUtil's units, shared by the input limiter, the counter's denominator and
     * the check in save().
     */
    private int maxLength;
    /**
     * Value held when the screen opened. It lets save() send an emptied field but skip one that
     * was blank from the start.
     */
    private String mOldStr;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditInterestActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_interest);
        mEditView = (EditText) findViewById(R.id.edit);
        mCountView = (TextView) findViewById(R.id.count);
        mEditView.setHint("填写你的兴趣爱好");
        maxLength = 100;
        EditTextUtil.autoLimitLength(mEditView, maxLength, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long limitCount, long overCount) {
                // With limitCount 100 and overCount 37, ceil(63 / 2F) is 32, so the counter reads
                // "32/50". The denominator is maxLength / 2.
                int completeInputLength = (int) Math.ceil((limitCount - overCount) / 2F);
                mCountView.setText(completeInputLength + "/" + (maxLength / 2));
            }
        });
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        refreshAccountInfo();
        KeyBoardUtils.showSoftInput(this, mEditView);
    }

    private void save() {
        // Stripping newlines here only decides whether there is content. A field with only
        // newlines or spaces counts as empty.
        String trim = mEditView.getText().toString().replace("\n", "").trim();
        // Clearing a field that had a value still sends an empty string. Blank before and blank
        // now sends nothing.
        if (!TextUtils.isEmpty(trim) || !TextUtils.isEmpty(mOldStr)) {
            String str = mEditView.getText().toString().trim();
            // Measures the trimmed text that will be sent, newlines included, in the same units as
            // maxLength.
            int sourceLength = EditTextUtil.calculateLength(str, true);
            if (sourceLength > maxLength) {
                ToastUtils.show(getContext(), "长度不符合要求");
                // Returns before finish(), so the screen stays open for the user to shorten the
                // text.
                return;
            }
            // The request is asynchronous. Only onError is overridden here, and it shows the error
            // detail as a toast.
            UserController.getInstance().updateInterest(getLoginAccount(), str, new Listener<Boolean>() {
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(EditInterestActivity.this.getActivity(), error.getDetail());
                }
            });
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Guards against finish() running before onCreate has bound the field. The keyboard is
        // hidden after super.finish().
        if (mEditView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mEditView);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("兴趣爱好");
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
        // getInterest() is read twice. The field shows the first read and mOldStr keeps the
        // second.
        mEditView.setText(account.getInterest());
        mOldStr = account.getInterest();
        // The trimmed length is never more than the full text length, so the selection index is
        // always valid.
        mEditView.setSelection(mEditView.getText().toString().trim().length());
    }
}
