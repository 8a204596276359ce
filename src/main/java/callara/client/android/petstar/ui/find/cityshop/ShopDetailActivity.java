/*
 * Shows one shop's details, opened from a shop id and/or a summary bean passed by the caller. The
 * summary fills the icon and name at once, and onCheckData then loads the full info through
 * CityServiceController, from cache and then from the network, into mBusinessInfoBean, which
 * bindView renders. Every click handler (collect, address, phone, images, share) reads
 * mBusinessInfoBean, so most of them do nothing or show a toast until it has loaded. Collecting is
 * optimistic, with a rollback if the request fails. Sharing goes from the share sheet to
 * downloadPicAndShare, which picks an image file, and then to share, which calls the platform
 * chosen by the sheet position.
 */
package callara.client.android.petstar.ui.find.cityshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.CityServiceController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.BusinessInfoBean;
import callara.client.android.library.http.bean.CityBusinessInfoBean;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;

import yourpet.client.android.corelibrary.ImageDisplayer;

/*
 * 商家详情
 */
public class ShopDetailActivity extends PetstarActivity {

    /**
     * Intent extra keys: launch writes them and onCreate reads them back, so the two must stay the
     * same.
     */
    private static final String BUSINESSID = "businessId";
    private static final String BUSINESSBEAN = "businessBean";

    private TitleBar mTitleBar;
    private SimpleDraweeView mIcon;
    private TextView mNameView;
    private TextView mCollectView;
    private TextView mShareView;
    private RelativeLayout mAddressLayout;
    private TextView mAddressView;
    private RelativeLayout mTelLayout;
    private TextView mTelView;
    private TextView mTimeView;
    private TextView mIntroduceView;
    private TextView mImgNumView;

    /**
     * Full shop info, null until initData's listener delivers it; replaced whenever a cached or
     * network result arrives.
     */
    private BusinessInfoBean mBusinessInfoBean;
    /**
     * Optional summary from the caller, used only to show the icon and name before the full info
     * loads; may be null.
     */
    private BusinessBean mBusinessBean;
    /**
     * Is -1 when the extra is missing.
     */
    private long mShopId;

    /**
     * Path of the fallback share image. It is empty until downloadDefaulPic first resolves it and
     * is then reused by later shares in this activity instance.
     */
    private String DEFAULT_PIC = "";//默认图片保存地址

