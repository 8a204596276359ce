/*
 * Describes one card: its id, image and summary, plus a data list of CardDataBean entries. Each
 * entry bundles a pet, its device and its notices. A separate noticeBeans list sits beside the
 * data list. The twelve TYPE_ constants number the card kinds from 1 to 12 without gaps.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class CardInfo implements Serializable {

    private static final long serialVersionUID = -4632026032752590059L;

    /**
     * 专家卡片
     */
    public static final int TYPE_EXPERT = 1;
    /**
     * 热门活动卡片
     */
    public static final int TYPE_HOT_ACTIVITY = 2;
    /**
     * 宠物新闻卡片
     */
    public static final int TYPE_PET_NEWS = 3;

    /**
     * 时刻热门图片
     */
    public static final int TYPE_MOMENT_HOT_PIC = 4;
    /**
     * 你的宠物，宝贝卡片
     */
    public static final int TYPE_YOUR_PET_BABY = 5;

    /**
     * 宠物保健卡片
     */
    public static final int TYPE_PET_HEALTH = 6;

    /**
     * 宠物百科卡片
     */
    public static final int TYPE_PET_DICTIONARY = 7;

    /**
     * 宠物学院卡片
     */
    public static final int TYPE_PET_SCHOOL = 8;

    /**
     * 同城服务卡片
     */
    public static final int TYPE_CITY_SERVICE = 9;

    /**
     * 宠物领养卡片
     */
    public static final int TYPE_PET_ADOPT = 10;

    /**
     * 宠物游戏卡片
     */
    public static final int TYPE_PET_GAME = 11;

    /**
     * 万象店卡片
     */
    public static final int TYPE_STORE = 12;

    /**
     * 卡片ID
     */
    public long id;
    /**
     * 卡片图片URL
     */
    public String image;
    /**
     * 卡片介绍
     */
    public String summary;

    /**
     * 所有图里热门数据
     */
    public List<CardDataBean> data;

    /**
     * 前端选中数据
     */
    public List<PetNoticeBean> noticeBeans;
}
