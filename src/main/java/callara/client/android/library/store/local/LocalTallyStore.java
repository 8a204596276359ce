package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.TallyCategoryListBean;
import callara.client.android.library.bean.TallyListBean;
import callara.client.android.library.bean.TallyReportListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

/**
 * Per-account cache of the tally book: the summary report of each date, the list of entries and
 * the categories. Reads return null when nothing is cached or reading fails; failed writes are
 * ignored.
 */
public class LocalTallyStore {

    private Account mAccount;

    public LocalTallyStore(Account account) {
        mAccount = account;
    }

    public CacheResult<TallyReportListBean> getSummaryReport(long date) {
        CacheResult<TallyReportListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallySummaryReport");
            jb.put("date", date);
            BeanCache<TallyReportListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), TallyReportListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveSummaryReport(TallyReportListBean result, long date) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallySummaryReport");
            jb.put("date", date);
            BeanCache<TallyReportListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    public CacheResult<TallyListBean> getTallybookList() {
        CacheResult<TallyListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallybookList");
            BeanCache<TallyListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), TallyListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveTallybookList(TallyListBean result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallybookList");
            BeanCache<TallyListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    public CacheResult<TallyCategoryListBean> getTallyCategoryList() {
        CacheResult<TallyCategoryListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallyCategoryList");
            BeanCache<TallyCategoryListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), TallyCategoryListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveTallyCategoryList(TallyCategoryListBean result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "TallyCategoryList");
            BeanCache<TallyCategoryListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }
}
