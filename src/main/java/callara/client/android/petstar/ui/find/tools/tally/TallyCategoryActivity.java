/*
 * Lets the user enter a short custom bookkeeping category name and create it through
 * TallyController, returning the new category to the caller. onCreate binds the edit field, wires
 * a length-limit callback that updates the clear button and an "n/4" counter, and sets up the
 * title bar whose right button runs save(). A successful add puts the returned TallyCategoryBean
 * in the result Intent and finishes. mHasChange is shared between the length callback and
 * onBackPressed, so that leaving after an edit first asks for confirmation.
 */
package callara.client.android.petstar.ui.find.tools.tally;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.TallyCategoryBean;
import callara.client.android.library.controller.TallyController;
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

public class TallyCategoryActivity extends PetstarActivity {
    private EditText mEditView;
    private ImageView mClearView;
    private TextView mCountView;
    private TitleBar mTitleBar;
    /**
     * Set to true by the length-limit callback and never reset, so once it fires, Back always asks
     * for confirmation.
     */
    private boolean mHasChange = false;

    /**
     * Starts this screen with request code 0; the created category comes back in the caller's
     * onActivityResult under the "categoryBean" extra.
     */
    public static void launchForResult(Activity activity) {
        Intent intent = new Intent(activity, TallyCategoryActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_note_setting);

        mEditView = (EditText) findViewById(R.id.note_edit);
        mClearView = (ImageView) findViewById(R.id.clear);
        mCountView = (TextView) findViewById(R.id.count);

        // The limit passed here is 8, while the counter shows a denominator of 4, so the callback
        // halves the difference between its two length values.
        EditTextUtil.autoLimitLength(mEditView, 8, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long maxLength, long currentLength) {
                // The clear button is hidden only when the two reported lengths are equal.
                if (maxLength == currentLength) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                // Any length callback counts as an edit, even one that leaves the text unchanged.
                mHasChange = true;
                // Integer division: with maxLength 8 and currentLength 2 the counter reads "3/4";
                // with currentLength 3 it reads (8-3)/2 = 2, giving "2/4".
                currentLength = (maxLength - currentLength) / 2;
                mCountView.setText((currentLength) + "/4");
            }
        });

        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through setText, so it can fire the length callback again like any
                // other edit.
                mEditView.setText("");
            }
        });
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("自定义类型");
        mTitleBar.setRightView("保存");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onBackPressed();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });
    }

    /**
     * Hides the keyboard after finishing on every exit path: a successful save, the confirmation
     * dialog, and Back with no changes.
     */
    @Override
    public void finish() {
        super.finish();

        // Skips hiding the keyboard when the edit field was never bound.
        if (mEditView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mEditView);
        }
    }

    /**
     * Trims the text first, so input made only of spaces is rejected with a toast and no request
     * is sent.
     */
    public void save() {
        String note = mEditView.getText().toString().trim();
        if (TextUtils.isEmpty(note)) {
            ToastUtils.show(getContext(), "输入的内容不能为空");
        } else {
            TallyController.getInstance().addCategory(getLoginAccount(), note, new Listener<TallyCategoryBean>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                    // The progress dialog is shown as non-cancellable, so the user waits until
                    // onNext or onError dismisses it.
                    getDialogModule().showProgressDialog("正在生成记账类型,请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, TallyCategoryBean data, Object... extargs) {
                    super.onNext(controller, data, extargs);
                    getDialogModule().dismissDialog();
                    Intent intent = new Intent();
                    // The bean is returned under the "categoryBean" key; callers must read the
                    // same key.
                    intent.putExtra("categoryBean", data);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    getDialogModule().dismissDialog();
                    // On failure the screen stays open with the text kept, so the user can retry
                    // the save.
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Only asks for confirmation once the length callback has set mHasChange; otherwise it
        // leaves directly.
        if (mHasChange) {
            showDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDialog() {
        // Only the confirm button gets a callback, which finishes the screen; the cancel button is
        // passed null.
        getDialogModule().showTwoButtonDialog("确定要放弃此次编辑？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        }, null);
    }

}
