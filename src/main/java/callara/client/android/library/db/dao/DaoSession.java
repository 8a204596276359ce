package callara.client.android.library.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * One DAO per table; rows read in this session are kept in its identity scope until clear().
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig messageModelDaoConfig;
    private final DaoConfig chatModelDaoConfig;
    private final DaoConfig noticeModelDaoConfig;
    private final DaoConfig taskModelDaoConfig;
    private final DaoConfig userModelDaoConfig;

    private final MessageModelDao messageModelDao;
    private final ChatModelDao chatModelDao;
    private final NoticeModelDao noticeModelDao;
    private final TaskModelDao taskModelDao;
    private final UserModelDao userModelDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        messageModelDaoConfig = newConfig(daoConfigMap, MessageModelDao.class, type);
        chatModelDaoConfig = newConfig(daoConfigMap, ChatModelDao.class, type);
        noticeModelDaoConfig = newConfig(daoConfigMap, NoticeModelDao.class, type);
        taskModelDaoConfig = newConfig(daoConfigMap, TaskModelDao.class, type);
        userModelDaoConfig = newConfig(daoConfigMap, UserModelDao.class, type);

        messageModelDao = new MessageModelDao(messageModelDaoConfig, this);
        chatModelDao = new ChatModelDao(chatModelDaoConfig, this);
        noticeModelDao = new NoticeModelDao(noticeModelDaoConfig, this);
        taskModelDao = new TaskModelDao(taskModelDaoConfig, this);
        userModelDao = new UserModelDao(userModelDaoConfig, this);

        registerDao(MessageModel.class, messageModelDao);
        registerDao(ChatModel.class, chatModelDao);
        registerDao(NoticeModel.class, noticeModelDao);
        registerDao(TaskModel.class, taskModelDao);
        registerDao(UserModel.class, userModelDao);
    }

    private static DaoConfig newConfig(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                       Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    /** Forgets the rows cached in this session. */
    public void clear() {
        messageModelDaoConfig.getIdentityScope().clear();
        chatModelDaoConfig.getIdentityScope().clear();
        noticeModelDaoConfig.getIdentityScope().clear();
        taskModelDaoConfig.getIdentityScope().clear();
        userModelDaoConfig.getIdentityScope().clear();
    }

    public MessageModelDao getMessageModelDao() {
        return messageModelDao;
    }

    public ChatModelDao getChatModelDao() {
        return chatModelDao;
    }

    public NoticeModelDao getNoticeModelDao() {
        return noticeModelDao;
    }

    public TaskModelDao getTaskModelDao() {
        return taskModelDao;
    }

    public UserModelDao getUserModelDao() {
        return userModelDao;
    }
}
