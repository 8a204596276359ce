/*
 * Caches news data for one account: review pages, category lists, category and recommendation
 * feeds, article details, read and search history, plus page HTML, script and style text. Most
 * methods build a JSON object whose "key" field names the kind of data, add the request's id or
 * paging fields, and pass its string form as the lookup key to a new BeanCache built with the
 * stored account. Each getter has a matching saver that must build the same key to find what was
 * saved. The category list goes to a preferences file instead. Exceptions are swallowed, so a
 * getter returns null and a saver does nothing when anything throws.
 */
package callara.client.android.library.store.local;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsVideoInfoBean;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.library.http.bean.NewsReadListBean;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import java.util.List;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class LocalNewsStore {

    /**
     * The account passed to every BeanCache this class creates; set once in the constructor and
     * never reassigned.
     */
    private Account mAccount;

    public LocalNewsStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Newest reviews are paged by a time cursor, so news 7 at time 1000 with 20 per page and news
     * 7 at time 900 are separate entries. Returns null if building the key or reading the cache
     * throws; what a plain miss yields depends on BeanCache.
     */
    public CacheResult<NewsReviewListBean> getNewestReviewList(long id, long createtime, int pageSize) {
        CacheResult<NewsReviewListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // These fields must stay the same as in saveNewestReviewList, names and order alike,
            // or the two methods build different key strings and saved pages are never read back.
            jsonObject.put("key", "getNewestReviewList");
            jsonObject.put("newsId", id);
            jsonObject.put("time", createtime);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsReviewListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsReviewListBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveNewestReviewList(NewsReviewListBean bean, long id, long createtime, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewestReviewList");
            jsonObject.put("newsId", id);
            jsonObject.put("time", createtime);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsReviewListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Hot reviews page by number rather than by time, and use their own key value, so a hot page
     * and a newest page for the same news never share an entry.
     */
    public CacheResult<NewsReviewListBean> getHotReviewList(long id, int pageNum, int pageSize) {
        CacheResult<NewsReviewListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getHotReviewList");
            jsonObject.put("newsId", id);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsReviewListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsReviewListBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveHotReviewList(NewsReviewListBean bean, long id, int pageNum, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getHotReviewList");
            jsonObject.put("newsId", id);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsReviewListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Reads from a preferences file named "common" plus the logged-in account's uuid, not from
     * mAccount, so the category list follows whoever is logged in. A missing or empty string
     * returns null without parsing. If getLoginAccount returns null, the getUuid call throws, is
     * caught, and null is returned.
     */
    public NewsCatesListBean getNewsCates() {
        NewsCatesListBean bean = null;
        try {
            Account account = AccountManager.getInstance().getLoginAccount();
            LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "common" + account.getUuid());
            String jsonStr = helper.getString("newsCates");
            bean = TextUtils.isEmpty(jsonStr) ? null : GsonUtils.getInstance().parseIfNull(NewsCatesListBean.class, jsonStr);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * A null bean is skipped. Otherwise it is serialized with GsonUtils and overwrites the single
     * "newsCates" value in the logged-in account's preferences file.
     */
    public void saveNewsCates(NewsCatesListBean bean) {
        if (bean != null) {
            try {
                Account account = AccountManager.getInstance().getLoginAccount();
                LocalPreferencesHelper helper = new LocalPreferencesHelper(BaseApplication.app, "common" + account.getUuid());
                helper.saveOrUpdate("newsCates", GsonUtils.getInstance().parse(bean));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Read history sits under one fixed key, so there is one entry per BeanCache account. Unlike
     * most methods here, a failure prints its stack trace, though null is still returned.
     */
    public CacheResult<NewsReadListBean> getReadNewsList() {
        CacheResult<NewsReadListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "readNewsIdList");
            BeanCache<NewsReadListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsReadListBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cache;
    }

    public void saveReadNewsList(NewsReadListBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "readNewsIdList");
            BeanCache<NewsReadListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A category feed page is selected by categoryId, time cursor and page size together.
     */
    public CacheResult<NewsCateNewsBean> getNewsCateNews(int cateId, long updateTime, int pageSize) {
        CacheResult<NewsCateNewsBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // This key value is also used by getRecommendNews. The entries stay apart only because
            // the other field names differ (categoryId and time here, newsId and pageNum there).
            jsonObject.put("key", "NewsCateNewsBean");
            jsonObject.put("categoryId", cateId);
            jsonObject.put("time", updateTime);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsCateNewsBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsCateNewsBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveNewsCateNews(NewsCateNewsBean bean, int cateId, long updateTime, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsCateNewsBean");
            jsonObject.put("categoryId", cateId);
            jsonObject.put("time", updateTime);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsCateNewsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Image-and-text details are keyed by newsId under their own key value. Video and picture info
     * use other key values, so one newsId can hold three separate cached beans.
     */
    public CacheResult<NewsDetailInfoBean> getNewsImageTextInfo(long id) {
        CacheResult<NewsDetailInfoBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsInfo_2_0");
            jsonObject.put("newsId", id);
            BeanCache<NewsDetailInfoBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsDetailInfoBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveNewsImageTextInfo(NewsDetailInfoBean bean, long id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsInfo_2_0");
            jsonObject.put("newsId", id);
            BeanCache<NewsDetailInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    public CacheResult<NewsVideoInfoBean> getNewsVideoInfo(long id) {
        CacheResult<NewsVideoInfoBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsVideoInfo");
            jsonObject.put("newsId", id);
            BeanCache<NewsVideoInfoBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsVideoInfoBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveNewsVideoInfo(NewsVideoInfoBean bean, long id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsVideoInfo");
            jsonObject.put("newsId", id);
            BeanCache<NewsVideoInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    public CacheResult<NewsInfoBean> getNewsPicsInfo(long id) {
        CacheResult<NewsInfoBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsPicsInfo");
            jsonObject.put("newsId", id);
            BeanCache<NewsInfoBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsInfoBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    public void saveNewsPicsInfo(NewsInfoBean bean, long id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getNewsPicsInfo");
            jsonObject.put("newsId", id);
            BeanCache<NewsInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Stores raw text under a plain string key rather than a JSON key: id 42 gives "newsHtml42".
     * Each save for the same id replaces the last.
     */
    public void saveNewsHtml(String html, long id) {
        try {
            BeanCache<String> beanCache = new BeanCache<>(mAccount);
            beanCache.putStringCache("newsHtml"+id, html);
        } catch (Exception e) {
        }
    }

    /**
     * One fixed key is shared by all news, so each save replaces the previously stored script.
     */
    public void saveNewsJavaScript(String javaScript) {
        try {
            BeanCache<String> beanCache = new BeanCache<>(mAccount);
            beanCache.putStringCache("news.js", javaScript);
        } catch (Exception e) {
        }
    }

    /**
     * Like the script, the stylesheet has one fixed key and each save overwrites it.
     */
    public void saveNewsCssFile(String cssFile) {
        try {
            BeanCache<String> beanCache = new BeanCache<>(mAccount);
            beanCache.putStringCache("news.css", cssFile);
        } catch (Exception e) {
        }
    }

    /**
     * Search history has a single fixed key and is shared by getNewsSearchHistory,
     * saveNewsSearchHistory and deleteNewsSearchHistory.
     */
    public CacheResult<ExpertHelpKeywordsBean> getNewsSearchHistory() {
        CacheResult<ExpertHelpKeywordsBean> result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsSearchHistory");
            BeanCache<ExpertHelpKeywordsBean> beanCache = new BeanCache<>(mAccount);
            result = beanCache.getCache(jsonObject.toString(), ExpertHelpKeywordsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Trims the caller's own keyword list in place before saving, so the bean passed in is changed
     * too. A null bean or keyword list throws inside the try, and nothing is saved.
     */
    public void saveNewsSearchHistory(ExpertHelpKeywordsBean bean) {
        try {
            List<String> keywordList = bean.keywords;
            // drop the oldest keyword once the history grows past four entries
            if (keywordList.size() > 4) {
                // At most one entry is removed per call: a list of five becomes four, but a list
                // of seven becomes six.
                keywordList.remove(0);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsSearchHistory");
            BeanCache<ExpertHelpKeywordsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same key as the search history getter and saver, so after this call
     * getNewsSearchHistory no longer finds the saved list.
     */
    public void deleteNewsSearchHistory() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsSearchHistory");
            BeanCache<ExpertHelpKeywordsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.deleteCache(jsonObject.toString());
        } catch (Exception e) {
        }
    }
    /**
     * Recommendations for a news item are paged by number and keyed by newsId, pageNum and
     * pageSize. The key value is shared with the category feed.
     */
    public CacheResult<NewsCateNewsBean> getRecommendNews(long id, int pageNum, int pageSize) {
        CacheResult<NewsCateNewsBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsCateNewsBean");
            jsonObject.put("newsId", id);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsCateNewsBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NewsCateNewsBean.class);
        } catch(Exception e) {
        }
        return cache;
    }

    /**
     * The fields must match getRecommendNews exactly, or the saved page will not be found.
     */
    public void saveRecommendNews(NewsCateNewsBean bean, long id, int pageNum, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NewsCateNewsBean");
            jsonObject.put("newsId", id);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            BeanCache<NewsCateNewsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

}
