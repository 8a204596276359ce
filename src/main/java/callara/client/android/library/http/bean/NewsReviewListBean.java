package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewsReviewBean;

import java.util.List;

public class NewsReviewListBean extends BasePageBean {
    public List<NewsReviewBean> reviews;
}
