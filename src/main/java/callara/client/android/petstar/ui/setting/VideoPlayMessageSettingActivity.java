package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;

import callara.client.android.library.account.Account;

/**
 * The same choice as VideoPlaySettingActivity, for video messages in chats.
 */
public class VideoPlayMessageSettingActivity extends VideoPlaySettingActivity {

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VideoPlayMessageSettingActivity.class));
        }
    }

    @Override
    protected String getSettingTitle() {
        return "聊天视频自动播放";
    }

    @Override
    protected int getPlaySetting(Account account) {
        return account.getVideoMessagePlaySetting();
    }

    @Override
    protected void setPlaySetting(Account account, int playSetting) {
        account.setVideoMessagePlaySetting(playSetting);
    }
}
