package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.AccountManager;

import org.junit.Test;

public class WrongPasswordTest extends AppHarness {
    @Test
    public void wrongPasswordIsRefused() {
        signUp("13800000003", "secret3");
        logOut();

        assertEquals(4102, logIn("13800000003", "wrong3").error().getCode());
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
    }
}
