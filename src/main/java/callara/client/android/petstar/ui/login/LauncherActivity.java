/*
 * Runs the splash screen: it shows a launch ad cached from an earlier run, fetches fresh
 * configuration for the next run and then moves on to MainActivity for a logged-in account or
 * StartActivity for a visitor. Three triggers can start that move: the skip button, the scheduled
 * task from gotoNext and onResume when an earlier trigger was deferred. isGotoNext is set first by
 * both goto methods and checked by every trigger, so at most one navigation happens. After
 * navigating, checkGuideActivity may stack a guide screen on top using per-key first-open flags
 * from ClientUtils.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.FrescoUtils;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.ConfigureBean;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.guide.GuideVersionActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.shortcut.ShortcutSuperUtils;
import callara.client.android.utils.shortcut.ShortcutUtils;

/**
 * 启动页面
 */
public class LauncherActivity extends PetstarActivity {

    private SimpleDraweeView mSimpleDraweeView;
    private TextView mJumpView;

    /**
     * Set once navigation has started; every trigger checks it so only one navigation happens.
     */
    private boolean isGotoNext;
    /**
     * Set when the scheduled task fires while the screen is not visible, so onResume can finish
     * the navigation.
     */
    private boolean gotoPending;

    /**
     * Does nothing when activity is null.
     */
    public static void launcherActivity(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, LauncherActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A StartActivity is preferred over a MainActivity when asking the helper to close down to
        // an existing screen, so reopening the launcher reuses the stack already on top.
        Activity activity = ActivitiesHelper.getInstance().getTopTargetActivity(StartActivity.class);
        if (activity != null) {
            ActivitiesHelper.getInstance().closeToTarget(activity);
        } else {
            activity = ActivitiesHelper.getInstance().getTopTargetActivity(MainActivity.class);
            if (activity != null) {
                ActivitiesHelper.getInstance().closeToTarget(activity);
            }
        }

        setContentView(R.layout.activity_launcher);
        mSimpleDraweeView = (SimpleDraweeView) findViewById(R.id.img);
        mJumpView = (TextView) findViewById(R.id.jump);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        addShortcut();

        // Only the ad saved by getConfigure on an earlier launch is shown, so a fresh install
        // shows none. Only the first image in the list is used.
        ConfigureBean configureBean = LocalSystemStore.getInstance().getLaunchAd(BaseApplication.app);
        if (configureBean != null) {
            if (configureBean.ads != null && !configureBean.ads.isEmpty()) {
                final String redirectUrl = configureBean.redirectUrl;
                loadServerAd(configureBean.ads.get(0), redirectUrl);
            }
        }

        // The network result is saved for the next launch; it is not shown on this screen.
        getConfigure();

        // Navigation is scheduled whether or not an ad loads.
        gotoNext();
    }

