package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.GetVerifyCodeBean;

import org.junit.Test;

public class PasswordResetTest extends AppHarness {
    @Test
    public void resetPasswordWithSmsCode() {
        signUp("13800000005", "secret5");
        logOut();

        // as FindPasswordActivity does
        Answer<GetVerifyCodeBean> sent = new Answer<>();
        BusinessControllers.getInstance().getVerifyCode(AccountManager.getInstance().getLoginAccount(), "86", "13800000005", 2, sent);
        sent.get();
        Answer<Boolean> reset = new Answer<>();
        UserController.getInstance().findPassword(AccountManager.getInstance().getLoginAccount(), "13800000005", "newsecret5",
                server.smsCode("13800000005"), "86", reset);
        assertTrue(reset.get());

        assertEquals(4102, logIn("13800000005", "secret5").error().getCode());
        assertTrue(logIn("13800000005", "newsecret5").get());
    }
}
