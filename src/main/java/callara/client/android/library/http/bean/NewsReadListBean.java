package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewsReadStatusBean;

import java.util.List;

public class NewsReadListBean {
    public List<NewsReadStatusBean> newsReadList;
}
