package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Holds one expert-help post and exposes its int flags as booleans. Each boolean is true only when
 * its flag equals 1, so 0, 2 or any other value reads as false.
 */
public class ExpertHelpBean implements Serializable {

    private static final long serialVersionUID = 979744030493792942L;

    public static int TYPE_All = 0;

    public int type;
    public long id;
    public String title;            //标题
    public String content;          //内容
    public long newReplyTime;      //最近评论时间(单位毫秒)
    public UserBean user;           //用户
    public List<String> imageUrls;  //图片列表
    public int hasImage;
    public int reviewCount;         //回复数
    public long createTime;         //创建时间(单位毫秒)
    /**
     * isCollected reports only 1 as true, so the unknown state (0) and the not-collected state (2)
     * look the same to callers.
     */
    private int isCollect;          //0.未知，1.已收藏，2.未收藏
    public int isHot;
    public int isTop;
    public int isEssence;
    public int isNew;

    public boolean isCollected() {
        return isCollect == 1;
    }

    /**
     * Writes only 1 or 2, so after any call the unknown state 0 can no longer be seen.
     */
    public void setCollected(boolean bcollect) {
        isCollect = bcollect ? 1 : 2;
    }

    public boolean isHot() {
        return isHot == 1;
    }

    public boolean isTop() {
        return isTop == 1;
    }

    public boolean isEssence() {
        return isEssence == 1;
    }

    public boolean isNew() {
        return isNew == 1;
    }

    public boolean hasImage() {
        return hasImage == 1;
    }
}
