/*
 * Full-screen preview of a single video message, passed as a serializable extra under the key
 * "video". If the extra is missing, the activity finishes before setting any layout; otherwise the
 * message is handed to MessageVideoView. A tap anywhere on the root view closes the preview.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.entity.VideoMessage;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.MessageVideoView;
import callara.client.android.petstar.ui.publicview.OnClickListener;

public class VideoMessagePreviewActivity extends PetstarActivity {

    private MessageVideoView mMessageVideoView;
    private View             mRootView;
    private VideoMessage     mVideoMessage;

    /**
     * The key "video" must match the one onCreate reads. A null activity starts nothing.
     */
    public static void launch(Activity activity, VideoMessage videoMessage) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VideoMessagePreviewActivity.class)
                .putExtra("video", videoMessage));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoMessage = (VideoMessage)getIntent().getSerializableExtra("video");
        // Returns right after finish(), so no views are looked up when there is nothing to show.
        if (mVideoMessage == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_message_preview);
        mMessageVideoView = (MessageVideoView) findViewById(R.id.videoview);
        mMessageVideoView.setupVideoMessageBean(mVideoMessage, 1.0f, false);

        mRootView = findViewById(R.id.root);
        // A tap on the background closes the preview.
        mRootView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

}
