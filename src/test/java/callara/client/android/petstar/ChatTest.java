package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.ui.face.emoji.EmojiconsPageView;
import callara.client.android.petstar.ui.face.text.TextFacePageView;
import callara.client.android.petstar.ui.location.ChoiceLocationActivity;
import callara.client.android.petstar.ui.location.SearchLocationActivity;
import callara.client.android.petstar.ui.location.ShowLocationActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.message.ChoiceChatBackgroundActivity;
import callara.client.android.petstar.ui.message.ForwardContactsActivity;
import callara.client.android.petstar.ui.message.ForwardMessageSearchUserActivity;
import callara.client.android.petstar.ui.message.MessagesActivity;
import callara.client.android.petstar.ui.message.NoticeMessagesActivity;
import callara.client.android.petstar.ui.message.PreviewChatBackgroundActivity;
import callara.client.android.petstar.ui.message.SearchUserActivity;
import callara.client.android.petstar.ui.message.SearchUserByTypeActivity;
import callara.client.android.petstar.ui.message.UnAttentionChatActivity;
import callara.client.android.petstar.ui.message.UserCommentsActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.UserMessageSettingActivity;
import callara.client.android.petstar.ui.message.UserShareLikesActivity;
import callara.client.android.petstar.ui.message.VideoMessagePreviewActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.video.ui.FloatRecordActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.host.ProcessPerTest;
import yourpet.server.AppServer;

