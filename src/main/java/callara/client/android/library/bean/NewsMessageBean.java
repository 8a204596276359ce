package callara.client.android.library.bean;

import java.util.List;

public class NewsMessageBean {
    public String image;
    public List<NewsInfoBean> newsList;
}
