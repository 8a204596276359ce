/*
 * A card whose data list holds PetNoticeBean reminders, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class PetNoticeCardBean extends BaseCardBean {
    public List<PetNoticeBean> data;
}
