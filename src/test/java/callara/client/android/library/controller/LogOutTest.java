package callara.client.android.library.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.AccountManager;

import org.junit.Test;

public class LogOutTest extends AppHarness {
    @Test
    public void logOutEndsTheSession() {
        String session = signUp("13800000004", "secret4").sessionId;
        assertNotNull(server.find("sessions", "sessionId", session));

        logOut();
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        assertNull(server.find("sessions", "sessionId", session));
    }
}
