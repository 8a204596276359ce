package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpReviewBean;

import java.util.List;

public class GetExpertHelpReviewListBean extends BasePageBean {
    public List<ExpertHelpReviewBean> expertReviews;
    public List<ExpertHelpReviewBean> hotReviews;
    public List<ExpertHelpReviewBean> reviewList;
}
