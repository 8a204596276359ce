package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.http.bean.UserInfoBean;

import java.util.List;

import org.junit.Test;

public class ChatTest extends UserFlow {
    private Account account() {
        return AccountManager.getInstance().getLoginAccount();
    }

    private UserBean user(long uid) {
        Answer<UserInfoBean> info = new Answer<UserInfoBean>() {};
        UserController.getInstance().getUserInfo(account(), uid, info);
        return info.get().user;
    }

    @Test
    public void aTextToAnOfflineUserArrivesAtTheirNextLogin() {
        long b = signUp("13900000001", "secretb").user.uid;
        logOut();
        long a = signUp("13900000002", "secreta").user.uid;
        waitFor(() -> MessagePushController.getInstance().isLogin());
        MessagingController.getInstance().sendTextMessageToUser(account(), user(b), "你好");
        waitFor(() -> {
            List<MessageModel> sent = account().getLocalMessageStore().getMessages(1, b, 0, 10);
            return sent.size() == 1 && sent.get(0).getStatus() == 1;
        });
        logOut();

        logIn("13900000001", "secretb").get();
        waitFor(() -> account().getLocalMessageStore().getMessages(1, a, 0, 10).size() == 1);
        MessageModel received = account().getLocalMessageStore().getMessages(1, a, 0, 10).get(0);
        assertEquals("你好", received.getMsg());
        assertEquals(a, received.getUserBean().uid);
    }
}
