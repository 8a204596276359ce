/*
 * Shows a scanned QR code result passed by launch in the "result" extra, under a fixed title, with
 * the back button closing the screen.
 */
package callara.client.android.petstar.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class ResultActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private ImageView mResultImage;
    private TextView mResultText;

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity, String result) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ResultActivity.class)
                    .putExtra("result", result));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initTitleBar();
        mResultImage = (ImageView) findViewById(R.id.result_image);
        mResultText = (TextView) findViewById(R.id.result_text);
        String result = getIntent().getStringExtra("result");
        // A missing or empty result leaves the text view as the layout defines it.
        if (!TextUtils.isEmpty(result)) {
            mResultText.setText(result);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("二维码结果");
        // Back finishes only this screen and returns to the one that launched it.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
