/*
 * Holds the integer event ids for the moment feeds, rankings, pet-friend lists and share-detail
 * pages, plus static helpers that send one of those ids to the StatisticsController singleton.
 * Each helper wraps the id, and any parameters, with the CommonStatistics.newCommonStatistics
 * factory and dispatches it at once. Callers either pass an id straight to a helper, or first turn
 * a recommend-list type into an id with getMomentRecommendListEvent. No state is kept between
 * calls: every send builds its own params map.
 */
package callara.client.android.library.statistics;

import callara.client.android.library.controller.StatisticsController;

import java.util.HashMap;
import java.util.Map;

/**
 * Only constants and static methods, so callers never need an instance to report an event.
 */
public class MomentStatisticEvent {

    //分享推荐
    public static final int MOMENT_RECOMMEND = 12000;
    //分享精选
    public static final int MOMENT_CHOICE = 12001;
    //分享关注
    public static final int MOMENT_ATTENTION = 12002;
    //拍照
    public static final int MOMENT_TAKING_PHOTO = 12003;
    //活动页面点击跳转事件
    public static final int MOMENT_RECOMMEND_HOT_ACTIVITY = 12004;
    //分享推荐找朋友
    public static final int MOMENT_RECOMMEND_FIND_FRIENDS = 12005;
    //星宠热推更多
    public static final int MOMENT_RECOMMEND_STAR_HOT_MORE = 12006;
    //附近的萌宠更多
    public static final int MOMENT_RECOMMEND_NEAR_PETS_MORE = 12007;
    //热赞达人宠物更多
    public static final int MOMENT_RECOMMEND_HOT_LIKES_MORE = 12008;
    //最新萌宠更多
    public static final int MOMENT_RECOMMEND_NEW_COMER_PETS_MORE = 12009;
    //朋友点赞的更多

    public static final int MOMENT_RECOMMEND_FRIENDS_LIKE_MORE = 12010;
    //星宠热推列表点击
    public static final int MOMENT_RECOMMEND_STAR_HOT_LIST = 12011;

    //附近萌宠列表点击
    public static final int MOMENT_RECOMMEND_NEAR_PETS_LIST = 12012;
    //热赞达人宠物列表点击
    public static final int MOMENT_RECOMMEND_HOT_LIKES_LIST = 12013;
    //最新萌宠列表点击
    public static final int MOMENT_RECOMMEND_NEW_COMER_PETS_LIST = 12014;
    //朋友点赞列表点击
    public static final int MOMENT_RECOMMEND_FRIENDS_LIKE_LIST = 12015;
    //精选bnner，宠物所有活动点击
    public static final int MOMENT_CHOICE_BANNER = 12016;


    //分享发现页面宠物结友列表
    //宠物结友列表点击通道跳转事件
    public static final int FIND_PET_FRIEND_JUMP = 12042;
    //宠物结友列表点击喜欢
    public static final int FIND_PET_FRIEND_LIKE = 12041;
    //宠物结友列表点击聊天
    public static final int FIND_PET_FRIEND_CHAT = 12043;
    //宠物结友列表点击分享详情
    public static final int FIND_PET_FRIEND_SHARE_DETAIL = 12044;
    //宠物结友列表点击跳转个人主页
    public static final int FIND_PET_FRIEND_PERSONAL_HOME_PAGE = 12045;
    //宠物结友筛选
    public static final int FIND_PET_FRIEND_FILTER = 12046;
    //交友筛选
    public static final int FIND_FRIEND_FILTER = 12047;
    //全榜热门活动点击
    public static final int MOMENT_ALL_HOT_ACTIVITY = 12039;
    //关注榜热门活动点击
    public static final int MOMENT_SUBSCIBE_HOT_ACTIVITY = 12040;

