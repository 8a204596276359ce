/*
 * Holds one news summary with a single image, a view count, a raw int collect flag and a
 * PictureNewBean list for the multi-image type. Its four TYPE_ constants use the same values 1 to
 * 4 as NewsBean, so showType reads the same way in both classes.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class NewsInfoBean implements Serializable {

    private static final long serialVersionUID = -7717941731612058531L;

    /**
     * 文章类型
     */
    public static final int TYPE_HTML = 1;

    public static final int TYPE_MULTI_IMAGE_TEXT = 2;

    public static final int TYPE_VIDEO_BANNER = 3;

    public static final int TYPE_VIDEO = 4;

    /**
     * 消息ID
     */
    public long newsId;
    /**
     * 标题
     */
    public String title;
    /**
     * 摘要
     */
    public String summary;
    /**
     * 图片
     */
    public String image;
    /**
     * 展示文章类型,1-h5(新闻文章), 2-大图(多图文近期作消息列表), 3-视频广告(小视频)
     */
    public int showType;
    /**
     * 浏览量
     */
    public int reviewNum;
    /**
     * 是否收藏
     */
    public int isCollect;
    /**
     * 多图大图,列表信息
     */
    public List<PictureNewBean> pictureNews;
    /**
     * h5 链接
     */
    public String htmlUrl; //HTML链接
}
