package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.http.bean.AllPartyListBean;
import callara.client.android.library.http.bean.FeedPartyListBean;
import callara.client.android.library.store.local.cache.CacheResult;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Singleton for the activities (parties): all of them, the subscribed ones, one party's details,
 * subscribing and the new-activity mark. A (un)subscription is announced on the common bus.
 */
public class PartyController extends BaseControllers {
    public static PartyController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final PartyController INSTANCE = new PartyController();
    }

    private PartyController() {
    }

    public Controller getAllPartyList(final Account account, boolean needCache, final long time, final int pageSize,
                                      Listener<AllPartyListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<AllPartyListBean>() {
            @Override
            protected CacheResult<AllPartyListBean> readCache() {
                return account.getLocalPartyStore().getAllPartyList(time, pageSize);
            }

            @Override
            protected AllPartyListBean run() throws Exception {
                return account.getRemotePartyStore().getAllPartyList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(AllPartyListBean result) {
                account.getLocalPartyStore().saveAllPartyList(result, time, pageSize);
            }
        });
    }

    public Controller getFeedPartyList(final Account account, boolean needCache, final long time, final int pageSize,
                                       Listener<FeedPartyListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<FeedPartyListBean>() {
            @Override
            protected CacheResult<FeedPartyListBean> readCache() {
                return account.getLocalPartyStore().getFeedPartyList(time, pageSize);
            }

            @Override
            protected FeedPartyListBean run() throws Exception {
                return account.getRemotePartyStore().getFeedPartyList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(FeedPartyListBean result) {
                account.getLocalPartyStore().saveFeedPartyList(result, time, pageSize);
            }
        });
    }

    /** The cached details come first, then the server's. */
    public Controller getPartyDetail(final Account account, final long partyId, Listener<PartyBean> listener) {
        final Controller controller = new Controller(account, listener, partyId);
        return runCacheTask(controller, true, new CacheTask<PartyBean>() {
            @Override
            protected CacheResult<PartyBean> readCache() {
                return account.getLocalPartyStore().getPartyDetail(partyId);
            }

            @Override
            protected PartyBean run() throws Exception {
                return account.getRemotePartyStore().getPartyDetail(controller.getTag(), partyId);
            }

            @Override
            protected void saveCache(PartyBean result) {
                account.getLocalPartyStore().savePartyDetail(result, partyId);
            }
        });
    }

    public Controller subscribe(final Account account, final PartyBean partyBean, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, partyBean);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemotePartyStore().subscribe(partyBean.id);
                EventBusUtil.getInstance().getCommonEventBus().post(new SubscribeEvent(partyBean));
                return true;
            }
        });
    }

    public Controller cancelSubscribe(final Account account, final PartyBean partyBean, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, partyBean);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemotePartyStore().cancelSubscribe(partyBean.id);
                EventBusUtil.getInstance().getCommonEventBus().post(new UnSubscribeEvent(partyBean));
                return true;
            }
        });
    }

    /** The time of the newest activity in the user's subscriptions that is new to them, 0 if none. */
    public Controller myActivityDynamic(final Account account, Listener<Long> listener) {
        Controller controller = new Controller(account, listener);
        return runHttpTask(controller, new Task<Long>() {
            @Override
            protected Long run() throws Exception {
                return account.getRemotePartyStore().myActivityDynamic();
            }
        });
    }
}
