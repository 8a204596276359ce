/*
 * Paged reply whose ExpertHelpReviewReplyBean items sit in replyList, alongside the fields
 * inherited from BasePageBean.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpReviewReplyBean;

import java.util.List;

public class GetExpertHelpReviewReptyListBean extends BasePageBean {
    public List<ExpertHelpReviewReplyBean> replyList;
}
