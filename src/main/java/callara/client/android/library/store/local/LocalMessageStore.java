package callara.client.android.library.store.local;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.db.LocalSqliteHelper;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.db.dao.MessageModelDao;
import callara.client.android.library.db.dao.NoticeModel;
import callara.client.android.library.db.dao.NoticeModelDao;
import callara.client.android.library.entity.PetCardMessage;
import callara.client.android.utils.LocalPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-account chat messages and system notices, in this account's SQLite database. A received
 * message (isSend 0) or a notice with status 0 is unread; reading sets status 1. A message's tag1
 * is 1 once its voice was played.
 */
public class LocalMessageStore {

    private Account mAccount;

    public LocalMessageStore(Account account) {
        mAccount = account;
    }

    /** Returns the new row id, or -1 when the insert failed. */
    public synchronized long saveMessage(MessageModel messageModel) {
        try {
            return getMessageDao().insert(messageModel);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized void updateMessage(MessageModel messageModel) {
        try {
            getMessageDao().update(messageModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateMessages(List<MessageModel> messageModels) {
        try {
            getMessageDao().updateInTx(messageModels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized MessageModel getMessageByFlag(long flag) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.Flag.eq(flag)).limit(1).unique();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized MessageModel getMessageByModelId(long id) {
        try {
            return getMessageDao().load(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void deleteMessageByModelId(long id) {
        try {
            getMessageDao().deleteByKey(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteMessagesByTarget(int targetType, long targetId) {
        try {
            getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType),
                    MessageModelDao.Properties.TargetId.eq(targetId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One page of a conversation, newest first: offset 0 holds the latest limit messages. */
    public synchronized List<MessageModel> getMessages(int targetType, long targetId, int offset, int limit) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType),
                    MessageModelDao.Properties.TargetId.eq(targetId))
                    .orderDesc(MessageModelDao.Properties.Time, MessageModelDao.Properties._id)
                    .offset(offset).limit(limit).list();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized MessageModel getLastMessage(int targetType, long targetId) {
        List<MessageModel> messages = getMessages(targetType, targetId, 0, 1);
        return messages == null || messages.isEmpty() ? null : messages.get(0);
    }

    /** The first received message of the conversation after the one with the given id that has this type and tag1. */
    public synchronized MessageModel getReceiveMessageWithSomeArgs(int targetType, long targetId, int type, long id, int tag1) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType),
                    MessageModelDao.Properties.TargetId.eq(targetId),
                    MessageModelDao.Properties.IsSend.eq(0),
                    MessageModelDao.Properties.Type.eq(type),
                    MessageModelDao.Properties._id.gt(id),
                    MessageModelDao.Properties.Tag1.eq(tag1))
                    .orderAsc(MessageModelDao.Properties._id).limit(1).unique();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void setMessageForUserWithTag1(long id, int tag1) {
        MessageModel messageModel = getMessageByModelId(id);
        if (messageModel != null) {
            messageModel.setTag1(tag1);
            updateMessage(messageModel);
        }
    }

    /** Own messages in the given send status; an empty list on failure. */
    public synchronized List<MessageModel> getSendMessagesWithStatus(int status) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.IsSend.eq(1),
                    MessageModelDao.Properties.Status.eq(status)).list();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** The pet card messages (type 7) that show the given pet. */
    public synchronized List<MessageModel> getPetCardMessageByPet(long petId) {
        List<MessageModel> result = new ArrayList<>();
        try {
            for (MessageModel messageModel : getMessageDao().queryBuilder()
                    .where(MessageModelDao.Properties.Type.eq(7)).list()) {
                PetCardMessage pet = messageModel.getPetCardMessageBean();
                if (pet != null && pet.id == petId) {
                    result.add(messageModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized boolean hasMessageWithMessageIdAndTime(long messageId, long time) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.MessageId.eq(messageId),
                    MessageModelDao.Properties.Time.eq(time)).buildCount().count() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized long getAllUnReadedCount() {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.IsSend.eq(0),
                    MessageModelDao.Properties.Status.eq(0)).buildCount().count();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public synchronized long getUnReadedCountWithTarget(long targetId, int targetType) {
        try {
            return getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType),
                    MessageModelDao.Properties.TargetId.eq(targetId),
                    MessageModelDao.Properties.IsSend.eq(0),
                    MessageModelDao.Properties.Status.eq(0)).buildCount().count();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public synchronized boolean setReadedWithModelId(long id) {
        MessageModel messageModel = getMessageByModelId(id);
        if (messageModel == null) {
            return false;
        }
        messageModel.setStatus(1);
        updateMessage(messageModel);
        return true;
    }

    public synchronized boolean setReadedWithTarget(int targetType, long targetId) {
        try {
            setRead(getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType),
                    MessageModelDao.Properties.TargetId.eq(targetId),
                    MessageModelDao.Properties.IsSend.eq(0),
                    MessageModelDao.Properties.Status.eq(0)).list());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean setReadedForAll() {
        try {
            setRead(getMessageDao().queryBuilder().where(MessageModelDao.Properties.IsSend.eq(0),
                    MessageModelDao.Properties.Status.eq(0)).list());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setRead(List<MessageModel> messageModels) {
        for (MessageModel messageModel : messageModels) {
            messageModel.setStatus(1);
        }
        getMessageDao().updateInTx(messageModels);
    }

    /** Returns the new row id, or -1 when the insert failed. */
    public synchronized long saveNotice(NoticeModel noticeModel) {
        try {
            return getNoticeDao().insert(noticeModel);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized boolean hasNotice(long noticeId, long time) {
        try {
            return getNoticeDao().queryBuilder().where(NoticeModelDao.Properties.NoticeId.eq(noticeId),
                    NoticeModelDao.Properties.Time.eq(time)).buildCount().count() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Newest first; null on failure. */
    public synchronized List<NoticeModel> getNotices() {
        try {
            return getNoticeDao().queryBuilder().orderDesc(NoticeModelDao.Properties.Time).list();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized long getUnReadedNoticeCount() {
        try {
            return getNoticeDao().queryBuilder().where(NoticeModelDao.Properties.Status.eq(0)).buildCount().count();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public synchronized boolean setNoticeAllReaded() {
        try {
            List<NoticeModel> notices = getNoticeDao().queryBuilder().where(NoticeModelDao.Properties.Status.eq(0)).list();
            for (NoticeModel notice : notices) {
                notice.setStatus(1);
            }
            getNoticeDao().updateInTx(notices);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Whether the message tab shows its new-message mark; kept in this account's preferences. */
    public boolean hasNewMessage() {
        return getPreferences().getBoolean("HasNewMessage");
    }

    public boolean setHasNewMessage(boolean hasNewMessage) {
        getPreferences().saveOrUpdate("HasNewMessage", hasNewMessage);
        return true;
    }

    private LocalPreferencesHelper getPreferences() {
        return new LocalPreferencesHelper(BaseApplication.app, "Message_" + mAccount.getUuid());
    }

    private MessageModelDao getMessageDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getMessageModelDao();
    }

    private NoticeModelDao getNoticeDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getNoticeModelDao();
    }
}
