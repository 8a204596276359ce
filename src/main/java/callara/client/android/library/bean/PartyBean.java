package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class PartyBean implements Serializable {

    private static final long serialVersionUID = 8668185472693654236L;

    public long id; //主键ID
    public String title; ///宠物活动 标题
    public String icon; //Icon
    public long createTime; //创建时间
    public String content; //宠物活动 内容
    public int isSubscribe; //1已预约，2未预约
    public int levelLimit; //1所有人 / 5以上 / 3以上
    public int status; //1已结束，2进行中
    public String banner; //banner图
    public String body; //body内容

    public List<ShareBean> shares;

    /**
     * True only for 1; 2 and any other value mean not subscribed.
     */
    public boolean isSubscribe() {
        return isSubscribe == 1;
    }

    /**
     * 是否已经结束
     */
    public boolean isEnd() {
        // status 1 means ended. 2 (in progress) and unknown codes count as not ended.
        return status == 1;
    }
}
