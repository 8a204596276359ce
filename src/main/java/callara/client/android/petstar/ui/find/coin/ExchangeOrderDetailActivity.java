/*
 * Shows the details of one coin-shop exchange order, whose id comes from the launch intent.
 * onCheckData starts the order-detail and user-wealth loads while their beans are still null. Each
 * load keeps its Controller in a field, so a new load or onRelease cancels the earlier request.
 * Cached and fresh detail results both go through refreshInfo into the views bound in initView. An
 * error on the detail load shows a toast and finishes the screen. Tapping the goods area opens the
 * product web page, but only after both beans have arrived.
 */
package callara.client.android.petstar.ui.find.coin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.GoodsInfoBean;
import callara.client.android.library.bean.OrderInfoBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExchangeOrderDetailActivity extends PetstarActivity {
    private long mOrderId;

    private TextView mOrderStatusView;
    private TextView mOrderNumberView;
    private TextView mOrderTimeView;

    private TextView mNameView;
    private TextView mMobileTimeView;
    private TextView mAddressView;

    private TextView mLogisticsView;

    private SimpleDraweeView mShopIconView;
    private TextView mShopNameView;
    private TextView mShopCountView;
    private TextView mScoreView;

    private Controller mLastGetDetailController;
    private Controller mLastGetWealthController;
    private OrderDetailBean mOrderDetailBean;
    private UserWealthBean mUserWealthBean;

    public static void launch(Activity activity, long orderId) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ExchangeOrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as -1 and ends the screen below. An id of 0 passes the check.
        mOrderId = intent.getLongExtra("orderId", -1);
        if (mOrderId < 0) {
            finish();
            // Returning here skips setContentView, so a bad id leaves no layout set.
            return;
        }
        setContentView(R.layout.activity_shop_order_detail);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initView();
        initTitleBar();
    }

    @Override
    protected void onCheckData() {
        // Each load runs only while its bean is still null, so later checks after both have
        // arrived send no requests.
        super.onCheckData();
        if (mOrderDetailBean == null) {
            loadOrderDetailData();
        }

        if (mUserWealthBean == null) {
            loadUserWealthData();
        }
    }

    @Override
    protected void onRelease() {
        // Both requests are cancelled and the fields cleared, so no callback from this screen
        // stays pending.
        super.onRelease();
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }

        if (mLastGetWealthController != null) {
            mLastGetWealthController.cancelController();
            mLastGetWealthController = null;
        }
    }

    private void loadOrderDetailData() {
        // Cancelling first means only one detail request is ever outstanding.
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }

        mLastGetDetailController = ShopController.getInstance().getOrderDetail(getLoginAccount(), mOrderId, new Listener<OrderDetailBean>() {
            @Override
            public void onCacheComplete(Controller controller, OrderDetailBean object, Object... loadedFlag) {
                mOrderDetailBean = object;
                refreshInfo(object);
            }

            @Override
            public void onNext(Controller controller, OrderDetailBean object, Object... loadedFlag) {
                mOrderDetailBean = object;
                refreshInfo(object);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // Any detail error closes the screen, since it has nothing to show without the
                // order.
                ToastUtils.show(getContext(), e.getDetail());
                finish();
            }
        });
    }

    private void loadUserWealthData() {
        if (mLastGetWealthController != null) {
            mLastGetWealthController.cancelController();
            mLastGetWealthController = null;
        }

        mLastGetWealthController = UserController.getInstance().getUserWealth(getLoginAccount(), new Listener<UserWealthBean>() {
            @Override
            public void onNext(Controller controller, UserWealthBean object, Object... loadedFlag) {
                // The wealth bean is only stored; the goods-detail click handler checks it before
                // opening the page.
                mUserWealthBean = object;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // Unlike a detail error, the screen stays open here. The bean stays null, so goods
                // taps do nothing until a later onCheckData loads it again.
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    private void refreshInfo(OrderDetailBean object) {
        // A null result or a missing order or goods part leaves every view as it was.
        if (object == null) {
            return;
        }

        OrderInfoBean orderInfo = object.orderInfo;
        GoodsInfoBean goodsInfoBean = object.goodsInfo;

        if (orderInfo == null || goodsInfoBean == null) {
            return;
        }

        mOrderStatusView.setText(orderInfo.expressStatusName);
        mOrderNumberView.setText(orderInfo.orderNo);
        mOrderTimeView.setText(TimeUtils.timeFormat4(orderInfo.createTime));

        mNameView.setText(orderInfo.receiveUserName);
        mMobileTimeView.setText(orderInfo.tel);
        mAddressView.setText(orderInfo.address);

        // A null or empty expressInfo shows a fixed placeholder instead of blank text.
        if (TextUtils.isEmpty(orderInfo.expressInfo)) {
            mLogisticsView.setText("无");
        } else {
            mLogisticsView.setText(orderInfo.expressInfo);
        }

        mShopIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(goodsInfoBean.icon)));
        mShopNameView.setText(goodsInfoBean.name);
        mShopCountView.setText("共" + orderInfo.goodsCount + "件");
        // Shows the order's total coins, the per-item coinCount times goodsCount. For example, 300
        // coins and 2 items show "600". The empty-string prefix turns the number into text.
        mScoreView.setText("" + orderInfo.coinCount * orderInfo.goodsCount);
    }

    private void initView() {
        mOrderStatusView = (TextView) findViewById(R.id.order_status);
        mOrderNumberView = (TextView) findViewById(R.id.order_number);
        mOrderTimeView = (TextView) findViewById(R.id.order_time);
        mNameView = (TextView) findViewById(R.id.name);
        mMobileTimeView = (TextView) findViewById(R.id.mobile);
        mAddressView = (TextView) findViewById(R.id.address);
        mLogisticsView = (TextView) findViewById(R.id.logistics);
        mShopIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mShopCountView = (TextView) findViewById(R.id.shop_count);
        mScoreView = (TextView) findViewById(R.id.score);
        getUIModule().setViewInertOnClickListener(R.id.shop_detail_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Both beans must be present, so early taps and taps after a failed wealth load
                // are dropped.
                if (mOrderDetailBean == null || mUserWealthBean == null) {
                    return;
                }
                // The link uses the login account's coin, not the loaded wealth bean, and passes 0
                // where the share screen passes a platform constant.
                String url = WebUrlConfig.getCoinShopDetailUrl(mOrderDetailBean.goodsInfo.id, getLoginAccount().getCoin(), true, 0);
                PublicWebViewActivity.launch(getActivity(), url, "商品介绍");
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("订单详情");
        // Back here only finishes, unlike the exchange-complete screen, which also opens the coin
        // main page.
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
