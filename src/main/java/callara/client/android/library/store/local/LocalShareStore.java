/*
 * Caches share-related server responses on the device, one entry per request shape, for the
 * account given at construction. Each getter and its matching saver build a JSON object holding a
 * fixed "key" name plus the paging or id arguments, turn it into a string, and pass that string to
 * a new BeanCache bound to the account, which reads with the bean class or writes the bean. A
 * getter and a saver called with equal arguments therefore address the same entry. Every method
 * swallows exceptions: getters then return null, and the savers and the clear method do nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.library.http.bean.GetFriendsLikePetsBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewComerPetsBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPartyShareListBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetRecommendPetList;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetStarPetBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalShareStore {

    /**
     * The only state kept between calls. Each cache operation builds a new BeanCache from it, so
     * how entries are split between accounts depends on BeanCache's use of the account.
     */
    private Account mAccount;

    public LocalShareStore(Account account) {
        mAccount = account;
    }

    /**
     * Reads the cached choice-shares page for this time and page size. The result stays null if
     * building the key or reading throws. For getTime 0 and pageSize 20, the key string holds
     * "key":"ChoiceShares", "pageSize":20 and "time":0.
     */
    public CacheResult<ChoiceSharesBean> getChoiceShares(long getTime, int pageSize) {
        CacheResult<ChoiceSharesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            // The fixed name keeps this list apart from others that use the same pageSize and time
            // fields, such as AttentionShares and NewShares.
            requestJson.put("key", "ChoiceShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<ChoiceSharesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), ChoiceSharesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Must put the same fields in the same order as getChoiceShares, because the cache key is the
     * whole string form of the JSON object. Changing only one side would leave saved pages
     * unreachable by the getter.
     */
    public void saveChoiceShares(ChoiceSharesBean bean, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ChoiceShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<ChoiceSharesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Same key shape as getChoiceShares, under the name "AttentionShares". Returns null on any
     * exception.
     */
    public CacheResult<AttentionSharesBean> getAttentionShares(long getTime, int pageSize) {
        CacheResult<AttentionSharesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "AttentionShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<AttentionSharesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), AttentionSharesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes under the key that getAttentionShares reads, so any change to the field set must be
     * made in both methods.
     */
    public void saveAttentionShares(AttentionSharesBean bean, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "AttentionShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<AttentionSharesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the new-shares page keyed by the name "NewShares", the page size and the time. Returns
     * null on any exception.
     */
    public CacheResult<GetNewSharesBean> getNewShares(long getTime, int pageSize) {
        CacheResult<GetNewSharesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "NewShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetNewSharesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetNewSharesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getNewShares: the bean is stored under the same key string that the getter builds
     * from equal arguments.
     */
    public void saveNewShares(GetNewSharesBean bean, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "NewShares");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetNewSharesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Party shares are keyed by six fields: the name, activity id, page size, time, lastShareID
     * and activity type. A different lastShareID or type gives a separate entry.
     */
    public CacheResult<GetPartyShareListBean> getPartyShares(long activityId,int activityType, long getTime, long lastShareID, int pageSize) {
        CacheResult<GetPartyShareListBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "PartyShares");
            requestJson.put("activityId", activityId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);
            // lastShareID goes into the field called "pageNum", so party-share pages are told
            // apart by that id rather than by a page counter.
            requestJson.put("pageNum", lastShareID);
            requestJson.put("type", activityType);

            BeanCache<GetPartyShareListBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetPartyShareListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes activityType after lastShareID, unlike getPartyShares, which takes it second. Both
     * still put the fields in the same order, so equal values give the same key. Callers must pass
     * arguments in each method's own order.
     */
    public void savePartyShares(GetPartyShareListBean bean, long activityId, long getTime, long lastShareID, int activityType, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "PartyShares");
            requestJson.put("activityId", activityId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);
            requestJson.put("pageNum", lastShareID);
            requestJson.put("type", activityType);

            BeanCache<GetPartyShareListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * User shares are keyed by uid as well as page size and time, so each uid's pages are cached
     * separately.
     */
    public CacheResult<GetUserSharesBean> getUserShares(long uid, long getTime, int pageSize) {
        CacheResult<GetUserSharesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "UserShares");
            requestJson.put("uid", uid);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetUserSharesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetUserSharesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getUserShares. A save and a read with different uids address different entries.
     */
    public void saveUserShares(GetUserSharesBean bean, long uid, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "UserShares");
            requestJson.put("uid", uid);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetUserSharesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Pet shares are keyed by petId, page size and time. Returns null on any exception.
     */
    public CacheResult<GetPetSharesBean> getPetShares(long petId, long getTime, int pageSize) {
        CacheResult<GetPetSharesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "PetShares");
            requestJson.put("petId", petId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetPetSharesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetPetSharesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getPetShares, with the same field order: petId, pageSize, time.
     */
    public void savePetShares(GetPetSharesBean bean, long petId, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "PetShares");
            requestJson.put("petId", petId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetPetSharesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * A single share is keyed only by its id, so there is one entry per share whatever the paging.
     */
    public CacheResult<ShareBean> getShareDetail(long shareId) {
        CacheResult<ShareBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareDetail");
            requestJson.put("shareId", shareId);

            BeanCache<ShareBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), ShareBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Stores the detail under the same shareId-only key that getShareDetail and clearShareDetail
     * build.
     */
    public void saveShareDetail(ShareBean detail, long shareId) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareDetail");
            requestJson.put("shareId", shareId);

            BeanCache<ShareBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), detail);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same key as getShareDetail and passes it to deleteCache. Entries for other share
     * ids use different key strings.
     */
    public void clearShareDetail(long shareId) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareDetail");
            requestJson.put("shareId", shareId);

            BeanCache<ShareBean> cache = new BeanCache<>(mAccount);
            cache.deleteCache(requestJson.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Reviews are paged by pageNum instead of time: the key holds the name, shareId, page size and
     * page number. For example, shareId 7 with page 2 and size 10 is a different entry from page
     * 1.
     */
    public CacheResult<GetShareReviewsBean> getShareReviews(long shareId, int pageNum, int pageSize) {
        CacheResult<GetShareReviewsBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareReviews");
            requestJson.put("shareId", shareId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("pageNum", pageNum);

            BeanCache<GetShareReviewsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetShareReviewsBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getShareReviews. The fields must keep the same order: shareId, pageSize, pageNum.
     */
    public void saveShareReviews(GetShareReviewsBean bean, long shareId, int pageNum, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareReviews");
            requestJson.put("shareId", shareId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("pageNum", pageNum);

            BeanCache<GetShareReviewsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Likes on one share, keyed by shareId, page size and time under the name "ShareLikes".
     */
    public CacheResult<GetShareLikesBean> getShareLikes(long shareId, long getTime, int pageSize) {
        CacheResult<GetShareLikesBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareLikes");
            requestJson.put("shareId", shareId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetShareLikesBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetShareLikesBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getShareLikes, with the same field order: shareId, pageSize, time.
     */
    public void saveShareLikes(GetShareLikesBean bean, long shareId, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "ShareLikes");
            requestJson.put("shareId", shareId);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetShareLikesBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Keyed by uid, page size and time under the name "LikeUsers". Returns null on any exception.
     */
    public CacheResult<GetLikeUsersBean> getLikeUsers(long uid, long getTime, int pageSize) {
        CacheResult<GetLikeUsersBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "LikeUsers");
            requestJson.put("uid", uid);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetLikeUsersBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetLikeUsersBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getLikeUsers. Equal uid, time and page size reach the same entry.
     */
    public void saveLikeUsers(GetLikeUsersBean bean, long uid, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "LikeUsers");
            requestJson.put("uid", uid);
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetLikeUsersBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the same bean type as getLikeUsers, but under the name "UserLikesMessage" and with
     * no uid, so the two never share an entry.
     */
    public CacheResult<GetLikeUsersBean> getUserLikesMessage(long getTime, int pageSize) {
        CacheResult<GetLikeUsersBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "UserLikesMessage");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetLikeUsersBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetLikeUsersBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getUserLikesMessage, with the same name and field order.
     */
    public void saveUserLikesMessage(GetLikeUsersBean bean, long getTime, int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "UserLikesMessage");
            requestJson.put("pageSize", pageSize);
            requestJson.put("time", getTime);

            BeanCache<GetLikeUsersBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }


    /**
     * The day rank list is keyed only by its name and the time, with no page size, so there is one
     * entry per time value.
     */
    public CacheResult<DayRankListBean> getDayRankList(long time) {
        CacheResult<DayRankListBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "DayRankList");
            requestJson.put("time", time);

            BeanCache<DayRankListBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), DayRankListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getDayRankList. Two saves with the same time use the same key string.
     */
    public void saveDayRankList(DayRankListBean bean, long time) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "DayRankList");
            requestJson.put("time", time);

            BeanCache<DayRankListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }


    /**
     * The key name here starts in lower case ("historyRankList"), and the saver must use the
     * identical spelling. The fields go time first, then pageSize; this order only has to match
     * saveHistoryRankList.
     */
    public CacheResult<HistoryRankListBean> getHistoryRankList(long time,int pageSize) {
        CacheResult<HistoryRankListBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "historyRankList");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<HistoryRankListBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), HistoryRankListBean.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirror of getHistoryRankList, with the same spelling and field order.
     */
    public void saveHistoryRankList(HistoryRankListBean bean, long time,int pageSize) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "historyRankList");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<HistoryRankListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the name, so every call reads the one entry that saveRecommendPetList
     * writes for this account.
     */
    public CacheResult<GetRecommendPetList> getRecommendPetList() {
        CacheResult<GetRecommendPetList> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "RecommendPetList");

            BeanCache<GetRecommendPetList> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetRecommendPetList.class);
        } catch (Exception e) {
        }

        return result;
    }
    /**
     * Writes that single entry; no argument varies the key.
     */
    public void saveRecommendPetList(GetRecommendPetList bean) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "RecommendPetList");

            BeanCache<GetRecommendPetList> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }


    /**
     * Takes time as an int, unlike the long used by the other list methods. The key holds the name
     * "StarPetBeanList", the time and the page size.
     */
    public CacheResult<GetStarPetBean> getStarPetBean(int time, int pageSize) {
        CacheResult<GetStarPetBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "StarPetBeanList");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetStarPetBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetStarPetBean.class);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Takes the bean last, unlike most savers here. The key is built the same way as in
     * getStarPetBean.
     */
    public void saveStarPetBean(int time, int pageSize, GetStarPetBean bean) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "StarPetBeanList");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetStarPetBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * New-comer pets are keyed by name, time and page size. Returns null on any exception.
     */
    public CacheResult<GetNewComerPetsBean> getNewComerPetsBean(long time, int pageSize) {
        CacheResult<GetNewComerPetsBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "NewComerPetsBean");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetNewComerPetsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetNewComerPetsBean.class);
        } catch (Exception e) {
        }

        return result;
    }
    /**
     * Mirror of getNewComerPetsBean, with the bean passed last.
     */
    public void saveNewComerPetsBean(long time, int pageSize, GetNewComerPetsBean bean) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "NewComerPetsBean");
            requestJson.put("time", time);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetNewComerPetsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }
    /**
     * Keyed by page number and page size under the name "GetFriendsLikePetsBean".
     */
    public CacheResult<GetFriendsLikePetsBean> getFriendsLikePetsBean(int pageNum, int pageSize) {
        CacheResult<GetFriendsLikePetsBean> result = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "GetFriendsLikePetsBean");
            requestJson.put("pageNum", pageNum);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetFriendsLikePetsBean> cache = new BeanCache<>(mAccount);
            result = cache.getCache(requestJson.toString(), GetFriendsLikePetsBean.class);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * pageNum is a long here but an int in the getter. JSONObject writes both as the same digits,
     * so equal values still give the same key.
     */
    public void saveFriendsLikePetsBean(long pageNum, int pageSize, GetFriendsLikePetsBean bean) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("key", "GetFriendsLikePetsBean");
            requestJson.put("pageNum", pageNum);
            requestJson.put("pageSize", pageSize);

            BeanCache<GetFriendsLikePetsBean> cache = new BeanCache<>(mAccount);
            cache.putCache(requestJson.toString(), bean);
        } catch (Exception e) {
        }
    }
}
