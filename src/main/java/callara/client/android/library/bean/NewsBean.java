/*
 * Holds one news list item. Its showType decides which field group matters: title, summary,
 * images, view count and time for the HTML and multi-image types; video for the video banner type;
 * and htmlUrl for the HTML type. isRead starts as false when an instance is constructed.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class NewsBean implements Serializable {

    private static final long serialVersionUID = -2864912993598765291L;

    /**
     * 文章类型
     */
    public static final int TYPE_HTML = 1;
    /**
     * Together with TYPE_HTML, these values 1 to 4 correspond to showType. The section markers
     * below show which types use each field group.
     */
    public static final int TYPE_MULTI_IMAGE_TEXT = 2;
    public static final int TYPE_VIDEO_BANNER = 3;
    public static final int TYPE_VIDEO = 4;

    /**
     * 新闻ID
     */
    public long newsId;
    /**
     * 展示文章类型,1-h5(新闻文章), 2-大图(多图文近期作消息列表), 3-视频广告(小视频)
     */
    public int showType;

    /*************************** TYPE_HTML、TYPE_MULTI_IMAGE_TEXT **********************/

    /**
     * 标题
     */
    public String title;
    /**
     * 摘要
     */
    public String summary;
    /**
     * 图片路径列表
     */
    public List<String> images;
    /**
     * 浏览量
     */
    public int reviewNum;
    /**
     * 发布时间
     */
    public long createTime;

    /**
     * This flag sits beside the server fields, and only its false start is set here.
     */
    public boolean isRead = false;

    /*********************** TYPE_VIDEO_BANNER **********************/

    /**
     * 视频信息
     */
    public NewsVideoBean video;

    /*************************** TYPE_HTML **********************/

    public String htmlUrl; //HTML链接
}
