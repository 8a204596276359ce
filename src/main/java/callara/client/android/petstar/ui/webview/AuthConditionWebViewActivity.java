/*
 * Shows the authentication-information web page on top of WebViewActivity. The base class calls
 * back into this class for the layout, title, views, page load and command handlers. A bottom text
 * view opens AuthConditionActivity. The page is loaded with one YourPetCommandHandlers registered.
 */
package callara.client.android.petstar.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.person.me.AuthConditionActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class AuthConditionWebViewActivity extends WebViewActivity {

    /**
     * Does nothing when activity is null, so callers need no null check of their own.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AuthConditionWebViewActivity.class));
        }
    }

    /**
     * Filled in onLoadWebView and handed to the base class through onGetCommandHandlers, so it
     * stays empty until the page is loaded.
     */
    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();

    @Override
    public int onGetContentViewLayoutId() {
        return R.layout.activity_authcondition_web_view;
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView("认证信息");
    }

    private TextView mAuthConditionView;
    @Override
    public void onInitView() {
        mAuthConditionView = (TextView) findViewById(R.id.bottom_view);
        // OnClickListener here is the app's own class, and onClickNotFast is the callback it asks
        // for in place of onClick.
        mAuthConditionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AuthConditionActivity.launch(getActivity());
            }
        });
    }

    @Override
    public void onLoadWebView(WebView webView, LoadingView layer) {
        mCommandHandlersList.add(new YourPetCommandHandlers(this));
        loadUrl(WebUrlConfig.AUTHCONDITION_URL);
    }

    @Override
    public List<CommandHandlers> onGetCommandHandlers() {
        return mCommandHandlersList;
    }

    @Override
    public boolean isInterceptUrlShowRightButton() {
        return true;
    }
}
