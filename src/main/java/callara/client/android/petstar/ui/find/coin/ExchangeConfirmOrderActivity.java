/*
 * Shows a confirmation screen where the user exchanges an item for coins. launch passes the item
 * id, stock, icon, name, per-item coin price and per-account limit as extras, and onCreate reads
 * them, builds the views and fetches the saved delivery address. The plus and minus controls keep
 * mCount between 1 and the stock and limit, and reloadDate recomputes the total each time; the
 * address can be replaced through the edit-address screen. Confirming shows a dialog with the
 * total, then submits through ShopController; on success it opens the completion screen, closes
 * any open PublicWebViewActivity and finishes.
 */
package callara.client.android.petstar.ui.find.coin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.OrderIdBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

//确认订单
public class ExchangeConfirmOrderActivity extends PetstarActivity {

    /**
     * Extra keys written by launch and read back in onCreate.
     */
    private static final String ID = "id";
    private static final String REPERTORY_COUNT = "repertoryCount";
    private static final String COINCOUNT = "coinCount";
    private static final String ACCOUNT_EXCHANGE_LIMIT = "accountExchangeLimit";
    /**
     * Request code for the edit-address screen; onActivityResult accepts a result only when it
     * carries this code.
     */
    private static final int REQUEST_CODE_EDIT_ADDRESS = 1300 + 9;
    private TitleBar mTitleBar;
    /**
     * Public keys; ICON and NAME are also the extra keys launch writes for the item's icon and
     * name.
     */
    public static final String GOODID = "goodId";
    public static final String ICON = "icon";
    public static final String NAME = "name";
    public static final String ORDERID = "orderId";
    private RelativeLayout mClickAddressView;//点击修改地址
    private TextView mAddressView;//地址
    private TextView mNameView;//姓名+电话
    private ImageView mIconPointView;
    private ImageView mAddressIconView;
    private TextView mNameNoAddressView;
    private SimpleDraweeView mIconView;
    private TextView mShopNameView;
    private TextView mScoreView;
    private TextView mCountView;
    private TextView mDescribeView;
    private ImageView mAddView;
    private ImageView mDownView;
    private RelativeLayout mClickAddView;
    private RelativeLayout mClickDownView;
    private TextView mComfrimButtonView;
    private int mRepertoryCount;//库存数量
    private int mCoinCount;//单件商品所需宠币数
    private int mAccountExchangeLimit;//此商品限兑数量
    /**
     * Chosen quantity: it starts at 1, and the minus control only decrements while above 1, so it
     * never drops below 1.
     */
    private int mCount = 1;
    private int mId;
    /**
     * Set by the address fetch only when area and address are both non-empty, or replaced by the
     * edit screen's result; while null, showDialog refuses to go on.
     */
    private DeliveryAddressBean mDeliveryAddressBean;
    private String mName;
    private String mAddress;
    private String mIcon;
    /**
     * The in-flight order submission, cancelled before a new one starts and whenever its progress
     * dialog is dismissed.
     */
    private Controller mLastController;
    /**
     * One progress dialog shared by the address load and the submission; each onStart dismisses a
     * showing one before creating the next.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * A null activity starts nothing; otherwise every item detail travels as an extra under the
     * keys above.
     */
    public static void launch(Activity activity, int id, int repertoryCount, String icon, String name, int coinCount, int accountExchangeLimit) {
        if (activity != null) {
            Intent intent = new Intent(activity, ExchangeConfirmOrderActivity.class);
            intent.putExtra(ID, id);
            intent.putExtra(REPERTORY_COUNT, repertoryCount);
            intent.putExtra(ICON, icon);
            intent.putExtra(NAME, name);
            intent.putExtra(COINCOUNT, coinCount);
            intent.putExtra(ACCOUNT_EXCHANGE_LIMIT, accountExchangeLimit);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_confirm_order);
        Intent intent = getIntent();
        // Missing extras fall back to -1, so a screen started without launch ends up with mId of
        // -1.
        mId = intent.getIntExtra(ID, -1);
        mRepertoryCount = intent.getIntExtra(REPERTORY_COUNT, -1);
        mCoinCount = intent.getIntExtra(COINCOUNT, -1);
        mAccountExchangeLimit = intent.getIntExtra(ACCOUNT_EXCHANGE_LIMIT, -1);
        mName = intent.getStringExtra(NAME);
        mIcon = intent.getStringExtra(ICON);
        // Without an id, onCreate returns after setContentView, leaving the layout with no title
        // bar, item data, listeners or address fetch.
        if (mId == -1) {
            return;
        } else {
            initTitleBar();
            initView();
            initData();
            UserController.getInstance().getDeliveryAddress(getLoginAccount(), new Listener<DeliveryAddressBean>() {
                @Override
                public void onStart(Controller controller) {
                    if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                        mMaterialDialog.dismiss();
                    }
                    // Not cancelable, so the user waits until onNext or onError dismisses it.
                    mMaterialDialog = new MaterialDialog.Builder(getActivity())
                            .cancelable(false)
                            .content("加载收货地址...")
                            .progress(true, 0)
                            .show();

                }

                @Override
                public void onNext(Controller controller, DeliveryAddressBean result, Object... otherResults) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    // An address missing its area or street is ignored, leaving
                    // mDeliveryAddressBean null so showDialog asks the user to complete it.
                    if (result != null && !TextUtils.isEmpty(result.area) && !TextUtils.isEmpty(result.address)) {
                        mDeliveryAddressBean = result;
                        refreshAddress();
                    }
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    ToastUtils.show(ExchangeConfirmOrderActivity.this, error.getDetail());

                }

            });

        }

    }

    /**
     * Submission needs an address and a non-zero cityId; cityId stays 0 until the getCityByName
     * lookup started in refreshAddress writes it. Example: coinCount 50 and mCount 3 put 150 in
     * the dialog text.
     */
    private void showDialog() {
        if (mDeliveryAddressBean == null) {
            ToastUtils.show(this, "请完善收货地址");
        } else if (mDeliveryAddressBean.cityId == 0) {
            ToastUtils.show(this, "正在获取城市信息，请稍后再试");
        } else {
            new MaterialDialog.Builder(this)
                    .content(String.format("本次兑换将消耗%d个宠币，您是否确认兑换？", mCoinCount * mCount))
                    .positiveText("确定")
                    .negativeText("取消")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            super.onPositive(dialog);
                            // Only the positive button submits; the negative button just closes
                            // the dialog.
                            submitOrder();
                        }
                    })
                    .show();

        }
    }

    private void submitOrder() {
        // Cancelling the previous call keeps only one submission's callbacks live at a time.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // The street line sent is area followed by address. cityId is sent as it currently stands,
        // which showDialog only lets through once the lookup started in refreshAddress has set it.
        mLastController = ShopController.getInstance().submitOrder(getLoginAccount(), mId, mCount, mDeliveryAddressBean.name, mDeliveryAddressBean.mobile, mDeliveryAddressBean.cityId, mDeliveryAddressBean.area + mDeliveryAddressBean.address, mDeliveryAddressBean.post, new Listener<OrderIdBean>() {
            @Override
            public void onStart(Controller controller) {
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                mMaterialDialog = new MaterialDialog.Builder(getActivity())
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mLastController != null) {
                                    mLastController.cancelController();
                                    mLastController = null;
                                }
                            }
                        })
                        .content("提交订单中...")
                        .progress(true, 0)
                        .show();

            }

            @Override
            public void onNext(Controller controller, OrderIdBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                // Passes the server's orderId together with the item id, icon and name; finishing
                // afterwards keeps Back from returning to an already submitted order.
                ExchangeOrderCompleteActivity.launch(ExchangeConfirmOrderActivity.this, mId, mIcon, mName, result.orderId);
                ActivitiesHelper.getInstance().closeTarget(PublicWebViewActivity.class);
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                if (mMaterialDialog != null) {
                    mMaterialDialog.dismiss();
                }
                ToastUtils.show(ExchangeConfirmOrderActivity.this, error.getDetail());
            }
        });
    }

    private void initData() {
        // The confirm button goes through showDialog, which checks the address before asking for
        // confirmation.
        mComfrimButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showDialog();

            }
        });
        mClickAddressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Hands the current address, possibly null, to the edit screen; its result comes
                // back in onActivityResult.
                EditReceiveAddressActivity.launchForResult(ExchangeConfirmOrderActivity.this, REQUEST_CODE_EDIT_ADDRESS, mDeliveryAddressBean);

            }
        });
        // The item image is loaded from the 160 WebP URL built from the icon extra.
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mIcon)));
        mShopNameView.setText(mName);
        reloadDate();
        // If a quantity of 1 already equals the stock or a positive per-account limit, the plus
        // icon is switched and no listener is attached, so plus does nothing for the screen's
        // lifetime. Example: stock 1 leaves plus inactive.
        if (mCount == mRepertoryCount || (mAccountExchangeLimit > 0 && mCount == mAccountExchangeLimit)) {
            mAddView.setBackgroundResource(R.drawable.add_icon);
        } else {
            mClickAddView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // A limit of 0 or less puts no per-account cap on the count. Example: stock 5
                    // and limit 2 let the count go from 1 to 2, and further taps are ignored.
                    if (mCount < mRepertoryCount && (mAccountExchangeLimit <= 0 || mCount < mAccountExchangeLimit)) {
                        mCount++;
                        reloadDate();
                        // Reaching either cap switches the plus icon to add_icon.
                        if (mCount == mRepertoryCount || (mAccountExchangeLimit >= 0 && mCount == mAccountExchangeLimit)) {
                            mAddView.setBackgroundResource(R.drawable.add_icon);
                        }
                        // Any count above 1 gives the minus control its clicked icon.
                        if (mCount > 1) {
                            mDownView.setBackgroundResource(R.drawable.down_icon_clicked);
                        }

                    }
                }
            });

        }
        mClickDownView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The count never goes below 1; at 1 the minus icon reverts to down_icon.
                if (mCount > 1) {
                    mCount--;
                    reloadDate();
                    if (mCount == 1) {
                        mDownView.setBackgroundResource(R.drawable.down_icon);
                    }
                    // Back under both caps, the plus icon returns to add_icon_clicked. Example:
                    // stock 3 at count 3, then one minus, gives count 2 and plus is switched back.
                    if (mCount < mRepertoryCount && (mAccountExchangeLimit <= 0 || mCount < mAccountExchangeLimit)) {
                        mAddView.setBackgroundResource(R.drawable.add_icon_clicked);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted results for the edit request count; the "data" extra replaces the whole
        // address bean, and refreshAddress redoes the display and city lookup.
        if (requestCode == REQUEST_CODE_EDIT_ADDRESS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mDeliveryAddressBean = (DeliveryAddressBean) data.getSerializableExtra("data");
                refreshAddress();
            }
        }
    }

    private void refreshAddress() {
        // The address block is redrawn only for a bean with both area and street; otherwise the
        // views stay as they were.
        if (mDeliveryAddressBean != null && !TextUtils.isEmpty(mDeliveryAddressBean.area) && !TextUtils.isEmpty(mDeliveryAddressBean.address)) {
            mNameNoAddressView.setVisibility(View.INVISIBLE);
            {
                mAddressIconView.setVisibility(View.VISIBLE);
                mNameView.setVisibility(View.VISIBLE);
                mAddressView.setVisibility(View.VISIBLE);
                mAddress = mDeliveryAddressBean.area + mDeliveryAddressBean.address;
                mAddressView.setText(mAddress);
                String mobile = mDeliveryAddressBean.mobile;
                // 手机号中间部分用星号遮挡
                if (mobile.length() > 7) {
                    String moblieStart = mobile.substring(0, 3);
                    String moblieEnd = mobile.substring(mobile.length() - 4, mobile.length());
                    StringBuilder sb = new StringBuilder();
                    sb.append(mDeliveryAddressBean.name).append("  ").append(moblieStart).append("****").append(moblieEnd);
                    mNameView.setText(sb.toString());
                } else {
                    mNameView.setText(mDeliveryAddressBean.name + " " + mDeliveryAddressBean.mobile);

                }
                // A cityId of 0 marks a city not yet resolved, so it is looked up by the area
                // text.
                if (mDeliveryAddressBean.cityId == 0) {
                    // The lookup writes into the bean that started it, even if
                    // mDeliveryAddressBean is replaced before the reply arrives.
                    final DeliveryAddressBean bean = mDeliveryAddressBean;
                    BusinessControllers.getInstance().getCityByName(getLoginAccount(), bean.area, new Listener<CityBean>() {
                        @Override
                        public void onNext(Controller controller, CityBean result, Object... otherResults) {
                            super.onNext(controller, result, otherResults);
                            // Writes only while cityId is still 0, so an id set in the meantime is
                            // kept; only onNext is handled, so after a failed lookup cityId stays
                            // 0 and showDialog keeps refusing.
                            if (bean.cityId == 0) {
                                bean.cityId = result.cityID;
                            }


                        }
                    });

                }
            }


        }
    }

    /**
     * Binds the layout's views; it must run before initData, which sets listeners and text on
     * them.
     */
    private void initView() {
        mClickAddressView = (RelativeLayout) findViewById(R.id.rl_address);
        mAddressView = (TextView) findViewById(R.id.address);
        mNameView = (TextView) findViewById(R.id.name);
        mNameNoAddressView = (TextView) findViewById(R.id.name_no_address);
        mAddressIconView = (ImageView) findViewById(R.id.address_icon);
        mIconView = (SimpleDraweeView) findViewById(R.id.shop_icon);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mScoreView = (TextView) findViewById(R.id.score);
        mCountView = (TextView) findViewById(R.id.count);
        mDescribeView = (TextView) findViewById(R.id.confrim_order_describe);
        mAddView = (ImageView) findViewById(R.id.add_icon);
        mDownView = (ImageView) findViewById(R.id.down_icon);
        mClickAddView = (RelativeLayout) findViewById(R.id.rl_add_icon);
        mClickDownView = (RelativeLayout) findViewById(R.id.rl_down_icon);
        mIconPointView = (ImageView) findViewById(R.id.icon_point);
        mComfrimButtonView = (TextView) findViewById(R.id.comfrim_button);
    }

    /**
     * The total is coinCount times mCount, shown in the score and count views and in the
     * description. Example: 30 coins times 2 items shows 60.
     */
    private void reloadDate() {
        mScoreView.setText(mCoinCount * mCount + "");
        mCountView.setText(mCount + "");
        mDescribeView.setText(Helper.fromHtml(String.format("一共需要%d个宠币，请确认收货信息无误。确认后系统会确认订单信息，您可以到“我的兑换”查看订单详情。", mCoinCount * mCount)));

    }

    /**
     * The left title view acts as back and finishes the screen.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("确认订单");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }


}
