/*
 * Declares event ids for the mall, adopt and mate listing and publishing flows, city-service shop
 * details and the pet hardware pages, plus two static helpers that post an id through the
 * StatisticsController singleton. Mall, adopt and mate ids sit in the 14000 range, while
 * city-service and hardware ids sit in the 10000 range. Each helper call builds a fresh
 * CommonStatistics through its static factory and sends it straight away, so calls share nothing
 * and may come in any order.
 */
package callara.client.android.library.statistics;

import callara.client.android.library.controller.StatisticsController;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends CommonStatistics, yet both helpers are static and create events with
 * CommonStatistics.newCommonStatistics, so no ServicesStatistics object is created to report.
 */
public class ServicesStatistics extends CommonStatistics {
    /**
     * Holds the same "type" string as MomentStatisticEvent.TYPE, so either constant can serve as
     * the parameter key.
     */
    public static final String TYPE = "type";
    // 商城进入分类
    public static final int MALL_ENTER_CLASSIFY = 14000;
    // 商城Fab进入个人中心
    public static final int MALL_FLOATING_ACTION_BUTTON_USERCENTER = 14020;
    // 商城Fab进入分类
    public static final int MALL_FLOATING_ACTION_BUTTON_CLASSIFY = 14021;

    // 商城Fab进入购物车
    public static final int MALL_FLOATING_ACTION_BUTTON_SHOPPING_CARTS = 14022;

    // 领养列表发布
    public static final int ADOPT_LIST_PUBLISH = 14023;
    // 领养列表筛选
    public static final int ADOPT_LIST_FILLTER = 14024;
    // 查看领养详情
    public static final int ADOPT_DETAIL_WANT_ADOPT = 14028;
    // 领养发布信息完善
    public static final int ADOPT_PUBLISH_PERFECTINFO = 14029;
    // 领养发布打开选择图片
    public static final int ADOPT_PUBLISH_OPEN_CHOOSE_IMG = 14030;
    // 领养信息点击发布
    public static final int ADOPT_CLICK_PUBLISH_BUTTON = 14031;
    // 领养信息完成发布
    public static final int ADOPT_PUBLISH_SUCCESS = 14032;
    // 收养列表发布
    public static final int MATE_LIST_PUBLISH = 14033;
    // 收养列表点击打开选择图片
    public static final int MATE_PUBLISH_OPEN_CHOOSE_IMG = 14034;
    // 收养发布信息点击发布
    public static final int MATE_CLICK_PUBLISH_BUTTON = 14035;
    // 收养发布信息完成发布
    public static final int MATE_PUBLISH_SUCCESS = 14036;

    // 收养列表筛选
    public static final int MATE_LIST_FILLTER = 14037;
    // 发聊骚
    public static final int MATE_DETAIL_CONTACT_USER = 14038;

    // 打开领养列表
    public static final int OPEN_ADOPT_LIST = 14039;
    // 打开收养列表
    public static final int OPEN_MATE_LIST = 14040;

    // 活动详情-》活动页面-》活动界面-》服务-》在线商城
    // 点击在线商城进入分类
    public static final int CITY_SERVICE_ENTER_CLASSIFY = 10074;
    // 活动详情-》活动页面-》活动界面-》服务-》在线商城-》搜索：点击进入分类搜索
    public static final int CITY_SERVICE_TYPE_SEACH = 10088;
    // 活动详情-》活动页面-》活动界面-》服务-》城市服务-》商店详情-》点击电话
    public static final int CITY_SERVICE_SHOP_DETAIL_TEL = 10065;
    // 活动详情-》活动页面-》活动界面-》服务-》城市服务-》商店详情-》点击收藏
    public static final int CITY_SERVICE_SHOP_DETAIL_COLLECT = 10066;
    // 活动详情-》活动页面-》活动界面-》服务-》城市服务-》商店详情-》点击分享
    public static final int CITY_SERVICE_SHOP_DETAIL_SHARE = 10067;
    // 活动详情-》活动页面-》活动界面-》服务-》城市服务-》商店详情-》“进入地图”
    public static final int CITY_SERVICE_SHOP_DETAIL_ENTER_MAP = 10068;
    // 活动详情-》活动页面-》活动界面-》服务-》城市服务-》商店详情-》“导航”
    public static final int CITY_SERVICE_SHOP_DETAIL_NAVIGATION = 10069;


    // 硬件手动配对
    public static final int HARDWARE_BINDINGS_MANUAL = 10109;
    // 硬件扫码绑定
    public static final int HARDWARE_BINDINGS_CODE_CAPTURE = 10110;

    // 硬件点击购买
    public static final int HARDWARE_PET_SETTING_BUY = 10111;

    // ---------------------------------------圈子硬件广告位--------------------------------------------
    // 圈子进入硬件页面
    public static final int HARDWARE_PET_SETTING = 10107;

    // 圈子硬件页面-》宠物轨迹
    public static final int HARDWARE_PET_TRACK = 10106;

    // 圈子硬件页面-》宠物位置
    public static final int HARDWARE_PET_LOCATION = 10105;

    // 圈子硬件页面-》宠物运动
    public static final int HARDWARE_PET_RUN = 10104;

    // 圈子硬件页面-》宠物健康
    public static final int HARDWARE_PET_HEALTH = 10108;

    // 硬件宠物运动蓝牙
    public static final int HARDWARE_PET_RUN_BLUETOOTH = 10115;
    // 硬件宠物运动轨道
    public static final int HARDWARE_PET_RUN_RAIL = 10116;
    // 硬件宠物运动选择卡片
    public static final int HARDWARE_PET_RUN_CHOOSE = 10117;

    // 硬件宠物运动后台计算
    public static final int HARDWARE_PET_RUN_BACKGROUND = 10120;
    // 硬件宠物健康记录粮食
    public static final int HARDWARE_PET_HEALTH_ADD_GRAIN = 10121;
    // 硬件宠物健康记录体重
    public static final int HARDWARE_PET_HEALTH_ADD_WEIGHT = 10122;
    // 硬件宠物健康排行榜
    public static final int HARDWARE_PET_HEALTH_ENTER_RANK = 10123;


    // 硬件圈子设置里取消解绑设备
    public static final int HARDWARE_PET_SETTING_CANCEL_BINDINGS = 10124;
    // 硬件圈子设置里关闭设备
    public static final int HARDWARE_PET_SETTING_CLOSE_DEVICE = 10125;


    /**
     * Reports the id with no parameters. This mirrors MomentStatisticEvent.sendStaticEvent but
     * uses a different method name.
     */
    public static void addStatisticEvent(int event) {
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(event));
    }

    /**
     * Wraps one key/value pair in a new map. The value is a long and is boxed as Long, whereas
     * MomentStatisticEvent.sendStatisticEvent boxes an int as Integer. The same key can therefore
     * reach the controller with different numeric types, depending on which helper sent it.
     */
    public static void addStatisticEvent(int event, String key, long intent) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, intent);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(event, params));
    }
}
