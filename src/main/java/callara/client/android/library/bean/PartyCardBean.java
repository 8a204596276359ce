/*
 * A card whose data list holds PartyBean events, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class PartyCardBean extends BaseCardBean {
    public List<PartyBean> data;
}
