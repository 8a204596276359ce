package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.ControllerCacheParams;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.WeatherInfoBean;
import callara.client.android.library.store.local.cache.CacheResult;

/** Singleton for the home page header: the weather at the user's place. */
public class HomeController extends BaseControllers {
    public static HomeController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final HomeController INSTANCE = new HomeController();
    }

    private HomeController() {
    }

    /** lat and lng in millionths of a degree. */
    public Controller getWeather(final Account account, ControllerCacheParams cacheParams, final long lat, final long lng,
                                 Listener<WeatherInfoBean> listener) {
        final Controller controller = new Controller(account, listener, cacheParams, lat, lng);
        return runCacheTask(controller, cacheParams.isCallCache(), new CacheTask<WeatherInfoBean>() {
            @Override
            protected CacheResult<WeatherInfoBean> readCache() {
                return account.getLocalHomeStore().getWeather();
            }

            @Override
            protected WeatherInfoBean run() throws Exception {
                return account.getRemoteHomeStore().getWeather(controller.getTag(), lat, lng);
            }

            @Override
            protected void saveCache(WeatherInfoBean result) {
                account.getLocalHomeStore().saveWeather(result);
            }
        });
    }
}
