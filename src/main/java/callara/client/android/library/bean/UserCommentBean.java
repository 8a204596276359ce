package callara.client.android.library.bean;

import yourpet.client.android.corelibrary.GsonUtils;

public class UserCommentBean {
    public int type;
    public UserBean user;
    public Object review;

    public UserShareReviewBean getUserShareReviewBean() {
        return GsonUtils.getInstance().parseIfNull(UserShareReviewBean.class, GsonUtils.getInstance().parseIfNull(review));
    }

    public UserAdoptCommentBean getUserAdoptCommentBean() {
        return GsonUtils.getInstance().parseIfNull(UserAdoptCommentBean.class, GsonUtils.getInstance().parseIfNull(review));
    }

    public UserMateCommentBean getUserMateCommentBean() {
        return GsonUtils.getInstance().parseIfNull(UserMateCommentBean.class, GsonUtils.getInstance().parseIfNull(review));
    }
}
