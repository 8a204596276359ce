/*
 * A card whose data list holds ShareBean posts, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class SharedCardBean extends BaseCardBean {
    public List<ShareBean> data;
}
