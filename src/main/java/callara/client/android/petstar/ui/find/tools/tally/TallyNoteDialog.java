/*
 * Dialog for writing a free-text tally note. onCreate makes it impossible to dismiss by tapping
 * outside, shows the keyboard and binds the cancel and OK buttons. show(String) opens the dialog
 * with existing text, and OK dismisses the dialog and then passes the current text to the
 * registered OnNoteListener.
 */
package callara.client.android.petstar.ui.find.tools.tally;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import callara.client.android.library.bean.PetEventBean;
import callara.client.android.petstar.R;

import java.util.ArrayList;
import java.util.List;

public class TallyNoteDialog extends Dialog {
    private View mCancelView;
    private View mEnterView;
    private EditText mNoteEdit;
    public List<PetEventBean> mPetEvents = new ArrayList<>();
    private OnNoteListener mOnNoteListener;

    public TallyNoteDialog(Context context) {
        super(context);
    }

    public TallyNoteDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected TallyNoteDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.tally_note_dialog);
        // Requests that the soft keyboard be visible as soon as the dialog window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initView();
    }

    public void setOnNoteListener(OnNoteListener onNoteListener) {
        mOnNoteListener = onNoteListener;
    }

    private void initView() {
        mCancelView = findViewById(R.id.cancel);
        mEnterView = findViewById(R.id.ok);
        mNoteEdit = (EditText) findViewById(R.id.tally_note_edit);
        mNoteEdit.setCursorVisible(true);
        mEnterView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Dismisses before calling the listener. The text is passed untrimmed and may be
                // empty, and nothing is sent if no listener is set.
                dismiss();
                if (mOnNoteListener != null) {
                    mOnNoteListener.onNoteSave(mNoteEdit.getText().toString());
                }
            }
        });

        mCancelView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                dismiss();
            }
        });
    }

    /**
     * Calls super.show() first: on the first show this runs onCreate, which binds mNoteEdit before
     * setText uses it.
     */
    public void show(String note) {
        super.show();
        mNoteEdit.setText(note);
        // Moves the cursor to the end of existing text; a null or empty note leaves the selection
        // alone.
        if (!TextUtils.isEmpty(note)) {
            mNoteEdit.setSelection(note.length());
        }
    }

    /**
     * Receives the text from OK only; cancelling never calls it.
     */
    public interface OnNoteListener{
        void onNoteSave(String note);
    }
}
