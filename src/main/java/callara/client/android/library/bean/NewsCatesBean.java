/*
 * Names one news category by an int id and a display name. CATEGORY_NEWS_VIDEO holds id 7 as a
 * value of the same int type as categoryId.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

/**
 * 新闻分类栏目
 */
public class NewsCatesBean implements Serializable {

    private static final long serialVersionUID = 4696759805663580273L;

    /**
     * 分类头条ID：是头条
     */
    public static final int CATEGORY_NEWS_VIDEO = 7;

    /**
     * 分类ID
     */
    public int categoryId;
    /**
     * 分类名称
     */
    public String categoryName;
}
