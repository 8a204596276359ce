/*
 * Two parallel tables indexed by the integer card type: one holds an icon resource and the other a
 * display label. Index N in both arrays must describe the same card, so any entry added or moved
 * has to change in both. Each holds 13 entries, which gives types 0 to 12.
 */
package callara.client.android.petstar.ui.card.manager;

import callara.client.android.petstar.R;

public class CardConstant {

    /**
     * AddCardActivity checks types only against CARD_DESC length, so this array must be at least
     * that long. Indexes 0 and 1 share one icon.
     */
    public static final Integer[] CARD_RESOURCE_IDS = new Integer[]{
            R.drawable.find_helper,
            R.drawable.find_helper,
            R.drawable.card_party_icon,
            R.drawable.card_news_icon,
            R.drawable.card_shared_icon,
            R.drawable.card_hardware_icon,
            R.drawable.card_conservation_icon,
            R.drawable.find_wiki,
            R.drawable.ic_pet_school,
            R.drawable.card_city_service,
            R.drawable.ic_adopt,
            R.drawable.ic_game,
            R.drawable.gold_store
    };

    /**
     * Its length sets the upper bound for card types that AddCardActivity will display.
     */
    public static final String[] CARD_DESC = new String[]{
            "默认",
            "专家在线",
            "热门活动",
            "宠物资讯",
            "宠圈推荐",
            "有宠贝贝",
            "养护及健康管理",
            "养宠宝典",
            "养宠学堂",
            "同城服务",
            "领养",
            "游戏中心",
            "宠币商城"
    };

}
