package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.guide.GuideVersionActivity;
import callara.client.android.petstar.ui.login.EditPasswordActivity;
import callara.client.android.petstar.ui.login.FindPasswordActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.RecommendUserActivity;
import callara.client.android.petstar.ui.login.RegisterActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.login.VerificationCodeActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceTwoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.petstar.ui.qrcode.ResultActivity;
import callara.client.android.petstar.ui.setting.AboutActivity;
import callara.client.android.petstar.ui.setting.MessageNoticeSettingActivity;
import callara.client.android.petstar.ui.setting.MyBlackUserListActivity;
import callara.client.android.petstar.ui.setting.NewsSettingActivity;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.petstar.ui.setting.VideoPlayMessageSettingActivity;
import callara.client.android.petstar.ui.setting.VideoPlaySettingActivity;
import callara.client.android.petstar.ui.setting.bind.BindMobileActivity;
import callara.client.android.petstar.ui.setting.bind.OAuthAccountBindActivity;
import callara.client.android.petstar.ui.setting.invite.InviteContactFriendActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.utils.ClientUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.host.ContactsProvider;
import yourpet.host.ProcessPerTest;

/** The jobs of the account, the settings and the app's session, each in a fresh app process. */
@RunWith(ProcessPerTest.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest extends UserFlow {
    @Test
    public void logInWithPhoneAndPassword() {
        long uid = signUp("13800000002", "secret2").user.uid;
        logOut();

        assertTrue(logIn("13800000002", "secret2").get());
        assertEquals(uid, AccountManager.getInstance().getLoginAccount().getUid());
        // the chat connection logs in, and its heartbeat alarm gets an answer
        waitFor(() -> MessagePushController.getInstance().isLogin() && server.find("chats", "uid", uid) != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> server.find("chats", "uid", uid).get("heartbeats").getAsInt() > 0);
    }

    @Test
    public void signUpOpensTheFollowUpScreensTheServersSettingsAskFor() throws Exception {
        // a user who signed up earlier, whom the server recommends to a new one
        signUp("13800000112", "secret1");
        name("小白");
        logOut();
        File photo = File.createTempFile("pet", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        step("photo " + photo.getPath());

        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(StartActivity.class);
        mScreens.click("register_button");
        show(RegisterActivity.class);
        mScreens.type("username_edit", "13800000111");
        mScreens.type("password_edit", "secret1");
        mScreens.click("register_button");
        show(VerificationCodeActivity.class);
        mScreens.type("verify_edit", server.smsCode("13800000111"));
        mScreens.click("register_button");
        // 1: the owner's info
        show(SubmitAccountInfoActivity.class);
        mScreens.click("done_button");
        assertEquals("请添加主人昵称", ShadowToast.getTextOfLatestToast());
        mScreens.type("nickname_edit", "豆豆的主人");
        mScreens.click("sex_boy");
        mScreens.click("done_button");
        // 2: a first pet (the pets area's job), over the main screen
        show(AddPetActivity.class);
        assertEquals("豆豆的主人", AccountManager.getInstance().getLoginAccount().getNickName());
        steps(PhotoCropActivity.class, "tap #profile_image", "tap 手机相册选取", "tap ImageView");
        steps(AddPetActivity.class, "tap #done");
        steps(PetBreedChoiceTwoActivity.class, "type #petname_edit 豆豆", "tap #breed_layout", "tap 狗狗");
        steps(PetBreedChoiceThreeActivity.class, "tap 全部狗狗品种");
        steps(AddPetActivity.class, "tap 柴犬");
        // 3: the users the server recommends, all followed at once
        steps(RecommendUserActivity.class, "tap #birthday_layout", "tap #done", "tap #done_button");
        waitFor(() -> mScreens.has("小白"));
        String following = "关注 " + ((ListView) mScreens.find("users_recycler_view")).getAdapter().getCount();
        mScreens.click("attentionAll");
        show(MainActivity.class);
        // the follows are sent as the screen closes: the me tab counts them once it reads my info after they land
        mScreens.click("me");
        for (int visit = 0; visit < 10 && !mScreens.has(following); visit++) {
            mScreens.click("index");
            mScreens.click("me");
        }
        assertTrue(mScreens.describe(), mScreens.has(following));
    }

    @Test
    public void wrongPasswordAndUnknownPhoneStayOnTheLoginScreen() throws Exception {
        signUp("13800000301", "secret3");
        logOut();
        toLoginScreen();

        mScreens.type("username_edit", "13800000301");
        mScreens.click("login_button");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        mScreens.type("password_edit", "wrong3");
        mScreens.click("login_button");
        show(LoginActivity.class);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        mScreens.type("username_edit", "13800000399");
        mScreens.click("login_button");
        show(LoginActivity.class);
        assertEquals("帐号未注册", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        signUp("13800000401", "secret4");
        logOut();
        toLoginScreen();

        mScreens.click("find_pwd_button");
        show(FindPasswordActivity.class);
        mScreens.type("username_edit", "13800000401");
        mScreens.click("verify_button");
        show(FindPasswordActivity.class);
        assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
        String code = server.smsCode("13800000401");
        mScreens.type("verify_edit", code.equals("0000") ? "1111" : "0000");
        mScreens.type("password_edit", "newsecret4");
        mScreens.click("register_button");
        show(FindPasswordActivity.class);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        mScreens.type("verify_edit", code);
        mScreens.click("register_button");
        show(LoginActivity.class);
        assertEquals("密码已重置,请重新登录", ShadowToast.getTextOfLatestToast());

        mScreens.type("username_edit", "13800000401");
        mScreens.type("password_edit", "newsecret4");
        mScreens.click("login_button");
        show(MainActivity.class);
    }

    @Test
    public void reloginAtStartGoesStraightToTheMainScreen() throws Exception {
        String session = signUp("13800000201", "secret2").sessionId;
        // the app started again with the account signed in: PetstarApplication signs it in anew
        ReflectionHelpers.callInstanceMethod(PetstarApplication.app, "checkLogin");
        waitFor(() -> !session.equals(AccountManager.getInstance().getLoginAccount().getSessionKey()));

        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(MainActivity.class);
    }

    @Test
    public void aPasswordChangedElsewhereSignsOutWithTheServersMessage() throws Exception {
        signUp("13800000202", "secret2");
        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(MainActivity.class);

        // another phone resets the password: the server ends the account's sessions
        Answer<GetVerifyCodeBean> sent = new Answer<GetVerifyCodeBean>() { };
        BusinessControllers.getInstance().getVerifyCode(Account.newAccount(0L), "86", "13800000202", 2, sent);
        sent.get();
        Answer<Boolean> reset = new Answer<Boolean>() { };
        UserController.getInstance().findPassword(Account.newAccount(0L), "13800000202", "newsecret2", server.smsCode("13800000202"), "86", reset);
        assertTrue(reset.get());

        // the next request finds the session ended; signing in anew with the saved password fails
        mScreens.click("me");
        show(StartActivity.class);
        mScreens.run(1000);
        assertTrue(mScreens.has("密码错误"));
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }

    @Test
    public void logOutFromTheSettingsBackToTheStartScreen() throws Exception {
        long uid = signUp("13800000601", "secret6").user.uid;
        logOut();
        firstRun("13800000601", "secret6", false);
        waitFor(() -> server.find("chats", "uid", uid) != null);
        String session = AccountManager.getInstance().getLoginAccount().getSessionKey();

        toSettings();
        mScreens.scroll("feedback_layout");
        mScreens.click("logout_layout");
        mScreens.click("确定");
        show(StartActivity.class);
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        // the session ends, and the chat connection logs out
        waitFor(() -> server.find("sessions", "sessionId", session) == null && server.find("chats", "uid", uid) == null);
    }

    @Test
    public void theLaunchAdOpensItsPageAndTheLauncherGetsItsShortcut() throws Exception {
        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(StartActivity.class);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("有宠", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());

        // the app left and its icon tapped again: the ad the server's settings hold, fetched at the last start, opens its page
        mScreens.top().finish();
        mScreens.run(500);
        mScreens.launch();
        show(LauncherActivity.class);
        System.out.println(mScreens.describe());
        mScreens.click("img");
        show(PublicWebViewActivity.class);
        assertEquals("https://api.example/launch/launch_ad.html", page(loadedUrl()));
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogOfItsFlag() throws Exception {
        // the server's settings announce a version newer than the app's (220) that it may update to
        JsonObject version = server.find("settings", "name", "version");
        version.addProperty("version", 230);
        version.addProperty("flag", 2);
        version.addProperty("openType", 2);
        toLoginScreen();
        assertTrue(mScreens.has("发现新版本 2.3.0") && mScreens.has("稍后更新"));
        mScreens.click("立即更新");
        show(PublicWebViewActivity.class);
        assertEquals(version.get("url").getAsString(), page(loadedUrl()));

        // one it must update to: the dialog keeps the screen until the update is downloaded
        version.addProperty("flag", 3);
        version.addProperty("openType", 1);
        mScreens.launch();
        show(StartActivity.class);
        mScreens.click("login_button");
        show(LoginActivity.class);
        assertFalse(mScreens.has("稍后更新"));
        mScreens.click("立即更新");
        show(StartActivity.class);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(version.get("url").getAsString(), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // the server serves the file the settings name: once it is downloaded the app asks for its installer
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        });
    }

    @Test
    public void myQrCodeShowsMyNumberAndTheCameraScanningAnothersOpensThatUsersSpace() throws Exception {
        LoginBean other = signUp("13800001102", "secret11");
        logOut();
        long uid = signUp("13800001101", "secret11").user.uid;
        logOut();
        firstRun("13800001101", "secret11", false);

        mScreens.click("me");
        mScreens.click("title_bar_left");
        show(QRcodeActivity.class);
        assertEquals(String.valueOf(uid), ((TextView) mScreens.find("uid")).getText().toString());
        waitFor(() -> ((ImageView) mScreens.find("qrcode")).getDrawable() != null);

        step("camera " + qrcode(WebUrlConfig.getShareQrcodeUrl(other.user.uid, other.inviteCode, 1)));
        mScreens.click("scan_text");
        show(UserSpaceActivity.class);
        assertEquals(other.user.uid, mScreens.top().getIntent().getLongExtra("uid", 0));

        // a code that is no user's shows as it is
        mScreens.top().finish();
        show(QRcodeActivity.class);
        step("camera " + qrcode("有宠 2.2.0"));
        mScreens.click("scan_icon");
        show(ResultActivity.class);
        assertTrue(mScreens.has("有宠 2.2.0"));
    }

    @Test
    public void anothersQrCodeStaysOpenOnceTheirProfileHasLoaded() throws Exception {
        LoginBean other = signUp("13800001104", "secret11");
        logOut();
        signUp("13800001103", "secret11");
        logOut();
        firstRun("13800001103", "secret11", false);

        QRcodeActivity.launch(mScreens.top(), other.user.uid, null);
        show(QRcodeActivity.class);
        waitFor(() -> String.valueOf(other.user.uid).equals(text("uid")));
        mScreens.run(1000);
        assertTrue(mScreens.top() instanceof QRcodeActivity && !mScreens.top().isFinishing());
    }

    @Test
    public void changePasswordFromTheSettingsChecksTheOldOne() throws Exception {
        signUp("13800000501", "secret5");
        logOut();
        firstRun("13800000501", "secret5", false);
        toSettings();

        mScreens.click("edit_password_layout");
        show(EditPasswordActivity.class);
        mScreens.type("old_password_edit", "wrong5");
        mScreens.type("new_password_password_edit", "newsecret5");
        mScreens.type("again_new_password_password_edit", "newsecret55");
        mScreens.click("title_bar_right");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        mScreens.type("again_new_password_password_edit", "newsecret5");
        mScreens.click("title_bar_right");
        show(EditPasswordActivity.class);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        mScreens.type("old_password_edit", "secret5");
        mScreens.click("title_bar_right");
        show(SettingActivity.class);
        assertEquals("新密码设置成功", ShadowToast.getTextOfLatestToast());

        // this phone stays signed in; the new password signs in
        mScreens.click("oauth_bind_layout");
        show(OAuthAccountBindActivity.class);
        assertTrue(mScreens.has("当前正在使用手机帐号登录"));
        logOut();
        assertEquals(4102, logIn("13800000501", "secret5").error().getCode());
        assertTrue(logIn("13800000501", "newsecret5").get());
    }

    @Test
    public void settingsScreensKeepTheirChoicesAndOpenTheirPages() throws Exception {
        signUp("13800000801", "secret8");
        logOut();
        firstRun("13800000801", "secret8", false);
        toSettings();

        // video play: kept on the phone's account, where the share lists and chats read it
        mScreens.click("video_play_layout");
        show(VideoPlaySettingActivity.class);
        assertTrue(((Checkable) mScreens.find("play_wifi")).isChecked());
        mScreens.click("play_never");
        mScreens.back();
        show(SettingActivity.class);
        assertEquals(0, AccountManager.getInstance().getLoginAccount().getVideoSharePlaySetting());
        mScreens.click("comm_setting_layout");
        mScreens.click("layout_video_play");
        show(VideoPlayMessageSettingActivity.class);
        mScreens.click("play_always");
        mScreens.back();
        mScreens.back();
        show(SettingActivity.class);
        assertEquals(1, AccountManager.getInstance().getLoginAccount().getVideoMessagePlaySetting());
        mScreens.click("video_play_layout");
        assertTrue(((Checkable) mScreens.find("play_never")).isChecked());
        mScreens.back();

        // this is the newest version; the cache is cleared
        mScreens.click("check_app_version_layout");
        assertEquals("当前使用为最新版本", ShadowToast.getTextOfLatestToast());
        mScreens.click("clear_cache_layout");
        show(SettingActivity.class);
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());

        // tips and about: their web pages, the guide
        mScreens.scroll("feedback_layout");
        mScreens.click("tips_layout");
        show(PublicWebViewActivity.class);
        assertEquals(page(WebUrlConfig.TIPS_URL), page(loadedUrl()));
        mScreens.back();
        mScreens.click("about_layout");
        show(AboutActivity.class);
        mScreens.click("agreement");
        show(PublicWebViewActivity.class);
        assertEquals(page(WebUrlConfig.USER_PROTOCOL_URL), page(loadedUrl()));
        mScreens.back();
        mScreens.click("welcome");
        show(GuideActivity.class);
    }

    @Test
    public void theDailyCallsReportTheStartUpdateResourcesAndAnUpgradeShowsItsGuide() throws Exception {
        // the app was opened before at an older version (2.1.1)
        ClientUtils.setFirstOpenAppVersion(app, "all", 211, false);
        long uid = signUp("13800001201", "secret12").user.uid;
        mScreens.launch();
        show(LauncherActivity.class);
        show(GuideVersionActivity.class);
        mScreens.click("enter_button");
        show(MainActivity.class);

        // the start is reported to the statistics host, which gives this phone its statistics id
        waitFor(() -> LocalSystemStore.getInstance().getStatisticsId(app) > 0);
        JsonObject report = server.find("statistics", "ycid", LocalSystemStore.getInstance().getStatisticsId(app));
        assertEquals(uid, report.get("uid").getAsLong());
        assertEquals(220, report.get("appVersion").getAsInt());
        // the push services give no token, so none is sent
        assertNull(server.find("pushTokens", "uid", uid));
        // the resources newer on the server are fetched, and the time of the newest kept: the occupations
        waitFor(() -> AccountManager.getInstance().getLoginAccount().getLocalBusinessStore().getLastUpdateResourceTimes(app, 3).lastUpdateTime > 0);
    }

    @Test
    public void commonEventsAreBufferedAndReportedFiveAtATime() {
        long uid = signUp("13800001202", "secret12").user.uid;
        // the coin screen's exchange button, tapped five times
        for (int i = 0; i < StatisticsController.MAX_BUFFER_STATISTICS_COUNT; i++) {
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(CommonStatistics.MY_PET_GOLD_SHOP));
        }
        waitFor(() -> server.findAll("statistics", "eventId", CommonStatistics.MY_PET_GOLD_SHOP).size() == 5);
        assertEquals(uid, server.find("statistics", "eventId", CommonStatistics.MY_PET_GOLD_SHOP).get("uid").getAsLong());
    }

    @Test
    public void bindAMobileToTheAccountAndCancelIt() throws Exception {
        // an account signed up with WeChat, as the start screen does after the platform's sign-in
        Answer<LoginBean> registered = new Answer<LoginBean>() { };
        UserController.getInstance().register(Account.newAccount(0L), 4, "wx-901", "", "wx-token-901", 0L, "豆豆", "", "86", "豆豆", null, 2, -1, registered);
        long uid = registered.get().user.uid;
        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(MainActivity.class);
        toSettings();
        assertFalse(mScreens.has("edit_password_layout"));
        mScreens.click("oauth_bind_layout");
        show(OAuthAccountBindActivity.class);
        assertTrue(mScreens.has("当前正在使用微信帐号登录"));
        // the QQ sign-in service refuses (a stand-in): its switch goes back off
        mScreens.click("bind_qq");
        assertFalse(((Checkable) mScreens.find("bind_qq")).isChecked());

        mScreens.click("bind_mobile");
        show(BindMobileActivity.class);
        mScreens.type("username_edit", "13800000901");
        mScreens.click("verify_button");
        assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
        String code = server.smsCode("13800000901");
        mScreens.type("verify_edit", code.equals("0000") ? "1111" : "0000");
        mScreens.type("password_edit", "secret9");
        mScreens.click("register_button");
        show(BindMobileActivity.class);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        mScreens.type("verify_edit", code);
        mScreens.click("register_button");
        show(OAuthAccountBindActivity.class);
        assertEquals("13800000901", ((TextView) mScreens.find("bind_mobile_account_txt")).getText().toString());
        assertTrue(((Checkable) mScreens.find("bind_mobile")).isChecked());
        // the phone and its password now sign in to this account
        assertTrue(logIn("13800000901", "secret9").get());
        assertEquals(uid, AccountManager.getInstance().getLoginAccount().getUid());

        // cancelled at once; the list the server gives then holds the WeChat account alone
        mScreens.click("bind_mobile");
        assertFalse(((Checkable) mScreens.find("bind_mobile")).isChecked());
        mScreens.back();
        show(SettingActivity.class);
        mScreens.click("oauth_bind_layout");
        show(OAuthAccountBindActivity.class);
        assertTrue(mScreens.has("当前正在使用微信帐号登录"));
        assertFalse(((Checkable) mScreens.find("bind_mobile")).isChecked());
        assertEquals(4101, logIn("13800000901", "secret9").error().getCode());
    }

    @Test
    public void inviteFriendsFromTheContactsAndWithTheInviteCode() throws Exception {
        signUp("13800001002", "secret10");
        name("小白");
        logOut();
        signUp("13800001001", "secret10");
        logOut();
        firstRun("13800001001", "secret10", false);
        // the phone's contacts: one who has an account, one who has none
        ContactsProvider.save(app, "小白的主人", "138 0000 1002");
        ContactsProvider.save(app, "小黑", "+86 138-0000-1003");

        toSettings();
        mScreens.click("invite_friend_layout");
        show(InviteFriendActivity.class);
        String code = ((TextView) mScreens.find("invite_code")).getText().toString();
        assertEquals(6, code.length());
        mScreens.click("copy_invite_code_layout");
        assertEquals("邀请码复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // the users recommended to follow (the most followed first: the experts of the help area's data)
        waitFor(() -> mScreens.has("你可能认识的人") && mScreens.has("isAttention"));

        mScreens.click("invite_friend_contact_layout");
        show(InviteContactFriendActivity.class);
        waitFor(() -> mScreens.has("已加入有宠的好友") && mScreens.has("小白") && mScreens.has("邀请好友加入有宠") && mScreens.has("小黑"));
        mScreens.click("邀请");
        assertEquals(Uri.parse("smsto:13800001003"), mScreens.otherApp().getData());
        assertTrue(mScreens.otherApp().getStringExtra("sms_body").contains(code));
        mScreens.click("关注");
        waitFor(() -> mScreens.has("已关注"));
        // the password reset on another phone, to the same one, ends the session: a pull fails, the app signs in anew, the list stays in sight
        Answer<GetVerifyCodeBean> sent = new Answer<GetVerifyCodeBean>() { };
        BusinessControllers.getInstance().getVerifyCode(Account.newAccount(0L), "86", "13800001001", 2, sent);
        sent.get();
        Answer<Boolean> reset = new Answer<Boolean>() { };
        UserController.getInstance().findPassword(Account.newAccount(0L), "13800001001", "secret10", server.smsCode("13800001001"), "86", reset);
        assertTrue(reset.get());
        String session = AccountManager.getInstance().getLoginAccount().getSessionKey();
        mScreens.pull("pull_to_refresh");
        waitFor(() -> !session.equals(AccountManager.getInstance().getLoginAccount().getSessionKey()));
        mScreens.run(500);
        assertTrue(mScreens.has("小黑") && !mScreens.has("正在载入中,请稍候..."));
        // the phone turned: the screen made anew, its old self is off the event bus
        ActivityController<InviteContactFriendActivity> turned = Robolectric.buildActivity(InviteContactFriendActivity.class).setup();
        InviteContactFriendActivity old = turned.get();
        turned.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(old));
    }

    @Test
    public void theAgreementReadBeforeSigningUpLeavesTheSignedPagesOnHttps() throws Exception {
        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(StartActivity.class);
        mScreens.click("register_button");
        show(RegisterActivity.class);
        mScreens.click("protocol_view");
        show(PublicWebViewActivity.class);
        mScreens.back();
        steps(VerificationCodeActivity.class, "type #username_edit 13800001101", "type #password_edit secret11", "tap #register_button");
        steps(SubmitAccountInfoActivity.class, "sms 13800001101 #verify_edit", "tap #register_button");
        steps(AddPetActivity.class, "type #nickname_edit 主人1101", "tap #done_button");
        steps(MainActivity.class, "tap #cancel_button");
        toSettings();
        mScreens.scroll("feedback_layout");
        mScreens.click("tips_layout");
        show(PublicWebViewActivity.class);
        String tips = loadedUrl();
        assertTrue(tips, tips.contains("sessionKey=") && tips.startsWith("https://"));
    }

    @Test
    public void noticeSettingsGoToTheServerAndComeBackAtTheNextLogin() throws Exception {
        signUp("13800000821", "secret8");
        logOut();
        firstRun("13800000821", "secret8", false);
        toSettings();
        mScreens.click("msg_notice_layout");
        show(MessageNoticeSettingActivity.class);
        // a new account's notices, as the server's settings give them: all, strangers not kept out
        assertTrue(checked("all_cb") && checked("newlike_cb") && !checked("harass_cb"));
        mScreens.click("newlike_cb");
        mScreens.click("harass_cb");
        mScreens.back();
        mScreens.back();
        show(MainActivity.class);
        mScreens.click("services");
        mScreens.click("news_layout");
        show(NewsMainActivity.class);
        mScreens.click("title_bar_right");
        show(NewsSettingActivity.class);
        assertTrue(checked("receive_news_cb") && checked("push_news_cb"));
        mScreens.click("push_news_cb");
        mScreens.back();
        show(NewsMainActivity.class);

        // signed out and in again: the settings come from the server
        logOut();
        show(StartActivity.class);
        mScreens.click("login_button");
        show(LoginActivity.class);
        mScreens.type("username_edit", "13800000821");
        mScreens.type("password_edit", "secret8");
        mScreens.click("login_button");
        show(MainActivity.class);
        toSettings();
        mScreens.click("msg_notice_layout");
        show(MessageNoticeSettingActivity.class);
        assertTrue(checked("all_cb") && !checked("newlike_cb") && checked("harass_cb"));
        mScreens.back();
        mScreens.back();
        mScreens.click("services");
        mScreens.click("news_layout");
        mScreens.click("title_bar_right");
        show(NewsSettingActivity.class);
        assertTrue(checked("receive_news_cb") && !checked("push_news_cb"));
    }

    @Test
    public void theBlackListShowsWhomIBlackedAndTakesThemOff() throws Exception {
        long other = signUp("13800000811", "secret8").user.uid;
        name("小灰");
        logOut();
        signUp("13800000812", "secret8");
        // blacked from their space, as it does
        Answer<UserInfoBean> info = new Answer<UserInfoBean>() { };
        UserController.getInstance().getUserInfo(AccountManager.getInstance().getLoginAccount(), other, info);
        Answer<Boolean> blacked = new Answer<Boolean>() { };
        UserController.getInstance().setBlack(AccountManager.getInstance().getLoginAccount(), info.get().user, blacked);
        assertTrue(blacked.get());
        logOut();
        firstRun("13800000812", "secret8", false);

        toSettings();
        mScreens.click("black_user_layout");
        show(MyBlackUserListActivity.class);
        mScreens.longClick("小灰");
        mScreens.click("移除");
        assertTrue(mScreens.has("没有萌友被加入黑名单哦~"));
        mScreens.back();
        mScreens.click("black_user_layout");
        show(MyBlackUserListActivity.class);
        assertTrue(mScreens.has("没有萌友被加入黑名单哦~"));
    }

    /** The me tab (its first visit's tip tapped away), its settings row. */
    private void toSettings() throws Exception {
        mScreens.click("me");
        if (mScreens.has("me_tip_layout")) {
            mScreens.click("me_tip_layout");
        }
        mScreens.click("setting_layout");
        show(SettingActivity.class);
    }

    /** The launcher, the first run's guide, the start screen, its login button. */
    private void toLoginScreen() throws Exception {
        mScreens.launch();
        show(LauncherActivity.class);
        closeGuide();
        show(StartActivity.class);
        mScreens.click("login_button");
        show(LoginActivity.class);
    }

    /** The first run's guide, swiped to its last page, whose button closes it. */
    private void closeGuide() throws Exception {
        show(GuideActivity.class);
        for (int page = 1; page < 4; page++) {
            mScreens.swipeLeft("guide_view_pager");
            show(GuideActivity.class);
        }
        mScreens.click("done");
    }

    /** Gives the signed-in user a nickname, as the sign-up's follow-up screen does. */
    private void name(String nickName) {
        Answer<Boolean> named = new Answer<Boolean>() { };
        UserController.getInstance().updateAccountInfo(AccountManager.getInstance().getLoginAccount(), nickName, null, 1, named);
        assertTrue(named.get());
    }

    private boolean checked(String id) {
        return ((Checkable) mScreens.find(id)).isChecked();
    }

    /** The page of an address, without its parameters. */
    private static String page(String url) {
        return url.replaceFirst("\\?.*", "");
    }

    /** The address the web view of the screen on top loaded. */
    private String loadedUrl() {
        List<View> views = new ArrayList<>(Collections.singletonList(mScreens.top().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof WebView) {
                return shadowOf((WebView) views.get(i)).getLastLoadedUrl();
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        throw new AssertionError("no web view on " + mScreens.top());
    }
}
