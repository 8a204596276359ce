/*
 * Holds a pet profile in which every instance field is marked @Expose, and in which gender and
 * sterilization are kept as int codes. The boolean helpers each test a single code value.
 * toJsonString serializes this object through GsonUtils.
 */
package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import yourpet.client.android.corelibrary.GsonUtils;

public class PetBean implements Serializable {

    private static final long serialVersionUID = -16674195341872725L;

    @Expose
    public long id;
    @Expose
    public String name;
    @Expose
    public String icon;
    /**
     * 1.male,2.female;0.无效 目前此字段为0，或null
     * 值的含义还在确认中，可以安全地使用 == 1 的判断方式
     */
    @Expose
    public int gender;
    /**
     * 是否绝育,2.已绝育,0.未设置
     */
    @Expose
    public int sterilization;
    @Expose
    public PetBreedBean breed;
    /**
     * 生日
     */
    @Expose
    public long birthday;
    /**
     * 体重(g)
     */
    @Expose
    public int weight;
    /**
     * 接宠日
     */
    @Expose
    public long goHomeTime;
    @Expose
    public long createTime;
    @Expose
    public long uid;
    @Expose
    public String userName;

    /**
     * 终端（硬件）
     */
    @Expose
    public DeviceInfoBean deviceInfo;

    /**
     * Only gender 1 counts as male; 0, 2 or any other value returns false.
     */
    public boolean isBoy() {
        return gender == 1;
    }

    /**
     * Only 2 means sterilized and only 0 means unset. Any other value, such as 1, makes both
     * isSterilization and isNoSterilization return false.
     */
    public boolean isSterilization() {
        return sterilization == 2;
    }

    public boolean isNoSterilization() {
        return sterilization == 0;
    }

    /**
     * Serializes the whole object, including the nested breed and deviceInfo beans, into one JSON
     * string.
     */
    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }
}
