/*
 * Shows the web page for one kind of pet notice and lets the user set that notice up from a bottom
 * button. The pet, the notice and an optional assisting notice arrive as serializable intent
 * extras, and the pet's race id and the notice type build the page URL. For immunity and worm
 * notices, the button first asks NoticeController for earlier notice data. It then either reopens
 * the old notice through petNoticeReOpen or asks a yes/no question and opens the matching setup
 * screen. mLastController holds the request in flight, and the screen closes itself when a
 * PetNoticeChangeEvent for the same pet and notice type arrives on the common event bus.
 */
package callara.client.android.petstar.ui.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.controller.NoticeController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.notice.NoticeCommonActivity;
import callara.client.android.petstar.ui.notice.NoticeImmunityActivity;
import callara.client.android.petstar.ui.notice.NoticeWormsActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class PetNoticeWebViewActivity extends WebViewActivity {

    /**
     * Passes the assisting notice under the key assistNotices. The overload below leaves it out,
     * so onCreate then reads null for it.
     */
    public static void launch(Activity activity, PetBean petBean, PetNoticeBean petNoticeBean,
                              PetNoticeBean assistNoticeBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetNoticeWebViewActivity.class)
                    .putExtra("PetBean", petBean)
                    .putExtra("PetNoticeBean", petNoticeBean)
                    .putExtra("assistNotices", assistNoticeBean));
        }
    }

    public static void launch(Activity activity, PetBean petBean, PetNoticeBean petNoticeBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetNoticeWebViewActivity.class)
                    .putExtra("PetBean", petBean)
                    .putExtra("PetNoticeBean", petNoticeBean));
        }
    }

    private PetBean mPetBean;
    private PetNoticeBean mPetNoticeBean;
    private PetNoticeBean mAssistPetNoticesBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPetNoticeBean = (PetNoticeBean) intent.getSerializableExtra("PetNoticeBean");
        mPetBean = (PetBean) intent.getSerializableExtra("PetBean");
        mAssistPetNoticesBean = (PetNoticeBean) intent.getSerializableExtra("assistNotices");
        // The pet, its breed and the notice are all used later: the notice gives the title, and
        // the breed's raceId builds the URL.
        if (mPetBean == null || mPetNoticeBean == null || mPetBean.breed == null) {
            finish();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in finish() or onDestroy(), so the two stay paired for
        // each instance.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public int onGetContentViewLayoutId() {
        return R.layout.activity_petnotice_web_view;
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView(mPetNoticeBean.getName());
    }

    private TextView mBottomView;
    @Override
    public void onInitView() {
        mBottomView = (TextView) findViewById(R.id.bottom_view);
        mBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Immunity and both worm types go through the history lookup. Bath opens
                // NoticeCommonActivity with the assisting notice, and any other type up to 11
                // opens it without one. Higher types do nothing.
                if (mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_IMMUNE
                        || mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_ANTI_WORMS
                        || mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_ANTI_WORMS_OUTSIDE) {
                    getPetNoticeHistory();
                } else if(mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_BATH){
                    NoticeCommonActivity.launch(getActivity(), mPetBean, mPetNoticeBean, mAssistPetNoticesBean);
                }else if(mPetNoticeBean.type <= 11){
                    NoticeCommonActivity.launch(getActivity(), mPetBean, mPetNoticeBean);
                }
            }
        });
    }

    /**
     * Receives one YourPetCommandHandlers when the page loads and is returned to the base class by
     * onGetCommandHandlers.
     */
    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();
    @Override
    public void onLoadWebView(WebView webView, LoadingView layer) {
        mCommandHandlersList.add(new YourPetCommandHandlers(this));
        loadUrl(WebUrlConfig.getPetNoticeUrl(mPetBean.breed.raceId, mPetNoticeBean.type));
    }

    @Override
    public List<CommandHandlers> onGetCommandHandlers() {
        return mCommandHandlersList;
    }

    @Override
    public boolean isInterceptUrlShowRightButton() {
        return true;
    }

    /**
     * Asks whether the pet had the treatment before. Only the three history-checked types produce
     * a dialog, and any other type does nothing.
     */
    private void noHistoryData(){
        if (mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_IMMUNE) {
            showImuneDialog();
        } else if (mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_ANTI_WORMS) {
            showWormsDialog("以前是否进行过体内驱虫？");
        } else if (mPetNoticeBean.type == PetNoticeBean.NOTICE_TYPE_ANTI_WORMS_OUTSIDE) {
            showWormsDialog("以前是否进行过体外驱虫？");
        }
    }

    /**
     * The request in flight, either the history lookup or the reopen. Starting a new one,
     * dismissing its progress dialog or finishing the activity cancels it and clears this field.
     */
    private Controller mLastController;
    private void getPetNoticeHistory() {
        // Cancels an earlier request first, so a second tap does not leave two lookups answering
        // the same dialogs.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = NoticeController.getInstance().getPetNoticeHistory(getLoginAccount(), mPetBean.id, mPetNoticeBean.type,
                new Listener<GetPetNoticeHistoryBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // Dismissing this progress dialog cancels the pending request through
                        // cancelController and clears mLastController.
                        getDialogModule().showProgressDialog("请稍后...",
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (mLastController != null) {
                                            mLastController.cancelController();
                                            mLastController = null;
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onNext(Controller controller, GetPetNoticeHistoryBean getPetNoticeHistoryBean, Object... args) {
                        getDialogModule().dismissDialog();
                        // Earlier data counts as present when any of lastTime, nextTime or
                        // noticeDay is non-zero. With lastTime 0, nextTime 0 and noticeDay 7, the
                        // user is still asked whether to reuse it. A null bean, a null notice or
                        // all three at zero falls through to noHistoryData.
                        if (getPetNoticeHistoryBean != null && getPetNoticeHistoryBean.notice != null &&
                                (getPetNoticeHistoryBean.notice.lastTime != 0 || getPetNoticeHistoryBean.notice.nextTime != 0 || getPetNoticeHistoryBean.notice.noticeDay != 0)) {
                            // Choosing yes reopens the stored notice, and choosing no carries on
                            // as if there were no history.
                            getDialogModule().showTwoButtonDialog("是否使用原来的提醒数据？",
                                    "是", "否", R.color.vi,
                                    new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            reOpen();
                                        }
                                    }, new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            noHistoryData();
                                        }
                                    });
                        } else {
                            noHistoryData();
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        getDialogModule().dismissDialog();
                        // On failure the progress dialog is closed and the error detail is shown
                        // as a toast, and the screen stays open.
                        ToastUtils.show(getActivity(), clientException.getDetail());
                    }
                });
    }

    /**
     * Follows the same cancel-then-replace rule for mLastController as getPetNoticeHistory.
     */
    private void reOpen() {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = NoticeController.getInstance().petNoticeReOpen(getLoginAccount(), mPetBean.id, mPetNoticeBean.type,
                new Listener<GetPetNoticeHistoryBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("请稍后...",
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (mLastController != null) {
                                            mLastController.cancelController();
                                            mLastController = null;
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onNext(Controller controller, GetPetNoticeHistoryBean getPetNoticeHistoryBean, Object... args) {
                        getDialogModule().dismissDialog();
                        // The returned nextTime is copied into the notice bean before it is passed
                        // on, so DisplayNoticeActivity gets the reopened date, and this screen
                        // then closes.
                        mPetNoticeBean.setNextTime(getPetNoticeHistoryBean.notice.nextTime);
                        DisplayNoticeActivity.launch(getActivity(), mPetNoticeBean.type, mPetBean.id, mPetNoticeBean.nextTime);
                        finish();
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getActivity(), clientException.getDetail());
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers to methods named onEventMainThread on the main thread. This closes the
     * page when a change is reported for this pet's notice of the same type.
     */
    public void onEventMainThread(PetNoticeChangeEvent petNoticeChangeEvent) {
        if (petNoticeChangeEvent.petId == mPetBean.id && petNoticeChangeEvent.noticeType == mPetNoticeBean.type) {
            finish();
        }
    }

    /**
     * The last argument to NoticeImmunityActivity.launch is true for yes and false for no, and the
     * assisting notice is passed on in both cases.
     */
    private void showImuneDialog() {
        getDialogModule().showTwoButtonDialog("以前是否免疫过？",
                "是", "否",
                R.color.vi, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                NoticeImmunityActivity.launch(getActivity(), mPetBean, mPetNoticeBean, mAssistPetNoticesBean, true);
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                NoticeImmunityActivity.launch(getActivity(), mPetBean, mPetNoticeBean, mAssistPetNoticesBean, false);
            }
        });
    }

    /**
     * The title is chosen per worm type by noHistoryData, and the answer reaches
     * NoticeWormsActivity as true for yes and false for no, with no assisting notice.
     */
    private void showWormsDialog(String title) {
        getDialogModule().showTwoButtonDialog(title, "是",
                "否", R.color.vi, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                NoticeWormsActivity.launch(getActivity(), mPetBean, mPetNoticeBean, true);
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                NoticeWormsActivity.launch(getActivity(), mPetBean, mPetNoticeBean, false);
            }
        });
    }
}
