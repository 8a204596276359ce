package callara.client.android.library.controller;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.NoticeBean;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.library.store.local.cache.CacheResult;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Singleton for the pet care reminders (immunisation, deworming, bath ...): the care advice of
 * each reminder type per pet race (from assets/notice.json) and the reminders of a pet on the
 * server. A changed reminder is announced with PetNoticeChangeEvent (1 set, 2 closed, 3 done).
 */
public class NoticeController extends BaseControllers {
    private NoticeData mNoticeData;

    public static NoticeController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final NoticeController INSTANCE = new NoticeController();
    }

    private NoticeController() {
    }

    /** The content of assets/notice.json. */
    private static class NoticeData {
        Map<String, String[]> immuneBrands;
        List<NoticeBean> notices;
    }

    private synchronized NoticeData getNoticeData() {
        if (mNoticeData == null) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(BaseApplication.app.getAssets().open("notice.json"), "UTF-8");
                mNoticeData = GsonUtils.getInstance().getGson().fromJson(reader, NoticeData.class);
            } catch (Exception e) {
                throw new IllegalStateException("assets/notice.json is unreadable", e);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
        return mNoticeData;
    }

    /** The vaccine brands offered for the race (1 dog, 2 cat); null for another race. */
    public String[] getImmuneBrand(long raceId) {
        return getNoticeData().immuneBrands.get(String.valueOf(raceId));
    }

    /** The advice for the race and reminder type; without one, a bean with the type's name and no scheme. */
    public NoticeBean getNoticeByBreedAndType(long raceId, int noticeType) {
        for (NoticeBean notice : getNoticeData().notices) {
            if (notice.raceId == raceId && notice.noticeType == noticeType) {
                return notice;
            }
        }
        NoticeBean notice = new NoticeBean();
        notice.raceId = (int) raceId;
        notice.noticeType = noticeType;
        notice.noticeName = getName(noticeType);
        notice.scheme = "";
        return notice;
    }

    /** The name of a reminder type, e.g. 4 gives "洗澡". */
    public String getName(int noticeType) {
        PetNoticeBean petNoticeBean = new PetNoticeBean();
        petNoticeBean.type = noticeType;
        return petNoticeBean.getName();
    }

    /** How early a reminder comes: on the day, then 1 to maxDay days before. */
    public String[] getNoticeDayArray(int maxDay) {
        String[] days = new String[maxDay + 1];
        days[0] = "当天";
        for (int i = 1; i <= maxDay; i++) {
            days[i] = "提前" + i + "天";
        }
        return days;
    }

    /** The reminder as it was last set, from cache when there is one. */
    public Controller getPetNoticeHistory(final Account account, final long petId, final int type,
                                          Listener<GetPetNoticeHistoryBean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runCacheTask(controller, true, new CacheTask<GetPetNoticeHistoryBean>() {
            @Override
            protected CacheResult<GetPetNoticeHistoryBean> readCache() {
                return account.getLocalPetStore().getPetNoticeHistory(petId, type);
            }

            @Override
            protected GetPetNoticeHistoryBean run() throws Exception {
                return account.getRemotePetStore().getPetNoticeHistory(controller.getTag(), petId, type);
            }

            @Override
            protected void saveCache(GetPetNoticeHistoryBean result) {
                account.getLocalPetStore().savePetNoticeHistory(result, petId, type);
            }
        });
    }

    public Controller getPetNoticeInfo(final Account account, final long petId, final int type,
                                       Listener<GetPetNoticeHistoryBean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runCacheTask(controller, false, new CacheTask<GetPetNoticeHistoryBean>() {
            @Override
            protected CacheResult<GetPetNoticeHistoryBean> readCache() {
                return account.getLocalPetStore().getPetNoticeInfo(petId, type);
            }

            @Override
            protected GetPetNoticeHistoryBean run() throws Exception {
                return account.getRemotePetStore().petNoticeInfo(controller.getTag(), petId, type);
            }

            @Override
            protected void saveCache(GetPetNoticeHistoryBean result) {
                account.getLocalPetStore().savePetNoticeInfo(result, petId, type);
            }
        });
    }

    /** Sets the reminder; immuneStage and immuneBrand (1-based) only for immunisation. */
    public Controller petNoticeOpen(final Account account, final long petId, final int type, final int immuneStage, final int immuneBrand,
                                    final long lastTime, final long nextTime, final int noticeDay, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemotePetStore().petNoticeOpen(controller.getTag(), petId, type, immuneStage, immuneBrand, lastTime, nextTime, noticeDay);
                post(1, petId, type, nextTime);
                return true;
            }
        });
    }

    public Controller petNoticeClose(final Account account, final long petId, final int type, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemotePetStore().petNoticeClose(controller.getTag(), petId, type);
                post(2, petId, type, 0);
                return true;
            }
        });
    }

    /** Marks the reminder as done; the answer holds the next one. */
    public Controller petNoticeFinish(final Account account, final long petId, final int type,
                                      Listener<GetPetNoticeHistoryBean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runHttpTask(controller, new Task<GetPetNoticeHistoryBean>() {
            @Override
            protected GetPetNoticeHistoryBean run() throws Exception {
                return changed(account.getRemotePetStore().petNoticeFinish(controller.getTag(), petId, type), petId, type);
            }
        });
    }

    /** Sets the reminder again from its earlier data. */
    public Controller petNoticeReOpen(final Account account, final long petId, final int type,
                                      Listener<GetPetNoticeHistoryBean> listener) {
        final Controller controller = new Controller(account, listener, petId, type);
        return runHttpTask(controller, new Task<GetPetNoticeHistoryBean>() {
            @Override
            protected GetPetNoticeHistoryBean run() throws Exception {
                GetPetNoticeHistoryBean result = account.getRemotePetStore().petNoticeReOpen(controller.getTag(), petId, type);
                if (result != null && result.notice != null) {
                    post(1, petId, type, result.notice.nextTime);
                }
                return result;
            }
        });
    }

    /** Corrects when the reminder was last done. */
    public Controller updateFinishTime(final Account account, final long petId, final int type, final long time,
                                       Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, type, time);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                return account.getRemotePetStore().updateFinishTime(controller.getTag(), petId, type, time);
            }
        });
    }

    private GetPetNoticeHistoryBean changed(GetPetNoticeHistoryBean result, long petId, int type) {
        if (result != null && result.notice != null) {
            post(3, petId, type, result.notice.nextTime);
        }
        return result;
    }

    private void post(int mode, long petId, int type, long nextTime) {
        EventBusUtil.getInstance().getCommonEventBus().post(new PetNoticeChangeEvent(mode, petId, type, nextTime));
    }
}
