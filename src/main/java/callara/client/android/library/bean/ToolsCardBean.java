/*
 * A card whose data list holds KnowledgeBean entries, keyed by the id from BaseCardBean.
 */
package callara.client.android.library.bean;

import java.util.List;

public class ToolsCardBean extends BaseCardBean {
    public List<KnowledgeBean> data;
}
