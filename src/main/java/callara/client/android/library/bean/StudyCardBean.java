/*
 * A card whose data list holds NewsInfoBean articles, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class StudyCardBean extends BaseCardBean {
    public List<NewsInfoBean> data;
}
