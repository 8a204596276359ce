package callara.client.android.library.db.dao;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.http.bean.UserInfoBean;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Row of LocalSqliteHelper.TABLE_NAME_USERS.
 */
public class UserModel {

    private Long _id;
    private long uid;
    private String nickName;
    private String note;
    private int relation;
    private String user;
    private String userinfo;

    public UserBean getUserBean() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, user);
    }

    public UserInfoBean getUserInfoBean() {
        return GsonUtils.getInstance().parseIfNull(UserInfoBean.class, userinfo);
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(String userinfo) {
        this.userinfo = userinfo;
    }
}