/** The jobs of chat and messages between users signed up through the app, each test in a fresh app process. */
@RunWith(ProcessPerTest.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatTest extends UserFlow {
    private static final String A = "13900000101";
    private static final String B = "13900000102";
    private static final String C = "13900000103";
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

    @Test
    public void conversationsShowTheLastMessageAndWhatIsUnread() throws Exception {
        long b = signedUp(B);
        signUp(A, PASSWORD);
        waitFor(() -> MessagePushController.getInstance().isLogin());
        UserBean user = user(b);
        MessagingController.getInstance().sendTextMessageToUser(AccountManager.getInstance().getLoginAccount(), user, "你好");
        MessagingController.getInstance().sendTextMessageToUser(AccountManager.getInstance().getLoginAccount(), user, "在吗");
        waitForSent(b, 2);
        logOut();

        firstRun(B, PASSWORD, false);
        connected();
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        assertEquals("2", badge("未关注人的消息"));
        waitFor(() -> {
            mScreens.run(100);
            return mScreens.has(": 在吗");
        });
        assertEquals("1", badge("通知"));
        step("tap 未关注人的消息");
        show(UnAttentionChatActivity.class);
        step("tap 在吗");
        show(UserMessageActivity.class);
        step("back");
        show(UnAttentionChatActivity.class);
        step("back");
        show(MessagesActivity.class);
        assertNull("read as the chat was opened", badge("未关注人的消息"));
        step("tap #title_bar_right");
        step("tap 忽略未读");
        assertNull(badge("通知"));
        longPress("未关注人的消息");
        step("tap 删除");
        assertFalse(mScreens.has("未关注人的消息"));
        step("tap #title_bar_right");
        step("tap 添加好友");
        show(AddFriendActivity.class);
    }

    @Test
    public void findAUserFollowThemAndFindThemAmongThoseIFollow() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("tap #title_bar_right");
        step("tap 添加好友");
        show(AddFriendActivity.class);
        step("tap #search_view");
        show(SearchUserActivity.class);
        step("type #search_edit " + b);
        step("tap #search_or_cancle_view");
        step("tap ID号:" + b);
        show(UserSpaceActivity.class);
        step("back");
        show(SearchUserActivity.class);
        step("back");
        show(AddFriendActivity.class);
        step("back");
        show(MessagesActivity.class);
        step("back");
        show(MainActivity.class);
        openChatWith(b);
        step("tap #attention_button");
        waitFor(() -> {
            mScreens.run(100);
            return !mScreens.has("attention_layout");
        });
        step("back");
        step("back");
        step("back");
        show(MessagesActivity.class);
        // contacts: friends, then those I follow
        step("swipe #view_pager_contacts");
        step("tap #search_view");
        show(SearchUserByTypeActivity.class);
        step("type #search_edit " + b);
        step("tap ID号:" + b);
        show(UserMessageActivity.class);

        logInAs(B);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        assertTrue(mScreens.has("关注了你"));
    }

    @Test
    public void aSearchTypedLetterByLetterListsTheUserOnce() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        Answer<Boolean> followed = new Answer<Boolean>() {};
        UserController.getInstance().attentionUsers(AccountManager.getInstance().getLoginAccount(), java.util.Collections.singletonList(user(b)), followed);
        followed.get();
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("swipe #view_pager_messages");
        // contacts: friends, then those I follow
        step("swipe #view_pager_contacts");
        step("tap #search_view");
        show(SearchUserByTypeActivity.class);
        step("type #search_edit " + b);
        mScreens.run(2000);
        assertTrue(mScreens.has("ID号:" + b));
        assertFalse(mScreens.has("ID号:" + b + " 2"));
    }

    @Test
    public void forwardAMessageToAnotherUser() throws Exception {
        long b = signedUp(B);
        long c = signedUp(C);
        firstRun(A, PASSWORD, true);
        openChatWith(b);
        step("type #message_edit 周末一起遛狗");
        step("tap #send_btn");
        longPress("周末一起遛狗");
        step("tap 转发");
        show(ForwardContactsActivity.class);
        step("tap #search_view");
        show(ForwardMessageSearchUserActivity.class);
        step("type #search_edit " + c);
        step("tap #search_or_cancle_view");
        step("tap ID号:" + c);
        step("tap 发送");
        show(UserMessageActivity.class);
        assertEquals(c, ((UserMessageActivity) mScreens.top()).getUid());
        waitForSent(c, 1);

        logInAs(C);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("tap 未关注人的消息");
        show(UnAttentionChatActivity.class);
        assertEquals("1", badge("周末一起遛狗"));
    }

    @Test
    public void editingAPetLeavesTheCardsOfMyOtherPets() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        for (String name : new String[]{"大黄", "小白"}) {
            Answer<Boolean> added = new Answer<Boolean>() {};
            PetController.getInstance().addPet(AccountManager.getInstance().getLoginAccount(), name, null, 2, 101, "2020-3-7", null, added);
            added.get();
        }
        openChatWith(b);
        for (String name : new String[]{"大黄", "小白"}) {
            step("tap #add_btn");
            step("tap #petcard");
            show(MyPetListActivity.class);
            step("tap " + name);
            show(UserMessageActivity.class);
        }
        waitForSent(b, 2);
        Answer<Boolean> renamed = new Answer<Boolean>() {};
        PetController.getInstance().updatePetName(AccountManager.getInstance().getLoginAccount(),
                AccountManager.getInstance().getLoginAccount().getPets().get(0).id, "豆包", renamed);
        renamed.get();
        mScreens.run(1000);
        assertTrue(mScreens.has("豆包"));
        assertTrue("the other pet's card keeps its name", mScreens.has("小白"));
    }

    @Test
    public void theMessageCentreShowsTheServersNotices() throws Exception {
        firstRun(A, PASSWORD, true);
        connected();
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        assertEquals("1", badge("通知"));
        assertTrue(mScreens.has("欢迎来到有宠"));
        step("tap 通知");
        show(NoticeMessagesActivity.class);
        assertTrue(mScreens.has("有宠小助手"));
        assertTrue(mScreens.has("欢迎来到有宠！在这里晒出你的宠物，认识更多爱宠的朋友。"));
        step("back");
        show(MessagesActivity.class);
        assertNull(badge("通知"));
    }

    @Test
    public void theMessageCentreShowsCommentsAndLikesOnMyShares() throws Exception {
        signUp(B, PASSWORD);
        File photo = new File(app.getCacheDir(), "walk.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Answer<AddShareBean> added = new Answer<AddShareBean>() {};
        ShareController.getInstance().addShare(AccountManager.getInstance().getLoginAccount(), null, 0, photo.getPath(), null,
                "午后散步", 1, 0, null, false, added);
        ShareBean share = added.get().shareInfo;
        waitFor(() -> MessagePushController.getInstance().isLogin());
        logOut();
        signUp(A, PASSWORD);
        Answer<Boolean> liked = new Answer<Boolean>() {};
        ShareController.getInstance().likeShare(AccountManager.getInstance().getLoginAccount(), share, liked);
        liked.get();
        Answer<IdBean> commented = new Answer<IdBean>() {};
        ShareController.getInstance().reviewShare(AccountManager.getInstance().getLoginAccount(), share, 1, null, "好可爱", commented);
        commented.get();
        logOut();

        firstRun(B, PASSWORD, false);
        connected();
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        assertEquals("1", badge("评论"));
        assertEquals("1", badge("赞"));
        step("tap 评论");
        show(UserCommentsActivity.class);
        assertTrue(mScreens.has("好可爱"));
        assertTrue(mScreens.has("评论了分享"));
        step("back");
        show(MessagesActivity.class);
        assertNull("read as the list was opened", badge("评论"));
        step("tap 赞");
        show(UserShareLikesActivity.class);
        assertTrue(mScreens.has("赞了你的分享"));
        step("back");
        show(MessagesActivity.class);
        assertNull(badge("赞"));
    }

    @Test
    public void chatBackgroundsFromTheServerOrAPhoto() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        openChatWith(b);
        step("tap #add_btn");
        step("tap #chattheme");
        show(ChoiceChatBackgroundActivity.class);
        // the default, then the server's four
        assertEquals(5, count("icon"));
        assertEquals(1, count("choice_flag"));
        // the chosen one is downloaded, and the screen closes once it is
        step("tap SimpleDraweeView 3");
        show(UserMessageActivity.class);
        step("tap #add_btn");
        step("tap #chattheme");
        show(ChoiceChatBackgroundActivity.class);
        assertTrue("the chosen one is checked", isCheckedCell(2));
        step("photo src/main/assets/pet_card.webp");
        step("tap #pictures");
        step("tap ImageView");
        show(PreviewChatBackgroundActivity.class);
        step("tap 使用");
        show(UserMessageActivity.class);
        step("tap #add_btn");
        step("tap #chattheme");
        show(ChoiceChatBackgroundActivity.class);
        assertEquals("a photo is none of the list's", 0, count("choice_flag"));
    }

    @Test
    public void aVoiceMessageTooShortOrSent() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        openChatWith(b);
        step("tap #voice_btn");
        hold("voice_record_btn", 300);
        assertEquals("说话时间太短", ((TextView) mScreens.find("status")).getText().toString());
        assertTrue(sent(b).isEmpty());
        hold("voice_record_btn", 2500);
        waitForSent(b, 1);

        logInAs(B);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("tap 未关注人的消息");
        show(UnAttentionChatActivity.class);
        step("tap [语音]");
        show(UserMessageActivity.class);
        assertTrue(mScreens.has("2''"));
    }

    @Test
    public void aShortVideoAndItsPreview() throws Exception {
        long b = signedUp(B);
        firstRun(A, PASSWORD, true);
        openChatWith(b);
        step("tap #add_btn");
        step("tap #video");
        show(FloatRecordActivity.class);
        hold("controller", 3000);
        show(UserMessageActivity.class);
        waitForSent(b, 1);

        logInAs(B);
        step("tap #me");
        step("tap #messages_layout");
        show(MessagesActivity.class);
        step("tap 未关注人的消息");
        show(UnAttentionChatActivity.class);
        step("tap [视频]");
        show(UserMessageActivity.class);
        step("tap #content");
        show(VideoMessagePreviewActivity.class);
        step("tap #root");
        show(UserMessageActivity.class);
    }

    @Test
    public void theServersPushesEndOrRenewTheSession() throws Exception {
        long a = signedUp(A);
        firstRun(A, PASSWORD, false);
        // token expired: the app logs in again and stays on the main screen
        push(a, 81008, "{}");
        waitFor(() -> !MessagePushController.getInstance().isLogin());
        waitFor(() -> {
            mScreens.run(100);
            return MessagePushController.getInstance().isLogin();
        });
        show(MainActivity.class);
        // not logged in on the chat connection: it logs in again
        push(a, 81006, "{}");
        waitFor(() -> {
            mScreens.run(100);
            return MessagePushController.getInstance().isLogin();
        });
        // logged in elsewhere: signed out, told why
        push(a, 81011, "{}");
        show(StartActivity.class);
        assertTrue(mScreens.has("帐号已在其他地方登录"));
        assertTrue(AccountManager.getInstance().getLoginAccount().isVistor());
        step("tap 确定");
        step("tap #login_button");
        show(LoginActivity.class);
        step("type #username_edit " + A);
        step("type #password_edit " + PASSWORD);
        step("tap #login_button");
        show(MainActivity.class);
        waitFor(() -> {
            mScreens.run(100);
            return MessagePushController.getInstance().isLogin();
        });
        // kicked by an administrator: signed out with the administrator's words
        push(a, 81017, "{\"content\":\"您的帐号因违规被管理员下线\"}");
        show(StartActivity.class);
        assertEquals("您的帐号因违规被管理员下线", ShadowToast.getTextOfLatestToast());
        assertTrue(mScreens.has("您的帐号因违规被管理员下线"));
    }

    @Test
    public void aSenderOnTheReceiversBlackListIsToldSo() throws Exception {
        long a = signedUp(A);
        firstRun(B, PASSWORD, true);
        openChatWith(a);
        step("tap #title_bar_right");
        show(UserMessageSettingActivity.class);
        step("tap #set_black_contact_checkbox");
        step("tap 确定");
        assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
        long b = AccountManager.getInstance().getLoginAccount().getUid();

        logInAs(A);
        openChatWith(b);
        step("type #message_edit 在吗");
        step("tap #send_btn");
        waitFor(() -> {
            mScreens.run(100);
            return mScreens.has("已被拉黑");
        });
        assertEquals(5, sent(b).get(0).getStatus());
    }

    @Test
    public void faceCellsTakeTheirNewSizeOnceShown() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        TextFacePageView faces = new TextFacePageView(host.get(), 400, 640);
        host.get().setContentView(faces);
        mScreens.run(100);
        View face = gridIn(faces).getChildAt(0);
        assertEquals(200, face.getLayoutParams().height);
        // 400 px less the indicator's 20 dp, in three rows (640 px gave 200)
        faces.setSize(400, 400);
        mScreens.run(100);
        assertEquals(120, gridIn(faces).getChildAt(0).getLayoutParams().height);
        EmojiconsPageView emojis = new EmojiconsPageView(host.get(), 350, 640);
        host.get().setContentView(emojis);
        mScreens.run(100);
        assertEquals(200, gridIn(emojis).getChildAt(0).getLayoutParams().height);
        emojis.setSize(350, 400);
        mScreens.run(100);
        assertEquals(120, gridIn(emojis).getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void aLikeWhoseSharesAreGoneStillShowsItsRow() throws Exception {
        signUp(A, PASSWORD);
        UserShareLikesActivity likes = Robolectric.buildActivity(UserShareLikesActivity.class).setup().get();
        mScreens.run(500);
        LikeUserBean like = new LikeUserBean();
        like.user = new UserBean();
        like.user.nickName = "小白";
        like.shares = new ArrayList<>();
        // a like of a share since deleted, added to the list as the server's reply is
        Field rows = UserShareLikesActivity.class.getDeclaredField("mLikeUserBeans");
        rows.setAccessible(true);
        ((List<LikeUserBean>) rows.get(likes)).add(like);
        ListView list = likes.findViewById(R.id.likes_list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小白", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void messageScreensLeaveTheEventBusWhenRecreated() throws Exception {
        long b = signedUp(B);
        signUp(A, PASSWORD);
        waitFor(() -> MessagePushController.getInstance().isLogin());
        // a chat with a user not followed, so that their list stays open
        MessagingController.getInstance().sendTextMessageToUser(AccountManager.getInstance().getLoginAccount(), user(b), "你好");
        waitForSent(b, 1);
        ActivityController<SearchUserActivity> search = Robolectric.buildActivity(SearchUserActivity.class).setup();
        SearchUserActivity searchBefore = search.get();
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(searchBefore));
        search.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(searchBefore));
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(search.get()));

        ActivityController<UnAttentionChatActivity> chats = Robolectric.buildActivity(UnAttentionChatActivity.class).setup();
        UnAttentionChatActivity chatsBefore = chats.get();
        assertTrue(EventBusUtil.getInstance().getMessageEventBus().isRegistered(chatsBefore));
        chats.recreate();
        assertFalse(EventBusUtil.getInstance().getMessageEventBus().isRegistered(chatsBefore));

        ActivityController<UserShareLikesActivity> likes = Robolectric.buildActivity(UserShareLikesActivity.class).setup();
        UserShareLikesActivity likesBefore = likes.get();
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(likesBefore));
        likes.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(likesBefore));
        Field request = UserShareLikesActivity.class.getDeclaredField("mLastController");
        request.setAccessible(true);
        assertTrue("its request is cancelled", ((Controller) request.get(likesBefore)).isCancel());
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(likes.get()));
    }

    /** The first grid of faces in the view. */
    private static GridView gridIn(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = gridIn(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** A user signed up earlier through the app's sign-up, then signed out. */
    private long signedUp(String phone) {
        long uid = signUp(phone, PASSWORD).user.uid;
        // the server's welcome notice arrives before the user signs out
        waitFor(() -> MessagePushController.getInstance().isLogin()
                && AccountManager.getInstance().getLoginAccount().getLocalMessageStore().getNotices().size() == 1);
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
        connected();
    }

    /** Runs the app until its chat connection logs in and what was sent meanwhile arrives. */
    private void connected() {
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

    /** The user's info, as the chat screen gets it. */
    private UserBean user(long uid) {
        Answer<UserInfoBean> info = new Answer<UserInfoBean>() {};
        UserController.getInstance().getUserInfo(AccountManager.getInstance().getLoginAccount(), uid, info);
        return info.get().user;
    }

    /** What the server sends over the chat connection on its own: another phone's login, an administrator's kick. */
    private void push(long uid, int id, String body) throws Exception {
        Method push = AppServer.class.getDeclaredMethod("push", long.class, int.class, JsonElement.class);
        push.setAccessible(true);
        push.invoke(server, uid, id, JsonParser.parseString(body));
    }

    /** A long press on the view (or the first of its parents that takes one). */
    private void longPress(String idOrText) {
        View view = mScreens.find(idOrText);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        System.out.println("> long press " + idOrText);
        assertTrue(view.performLongClick());
        mScreens.run(500);
    }

    /** A finger held on the view for this long. */
    private void hold(String id, long millis) {
        View view = mScreens.find(id);
        System.out.println("> hold #" + id + " " + millis + " ms");
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mScreens.run(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        mScreens.run(500);
    }

    /** How many views with this id the screen shows. */
    private int count(String id) {
        int count = 0;
        for (String line : mScreens.describe().split("\n")) {
            if (line.trim().matches("\\S+ #" + id + "( .*)?")) {
                count++;
            }
        }
        return count;
    }

    /** Whether the grid's cell at this position (0: the default) shows the check mark. */
    private boolean isCheckedCell(int position) {
        RecyclerView grid = (RecyclerView) mScreens.find("background_grid_recycler_view");
        // the grid's header (the photo and camera entries) comes first
        View cell = grid.getLayoutManager().findViewByPosition(position + 1);
        return cell.findViewById(R.id.choice_flag).getVisibility() == View.VISIBLE;
    }
}
