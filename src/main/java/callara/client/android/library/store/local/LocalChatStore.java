/*
 * Keeps chat-related local state for one account, in three stores. Per-user private-chat drafts
 * live in a "Chat_Draft_" preferences file, and chat backgrounds live in a "Chat_Setting_"
 * preferences file. The chat list lives in the account's SQLite database through ChatModelDao.
 * Drafts and backgrounds are also read from older per-chat settings files and moved into the newer
 * keys. Saving a draft can create a chat row so the conversation shows in the chat list, and draft
 * changes post a ChatRecordChangeEvent. Database methods are synchronized on this store, and
 * background list pages are cached through BeanCache.
 */
package callara.client.android.library.store.local;

import android.content.Context;
import android.text.TextUtils;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.db.LocalSqliteHelper;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.ChatModelDao;
import callara.client.android.library.entity.ChatDraftBean;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;

public class LocalChatStore {

    /**
     * The uuid picks the preferences file names and the SQLite database; it is also used to reach
     * this same store via getLocalChatStore().
     */
    private Account mAccount;

    public LocalChatStore(Account account) {
        mAccount = account;
    }

    /**
     * The draft is looked up first under the new key. When it is absent, a draft from the old
     * per-chat file is turned into a ChatDraftBean with time 0 and written under the new key. The
     * result is null when context is null or neither source has text.
     */
    public ChatDraftBean getPrivateChatDraft(Context context, UserBean targetUser) {
        ChatDraftBean draftBean = null;
        if (context != null) {
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context,
                    "Chat_Draft_" + mAccount.getUuid());
            // The "1" is the private-chat target type, matching chaterType 1 used for the chat row
            // in savePrivateChatDraft.
            String newKey = "chat_draft_1_" + targetUser.uid;
            String newDraft = localPreferencesHelper.getString(newKey);

            // Drafts from the older per-chat settings file are dropped once read
            LocalPreferencesHelper oldLocalPreferencesHelper = new LocalPreferencesHelper(context,
                    "Chat_Setting_" + mAccount.getUuid()
                            + "_1_" + targetUser.uid);
            String oldDraft = oldLocalPreferencesHelper.getString("chat_draft");
            // The old file is cleared before savePrivateChatDraft runs. That save calls back into
            // this method, which then finds neither draft, returns null, and lets the save proceed
            // instead of seeing an unchanged draft.
            if (!TextUtils.isEmpty(oldDraft)) {
                oldLocalPreferencesHelper.clear();
            }

            // When both exist, the new-key draft wins and the old one is only discarded.
            if (!TextUtils.isEmpty(newDraft)) {
                draftBean = GsonUtils.getInstance().parseIfNull(ChatDraftBean.class, newDraft);
            } else if (!TextUtils.isEmpty(oldDraft)) {
                draftBean = new ChatDraftBean();
                draftBean.content = oldDraft;
                draftBean.time = 0;
                savePrivateChatDraft(context, targetUser, draftBean);
            }
        }
        return draftBean;
    }

    public void savePrivateChatDraft(Context context, UserBean targetUser, ChatDraftBean draft) {
        if (context != null) {
            // The current draft is read first so an identical draft is not written again, and no
            // change event is posted for it.
            ChatDraftBean oldDraftBean = getPrivateChatDraft(context, targetUser);
            // Writes when nothing is stored yet, or when the new content is non-null and differs;
            // for example, stored "hi" and new "hi" is skipped, while stored "hi" and new "hey" is
            // written.
            if (oldDraftBean == null || (draft != null && draft.content != null && !draft.content.equals(oldDraftBean.content))) {
                LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context,
                        "Chat_Draft_" + mAccount.getUuid());
                String newKey = "chat_draft_1_" + targetUser.uid;
                localPreferencesHelper.saveOrUpdate(newKey, GsonUtils.getInstance().parseIfNull(draft));

                // Uses the store from the account rather than this instance, so it works on the
                // same account database.
                ChatModel chatModel = mAccount.getLocalChatStore().getChatByChaterId(1, targetUser.uid);
                // An existing chat row is left as it is; only a missing one is created from the
                // target user's profile, with its time taken from the draft.
                if (chatModel == null) {
                    chatModel = new ChatModel();
                    chatModel.setChaterType(1);
                    chatModel.setChaterId(targetUser.uid);
                    chatModel.setChaterName(targetUser.nickName);
                    chatModel.setChaterIcon(targetUser.icon);

                    chatModel.setChaterBody(targetUser.toJsonString());
                    chatModel.setChaterType(1);

                    chatModel.setTime(draft.time);

                    mAccount.getLocalChatStore().updateOrInsertChat(chatModel);
                }

                // Posted for every written draft, whether or not a chat row was created.
                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
            }
        }
    }

    public void clearPrivateChatDraft(Context context, UserBean targetUser) {
        if (context != null) {
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context,
                    "Chat_Draft_" + mAccount.getUuid());
            String newKey = "chat_draft_1_" + targetUser.uid;
            // Only the new-key draft is removed; the chat row created when saving stays.
            localPreferencesHelper.del(newKey);

            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
        }
    }


    /**
     * Lookup order is the chat-specific key, then the common background, then the old per-chat
     * settings file. An old per-chat background is therefore only seen when no common background
     * is set.
     */
    public ChatBackgroundBean getChatBackground(Context context, int targetType, long targetId) {
        ChatBackgroundBean chatBackgroundBean = null;
        if (context == null) {
            return null;
        }
        LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                "Chat_Setting_" + mAccount.getUuid());
        chatBackgroundBean = GsonUtils.getInstance().parseIfNull(ChatBackgroundBean.class,
                helper.getString("chat_background_" + targetType + "_" + targetId));

        if (chatBackgroundBean == null) {
            ChatBackgroundBean beanComm = GsonUtils.getInstance().parseIfNull(ChatBackgroundBean.class,
                    helper.getString("chat_background_comm"));
            if(beanComm != null) {
                chatBackgroundBean = beanComm;
            }
            else {
                // Fall back to the older per-chat settings file
                LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context,
                        "Chat_Setting_" + mAccount.getUuid() + "_"+ targetType + "_" + targetId);
                // May still be null when no source has a background.
                ChatBackgroundBean oldBean = GsonUtils.getInstance().parseIfNull(ChatBackgroundBean.class, localPreferencesHelper.getString("chat_background"));
                chatBackgroundBean = oldBean;
            }
        }

        return chatBackgroundBean;
    }

    public void saveChatBackground(Context context, int targetType, long targetId, ChatBackgroundBean chatBackgroundBean) {
        if (context != null) {
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "Chat_Setting_" + mAccount.getUuid());
            // Stored per target type and id; for example, type 1 and id 42 give key
            // "chat_background_1_42".
            helper.saveOrUpdate("chat_background_" + targetType + "_" + targetId,
                    GsonUtils.getInstance().parseIfNull(chatBackgroundBean));
        }
    }


    public ChatBackgroundBean getChatBackgroundComm(Context context) {
        ChatBackgroundBean bean = null;
        if (context != null) {
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "Chat_Setting_" + mAccount.getUuid());
            bean = GsonUtils.getInstance().parseIfNull(ChatBackgroundBean.class,
                    helper.getString("chat_background_comm"));
        }
        return bean;
    }

    /**
     * With isPlayAll, the whole Chat_Setting_ file is cleared first, removing every chat-specific
     * background. getChatBackground then falls back to the common one for all chats.
     */
    public void saveChatBackgroundComm(Context context, ChatBackgroundBean chatBackgroundBean, boolean isPlayAll) {
        if (context != null) {
            if(isPlayAll) {
                LocalPreferencesHelper clearHelper = new LocalPreferencesHelper(context,
                        "Chat_Setting_" + mAccount.getUuid());
                clearHelper.clear();
            }
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "Chat_Setting_" + mAccount.getUuid());
            helper.saveOrUpdate("chat_background_comm",
                    GsonUtils.getInstance().parse(chatBackgroundBean));
        }
    }


    /**
     * Each pageNum/pageSize pair is its own cache entry; page 2 of size 20 does not share data
     * with page 1 of size 40.
     */
    public CacheResult<GetChatBackGroundListBean> getChatBackGrounds(int pageNum, int pageSize) {
        CacheResult<GetChatBackGroundListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "ChatBackGrounds");
            jb.put("pageNum", pageNum);
            jb.put("pageSize", pageSize);
            BeanCache<GetChatBackGroundListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), GetChatBackGroundListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveChatBackGrounds(GetChatBackGroundListBean result, int pageNum, int pageSize) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "ChatBackGrounds");
            jb.put("pageNum", pageNum);
            jb.put("pageSize", pageSize);
            BeanCache<GetChatBackGroundListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }


    // >> 聊天记录
    public synchronized boolean updateOrInsertChat(ChatModel chatModel) {
        // Returns true for an update, or for an insert whose returned row id is positive; it
        // returns false for a null model or any exception.
        boolean res = false;
        try {
            if (chatModel != null) {
                ChatModelDao chatModelDao = getChatDao();
                // No id means a new row. A model with an id that is not in the table is also
                // inserted rather than updated.
                if (chatModel.get_id() == null) {
                    res = chatModelDao.insert(chatModel) > 0;
                } else {
                    if (hasChatWithId(chatModel.getIdValue())) {
                        chatModelDao.update(chatModel);
                        res = true;
                    } else {
                        res = chatModelDao.insert(chatModel) > 0;
                    }
                }
            }
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Removes every row matching both id and type, not just one.
     */
    public synchronized void deleteChatByChater(int chaterType, long chaterId) {
        try {
            getChatDao().queryBuilder().where(
                    ChatModelDao.Properties.ChaterId.eq(chaterId),
                    ChatModelDao.Properties.ChaterType.eq(chaterType))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized ChatModel getChatByChaterId(int chaterType, long chaterId) {
        ChatModel chatModel = null;
        try {
            // Type 0 matches any chat type by chater id alone; other values require both id and
            // type to match.
            if(chaterType == 0) {
                chatModel = getChatDao().queryBuilder().where(
                        ChatModelDao.Properties.ChaterId.eq
                                (chaterId)).limit(1).build().unique();
            }
            else {
                chatModel = getChatDao().queryBuilder().where(
                        ChatModelDao.Properties.ChaterId.eq
                                (chaterId), ChatModelDao.Properties.ChaterType.eq(chaterType)).limit(1).build().unique();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatModel;
    }

    /**
     * Counts rows with this primary key; a query failure reads as "not present".
     */
    public synchronized boolean hasChatWithId(long chatId) {
        boolean b = false;
        try {
            b = getChatDao().queryBuilder().where(
                    ChatModelDao.Properties._id.eq(chatId)).buildCount().count() > 0;
        } catch (Exception e) {}
        return b;
    }

    public synchronized List<ChatModel> getChats() {
        List<ChatModel> list = null;
        try {
            // Newest chats first, by their time column.
            list = getChatDao().queryBuilder().orderDesc(ChatModelDao.Properties.Time).build().list();
        } catch (Exception e) {
            // A failed query yields an empty list instead of null.
            list = new ArrayList<>();
        }
        return list;

    }

    /**
     * Unlike updateOrInsertChat, a model without an id or with an id not in the table is ignored.
     */
    public synchronized void updateChat(ChatModel chatModel) {
        try {
            if (chatModel != null) {
                ChatModelDao chatModelDao = getChatDao();
                if (chatModel.get_id() != null) {
                    if (hasChatWithId(chatModel.getIdValue())) {
                        chatModelDao.update(chatModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetched on each call from the account's LocalSqliteHelper, so every method uses the database
     * for the current uuid.
     */
    private synchronized ChatModelDao getChatDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getChatModelDao();
    }
}
