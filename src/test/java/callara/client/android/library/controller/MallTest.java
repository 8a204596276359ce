package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.minevio.pay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetMallInfoListBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.bean.OrderIdBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.coin.CoinTaskFragment;
import callara.client.android.petstar.ui.find.coin.MallAccountActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yourpet.client.android.corelibrary.EventBusUtil;

/** Coins (tasks, history, exchanges) and the store tab's pages and payment. */
public class MallTest extends AppHarness {
    private Account account() {
        return AccountManager.getInstance().getLoginAccount();
    }

    private int coins() {
        Answer<UserWealthBean> wealth = new Answer<>();
        UserController.getInstance().getUserWealth(account(), wealth);
        return wealth.get().coinCount;
    }

    @Test
    public void daySignEarnsCoinsOnceADay() {
        signUp("13800002811", "secret1");
        assertEquals(0, coins());
        Answer<ScoreTaskBean> before = new Answer<>();
        ShopController.getInstance().getTaskInfo(account(), 19, before);
        assertEquals(0, before.get().todayFinish);

        Answer<Boolean> signed = new Answer<>();
        BusinessControllers.getInstance().daySign(account(), signed);
        assertTrue(signed.get());
        assertEquals(10, coins());
        Answer<GetScoreTaskListBean> tasks = new Answer<>();
        ShopController.getInstance().syncUserTaskStatusList(account(), tasks);
        ScoreTaskBean sign = tasks.get().tasks.get(0);
        assertEquals(1, sign.finishCount);
        assertEquals(1, sign.todayFinish);
        Answer<GetUserCoinHistoryListBean> history = new Answer<>();
        ShopController.getInstance().getUserScoreStatements(account(), 0, 20, false, history);
        assertEquals("每日签到", history.get().coinHistoryList.get(0).taskName);
        assertEquals(10, history.get().coinHistoryList.get(0).coinCount);

        Answer<Boolean> again = new Answer<>();
        BusinessControllers.getInstance().daySign(account(), again);
        assertEquals("今天已经签到过了", again.error().getDetail());
        Answer<Boolean> code = new Answer<>();
        ShopController.getInstance().useInviteCode(account(), "NOSUCH", code);
        assertEquals("您输入的邀请码错误", code.error().getDetail());
    }

    @Test
    public void exchangeWithDeliveryAddressAndTooFewCoinsRefused() {
        signUp("13800002812", "secret2");
        Answer<Boolean> signed = new Answer<>();
        BusinessControllers.getInstance().daySign(account(), signed);
        signed.get();
        Answer<OrderIdBean> tooDear = new Answer<>();
        ShopController.getInstance().submitOrder(account(), 2, 1, "张三", "13800002812", 101, "北京朝阳区建国路1号", "100000", tooDear);
        assertEquals("您的宠币不足，快去完成任务吧", tooDear.error().getDetail());

        Answer<OrderIdBean> order = new Answer<>();
        ShopController.getInstance().submitOrder(account(), 1, 1, "张三", "13800002812", 101, "北京朝阳区建国路1号", "100000", order);
        long orderId = order.get().orderId;
        assertEquals(0, coins());
        Answer<GetExchangeHistorysBean> orders = new Answer<>();
        ShopController.getInstance().getExchangeHistoryList(account(), 0, 20, false, orders);
        assertEquals(orderId, orders.get().historyList.get(0).orderInfo.orderId);
        assertEquals("宠物拾便袋", orders.get().historyList.get(0).goodsInfo.name);
        Answer<OrderDetailBean> detail = new Answer<>();
        ShopController.getInstance().getOrderDetail(account(), orderId, detail);
        assertEquals("北京朝阳区建国路1号", detail.get().orderInfo.address);
        assertEquals("待发货", detail.get().orderInfo.expressStatusName);
        Answer<GetUserCoinHistoryListBean> history = new Answer<>();
        ShopController.getInstance().getUserScoreStatements(account(), 0, 20, false, history);
        assertEquals(-10, history.get().coinHistoryList.get(0).coinCount);
    }

    @Test
    public void storeGoodsBoughtThroughPayControllerStayUnpaid() throws Exception {
        signUp("13800002813", "secret3");
        Answer<GetMallInfoListBean> index = new Answer<>();
        MallController.getInstance().getMallInfoList(account(), false, 1, 20, index);
        assertEquals(2, index.get().sceneModels.size());
        String goodsUrl = index.get().sceneModels.get(0).scenes.get(0).url;

        // the store tab's scene opens its page in PublicWebViewActivity
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        PublicWebViewActivity.launch(tab, goodsUrl, "");
        Intent started = shadowOf(tab).getNextStartedActivity();
        PublicWebViewActivity screen = Robolectric.buildActivity(PublicWebViewActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.webLayout)).getChildAt(0);
        String goods = page(shadowOf(web).getLastLoadedUrl());
        assertTrue(goods.contains("成犬全价粮 2kg"));

        // the page's links as the WebView follows them: buy, then the app's pay command
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(goods, "立即购买"));
        String pay = page(shadowOf(web).getLastLoadedUrl());
        assertTrue(pay.contains("共¥89.00"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(pay, "微信支付")));
        waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("payResult.html"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("result=1"));
        assertTrue(page(shadowOf(web).getLastLoadedUrl()).contains("订单未支付"));
    }

    @Test
    public void payScreenClosesWhenWeChatPayIsCancelledOrFails() {
        // WeChat hands back the pay result: cancelled (-2), then failed (-1)
        for (int code : new int[]{-2, -1}) {
            WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = code;
            screen.onResp(resp);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void coinScreenTurnedLeavesTheEventBusAndLoadsItsTab() {
        signUp("13800002814", "secret4");
        ActivityController<MallAccountActivity> screen = Robolectric.buildActivity(MallAccountActivity.class).setup();
        MallAccountActivity before = screen.get();
        // the phone is turned: the screen is made again, and the old one is not finished
        screen.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(before));
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(screen.get()));
        // the starting tab, the tasks, shows its rows again
        ListView tasks = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CoinTaskFragment).findFirst().get().getView().findViewById(R.id.recycler_view);
        waitFor(() -> tasks.getCount() > 0);
    }

    /** What the server answers for this address, as the WebView loads it. */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The address of the page's link with this text. */
    private static String link(String page, String text) {
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(page);
        assertTrue("no link " + text, link.find());
        return link.group(1).replace("&amp;", "&");
    }
}
