/*
 * Holds one process-wide SQLite helper whose database file is named after the given uuid; asking
 * for a different uuid releases the current helper and opens another. Each DAO getter builds a
 * fresh DaoSession from a lazily created DaoMaster over the writable database, clearing the
 * previous session first. onCreate builds all six tables for a new database at version 5.
 * onUpgrade runs the per-version steps in order from the stored version up to 5.
 */
package callara.client.android.library.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.db.dao.ChatModelDao;
import callara.client.android.library.db.dao.DaoMaster;
import callara.client.android.library.db.dao.DaoSession;
import callara.client.android.library.db.dao.MessageModelDao;
import callara.client.android.library.db.dao.NoticeModelDao;
import callara.client.android.library.db.dao.TaskModelDao;
import callara.client.android.library.db.dao.UserModelDao;

public class LocalSqliteHelper extends SQLiteOpenHelper {

    /**
     * Table names shared by the CREATE, ALTER and DELETE statements below, so each is spelled in
     * one place.
     */
    public static final String TABLE_NAME_MESSAGES = "messages";
    public static final String TABLE_NAME_CHATS = "chats";
    public static final String TABLE_NAME_USER_NOTICES = "notices";
    public static final String TABLE_NAME_PUBLIC_SHARES = "shares";
    public static final String TABLE_NAME_TASKS = "tasks";
    public static final String TABLE_NAME_USERS = "users";

    /**
     * The current helper and the uuid it was opened for; both change only inside the synchronized
     * getInstance.
     */
    private static LocalSqliteHelper sLocalSqliteHelper;
    private static String sLocalSqliteHelperUuid;

    /**
     * A null or empty uuid is rejected. The same uuid returns the existing helper, while a new
     * uuid clears the old session and closes the old database before the replacement is created
     * and remembered.
     */
    public static synchronized LocalSqliteHelper getInstance(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalArgumentException("uuid is null");
        }
        if (sLocalSqliteHelper == null) {
            sLocalSqliteHelper = new LocalSqliteHelper(uuid);
            sLocalSqliteHelperUuid = uuid;
            return sLocalSqliteHelper;
        }

        if (uuid.equals(sLocalSqliteHelperUuid)) {
            return sLocalSqliteHelper;
        }

