/*
 * Runs the phone-number and password sign-in screen. onCreate sets the layout and starts measuring
 * the soft keyboard, whose height CustomOnGlobalLayoutListener stores in LocalSystemStore.
 * onPostCreate builds the views, fills in the user name and asks the server about updates, which
 * may open an optional or a blocking update dialog. Two text watchers format the number as 3-4-4
 * groups and remove Chinese characters from the password. login() validates both fields and keeps
 * the running request in mLastController, which the progress dialog, a new attempt and finish()
 * all cancel.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;

public class LoginActivity extends PetstarActivity {
    /**
     * Intent extra key written by launch(Activity, String) and read back in initView.
     */
    private static final String USER_NAME = "user_name";

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private CToast mCToast;
    /**
     * The login request now in flight, or null; only one is kept, so any older one is cancelled
     * before it is replaced.
     */
    private Controller mLastController;

    private View mActivityRoot;
    /**
     * Bottom edge of the visible window frame, captured 100 ms after onCreate while no keyboard
     * should be up, and used by CustomOnGlobalLayoutListener as the no-keyboard baseline. It stays
     * 0 until then.
     */
    int mRootBottom;

    private Button mLoginButton;
    private Button mFindPwdButton;
    private ImageView mCancleView,mCancleMobileView;

    private TitleBar mTitleBar;
    private CheckBox mChangePwdShowModeCheckBox;
    /**
     * Replaced in initView by the extra, which is null when the no-name launch overload was used;
     * onPostCreate checks it with TextUtils.isEmpty, which accepts null.
     */
    private String mInitUserName = "";

    /**
     * Opens the screen with the user name field prefilled; the value still goes through the number
     * watcher, so it is shown grouped.
     */
    public static void launch(Activity activity, String userName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class).putExtra(USER_NAME, userName));
        }
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because it reads the first child of the content frame.
        checkInputKeyBoardHeight();
    }

    private void initView() {
        initTitleBar();

        // The intent is read here rather than in onCreate, so mInitUserName holds the empty
        // default until onPostCreate calls this method.
        mInitUserName = getIntent().getStringExtra(USER_NAME);

        mLoginButton = (Button) findViewById(R.id.login_button);
        mFindPwdButton = (Button) findViewById(R.id.find_pwd_button);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);


        //修改是否显示密码的操作
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the input type moves the cursor back to the start, so both branches put
                // it back at the end of the text.
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });
        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                login();
            }
        });

        mFindPwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                FindPasswordActivity.launch(getActivity());
            }
        });

        // The number watcher reformats the text on each change of length; the password watcher
        // only filters characters.
        mUserNameEditText.addTextChangedListener(new LoginEditTextWatcher());
        mPasswordEditText.addTextChangedListener(new PasswordEditTextWatcher());

        mCancleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });
        mCancleMobileView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
             mUserNameEditText.setText("");
            }
        });
        // A clear icon shows only while its field has focus and holds non-blank text; losing focus
        // hides it. The watchers also show it whenever the text is non-empty.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                      if(!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())){
                      mCancleMobileView.setVisibility(View.VISIBLE);
                  }
                }else{
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())){
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                }else{
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Keeps the phone number shown as groups of 3, 4 and 4 digits and keeps the cursor in the
     * right place after the spaces are rebuilt.
     */
    private class LoginEditTextWatcher implements  TextWatcher{

        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;
        int location = 0;
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        /**
         * Number of spaces in the text before the edit, compared with the spaces inserted
         * afterwards to move the cursor.
         */
        int konggeNumberB = 0;

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // Runs before each edit, including the one caused by setText in afterTextChanged, so
            // the buffer and space count always describe the latest text.
            beforeTextLength = text.length();

            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }

            konggeNumberB = 0;

            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    konggeNumberB++;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            onTextLength = text.length();
            buffer.append(text.toString());

            // Reformatting is requested only when the length changed and exceeds 3. During the
            // nested setText from afterTextChanged, isChanged is still true, so this branch sets
            // it false and the nested afterTextChanged skips formatting, which stops it from
            // recursing.
            if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
                isChanged = true;
            } else {
                isChanged = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            }else{
                mCancleMobileView.setVisibility(View.VISIBLE);
            }

            // Typing or deleting (length changes) reaches here. Example: before "123 4567" (1
            // space), typing 8 gives "123 45678"; spaces are stripped to "12345678" and rebuilt as
            // "123 4567 8".
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd();
                int index = 0;
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                // Index 3 gets a space at once; because the loop then moves past it, index 8 is
                // the next group boundary, giving 3-4-4 digits. The space at 8 is only added when
                // the buffer is longer than 8 at that point.
                index = 0;
                int konggeNumberC = 0;
                while (index < buffer.length()) {
                    if (index == 3 || index == 8) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // In the example two spaces now exist against one before, so the cursor moves from
                // 9 to 10 to stay after the typed digit; when spaces were removed it is not moved
                // back.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // Limits the cursor to the new text length, since deleting spaces can leave it
                // past the end.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // setText runs the watcher again; see onTextChanged for why that pass does
                // nothing, and isChanged is reset afterwards in any case.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }
    };

    private void checkInputKeyBoardHeight() {
        mActivityRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Waits 100 ms so the window frame is laid out before its bottom is recorded; does nothing
        // if the activity was already destroyed.
        mActivityRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyedActivity()) {
                    return;
                }
                Rect r = new Rect();
                mActivityRoot.getWindowVisibleDisplayFrame(r);
                mRootBottom = r.bottom;
            }
        }, 100);
        // The listener gets the same root view and reads mRootBottom from the outer activity on
        // every layout.
        mActivityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new CustomOnGlobalLayoutListener(mActivityRoot));
    }

    public class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View mActivityRoot;
        /**
         * Half the screen height; a stored keyboard height equal to it is treated as never
         * measured and may always be replaced.
         */
        private int mDefaultKeyboardHeight;
        private int mSoftKeyBoardHeight = 0;
        private int mLastVisibleHeight = 0;

        public CustomOnGlobalLayoutListener(View focusView) {
            mActivityRoot = focusView;
            mDefaultKeyboardHeight = ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 2;
        }

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mActivityRoot.getWindowVisibleDisplayFrame(r);

            int visibleHeight = r.height();
            // The first layout only records the visible height, so a measurement starts only when
            // that height changes later.
            if (mLastVisibleHeight == 0) {
                mLastVisibleHeight = visibleHeight;
                return;
            }
            if (mLastVisibleHeight == visibleHeight) {
                return;
            }
            mLastVisibleHeight = visibleHeight;
            // Keyboard height is the baseline bottom minus the current visible bottom. It is zero
            // or negative before mRootBottom is set or when the keyboard closes, and the next
            // check rejects that.
            mSoftKeyBoardHeight = mRootBottom - r.bottom;

            // Only heights above a quarter of the screen are saved. Example: a 1920 screen gives
            // threshold 480 and default 960; a baseline of 1920 and a visible bottom of 1100 give
            // 820.
            if (mSoftKeyBoardHeight > 0 && mSoftKeyBoardHeight > ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 4) {
                int lastKeyboardHeight = LocalSystemStore.getInstance().getSoftKeyBoardHeight(mActivityRoot.getContext());
                // 820 is saved over the stored 960 because that is the default; a later 900
                // replaces it, but a 700 does not, so the stored value only grows once set.
                if (lastKeyboardHeight == mDefaultKeyboardHeight || lastKeyboardHeight < mSoftKeyBoardHeight) {
                    LocalSystemStore.getInstance().saveSoftKeyBoardHeight(mActivityRoot.getContext(), mSoftKeyBoardHeight);
                }
            }
        }
    }
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The views are built here, so they do not exist during onCreate.
        initView();

        // Uses the passed name first, else the last logged-in account name; the number watcher
        // formats either one.
        if (TextUtils.isEmpty(mInitUserName)) {
            mUserNameEditText.setText(AccountManager.getInstance().getLastLoginAccountUserName());
        } else {
            mUserNameEditText.setText(mInitUserName);
        }
        // Puts the cursor after the prefilled, grouped number.
        mUserNameEditText.setSelection(mUserNameEditText.getText().toString().length());
        checkVersion();
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels any pending login so its callbacks do not act after the screen is closed.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        KeyBoardUtils.clearKeyBoardListener(mUserNameEditText);
    }

    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {
            @Override
            public void onNext(Controller controller, final CheckVersionBean checkVersionBean, Object... otherResults) {
                // Flag 2 is an optional update: the dialog can be dismissed with the later button,
                // and it is skipped once Helper.isCheckedVersion reports true.
                if (checkVersionBean.flag == 2) {
                    if (!Helper.isCheckedVersion(LoginActivity.this)) {
                        new MaterialDialog.Builder(getActivity())
                                .title(checkVersionBean.title)
                                .content(checkVersionBean.content)
                                .positiveText("立即更新")
                                .negativeText("稍后更新")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    }
                                })
                                .show();
                        return;
                    }
                } else if (checkVersionBean.flag == 3) {
                    // Flag 3 is a forced update: the dialog cannot be cancelled, its only button
                    // starts the download and then closes this screen.
                    new MaterialDialog.Builder(getActivity())
                            .title(checkVersionBean.title)
                            .content(checkVersionBean.content)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    finish();
                                }
                            })
                            .positiveText("立即更新")
                            .show();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {

            }

            @Override
            public void onComplete(Controller controller) {

            }
        });
    }

    private void downloadAPK(String downloadUrl, int type) {
        // openType chooses how the update link is opened: 2 in the in-app web view, 0 or 1 through
        // DownloadManager, 3 in an outside browser. Any other value does nothing.
        if (type == 2) {
            PublicWebViewActivity.launch(getActivity(), downloadUrl, "");
        } else if (type == 1 || type == 0) {
            DownloadManager.downloadUpdateApkFile(getApplicationContext(), downloadUrl);
        } else if (type == 3) {
            // The browser intent is started only if some app can handle it; otherwise a toast is
            // shown.
            Intent intent = IntentUtils.openLink(downloadUrl);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
            } else {
                ToastUtils.show(getContext(), "无法调用浏览器");
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("登录");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void login() {
        // Spaces added by the number watcher are removed, so the grouped "123 4567 8901" counts as
        // 11 digits.
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String password = mPasswordEditText.getText().toString().trim();
        if (ValidationUtils.isEmpty(userName)) {
            showToast("手机号码不能为空");
        } else if (userName.length() != 11) {
            showToast("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            showToast("该手机号码不可用");
        } else if (ValidationUtils.isEmpty(password)) {
            showToast("密码不能为空");
        } else if (!ValidationUtils.isPassword(password)) {
            showToast("密码必须为6-16位");
        } else {
            // A new attempt cancels the previous request before a new one is started.
            if (mLastController != null) {
                mLastController.cancelController();
            }
            mLastController = UserController.getInstance().login(Account.newAccount(0L), 1, userName, password, "", 0, "86", new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    // Dismissing the progress dialog cancels the request and clears the reference,
                    // so closing it stops the login.
                    getDialogModule().showProgressDialog("正在登录中,请稍候...", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mLastController != null) {
                                mLastController.cancelController();
                                mLastController = null;
                            }
                        }
                    });
                }

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    // The reference is cleared before the dialog is dismissed, so its dismiss
                    // listener finds null and does not cancel the finished request.
                    mLastController = null;
                    getDialogModule().dismissDialog();

                    // Opens the main screen after 500 ms, then asks ActivitiesHelper to close all
                    // other activities except MainActivity, this one included.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.launch(getActivity());
                            ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                        }
                    }, 500);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    if (error.getCode() == 4101) {
                    } else if (error.getCode() == 4105) {
                    }
                    // Same order as in onNext: clear the request, close the dialog, then show the
                    // server's error detail.
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    showToast(error.getDetail());
                }
            });
        }
    }

    private class PasswordEditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleView.setVisibility(View.GONE);
            } else {
                mCancleView.setVisibility(View.VISIBLE);
            }

            // Copies every character except Chinese ones; the text is rewritten only if one was
            // found.
            boolean isChinese = false;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (AndroidUtils.isChinese(c)) {
                    isChinese = true;
                } else {
                    sb.append(c);
                }
            }
            // The rewrite calls this watcher again, but that pass finds no Chinese characters and
            // leaves the text alone, so it ends after one extra call.
            if (isChinese) {
                mPasswordEditText.setText(sb.toString());
                mPasswordEditText.setSelection(sb.toString().length());
            }
        }
    }

    private void showToast(CharSequence text) {
        // Hides the previous toast first, so quick repeated messages replace each other instead of
        // stacking.
        if (mCToast != null) {
            mCToast.hide();
        }
        mCToast = CToast.makeText(getApplicationContext(), text, 2000);
        mCToast.show();
    }

}