    //日榜
    public static final int DAY_RANK = 12072;
    //历史榜
    public static final int HISTORY_RANK = 12073;
    //关注分享详情
    public static final int MOMENT_ATTENTION_SHARE_DETAIL = 12031;
    //精选分享详情
    public static final int MOMENT_CHOICE_SHARE_DETAIL = 12020;
    //朋友点赞进入个人主页
    public static final int FRIEND_LIKE_PERSONAL_HOME_PAGE = 12080;
    //朋友点赞进入宠物主页
    public static final int FRIEND_LIKE_PET_HOME_PAGE = 12081;
    //朋友点赞在分享详情页上双击喜欢
    public static final int FRIEND_LIKE_SHARE_DOUBLE_CLICK = 12082;
    //朋友点赞在分享详情页上单击喜欢
    public static final int FRIEND_LIKE_SHARE_DETAIL = 12083;
    //星宠热推宠物主页
    public static final int STAR_HOT_PET_HOME = 12058;
    //星宠热推个人主页
    public static final int STAR_HOT_PERSONAL_HOME = 12057;
    //附近的萌宠在分享详情页上双击喜欢
    public static final int NEAR_PET_SHARE_DOUBLE_CLICK = 12069;
    //附近的萌宠宠物主页
    public static final int NEAR_PET_PET_HOME_PAGE = 12068;
    //附近的萌宠分享详情页
    public static final int NEAR_PET_SHARE_DETAIL = 12070;
    //最新萌宠在分享详情页上双击喜欢
    public static final int NEW_COMER_PET_SHARE_DOUBLE_CLICK = 12077;
    //最新萌宠个人主页
    public static final int NEW_COMER_PET_PERSONAL_HOME_PAGE = 12075;
    //最新萌宠宠物主页
    public static final int NEW_COMER_PET_PET_HOME_PAGE = 12076;
    //最新萌宠在分享详情页上单击喜欢
    public static final int NEW_COMER_PET_SHARE_DETAIL = 12078;
    //星宠热推分享列表点击
    public static final int STAR_HOT_SHARE_LIST = 12060;
    //星宠热推分享列表关注
    public static final int STAR_HOT_ATTENTION = 12059;

    /**
     * Ids are not declared in numeric order (12042 comes before 12041, and 12039 comes after
     * 12047), so search the whole list before choosing a new id. Two constants with the same value
     * would be indistinguishable once sent.
     */
    public static final int NEAR_PET_FILTER = 12061;
    //分享详情页：关注
    public static final int MOMENT_SHARE_DETAIL_ATTITENTION = 12087;

    //分享详情页：更多点赞列表
    public static final int MOMENT_SHARE_DETAIL_MORE_LIKE_LIST = 12089;

    //分享详情页：评论
    public static final int MOMENT_SHARE_DETAIL_REVIEW = 12094;

    //分享详情页：分享
    public static final int MOMENT_SHARE_DETAIL_SHARE = 12095;

    /**
     * Parameter key string "type" that callers can pass as the key argument of sendStatisticEvent;
     * no method in this class references it itself.
     */
    public static final String TYPE = "type";

    /**
     * Description:获取点赞榜类型对应的统计事件
     */
    public static int getMomentRecommendListEvent(int typeMoment) {
        // Starts at 0, so a typeMoment outside 0 to 4 matches no case and the method returns 0
        // rather than any id declared here.
        int event = 0;
        // Maps a list type to its list-click id: 0 to 12011 (star hot), 1 to 12013 (hot likes), 2
        // to 12014 (new comer), 3 to 12015 (friends like) and 4 to 12012 (near pets). For example,
        // typeMoment 3 returns 12015. Every case breaks, so the order of the cases has no effect.
        switch (typeMoment) {
            case 2:
                event = MomentStatisticEvent.MOMENT_RECOMMEND_NEW_COMER_PETS_LIST;
                break;
            case 3:
                event = MomentStatisticEvent.MOMENT_RECOMMEND_FRIENDS_LIKE_LIST;
                break;
            case 1:
                event = MomentStatisticEvent.MOMENT_RECOMMEND_HOT_LIKES_LIST;
                break;
            case 0:
                event = MomentStatisticEvent.MOMENT_RECOMMEND_STAR_HOT_LIST;
                break;
            case 4:
                event = MomentStatisticEvent.MOMENT_RECOMMEND_NEAR_PETS_LIST;
                break;
        }
        return event;
    }

    /**
     * Sends the event with a single parameter. The int value is autoboxed to Integer under the
     * given key, so one call carries exactly one key/value pair.
     */
    public static void sendStatisticEvent(int event, String key, int intent) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, intent);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(event, params));
    }

    /**
     * Overload for events that carry no parameters; it uses the one-argument factory instead of
     * passing an empty map.
     */
    public static void sendStaticEvent(int event) {
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(event));
    }

    /**
     * Always reports FIND_FRIEND_FILTER, with the five filter values as parameters, so callers
     * pass the current filter rather than an event id.
     */
    public static void sendFindFriendsStatisticEvent(int cityId, int petGender, int userGender, long breedId, int raceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("cityId", cityId);
        params.put("petGender", petGender);
        // The user's gender goes under the plain key "gender", next to "petGender" for the pet.
        params.put("gender", userGender);
        // breedId is a long, so it is boxed as Long, while the other four values are boxed as
        // Integer.
        params.put("breedId", breedId);
        params.put("raceId", raceId);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(FIND_FRIEND_FILTER, params));
    }

}
