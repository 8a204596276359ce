/*
 * Shows a coin-task detail page whose URL and task type come from the launch intent, with a bottom
 * button that depends on the task. After the page loads, ShopController reports whether the task
 * is already finished for the logged-in account. The type minus one indexes sButtonNames to pick
 * the label, and an empty label leaves the button hidden. An unfinished task's button leads to the
 * screen where it can be done. A completed add-pet task, reported through onActivityResult, posts
 * SynTaskEvent and closes this screen.
 */
package callara.client.android.petstar.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.event.JumpToChoiceSharesEvent;
import callara.client.android.petstar.ui.event.JumpToSharesEvent;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class CoinTaskWebViewActivity extends WebViewActivity {
    /**
     * Indexed by type minus one, so type 1 maps to index 0 and type 12 to index 11, and an empty
     * entry means that task gets no button. For example, type 2 gives index 1, the second label,
     * and its click opens AddPetActivity.
     */
    private static final String[] sButtonNames = new String[] {
            "马上去完善",
            "马上去添加",
            "",
            "",
            "马上去邀请",
            "去发布分享",
            "去评论",
            "",
            "去点赞",
            "",
            "",
            ""
    };

    /**
     * Matched in onActivityResult to recognise the reply from AddPetActivity.
     */
    private static final int REQUEST_CODE_COMPLETE_TASK = 1209;

    /**
     * The type is passed as a long and read back with getLongExtra, then narrowed to int in
     * onCreate.
     */
    public static void launch(Activity activity, long type, String url) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CoinTaskWebViewActivity.class)
                    .putExtra("type", type).putExtra("url", url));
        }
    }

    private int mType;
    private int mIndex;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing type gives -1, so mIndex becomes -2 and the check below finishes the activity,
        // and an empty or missing url does the same.
        mType = (int) intent.getLongExtra("type", -1);
        mIndex = mType - 1;
        mUrl = intent.getStringExtra("url");
        if (mIndex < 0 || TextUtils.isEmpty(mUrl)) {
            finish();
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

    private TextView mTaskButtonView;
    @Override
    public void onInitView() {
        mTaskButtonView = (TextView) findViewById(R.id.task_button);
    }

    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();
    @Override
    public void onLoadWebView(WebView webView, LoadingView layer) {
        mCommandHandlersList.add(new YourPetCommandHandlers(this));
        loadUrl(mUrl);
        
        ShopController.getInstance().isFinishTask(getLoginAccount(), mType, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean finish, Object... args) {
                // Keeps the array access in range: a type above 12 gives an index past the end,
                // and no button is shown.
                if (mIndex < 0 || mIndex >= sButtonNames.length) {
                    return;
                }
                String buttonName = sButtonNames[mIndex];
                if (TextUtils.isEmpty(buttonName)) {
                    return;
                }
                mTaskButtonView.setVisibility(View.VISIBLE);
                // A finished task shows a fixed label on a gray background and gets no click
                // listener, so tapping it does nothing.
                if (finish) {
                    mTaskButtonView.setText("当天任务已完成");
                    mTaskButtonView.setBackgroundResource(R.drawable.corners_gray_background);
                } else {
                    mTaskButtonView.setText(sButtonNames[mIndex]);
                    mTaskButtonView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            // Only indexes 0, 1, 4, 5, 6 and 8 have actions, which are exactly the
                            // non-empty labels in sButtonNames.
                            if (mIndex == 0) {
                                AccountInfoActivity.launch(getActivity());
                            } else if (mIndex == 1) {
                                // Started for a result so that onActivityResult can see whether
                                // the pet was added as part of the task.
                                AddPetActivity.launchCompleteTask(getActivity(), REQUEST_CODE_COMPLETE_TASK);
                            } else if (mIndex == 4) {
                                InviteFriendActivity.launch(getActivity());
                            } else if (mIndex == 5 || mIndex == 6 || mIndex == 8) {
                                // Brings MainActivity forward and asks ActivitiesHelper to close
                                // all activities except MainActivity. It then posts the two
                                // share-related events on the common bus 200 ms later rather than
                                // at once.
                                MainActivity.launchToShares(getActivity());
                                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                                        EventBusUtil.getInstance().getCommonEventBus().post(new JumpToChoiceSharesEvent());
                                    }
                                }, 200L);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public List<CommandHandlers> onGetCommandHandlers() {
        return mCommandHandlersList;
    }

    @Override
    public boolean isInterceptUrlShowRightButton() {
        return true;
    }

    @Override
    public boolean isInterceptUrlTitle() {
        return false;
    }

    /**
     * Only REQUEST_CODE_COMPLETE_TASK is handled. The result must be RESULT_OK and carry
     * completeTask set to true before SynTaskEvent is posted and the page closes. A cancelled
     * result or missing data leaves the page open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_COMPLETE_TASK:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getBooleanExtra("completeTask", false)) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new SynTaskEvent());
                        finish();
                    }
                }
                break;
        }
    }
}
