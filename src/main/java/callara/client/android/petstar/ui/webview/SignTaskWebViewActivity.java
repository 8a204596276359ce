/*
 * Shows a sign-in task page in the web view, with a native sign button below it. onLoadWebView
 * asks ShopController for the task info of TASK_TYPE behind a progress dialog. On success it
 * stores the counts, and refreshUI loads the detail URL and sets up the button; on failure the
 * screen closes. A tap on the button while today is not yet signed calls daySign. When that
 * succeeds, the button switches to its signed state, the page's taskCallback script gets the new
 * count, and a SignFinishEvent is posted on the common event bus.
 */
package callara.client.android.petstar.ui.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.event.SignFinishEvent;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class SignTaskWebViewActivity extends WebViewActivity {

    /**
     * Task type sent both to getTaskInfo and to getSignTaskDetailUrl.
     */
    public static final int TASK_TYPE = 19;

    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();

    /**
     * Holds the pending task-info request. Both callbacks set it to null, so the dismiss listener
     * can tell a user cancel (still set) from a normal dismiss (null).
     */
    private Controller mLastSignTaskController;

    private TextView mTaskButtonView;
    private int mCoinCount;

    private int mFinishTaskCount;
    /**
     * Set from todayFinish == 1; any other value counts as not yet signed today.
     */
    private boolean isTodayFinish;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SignTaskWebViewActivity.class));
        }
    }

    @Override
    public int onGetContentViewLayoutId() {
        return R.layout.activity_cointask_webview;
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView("详情");
    }

    @Override
    public void onInitView() {
        mTaskButtonView = (TextView) findViewById(R.id.task_button);
    }

    @Override
    public boolean isInterceptUrlTitle() {
        return false;
    }

    @Override
    public void onLoadWebView(final WebView webview, final LoadingView loadingView) {

        mCommandHandlersList.add(new YourPetCommandHandlers(this));

        mLastSignTaskController = ShopController.getInstance().getTaskInfo(getLoginAccount(), TASK_TYPE, new Listener<ScoreTaskBean>() {
            @Override
            public void onStart(Controller controller) {
                // Dismissing this dialog while the request is still pending cancels the request
                // and closes the screen.
                getDialogModule().showProgressDialog("正在加载,请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastSignTaskController != null) {
                            mLastSignTaskController.cancelController();
                            mLastSignTaskController = null;
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, ScoreTaskBean result, Object... otherResults) {
                // The field must be cleared before dismissDialog, or the dismiss listener would
                // cancel and finish the screen.
                mLastSignTaskController = null;
                getDialogModule().dismissDialog();

                mFinishTaskCount = result.finishCount;
                isTodayFinish = result.todayFinish == 1;
                mCoinCount = result.coinCount;
                refreshUI();

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLastSignTaskController = null;
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
                // On error the page is never loaded. The user sees the error detail as a toast and
                // the screen closes.
                finish();
            }
        });


    }

    private void refreshUI() {

        // The third argument is the count after today's sign-in. With finishCount 3 and today not
        // yet signed, the call is (19, 3, 4); if today is already signed, it is (19, 3, 3).
        String url = WebUrlConfig.getSignTaskDetailUrl(TASK_TYPE, mFinishTaskCount, mFinishTaskCount + (isTodayFinish ? 0 : 1));
        loadUrl(url);

        mTaskButtonView.setVisibility(View.VISIBLE);

        if (isTodayFinish) {
            mTaskButtonView.setText("已签到");
            mTaskButtonView.setTextColor(Color.LTGRAY);
            mTaskButtonView.setBackgroundResource(R.drawable.corners_stroke_white_background_small_8);


        } else {
            // A positive coinCount adds a plus and the number to the label, so 5 adds "+5". A
            // count of 0 or less leaves the plain label.
            mTaskButtonView.setText("签到" + (mCoinCount > 0 ? "+" + mCoinCount : ""));
            mTaskButtonView.setTextColor(Color.WHITE);

            mTaskButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {

                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10012));

                    BusinessControllers.getInstance().daySign(getLoginAccount(), new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean result, Object... otherResults) {
                            ToastUtils.show(getContext(), "签到成功!");

                            isTodayFinish = true;

                            mTaskButtonView.setText("已签到");
                            mTaskButtonView.setTextColor(Color.LTGRAY);
                            mTaskButtonView.setBackgroundResource(R.drawable.corners_stroke_white_background_small_8);
                            // Clearing the listener stops a second daySign from the same button.
                            // The already-signed branch of refreshUI never sets one.
                            mTaskButtonView.setOnClickListener(null);

                            // Passes the new count, finishCount + 1, as both string arguments to
                            // the page's taskCallback, so 3 becomes taskCallback("4","4").
                            // mFinishTaskCount itself is not updated.
                            loadUrl("javascript:taskCallback(\"" + (mFinishTaskCount + 1) + "\",\"" + (mFinishTaskCount + 1) + "\")");

                            // 发送签到完成事件
                            EventBusUtil.getInstance().getCommonEventBus().post(new SignFinishEvent());
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // Keeps the Listener's default error handling, then shows the detail.
                            // The button stays active, so the user can tap again.
                            super.onError(controller, error);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
                }
            });
        }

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