        sLocalSqliteHelper.release();
        sLocalSqliteHelper = new LocalSqliteHelper(uuid);
        sLocalSqliteHelperUuid = uuid;
        return sLocalSqliteHelper;
    }

    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade with the stored version when this is
     * higher. onUpgrade handles old versions 1 to 4 only, so raising this needs a matching branch
     * and update step.
     */
    private static int sDBVersion = 5;

    private LocalSqliteHelper(String dbname) {
        super(BaseApplication.app, dbname, null, sDBVersion);
    }

    /**
     * Close errors are printed and swallowed so getInstance can still open the next database.
     */
    private void release() {
        if (mDaoSession != null) {
            mDaoSession.clear();
            mDaoSession = null;
        }

        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every DAO getter calls this, so each call clears and replaces the previous session rather
     * than reusing it. The DaoMaster, and with it the writable database, is opened only on first
     * use.
     */
    private synchronized void initDaoSession() {
        if (mDaoMaster == null ) {
            mDaoMaster = new DaoMaster(getWritableDatabase());
        }
        if (mDaoSession != null) {
            mDaoSession.clear();
            mDaoSession = null;
        }
        mDaoSession = mDaoMaster.newSession();
    }

    /**
     * Synchronized together with initDaoSession, so the DAO returned comes from the session just
     * created and not one replaced by another thread.
     */
    public synchronized MessageModelDao getMessageModelDao() {
        initDaoSession();
        return mDaoSession.getMessageModelDao();
    }

    public synchronized NoticeModelDao getNoticeModelDao() {
        initDaoSession();
        return mDaoSession.getNoticeModelDao();
    }

    public synchronized TaskModelDao getTaskModelDao() {
        initDaoSession();
        return mDaoSession.getTaskModelDao();
    }

    public synchronized ChatModelDao getChatModelDao() {
        initDaoSession();
        return mDaoSession.getChatModelDao();
    }

    public synchronized UserModelDao getUserModelDao() {
        initDaoSession();
        return mDaoSession.getUserModelDao();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is dropped before creation, so this also runs on a database that already
        // holds these tables. New installs get these definitions directly at version 5, and no
        // update steps run for them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES);
        String sql = "CREATE TABLE " + TABLE_NAME_MESSAGES
                + " (_id INTEGER PRIMARY KEY, messageId INTEGER default 0, flag INTEGER default 0, isSend INTEGER default 0, type INTEGER default 0, msg TEXT, time INTEGER default 0, status INTEGER default 0, targetId INTEGER default 0, targetType INTEGER default 0, user TEXT, attachment TEXT, attachmentBackUp TEXT, tag1 INTEGER default 0)";
        db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CHATS);
        sql = "CREATE TABLE " + TABLE_NAME_CHATS
                + " (_id INTEGER PRIMARY KEY, chaterType TEXT, chaterId INTEGER default 0, chaterIcon TEXT, chaterName TEXT, chaterBody TEXT, lastMsg TEXT, time INTEGER default 0, isTop INTEGER default 0)";
        db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USER_NOTICES);
        sql = "CREATE TABLE " + TABLE_NAME_USER_NOTICES
                + " (_id INTEGER PRIMARY KEY, noticeId INTEGER default 0, type INTEGER default 0, content TEXT, time INTEGER default 0, status INTEGER default 0, user TEXT, address TEXT, common TEXT)";
        db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PUBLIC_SHARES);
        sql = "CREATE TABLE " + TABLE_NAME_PUBLIC_SHARES
                + " (_id INTEGER PRIMARY KEY, petId INTEGER default 0, url TEXT, attachment TEXT, content TEXT, type INTEGER default 0, status INTEGER default 0)";
        db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TASKS);
        sql = "CREATE TABLE " + TABLE_NAME_TASKS
                + " (_id INTEGER PRIMARY KEY, taskId INTEGER default 0, icon TEXT, taskType INTEGER default 0, taskName TEXT, coinCount INTEGER default 0, limitCount INTEGER default 0, finishCount INTEGER default 0, helpUrl TEXT)";
        db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERS);
        sql = "CREATE TABLE " + TABLE_NAME_USERS
                + " (_id INTEGER PRIMARY KEY, uid INTEGER default 0, nickName TEXT, note TEXT, vip INTEGER default 0, level INTEGER default 0, birthday INTEGER default 0, cityId INTEGER default 0, relation INTEGER default 0, expert INTEGER default 0, authFlag INTEGER default 0, user TEXT, userinfo TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch runs every later step in order. For example, a version-3 database runs step
        // 4, which rebuilds the users table, then step 5, which empties it. An old version outside
        // 1 to 4 matches no branch, so nothing changes.
        if (1 == oldVersion) {
            updateToVersion2(db);
            updateToVersion3(db);
            updateToVersion4(db);
            updateToVersion5(db);
        } else if (2 == oldVersion) {
            updateToVersion3(db);
            updateToVersion4(db);
            updateToVersion5(db);
        } else if (3 == oldVersion) {
            updateToVersion4(db);
            updateToVersion5(db);
        } else if (4 == oldVersion) {
            updateToVersion5(db);
        }
    }

    private void updateToVersion2(SQLiteDatabase db) {
        //shares add partyId
        String sql = "ALTER TABLE " + TABLE_NAME_PUBLIC_SHARES + " ADD partyId INTEGER default 0";
        // Adds partyId to shares, and existing rows get 0.
        db.execSQL(sql);
    }

    private void updateToVersion3(SQLiteDatabase db) {
        //chat add isTop
        String sql = "ALTER TABLE " + TABLE_NAME_CHATS + " ADD isTop INTEGER default 0";
        // Adds isTop to chats, and existing rows get 0.
        db.execSQL(sql);

    }

    private void updateToVersion4(SQLiteDatabase db) {
        // Drops users with all its rows and recreates it with the same columns that onCreate uses.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERS);
        String sql = "CREATE TABLE " + TABLE_NAME_USERS
                + " (_id INTEGER PRIMARY KEY, uid INTEGER default 0, nickName TEXT, note TEXT, vip INTEGER default 0, level INTEGER default 0, birthday INTEGER default 0, cityId INTEGER default 0, relation INTEGER default 0, expert INTEGER default 0, authFlag INTEGER default 0, user TEXT, userinfo TEXT)";
        db.execSQL(sql);

    }

    private void updateToVersion5(SQLiteDatabase db) {
        // Empties users while keeping the table and its columns.
        String sql = "DELETE FROM " + TABLE_NAME_USERS;
        db.execSQL(sql);
    }

}
