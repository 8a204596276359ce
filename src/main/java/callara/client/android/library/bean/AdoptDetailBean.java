/*
 * Carries one adoption post: the pet, the poster, the address, the status, the images and three
 * health codes. The getters at the bottom turn each health code (sterilization, immunity,
 * deworming) into its Chinese label, so display code does not repeat the mapping.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class AdoptDetailBean implements Serializable {

    private static final long serialVersionUID = -1064421347939156328L;

    public int id;//:291,

    /**
     * 绝育（1.未绝育2.已绝育3.绝育不详）
     */
    public int sterilization;//:1,
    /**
     * 免疫（1.未免疫2.已免疫3.免疫不详）
     */
    public int immunity;//:2,
    /**
     * 驱虫（1.未驱虫2.已驱虫3.驱虫不详）
     */
    public int inDisinfestation;//:3,
    /**
     * 一句话描述
     */
    public String introduce;//:"的士高",
    /**
     * 内容
     */
    public String content;//:"迪弗兰"
    /**
     * 状态（1.发布成功2.领养成功3.活动结束4.已关闭）
     */
    public int status;
    /**
     * 地址
     */
    public String address;
    /**
     * 宠物
     */
    public PetBean pet;
    /**
     * 用户
     */
    public UserBean user;
    /**
     * 创建时间
     */
    public long createTime;//1441182228000
    /**
     * 图片
     */
    public List<String> imageUrls;//[...]

    /**
     * Maps 1, 2 and 3 to the not done, done and unknown labels. For example, sterilization 2 gives
     * 已绝育. Any other value, including the default 0 of an unset field, gives an empty string.
     */
    public String getSterilization() {
        return sterilization == 1 ? "未绝育"
                : sterilization == 2 ? "已绝育"
                : sterilization == 3 ? "绝育不详"
                : "";
    }

    /**
     * Uses the same 1, 2 and 3 mapping as getSterilization, applied to immunity. A value of 0 or
     * out of range gives an empty string.
     */
    public String getImmunity() {
        return immunity == 1 ? "未免疫"
                : immunity == 2 ? "已免疫"
                : immunity == 3 ? "免疫不详"
                : "";
    }

    /**
     * Uses the same three-way mapping for deworming, so a code of 4 returns an empty string.
     */
    public String getInDisinfestation() {
        return inDisinfestation == 1 ? "未驱虫"
                : inDisinfestation == 2 ? "已驱虫"
                : inDisinfestation == 3 ? "驱虫不详"
                : "";
    }
}