    /**
     * Does nothing for a null activity. The bean is put into the intent as a Serializable extra.
     */
    public static void launch(Activity activity, long shopId, BusinessBean businessBean) {
        if (null != activity) {
            Intent intent = new Intent(activity, ShopDetailActivity.class)
                    .putExtra(BUSINESSID, shopId)
                    .putExtra(BUSINESSBEAN, businessBean);

            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopId = getIntent().getLongExtra(BUSINESSID, -1);
        mBusinessBean = (BusinessBean) getIntent().getSerializableExtra(BUSINESSBEAN);
        // Either an id or a bean is enough to open the page; with neither there is nothing to
        // show, so the activity closes before any layout is set.
        if (mShopId <= 0 && mBusinessBean == null) {
            finish();
            return;
        }

        // Registers the third-party share module that the share methods below use.
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_shop_detail);

        initTitleBar();
        initView();


        // Shows the summary right away with the 160 WebP icon; bindView later overwrites the icon
        // (300 size) and the name with the loaded values.
        if (mBusinessBean != null) {
            mIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mBusinessBean.icon)));
            mNameView.setText(mBusinessBean.name);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("商家详情");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mIcon = (SimpleDraweeView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mCollectView = (TextView) findViewById(R.id.collect);
        mShareView = (TextView) findViewById(R.id.share);
        mAddressLayout = (RelativeLayout) findViewById(R.id.address_layout);
        mAddressView = (TextView) findViewById(R.id.address);
        mTelLayout = (RelativeLayout) findViewById(R.id.tel_layout);
        mTelView = (TextView) findViewById(R.id.tel);
        mTimeView = (TextView) findViewById(R.id.time);
        mImgNumView = (TextView) findViewById(R.id.img_num);
        mIntroduceView = (TextView) findViewById(R.id.introduce);

        // The toggle is optimistic: it flips the state and the button first, then calls the
        // server, and rollbackCollect flips it back if the call fails.
        mCollectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mBusinessInfoBean == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");
                    return;
                }

                mBusinessInfoBean.toggleCollect();
                // Captures the bean this request acts on, so rollbackCollect can tell whether
                // mBusinessInfoBean was replaced (for example by initData's network result) before
                // the failure arrived.
                final BusinessInfoBean collectBean = mBusinessInfoBean;
                mCollectView.setText(mBusinessInfoBean.isCollect() ? "已收藏" : "收藏");
                mCollectView.setCompoundDrawables(mBusinessInfoBean.isCollect() ? DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collected) : DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collect), null, null, null);
                if (mBusinessInfoBean.isCollect()) {
                    // The constant 5 is passed to both collect and cancelCollect; keep the two
                    // calls using the same value.
                    UserController.getInstance().collect(getLoginAccount(), 5, mBusinessInfoBean.id, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean data, Object... args) {
                            ToastUtils.show(getContext(), "收藏成功");
                            ServicesStatistics.addStatisticEvent(10066);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            rollbackCollect(collectBean, error);
                        }
                    });
                } else {
                    UserController.getInstance().cancelCollect(getLoginAccount(), 5, mBusinessInfoBean.id, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean data, Object... args) {
                            ToastUtils.show(getContext(), "取消收藏成功");
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            rollbackCollect(collectBean, error);
                        }
                    });
                }
            }
        });

        // Without loaded info the tap is ignored silently, unlike the collect and phone handlers,
        // which show a toast.
        mAddressLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (null != mBusinessInfoBean) {
                    ShopDetailLocationActivity.launch(getActivity(), mBusinessInfoBean);
                    ServicesStatistics.addStatisticEvent(10068);
                }
            }
        });

        mTelLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mBusinessInfoBean == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");
                    return;
                }

                // A missing, empty or whitespace-only number makes the tap do nothing.
                if (TextUtils.isEmpty(mBusinessInfoBean.tel) || TextUtils.isEmpty(mBusinessInfoBean.tel.trim())) {
                    return;
                }

                // Spaces are removed and the result is split on commas, so "010 1234, 020 5678"
                // becomes ["0101234", "0205678"] and opens a chooser. A value with no comma gives
                // one entry and is dialed directly.
                String tel = mBusinessInfoBean.tel.replaceAll(" ", "");
                String tels[] = tel.split(",");
                if (tels.length == 1) {
                    Intent intent = IntentUtils.dialPhone(tel);
                    // Dials only if some app can handle the intent, so startActivity does not
                    // throw ActivityNotFoundException on devices without a dialer.
                    if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                        startActivity(intent);
                        ServicesStatistics.addStatisticEvent(10065);
                    }
                } else {
                    // Each list item is one number from tels, and the chosen item's text is
                    // dialed.
                    new MaterialDialog.Builder(getActivity())
                            .items(tels)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    Intent intent = IntentUtils.dialPhone(text.toString());
                                    if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                        startActivity(intent);
                                        ServicesStatistics.addStatisticEvent(10065);
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        // Opens the image viewer at the first image; with no info or an empty image list the tap
        // does nothing.
        mIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (null != mBusinessInfoBean && null != mBusinessInfoBean.images && !mBusinessInfoBean.images.isEmpty()) {
                    ShowImagesActivity.launchToPosition(getActivity(), mBusinessInfoBean.images.toArray(new String[0]), 0);
                }
            }
        });

        mShareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });
    }

    /**
     * Fetches only while the info is still missing, so a later check after loading does not
     * request it again.
     */
    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mBusinessInfoBean == null) {
            initData();
        }
    }

    private void initData() {
        // The listener may get a cached copy through onCacheComplete and then the network result
        // through onNext. Both assign mBusinessInfoBean and rebind, so the network data overwrites
        // the cached data. On a cache miss a progress dialog stays up until onNext or onError
        // dismisses it.
        CityServiceController.getInstance().getBusinessInfo(getLoginAccount(), mShopId, new Listener<CityBusinessInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, CityBusinessInfoBean data, Object... args) {
                // If businessInfo is null, bindView leaves the views as they are.
                mBusinessInfoBean = data.businessInfo;
                bindView();
            }

            @Override
            public void onCacheFail(Controller controller) {
                getDialogModule().showProgressDialog("请稍候...", true);
            }

            @Override
            public void onNext(Controller controller, CityBusinessInfoBean data, Object... args) {
                getDialogModule().dismissDialog();
                mBusinessInfoBean = data.businessInfo;
                bindView();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                // On failure, views already bound from cache or from the summary bean stay as they
                // are.
                ToastUtils.show(getActivity(), error.getDetail());
            }
        });
    }

    /**
     * Overwrites every detail view from mBusinessInfoBean and does nothing when it is null, so it
     * can run once for cached data and again for network data.
     */
    private void bindView() {
        if (mBusinessInfoBean != null) {
            mIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(mBusinessInfoBean.icon)));
            mNameView.setText(mBusinessInfoBean.name);
            // The counter appears only with two or more images: 3 images show "3", while 1 image
            // or none hides it.
            if (mBusinessInfoBean.images != null && mBusinessInfoBean.images.size() >= 2) {
                mImgNumView.setVisibility(View.VISIBLE);
                mImgNumView.setText("" + mBusinessInfoBean.images.size());
            } else {
                mImgNumView.setVisibility(View.GONE);
            }

            // The text and drawable choice here is the same as in the collect handler and
            // rollbackCollect; change all three together.
            mCollectView.setText(mBusinessInfoBean.isCollect() ? "已收藏" : "收藏");
            mCollectView.setCompoundDrawables(mBusinessInfoBean.isCollect() ? DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collected) : DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collect), null, null, null);

            //设置地址
            if (!TextUtils.isEmpty(mBusinessInfoBean.address) && !TextUtils.isEmpty(mBusinessInfoBean.address.trim())) {
                mAddressView.setText(mBusinessInfoBean.address);
            } else {
                mAddressView.setText("尚无详细地址");
            }

            //设置电话
            if (!TextUtils.isEmpty(mBusinessInfoBean.tel) && !TextUtils.isEmpty(mBusinessInfoBean.tel.trim())) {
                mTelView.setText(mBusinessInfoBean.tel);
            } else {
                mTelView.setText("尚无联系方式");
            }

            mTimeView.setText(mBusinessInfoBean.openTime);

            mIntroduceView.setText(mBusinessInfoBean.introduce);
        }
    }

    /**
     * Undoes an optimistic toggle by flipping the captured bean back. The button is repainted only
     * if that bean is still the one on screen, because a newer bean from a reload carries its own
     * state. The error toast shows in both cases.
     */
    private void rollbackCollect(BusinessInfoBean bean, ClientException error) {
        bean.toggleCollect();
        if (bean == mBusinessInfoBean) {
            mCollectView.setText(bean.isCollect() ? "已收藏" : "收藏");
            mCollectView.setCompoundDrawables(bean.isCollect() ? DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collected) : DrawableUtil.getDrawable(getContext(), R.drawable.shop_detail_collect), null, null, null);
        }
        ToastUtils.show(getContext(), error.getDetail());
    }

    /**
     * Each item picked in the share sheet goes through downloadPicAndShare with its position.
     */
    private void showShareView() {
        ActionShareView view = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        view.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                downloadPicAndShare(position);
            }
        });
    }

    /**
     * Picks the image file, then calls share. Positions 0, 3 and 4 (Weibo, WeChat, Moments) try to
     * download the shop's 160 WebP icon. Other positions, an empty icon URL or a failed download
     * fall back to the default picture.
     */
    private void downloadPicAndShare(final int position) {
        if (mBusinessInfoBean == null) {
            ToastUtils.show(getContext(), "正在获取数据,请稍候");
            return;
        }

        // For example, position 1 (QQ) goes straight to the default picture here, while share
        // itself passes QQ the 150 icon URL when there is one.
        if (position != 0 && position != 4 && position != 3) {//非微博、朋友圈、微信分享
            downloadDefaulPic(position);
            return;
        }
        String icon = ImageDisplayer.getWebP160PicUrl(mBusinessInfoBean.icon);
        if (!TextUtils.isEmpty(icon)) {
            BusinessControllers.getInstance().downloadPic(getLoginAccount(), icon, new Listener<File>() {
                @Override
                public void onNext(Controller controller, final File data, Object... args) {
                    share(data.getPath(), position);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    downloadDefaulPic(position);
                }
            });
        } else {
            downloadDefaulPic(position);
        }
    }

    private void downloadDefaulPic(final int position) {
        // The first call writes the bundled drawable to a file and caches its path in DEFAULT_PIC.
        // If the write fails, the shared logo path is cached instead, so later shares skip the
        // write either way.
        if (!TextUtils.isEmpty(DEFAULT_PIC)) {
            share(DEFAULT_PIC, position);
        } else {
            Account account = AccountManager.getInstance().getLoginAccount();
            BusinessControllers.getInstance().savePicToFile(account, "220shop_share_default_pic.jpg", R.drawable.ic_shop_fail_default, new Listener<File>() {
                @Override
                public void onNext(Controller controller, File data, Object... args) {
                    DEFAULT_PIC = data.getPath();
                    share(DEFAULT_PIC, position);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    DEFAULT_PIC = ThirdShareModule.LOGO_IMAGE_PATH;
                    share(DEFAULT_PIC, position);
                }
            });
        }
    }

    /**
     * Dispatches on position: 0 Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 Moments; any other value does
     * nothing. Each branch logs event 10067 with its own type value, which differs from the
     * position (position 0 logs 3), and links to the shop's web page with that platform's source
     * tag. Success and failure show toasts, and a cancel is silent. The null check matters because
     * share also runs from async download callbacks.
     */
    private void share(String picPath, int position) {
        if (mBusinessInfoBean == null) {
            ToastUtils.show(getContext(), "正在获取数据,请稍候");
            return;
        }

        String title = "分享宠趣的同城服务";
        // QQ and QZone use this URL when it is non-empty; otherwise they use the local picPath,
        // and the boolean they receive is true exactly in that fallback case.
        String icon = ImageDisplayer.getS150PicUrl(mBusinessInfoBean.icon);
        //微博
        if (position == 0) {
            ServicesStatistics.addStatisticEvent(10067, "type", 3L);
            // Weibo gets a single text of the title, the quoted shop name, the shop URL and a
            // mention, together with the local picture.
            getThirdShareModule().shareToWeibo(title + "  “" + mBusinessInfoBean.name + "”  " + WebUrlConfig.getCityShopWebUrl(mBusinessInfoBean.id, WebUrlConfig.SHARE_FROM_WEIBO) + "  @宠趣官方微博", picPath, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
        } else if (position == 1) {//qq
            ServicesStatistics.addStatisticEvent(10067, "type", 1L);
            getThirdShareModule().shareToQQ(title, mBusinessInfoBean.name, TextUtils.isEmpty(icon) ? picPath : icon, WebUrlConfig.getCityShopWebUrl(mBusinessInfoBean.id, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(icon), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
        } else if (position == 2) {//qq空间
            ServicesStatistics.addStatisticEvent(10067, "type", 2L);
            // QZone's first text argument is a single space, and the title plus the quoted name
            // goes in the second.
            getThirdShareModule().shareToQZone(" ", title + "  “" + mBusinessInfoBean.name + "”  ", TextUtils.isEmpty(icon) ? picPath : icon, WebUrlConfig.getCityShopWebUrl(mBusinessInfoBean.id, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(icon), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
        } else if (position == 3) {//wechat
            ServicesStatistics.addStatisticEvent(10067, "type", 4L);
            // WeChat and Moments both get the downloaded or default local picture and the same
            // constant 4.
            getThirdShareModule().shareToWechat(title, mBusinessInfoBean.name, picPath, WebUrlConfig.getCityShopWebUrl(mBusinessInfoBean.id, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
        } else if (position == 4) {//朋友圈
            ServicesStatistics.addStatisticEvent(10067, "type", 5L);
            // Moments puts the title plus the quoted name first and a single space second, the
            // reverse of QZone's text order.
            getThirdShareModule().shareToWechatMoments(title + "  “" + mBusinessInfoBean.name + "”  ", " ", picPath, WebUrlConfig.getCityShopWebUrl(mBusinessInfoBean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
        }
    }
}
