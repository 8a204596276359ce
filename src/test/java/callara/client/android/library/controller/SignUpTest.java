package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.http.bean.UserInfoBean;

import org.junit.Test;

public class SignUpTest extends AppHarness {
    @Test
    public void signUpWithPhoneSmsCodeAndPassword() {
        long uid = signUp("13800000001", "secret1").user.uid;

        Account account = AccountManager.getInstance().getLoginAccount();
        assertFalse(account.isVistor());
        assertEquals(uid, account.getUid());
        // the main screen's user info
        Answer<UserInfoBean> info = new Answer<>();
        UserController.getInstance().getMyUserInfo(account, false, info);
        assertEquals(uid, info.get().user.uid);
    }
}
