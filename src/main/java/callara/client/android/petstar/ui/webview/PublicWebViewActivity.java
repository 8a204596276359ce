/*
 * Hosts a shared web view screen in one of five modes, chosen by the integer that each static
 * launcher puts under OPEN_TYPE. onCreate reads and checks the extras for that mode and finishes
 * early when the required value is missing. onInitTitleBar then adds a right-hand button by mode,
 * and onLoadWebView either loads the URL at once or first fetches it from a controller. mUrlString
 * is the shared state: it is set from the intent or from a fetch result, loadUrl shows it, and
 * share() builds its links from it. While the screen is registered on the common event bus,
 * address and payment events reload the page or load a payment result page.
 */
package callara.client.android.petstar.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.EditAddressSuccessEvent;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.pay.evnet.PayFailEvent;
import callara.client.android.pay.evnet.PaySuccessEvent;
import callara.client.android.petstar.CommandHandlers;
import callara.client.android.petstar.R;
import callara.client.android.petstar.WebViewYourPetCommandHandlers;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.find.coin.MallAccountActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class PublicWebViewActivity extends WebViewActivity {

    /**
     * Intent extra keys. The launchers write them and onCreate reads them back, so both sides must
     * use these same constants.
     */
    private static final String OPEN_TYPE = "open_type";

    private static final String BREED_ID = "breed_id";
    private static final String URL = "url";
    private static final String GAME_ICON = "game_icon";
    private static final String TITLE = "default_title";

    /**
     * Mode from the intent. It is 0 when the extra is absent, which onCreate treats as invalid and
     * finishes on.
     */
    private int mOpenType;
    private long mBreedId;
    /**
     * URL shown in the web view. For modes 3 and 5 it stays null until the fetch started in
     * onLoadWebView succeeds.
     */
    private String mUrlString;
    private String mGameIconString;
    private String mDefaultTitleString;

    /**
     * Handlers for commands from the page. The list is filled in onLoadWebView and handed to the
     * base class through onGetCommandHandlers.
     */
    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();

    /**
     * Mode 1 opens any URL with a fallback title. A null activity is ignored, and an empty URL
     * makes the new screen finish in onCreate.
     */
    public static void launch(Activity activity, String url, String defaultTitle) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 1)
                    .putExtra(TITLE, defaultTitle)
                    .putExtra(URL, url)
            );
        }
    }

    /**
     * Mode 2 works like mode 1 but also passes an icon, which onLoadWebView hands to
     * WebViewYourPetCommandHandlers.
     */
    public static void launchGame(Activity activity, String gameUrl, String icon, String gameName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 2)
                    .putExtra(URL, gameUrl)
                    .putExtra(GAME_ICON, icon)
                    .putExtra(TITLE, gameName));
        }
    }

    /**
     * Mode 3 passes only a breed id and a title. The page URL is fetched later, and an id of 0 or
     * less makes onCreate finish.
     */
    public static void launchBreedWiki(Activity activity, long breedId, String breedName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 3)
                    .putExtra(BREED_ID, breedId)
                    .putExtra(TITLE, breedName)
            );
        }
    }

    /**
     * Mode 4 loads the given URL like mode 1 but gets a share button in the title bar.
     */
    public static void launchDiseaseWiki(Activity activity, String diseaseUrl, String diseaseName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 4)
                    .putExtra(URL, diseaseUrl)
                    .putExtra(TITLE, diseaseName)
            );
        }
    }

    public static void launchCoinMain(Activity activity) {
        if (activity != null) {
            // ActivitiesHelper.closeTarget is called with this class before the new start, so an
            // earlier instance of this screen can be closed. No URL is passed because it is built
            // from the user's coin count in loadUserWealth.
            ActivitiesHelper.getInstance().closeTarget(PublicWebViewActivity.class);
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 5)
                    .putExtra(TITLE, "宠币商城")
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Each branch below reads only the extras its own launcher wrote. Any other value,
        // including the 0 default, falls to the last branch and finishes.
        mOpenType = intent.getIntExtra(OPEN_TYPE, 0);

        if (mOpenType == 1 || mOpenType == 4) {
            mUrlString = intent.getStringExtra(URL);
            mDefaultTitleString = intent.getStringExtra(TITLE);

            // TextUtils.isEmpty is true for both null and "", so either finishes the screen. The
            // return also skips the module registration at the end of onCreate.
            if (TextUtils.isEmpty(mUrlString)) {
                finish();
                return;
            }

        } else if (mOpenType == 2) {
            mUrlString = intent.getStringExtra(URL);
            mGameIconString = intent.getStringExtra(GAME_ICON);
            mDefaultTitleString = intent.getStringExtra(TITLE);

            if (TextUtils.isEmpty(mUrlString)) {
                finish();
                return;
            }

        } else if (mOpenType == 3) {
            // A missing extra yields the default 0, which the check below rejects just like a
            // negative id.
            mBreedId = intent.getLongExtra(BREED_ID, 0);
            mDefaultTitleString = intent.getStringExtra(TITLE);

            if (mBreedId <= 0) {
                finish();
                return;
            }

        } else if (mOpenType == 5) {
            mDefaultTitleString = intent.getStringExtra(TITLE);
            // 宠币商城的地址在加载用户财富后生成
        } else {
            finish();
            return;
        }


        // Registers the share module that share() later reaches through getThirdShareModule. This
        // line is reached only when the extras pass the checks above.
        registerModule(ThirdShareModule.class);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in onRelease or onDestroy, so the address and payment
        // handlers below only fire while the screen is alive.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public int onGetContentViewLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView(mDefaultTitleString);
        // Only modes 3 and 4 get a share button, which matches the two modes for which share() has
        // a lead line.
        if (mOpenType == 3 || mOpenType == 4) {
            titleBar.setRightView("分享");
            titleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    share();
                }
            });

        } else if (mOpenType == 5) {
            titleBar.setRightView("我的宠币");
            titleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // If a MallAccountActivity is already open, closeToTarget is used to get back
                    // to it instead of starting another copy. Otherwise a new one is launched with
                    // 0.
                    Activity activity = ActivitiesHelper.getInstance().getTopTargetActivity(MallAccountActivity.class);
                    if (activity != null) {
                        ActivitiesHelper.getInstance().closeToTarget(activity);
                    } else {
                        MallAccountActivity.launch(getActivity(), 0);
                    }
                }
            });

        }
    }

    @Override
    public void onInitView() {

    }

    @Override
    public void onLoadWebView(final WebView webview, final LoadingView loadingView) {

        // The handlers are built here rather than in onCreate because the second one needs this
        // WebView. The icon and title it receives were already set in onCreate.
        mCommandHandlersList.add(new YourPetCommandHandlers(this));
        mCommandHandlersList.add(new WebViewYourPetCommandHandlers(this, webview, mGameIconString, mDefaultTitleString));

        // Modes 1, 2 and 4 already have a URL. Modes 3 and 5 must fetch one first, and their
        // success callbacks call loadUrl themselves.
        if (mOpenType == 1 || mOpenType == 2 || mOpenType == 4) {
            loadUrl(mUrlString);
        } else if (mOpenType == 3) {
            loadPetIntroduce(loadingView);
        } else if (mOpenType == 5) {
            loadUserWealth(loadingView);
        }
    }

    @Override
    public List<CommandHandlers> onGetCommandHandlers() {
        return mCommandHandlersList;
    }

    @Override
    public boolean isInterceptUrlShowRightButton() {
        // Only the plain URL mode returns true for this base-class switch.
        return mOpenType == 1;
    }

    /**
     * Fetches the user's wealth and builds the coin page URL from its coin count, so a result with
     * coinCount 30 loads getCoinShopMainUrl(30). On error the loading view shows the error detail,
     * and tapping it calls this method again with the same view, with no limit on retries.
     */
    private void loadUserWealth(final LoadingView loadingView) {
        UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {
            @Override
            public void onStart(Controller controller) {
                loadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, UserWealthBean result, Object... otherResults) {
                loadingView.setLoading(false);
                mUrlString = WebUrlConfig.getCoinShopMainUrl(result.coinCount);
                loadUrl(mUrlString);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                loadingView.setLoadFailVisible(error.getDetail());
                loadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadUserWealth(loadingView);
                    }
                });
            }
        });
    }

    /**
     * Follows the same pattern as loadUserWealth, for mode 3. It sends the breed id checked in
     * onCreate, and the returned introduceUrl becomes mUrlString, which share() later links to.
     * Failures show a fixed network message instead of the error detail.
     */
    private void loadPetIntroduce(final LoadingView loadingView) {
        FindController.getInstance().getPetIntroduce(getLoginAccount(), mBreedId, new Listener<PetIntroduceBean>() {
            @Override
            public void onStart(Controller controller) {
                loadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, PetIntroduceBean result, Object... otherResults) {
                loadingView.setLoading(false);
                mUrlString = result.introduceUrl;
                loadUrl(mUrlString);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                loadingView.setLoadFailVisible("您的网络不给力");
                loadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadPetIntroduce(loadingView);
                    }
                });
            }
        });
    }

    public void onEventMainThread(EditAddressSuccessEvent event) {
        // Reloads the current page after an address edit raised elsewhere, so the page can show
        // the new data.
        reload();
    }

    /**
     * 支付成功事件
     */
    public void onEventMainThread(PaySuccessEvent event) {
        // Appends 0 to the payment result URL; the failure handler below appends 1. The page
        // therefore gets the outcome as a trailing digit.
        loadUrl(WebUrlConfig.sPayResultUrl + "0");
    }

    /**
     * 支付失败事件
     */
    public void onEventMainThread(PayFailEvent event) {
        loadUrl(WebUrlConfig.sPayResultUrl + "1");
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy. onRelease also unregisters, so the bus registration
        // from onPostCreate is removed on either path.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }


    /**
     * Opens a share sheet and maps the tapped position, 0 to 4, to one of five ThirdShareModule
     * calls. Each call links to mUrlString, tagged with its own share-from constant through
     * getShareFromUrl. Each shows a toast on success or error and does nothing on cancel.
     */
    private void share() {
        final String shareTitleText;
        // The lead line depends on the mode. Only modes 3 and 4 show the share button, so the
        // empty fallback only matters for other callers.
        if (mOpenType == 3) {
            shareTitleText = "我分享了有宠的品种百科";
        } else if (mOpenType == 4) {
            shareTitleText = "我分享了有宠的疾病百科";
        } else {
            shareTitleText = "";
        }

        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();

        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {

            @Override
            public void onItemClick(int position) {

                // Position 0 (shareToWeibo) sends one text: the lead line, the title cut by
                // LimitStringUtil to 140 and put in quotation marks, the tagged URL, and a
                // trailing mention.
                if (position == 0) {
                    StringBuilder sb = new StringBuilder()
                            .append(shareTitleText).append("“")
                            .append(LimitStringUtil.limitString(mDefaultTitleString, 140)).append("”").append(" ")
                            .append(WebUrlConfig.getShareFromUrl(mUrlString, WebUrlConfig.SHARE_FROM_WEIBO))
                            .append(" @有宠官方微博");

                    getThirdShareModule().shareToWeibo(sb.toString(), "", new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable t) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });

                } else if (position == 1) {
                    // Position 1 (shareToQQ) passes the lead line first and the page title second,
                    // with the logo path and the tagged URL.
                    getThirdShareModule().shareToQQ(shareTitleText, mDefaultTitleString, ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getShareFromUrl(mUrlString, WebUrlConfig.SHARE_FROM_QQ), true, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable t) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 2) {
                    // Position 2 (shareToQZone) passes a single space as the first text argument.
                    // The lead line joined with the quoted title goes in the second.
                    getThirdShareModule().shareToQZone(" ", shareTitleText + "“" + mDefaultTitleString + "”", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getShareFromUrl(mUrlString, WebUrlConfig.SHARE_FROM_QZONE), true, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable t) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 3) {
                    // Position 3 (shareToWechat) uses the same text order as position 1 and passes
                    // 4 as its int argument.
                    getThirdShareModule().shareToWechat(shareTitleText, mDefaultTitleString, ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getShareFromUrl(mUrlString, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable t) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                } else if (position == 4) {
                    // Position 4 (shareToWechatMoments) swaps the order used at position 2: the
                    // joined lead line and quoted title come first, then a single space.
                    getThirdShareModule().shareToWechatMoments(shareTitleText + "“" + mDefaultTitleString + "”", " ", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getShareFromUrl(mUrlString, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable t) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platformName) {

                        }
                    });
                }
            }
        });
    }

}
