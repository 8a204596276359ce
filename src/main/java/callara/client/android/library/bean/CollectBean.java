/*
 * Holds one saved favourite: when it was saved, its id, its type, its owner and a loosely typed
 * targetObject. Each getter converts targetObject into one concrete bean, so the caller picks the
 * getter that matches type. Results are not cached, so every call parses again.
 */
package callara.client.android.library.bean;

import callara.client.android.library.http.bean.BusinessInfoBean;

import yourpet.client.android.corelibrary.GsonUtils;

public class CollectBean {

    public long createTime; //收藏时间(单位毫秒)
    public long id;         //收藏ID
    public int type;        //收藏类型
    public UserBean user;   //用户信息
    public Object targetObject;  //收藏对象

    /**
     * Converts in two steps: whatever shape targetObject was parsed into is written back to JSON
     * text through GsonUtils, then that text is read as an ExpertHelpBean.
     */
    public ExpertHelpBean getExpertHelpBean() {
        String str = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(ExpertHelpBean.class, str);
    }

    /**
     * Uses the same two-step conversion, but reads the JSON text as a NewsInfoBean.
     */
    public NewsInfoBean getNewsInfoBean() {
        String str = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(NewsInfoBean.class, str);
    }

    /* 商家信息 */
    public BusinessInfoBean getBusinessInfoBean() {
        // Uses the same conversion; it only gives a useful bean when targetObject holds business
        // data.
        String str = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(BusinessInfoBean.class, str);
    }

    /* 领养 */
    public AdoptDetailBean getAdoptDetailBean() {
        // Reads targetObject as an AdoptDetailBean, so AdoptDetailBean's int health codes and its
        // label getters apply to the result.
        String str = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(AdoptDetailBean.class, str);
    }

    /* 配种 */
    public MateDetailBean getMateDetailBean() {
        // Reads targetObject as a MateDetailBean; as with the other getters, calling it again
        // repeats the full serialize-then-parse work.
        String str = GsonUtils.getInstance().parseIfNull(targetObject);
        return GsonUtils.getInstance().parseIfNull(MateDetailBean.class, str);
    }
}
