package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.login.FindPasswordActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import yourpet.host.ProcessPerTest;

/** The jobs of the account, the settings and the app's session, each in a fresh app process. */
@RunWith(ProcessPerTest.class)
public class AccountTest extends UserFlow {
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
}