    private void loadServerAd(String imgUrl, final String redirectUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
            // DISK_CACHE as the lowest level means the image is served only from memory or disk
            // cache and is never downloaded here. The prefetch in getConfigure fills that cache
            // for later launches.
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(imgUrl)).setLowestPermittedRequestLevel(
                    ImageRequest.RequestLevel.DISK_CACHE);
            controller.setImageRequest(builder.build());
            controller.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String s, Object o) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    // The skip button is wired and shown only after an image is actually set, so
                    // without a cached ad no skip button appears and the user waits for the
                    // scheduled task.
                    mJumpView.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (isGotoNext) {
                                return;
                            }
                            if (!getLoginAccount().isVistor()) {
                                gotoMainActivity();
                            } else {
                                gotoStartActivity();
                            }
                        }
                    });
                    mJumpView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onIntermediateImageSet(String s, ImageInfo imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String s, Throwable throwable) {
                }

                @Override
                public void onFailure(String s, Throwable throwable) {
                }

                @Override
                public void onRelease(String s) {
                }
            });

            // Passing the old controller lets the view reuse it instead of building everything
            // new.
            controller.setOldController(mSimpleDraweeView.getController());
            mSimpleDraweeView.setController(controller.build());
            // A tap on the ad opens the redirect URL in the web view, passing an empty string as
            // the second argument.
            mSimpleDraweeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(), redirectUrl, "");
                }
            });
        }
    }

    private void getConfigure() {
        BusinessControllers.getInstance().getConfigure(this.getLoginAccount(), new Listener<ConfigureBean>() {
            @Override
            public void onNext(Controller controller, ConfigureBean configureBean, Object... objects) {
                // The result is stored even when it is null or has no ads, replacing whatever was
                // saved earlier.
                LocalSystemStore.getInstance().saveLaunchAd(BaseApplication.app, configureBean);
                if (configureBean != null && configureBean.ads != null && !configureBean.ads.isEmpty()) {
                    // Downloads the first image to disk so a later loadServerAd, which only reads
                    // the cache, can display it.
                    FrescoUtils.prefetchToDiskCache(configureBean.ads.get(0));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This handles a task that fired while the activity was in the background: the pending
        // navigation runs on the next resume instead of being lost.
        if (!isGotoNext) {
            if (gotoPending) {
                if (!getLoginAccount().isVistor()) {
                    gotoMainActivity();
                } else {
                    gotoStartActivity();
                }
            }
        }
    }

    private void gotoNext() {
        // The 3500 ms value is passed to the base class's runOnUiThread overload together with the
        // task. When the task runs, it navigates only if nothing else has done so and the screen
        // is visible; otherwise it sets gotoPending.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isGotoNext) {
                    if (isVisible()) {
                        if (!getLoginAccount().isVistor()) {
                            gotoMainActivity();
                        } else {
                            gotoStartActivity();
                        }
                    } else {
                        gotoPending = true;
                    }
                }
            }
        }, 3500L);
    }

    public void gotoMainActivity() {
        // The flag is set before launching so a trigger arriving during the launch is ignored.
        isGotoNext = true;
        MainActivity.launch(getActivity());
        checkGuideActivity();
        // This path finishes the launcher itself. gotoStartActivity does not call finish and
        // relies on closeExcept instead.
        finish();
    }

    public void gotoStartActivity() {
        isGotoNext = true;

        StartActivity.launch(getActivity());
        // Asks the helper to close every activity except StartActivity.
        ActivitiesHelper.getInstance().closeExcept(StartActivity.class);

        checkGuideActivity();
    }

    private void checkGuideActivity() {
        // The guide check runs only while key 220 still reports a first open. Once either branch
        // clears it, later launches skip the guide entirely.
        if (ClientUtils.isFirstOpenAppVersion(getContext(), "all", 220)) {
            boolean isOpenedGuideVersion = false;
            // If any of the listed earlier keys has already been cleared, the install has been
            // opened before. For example, an install that cleared key 211 gets false here, the
            // negation makes the condition true, and the shorter version guide is shown.
            if (!ClientUtils.isFirstOpenAppVersion(getContext(), "all", 0) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 211) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 210) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 201) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 200) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 131) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 130) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 120) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 111) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 110) ||
                    !ClientUtils.isFirstOpenAppVersion(getContext(), "all", 100)) {
                isOpenedGuideVersion = true;
            }
            if (isOpenedGuideVersion) {
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 220, false);
                GuideVersionActivity.launch(getActivity());
            } else {
                // With no earlier key cleared, this is treated as a fresh install. It clears both
                // 220 and the base key 0 and shows the full guide.
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 220, false);
                ClientUtils.setFirstOpenAppVersion(getContext(), "all", 0, false);
                GuideActivity.launch(getActivity());
            }
        }
    }

    private void addShortcut() {
        // The shortcut is attempted once per install. The flag is saved only after addShortcutTest
        // returns, so a thrown exception is swallowed and the attempt repeats on the next launch.
        if (!LocalSystemStore.getInstance().issetLauncherShortcut(getContext())) {
            try {
                addShortcutTest();
                LocalSystemStore.getInstance().setLauncherShortcut(getContext());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 为程序创建桌面快捷方式
     */
    public void addShortcutTest() {

        // The label and intent checked here match those used when adding, so an existing shortcut
        // with the same label and target is not duplicated. Each call builds a fresh intent.
        if (!ShortcutSuperUtils.isShortCutExist(this, "有宠",
                getShortCutIntent())) {
            ShortcutUtils.addShortcut(this,
                    getShortCutIntent(), "有宠",
                    false,
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        }
    }

    private Intent getShortCutIntent() {
        // Uses the same MAIN action and LAUNCHER category as the home-screen entry, aimed at this
        // activity, so the shortcut opens the splash flow.
        Intent shortCutIntent = new Intent(Intent.ACTION_MAIN);
        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortCutIntent.setClass(this, LauncherActivity.class);
        return shortCutIntent;
    }
}
