/*
 * Shows a static about screen with a back-only title bar, a version label and five tappable rows.
 * In onCreate, each row is bound by view id through getUIModule().setViewInertOnClickListener to
 * an OnClickListener. Its onClickNotFast opens an in-app web page, the guide screen, the dialer or
 * an email chooser. The dialer and email rows first check that some app can handle the intent, and
 * show a toast when none can.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.IntentUtils;

public class AboutActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private static final String PHONE_NUM = "01000000000";
    private static final String EMAIL = "support@mail.example";
    private RoundLetterView mBreedTextView;

    /**
     * Starts this screen from the given activity; a null activity is ignored and nothing is
     * launched.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AboutActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Must run after setContentView, because it looks the title bar up in the inflated layout; the
     * left view acts as back and simply finishes the activity, and the right view is hidden.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("关于有宠");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTitleBar();
        mBreedTextView = (RoundLetterView) findViewById(R.id.type);
        // Version is shown as fixed text
        mBreedTextView.setTitleText("V 2.2.0");
        // Row listeners can only be registered after setContentView, since each one is bound by a
        // view id of the current layout.
        getUIModule().setViewInertOnClickListener(R.id.agreement, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.USER_PROTOCOL_URL, "有宠用户服务协议");
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.welcome, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                GuideActivity.launch(getActivity());
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.phone, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The availability check keeps startActivity from being called with an intent that
                // no installed app can handle; in that case the user only gets a toast.
                Intent intent = IntentUtils.dialPhone(PHONE_NUM);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "无法调用拨号器");
                }
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.email, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Subject and body are passed as empty strings, so only the recipient is filled
                // in; wrapping the intent in a chooser lets the user pick among several mail apps
                // rather than going straight to one.
                Intent intent = IntentUtils.sendEmail(EMAIL, "", "");
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(Intent.createChooser(intent, "选择要发送的邮箱"));
                } else {
                    ToastUtils.show(getActivity(), "没有找到可调用的邮箱客户端");
                }
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.website, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.ABOUT_WEB, "有宠\u2014最好玩的宠物社区");
            }
        });
    }
}
