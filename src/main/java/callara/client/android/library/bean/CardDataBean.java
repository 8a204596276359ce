/*
 * Groups one pet with its device info and its notice list, forming one entry of CardInfo.data.
 */
package callara.client.android.library.bean;

import java.util.List;

public class CardDataBean {
    public PetBean pet;
    public DeviceInfoBean deviceInfo;
    public List<PetNoticeBean> notices;
}
