package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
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
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

/**
 * Edits the login account's nickname, with the same 32-unit bound as the pet name editor.
 */
public class EditNickNameActivity extends PetstarActivity {

    private EditText mEditView;
    private ImageView mClearView;
    private TextView mCountView;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditNickNameActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet_name);

        mEditView = (EditText) findViewById(R.id.edit);
        mClearView = (ImageView) findViewById(R.id.clear);
        mCountView = (TextView) findViewById(R.id.count);
        EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long limitCount, long overCount) {
                mClearView.setVisibility(limitCount == overCount ? View.GONE : View.VISIBLE);
                mCountView.setText((limitCount - overCount) / 2 + "/16");
            }
        });
        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mEditView.setText("");
            }
        });
        initTitleBar();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        mEditView.setText(getLoginAccount().getNickName());
        mEditView.setSelection(mEditView.getText().toString().length());
    }

    private void save() {
        String name = StringUtils.filterNewline(mEditView.getText().toString().trim());
        int nameCount = EditTextUtil.calculateLength(name, true);
        if (ValidationUtils.isEmpty(name)) {
            ToastUtils.show(getContext(), "昵称不允许为空");
        } else if (nameCount > 32) {
            ToastUtils.show(getContext(), "昵称长度不符合要求");
        } else {
            if (!name.equals(getLoginAccount().getNickName())) {
                UserController.getInstance().updateNickName(getLoginAccount(), name, new Listener<Boolean>() {
                    @Override
                    public void onError(Controller controller, ClientException e) {
                        super.onError(controller, e);
                        ToastUtils.show(BaseApplication.app, e.getDetail());
                    }
                });
            }
            finish();
        }
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("昵称");
        titleBar.setRightView("保存");
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                save();
            }
        });
    }
}
