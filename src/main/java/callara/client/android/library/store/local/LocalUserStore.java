/*
 * Stores user-related data for one account in two ways. Paged lists and profiles go into BeanCache
 * under a string key: a JSONObject holding a "key" tag plus the query parameters, serialized with
 * toString. User rows go into a SQLite table through the UserModelDao that LocalSqliteHelper
 * returns for the account's uuid. Each get/save cache pair builds the same key, so a value saved
 * with some parameters is read back only by a getter called with equal parameters. The DB methods
 * find a row by uid, then update or insert it, keeping the nickName, note and relation columns in
 * step with the JSON held in the user and userinfo columns.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ConditionListBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.db.LocalSqliteHelper;
import callara.client.android.library.db.dao.UserModel;
import callara.client.android.library.db.dao.UserModelDao;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserCommentsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Bound to one Account for its lifetime. No cache object or DAO is kept between calls: each cache
 * method builds a new BeanCache from the account, and each DB method looks up the DAO again.
 */
public class LocalUserStore {

    /**
     * Account whose cache and database every method uses; getUserDao calls getUuid on it, so it
     * must be non-null for any DB method.
     */
    private Account mAccount;
    public LocalUserStore(Account account) {
        mAccount = account;
    }

    /**
     * The cache key for uid 42 is the serialized object holding "key" = "UserInfo" and "uid" = 42.
     * If building the key or reading the cache throws, the exception is swallowed and null is
     * returned, so callers must handle a null result.
     */
    public CacheResult<UserInfoBean> getUserInfo(long uid) {
        CacheResult<UserInfoBean> result = null;
        try {
            // Each call builds a fresh key object; the getter and saver must put the same fields
            // in the same order so their serialized strings stay identical.
            JSONObject params = new JSONObject();
            params.put("key", "UserInfo");
            params.put("uid", uid);
            BeanCache<UserInfoBean> beanCache = new BeanCache<>(mAccount);
            // The JSON text itself is the cache key, and the class argument tells BeanCache which
            // bean type to produce from the stored data.
            result = beanCache.getCache(params.toString(), UserInfoBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getUserInfo, using the same key. Failures are swallowed, so the caller gets no
     * signal that nothing was stored.
     */
    public void saveUserInfo(UserInfoBean result, long uid) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserInfo");
            params.put("uid", uid);
            BeanCache<UserInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the tag "SysUserInfoBean", so for the same uid this entry stays separate from the
     * "UserInfo" entry.
     */
    public CacheResult<SysUserInfoBean> getSysUserInfo(long uid) {
        CacheResult<SysUserInfoBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "SysUserInfoBean");
            params.put("uid", uid);
            BeanCache<SysUserInfoBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), SysUserInfoBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getSysUserInfo, using the same tag and uid as its getter.
     */
    public void saveSysUserInfo(SysUserInfoBean result, long uid) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "SysUserInfoBean");
            params.put("uid", uid);
            BeanCache<SysUserInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key has no uid, so each distinct pair of time and pageSize is its own entry. For
     * example, time 0 with pageSize 20 and time 0 with pageSize 30 never share data.
     */
    public CacheResult<GetRecommendUsersBean> getRecommendUsers(long time, int pageSize) {
        CacheResult<GetRecommendUsersBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "RecommendUsers");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetRecommendUsersBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetRecommendUsersBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Puts pageSize before time, matching getRecommendUsers, so the two key strings are equal.
     */
    public void saveRecommendUsers(GetRecommendUsersBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "RecommendUsers");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetRecommendUsersBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * All four arguments are in the key, so a read hits only when uid, time, pageNum and pageSize
     * all equal the values given to saveUserFanses; changing any one of them looks up a different
     * entry.
     */
    public CacheResult<GetUserFansesBean> getUserFanses(long uid, long time, int pageNum, int pageSize) {
        CacheResult<GetUserFansesBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserFanses");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserFansesBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetUserFansesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Field order here (uid, pageSize, time, pageNum) matches getUserFanses; keep the two in step
     * when adding a parameter.
     */
    public void saveUserFanses(GetUserFansesBean result, long uid, long time, int pageNum, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserFanses");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserFansesBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Same key layout as the fans methods; only the "UserAttentions" tag keeps the two lists apart
     * for equal arguments.
     */
    public CacheResult<GetUserAttentionsBean> getUserAttentions(long uid, long time, int pageNum, int pageSize) {
        CacheResult<GetUserAttentionsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserAttentions");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserAttentionsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetUserAttentionsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getUserAttentions, with the same tag and field order.
     */
    public void saveUserAttentions(GetUserAttentionsBean result, long uid, long time, int pageNum, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserAttentions");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserAttentionsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a GetUserAttentionsBean, the same type as getUserAttentions, but under its own tag
     * with uid as the only parameter, so there is one key per uid and no paging.
     */
    public CacheResult<GetUserAttentionsBean> getCommonAttentions(long uid) {
        CacheResult<GetUserAttentionsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "CommonAttentions2");
            params.put("uid", uid);
            BeanCache<GetUserAttentionsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetUserAttentionsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getCommonAttentions; it must use the same "CommonAttentions2" tag to be found
     * again.
     */
    public void saveCommonAttentions(GetUserAttentionsBean result, long uid) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "CommonAttentions2");
            params.put("uid", uid);
            BeanCache<GetUserAttentionsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Paged like the fans and attentions methods and keyed on all four arguments, under the
     * "FriendUsers" tag.
     */
    public CacheResult<GetUserFriendsBean> getFriendUsers(long uid, long time, int pageNum, int pageSize) {
        CacheResult<GetUserFriendsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "FriendUsers");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserFriendsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetUserFriendsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getFriendUsers, with fields in the same order.
     */
    public void saveFriendUsers(GetUserFriendsBean result, long uid, long time, int pageNum, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "FriendUsers");
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);
            BeanCache<GetUserFriendsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key has no uid; the only owner context is the Account handed to BeanCache. Entries
     * differ only by time and pageSize.
     */
    public CacheResult<GetMyPostsBean> getMyPosts(long time, int pageSize) {
        CacheResult<GetMyPostsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyPosts");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyPostsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetMyPostsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getMyPosts, with pageSize put before time as in the getter.
     */
    public void saveMyPosts(GetMyPostsBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyPosts");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyPostsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Same layout as getMyPosts under the "MyCollects" tag, so posts and collects never share an
     * entry.
     */
    public CacheResult<GetMyCollectsBean> getMyCollects(long time, int pageSize) {
        CacheResult<GetMyCollectsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyCollects");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyCollectsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetMyCollectsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getMyCollects.
     */
    public void saveMyCollects(GetMyCollectsBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "MyCollects");
            params.put("pageSize", pageSize);
            params.put("time", time);
            BeanCache<GetMyCollectsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }


    /**
     * 更新用户备注信息到本地数据库
     * @param uid     用户uid
     * @param note     用户备注
     * @return false--未找到该用户
     *          true--更新成功
     */
    public boolean updateUserNoteNameToDB(long uid, String note) {
        // Stays false unless a row with this uid is found and the update finishes without
        // throwing.
        boolean ret = false;
        // A negative uid returns false without opening the DAO.
        if (uid >= 0) {
            try {
                // limit(1) keeps unique() to at most one row; when no row has this uid it yields
                // null, and the method returns false.
                UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties.Uid.
                        eq(uid)).limit(1).build().unique();
                if (userModel != null) {
                    // The note is kept in three places: the note column, the serialized user bean
                    // and the serialized userinfo bean. All three are changed so that readers of
                    // any one see the same value.
                    userModel.setNote(note);
                    UserBean userBean = userModel.getUserBean();
                    // The user column is rewritten only when it yields a bean; otherwise only the
                    // note column changes.
                    if (userBean != null) {
                        userBean.note = note;
                        userModel.setUser(userBean.toJsonString());
                    }
                    // A placeholder bean is built when the row has no userinfo, so the note
                    // assignment below can always run.
                    UserInfoBean userInfoBean = userModel.getUserInfoBean();
                    if (userInfoBean == null) {
                        userInfoBean = new UserInfoBean();
                    }
                    if (userInfoBean.user == null) {
                        userInfoBean.user = new UserBean();
                    }
                    userInfoBean.user.note = note;
                    // The row is asked again for its userinfo. When it had none, the placeholder
                    // is dropped and no userinfo column is created just to hold a note.
                    if (userModel.getUserInfoBean() != null) {
                        userModel.setUserinfo(userInfoBean.toJsonString());
                    }
                    // The columns set above are persisted by this update; true means a row with
                    // this uid existed and nothing threw.
                    getUserDao().update(userModel);
                    ret = true;
                }
            } catch (Exception e) {
                // A failure is printed and swallowed, and ret stays false, so false covers both a
                // missing row and an error.
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 更新用户关系信息到本地数据库
     * @param uid     用户uid
     * @param relation     用户关系
     * @return false--未找到该用户
     *          true--更新成功
     */
    public boolean updateUserRelationToDB(long uid, int relation) {
        // Same lookup-and-update flow as updateUserNoteNameToDB, applied to the relation value
        // instead of the note.
        boolean ret = false;
        if (uid >= 0) {
            try {
                UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties.Uid.
                        eq(uid)).limit(1).build().unique();
                if (userModel != null) {
                    // Relation is written to the column and to both JSON columns, mirroring the
                    // three-place update of the note.
                    userModel.setRelation(relation);
                    UserBean userBean = userModel.getUserBean();
                    if (userBean != null) {
                        userBean.relation = relation;
                        userModel.setUser(userBean.toJsonString());
                    }
                    UserInfoBean userInfoBean = userModel.getUserInfoBean();
                    if (userInfoBean == null) {
                        userInfoBean = new UserInfoBean();
                    }
                    if (userInfoBean.user == null) {
                        userInfoBean.user = new UserBean();
                    }
                    userInfoBean.user.relation = relation;
                    // As with notes, a row without userinfo keeps none; the placeholder holding
                    // the relation is not written back.
                    if (userModel.getUserInfoBean() != null) {
                        userModel.setUserinfo(userInfoBean.toJsonString());
                    }
                    // The columns set above are persisted by this update; true means a row
                    // with this uid existed and nothing threw.
                    getUserDao().update(userModel);
                    ret = true;
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, and false is returned.
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * 将用户信息存储到本地数据库中
     * @param user
     * @return -1--存储失败
     *          >=0--存储成功
     */
    public long saveUserToDB(UserBean user) {
        // Returns -1 when user is null or any step throws; otherwise returns the row id of the
        // updated or inserted row.
        long ret = -1;
        if (user != null) {
            try {
                // Unlike the relation and note updaters, this lookup has no check for a negative
                // uid.
                UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties.Uid.eq(user.uid)).limit(1).build().unique();
                if (userModel != null) {
                    // For an existing row, the columns and the whole user JSON are replaced with
                    // values from the argument.
                    userModel.setNickName(user.nickName);
                    userModel.setNote(user.note);
                    userModel.setUser(user.toJsonString());
                    userModel.setRelation(user.relation);

                    UserInfoBean userInfoBean = userModel.getUserInfoBean();
                    if (userInfoBean == null) {
                        userInfoBean = new UserInfoBean();
                    }
                    if (userInfoBean.user == null) {
                        userInfoBean.user = new UserBean();
                    }
                    userInfoBean.user.nickName = user.nickName;
                    userInfoBean.user.note = user.note;
                    userInfoBean.user.icon = user.icon;
                    userInfoBean.user.relation = user.relation;

                    getUserDao().update(userModel);
                    // On update the result is the existing row's _id, not a count of changed rows.
                    ret = userModel.get_id();
                } else {
                    // No row has this uid, so a new row is built with the uid and the same column
                    // values.
                    userModel = new UserModel();
                    userModel.setUid(user.uid);
                    userModel.setNickName(user.nickName);
                    userModel.setNote(user.note);
                    userModel.setUser(user.toJsonString());
                    userModel.setRelation(user.relation);

                    UserInfoBean userInfoBean = userModel.getUserInfoBean();
                    if (userInfoBean == null) {
                        userInfoBean = new UserInfoBean();
                    }
                    if (userInfoBean.user == null) {
                        userInfoBean.user = new UserBean();
                    }
                    userInfoBean.user.nickName = user.nickName;
                    userInfoBean.user.note = user.note;
                    userInfoBean.user.icon = user.icon;
                    userInfoBean.user.relation = user.relation;

                    // insert returns the id of the newly inserted row. The userinfo column is
                    // never set on this path, so rows created here carry no stored userinfo.
                    ret = getUserDao().insert(userModel);
                }
            } catch (Exception e) {
                // Failures are printed and swallowed, and the method returns -1.
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 将用户信息更新到本地数据库中
     * @param user
     * @return false--更新失败
     *          true--更新成功
     */
    public boolean updateUserToDB(UserBean user) {
        // Returns false for a null user or when any step throws; the exception is swallowed
        // without being logged.
        boolean ret = false;
        if (user != null) {
            try {
                // The row is looked up by the bean's uid; the fields copied below come from the
                // argument.
                UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties.Uid.eq(user.uid)).limit(1).build().unique();
                if (userModel != null) {
                    // Replaces the denormalized columns and the user JSON, just as the update
                    // branch of saveUserToDB does.
                    userModel.setNickName(user.nickName);
                    userModel.setNote(user.note);
                    userModel.setUser(user.toJsonString());
                    userModel.setRelation(user.relation);

                    UserInfoBean userInfoBean = userModel.getUserInfoBean();
                    if (userInfoBean == null) {
                        userInfoBean = new UserInfoBean();
                    }
                    if (userInfoBean.user == null) {
                        userInfoBean.user = new UserBean();
                    }
                    userInfoBean.user.nickName = user.nickName;
                    userInfoBean.user.note = user.note;
                    userInfoBean.user.icon = user.icon;
                    userInfoBean.user.relation = user.relation;
                }
                getUserDao().update(userModel);
                ret = true;
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * 将用户详情存储到本地数据库中
     * @param userInfo
     * @return -1--存储失败
     *          >=0--存储成功
     */
    public long saveUserInfoToDB(UserInfoBean userInfo) {
        // Returns -1 unless both userInfo and its nested user are non-null and the write succeeds.
        long ret = -1;
        // The nested user is required because the uid and every column value are read from it.
        if (userInfo != null && userInfo.user != null) {
            try {
                UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties.Uid.eq(userInfo.user.uid)).limit(1).build().unique();
                // An existing row gets its columns and both JSON columns replaced; the userinfo
                // column holds the full userInfo.
                if (userModel != null) {
                    userModel.setNickName(userInfo.user.nickName);
                    userModel.setNote(userInfo.user.note);
                    userModel.setRelation(userInfo.user.relation);
                    userModel.setUser(userInfo.user.toJsonString());
                    userModel.setUserinfo(userInfo.toJsonString());
                    getUserDao().update(userModel);
                    // For an update, returns the existing row's _id.
                    ret = userModel.get_id();
                } else {
                    // Insert path. Unlike saveUserToDB, this one also fills the userinfo column.
                    userModel = new UserModel();
                    userModel.setUid(userInfo.user.uid);
                    userModel.setNickName(userInfo.user.nickName);
                    userModel.setNote(userInfo.user.note);
                    userModel.setRelation(userInfo.user.relation);
                    userModel.setUser(userInfo.user.toJsonString());
                    userModel.setUserinfo(userInfo.toJsonString());
                    // Returns the id of the new row.
                    ret = getUserDao().insert(userModel);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * 根据关键词查找满足条件的用户
     * @param keyword  关键词
     * @param relation 根据用户的关系过滤
     * @return user集合
     */
    public List<UserBean> findUsersToDB(String keyword, int relation){
        // Loads every row and filters in memory, so the cost grows with the size of the table.
        List<UserBean> userBeans = new ArrayList<>();
        List<UserModel> userModels = getUserDao().queryBuilder().build().list();
        // A relation value other than 2, 3 or 4 applies no relation filter. For example, relation
        // 3 keeps rows whose relation is 3 or 4 and skips a row with 2, while relation 0 keeps
        // every row.
        for (UserModel userModel: userModels) {
            // relation 4 also matches the filters for 2 and 3
            if (relation == 2) {
                if (userModel.getRelation() != 2 &&
                        userModel.getRelation() != 4) {
                    continue;
                }
            } else if (relation == 3) {
                if (userModel.getRelation() != 3 &&
                        userModel.getRelation() != 4) {
                    continue;
                }
            } else if (relation == 4) {
                if (userModel.getRelation() != 4) {
                    continue;
                }
            }

            // A row whose user column yields no bean is left out even when its name or note
            // matches.
            UserBean userBean = userModel.getUserBean();
            if (userBean != null) {
                // keyword must be non-null, since String.contains throws on null. The else-if
                // chain adds each row at most once. An empty keyword matches every row with a
                // bean, because the uid text is never null and always contains "".
                if (userModel.getNickName() != null && userModel.getNickName().contains(keyword)) {
                    userBeans.add(userBean);
                } else if (userModel.getNote() != null && userModel.getNote().contains(keyword)) {
                    userBeans.add(userBean);
                } else if (String.valueOf(userModel.getUid()).contains(keyword)) {
                    userBeans.add(userBean);
                }
            }
        }
        return userBeans;
    }

    /**
     * 从本地数据库中获得所有的用户集合
     * @return {@link ArrayList<UserBean>}
     *          {@link UserBean}
     */
    public List<UserBean> getUsersToDB(){
        // Always returns a list, empty when the table has no rows; rows whose user column yields
        // no bean are skipped.
        List<UserBean> userBeans = new ArrayList<>();
        List<UserModel> userModels = getUserDao().queryBuilder().build().list();
        if (userModels != null && !userModels.isEmpty()) {
            for (UserModel user:userModels){
                UserBean userBean = user.getUserBean();
                if(userBean!=null){
                    userBeans.add(userBean);
                }
            }
        }
        return userBeans;
    }

    /**
     * 从本地数据库中获得id对应的userBean
     * @param id
     * @return {@link UserBean}
     */
    public UserBean getUserToDB(long id){
        // Looks up by the _id primary key, the value returned by the save methods, not by uid.
        // Returns null when no row has that id.
        UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties._id.eq(id)).limit(1).build().unique();
        return userModel!=null?userModel.getUserBean():null ;
    }

    /**
     * 从本地数据库中获得id对应的userInfoBean
     * @param id
     * @return {@link UserInfoBean}
     */
    public UserInfoBean getUserInfoToDB(long id){
        // Same _id lookup, returning the userinfo bean. Rows created only by saveUserToDB never
        // had setUserinfo called.
        UserModel userModel = getUserDao().queryBuilder().where(UserModelDao.Properties._id.eq(id)).limit(1).build().unique();
        return userModel!=null?userModel.getUserInfoBean():null ;
    }

    /**
     * Gets the DAO from the helper for this account's uuid on every call. The method is
     * synchronized on this store instance.
     */
    private synchronized UserModelDao getUserDao(){
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getUserModelDao();
    }

    /**
     * Puts time before pageSize, unlike the other paged methods, and saveUserComments keeps the
     * same order, so the two key strings match.
     */
    public CacheResult<GetUserCommentsBean> getUserComments(long time, int pageSize) {
        CacheResult<GetUserCommentsBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserComments");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetUserCommentsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetUserCommentsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getUserComments; keep its field order identical to the getter's.
     */
    public void saveUserComments(GetUserCommentsBean result, long time, int pageSize) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserComments");
            params.put("time", time);
            params.put("pageSize", pageSize);
            BeanCache<GetUserCommentsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * Includes type in the key, so each background type, page number and page size combination is
     * cached separately.
     */
    public CacheResult<GetChatBackGroundListBean> getUserBackGrounds(int pageNum, int pageSize, int type) {
        CacheResult<GetChatBackGroundListBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserBackGrounds");
            params.put("pageNum", pageNum);
            params.put("pageSize", pageSize);
            params.put("type", type);
            BeanCache<GetChatBackGroundListBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), GetChatBackGroundListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getUserBackGrounds; the tag is spelled exactly as in the getter so the two
     * keys match.
     */
    public void saveUserBackgrounds(GetChatBackGroundListBean result, int pageNum, int pageSize, int type) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "UserBackGrounds");
            params.put("pageNum", pageNum);
            params.put("pageSize", pageSize);
            params.put("type", type);
            BeanCache<GetChatBackGroundListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the tag, so each account has a single condition entry whatever the
     * caller's state.
     */
    public CacheResult<ConditionListBean> getCondition() {
        CacheResult<ConditionListBean> result = null;
        try {
            JSONObject params = new JSONObject();
            params.put("key", "ConditionListBean");
            BeanCache<ConditionListBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(params.toString(), ConditionListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Write side of getCondition, using the same constant key.
     */
    public void saveCondition(ConditionListBean result) {
        try {
            JSONObject params = new JSONObject();
            params.put("key", "ConditionListBean");
            BeanCache<ConditionListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(params.toString(), result);
        } catch (Exception e) {
        }
    }
}
