/*
 * A card whose data list holds ExpertHelpBean posts, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class HelpCardBean extends BaseCardBean {
    public List<ExpertHelpBean> data;
}
