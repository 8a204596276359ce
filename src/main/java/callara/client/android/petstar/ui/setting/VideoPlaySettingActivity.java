package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import callara.client.android.library.account.Account;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

/**
 * When shared videos play by themselves: 1 always, 2 only on Wi-Fi (also the unset -1), 0 never.
 * Kept on the local login account, where the share lists read it.
 */
public class VideoPlaySettingActivity extends PetstarActivity {

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VideoPlaySettingActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play_setting);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getSettingTitle());
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        RadioGroup playSettingGroup = (RadioGroup) findViewById(R.id.play_setting_group);
        int playSetting = getPlaySetting(getLoginAccount());
        playSettingGroup.check(playSetting == 1 ? R.id.play_always : playSetting == 0 ? R.id.play_never : R.id.play_wifi);
        playSettingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Account account = getLoginAccount();
                setPlaySetting(account, checkedId == R.id.play_always ? 1 : checkedId == R.id.play_never ? 0 : 2);
                account.updateToLoginAccount();
            }
        });
    }

    protected String getSettingTitle() {
        return "动态视频自动播放";
    }

    protected int getPlaySetting(Account account) {
        return account.getVideoSharePlaySetting();
    }

    protected void setPlaySetting(Account account, int playSetting) {
        account.setVideoSharePlaySetting(playSetting);
    }
}
