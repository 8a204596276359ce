package callara.client.android.library.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import callara.client.android.library.db.LocalSqliteHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of the "messages" table, whose schema LocalSqliteHelper creates.
 */
public class MessageModelDao extends AbstractDao<MessageModel, Long> {

    public static final String TABLENAME = LocalSqliteHelper.TABLE_NAME_MESSAGES;

    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property MessageId = new Property(1, long.class, "messageId", false, "messageId");
        public final static Property Flag = new Property(2, long.class, "flag", false, "flag");
        public final static Property IsSend = new Property(3, int.class, "isSend", false, "isSend");
        public final static Property Type = new Property(4, int.class, "type", false, "type");
        public final static Property Msg = new Property(5, String.class, "msg", false, "msg");
        public final static Property Time = new Property(6, long.class, "time", false, "time");
        public final static Property Status = new Property(7, int.class, "status", false, "status");
        public final static Property TargetId = new Property(8, long.class, "targetId", false, "targetId");
        public final static Property TargetType = new Property(9, int.class, "targetType", false, "targetType");
        public final static Property User = new Property(10, String.class, "user", false, "user");
        public final static Property Attachment = new Property(11, String.class, "attachment", false, "attachment");
        public final static Property AttachmentBackUp = new Property(12, String.class, "attachmentBackUp", false, "attachmentBackUp");
        public final static Property Tag1 = new Property(13, int.class, "tag1", false, "tag1");
    }

    public MessageModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageModel entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getMessageId());
        stmt.bindLong(3, entity.getFlag());
        stmt.bindLong(4, entity.getIsSend());
        stmt.bindLong(5, entity.getType());
        String msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(6, msg);
        }
        stmt.bindLong(7, entity.getTime());
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getTargetId());
        stmt.bindLong(10, entity.getTargetType());
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(11, user);
        }
        String attachment = entity.getAttachment();
        if (attachment != null) {
            stmt.bindString(12, attachment);
        }
        String attachmentBackUp = entity.getAttachmentBackUp();
        if (attachmentBackUp != null) {
            stmt.bindString(13, attachmentBackUp);
        }
        stmt.bindLong(14, entity.getTag1());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public MessageModel readEntity(Cursor cursor, int offset) {
        MessageModel entity = new MessageModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageModel entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.getLong(offset + 1));
        entity.setFlag(cursor.getLong(offset + 2));
        entity.setIsSend(cursor.getInt(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setMsg(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTime(cursor.getLong(offset + 6));
        entity.setStatus(cursor.getInt(offset + 7));
        entity.setTargetId(cursor.getLong(offset + 8));
        entity.setTargetType(cursor.getInt(offset + 9));
        entity.setUser(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAttachment(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAttachmentBackUp(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTag1(cursor.getInt(offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(MessageModel entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MessageModel entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
