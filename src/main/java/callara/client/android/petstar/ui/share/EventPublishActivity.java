/*
 * Lets the user write a text record for one pet and publish it. `launch` puts the pet id into the
 * intent and starts the screen for a result. `onCreate` reads the id, connects the
 * `PublishInputBar` to the edit field and keeps a character counter up to date. Clicking the title
 * bar's right view sends any non-empty text through `PetController.petRecordAddText`, and the
 * screen closes only when the request succeeds. The input bar gets the back key first and is
 * released in `finish`.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.PublishInputBar;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

public class EventPublishActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private EditText mEditText;
    private TextView mCountView;
    /**
     * Read from the "petId" extra, or 0 when the extra is absent, and passed unchanged to the
     * add-record call.
     */
    private long mPetId;

    public static void launch(Activity activity, long petId) {
        Intent intent = new Intent(activity, EventPublishActivity.class);
        intent.putExtra("petId", petId);
        // Request code 0 means the caller's `onActivityResult` is called when this screen returns.
        activity.startActivityForResult(intent, 0);
    }

    private PublishInputBar mPublishInputBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_public);
        mPetId = getIntent().getLongExtra("petId", 0);
        mPublishInputBar = (PublishInputBar)findViewById(R.id.input_bar);
        mPublishInputBar.listenKeyBoard();
        initTitleBar();
        mCountView = (TextView) findViewById(R.id.text_count);
        mEditText = (EditText) findViewById(R.id.editText);
        mPublishInputBar.attachEditText(mEditText, true);
        // Hides the `share_title` child inside the input bar.
        mPublishInputBar.findViewById(R.id.share_title).setVisibility(View.GONE);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over a fixed 100; for example, 12 typed characters
                // display "12/100". The watcher only displays the count and never trims the text.
                mCountView.setText(s.toString().length() + "/100");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The input bar is offered the back key first. If it handles the key, the event is
        // consumed and the activity stays open; otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mPublishInputBar.onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Null check because `finish` could run before `onCreate` assigned the bar.
        if (null != mPublishInputBar) {
            mPublishInputBar.release();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setTitleView("爱宠记录");
        mTitleBar.setRightView("发布");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                String text = mEditText.getText().toString();
                // Blank input is ignored: no request is sent and the screen stays open.
                if (!TextUtils.isEmpty(text)) {
                    // `finish` is called only from `onNext`, so after a failed request the screen
                    // stays open with the typed text kept.
                    PetController.getInstance().petRecordAddText(getLoginAccount(), mPetId, text, new Listener<PetRecordBean>() {
                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // Errors are only passed to the base listener; nothing here retries or
                            // closes.
                            super.onError(controller, error);
                        }

                        @Override
                        public void onNext(Controller controller, PetRecordBean result, Object... others) {
                            super.onNext(controller, result, others);
                            finish();
                        }
                    });
                }
            }
        });
    }

}
