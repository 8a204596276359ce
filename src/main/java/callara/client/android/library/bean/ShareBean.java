/*
 * Holds one shared post with its author, pet, reviews, likes, counts, location, attachment JSON
 * text and owning activity. The attention methods delegate to the author's UserBean, so they read
 * and change the user object that this share references.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.LinkedList;

public class ShareBean implements Serializable {

    private static final long serialVersionUID = 2085620233853771052L;

    /**
     * 附件类型：1-图片，2-声音，3-视频，
     */
    public static final int TYPE_IMAGE = 1;
    /**
     * These values, together with TYPE_IMAGE, match the int type field below (1 to 3).
     */
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_VIDEO = 3;

    public long id;             //主键ID 分享ID
    public LinkedList<ShareReviewBean> reviews;
    public LinkedList<UserBean> likes;
    public UserBean user;       //发布者信息
    public int type;            //类型：1-图片，2-声音，3-视频
    public String content;      //分享内容
    public String url;          //分享连接
    public int reviewNum;       //分享评论条数
    public int likeNum;         //点赞数
    public int isLike;          //是否已赞(1-已赞，2-未赞)
    public long createTime;    //分享发布时间(单位毫秒)
    public PetBean pet;         //宠物信息
    public String friendName;   //与发布者的关系备注
    public int friendNum;       //发布者好友数
    public String attachment;   //消息附件，存json字符串
    public int recommend;       //是否推荐 1-推荐，0-非推荐，分享推荐属性
    /**
     * Scaled by 100; for example, 116.40 east is stored as 11640. lat uses the same scale.
     */
    public long lng;  //100倍 东经为正，西经为负
    public long lat;  //100倍 北纬为正，南纬为负
    public String address; //邮寄地址

    /* 所属活动 */
    public PartyBean activity;

    public boolean isLike() {
        return isLike == 1;
    }

    /**
     * Needs user to be set: all three attention methods dereference user without a check.
     */
    public boolean isAttention() {
        return user.isAttentionOrFriend();
    }

    /**
     * Returns the author's raw relation code rather than the boolean that isAttention derives.
     */
    public int getAttention() {
        return user.relation;
    }

    /**
     * Changes the referenced UserBean, so any other object holding the same user instance sees the
     * new relation.
     */
    public void setAttention(boolean attention) {
        user.setAttention(attention);
    }

    public boolean isRecommend() {
        return recommend == 1;
    }
}
