package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.MedicineCalculateBean;
import callara.client.android.library.bean.MedicineListBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.KnowledgeListBean;
import callara.client.android.library.http.bean.NearPetListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.store.local.cache.CacheResult;

/**
 * Singleton for the find tab: apps, games, pet knowledge and tools, and the pets and users near
 * the user's last located position.
 */
public class FindController extends BaseControllers {
    public static FindController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final FindController INSTANCE = new FindController();
    }

    private FindController() {
    }

    public Controller getAppList(final Account account, boolean needCache, final long time, final int pageSize,
                                 Listener<GetAppsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<GetAppsBean>() {
            @Override
            protected CacheResult<GetAppsBean> readCache() {
                return account.getLocalFindStore().getAppList(time, pageSize);
            }

            @Override
            protected GetAppsBean run() throws Exception {
                return account.getRemoteFindStore().getAppList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(GetAppsBean result) {
                account.getLocalFindStore().saveAppList(result, time, pageSize);
            }
        });
    }

    public Controller getGameList(final Account account, boolean needCache, final long time, final int pageSize,
                                  Listener<GetGamesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<GetGamesBean>() {
            @Override
            protected CacheResult<GetGamesBean> readCache() {
                return account.getLocalFindStore().getGameList(time, pageSize);
            }

            @Override
            protected GetGamesBean run() throws Exception {
                return account.getRemoteFindStore().getGameList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(GetGamesBean result) {
                account.getLocalFindStore().saveGameList(result, time, pageSize);
            }
        });
    }

    public Controller getKnowledgeList(final Account account, boolean needCache, Listener<KnowledgeListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache);
        return runCacheTask(controller, needCache, new CacheTask<KnowledgeListBean>() {
            @Override
            protected CacheResult<KnowledgeListBean> readCache() {
                return account.getLocalFindStore().getKnowledgeList();
            }

            @Override
            protected KnowledgeListBean run() throws Exception {
                return account.getRemoteFindStore().getKnowledgeList(controller.getTag());
            }

            @Override
            protected void saveCache(KnowledgeListBean result) {
                account.getLocalFindStore().saveKnowledgeList(result);
            }
        });
    }

    public Controller getMedicineList(final Account account, final int type, boolean needCache, Listener<MedicineListBean> listener) {
        final Controller controller = new Controller(account, listener, type, needCache);
        return runCacheTask(controller, needCache, new CacheTask<MedicineListBean>() {
            @Override
            protected CacheResult<MedicineListBean> readCache() {
                return account.getLocalFindStore().getMedicineList(type);
            }

            @Override
            protected MedicineListBean run() throws Exception {
                return account.getRemoteFindStore().getMedicineList(controller.getTag(), type);
            }

            @Override
            protected void saveCache(MedicineListBean result) {
                account.getLocalFindStore().saveMedicineList(result, type);
            }
        });
    }

    /** Pets near the last located position, filtered by gender, breed and race (0 for any). */
    public Controller getNearPets(final Account account, boolean needCache, final int pageNum, final int pageSize,
                                  final int gender, final long breedId, final long raceId, Listener<NearPetListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize, gender, breedId, raceId);
        return runCacheTask(controller, needCache, new CacheTask<NearPetListBean>() {
            @Override
            protected CacheResult<NearPetListBean> readCache() {
                return account.getLocalFindStore().getNearPets(pageNum, pageSize, gender, raceId, breedId);
            }

            @Override
            protected NearPetListBean run() throws Exception {
                ClientLatLng latLng = ClientLocationStore.getInstance().getLastClientLatLng();
                long lat = latLng == null ? 0 : (long) (latLng.latitude * 1E6);
                long lng = latLng == null ? 0 : (long) (latLng.longitude * 1E6);
                return account.getRemoteFindStore().getNearPets(controller.getTag(), pageNum, pageSize, lat, lng, gender, breedId, raceId);
            }

            @Override
            protected void saveCache(NearPetListBean result) {
                account.getLocalFindStore().saveNearPets(result, pageNum, pageSize, gender, raceId, breedId);
            }
        });
    }

    /** Users near the last located position. */
    public Controller getNearUsers(final Account account, boolean needCache, final int pageNum, final int pageSize,
                                   Listener<NearUserListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<NearUserListBean>() {
            @Override
            protected CacheResult<NearUserListBean> readCache() {
                return account.getLocalFindStore().getNearUsers(pageNum, pageSize);
            }

            @Override
            protected NearUserListBean run() throws Exception {
                ClientLatLng latLng = ClientLocationStore.getInstance().getLastClientLatLng();
                double lat = latLng == null ? 0 : latLng.latitude;
                double lng = latLng == null ? 0 : latLng.longitude;
                return account.getRemoteFindStore().getNearUsers(controller.getTag(), pageNum, pageSize, lat, lng);
            }

            @Override
            protected void saveCache(NearUserListBean result) {
                account.getLocalFindStore().saveNearUsers(result, pageNum, pageSize);
            }
        });
    }

    public Controller getPetIntroduce(final Account account, final long breedId, Listener<PetIntroduceBean> listener) {
        final Controller controller = new Controller(account, listener, breedId);
        return runHttpTask(controller, new Task<PetIntroduceBean>() {
            @Override
            protected PetIntroduceBean run() throws Exception {
                return account.getRemoteFindStore().getPetIntroduce(controller.getTag(), breedId);
            }
        });
    }

    /** Converts a pet's age (months) into human years; bodySize is the dog's size class. */
    public Controller ageConvert(final Account account, final int petType, final int bodySize, final int petAge,
                                 Listener<AgeConvertBean> listener) {
        final Controller controller = new Controller(account, listener, petType, bodySize, petAge);
        return runHttpTask(controller, new Task<AgeConvertBean>() {
            @Override
            protected AgeConvertBean run() throws Exception {
                return account.getRemoteFindStore().ageConvert(controller.getTag(), petType, bodySize, petAge);
            }
        });
    }

    public Controller getDiseaseList(final Account account, boolean needCache, final long raceId, Listener<GetDiseasesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, raceId);
        return runCacheTask(controller, needCache, new CacheTask<GetDiseasesBean>() {
            @Override
            protected CacheResult<GetDiseasesBean> readCache() {
                return account.getLocalFindStore().getDiseaseList(raceId);
            }

            @Override
            protected GetDiseasesBean run() throws Exception {
                return account.getRemoteFindStore().getDiseaseList(controller.getTag(), raceId);
            }

            @Override
            protected void saveCache(GetDiseasesBean result) {
                account.getLocalFindStore().saveDiseaseList(result, raceId);
            }
        });
    }

    /** Judges a pet's weight (kg) for its race, breed, gender and age (months). */
    public Controller weightTest(final Account account, final int petType, final long breedId, final int gender, final int month,
                                 final float weight, Listener<WeightTestBean> listener) {
        final Controller controller = new Controller(account, listener, petType, breedId, gender, month, weight);
        return runHttpTask(controller, new Task<WeightTestBean>() {
            @Override
            protected WeightTestBean run() throws Exception {
                return account.getRemoteFindStore().weightTest(controller.getTag(), petType, breedId, gender, month, weight);
            }
        });
    }

    /** A pet's dose from its weight (kg), its type and the adult human dose. */
    public Controller medicineCalculate(final Account account, final float weight, final int type, final float adultDosage,
                                        Listener<MedicineCalculateBean> listener) {
        final Controller controller = new Controller(account, listener, weight, type, adultDosage);
        return runHttpTask(controller, new Task<MedicineCalculateBean>() {
            @Override
            protected MedicineCalculateBean run() throws Exception {
                return account.getRemoteFindStore().medicineCalculate(controller.getTag(), weight, type, adultDosage);
            }
        });
    }
}
