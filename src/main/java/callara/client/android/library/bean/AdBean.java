/*
 * Holds one advertisement as plain serializable data: an id, an image URL, inline HTML content and
 * a redirect URL, with openType choosing between showing the content (0) and opening the external
 * page (1). The int constants name the ad slots, and every one of their values is distinct.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

/**
 * 广告
 */
public class AdBean implements Serializable {

    /**
     * 精选广告
     */
    public static final int TYPE_CHOICE_SHARE_AD = 1;

    /**
     * 发现广告
     */
    public static final int TYPE_FIND_AD = 2;

    /**
     * 专家求助广告
     */
    public static final int TYPE_EXPERT_HELP_AD = 4;

    /**
     * 广告首页Banner图
     */
    public static final int TYPE_EXPERT_INDEX_AD_1 = 101;
    /**
     * The second and third home banner slots take the values that follow slot 1, so the three
     * banners are numbered 101 to 103.
     */
    public static final int TYPE_EXPERT_INDEX_AD_2 = 102;
    public static final int TYPE_EXPERT_INDEX_AD_3 = 103;

    /**
     * 时刻推荐
     */
    public static final int TYPE_MOMENT_RECOMMEND_AD = 7;

    /**
     * 硬件主页广告
     */
    public static final int TYPE_HARDWARE_MAIN_AD = 8;

    /**
     * A fixed serialization version; changing it stops previously serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = 2196789705481346070L;

    public long id;
    public String imageUrl;
    /**
     * 弹出显示内容还是跳转到外部网页
     * 0.显示内容html
     * 1.跳转到外部网页
     */
    public int openType;//1
    /**
     * 位置1.精选，2.发现，3.同城
     */
    public int placeType;//:1,3
    /**
     * 内容
     */
    public String content;//:"<html><a href="www.baidu.com/">百度搜索</a></html>"
    /**
     * 重定向网址url
     */
    public String redirectUrl;//:""
}
