package callara.client.android.library.http.bean;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;

public class GetHelpReviewInfoBean {
    public ExpertHelpBean help;
    public ExpertHelpReviewBean review;
}
