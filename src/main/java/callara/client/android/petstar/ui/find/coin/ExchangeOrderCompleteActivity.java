/*
 * Shows the result screen after a coin-shop exchange: the goods icon and name passed in through
 * the launch intent, a share button and two title-bar actions. Tapping share opens an
 * ActionShareView, and each picked position goes to downloadPicAndShare and then share, which
 * calls the matching ThirdShareModule method with a goods-detail link. Positions 0, 3 and 4 first
 * fetch the icon as a local file, while 1 and 2 hand over the icon URL directly. Each pick also
 * sends an orderShare request for this order, and mLastController holds the latest one. Both the
 * title-bar back button and the hardware back key close MallAccountActivity, open the coin main
 * page and finish.
 */
package callara.client.android.petstar.ui.find.coin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.io.File;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExchangeOrderCompleteActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private String mName;
    private String mIcon;
    private long mOrderId;
    private Controller mLastController;
    private long mGoodId;
    /**
     * Headline used by every share branch; on Weibo it also starts the post text.
     */
    final String title = "我在有宠免费兑换到一个宝贝，快来围观";

    /**
     * A null activity does nothing. The four extra keys must match the ones onCreate reads back.
     */
    public static void launch(Activity activity, long goodId, String icon, String name, long orderId) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ExchangeOrderCompleteActivity.class);
        intent.putExtra("icon", icon);
        intent.putExtra("name", name);
        intent.putExtra("orderId", orderId);
        intent.putExtra("goodId", goodId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_complete);
        registerModule(ThirdShareModule.class);
        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        mIcon = intent.getStringExtra("icon");
        // A missing id reads as 0 and is not checked, so the share links would carry goodId 0.
        mOrderId = intent.getLongExtra("orderId", 0);
        mGoodId = intent.getLongExtra("goodId", 0);
        initTitleBar();
        initView();
    }

    // share positions: 0 Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 WeChat Moments
    private void downloadPicAndShare(final int position) {
        // Only these three branches of share use the path argument. An empty icon or a failed
        // download falls back to LOGO_IMAGE_PATH, so a share still goes out. Positions 1 and 2 get
        // null because share reads mIcon for them.
        if (position == 4 || position == 3 || position == 0) {
            // The icon is read once into a final local, which the anonymous download listener can
            // capture.
            final String icon = mIcon;
            if (!TextUtils.isEmpty(icon)) {
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), icon, new Listener<File>() {
                    @Override
                    public void onNext(Controller controller, File object, Object... loadedFlag) {
                        // The share goes out from the download callback, so it starts only after
                        // the file is saved.
                        share(position, object.getPath());
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        share(position, ThirdShareModule.LOGO_IMAGE_PATH);
                    }
                });
            } else {
                share(position, ThirdShareModule.LOGO_IMAGE_PATH);
            }
        } else {
            share(position, null);
        }
    }

    private void initView() {
        SimpleDraweeView mIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        TextView mNameView = (TextView) findViewById(R.id.shop_name);
        // The icon is requested through the WebP 160 URL form, not the raw mIcon string.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mIcon)));
        mNameView.setText(Helper.fromHtml(mName));
        getUIModule().setViewInertOnClickListener(R.id.share_button, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });
    }

    /**
     * Every branch builds its link from mGoodId, the account's current coin, true and a SHARE_FROM
     * constant for that platform. Success and failure each show a toast, and a cancel shows
     * nothing. A position outside 0 to 4 matches no branch and shares nothing.
     */
    private void share(final int position, final String path) {
        String imageUrl = mIcon;
        if (position == 0) {
            // The Weibo call takes no separate link argument, so the text is joined as title, a
            // space, the link, then " @" and an account name.
            String content = title +" " + WebUrlConfig.getCoinShopDetailUrl(mGoodId, getLoginAccount().getCoin(), true, WebUrlConfig.SHARE_FROM_WEIBO) + " @" + "示例官方账号";
            getThirdShareModule().shareToWeibo(content, path, new ShareUtils.PlatformShareListener() {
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
            // For QQ, mName is the second text argument. The image is mIcon or, when that is
            // empty, the logo path, and the boolean is true exactly in the logo case.
            getThirdShareModule().shareToQQ(title, mName,
                    TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl, WebUrlConfig.getCoinShopDetailUrl(mGoodId, getLoginAccount().getCoin(), true, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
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
            // For QZone, a single space goes first and the title second. The image and flag follow
            // the same rule as the QQ branch.
            getThirdShareModule().shareToQZone(" ", title,
                    TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl, WebUrlConfig.getCoinShopDetailUrl(mGoodId, getLoginAccount().getCoin(), true, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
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
            // WeChat gets the local file path prepared by downloadPicAndShare, with mName as the
            // second text.
            getThirdShareModule().shareToWechat(title, mName, path, WebUrlConfig.getCoinShopDetailUrl(mGoodId, getLoginAccount().getCoin(), true, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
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
            // Moments gets a single space as its second text and the same local path as the WeChat
            // branch.
            getThirdShareModule().shareToWechatMoments(title, " ", path, WebUrlConfig.getCoinShopDetailUrl(mGoodId, getLoginAccount().getCoin(), true, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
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

    private void showShareView() {
        // Touching outside the share sheet closes it.
        ActionShareView actionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        actionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(final int position) {
                super.onItemClick(position);
                // The share starts and the orderShare request is sent no matter how the share
                // ends. An outstanding request is cancelled first, so only the latest is held. Its
                // listener is null, so the response is not used here.
                downloadPicAndShare(position);
                if (mLastController != null) {
                    mLastController.cancelController();
                }
                mLastController = ShopController.getInstance().orderShare(getLoginAccount(), mOrderId, null);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("兑换成功");
        mTitleBar.setRightView("查看兑换");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Finishing after the launch removes this screen, so back from the opened page
                // does not come here.
                MallAccountActivity.launch(getActivity(),2);
                finish();
            }
        });

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the hardware back key in onKeyDown, so both back paths end in the
                // same place.
                ActivitiesHelper.getInstance().closeTarget(MallAccountActivity.class);
                PublicWebViewActivity.launchCoinMain(getActivity());
                finish();
            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back opens the coin main page like the title bar's back button, and also
        // calls closeTarget.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivitiesHelper.getInstance().closeTarget(MallAccountActivity.class);
            PublicWebViewActivity.launchCoinMain(getActivity());
            finish();
            // Returning true consumes the key, so the default back handling does not also run
            // after finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
