/*
 * Holds one pet's health summary: exercise and sleep targets and totals, calorie figures, a score
 * and a rank, chart series and a suggested food. Every field except updateTime carries @Expose. A
 * Gson instance built with excludeFieldsWithoutExposeAnnotation therefore reads and writes every
 * field but updateTime.
 */
package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class HealthListBean {
    /**
     * 宠物运动目标
     */
    @Expose
    public long targetSports; //单位秒

    /**
     * 当前宠物运动
     */
    @Expose
    public long currSports;

    /**
     * 普通运动
     */
    @Expose
    public long normalSports;

    /**
     * 剧烈运动
     */
    @Expose
    public long violentSports;

    /**
     * 运动图表
     */
    @Expose
    public List<String> sports;  //"50_2005|60_1602"

    @Expose
    public int score; //健康评分
    @Expose
    public int sportsRank; //竞赛排名
    @Expose
    public int sportsCost; //运动消耗热量
    @Expose
    public int normalCost; //日常消耗热量
    @Expose
    public int foodWeight; //每天建议进食(单位克)
    @Expose
    public int currCost; //当前消耗热量

    /**
     * 目标睡眠
     */
    @Expose
    public long targetSleep;

    /**
     * 当前睡眠
     */
    @Expose
    public long currSleep;  //单位分钟

    /**
     * 深睡眠
     */
    @Expose
    public long deepSleep;

    /**
     * 浅睡眠
     */
    @Expose
    public long shallowSleep;

    /**
     * 显示图表
     */
    @Expose
    public List<String> sleep;  //"50_2005|60_1602"

    /**
     * 建议食物
     */
    @Expose
    public PetFoodBean food;

    /* 数据更新时间 */
    public long updateTime;
}
