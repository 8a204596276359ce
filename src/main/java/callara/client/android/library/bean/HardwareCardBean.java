/*
 * A card whose data list holds HardwareBean entries, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class HardwareCardBean extends BaseCardBean {
    public List<HardwareBean> data;

}
