package callara.client.android.library.bean;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;

import java.io.Serializable;
import java.util.List;

import yourpet.client.android.corelibrary.GsonUtils;

public class UserBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * relation: 0-无关系，2-已关注，3-粉丝，4-好友(互相关注)
     */
    private static final int RELATION_NONE = 0;
    private static final int RELATION_ATTENTION = 2;
    private static final int RELATION_FANS = 3;
    private static final int RELATION_FRIEND = 4;

    public long uid;
    public String nickName;
    public String note;         //备注
    public String icon;
    public int gender;          //1-male
    public long birthday;
    public int level;
    public int vip;
    public int authFlag;        //1-认证用户
    public int expert;          //1-专家
    public int cityId;
    public String cityName;
    public String address;
    public String signText;
    public String authExplain;
    public int relation;
    public int special;         //1-特别关注
    public int messageNotice;   //2-消息免打扰，其它-提醒
    public List<PetBean> pets;

    public static UserBean makeYourPetHelper() {
        UserBean user = new UserBean();
        user.uid = BaseApplication.SYSTEM_USER_HELPER;
        user.nickName = BaseApplication.YOURPET_HELP_USER_NICKNAME;
        user.icon = BaseApplication.YOURPET_HELP_USER_ICON;
        return user;
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(note) ? nickName : note;
    }

    public boolean isBoy() {
        return gender == 1;
    }

    public boolean isMe() {
        Account account = AccountManager.getInstance().getLoginAccount();
        return account != null && account.getUid() == uid;
    }

    public boolean isAttention() {
        return relation == RELATION_ATTENTION;
    }

    public boolean isFans() {
        return relation == RELATION_FANS;
    }

    public boolean isFriend() {
        return relation == RELATION_FRIEND;
    }

    public boolean isAttentionOrFriend() {
        return relation == RELATION_ATTENTION || relation == RELATION_FRIEND;
    }

    /**
     * Following a fan makes a friend; unfollowing a friend leaves a fan.
     */
    public void setAttention(boolean attention) {
        if (attention) {
            relation = relation == RELATION_FANS || relation == RELATION_FRIEND ? RELATION_FRIEND : RELATION_ATTENTION;
        } else {
            relation = relation == RELATION_FRIEND || relation == RELATION_FANS ? RELATION_FANS : RELATION_NONE;
        }
    }

    public boolean isSpecial() {
        return special == 1;
    }

    public void setSpecial(boolean isSpecial) {
        special = isSpecial ? 1 : 0;
    }

    public boolean isShowMessageNotice() {
        return messageNotice != 2;
    }

    public boolean isAuthFlag() {
        return authFlag == 1;
    }

    public boolean isExpert() {
        return expert == 1;
    }

    /**
     * Same rule as Account.isAuthFlagSpecial: system users other than the news user, or experts.
     */
    public boolean isAuthFlagSpecial() {
        return UserController.getInstance().isSpecialUser(uid) && uid != BaseApplication.SYSTEM_USER_NEWS || isExpert();
    }

    public boolean isCanBeChat() {
        return !UserController.getInstance().isSpecialUserNotChat(uid);
    }

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserBean && ((UserBean) o).uid == uid;
    }

    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }
}
