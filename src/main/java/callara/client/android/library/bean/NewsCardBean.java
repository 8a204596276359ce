/*
 * A card whose data list holds NewsMessageBean entries, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class NewsCardBean extends BaseCardBean {
    public List<NewsMessageBean> data;
}
