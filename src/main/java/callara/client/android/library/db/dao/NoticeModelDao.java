package callara.client.android.library.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import callara.client.android.library.db.LocalSqliteHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of the "notices" table, whose schema LocalSqliteHelper creates.
 */
public class NoticeModelDao extends AbstractDao<NoticeModel, Long> {

    public static final String TABLENAME = LocalSqliteHelper.TABLE_NAME_USER_NOTICES;

    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property NoticeId = new Property(1, long.class, "noticeId", false, "noticeId");
        public final static Property Type = new Property(2, int.class, "type", false, "type");
        public final static Property Content = new Property(3, String.class, "content", false, "content");
        public final static Property Time = new Property(4, long.class, "time", false, "time");
        public final static Property Status = new Property(5, int.class, "status", false, "status");
        public final static Property User = new Property(6, String.class, "user", false, "user");
        public final static Property Address = new Property(7, String.class, "address", false, "address");
        public final static Property Common = new Property(8, String.class, "common", false, "common");
    }

    public NoticeModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NoticeModel entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getNoticeId());
        stmt.bindLong(3, entity.getType());
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        stmt.bindLong(5, entity.getTime());
        stmt.bindLong(6, entity.getStatus());
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(7, user);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(8, address);
        }
        String common = entity.getCommon();
        if (common != null) {
            stmt.bindString(9, common);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public NoticeModel readEntity(Cursor cursor, int offset) {
        NoticeModel entity = new NoticeModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NoticeModel entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoticeId(cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.getLong(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setUser(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddress(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCommon(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(NoticeModel entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NoticeModel entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
