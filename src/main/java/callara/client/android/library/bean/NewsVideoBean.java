/*
 * Holds one article video: its URL, thumbnail URL, length, intro text and play count. It is
 * serializable, as is NewsBean, which holds it in its video field.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class NewsVideoBean implements Serializable {

    private static final long serialVersionUID = -1144932970478933045L;

    /**
     * 视频文章，视频地址
     */
    public String videoUrl;
    /**
     * 视频地址缩略图
     */
    public String videoThumb;
    /**
     * 视频时间(秒)
     */
    public long videoTime;       //视频时间(单位毫秒)

    /**
     * 视频文章，视频简介信息
     */
    public String videoContent;

    /**
     * 视频文章，视频播放次数
     */
    public int videoPlayTimes;
}
