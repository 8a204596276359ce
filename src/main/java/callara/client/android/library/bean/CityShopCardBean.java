/*
 * A card whose data list holds BusinessBean entries, keyed by the id inherited from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class CityShopCardBean extends BaseCardBean {
    public List<BusinessBean> data;
}
