package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CityBusinessInfoBean;
import callara.client.android.library.http.bean.CityCategoryListBean;
import callara.client.android.library.store.local.cache.CacheResult;

/**
 * Singleton for the city services: shop categories of a city, shop lists, the map, search and a
 * shop's details. Coordinates are in millionths of a degree.
 */
public class CityServiceController extends BaseControllers {
    public static CityServiceController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final CityServiceController INSTANCE = new CityServiceController();
    }

    private CityServiceController() {
    }

    /** Also remembers the chosen city as the last choice of the city services. */
    public Controller getCategoryList(final Account account, final int cityId, final String cityName, final String provinceName,
                                      final long lat, final long lng, boolean needCache, Listener<CityCategoryListBean> listener) {
        final Controller controller = new Controller(account, listener, cityId, lat, lng, needCache);
        return runCacheTask(controller, needCache, new CacheTask<CityCategoryListBean>() {
            @Override
            protected CacheResult<CityCategoryListBean> readCache() {
                return account.getLocalCityServiceStore().getCategoryList(cityId);
            }

            @Override
            protected CityCategoryListBean run() throws Exception {
                account.getLocalCityServiceStore().saveLastChoiceAddress(cityId, cityName, provinceName, lat, lng);
                return account.getmRemoteCityServiceStore().getCategoryList(controller.getTag(), cityId, lat, lng);
            }

            @Override
            protected void saveCache(CityCategoryListBean result) {
                account.getLocalCityServiceStore().saveCategoryList(result, cityId);
            }
        });
    }

    public Controller getBusinessList(final Account account, final long categoryId, final int cityId, final long lat, final long lng,
                                      final int pageNum, final int pageSize, boolean needCache, Listener<BusinessListBean> listener) {
        final Controller controller = new Controller(account, listener, categoryId, cityId, pageNum, pageSize, needCache);
        return runCacheTask(controller, needCache, new CacheTask<BusinessListBean>() {
            @Override
            protected CacheResult<BusinessListBean> readCache() {
                return account.getLocalCityServiceStore().getBusinessList(categoryId, cityId, pageNum, pageSize);
            }

            @Override
            protected BusinessListBean run() throws Exception {
                return account.getmRemoteCityServiceStore().getBusinessList(controller.getTag(), categoryId, cityId, lat, lng, pageNum, pageSize);
            }

            @Override
            protected void saveCache(BusinessListBean result) {
                account.getLocalCityServiceStore().saveBusinessList(result, categoryId, cityId, pageNum, pageSize);
            }
        });
    }

    public Controller getBusinessMapList(final Account account, final long categoryId, final int cityId, final long lat, final long lng,
                                         final int pageSize, Listener<BusinessListBean> listener) {
        final Controller controller = new Controller(account, listener, categoryId, cityId, lat, lng);
        return runHttpTask(controller, new Task<BusinessListBean>() {
            @Override
            protected BusinessListBean run() throws Exception {
                return account.getmRemoteCityServiceStore().getBusinessMapList(controller.getTag(), categoryId, cityId, lat, lng, pageSize);
            }
        });
    }

    public Controller searchBusiness(final Account account, final int cityId, final long lat, final long lng, final int pageNum,
                                     final int pageSize, final String keyword, Listener<BusinessListBean> listener) {
        Controller controller = new Controller(account, listener, cityId, pageNum, pageSize, keyword);
        return runHttpTask(controller, new Task<BusinessListBean>() {
            @Override
            protected BusinessListBean run() throws Exception {
                return account.getmRemoteCityServiceStore().searchBusiness(cityId, lat, lng, pageNum, pageSize, keyword);
            }
        });
    }

    /** The cached details come first, then the server's. */
    public Controller getBusinessInfo(final Account account, final long businessId, Listener<CityBusinessInfoBean> listener) {
        Controller controller = new Controller(account, listener, businessId);
        return runCacheTask(controller, true, new CacheTask<CityBusinessInfoBean>() {
            @Override
            protected CacheResult<CityBusinessInfoBean> readCache() {
                return account.getLocalCityServiceStore().getBusinessInfo(businessId);
            }

            @Override
            protected CityBusinessInfoBean run() throws Exception {
                return account.getmRemoteCityServiceStore().getBusinessInfo(businessId);
            }

            @Override
            protected void saveCache(CityBusinessInfoBean result) {
                account.getLocalCityServiceStore().saveBusinessInfo(result, businessId);
            }
        });
    }
}
