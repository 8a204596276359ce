package callara.client.android.library.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import callara.client.android.library.db.LocalSqliteHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of the "tasks" table, whose schema LocalSqliteHelper creates.
 */
public class TaskModelDao extends AbstractDao<TaskModel, Long> {

    public static final String TABLENAME = LocalSqliteHelper.TABLE_NAME_TASKS;

    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property TaskId = new Property(1, long.class, "taskId", false, "taskId");
        public final static Property Icon = new Property(2, String.class, "icon", false, "icon");
        public final static Property TaskType = new Property(3, int.class, "taskType", false, "taskType");
        public final static Property TaskName = new Property(4, String.class, "taskName", false, "taskName");
        public final static Property CoinCount = new Property(5, int.class, "coinCount", false, "coinCount");
        public final static Property LimitCount = new Property(6, int.class, "limitCount", false, "limitCount");
        public final static Property FinishCount = new Property(7, int.class, "finishCount", false, "finishCount");
        public final static Property HelpUrl = new Property(8, String.class, "helpUrl", false, "helpUrl");
    }

    public TaskModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TaskModel entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getTaskId());
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
        stmt.bindLong(4, entity.getTaskType());
        String taskName = entity.getTaskName();
        if (taskName != null) {
            stmt.bindString(5, taskName);
        }
        stmt.bindLong(6, entity.getCoinCount());
        stmt.bindLong(7, entity.getLimitCount());
        stmt.bindLong(8, entity.getFinishCount());
        String helpUrl = entity.getHelpUrl();
        if (helpUrl != null) {
            stmt.bindString(9, helpUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public TaskModel readEntity(Cursor cursor, int offset) {
        TaskModel entity = new TaskModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TaskModel entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.getLong(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTaskType(cursor.getInt(offset + 3));
        entity.setTaskName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCoinCount(cursor.getInt(offset + 5));
        entity.setLimitCount(cursor.getInt(offset + 6));
        entity.setFinishCount(cursor.getInt(offset + 7));
        entity.setHelpUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(TaskModel entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TaskModel entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
