/*
 * Runs pet operations for an account off the calling thread and reports progress through a
 * Controller that is handed back at once. Each operation method builds a Controller from the
 * account and listener, calls callStart, queues a Runnable and returns, and the Runnable later
 * drives callNext and callComplete, or callError. Most update methods first edit the account's
 * PetBean, call updateToLoginAccount and post change events on the common event bus, then call the
 * remote pet store, and if that call throws they restore the old value and post the events again.
 * The fetch methods usually answer from the local pet store cache first, then ask the remote
 * store, deliver the result, and save it back to the cache.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetEventBean;
import callara.client.android.library.bean.PetEventListBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.AccountPetWeightChangeEvent;
import callara.client.android.library.events.PetNoticeDeleteEvent;
import callara.client.android.library.events.pet.PetInfoUpdateEvent;
import callara.client.android.library.events.pet.PetRecordAddEvent;
import callara.client.android.library.events.pet.PetRecordDelEvent;
import callara.client.android.library.http.bean.AddPetBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.library.http.bean.GetUserRecordListBean;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Singleton with no fields: all state lives in the Account passed in, in the account returned by
 * AccountManager, and in the local and remote stores reached through them.
 */
public class PetController extends BaseControllers {

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private PetController() {

    }

    /**
     * Returns the shared instance, which is created on first use through SingletonHolder.
     */
    public static PetController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Adds a pet on the server and replaces the login account's whole pet list with the list the
     * server sends back. The new pet is not appended by hand, so the local list matches what the
     * server holds. The listener receives true once that list has gone through
     * updateToLoginAccount and the change event has been posted.
     */
    public Controller addPet(Account account, final String name, final String iconUrl, final int gender, final long breed, final String birthday, final String goHomeTime, Listener<Boolean> listener) {
        final Controller addPetController = new Controller(account, listener, name, iconUrl, gender, breed, birthday);
        // callStart runs on the caller's thread before any work is queued, so the listener sees
        // the start before any result.
        callStart(addPetController);
        // All of the work, including the network call, runs on the HTTP worker after this method
        // has returned.
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here account is still the method parameter, because the local variable
                    // declared two lines below is not in scope yet.
                    AddPetBean addPetBean = account.getRemotePetStore().addPet(name, iconUrl, gender, breed, birthday, goHomeTime);
                    //更新本地所有宠物数据
                    Account account = AccountManager.getInstance().getLoginAccount();
                    // A null reply from addPet makes this line throw, and the generic catch below
                    // reports that as the add-failure error.
                    account.setPets(addPetBean.pets);
                    account.updateToLoginAccount();

                    // Posted only after updateToLoginAccount has run, so a subscriber that rereads
                    // the account sees the new list.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                    //增加添加任务完成的任务数
                    account.getLocalShopStore().incremenTaskFinishCount(2);

                    callNext(addPetController, true);
                    callComplete(addPetController);
                } catch (ClientException ce) {
                    callError(addPetController, ce);
                } catch (Exception e) {
                    ClientException ce = new ClientException("添加宠物失败");
                    callError(addPetController, ce);
                }
            }
        });
        return addPetController;
    }

    /**
     * Deletes a pet on the server, and only when the server returns true removes it from the login
     * account's list and posts the pet-info change. A false result produces the same error as an
     * exception, and in that case the local list is left as it was.
     */
    public Controller delPet(Account account, final long petId, Listener<Boolean> listener) {
        final Controller delPetController = new Controller(account, listener, petId);
        callStart(delPetController);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in addPet, this call goes through the parameter, while the account
                    // declared inside the if block is the login account.
                    boolean result = account.getRemotePetStore().delPet(petId);
                    if(result) {
                        Account account = AccountManager.getInstance().getLoginAccount();
                        account.delPet(petId);
                        account.updateToLoginAccount();

                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                        callNext(delPetController, true);
                        callComplete(delPetController);
                    } else {
                        // The server refused the delete, so nothing local has been changed and
                        // only the error is reported.
                        ClientException ce = new ClientException("删除宠物失败");
                        callError(delPetController, ce);
                    }
                } catch (ClientException ce) {
                    callError(delPetController, ce);
                } catch (Exception e) {
                    ClientException ce = new ClientException("删除宠物失败");
                    callError(delPetController, ce);
                }
            }
        });
        return delPetController;
    }

    /**
     * Renames a pet optimistically. The new name is written to the account's PetBean and announced
     * before the server is asked, so the UI can show it at once. If the server call throws, the
     * old name is put back and announced again. After success, chat pet-card messages are
     * refreshed, and a PetInfoUpdateEvent carrying the edited pet is posted only if that refresh
     * reports true.
     */
    public Controller updatePetName(Account account, final long petId, final String petName, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, petName);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                // The lookup uses the parameter account's list and has no break, so if two entries
                // share the id the later one is edited.
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                // An unknown id ends the task with an error before anything has changed, so this
                // path needs no rollback.
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                // Saved before the try so that both catch blocks can restore it.
                String oldName = pet.name;
                try {
                    pet.name = petName;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    // The remote rename runs after the local change and its event. If it throws,
                    // control jumps to a catch block and the card refresh below is skipped.
                    account.getRemotePetStore().updatePetName(petId, petName);

                    // pet is reassigned in the loop, so the anonymous listener needs this separate
                    // final reference. It points to the same object that was already edited, so
                    // the refresh sees the new name.
                    final PetBean nPet = pet;
                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, nPet, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean isOk, Object... result) {
                            if (isOk) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(nPet));
                            }
                        }
                    });
                    // The listener's true does not depend on the card refresh outcome, which only
                    // decides whether PetInfoUpdateEvent is posted.
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    pet.name = oldName;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.name = oldName;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Applies the same optimistic pattern to the pet's go-home date. The PetBean keeps
     * milliseconds while the server receives the original text, and no card refresh or
     * PetInfoUpdateEvent follows this change.
     */
    public Controller updateGoHomeTime(Account account, final long petId, final String time, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, time);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                long oldGoHomeTime = pet.goHomeTime;
                try {
                    // The pattern is parsed in the device's default time zone, which gives local
                    // midnight of that day in epoch milliseconds. Text that does not match the
                    // pattern throws ParseException before the field is written, and the generic
                    // catch then writes back the unchanged old value and reports the update-failed
                    // error.
                    pet.goHomeTime = new SimpleDateFormat("yyyy-MM-dd").parse(time).getTime();
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    // The server receives time exactly as the caller passed it, not the parsed
                    // value.
                    account.getRemotePetStore().updatePetGoHomeTime(petId, time);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    pet.goHomeTime = oldGoHomeTime;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.goHomeTime = oldGoHomeTime;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Updates gender and sterilization together. Both old values are saved, so a failed server
     * call restores the pair as a unit. Otherwise the steps match updatePetName, including the
     * card refresh.
     */
    public Controller updatePetGender(Account account, final long petId, final int gender, final int sterilization, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, gender);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                int oldGender = pet.gender;
                int oldSterilization = pet.sterilization;
                try {
                    pet.gender = gender;
                    pet.sterilization = sterilization;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    // One remote call carries both values, so they cannot be applied separately on
                    // the server.
                    account.getRemotePetStore().updatePetGender(petId, gender, sterilization);
                    final PetBean nPet = pet;
                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, nPet, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean isOk, Object... result) {
                            if (isOk) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(nPet));
                            }
                        }
                    });
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    pet.gender = oldGender;
                    pet.sterilization = oldSterilization;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.gender = oldGender;
                    pet.sterilization = oldSterilization;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Changes a pet's breed optimistically. When the new breed has a different raceId from the
     * current one, the pet's food is cleared with an AccountPetFoodChangeEvent holding null before
     * the server call. If that call fails, the caller's petFoodBean is posted to put the food
     * back.
     */
    public Controller updatePetBreed(Account account, final long petId, final PetFoodBean petFoodBean, final PetBreedBean breed, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, breed);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                PetBreedBean oldBreed = pet.breed;
                // Computed once, before the try, so the success path and the rollback path agree
                // on whether the race changed. For example, replacing a breed with raceId 1 by one
                // with raceId 2 gives true, while swapping between two breeds of race 1 gives
                // false and leaves the food alone.
                boolean hasBreedRaceChange = (oldBreed.raceId != breed.raceId);
                try {
                    pet.breed = breed;
                    if (hasBreedRaceChange) {
                        // Posted before the server call, at the same point as the breed change
                        // itself.
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, null));
                    }

                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    // Only the breed id goes to the server, while the account keeps the whole
                    // PetBreedBean.
                    account.getRemotePetStore().updatePetBreed(petId, breed.id);
                    final PetBean nPet = pet;
                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, nPet, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean isOk, Object... result) {
                            if (isOk) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(nPet));
                            }
                        }
                    });
                    callNext(controller, true);
                    callComplete(controller);

                    // Posted after callComplete and only when the race changed, so the listener
                    // has already seen success when the notice deletion for this pet goes out.
                    if (hasBreedRaceChange) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new PetNoticeDeleteEvent(petId));
                    }
                } catch (ClientException ce) {
                    // The previous PetBreedBean object is put back as it was.
                    pet.breed = oldBreed;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    if (hasBreedRaceChange) {
                        // Re-announces the food the caller said was in effect, undoing the null
                        // food posted before the server call.
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, petFoodBean));
                    }

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.breed = oldBreed;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    if (hasBreedRaceChange) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, petFoodBean));
                    }

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Changes a pet's picture using two forms of it: the local file path, stored on the account
     * right away, and iconUrl, sent to the server. On failure the previous icon string is
     * restored.
     */
    public Controller updatePetIcon(Account account, final long petId, final String iconFilePath, final String iconUrl, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, iconFilePath, iconUrl);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                String oldAvatar = pet.icon;
                try {
                    pet.icon = Uri.fromFile(new File(iconFilePath)).toString();
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    // If this throws, the catch blocks restore the old icon string, so the local
                    // file URI is kept only after the server call succeeds.
                    account.getRemotePetStore().updatePetIcon(petId, iconUrl);
                    final PetBean nPet = pet;
                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, nPet, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean isOk, Object... result) {
                            if (isOk) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(nPet));
                            }
                        }
                    });
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    pet.icon = oldAvatar;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.icon = oldAvatar;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Optimistic birthday change, parsed the same way as in updateGoHomeTime. Unlike the other pet
     * edits, the lookup loop here stops at the first matching id.
     */
    public Controller updatePetBirthday(Account account, final long petId, final String birthday, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, birthday);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                PetBean pet = null;
                for (PetBean p : account.getPets()) {
                    if (p.id == petId) {
                        pet = p;
                        break;
                    }
                }
                if (pet == null) {
                    ClientException ce = new ClientException("没找到该宠物");
                    callError(controller, ce);
                    return;
                }
                long oldBirthday = pet.birthday;
                try {
                    // A date that does not match the pattern throws before the field changes and
                    // is reported as the generic update failure.
                    pet.birthday = new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime();

                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    account.getRemotePetStore().updatePetBirthday(petId, birthday);
                    final PetBean nPet = pet;
                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, nPet, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean isOk, Object... result) {
                            if (isOk) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(nPet));
                            }
                        }
                    });
                    callNext(controller, true);
                    callComplete(controller);

                    // Runs on every successful update, whether or not the date actually changed,
                    // and after the listener has been told of success.
                    EventBusUtil.getInstance().getCommonEventBus().post(new PetNoticeDeleteEvent(petId));
                } catch (ClientException ce) {
                    pet.birthday = oldBirthday;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    callError(controller, ce);
                } catch (Exception e) {
                    pet.birthday = oldBirthday;
                    account.updateToLoginAccount();
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());

                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Changes a pet's food without touching the account's pet list. The new food is announced
     * through AccountPetFoodChangeEvent before the server call, and the caller's oldFood is
     * announced again if the call throws. Nothing here reads the current food, so the rollback
     * relies on the caller passing the food that was in effect.
     */
    public Controller updatePetFood(Account account, final long petId, final PetFoodBean oldFood, final PetFoodBean newFood, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, oldFood, newFood);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, newFood));
                    // Only the food id is sent. A null newFood makes this line throw, and the
                    // generic catch reports that after reposting oldFood.
                    account.getRemotePetStore().updatePetFood(petId, newFood.id);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, oldFood));
                    callError(controller, ce);
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, oldFood));
                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Writes the new weight into the account's pet and posts AccountPetWeightChangeEvent before
     * asking the server. On failure the caller's oldWeight is written back and posted, rather than
     * a value read from the pet.
     */
    public Controller updatePetWeight(Account account, final long petId, final int oldWeight, final int newWeight, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, petId, oldWeight, newWeight);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try and filled inside it so the catch blocks can tell
                // whether a pet was found. If the lookup itself throws, pet is still null and only
                // the weight event is reposted.
                PetBean pet = null;
                try {
                    for (PetBean p : account.getPets()) {
                        if (p.id == petId) {
                            pet = p;
                            break;
                        }
                    }
                    // A missing pet reports an error and returns without entering a catch block,
                    // so no rollback event is posted on this path.
                    if (pet == null) {
                        ClientException ce = new ClientException("没找到该宠物");
                        callError(controller, ce);
                        return;
                    }
                    pet.weight = newWeight;
                    account.updateToLoginAccount();
                    // Unlike the other edits, this posts the weight-specific event carrying the
                    // new value rather than AccountPetInfoChangeEvent.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, newWeight));

                    account.getRemotePetStore().updatePetWeight(petId, newWeight);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException ce) {
                    if (pet != null) {
                        pet.weight = oldWeight;
                        account.updateToLoginAccount();
                    }
                    // Posted even when no pet was found in the account, so subscribers receive
                    // oldWeight for petId in either case.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, oldWeight));
                    callError(controller, ce);
                } catch (Exception e) {
                    if (pet != null) {
                        pet.weight = oldWeight;
                        account.updateToLoginAccount();
                    }
                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, oldWeight));
                    ClientException ce = new ClientException("更新失败");
                    callError(controller, ce);
                }
            }
        });
        return controller;
    }

    /**
     * Fetches the list of races in two stages. A task on the IO command queue first reports the
     * local cache through callCacheComplete with the cached bean, or callCacheFail if there is
     * none, and then queues an HTTP task for a fresh copy. The fresh copy is delivered with
     * callNext and callComplete and then written to the cache, so the next call's cache stage
     * returns it.
     */
    public Controller getPetRaces(Account account, Listener<GetPetRacesBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<GetPetRacesBean> cache = account.getLocalPetStore().getPetRaces();
                    // A missing cache entry and an entry whose result is null are treated the same
                    // way.
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    // The network task is queued from inside the IO task, so it starts only after
                    // the cache outcome has been reported.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cancellation is checked once, here. A controller cancelled
                                // before this point skips the request, the callbacks and the cache
                                // save.
                                if (!controller.isCancel()) {
                                    // The controller's tag is passed along with the remote
                                    // request.
                                    GetPetRacesBean result = account.getRemotePetStore().getPetRaces(controller.getTag());
                                    // A null reply or a null list is replaced with an empty one,
                                    // so listeners and the cache always receive a bean with a
                                    // non-null races list.
                                    if (result == null) {
                                        result = new GetPetRacesBean();
                                    }
                                    if (result.races == null) {
                                        result.races = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // The save runs after the listener has been given the result,
                                    // so delivery does not wait on the cache write.
                                    account.getLocalPetStore().savePetRaces(result);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same cache-then-network flow as getPetRaces, for the breeds of one race. Both the cache read
     * and the save are keyed by raceId and type together, so each pair is stored separately.
     */
    public Controller getPetBreeds(Account account, final int raceId, final int type, Listener<GetPetBreedsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<GetPetBreedsBean> cache  = account.getLocalPetStore().getPetBreedList(raceId, type);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetPetBreedsBean result = account.getRemotePetStore().getPetBreeds(controller.getTag(), raceId, type);
                                    if (result == null) {
                                        result = new GetPetBreedsBean();
                                    }
                                    // As with races, a null breeds list becomes empty before
                                    // delivery and caching.
                                    if (result.breeds == null) {
                                        result.breeds = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    account.getLocalPetStore().savePetBreedList(result, raceId, type);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same cache-then-network flow for the hot-breed list of one race, with both the cache read
     * and the save keyed by raceId alone.
     */
    public Controller getHotPetRaces(Account account, final int raceId, Listener<GetHotPetBreedsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<GetHotPetBreedsBean> cache = account.getLocalPetStore().getHotPetRaces(raceId);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetHotPetBreedsBean result = account.getRemotePetStore().getHotPetBreeds(controller.getTag(), raceId);
                                    if (result == null) {
                                        result = new GetHotPetBreedsBean();
                                    }
                                    if (result.breeds == null) {
                                        result.breeds = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    account.getLocalPetStore().saveHotPetRaces(result, raceId);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Loads one pet's details. With needCache false the cache stage is skipped entirely, so
     * neither callCacheComplete nor callCacheFail is sent and only the network result arrives.
     * Each fresh detail also refreshes chat pet-card messages with the returned pet, and
     * PetInfoUpdateEvent is posted when that refresh reports true.
     */
    public Controller getPetDetail(Account account, final boolean needCache, final long petId, Listener<GetPetDetailBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, petId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        CacheResult<GetPetDetailBean> cache = account.getLocalPetStore().getPetDetail(petId);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // The reply is passed on as returned, without the null
                                    // replacement used for the race and breed lists.
                                    final GetPetDetailBean result = account.getRemotePetStore().getPetDetail(controller.getTag(), petId);
                                    callNext(controller, result);
                                    callComplete(controller);

                                    //通知聊天卡片更新
                                    MessagingController.getInstance().updatePetCardMessagePetInfo(account, result.pet, new Listener<Boolean>() {
                                        @Override
                                        public void onNext(Controller controller, Boolean isOk, Object... otherResults) {
                                            if (isOk) {
                                                EventBusUtil.getInstance().getCommonEventBus().post(new PetInfoUpdateEvent(result.pet));
                                            }
                                        }
                                    });

                                    // The cache is written whatever the card refresh reports, and
                                    // it is written even when needCache was false, so a later call
                                    // with needCache true can find it.
                                    account.getLocalPetStore().savePetDetail(result, petId);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Cache-then-network fetch of the food list for one race, cached by raceId. The result is
     * delivered and saved exactly as the remote store returns it.
     */
    public Controller getPetFoodList(Account account, final int raceId, Listener<GetPetFoodListBean> listener) {
        final Controller controller = new Controller(account, listener, raceId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<GetPetFoodListBean> cache = account.getLocalPetStore().getPetFoodList(raceId);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetPetFoodListBean result = account.getRemotePetStore().getPetFoodList(controller.getTag(), raceId);
                                    callNext(controller, result);
                                    callComplete(controller);

                                    account.getLocalPetStore().savePetFoodList(result, raceId);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow for a single food's details, cached by petFoodId, with no replacement of a null
     * reply.
     */
    public Controller getPetFoodDetail(Account account, final int petFoodId, Listener<PetFoodBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<PetFoodBean> cache = account.getLocalPetStore().getPetFoodDetail(petFoodId);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    PetFoodBean result = account.getRemotePetStore().getPetFoodDetail(controller.getTag(), petFoodId);
                                    callNext(controller, result);
                                    callComplete(controller);

                                    account.getLocalPetStore().savePetFoodDetail(result, petFoodId);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Fetches one page of a pet's records. Only a request with time equal to 0 reads the cache: a
     * call with pageSize 20 and time 0 may show cached records first, while any nonzero time goes
     * straight to the server. Every fetched page is saved under petId, pageSize and time, but only
     * entries with time 0 are read back by this method.
     */
    public Controller getUserRecordList(Account account, final long petId, final int pageSize, final long time, Listener<GetUserRecordListBean> listener) {
        final Controller controller = new Controller(account, listener, petId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0) {
                        CacheResult<GetUserRecordListBean> cache = account.getLocalPetStore().getUserRecordList(petId, pageSize, time);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // The remote store names this request getPetRecordList and
                                    // receives the same petId, pageSize and time as the cache.
                                    GetUserRecordListBean result = account.getRemotePetStore().getPetRecordList(
                                            controller.getTag(), petId, pageSize, time);
                                    callNext(controller, result);
                                    callComplete(controller);

                                    account.getLocalPetStore().saveUserRecordList(result, petId, pageSize, time);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Adds a text record on the server, then overwrites content, type and createTime on the
     * returned bean with the caller's text, type 1 and the device's current time. The completed
     * record is posted in PetRecordAddEvent before the listener receives it.
     */
    public Controller petRecordAddText(Account account, final long petId, final String record, Listener<PetRecordBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // A controller cancelled before the task runs makes no request and gets no
                    // callbacks.
                    if (!controller.isCancel()) {
                        PetRecordBean result = account.getRemotePetStore().petRecordAddText(petId, record);
                        // A null reply from the store makes this line throw, which is reported as
                        // the generic error.
                        result.content = record;
                        result.type = 1;
                        // The creation time comes from the device clock in milliseconds, not from
                        // the server.
                        result.createTime = System.currentTimeMillis();
                        EventBusUtil.getInstance().getCommonEventBus().post(new PetRecordAddEvent(petId, result));
                        callNext(controller, result);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Deletes a record. Records of type 2 or 3 go to ShareController and every other type goes to
     * the remote pet store. PetRecordDelEvent and a true result follow either route once the call
     * returns without throwing.
     */
    public Controller petRecordDel(Account account, final PetBean petBean, final PetRecordBean petRecordBean, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        // types 2 and 3 are share records and are removed through the share API
                        if (petRecordBean.type == 2 || petRecordBean.type == 3) {
                            // The record is turned into a share bean using a user bean built from
                            // the account and the owning pet. The null listener means this method
                            // receives no result from deleteShare, and it reports success as soon
                            // as that call returns.
                            ShareController.getInstance().deleteShare(account, petRecordBean.toShareBean(account.makeUserBean(), petBean), null);
                        } else {
                            // Other record types are deleted by pet id, type and record id
                            // together.
                            account.getRemotePetStore().petRecordDel(petBean.id, petRecordBean.type, petRecordBean.recordId);
                        }
                        // Carries the whole record bean, so subscribers can match the exact record
                        // that was removed from the pet.
                        EventBusUtil.getInstance().getCommonEventBus().post(new PetRecordDelEvent(petBean.id, petRecordBean));
                        callNext(controller, true);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Adds a record that refers to a chosen PetEventBean by its id. The returned bean is then
     * given that event's content and icon, type 4 and the device time, and posted in
     * PetRecordAddEvent before the listener receives it.
     */
    public Controller petRecordAddEvent(Account account, final long petId, final PetEventBean petEventBean, Listener<PetRecordBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        // Only the event id is sent, and content and icon are copied from the
                        // caller's bean rather than taken from the reply.
                        PetRecordBean result = account.getRemotePetStore().petRecordAddEvent(petId, petEventBean.id);
                        result.content = petEventBean.content;
                        result.icon = petEventBean.icon;
                        result.type = 4;
                        result.createTime = System.currentTimeMillis();
                        EventBusUtil.getInstance().getCommonEventBus().post(new PetRecordAddEvent(petId, result));
                        callNext(controller, result);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Unlike the other fetchers, the cache read and the network request run one after the other in
     * a single task on the HTTP worker, with no IO-queue stage. Cancellation is checked only after
     * the cache has been reported.
     */
    public Controller petRecordEventList(Account account, final long petId, Listener<PetEventListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<PetEventListBean> cache = account.getLocalPetStore().getPetRecordEventList(petId);

                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    if (!controller.isCancel()) {
                        // The reply is delivered and cached as returned, keyed by petId.
                        PetEventListBean result = account.getRemotePetStore().petRecordEventList(petId);
                        callNext(controller, result);
                        callComplete(controller);
                        account.getLocalPetStore().savePetRecordEventList(result, petId);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Holder-class idiom: INSTANCE is created when SingletonHolder is first initialized, which
     * happens on the first getInstance call. The JVM makes class initialization thread-safe, so no
     * locking is needed.
     */
    private static class SingletonHolder {
        public static final PetController INSTANCE = new PetController();
    }

}
