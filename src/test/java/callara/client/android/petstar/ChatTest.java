package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.petstar.ui.location.ChoiceLocationActivity;
import callara.client.android.petstar.ui.location.SearchLocationActivity;
import callara.client.android.petstar.ui.location.ShowLocationActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.MessagesActivity;
import callara.client.android.petstar.ui.message.SearchUserActivity;
import callara.client.android.petstar.ui.message.SearchUserByTypeActivity;
import callara.client.android.petstar.ui.message.UnAttentionChatActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.UserMessageSettingActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import yourpet.host.ProcessPerTest;

/** The jobs of chat and messages between users signed up through the app, each test in a fresh app process. */
@RunWith(ProcessPerTest.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatTest extends UserFlow {
    private static final String A = "13900000101";
    private static final String B = "13900000102";
    private static final String PASSWORD = "secret9";

    @Test
    public void chatWithAUserWhoIsOfflineTillTheyLogIn() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        openChatWith(b);
        step("type #message_edit 你好");
        step("tap #face_btn");
        step("tap [嘘]");
        step("tap #send_btn");
        step("tap #add_btn");
        step("tap #location");
        show(ChoiceLocationActivity.class);
        step("tap #search_view");
        show(SearchLocationActivity.class);
        step("type #search_edit 公园");
        step("tap #search_or_cancle_view");
        step("tap 北海公园");
        show(ChoiceLocationActivity.class);
        step("tap 发送");
        show(UserMessageActivity.class);
        step("photo src/main/assets/pet_card.webp");
        step("tap #add_btn");
        step("tap #picture");
        step("tap ImageView");
        step("tap 完成(1/9)");
        show(UserMessageActivity.class);
        waitForSent(b, 3);

        logInAs(B);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        assertEquals("3", badge("未关注人的消息"));
        step("tap 未关注人的消息");
        show(UnAttentionChatActivity.class);
        step("tap [图片]");
        show(UserMessageActivity.class);
        assertTrue(mScreens.has("你好[嘘]"));
        assertTrue(mScreens.has("北海公园"));
        assertTrue(mScreens.has("content_layout"));
        step("tap #thumb");
        show(ShowLocationActivity.class);
        assertEquals("位置", ((TextView) mScreens.find("title_bar_title")).getText().toString());
    }

    @Test
    public void aUserWhoTakesMessagesFromFriendsOnlyRefusesOthers() throws Exception {
        long a = signedUp(A);
        firstRun(B, PASSWORD, true);
        openChatWith(a);
        step("tap #title_bar_right");
        show(UserMessageSettingActivity.class);
        step("tap #chatPrivacyButton");
        step("back");
        show(UserMessageActivity.class);
        step("tap #title_bar_right");
        show(UserMessageSettingActivity.class);
        assertTrue("the server keeps the setting", ((Checkable) mScreens.find("chatPrivacyButton")).isChecked());
        long b = AccountManager.getInstance().getLoginAccount().getUid();

        logInAs(A);
        openChatWith(b);
        step("type #message_edit 在吗");
        step("tap #send_btn");
        waitFor(() -> {
            mScreens.run(100);
            return mScreens.has("retry");
        });
        assertEquals(-1, sent(b).get(0).getStatus());
    }

    /** A user signed up earlier through the app's sign-up, then signed out. */
    private long signedUp(String phone) {
        long uid = signUp(phone, PASSWORD).user.uid;
        waitFor(() -> MessagePushController.getInstance().isLogin());
        logOut();
        return uid;
    }

    /** Signs out as the settings screen does, and in as another user on the login screen. */
    private void logInAs(String phone) throws Exception {
        logOut();
        show(StartActivity.class);
        step("tap #login_button");
        show(LoginActivity.class);
        step("type #username_edit " + phone);
        step("type #password_edit " + PASSWORD);
        step("tap #login_button");
        show(MainActivity.class);
        // the chat connection logs in, and what was sent meanwhile arrives
        waitFor(() -> {
            mScreens.run(100);
            return MessagePushController.getInstance().isLogin();
        });
        mScreens.run(2000);
    }

    /** The me tab, messages, contacts, search, on the network, the user found by their number. */
    private void openChatWith(long uid) throws Exception {
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("swipe #view_pager_messages");
        step("tap #search_view");
        show(SearchUserByTypeActivity.class);
        step("type #search_edit " + uid);
        step("tap #search_in_yourpet");
        show(SearchUserActivity.class);
        step("tap ID号:" + uid);
        show(UserMessageActivity.class);
    }

    /** My messages to uid, newest first, as the chat screen reads them. */
    private List<MessageModel> sent(long uid) {
        return AccountManager.getInstance().getLoginAccount().getLocalMessageStore().getMessages(1, uid, 0, 20);
    }

    /** Runs the app until this many messages to uid are sent (the server acknowledged each). */
    private void waitForSent(long uid, int count) {
        waitFor(() -> {
            mScreens.run(100);
            List<MessageModel> messages = sent(uid);
            return messages.size() == count && messages.stream().allMatch(message -> message.getStatus() == 1);
        });
    }

    /** The unread count shown on the list row with this name. */
    private String badge(String row) {
        View view = mScreens.find(row);
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return badgeIn(view);
    }

    private static String badgeIn(View view) {
        if (view instanceof TextView && view.getClass().getSimpleName().equals("BadgeView") && view.isShown()) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String count = badgeIn(((android.view.ViewGroup) view).getChildAt(i));
                if (count != null) {
                    return count;
                }
            }
        }
        return null;
    }
}
