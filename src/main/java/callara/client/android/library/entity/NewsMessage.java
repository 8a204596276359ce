package callara.client.android.library.entity;

import callara.client.android.library.bean.NewsInfoBean;

import java.util.List;

/**
 * Body of a news chat message (type 6).
 */
public class NewsMessage {
    public String image;
    public List<NewsInfoBean> newsList;
}
