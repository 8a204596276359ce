package callara.client.android.library.db.dao;

import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.NoticeMaintainBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.bean.NoticeSystemUserBean;
import callara.client.android.library.bean.UserBean;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Row of LocalSqliteHelper.TABLE_NAME_USER_NOTICES.
 */
public class NoticeModel {

    private Long _id;
    private long noticeId;
    private int type;
    private String content;
    private long time;
    private int status;
    private String user;
    private String address;
    private String common;

    public UserBean getUserBean() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, user);
    }

    /** common holds the notice's own data as JSON; its form depends on the type. */
    public NoticeAddFriendBean getAddFriendNoticeBean() {
        return GsonUtils.getInstance().parseIfNull(NoticeAddFriendBean.class, common);
    }

    public NoticeReviewHelpBean getReviewHelpNoticeBean() {
        return GsonUtils.getInstance().parseIfNull(NoticeReviewHelpBean.class, common);
    }

    public NoticeSystemUserBean getSystemUserNoticeBean() {
        return GsonUtils.getInstance().parseIfNull(NoticeSystemUserBean.class, common);
    }

    public NoticeMaintainBean getMaintainNoticeBean() {
        return GsonUtils.getInstance().parseIfNull(NoticeMaintainBean.class, common);
    }

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(long noticeId) {
        this.noticeId = noticeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCommon() {
        return common;
    }

    public void setCommon(String common) {
        this.common = common;
    }
}
