package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import callara.client.android.daemon.DaemonService;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.NotifitionBridgeActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.webview.AuthConditionWebViewActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web pages, app commands, the pages' bridge to the app, and notifications. */
public class WebTest extends AppHarness {

    /** A screen the app started from this one, built as the phone builds it. */
    private static Activity started(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) ((ViewGroup) screen.findViewById(R.id.webLayout)).getChildAt(0);
    }

    @Test
    public void webScreenLoadsItsSignedPageAndFollowsItsLinks() throws Exception {
        signUp("13800003001", "secret1");
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        AuthConditionWebViewActivity.launch(me);
        Activity screen = started(me);
        WebView web = webView(screen);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = page(url);
        assertTrue(page, page.startsWith("200 ") && page.contains("认证信息"));
        // the page's link to the app's command opens its screen
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "完善资料")));
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // a link to another page of the host is signed before it is loaded
        PublicWebViewActivity.launch(me, WebUrlConfig.TIPS_URL, "小技巧");
        screen = started(me);
        web = webView(screen);
        String tips = page(shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(tips, "有宠公益")));
        String charity = shadowOf(web).getLastLoadedUrl();
        assertTrue(charity, charity.contains("&sign="));
        assertTrue(page(charity).startsWith("200 "));
    }

    /** Each command of the app's pages and notices: the screen it opens, with its parameter where it takes one. */
    private static final String[][] COMMANDS = {
            {"youchong://html/open?url=https%3A%2F%2Fapi.example%2Fwap%2F", "ui.webview.PublicWebViewActivity", "url", "https://api.example/wap/"},
            {"youchong://pet/add", "ui.pet.me.AddPetActivity"},
            {"youchong://pet/info?petId=5&uid=100007", "ui.pet.PetSpaceActivity", "petId", "5", "userId", "100007"},
            {"youchong://pet/device/index", "ui.hardware.HardWareMainActivity"},
            {"youchong://pet/list", "ui.person.me.MyPetListActivity"},
            {"youchong://pet/newList", "ui.moments.NewComerPetsActivity"},
            {"youchong://pet/nears", "ui.moments.NearPetsActivity"},
            {"youchong://pet/knowledge", "ui.find.tools.ToolsTypeActivity"},
            {"youchong://game/list", "ui.find.game.GameActivity"},
            {"youchong://business/index", "ui.find.cityshop.ShopMainActivity"},
            {"youchong://business/info?businessId=3", "ui.find.cityshop.ShopDetailActivity", "businessId", "3"},
            {"youchong://notice/info?petId=5&type=2", "ui.notice.DisplayNoticeActivity", "petId", "5", "notice_type", "2"},
            {"youchong://mate/list", "ui.find.mate.MatePetActivity"},
            {"youchong://mate/info?mateId=4", "ui.find.mate.MateDetailActivity", "mate_id", "4"},
            {"youchong://adopt/list", "ui.find.adopt.AdoptPetActivity"},
            {"youchong://adopt/info?adoptId=4", "ui.find.adopt.AdoptDetailActivity", "adopt_id", "4"},
            {"youchong://shop/index", "ui.main.MainActivity", "launch", "store"},
            {"youchong://shop/open?url=https%3A%2F%2Fapi.example%2Fmall%2Fcart.html", "ui.webview.PublicWebViewActivity", "url", "https://api.example/mall/cart.html"},
            {"youchong://maps/info?mapsId=8", "ui.mapface.FaceDetailActivity", "faceId", "8"},
            {"youchong://maps/list", "ui.mapface.FaceCenterActivity"},
            {"youchong://rank/day?date=1500000000000", "ui.find.DayRankActivity", "time", "1500000000000"},
            {"youchong://rank/day", "ui.find.ShareRankActivity", "initTap", "0"},
            {"youchong://rank/history", "ui.find.ShareRankActivity", "initTap", "1"},
            {"youchong://baike/breed", "ui.find.tools.BreedWikiChoiceRaceActivity"},
            {"youchong://baike/disease", "ui.find.tools.DiseaseWikiChoiceRaceActivity"},
            {"youchong://tool/weightTest", "ui.find.tools.WeightManagerActivity"},
            {"youchong://tool/ageConvert", "ui.find.tools.AgeConvertActivity"},
            {"youchong://tool/medicineCalculate", "ui.find.tools.DrugsDosageActivity"},
            {"youchong://tool/tallyBook", "ui.find.tools.tally.TallyMainActivity"},
            {"youchong://invite/friend", "ui.setting.invite.InviteFriendActivity"},
            {"youchong://activity/info?activityId=6", "ui.share.party.SharePartyDetailAcivity", "partyId", "6"},
            {"youchong://activity/list", "ui.share.party.SharePartyActivity"},
            {"youchong://activity/my", "ui.share.party.SharePartyActivity", "toFeed", "true"},
            {"youchong://news/info?newsId=9&showType=1", "ui.news.NewsDetailActivity", "newsId", "9"},
            {"youchong://news/info?newsId=9&showType=2", "ui.news.NewsImageTextActivity", "newsId", "9"},
            {"youchong://news/info?newsId=9&showType=4", "ui.news.NewsVideoDetailActivity", "newsId", "9"},
            {"youchong://news/list", "ui.news.NewsMainActivity"},
            {"youchong://help/index", "ui.find.help.ExpertHelpActivity"},
            {"youchong://help/index?type=2", "ui.find.help.ExpertHelpClassifyActivity", "type", "2"},
            {"youchong://help/add", "ui.find.help.ExpertHelpPublishActivity"},
            {"youchong://help/info?helpId=3", "ui.find.help.ExpertHelpDetailActivity", "helpId", "3"},
            {"youchong://help/expertDetail?uid=100007", "ui.find.help.ExpertSpaceActivity", "uid", "100007"},
            {"youchong://store/exchange?id=1&repertoryCount=20&icon=https%3A%2F%2Fapi.example%2Ffile%2Fg.png&name=%E6%8B%BE%E4%BE%BF%E8%A2%8B&coinCount=10&accountExchangeLimit=2",
                    "ui.find.coin.ExchangeConfirmOrderActivity", "id", "1", "name", "拾便袋", "coinCount", "10", "accountExchangeLimit", "2"},
            {"youchong://store/index", "ui.webview.PublicWebViewActivity", "open_type", "5"},
            {"youchong://share/info?shareId=11", "ui.share.ShareDetailActivity", "shareId", "11"},
            {"youchong://share/choice", "ui.main.MainActivity", "launch", "shares"},
            {"youchong://share/recommend", "ui.main.MainActivity", "launch", "shares"},
            {"youchong://share/friend", "ui.main.MainActivity", "launch", "shares"},
            {"youchong://card/add", "ui.card.manager.AddCardActivity"},
            {"youchong://card/manage", "ui.card.manager.CardSortActivity"},
            {"youchong://friend/add", "ui.message.AddFriendActivity"},
            {"youchong://friend/find", "ui.moments.FindFriendsActivity"},
            {"youchong://friend/likes", "ui.moments.FriendsLikePetsActivity"},
            {"youchong://user/edit", "ui.person.me.AccountInfoActivity"},
            {"youchong://user/chat?uid=100007", "ui.message.UserMessageActivity", "uid", "100007"},
            {"youchong://user/detail?uid=100007", "ui.person.UserSpaceActivity", "uid", "100007"},
            {"youchong://user/level", "ui.webview.PublicWebViewActivity", "default_title", "我的等级"},
            {"youchong://user/qrcod", "ui.qrcode.QRcodeActivity", "isMe", "true"},
            {"youchong://user/qrcod?uid=100007", "ui.qrcode.QRcodeActivity", "uid", "100007"},
            {"youchong://user/message", "ui.message.MessagesActivity"},
            {"youchong://user/delivery", "ui.person.me.EditReceiveAddressActivity"},
            {"youchong://user/update", "ui.person.me.AccountInfoActivity"},
            {"youchong://user/starList", "ui.moments.StarAndPetsActivity"},
            {"youchong://user/myShare", "ui.person.me.MyShareListActivity"},
            {"youchong://user/gold", "ui.find.coin.MallAccountActivity", "showIndex", "0"},
            {"youchong://user/help", "ui.person.me.MyPosterListActivity"},
            {"youchong://user/collect", "ui.person.me.MyFavoritesActivity"},
            {"youchong://user/set", "ui.setting.SettingActivity"},
    };

    @Test
    public void aShopPagesQueryValuesReachTheServerEncodedOnce() throws Exception {
        signUp("13800003008", "secret8");
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        PublicWebViewActivity.launch(me, BaseApplication.HOST_SHOP + "/mall/category.html?id=1&name=" + Uri.encode("狗粮 推荐"), "商品分类");
        String url = shadowOf(webView(started(me))).getLastLoadedUrl();
        assertTrue(url, url.contains("&name=" + URLEncoder.encode("狗粮 推荐", "UTF-8") + "&"));
        assertTrue(page(url).startsWith("200 "));
    }

    @Test
    public void eachCommandOpensItsScreenWithItsParameters() throws Exception {
        signUp("13800003002", "secret2");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        YourPetCommandHandlers handlers = new YourPetCommandHandlers(page);
        for (String[] command : COMMANDS) {
            assertTrue(command[0], handlers.executeCommand(command[0]));
            Intent intent = shadowOf(page).getNextStartedActivity();
            assertEquals(command[0], "callara.client.android.petstar." + command[1], intent.getComponent().getClassName());
            for (int i = 2; i < command.length; i += 2) {
                assertEquals(command[0], command[i + 1], String.valueOf(intent.getExtras().get(command[i])));
            }
            assertNull(command[0] + " opens one screen", shadowOf(page).getNextStartedActivity());
        }
        // the user's invite task and the goods' page carry what the command names
        assertTrue(handlers.executeCommand("youchong://user/invite?coinCount=5"));
        assertEquals(5, ((ScoreTaskBean) shadowOf(page).getNextStartedActivity().getSerializableExtra("ScoreTaskBean")).coinCount);
        assertTrue(handlers.executeCommand("youchong://goods/detail?goodsId=1"));
        assertTrue(shadowOf(page).getNextStartedActivity().getStringExtra("url").contains("/store/goods.do?id=1&"));
        // an unknown command, or one of an unknown kind, is not taken
        assertFalse(handlers.executeCommand("youchong://user/nosuch"));
        assertFalse(handlers.executeCommand("youchong://nosuch/list"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void pagesAskTheAppToShareSignAndPay() throws Exception {
        signUp("13800003003", "secret3");
        Activity services = Robolectric.buildActivity(Activity.class).setup().get();
        PublicWebViewActivity.launch(services, WebUrlConfig.COMMONWEAL_URL, "有宠公益");
        Activity screen = started(services);
        WebView web = webView(screen);
        String page = page(shadowOf(web).getLastLoadedUrl());

        // share: the share sheet; back closes the sheet first
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "分享")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());

        // encrypt: the shop's query signed as the app signs its pages, handed to the page's function; the shop takes it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "youchong://shop/encrypt?input=id%3D1&func=signed"));
        waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:signed(\""));
        String signed = shadowOf(web).getLastLoadedUrl().replaceAll("^javascript:signed\\(\"(.*)\"\\)$", "$1");
        String goods = page("https://api.example/mall/goods.html?" + signed);
        assertTrue(goods, goods.startsWith("200 ") && goods.contains("成犬全价粮 2kg"));

        // pay: an order the server does not hold is refused with its message
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "youchong://pay/send?type=pay.weixin.app&outTradeId=T1&redirectUrl=https%3A%2F%2Fapi.example%2Fmall%2FpayResult.html"));
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationOpensItsScreenWhileTheMainScreenLives() throws Exception {
        signUp("13800003004", "secret4");
        Bundle notice = new Bundle();
        notice.putLong("petId", 5);
        notice.putInt("notice_type", 2);
        Intent tap = NotifitionBridgeActivity.getLauncherIntent(app, DisplayNoticeActivity.class.getName(), notice);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity bridge = Robolectric.buildActivity(NotifitionBridgeActivity.class, tap).setup().get();
        Intent opened = shadowOf(bridge).getNextStartedActivity();
        assertEquals(DisplayNoticeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getLongExtra("petId", 0));
        assertEquals(2, opened.getIntExtra("notice_type", 0));
        assertTrue(bridge.isFinishing());

        // with no main screen the app starts from its launcher
        main.pause().stop().destroy();
        bridge = Robolectric.buildActivity(NotifitionBridgeActivity.class, tap).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(bridge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheDaemonForASignedInUser() throws Exception {
        signUp("13800003005", "secret5");
        startedDaemon();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedDaemon());
        logOut();
        startedDaemon();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(startedDaemon());
    }

    /** Whether the app has started the daemon service since it was last asked. */
    private boolean startedDaemon() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started |= service.getComponent().getClassName().equals(DaemonService.class.getName());
        }
        return started;
    }

    @Test
    public void failedDownloadOpensNothing() throws Exception {
        signUp("13800003006", "secret6");
        DownloadManager.downloadApkFile(app, "https://api.example/download/nosuch.apk");
        android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = LocalSystemStore.getInstance().getDownloadApkId(app);
        waitFor(() -> {
            try (Cursor cursor = downloads.query(new android.app.DownloadManager.Query().setFilterById(id))) {
                return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)) == android.app.DownloadManager.STATUS_FAILED;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void coinMallShowsItsNameInTheTitleBar() throws Exception {
        signUp("13800003007", "secret7");
        Activity me = Robolectric.buildActivity(Activity.class).setup().get();
        PublicWebViewActivity.launchCoinMain(me);
        Activity mall = started(me);
        assertEquals("宠币商城", ((TextView) mall.findViewById(R.id.title_bar_title)).getText().toString());
    }

    /** What the server answers for this address, as the WebView loads it: the status and the page. */
    private static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The address of the page's link with this text. */
    private static String link(String page, String text) {
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(page);
        assertTrue("no link " + text, link.find());
        return link.group(1).replace("&amp;", "&");
    }
}
