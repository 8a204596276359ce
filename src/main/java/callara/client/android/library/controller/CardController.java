package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.events.CardChangeEvent;
import callara.client.android.library.http.bean.CardListBean;
import callara.client.android.library.http.bean.GetCardInfo;
import callara.client.android.library.http.bean.GetCardList;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.ControllerCacheParams;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.store.local.cache.CacheResult;

import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Singleton for the home page cards: the user's card list, the card types, one card's details,
 * adding, removing and ordering cards, and the help card's refresh.
 */
public class CardController extends BaseControllers {
    public static CardController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final CardController INSTANCE = new CardController();
    }

    private CardController() {
    }

    public Controller getUserCardList(final Account account, ControllerCacheParams cacheParams, final long lat, final long lng,
                                      Listener<CardListBean> listener) {
        final Controller controller = new Controller(account, listener, cacheParams, lat, lng);
        return runCacheTask(controller, cacheParams.isCallCache(), new CacheTask<CardListBean>() {
            @Override
            protected CacheResult<CardListBean> readCache() {
                return account.getLocalCardStore().getCardList();
            }

            @Override
            protected CardListBean run() throws Exception {
                return account.getRemoteCardStore().getCardList(controller.getTag(), lat, lng);
            }

            @Override
            protected void saveCache(CardListBean result) {
                account.getLocalCardStore().saveCardList(result);
            }
        });
    }

    public Controller getCardTypeList(final Account account, ControllerCacheParams cacheParams, Listener<GetCardList> listener) {
        final Controller controller = new Controller(account, listener, cacheParams);
        return runCacheTask(controller, cacheParams.isCallCache(), new CacheTask<GetCardList>() {
            @Override
            protected CacheResult<GetCardList> readCache() {
                return account.getLocalCardStore().getCardTypeList();
            }

            @Override
            protected GetCardList run() throws Exception {
                return account.getRemoteCardStore().getCardTypeList(controller.getTag());
            }

            @Override
            protected void saveCache(GetCardList result) {
                account.getLocalCardStore().saveCardTypeList(result);
            }
        });
    }

    public Controller getCardTypeUsedList(final Account account, ControllerCacheParams cacheParams, Listener<GetCardList> listener) {
        final Controller controller = new Controller(account, listener, cacheParams);
        return runCacheTask(controller, cacheParams.isCallCache(), new CacheTask<GetCardList>() {
            @Override
            protected CacheResult<GetCardList> readCache() {
                return account.getLocalCardStore().getCardTypeUsedList();
            }

            @Override
            protected GetCardList run() throws Exception {
                return account.getRemoteCardStore().getCardTypeUsedList(controller.getTag());
            }

            @Override
            protected void saveCache(GetCardList result) {
                account.getLocalCardStore().saveCardTypeUsedList(result);
            }
        });
    }

    /** The cached details come first, then the server's. */
    public Controller getCardInfo(final Account account, final int cardsId, Listener<GetCardInfo> listener) {
        final Controller controller = new Controller(account, listener, cardsId);
        return runCacheTask(controller, true, new CacheTask<GetCardInfo>() {
            @Override
            protected CacheResult<GetCardInfo> readCache() {
                return account.getLocalCardStore().getCardInfo(cardsId);
            }

            @Override
            protected GetCardInfo run() throws Exception {
                return account.getRemoteCardStore().getCardInfo(controller.getTag(), cardsId);
            }

            @Override
            protected void saveCache(GetCardInfo result) {
                account.getLocalCardStore().saveCardInfo(result, cardsId);
            }
        });
    }

    public Controller addCardRequest(final Account account, final int cardsId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, cardsId);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteCardStore().addCardRequest(controller.getTag(), cardsId);
            }
        });
    }

    public Controller delCardRequest(final Account account, final int cardsId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, cardsId);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteCardStore().delCardRequest(controller.getTag(), cardsId);
            }
        });
    }

    /** cardsIds in the order the cards are shown; once the server has the order, the home page reloads its cards. */
    public Controller seqCards(final Account account, final List<Integer> cardsIds, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, cardsIds);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                boolean result = account.getRemoteCardStore().seqCards(controller.getTag(), cardsIds);
                EventBusUtil.getInstance().getCommonEventBus().post(new CardChangeEvent());
                return result;
            }
        });
    }

    /** The next page of helps for the help card, from the server time of the last page. */
    public Controller refreshHelps(final long time, final int pageNum, final int pageSize, final Account account,
                                   Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageNum, pageSize);
        return runHttpTask(controller, new Task<GetExpertHelpListBean>() {
            @Override
            protected GetExpertHelpListBean run() throws Exception {
                return account.getRemoteCardStore().replaceHelp(controller.getTag(), time, pageNum, pageSize);
            }
        });
    }
}
