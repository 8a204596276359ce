/*
 * Edits a pet's name. The text box is capped by EditTextUtil at 32 length units, a counter is
 * shown out of 16, and a clear button appears once text is present. Save trims the text, strips
 * newlines, and checks it against the same length unit before calling PetController.updatePetName.
 * The screen closes immediately after a valid save, and any server error is reported later through
 * an application-wide toast.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

public class EditPetNameActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private EditText mEditView;
    private ImageView mClearView;
    private TextView mCountView;
    private PetBean mPetBean;

    public static void launch(Activity activity, PetBean petBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetNameActivity.class)
                    .putExtra("pet", petBean));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet_name);

        // A missing pet extra finishes the activity and skips all view setup, so the later
        // callbacks never see a null bean.
        mPetBean = (PetBean) getIntent().getSerializableExtra("pet");
        if (mPetBean == null) {
            finish();
            return;
        }

        mEditView = (EditText) findViewById(R.id.edit);
        mClearView = (ImageView) findViewById(R.id.clear);
        mCountView = (TextView) findViewById(R.id.count);

        // The limit listener receives two counts. When they are equal, the clear button is hidden.
        // The counter shows their difference halved with integer division: oldCount 32 and
        // newCount 26 give 3/16, and a difference of 5 also gives 2/16.
        EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long oldCount, long newCount) {
                if (oldCount == newCount) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                mCountView.setText((oldCount - newCount)/2 + "/16");
            }
        });
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        refreshPetInfo();
    }

    private void refreshPetInfo() {
        mEditView.setText(mPetBean.name);
        // Places the cursor after the preloaded name, so typing continues from its end.
        mEditView.setSelection(mEditView.getText().toString().length());

        // Clearing the text goes through setText. That change passes through the same limit
        // listener that hides the clear button and resets the counter.
        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mEditView.setText("");
            }
        });
    }

    private void save() {
        // Trim runs first, then newline filtering, then measurement with calculateLength(name,
        // true). This uses the same length unit as the 32 cap in onCreate, so a name accepted by
        // the box also passes this check.
        String name = mEditView.getText().toString().trim();
        name = StringUtils.filterNewline(name);
        int nameCount = EditTextUtil.calculateLength(name, true);

        // An empty name gets its own message before the length rule. The second toast covers
        // counts above 32 or not positive.
        if (ValidationUtils.isEmpty(name)) {
            ToastUtils.show(getContext(), "\u6635\u79f0\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
        } else if (nameCount > 32 || nameCount <= 0) {
            ToastUtils.show(getContext(), "\u6635\u79f0\u957f\u5ea6\u4e0d\u7b26\u5408\u8981\u6c42");
        } else {
            // finish() follows the call without waiting for a result. The error toast therefore
            // uses BaseApplication.app rather than this activity, which may already be gone when
            // the error arrives.
            PetController.getInstance().updatePetName(getLoginAccount(), mPetBean.id, name, new Listener<Boolean>() {

                @Override
                public void onError(Controller controller, ClientException ex) {
                    super.onError(controller, ex);
                    ToastUtils.show(BaseApplication.app, ex.getDetail());
                }
            });
            finish();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("\u540d\u5b57");
        mTitleBar.setRightView("\u4fdd\u5b58");
        // Back closes without saving the edited text.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                save();
            }
        });
    }
}
