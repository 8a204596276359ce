/*
 * Static helpers that keep the in-memory read list NewsMainActivity.NEWS_READ_LIST and mark news
 * beans against it. The private constructor stops instances.
 */
package callara.client.android.petstar.ui.news;

import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsReadStatusBean;

import java.util.List;

public class NewsReadStatusManager {

    private NewsReadStatusManager() {
    }

    /**
     * 添加已读新闻
     */
    public static void addReadNewsNoCheck(long newsId) {
        // Inserts at index 0 so the newest entry comes first, stamped with the current time. No
        // duplicate check is made here.
        NewsReadStatusBean readBean = new NewsReadStatusBean();
        readBean.newsId = newsId;
        readBean.timeStamp = System.currentTimeMillis();
        NewsMainActivity.NEWS_READ_LIST.add(0, readBean);
    }

    /**
     * 添加已读新闻
     */
    public static void addReadNews(long newsId) {
        NewsReadStatusBean readBean = new NewsReadStatusBean(newsId);
        if (!NewsMainActivity.NEWS_READ_LIST.contains(readBean)) {
            addReadNewsNoCheck(newsId);
        }
    }

    /**
     * 更新新闻的已读状态
     */
    public static List<NewsBean> updateReadStatus(List<NewsBean> newsBeans) {
        // Only unread beans are looked up, so a true flag is never reset. Matching uses
        // List.contains, and the list is changed in place and returned.
        for (NewsBean newsBean : newsBeans) {
            if (!newsBean.isRead) {
                NewsReadStatusBean readBean = new NewsReadStatusBean();
                readBean.newsId = newsBean.newsId;
                newsBean.isRead = NewsMainActivity.NEWS_READ_LIST.contains(readBean);
            }
        }
        return newsBeans;
    }

}
