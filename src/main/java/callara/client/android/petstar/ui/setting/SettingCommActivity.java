/*
 * Shows the general settings screen, whose two rows each open a further screen: one for video-play
 * message settings and one for choosing the chat background.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.ChoiceChatBackgroundCommActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class SettingCommActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private View mChatBgLayout;
    private View mVideoPlayLayout;

    /**
     * Does nothing when the activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SettingCommActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_comm);
        initTitleBar();

        mChatBgLayout = findViewById(R.id.layout_chat_bg);
        mVideoPlayLayout = findViewById(R.id.layout_video_play);

        mVideoPlayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                VideoPlayMessageSettingActivity.launch(getActivity());
            }
        });

        mChatBgLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceChatBackgroundCommActivity.launch(getActivity());
            }
        });
    }

    /**
     * Only defers to the superclass; nothing on this screen is refreshed on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same title-bar pattern as the main settings screen: back arrow, title, no right-side view,
     * and the left view finishes the activity.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("通用设置");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
