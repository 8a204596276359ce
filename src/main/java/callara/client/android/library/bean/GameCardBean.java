/*
 * A card whose data list holds GameBean entries, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class GameCardBean extends BaseCardBean {
    public List<GameBean> data;
}
