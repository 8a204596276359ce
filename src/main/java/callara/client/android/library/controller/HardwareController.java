package callara.client.android.library.controller;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.HardwareWalkTimeIntervalBean;
import callara.client.android.library.bean.HealthListBean;
import callara.client.android.library.bean.PetHealthStatusListBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.bean.SettingNoticeBean;
import callara.client.android.library.bean.SportRankListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.LocationStatusListBean;
import callara.client.android.library.http.bean.LocationsBean;
import callara.client.android.library.http.bean.PetLocationListBean;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.library.store.local.cache.CacheResult;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Singleton for the pet trackers: binding, device state, the pets with a tracker, locations and
 * tracks, walks (fence, Bluetooth, real-time location) and health data. Coordinates are in
 * millionths of a degree.
 */
public class HardwareController extends BaseControllers {
    public static HardwareController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final HardwareController INSTANCE = new HardwareController();
    }

    private HardwareController() {
    }

    /** Binds the tracker (imei and its bind number) to the pet. */
    public Controller deviceBind(final Account account, final String imei, final String bindNumber, final int type, final long petId,
                                 Listener<DeviceInfoBean> listener) {
        Controller controller = new Controller(account, listener, imei, petId);
        return runHttpTask(controller, new Task<DeviceInfoBean>() {
            @Override
            protected DeviceInfoBean run() throws Exception {
                DeviceInfoBean result = account.getRemoteHardwareStore().deviceBind(imei, bindNumber, type, petId);
                account.getLocalHardwareStore().saveDeviceInfo(petId, result);
                return result;
            }
        });
    }

    /** The cached state of the pet's tracker comes first, then the server's. */
    public Controller deviceInfo(final Account account, final long petId, Listener<DeviceInfoBean> listener) {
        Controller controller = new Controller(account, listener, petId);
        return runCacheTask(controller, true, new CacheTask<DeviceInfoBean>() {
            @Override
            protected CacheResult<DeviceInfoBean> readCache() {
                return account.getLocalHardwareStore().getDeviceInfo(petId);
            }

            @Override
            protected DeviceInfoBean run() throws Exception {
                return account.getRemoteHardwareStore().deviceInfo(petId);
            }

            @Override
            protected void saveCache(DeviceInfoBean result) {
                account.getLocalHardwareStore().saveDeviceInfo(petId, result);
            }
        });
    }

    public Controller deviceOff(final Account account, final long petId, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petId), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().deviceOff(petId);
            }
        });
    }

    public Controller cancelBind(final Account account, final long petId, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petId), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().cancelBind(petId);
            }
        });
    }

    /** The user's pets that wear a tracker; the cached list comes first. */
    public Controller getDevicePetList(final Account account, Listener<PetListBean> listener) {
        return runCacheTask(new Controller(account, listener), true, new CacheTask<PetListBean>() {
            @Override
            protected CacheResult<PetListBean> readCache() {
                return account.getLocalHardwareStore().getDevicePetList();
            }

            @Override
            protected PetListBean run() throws Exception {
                return account.getRemoteHardwareStore().getDevicePetList();
            }

            @Override
            protected void saveCache(PetListBean result) {
                account.getLocalHardwareStore().saveDevicePetList(result);
            }
        });
    }

    /** The tracker notice settings, kept on the account; their web pages (buy, about) are kept for the settings screen. */
    public Controller getNotice(final Account account, Listener<SettingNoticeBean> listener) {
        return runHttpTask(new Controller(account, listener), new Task<SettingNoticeBean>() {
            @Override
            protected SettingNoticeBean run() throws Exception {
                SettingNoticeBean result = account.getRemoteHardwareStore().getNotice();
                account.setHardwareNoticeSetting(result.notice);
                account.updateToLoginAccount();
                LocalSystemStore.getInstance().saveDeviceWebUrl(BaseApplication.app, result);
                return result;
            }
        });
    }

    public Controller setNotice(final Account account, final int notice, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, notice), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemoteHardwareStore().setNotice(notice);
                account.setHardwareNoticeSetting(notice);
                account.updateToLoginAccount();
                return true;
            }
        });
    }

    /** type 1: the latest positions of the pets. */
    public Controller getDeviceLocation(final Account account, final int type, final List<Long> petIds,
                                        Listener<PetLocationListBean> listener) {
        return runHttpTask(new Controller(account, listener, type, petIds), new Task<PetLocationListBean>() {
            @Override
            protected PetLocationListBean run() throws Exception {
                return account.getRemoteHardwareStore().getDeviceLocation(type, petIds);
            }
        });
    }

    /** The pet's track of the day date. */
    public Controller getPetLocationList(final Account account, final long petId, final long date, Listener<LocationsBean> listener) {
        return runHttpTask(new Controller(account, listener, petId, date), new Task<LocationsBean>() {
            @Override
            protected LocationsBean run() throws Exception {
                return account.getRemoteHardwareStore().getPetLocationList(petId, date);
            }
        });
    }

    /** The fence radius (m) last set on this device, 0 when off. */
    public Controller getFence(final Account account, Listener<Integer> listener) {
        return runDBTask(new Controller(account, listener), new Task<Integer>() {
            @Override
            protected Integer run() {
                return account.getLocalHardwareStore().getFence(BaseApplication.app);
            }
        });
    }

    public Controller setFence(final Account account, final List<Long> petIds, final int radius, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petIds, radius), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemoteHardwareStore().setFence(petIds, radius);
                account.getLocalHardwareStore().saveFence(BaseApplication.app, radius);
                return true;
            }
        });
    }

    /** Sets the last chosen fence radius again on the pets, e.g. when a walk starts. */
    public Controller restoreFence(final Account account, final List<Long> petIds, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petIds), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().setFence(petIds, account.getLocalHardwareStore().getFence(BaseApplication.app));
            }
        });
    }

    /** The answer gives the intervals at which positions are to be polled and uploaded. */
    public Controller openWalk(final Account account, final List<Long> petIds, Listener<HardwareWalkTimeIntervalBean> listener) {
        return runHttpTask(new Controller(account, listener, petIds), new Task<HardwareWalkTimeIntervalBean>() {
            @Override
            protected HardwareWalkTimeIntervalBean run() throws Exception {
                return account.getRemoteHardwareStore().openWalk(petIds);
            }
        });
    }

    public Controller closeWalk(final Account account, final List<Long> petIds, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petIds), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().closeWalk(petIds);
            }
        });
    }

    public Controller openRealTimeLocation(final Account account, final long petId, Listener<HardwareWalkTimeIntervalBean> listener) {
        return runHttpTask(new Controller(account, listener, petId), new Task<HardwareWalkTimeIntervalBean>() {
            @Override
            protected HardwareWalkTimeIntervalBean run() throws Exception {
                return account.getRemoteHardwareStore().openRealTimeLocation(petId);
            }
        });
    }

    public Controller closeRealTimeLocation(final Account account, final long petId, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petId), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().closeRealTimeLocation(petId);
            }
        });
    }

    public Controller openBluetooth(final Account account, final List<Long> petIds, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petIds), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().openBluetooth(petIds);
            }
        });
    }

    public Controller closeBluetooth(final Account account, final List<Long> petIds, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, petIds), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().closeBluetooth(petIds);
            }
        });
    }

    /** The walker's own position during a walk. */
    public Controller uploadUserLocaion(final Account account, final long lat, final long lng, Listener<Boolean> listener) {
        return runHttpTask(new Controller(account, listener, lat, lng), new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemoteHardwareStore().uploadUserLocaion(lat, lng);
            }
        });
    }

    /** The days (ms) with a track between start and end, given as "start,end" in ms; cached per pet and start day. */
    public Controller getSportsHistory(final Account account, final long petId, String startAndEnd, Listener<List<Long>> listener) {
        final long[] range = parseRange(startAndEnd);
        final String day = petId + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(range[0]);
        return runCacheTask(new Controller(account, listener, petId, startAndEnd), true, new CacheTask<List<Long>>() {
            @Override
            protected CacheResult<List<Long>> readCache() {
                CacheResult<LocationStatusListBean> cache = account.getLocalHardwareStore().getSportsHistory(day);
                return cache == null ? null : new CacheResult<>(cache.result.days);
            }

            @Override
            protected List<Long> run() throws Exception {
                LocationStatusListBean result = account.getRemoteHardwareStore().getPetLocationStatus(petId, range[0], range[1]);
                return result == null ? null : result.days;
            }

            @Override
            protected void saveCache(List<Long> result) {
                LocationStatusListBean bean = new LocationStatusListBean();
                bean.days = result;
                account.getLocalHardwareStore().saveSportsHistory(bean, day);
            }
        });
    }

    /** The days (ms) with health data between start and end, given as "start,end" in ms; cached per pet and month. */
    public Controller getPetHealthStatus(final Account account, final long petId, String startAndEnd, Listener<List<Long>> listener) {
        final long[] range = parseRange(startAndEnd);
        final String month = petId + "_" + new SimpleDateFormat("yyyyMM", Locale.US).format(range[0]);
        return runCacheTask(new Controller(account, listener, petId, startAndEnd), true, new CacheTask<List<Long>>() {
            @Override
            protected CacheResult<List<Long>> readCache() {
                CacheResult<PetHealthStatusListBean> cache = account.getLocalHardwareStore().getPetHealthStatus(month);
                return cache == null ? null : new CacheResult<>(cache.result.days);
            }

            @Override
            protected List<Long> run() throws Exception {
                PetHealthStatusListBean result = account.getRemoteHardwareStore().getPetHealthStatusListBean(petId, range[0], range[1]);
                return result == null ? null : result.days;
            }

            @Override
            protected void saveCache(List<Long> result) {
                PetHealthStatusListBean bean = new PetHealthStatusListBean();
                bean.days = result;
                account.getLocalHardwareStore().savePetHealthStatus(bean, month);
            }
        });
    }

    private static long[] parseRange(String startAndEnd) {
        String[] parts = startAndEnd.split(",");
        return new long[]{Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())};
    }

    /** The pet's health data of the day date; the cached data comes first, each with the pet and the day. */
    public Controller getHealthList(final Account account, final long petId, final long date, Listener<HealthListBean> listener) {
        return runCacheTask(new Controller(account, listener, petId, date), true, new CacheTask<HealthListBean>() {
            @Override
            protected CacheResult<HealthListBean> readCache() {
                return account.getLocalHardwareStore().getHealthListBean(petId, date);
            }

            @Override
            protected HealthListBean run() throws Exception {
                return account.getRemoteHardwareStore().getHealthListBean(petId, date);
            }

            @Override
            protected void saveCache(HealthListBean result) {
                account.getLocalHardwareStore().saveHealthListBean(petId, date, result);
            }
        }, petId, date);
    }

    /** The ranking of the pets' activity on the day date, seen from the pet; the cached page comes first. */
    public Controller getSportsRanks(final Account account, final int pageNum, final int pageSize, final long date, final long petId,
                                     Listener<SportRankListBean> listener) {
        return runCacheTask(new Controller(account, listener, pageNum, pageSize, date, petId), true, new CacheTask<SportRankListBean>() {
            @Override
            protected CacheResult<SportRankListBean> readCache() {
                return account.getLocalHardwareStore().getSportRankList(pageNum, pageSize, date, petId);
            }

            @Override
            protected SportRankListBean run() throws Exception {
                return account.getRemoteHardwareStore().getSportsRanks(pageNum, pageSize, date, petId);
            }

            @Override
            protected void saveCache(SportRankListBean result) {
                account.getLocalHardwareStore().saveSportRankList(pageNum, pageSize, date, result, petId);
            }
        });
    }
}
