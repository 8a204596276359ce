/*
 * Lets the logged-in user edit notification preferences through nine switches and keeps them in
 * two places. Sound and vibrate live only in local Account fields and are written by saveLocal.
 * The other seven map to bits of the account's integer notice setting, which upload rebuilds and
 * sends through UserController. onCreate binds the views, then initAccountNoticeSetting applies
 * the stored state, and only after that does initListener attach change handlers. The master
 * switch clears and disables seven dependent switches, and the boolean fields remember their
 * states so that turning it back on restores them.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

public class MessageNoticeSettingActivity extends PetstarActivity {

    private SwitchButton mAllCheckBox;

    private SwitchButton mShowDetailCheckBox;

    private SwitchButton mSoundCheckBox;

    private SwitchButton mVibrateCheckBox;

    private SwitchButton mNewMessageCheckBox;

    private SwitchButton mNewCommentCheckBox;

    private SwitchButton mNewLikeCheckBox;

    private SwitchButton mSystemCheckBox;

    private SwitchButton mHarassCheckBox;

    /**
     * Snapshot of each dependent switch, taken at load time and whenever the master switch is
     * turned off, and written back to the switches when it is turned on; saveLocal and upload
     * never read these fields.
     */
    private boolean mSoundCheckBoxIsCheck;

    private boolean mVibrateCheckBoxIsCheck;

    private boolean mNewMessageCheckBoxIsCheck;

    private boolean mNewCommentCheckBoxIsCheck;

    private boolean mNewLikeCheckBoxIsCheck;

    private boolean mSystemCheckBoxIsCheck;

    private boolean mHarassCheckBoxIsCheck;
    
    private TitleBar mTitleBar;

    /**
     * Starts this screen from the given activity; a null activity is ignored.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MessageNoticeSettingActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_msg_notice);
        mAllCheckBox = (SwitchButton) findViewById(R.id.all_cb);
        mShowDetailCheckBox = (SwitchButton) findViewById(R.id.show_detail_cb);
        mSoundCheckBox = (SwitchButton) findViewById(R.id.sound_cb);
        mVibrateCheckBox = (SwitchButton) findViewById(R.id.vibrate_cb);
        mNewMessageCheckBox = (SwitchButton) findViewById(R.id.newmessage_cb);
        mNewCommentCheckBox = (SwitchButton) findViewById(R.id.newcomment_cb);
        mNewLikeCheckBox = (SwitchButton) findViewById(R.id.newlike_cb);
        mSystemCheckBox = (SwitchButton) findViewById(R.id.system_cb);
        mHarassCheckBox = (SwitchButton) findViewById(R.id.harass_cb);
        // Order matters: switches are bound first, stored values are applied while no change
        // handler exists yet, and only then are the handlers attached.
        initTitleBar();
        initAccountNoticeSetting();
        initListener();
    }

    private void initListener() {
        mAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the master on restores the last snapshot; turning it off first saves the
                // current states and then clears them, so going off and back on returns the same
                // choices.
                if (isChecked) {
                    mSoundCheckBox.setChecked(mSoundCheckBoxIsCheck);
                    mVibrateCheckBox.setChecked(mVibrateCheckBoxIsCheck);
                    mNewMessageCheckBox.setChecked(mNewMessageCheckBoxIsCheck);
                    mNewCommentCheckBox.setChecked(mNewCommentCheckBoxIsCheck);
                    mNewLikeCheckBox.setChecked(mNewLikeCheckBoxIsCheck);
                    mSystemCheckBox.setChecked(mSystemCheckBoxIsCheck);
                    mHarassCheckBox.setChecked(mHarassCheckBoxIsCheck);
                } else {
                    mSoundCheckBoxIsCheck = mSoundCheckBox.isChecked();
                    mVibrateCheckBoxIsCheck = mVibrateCheckBox.isChecked();
                    mNewMessageCheckBoxIsCheck = mNewMessageCheckBox.isChecked();
                    mNewCommentCheckBoxIsCheck = mNewCommentCheckBox.isChecked();
                    mNewLikeCheckBoxIsCheck = mNewLikeCheckBox.isChecked();
                    mSystemCheckBoxIsCheck = mSystemCheckBox.isChecked();
                    mHarassCheckBoxIsCheck = mHarassCheckBox.isChecked();
                    mSoundCheckBox.setChecked(false);
                    mVibrateCheckBox.setChecked(false);
                    mNewMessageCheckBox.setChecked(false);
                    mNewCommentCheckBox.setChecked(false);
                    mNewLikeCheckBox.setChecked(false);
                    mSystemCheckBox.setChecked(false);
                    mHarassCheckBox.setChecked(false);
                }
                // Dependent switches are editable only while the master is on; show-detail is not
                // among them and stays editable either way.
                mSoundCheckBox.setEnabled(isChecked);
                mVibrateCheckBox.setEnabled(isChecked);
                mNewMessageCheckBox.setEnabled(isChecked);
                mNewCommentCheckBox.setEnabled(isChecked);
                mNewLikeCheckBox.setEnabled(isChecked);
                mSystemCheckBox.setEnabled(isChecked);
                mHarassCheckBox.setEnabled(isChecked);
                // Both stores are written because the dependents include the locally kept sound
                // and vibrate switches as well as the uploaded bits.
                saveLocal();
                upload();
            }
        });
        // Sound and vibrate are kept only on the local account, so their handlers save locally and
        // never upload.
        mSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLocal();
            }
        });
        mVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLocal();
            }
        });
        // Each of these handlers sends the whole rebuilt setting, not only the bit that was
        // toggled.
        mHarassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
        mSystemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
        mNewLikeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
        mNewMessageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
        mNewCommentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
        mShowDetailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upload();
            }
        });
    }

    private void initAccountNoticeSetting() {
        // Expects a logged-in account, because the result is used directly without a check.
        Account account = AccountManager.getInstance().getLoginAccount();
        int noticeSetting = account.getNoticeSetting();
        // Byte index 3 of the converted setting holds the six switch bits read below, and byte
        // index 2 holds the detail bit. For example, bit indexes 0, 1 and 5 set in byte 3 turn on
        // harass, system and the master switch, and leave like, comment and message off.
        byte setting0 = Helper.int2Bytes(noticeSetting)[3];
        byte setting1 = Helper.int2Bytes(noticeSetting)[2];
        mHarassCheckBox.setChecked(BitUtils.checkBitValue(setting0, 0));
        mSystemCheckBox.setChecked(BitUtils.checkBitValue(setting0, 1));
        mNewLikeCheckBox.setChecked(BitUtils.checkBitValue(setting0, 2));
        mNewCommentCheckBox.setChecked(BitUtils.checkBitValue(setting0, 3));
        mNewMessageCheckBox.setChecked(BitUtils.checkBitValue(setting0, 4));
        mAllCheckBox.setChecked(BitUtils.checkBitValue(setting0, 5));
        // Negated because the stored bit means details are hidden: with bit 0 of byte 2 set, the
        // show-detail switch starts off.
        mShowDetailCheckBox.setChecked(!BitUtils.checkBitValue(setting1, 0));
        mSoundCheckBox.setChecked(account.isShowNoticeHasSound());
        mVibrateCheckBox.setChecked(account.isShowNoticeHasVibrate());
        // The snapshot is taken from the stored values before any clearing below, so a master
        // switch that loads as off still remembers which dependents were on and restores them when
        // it is turned on.
        mSoundCheckBoxIsCheck = mSoundCheckBox.isChecked();
        mVibrateCheckBoxIsCheck = mVibrateCheckBox.isChecked();
        mNewMessageCheckBoxIsCheck = mNewMessageCheckBox.isChecked();
        mNewCommentCheckBoxIsCheck = mNewCommentCheckBox.isChecked();
        mNewLikeCheckBoxIsCheck = mNewLikeCheckBox.isChecked();
        mSystemCheckBoxIsCheck = mSystemCheckBox.isChecked();
        mHarassCheckBoxIsCheck = mHarassCheckBox.isChecked();
        // Repeats the off branch of the master listener by hand, since no listener is attached yet
        // at this point.
        if (!mAllCheckBox.isChecked()) {
            mSoundCheckBox.setChecked(false);
            mVibrateCheckBox.setChecked(false);
            mNewMessageCheckBox.setChecked(false);
            mNewCommentCheckBox.setChecked(false);
            mNewLikeCheckBox.setChecked(false);
            mSystemCheckBox.setChecked(false);
            mHarassCheckBox.setChecked(false);
            mSoundCheckBox.setEnabled(false);
            mVibrateCheckBox.setEnabled(false);
            mNewMessageCheckBox.setEnabled(false);
            mNewCommentCheckBox.setEnabled(false);
            mNewLikeCheckBox.setEnabled(false);
            mSystemCheckBox.setEnabled(false);
            mHarassCheckBox.setEnabled(false);

        }
    }
    
    /**
     * Looks the title bar up in the inflated layout, so it must run after setContentView; back
     * finishes the activity.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("消息提醒");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();

            }
        });
    }

    /**
     * Writes only sound and vibrate into the login account and commits them with
     * updateToLoginAccount. Switch states are read at call time, so once the master is off both
     * are saved as false.
     */
    private void saveLocal() {
        Account account = AccountManager.getInstance().getLoginAccount();
        account.setShowNoticeHasSound(mSoundCheckBox.isChecked());
        account.setShowNoticeHasVibrate(mVibrateCheckBox.isChecked());
        account.updateToLoginAccount();
    }

    private void upload() {
        Account account = AccountManager.getInstance().getLoginAccount();
        // Starts from the account's current integer so that bits this screen does not manage are
        // carried over unchanged; only bit indexes 0 to 5 of byte 3 and bit 0 of byte 2 are
        // overwritten.
        int noticeSetting = account.getNoticeSetting();
        byte[] settings = Helper.int2Bytes(noticeSetting);
        // Same bit layout as initAccountNoticeSetting: index 0 harass, 1 system, 2 like, 3
        // comment, 4 message, 5 master.
        if (mHarassCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 0, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 0, (byte) 0);
        }
        if (mSystemCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 1, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 1, (byte) 0);
        }
        if (mNewLikeCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 2, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 2, (byte) 0);
        }
        if (mNewCommentCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 3, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 3, (byte) 0);
        }
        if (mNewMessageCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 4, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 4, (byte) 0);
        }
        if (mAllCheckBox.isChecked()) {
            settings[3] = BitUtils.setBitValue(settings[3], 5, (byte) 1);
        } else {
            settings[3] = BitUtils.setBitValue(settings[3], 5, (byte) 0);
        }
        // The bit is set when details are hidden
        if (mShowDetailCheckBox.isChecked()) {
            settings[2] = BitUtils.setBitValue(settings[2], 0, (byte) 0);
        } else {
            settings[2] = BitUtils.setBitValue(settings[2], 0, (byte) 1);
        }
        // Only onError is overridden: it shows the error's detail as a toast and leaves the
        // switches as the user set them.
        UserController.getInstance().updateNoticeSetting(getLoginAccount(), Helper.bytes2Int(settings), new Listener<Boolean>() {

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getActivity(), error.getDetail());
            }
        });
    }
}
