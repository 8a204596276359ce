/*
 * Holds a full news article: the title, author, source, publish time, body text, inline image
 * records and an HTML URL.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class NewsDetailInfoBean implements Serializable {

    private static final long serialVersionUID = -5067144761668546300L;

    public String title;        //新闻标题
    public String author;       //作者
    public String source;       //来源
    public String icon;         //来源Icon
    public long publishTime;    //编辑时间(单位毫秒)
    public int reviewNum;       //浏览量
    public String body;         //新闻内容
    public List<NewsImageBean> images;  //新闻内中图片信息，引用图片时用到(引用格式 http://www.baidu.com/abc.jpg)
    public String summary;      //摘要
    /**
     * Kept private and read only through isCollected, which is true only for 1. There is no
     * setter, so the value stays as it was parsed.
     */
    private int isCollect;      //0.未知，1.收藏，2.未收藏
    public String htmlUrl;      //H5 html url

    public boolean isCollected() {
        return isCollect == 1;
    }
}
