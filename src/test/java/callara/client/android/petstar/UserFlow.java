package callara.client.android.petstar;

import android.app.Activity;

import callara.client.android.library.controller.AppHarness;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.RegisterActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.login.VerificationCodeActivity;
import callara.client.android.petstar.ui.main.MainActivity;

/** The way a new user takes through the app's screens, from the launcher icon to the main screen. */
public abstract class UserFlow extends AppHarness {
    protected final Screens mScreens = new Screens();

    /** Called when the app has come to this screen: waits for it to be on top. */
    protected void show(Class<? extends Activity> screen) throws Exception {
        mScreens.waitFor(screen);
    }

    /**
     * Launcher, the guide of a first run (swiped to its last page, whose button closes it), the
     * start screen, then log in with this account, or sign up with it (the SMS code read from the
     * server, as from the phone), to the main screen.
     */
    protected void firstRun(String phone, String password, boolean signUp) throws Exception {
        mScreens.launch();
        show(LauncherActivity.class);
        show(GuideActivity.class);
        for (int page = 1; page < 4; page++) {
            mScreens.swipeLeft("guide_view_pager");
            show(GuideActivity.class);
        }
        mScreens.click("done");
        show(StartActivity.class);
        if (signUp) {
            mScreens.click("register_button");
            show(RegisterActivity.class);
            mScreens.type("username_edit", phone);
            mScreens.type("password_edit", password);
            show(RegisterActivity.class);
            mScreens.click("register_button");
            show(VerificationCodeActivity.class);
            String code = server.smsCode(phone);
            System.out.println("(the phone receives the SMS code " + code + ")");
            mScreens.type("verify_edit", code);
            show(VerificationCodeActivity.class);
            mScreens.click("register_button");
        } else {
            mScreens.click("login_button");
            show(LoginActivity.class);
            mScreens.type("username_edit", phone);
            mScreens.type("password_edit", password);
            show(LoginActivity.class);
            mScreens.click("login_button");
        }
        show(MainActivity.class);
    }
}
