package callara.client.android.library.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import callara.client.android.library.db.LocalSqliteHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of the "chats" table, whose schema LocalSqliteHelper creates.
 */
public class ChatModelDao extends AbstractDao<ChatModel, Long> {

    public static final String TABLENAME = LocalSqliteHelper.TABLE_NAME_CHATS;

    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property ChaterType = new Property(1, int.class, "chaterType", false, "chaterType");
        public final static Property ChaterId = new Property(2, long.class, "chaterId", false, "chaterId");
        public final static Property ChaterIcon = new Property(3, String.class, "chaterIcon", false, "chaterIcon");
        public final static Property ChaterName = new Property(4, String.class, "chaterName", false, "chaterName");
        public final static Property ChaterBody = new Property(5, String.class, "chaterBody", false, "chaterBody");
        public final static Property LastMsg = new Property(6, String.class, "lastMsg", false, "lastMsg");
        public final static Property Time = new Property(7, long.class, "time", false, "time");
        public final static Property IsTop = new Property(8, long.class, "isTop", false, "isTop");
    }

    public ChatModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChatModel entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getChaterType());
        stmt.bindLong(3, entity.getChaterId());
        String chaterIcon = entity.getChaterIcon();
        if (chaterIcon != null) {
            stmt.bindString(4, chaterIcon);
        }
        String chaterName = entity.getChaterName();
        if (chaterName != null) {
            stmt.bindString(5, chaterName);
        }
        String chaterBody = entity.getChaterBody();
        if (chaterBody != null) {
            stmt.bindString(6, chaterBody);
        }
        String lastMsg = entity.getLastMsg();
        if (lastMsg != null) {
            stmt.bindString(7, lastMsg);
        }
        stmt.bindLong(8, entity.getTime());
        stmt.bindLong(9, entity.getIsTop());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public ChatModel readEntity(Cursor cursor, int offset) {
        ChatModel entity = new ChatModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatModel entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChaterType(cursor.getInt(offset + 1));
        entity.setChaterId(cursor.getLong(offset + 2));
        entity.setChaterIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChaterName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setChaterBody(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastMsg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTime(cursor.getLong(offset + 7));
        entity.setIsTop(cursor.getLong(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(ChatModel entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChatModel entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
