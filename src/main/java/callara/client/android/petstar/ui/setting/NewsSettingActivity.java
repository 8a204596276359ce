/*
 * Lets the user switch news reception and news push on or off, kept as bits 6 and 7 of the byte at
 * index 3 of the account's notice-setting int. refreshData sets both switches from those bits, and
 * listeners attached afterwards keep push off while reception is off and log statistics events.
 * finish calls save, which writes both bits back into the current setting and sends the whole int
 * through UserController.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 资讯设置
 */
public class NewsSettingActivity extends PetstarActivity {

    private UserAvatarView mIcon;
    private TitleBar mTitleBar;
    private SwitchButton mReceiveNewsCheckBox,mPushNewsCheckBox;

    public static void launch(Activity context) {
        if (context != null)
            context.startActivity(new Intent(context, NewsSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_news_setting);

        initTitleBar();

        mReceiveNewsCheckBox = (SwitchButton) findViewById(R.id.receive_news_cb);
        mPushNewsCheckBox = (SwitchButton) findViewById(R.id.push_news_cb);

        mIcon = (UserAvatarView) findViewById(R.id.icon);

        // Builds a res URI from the drawable id so the avatar view shows a local resource.
        mIcon.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.icon_news_setting)).build(), false, true);

        // Runs before the listeners are set, so setting the initial switch states logs no
        // statistics event.
        refreshData();

        mReceiveNewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Map<String, Object> params = new HashMap<>();
                // Turning reception off also forces push off and hides new_layout; the logged type
                // is 1 for off and 2 for on.
                if (!isChecked) {
                    mPushNewsCheckBox.setChecked(false);
                    findViewById(R.id.new_layout).setVisibility(View.GONE);
                    params.put("type", 1);
                } else {
                    findViewById(R.id.new_layout).setVisibility(View.VISIBLE);
                    params.put("type", 2);
                }
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12213,params));
            }
        });

        mPushNewsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,Object> params = new HashMap<>();
                // Type is 1 when the push switch reports checked at click time and 2 otherwise.
                params.put("type", mPushNewsCheckBox.isChecked()?1:2);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12214,params));
            }
        });

        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12212));
    }

    private void refreshData(){
        Account account = AccountManager.getInstance().getLoginAccount();
        int notifySet = account.getNoticeSetting();
        // Only the byte at index 3 from Helper.int2Bytes is read; bit 6 drives reception and bit 7
        // drives push.
        byte bs = Helper.int2Bytes(notifySet)[3];

        mReceiveNewsCheckBox.setChecked(BitUtils.checkBitValue(bs,6));
        mPushNewsCheckBox.setChecked(BitUtils.checkBitValue(bs,7));
        // A stored push-on with reception off is shown as push off, so save then writes bit 7 as
        // 0.
        if (!mReceiveNewsCheckBox.isChecked()) {
            mPushNewsCheckBox.setChecked(false);
            findViewById(R.id.new_layout).setVisibility(View.GONE);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("资讯设置");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Saving follows every finish, including the title-bar back button, so leaving the screen
        // is what commits the switches.
        super.finish();
        save();
    }

    private void save(){
        Account account = AccountManager.getInstance().getLoginAccount();
        int notifySet = account.getNoticeSetting();
        byte[] bs = Helper.int2Bytes(notifySet);
        // The setting is read again from the account and only bits 6 and 7 of bs[3] change, so
        // every other bit and byte keeps its current value.
        if(mReceiveNewsCheckBox.isChecked()){
            bs[3] = BitUtils.setBitValue(bs[3], 6, (byte) 1);
        }else{
            bs[3] = BitUtils.setBitValue(bs[3], 6, (byte) 0);
        }
        if(mPushNewsCheckBox.isChecked()){
            bs[3] = BitUtils.setBitValue(bs[3], 7, (byte) 1);
        }else{
            bs[3] = BitUtils.setBitValue(bs[3], 7, (byte) 0);
        }
        // The null listener means the outcome of the update is not observed here.
        UserController.getInstance().updateNoticeSetting(getLoginAccount(),Helper.bytes2Int(bs),null);
    }

}
