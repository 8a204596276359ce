/*
 * A card whose data list holds StoreBean entries, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class StoreCardBean extends BaseCardBean {
    public List<StoreBean> data;
}
