package callara.client.android.library.controller;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.http.bean.GetPOIListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Singleton for the chat list and chat settings. The list holds the chats with followed users and
 * the system rows (-999 comments, -1000 likes, -1001 notices); chats with users that are not
 * followed are gathered in one row (-2000). Pinned rows come first.
 */
public class ChatController extends BaseControllers {
    private static final long CHATER_COMMENT = -999L;
    private static final long CHATER_LIKE = -1000L;
    private static final long CHATER_NOTICE = -1001L;
    private static final long CHATER_UN_ATTENTION = -2000L;

    public static ChatController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final ChatController INSTANCE = new ChatController();
    }

    private ChatController() {
    }

    public Controller getChats(final Account account, Listener<List<ChatModel>> listener) {
        return runDBTask(new Controller(account, listener), new Task<List<ChatModel>>() {
            @Override
            protected List<ChatModel> run() {
                List<ChatModel> chats = new ArrayList<>();
                List<ChatModel> unAttentionChats = new ArrayList<>();
                boolean[] hasSystemRow = new boolean[3];
                for (ChatModel chat : account.getLocalChatStore().getChats()) {
                    if (isUnAttentionChat(chat)) {
                        unAttentionChats.add(fillChat(account, chat));
                        continue;
                    }
                    long chaterId = chat.getChaterId();
                    if (chaterId == CHATER_COMMENT || chaterId == CHATER_LIKE || chaterId == CHATER_NOTICE) {
                        hasSystemRow[(int) (CHATER_COMMENT - chaterId)] = true;
                    }
                    chats.add(fillChat(account, chat));
                }
                for (int i = 0; i < hasSystemRow.length; i++) {
                    if (!hasSystemRow[i]) {
                        ChatModel chat = new ChatModel();
                        chat.setChaterId(CHATER_COMMENT - i);
                        chats.add(fillChat(account, chat));
                    }
                }
                if (!unAttentionChats.isEmpty()) {
                    ChatModel newest = unAttentionChats.get(0);
                    ChatModel group = new ChatModel();
                    group.setChaterId(CHATER_UN_ATTENTION);
                    group.setChaterName(newest.getChaterName());
                    group.setLastMsg(newest.getLastMsg());
                    group.setTime(newest.getTime());
                    group.setIsTop(LocalSystemStore.getInstance().getUnAttentionChatIsTop(BaseApplication.app));
                    group.draft = newest.draft;
                    group.isSendFail = newest.isSendFail;
                    for (ChatModel chat : unAttentionChats) {
                        group.unReadCount += chat.unReadCount;
                    }
                    chats.add(group);
                }
                return sortChats(chats);
            }
        });
    }

    /** The chats with users that are not followed, newest first. */
    public Controller getUnAttentionChats(final Account account, Listener<List<ChatModel>> listener) {
        return runDBTask(new Controller(account, listener), new Task<List<ChatModel>>() {
            @Override
            protected List<ChatModel> run() {
                List<ChatModel> chats = new ArrayList<>();
                for (ChatModel chat : account.getLocalChatStore().getChats()) {
                    if (isUnAttentionChat(chat)) {
                        chats.add(fillChat(account, chat));
                    }
                }
                return sortChats(chats);
            }
        });
    }

    private boolean isUnAttentionChat(ChatModel chat) {
        if (chat.getChaterId() <= 0 || UserController.getInstance().isSpecialUser(chat.getChaterId())) {
            return false;
        }
        UserBean user = chat.getChaterBean();
        return user != null && !user.isAttentionOrFriend();
    }

    /** Fills in what the list shows beside the stored row: draft, unread count, failed send. */
    private ChatModel fillChat(Account account, ChatModel chat) {
        long chaterId = chat.getChaterId();
        if (chaterId > 0) {
            UserBean user = chat.getChaterBean();
            if (user != null) {
                chat.draft = account.getLocalChatStore().getPrivateChatDraft(BaseApplication.app, user);
            }
            chat.unReadCount = (int) account.getLocalMessageStore().getUnReadedCountWithTarget(chaterId, 1);
            MessageModel last = chat.getMessageModel();
            chat.isSendFail = last != null && last.getIsSend() == 1 && last.getStatus() == -1;
        } else if (chaterId == CHATER_NOTICE) {
            chat.unReadCount = (int) account.getLocalMessageStore().getUnReadedNoticeCount();
        } else {
            ReceiveUnReadMessageCountRequestBody count = chat.getReceiveUnReadMessageCountRequestBody();
            chat.unReadCount = count == null ? 0 : count.num;
        }
        return chat;
    }

    /** Pinned rows first, the latest pinned on top; the others keep their order (newest first). */
    private List<ChatModel> sortChats(List<ChatModel> chats) {
        Collections.sort(chats, new Comparator<ChatModel>() {
            @Override
            public int compare(ChatModel lhs, ChatModel rhs) {
                if (lhs.getIsTop() != rhs.getIsTop()) {
                    return lhs.getIsTop() > rhs.getIsTop() ? -1 : 1;
                }
                return lhs.getTime() == rhs.getTime() ? 0 : (lhs.getTime() > rhs.getTime() ? -1 : 1);
            }
        });
        return chats;
    }

    /** The stored chat, or a new unsaved one when there is none yet. */
    public Controller getChatByChater(final Account account, final int chaterType, final long chaterId, Listener<ChatModel> listener) {
        return runDBTask(new Controller(account, listener, chaterType, chaterId), new Task<ChatModel>() {
            @Override
            protected ChatModel run() {
                ChatModel chat = account.getLocalChatStore().getChatByChaterId(chaterType, chaterId);
                if (chat == null) {
                    chat = new ChatModel();
                    chat.setChaterType(chaterType);
                    chat.setChaterId(chaterId);
                }
                return chat;
            }
        });
    }

    public Controller setChatIsTop(Account account, ChatModel chatModel, boolean isTop, Listener<Boolean> listener) {
        return setChatIsTop(account, chatModel, isTop, null, listener);
    }

    /** Pins (at the current time) or unpins the chat; with a user, its name and picture are refreshed too. */
    public Controller setChatIsTop(final Account account, final ChatModel chatModel, final boolean isTop, final UserBean user,
                                   Listener<Boolean> listener) {
        return runDBTask(new Controller(account, listener, chatModel, isTop), new Task<Boolean>() {
            @Override
            protected Boolean run() {
                chatModel.setIsTop(isTop ? System.currentTimeMillis() : 0);
                if (user != null) {
                    chatModel.setChaterName(user.getDisplayName());
                    chatModel.setChaterIcon(user.icon);
                    chatModel.setChaterBody(user.toJsonString());
                }
                return changed(account.getLocalChatStore().updateOrInsertChat(chatModel));
            }
        });
    }

    /** isTop is the current pin time of the group row: a pinned group is unpinned and the reverse. */
    public Controller setUnAttentionChatIsTop(Account account, final long isTop, Listener<Boolean> listener) {
        return runDBTask(new Controller(account, listener, isTop), new Task<Boolean>() {
            @Override
            protected Boolean run() {
                LocalSystemStore.getInstance().saveUnAttentionChatIsTop(BaseApplication.app, isTop > 0 ? 0 : System.currentTimeMillis());
                return changed(true);
            }
        });
    }

    public Controller deleteChatRecord(final Account account, final int chaterType, final long chaterId, Listener<Boolean> listener) {
        return runDBTask(new Controller(account, listener, chaterType, chaterId), new Task<Boolean>() {
            @Override
            protected Boolean run() {
                account.getLocalChatStore().deleteChatByChater(chaterType, chaterId);
                return changed(true);
            }
        });
    }

    private Boolean changed(boolean result) {
        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
        return result;
    }

    /** Refreshes name, picture and user of the private chat with this user, if there is one. */
    public void updatePrivateChatUserInfoSync(Account account, UserBean user) {
        ChatModel chat = account.getLocalChatStore().getChatByChaterId(1, user.uid);
        if (chat != null) {
            chat.setChaterName(user.getDisplayName());
            chat.setChaterIcon(user.icon);
            chat.setChaterBody(user.toJsonString());
            account.getLocalChatStore().updateChat(chat);
        }
    }

    public void updatePrivateChatUserIsAttentionSync(Account account, long uid, boolean isAttention) {
        ChatModel chat = account.getLocalChatStore().getChatByChaterId(1, uid);
        UserBean user = chat == null ? null : chat.getChaterBean();
        if (user != null) {
            user.setAttention(isAttention);
            chat.setChaterBody(user.toJsonString());
            account.getLocalChatStore().updateChat(chat);
        }
    }

    public void updatePrivateChatUserNoteSync(Account account, long uid, String displayName) {
        ChatModel chat = account.getLocalChatStore().getChatByChaterId(1, uid);
        if (chat != null) {
            chat.setChaterName(displayName);
            account.getLocalChatStore().updateChat(chat);
        }
    }

    public Controller getChatBackgroundList(final Account account, final int pageNum, final int pageSize, boolean needCache,
                                            Listener<GetChatBackGroundListBean> listener) {
        final Controller controller = new Controller(account, listener, pageNum, pageSize, needCache);
        return runCacheTask(controller, needCache, new CacheTask<GetChatBackGroundListBean>() {
            @Override
            protected CacheResult<GetChatBackGroundListBean> readCache() {
                return account.getLocalChatStore().getChatBackGrounds(pageNum, pageSize);
            }

            @Override
            protected GetChatBackGroundListBean run() throws Exception {
                return account.getRemoteChatStore().getChatBackgroundList(controller.getTag(), pageNum, pageSize,
                        ScreenUtils.getScreenSize(BaseApplication.app));
            }

            @Override
            protected void saveCache(GetChatBackGroundListBean result) {
                account.getLocalChatStore().saveChatBackGrounds(result, pageNum, pageSize);
            }
        });
    }

    /** Tells the server which background the chat with targetId uses. */
    public Controller useChatBackground(final Account account, final long targetId, final long backgroundId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, targetId, backgroundId);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteChatStore().useBackground(controller.getTag(), targetId, backgroundId);
            }
        });
    }

    /** Places around lat, lng (millionths of a degree), to send as a location. */
    public Controller listPOI(final Account account, final long lat, final long lng, final int pageNum, final int pageSize,
                              Listener<GetPOIListBean> listener) {
        final Controller controller = new Controller(account, listener, lat, lng, pageNum, pageSize);
        return runHttpTask(controller, new Task<GetPOIListBean>() {
            @Override
            protected GetPOIListBean run() throws Exception {
                return account.getRemoteChatStore().listPOI(controller.getTag(), lat, lng, pageNum, pageSize);
            }
        });
    }

    /** Places matching keyWord, nearest to the last located position first. */
    public Controller searchPOI(final Account account, final String keyWord, final int pageNum, final int pageSize,
                                Listener<GetPOIListBean> listener) {
        final Controller controller = new Controller(account, listener, keyWord, pageNum, pageSize);
        return runHttpTask(controller, new Task<GetPOIListBean>() {
            @Override
            protected GetPOIListBean run() throws Exception {
                ClientLatLng latLng = ClientLocationStore.getInstance().getLastClientLatLng();
                long lat = latLng == null ? 0 : (long) (latLng.latitude * 1E6);
                long lng = latLng == null ? 0 : (long) (latLng.longitude * 1E6);
                return account.getRemoteChatStore().searchPOI(controller.getTag(), lat, lng, keyWord, pageNum, pageSize);
            }
        });
    }
}
