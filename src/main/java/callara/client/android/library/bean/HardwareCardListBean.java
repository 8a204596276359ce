/*
 * Wraps a list of HardwareCardBean cards; each card carries its own id and its own hardware list.
 */
package callara.client.android.library.bean;

import java.util.List;

public class HardwareCardListBean {
    public List<HardwareCardBean> data;
}
