package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import callara.client.android.library.bean.NoteBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Edits the note (remark name) the logged-in user keeps for another user. A saved note is posted
 * as a UserNoteEvent and returned to the caller as RESULT_DEFAULT with a "note" extra.
 */
public class UserNoteSettingActivity extends PetstarActivity {
    private static final int REQUEST_CODE_NOTE = 2450;

    private UserBean mUser;
    private EditText mNoteEdit;

    public static void launch(Activity activity, long uid, UserBean user) {
        if (activity != null && user != null) {
            activity.startActivityForResult(new Intent(activity, UserNoteSettingActivity.class)
                    .putExtra("uid", uid).putExtra("user", user), REQUEST_CODE_NOTE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = (UserBean) getIntent().getSerializableExtra("user");
        if (mUser == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_note_setting);

        mNoteEdit = (EditText) findViewById(R.id.note_edit);
        if (mUser.note != null) {
            mNoteEdit.setText(mUser.note);
            mNoteEdit.setSelection(mUser.note.length());
        }

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView("备注");
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightView("保存");
        titleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                saveNote(mNoteEdit.getText().toString().trim());
            }
        });
    }

    private void saveNote(final String note) {
        UserController.getInstance().updateUserNote(getLoginAccount(), mUser, note, new Listener<NoteBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("正在保存...", false);
            }

            @Override
            public void onNext(Controller controller, NoteBean result, Object... otherResults) {
                getDialogModule().dismissDialog();
                EventBusUtil.getInstance().getCommonEventBus().post(new UserNoteEvent(mUser));
                setResult(UserInfoSettingActivity.RESULT_DEFAULT, new Intent().putExtra("note", note));
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }
}
