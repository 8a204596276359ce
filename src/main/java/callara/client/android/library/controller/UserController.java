/*
 * Singleton that runs the user and account operations of the client. Each public method builds a
 * Controller from its arguments and calls callStart. It then queues the work on one of the
 * BaseControllers runners, reports through callNext and callComplete or callError, and returns the
 * controller at once. Login, register and relogin turn a server LoginBean into the logged-in
 * Account, save host URLs and the clock offset, then register push, check resource updates and
 * refresh the profile. Profile edits and relationship changes apply the new state first, post
 * events, call the server, and undo and repost on failure. List reads often give a cached first
 * page from an IO or DB queue before the HTTP fetch writes the fresh page back.
 */
package callara.client.android.library.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import callara.client.android.jni.NativeLibUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.MessagingApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ConditionListBean;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.ContentBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.FansUserBean;
import callara.client.android.library.bean.InviteFriendsBean;
import callara.client.android.library.bean.NoteBean;
import callara.client.android.library.bean.OccupationListBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.bean.SinaFriendBean;
import callara.client.android.library.bean.UpdateResourceBean;
import callara.client.android.library.bean.UpdateResourceResultBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AccountInfoCompletenessEvent;
import callara.client.android.library.events.AddCollectEvent;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.DeleteCollectEvent;
import callara.client.android.library.events.EditAddressSuccessEvent;
import callara.client.android.library.events.ShowNotifycationEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnBlackEvent;
import callara.client.android.library.events.UnSpecialAttentionEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.person.UserInfoUpdateEvent;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.library.http.bean.GetBindAccountsBean;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.http.bean.GetContactUsersBean;
import callara.client.android.library.http.bean.GetDeliveryAddressBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.GetUpdateResourceResultsBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserCommentsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UploadContactsBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.MD5;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Every operation goes through the BaseControllers runners and callbacks. The only state this
 * class keeps itself is the relogin lock; everything else lives in Account, AccountManager, the
 * local and remote stores, or static BaseApplication fields.
 */
public class UserController extends BaseControllers{

    /**
     * Holder idiom: the JVM initialises SingletonHolder only on the first getInstance call, and
     * class initialisation is thread-safe, so INSTANCE is created lazily exactly once without
     * explicit locking.
     */
    private static class SingletonHolder {
        public static final UserController INSTANCE = new UserController();
    }

    public static UserController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private UserController() {
    }

    /**
     * Inclusive range check. For example, 1 and 20000 return true, while 0, negative ids and 20001
     * return false.
     */
    public boolean isSpecialUser(long uid) {

        return (uid >= 1 && uid <= 20000);
    }

    /**
     * True for exactly one uid. It is independent of isSpecialUser, although 10006 also falls
     * inside that range.
     */
    public boolean isSpecialUserAdmin(long uid) {
        return (uid == 10006);
    }

    /**
     * Inclusive range from 10002 to 10025. Every uid that passes here also passes isSpecialUser,
     * because the range lies inside 1 to 20000. For example, 10025 returns true and 10026 returns
     * false.
     */
    public boolean isSpecialUserNotChat(long uid) {
        return (uid >= 10002 && uid <= 10025);
    }

    /**
     * Registers with exactly one push client, chosen by Helper.isUsedXiaomiPush. The MiPushClient
     * branch registers with fixed app credentials; the XGPushManager branch registers the
     * logged-in uid as a decimal string. Any exception is caught and only logged, so login,
     * register and relogin, which call this after callComplete, never report an error because of
     * push. It runs on the caller's worker thread, so those flows wait for it before moving on.
     */
    private void initPush() {
        try {
            Account loginAccount = AccountManager.getInstance().getLoginAccount();
            if (Helper.isUsedXiaomiPush()) {
                LogUtils.d("XiaoMiPush", "开启小米推送");
                MiPushClient.registerPush(BaseApplication.app, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            } else {
                LogUtils.d("XGPush", "开启信鸽推送");
                XGPushManager.registerPush(BaseApplication.app, String.valueOf(loginAccount.getUid()));
            }
        } catch (Exception e) {
            LogUtils.d("Init", "提交Push token失败");
        }
    }

    /**
     * Sends the push token and its type to the remote business store on the HTTP runner and passes
     * the server's boolean straight to the listener. A ClientException is forwarded unchanged. Any
     * other exception is wrapped in a new ClientException that keeps the original message, unlike
     * most methods here, which substitute a fixed message.
     */
    public Controller updatePushToken(Account account, String token, int type, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, token, type);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {

                    boolean result = account.getRemoteBusinessStore().updatePushToken(token, type);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(e.getMessage()));
                }
            }
        });

        return controller;
    }



    /**
     * Runs synchronously on the calling worker thread; login, register and relogin call it after
     * push setup. It reads the stored last-update times for resource types 1 and 3, sends both to
     * the server, and starts a refresh for each returned entry whose type matches and whose status
     * is 1. The new timestamp is saved only inside the success callback, so a failed refresh keeps
     * the old time and the resource is offered again next time. Any exception ends the method with
     * a log line.
     */
    private void initUpdateResource() {
        try {
            Account loginAccount = AccountManager.getInstance().getLoginAccount();
            UpdateResourceBean updateFaceResourceBean = loginAccount.getLocalBusinessStore().getLastUpdateResourceTimes(BaseApplication.app, 1);
            UpdateResourceBean updateJobsResourceBean = loginAccount.getLocalBusinessStore().getLastUpdateResourceTimes(BaseApplication.app, 3);

            // The array fixes the set of resource types checked: only 1 and 3. A type the server
            // returns that is not in this array finds no partner in the inner loop and is ignored.
            UpdateResourceBean[] updateResourceBeans = new UpdateResourceBean[]{updateFaceResourceBean, updateJobsResourceBean};
            GetUpdateResourceResultsBean getUpdateResourceResultsBean = loginAccount.getRemoteBusinessStore().updateResource(updateResourceBeans);

            // A null response, a null list or an empty list all mean there is nothing to update,
            // and the method returns without touching the stored times.
            if (getUpdateResourceResultsBean == null || getUpdateResourceResultsBean.latest == null || getUpdateResourceResultsBean.latest.isEmpty()) {
                return;
            }

            // Pairs each server entry with the local bean of the same type. Type 1 goes to
            // FaceController.checkFaceUpdate and type 3 to checkOccupationList. For example, an
            // entry {type 3, status 1, updateTime T} starts the occupation refresh, and on success
            // the type 3 bean gets lastUpdateTime T and is saved. An entry with status other than
            // 1 starts nothing.
            for (final UpdateResourceResultBean updateResourceResultBean : getUpdateResourceResultsBean.latest) {
                for (final UpdateResourceBean updateResourceBeanTmp : updateResourceBeans) {
                    if (updateResourceBeanTmp.type == updateResourceResultBean.type) {
                        if (updateResourceBeanTmp.type == 1 && updateResourceResultBean.status == 1) {
                            FaceController.getInstance().checkFaceUpdate(loginAccount, new FaceController.FaceUpdateListener() {
                                @Override
                                public void onFaceUpdateSuccess() {
                                    // Runs later, from the face update flow, and mutates the
                                    // shared bean from the array. Only this bean's time changes,
                                    // and it is persisted right away through the login account's
                                    // local store.
                                    updateResourceBeanTmp.lastUpdateTime = updateResourceResultBean.updateTime;
                                    loginAccount.getLocalBusinessStore().saveLastUpdateResourceTimes(BaseApplication.app, updateResourceBeanTmp);
                                }
                            });
                        } else if (updateResourceBeanTmp.type == 3 && updateResourceResultBean.status == 1) {
                            checkOccupationList(loginAccount, new OccupationUpdateListener() {
                                @Override
                                public void onOccupationUpdateSuccess() {
                                    // Runs on the HTTP worker after the occupation file has been
                                    // rewritten and reloaded, so the stored time moves forward
                                    // only once the new list is on disk.
                                    updateResourceBeanTmp.lastUpdateTime = updateResourceResultBean.updateTime;
                                    loginAccount.getLocalBusinessStore().saveLastUpdateResourceTimes(BaseApplication.app, updateResourceBeanTmp);
                                }
                            });
                        }
                    }
                }
            }
        } catch (ClientException e) {
            LogUtils.d("Init", "更新应用资源失败");
        } catch (Exception e) {
            LogUtils.d("Init", "更新应用资源失败");
        }
    }

    /**
     * Queues the occupation refresh on the HTTP runner, so initUpdateResource does not wait for
     * it. The list is fetched, serialised with GsonUtils and written to occupation.json in the app
     * files directory, replacing any earlier copy. BusinessControllers.getOccupationList is then
     * called with true and no listener, and finally the callback runs. Any exception prints a
     * stack trace and skips the callback, so the stored update time stays as it was.
     */
    private void checkOccupationList(final Account account, final OccupationUpdateListener listener) {
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result or a null occupationList fails in the next steps. The failure
                    // lands in the generic catch, which only prints the stack trace.
                    OccupationListBean result = account.getRemoteUserStore().getOccupationList();

                    File tmp = new File(BaseApplication.app.getFilesDir(), "occupation.json");
                    // The write comes before the getOccupationList call, so that call runs after
                    // the new file is on disk.
                    FileUtils.write(tmp, GsonUtils.getInstance().parse(result.occupationList));

                    BusinessControllers.getInstance().getOccupationList(account, true, null);

                    if (null != listener) {
                        listener.onOccupationUpdateSuccess();
                    }
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback through which checkOccupationList reports a finished refresh. initUpdateResource
     * uses it to save the new timestamp for type 3.
     */
    private interface OccupationUpdateListener {
        public void onOccupationUpdateSuccess();
    }

    /**
     * Logs in through the visitor account and, on success, replaces the login account with a new
     * Account built from the response. The order of steps matters. The new account is published
     * before host caches and account cache modules are switched. The listener gets true before
     * push, resource and profile refresh run, so it is not held up by them. A ClientException
     * reaches the listener unchanged; any other exception becomes a ClientException with a fixed
     * message.
     */
    public Controller login(Account vistorAccount, int loginType, String userName, String passWord, String token, long expireTime, String countryCode, Listener<Boolean> listener) {
        Controller controller = new Controller(vistorAccount, listener, loginType, userName, passWord, token, expireTime, countryCode);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Device details sent with every login: "Android " plus the platform version,
                    // the installation id, the MAC from DeviceUtils and the device model. Relogin
                    // and register build the same four values.
                    String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String sysMac = BaseApplication.app.getInstallationId();
                    String deviceMac = DeviceUtils.getMac(BaseApplication.app);
                    String sysModel = DeviceUtils.getDeviceModel();

                    String password;
                    // An empty password, as in third-party token logins, is sent as "". Otherwise
                    // the hash input is the lowercased password followed by the unchanged user
                    // name. For example, passWord "Abc" with userName "alice" hashes "abcalice".
                    // If getPassword fails it returns "", and that empty string is what gets sent.
                    if (TextUtils.isEmpty(passWord)) {
                        password = "";
                    } else {
                        password = UserController.this.getPassword(passWord.toLowerCase() + userName);
                    }
                    // The false argument sets this call apart from relogin, which passes true. The
                    // controller tag lets the remote store link the request to this controller.
                    LoginBean result = vistorAccount.getRemoteUserStore().login(controller.getTag(), false, loginType, userName, password, token, expireTime, countryCode, sysVer, sysMac, sysModel, deviceMac);

                    // The hashed password, third-party token, expiry and country code are stored
                    // on the account. Relogin later replays exactly these values rather than
                    // asking for credentials again.
                    Account newAccount = Account.newAccount(result.user.uid);
                    newAccount.setIsExpire(false);
                    newAccount.setLoginType(loginType);
                    newAccount.setUserName(userName);
                    newAccount.setPassword(password);
                    newAccount.setThirdToken(token);
                    newAccount.setThirdExpireTime(expireTime);
                    newAccount.setCountryCode(countryCode);
                    newAccount.setUid(result.user.uid);
                    newAccount.setNickName(result.user.nickName);
                    newAccount.setSessionKey(result.sessionId);
                    newAccount.setAvatar(result.user.icon);
                    newAccount.setPets(result.user.pets);
                    newAccount.setLevel(result.user.level);
                    newAccount.setVip(result.user.vip);
                    newAccount.setNoticeSetting(result.privacy);
                    newAccount.setCityId(result.user.cityId);
                    newAccount.setCityName(result.user.cityName);
                    newAccount.setInviteCode(result.inviteCode);
                    newAccount.setCoin(result.coin);
                    newAccount.setDisable(result.disabled);
                    // Only the value 1 means the profile still needs completing; 0 or any other
                    // value stores false.
                    newAccount.setIsNeedUpdateAccountInfo(result.updateUserInfo == 1);
                    // From here on, AccountManager.getLoginAccount refers to the new account. The
                    // disabled check below reads the login account through it.
                    newAccount.updateToLoginAccount();

                    // Saves nine server host URLs under fixed keys, then refreshHostCache. Later
                    // requests only use the new hosts once that refresh has run.
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "biz", result.urls.business);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "session", result.urls.session);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "upload", result.urls.upload);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "staticmap", result.urls.staticmap);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "web", result.urls.web);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "store", result.urls.store);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "shop", result.urls.shop);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "device", result.urls.device);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "news", result.urls.news);
                    BaseApplication.app.refreshHostCache();
                    // Offset is local time minus server time, so it is positive when the device
                    // clock is ahead. For example, local 1,000,500 and server 1,000,000 give 500.
                    // A null urls object in the response would already have failed above.
                    BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;

                    // Called after updateToLoginAccount, so the per-account cache modules are set
                    // up for the new uid.
                    BaseApplication.app.setupNeedChangeAccountCacheModule();

                    // disabled is a comma-separated list of integers. Empty pieces are skipped, so
                    // "1,,3" yields 1 and 3. Only id 3 has an effect: it sets the vister check
                    // flag on the login account and republishes. A piece that is not an integer
                    // throws NumberFormatException, which the generic catch turns into a failed
                    // login after the account switch has already happened.
                    if (!TextUtils.isEmpty(result.disabled)) {
                        final String[] disabledArray = result.disabled.split(",");
                        for (final String disableIdText : disabledArray) {
                            if (!TextUtils.isEmpty(disableIdText)) {
                                final int disabledId = Integer.valueOf(disableIdText);
                                if (disabledId == 3) {
                                    AccountManager.getInstance().getLoginAccount().setIsNeedCheckVister(true);
                                    newAccount.updateToLoginAccount();
                                }
                            }
                        }
                    }

                    // Only login type 1 remembers the user name as the last login name. Other
                    // types leave the stored name as it was.
                    if (loginType == 1) {
                        AccountManager.getInstance().saveLastLoginAccountUserName(userName);
                    }

                    // The listener completes here. The three follow-ups run on the same worker
                    // thread afterwards; the first two catch their own exceptions, so they cannot
                    // cause a callError after callComplete.
                    callNext(controller, true);
                    callComplete(controller);

                    initPush();

                    initUpdateResource();

                    // Queues a profile fetch with no listener for the new account. Its results are
                    // copied into newAccount, and it posts AccountInfoChangeEvent when done.
                    getMyUserInfo(newAccount, false, null);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("登录失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Serialises relogin runs. When several requests see the same expired session at once, the
     * first to hold the lock does the network login. The rest find the session key already changed
     * and return without logging in again.
     */
    private ReentrantLock mReloginReentrantLock = new ReentrantLock();

    /**
     * Renews the session with the stored credentials. The session key is captured at call time,
     * before the work is queued. Inside the lock: if the login account's uid differs from account,
     * a ClientException with an empty message goes to the error path. If the key has changed since
     * the call, only the expire flag is cleared and the listener gets false. Otherwise a real
     * login runs and the listener gets true. For example, two requests fail with key K; the first
     * relogin changes it to K2, and the second sees K ≠ K2 and reports false.
     */
    public Controller relogin(Account account, Listener<Boolean> listener) {
        final String oldSessiconKey = account.getSessionKey();
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithAuthedHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Taken inside the try, so the finally releases it on every path, including
                    // the early ClientException for a uid mismatch.
                    mReloginReentrantLock.lock();
                    Account currentAccount = AccountManager.getInstance().getLoginAccount();
                    if (currentAccount.getUid() != account.getUid()) {
                        throw new ClientException("");
                    }
                    // Compares against the key that was current when relogin was called, not when
                    // the lock was acquired. This is what detects a relogin that finished while
                    // this one waited.
                    if (!oldSessiconKey.equals(currentAccount.getSessionKey())) {
                        LogUtils.d("Petstar_Auth", "已经更换SessionKey,忽略本次请求");
                        // Each change starts from getLoginAccountNewInstance, sets fields and
                        // publishes with updateToLoginAccount. Here only the expire flag is
                        // cleared and false is reported, meaning no new login was made.
                        currentAccount = AccountManager.getInstance().getLoginAccountNewInstance();
                        currentAccount.setIsExpire(false);
                        currentAccount.updateToLoginAccount();
                        callNext(controller, false);
                        callComplete(controller);
                    } else {
                        LogUtils.d("Petstar_Auth", "开始更换SessionKey");
                        currentAccount = AccountManager.getInstance().getLoginAccountNewInstance();
                        // Marks the login account expired for the duration of the network login.
                        // Every exit clears the flag again: the success path and both catch blocks
                        // all set it back to false.
                        currentAccount.setIsExpire(true);
                        currentAccount.updateToLoginAccount();

                        ((MessagingApplication) MessagingApplication.app).setupMessageReadThreadPre();

                        String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                        String sysMac = BaseApplication.app.getInstallationId();
                        String deviceMac = DeviceUtils.getMac(BaseApplication.app);
                        String sysModel = DeviceUtils.getDeviceModel();
                        // Replays the credentials stored by login or register, with true to mark a
                        // relogin. The stored password is already hashed and is sent as is, not
                        // hashed again. Fields that only login sets, such as user name, login type
                        // and third-party token, are left unchanged on the account.
                        LoginBean result = account.getRemoteUserStore().login(controller.getTag(), true, account.getLoginType(), account.getUserName(), account.getPassword(), account.getThirdToken(), account.getThirdExpireTime(), account.getCountryCode(), sysVer, sysMac, sysModel, deviceMac);
                        currentAccount = AccountManager.getInstance().getLoginAccountNewInstance();
                        currentAccount.setIsExpire(false);
                        currentAccount.setNickName(result.user.nickName);
                        currentAccount.setSessionKey(result.sessionId);
                        currentAccount.setAvatar(result.user.icon);
                        currentAccount.setPets(result.user.pets);
                        currentAccount.setLevel(result.user.level);
                        currentAccount.setVip(result.user.vip);
                        currentAccount.setNoticeSetting(result.privacy);
                        currentAccount.setCityId(result.user.cityId);
                        currentAccount.setCityName(result.user.cityName);
                        currentAccount.setDisable(result.disabled);
                        currentAccount.setInviteCode(result.inviteCode);
                        currentAccount.setCoin(result.coin);
                        currentAccount.setIsNeedUpdateAccountInfo(result.updateUserInfo == 1);
                        // Unlike login and register, this path does not call
                        // setupNeedChangeAccountCacheModule; the uid was checked to be unchanged
                        // above.
                        currentAccount.updateToLoginAccount();

                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "biz", result.urls.business);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "session", result.urls.session);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "upload", result.urls.upload);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "staticmap", result.urls.staticmap);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "web", result.urls.web);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "store", result.urls.store);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "shop", result.urls.shop);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "device", result.urls.device);
                        LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "news", result.urls.news);
                        BaseApplication.app.refreshHostCache();
                        BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;

                        // Same disabled parsing as in login: pieces split on commas, empty pieces
                        // skipped, and id 3 sets the vister check flag before republishing.
                        if (!TextUtils.isEmpty(result.disabled)) {
                            final String[] disabledArray = result.disabled.split(",");
                            for (final String disableIdText : disabledArray) {
                                if (!TextUtils.isEmpty(disableIdText)) {
                                    final int disabledId = Integer.valueOf(disableIdText);
                                    if (disabledId == 3) {
                                        AccountManager.getInstance().getLoginAccount().setIsNeedCheckVister(true);
                                        currentAccount.updateToLoginAccount();
                                    }
                                }
                            }
                        }

                        LogUtils.d("Petstar_Auth", "SessionKey更换成功");

                        // As in login, only type 1 accounts record the user name as the last login
                        // name.
                        if (currentAccount.getLoginType() == 1) {
                            AccountManager.getInstance().saveLastLoginAccountUserName(currentAccount.getUserName());
                        }

                        callNext(controller, true);
                        callComplete(controller);

                        initPush();

                        initUpdateResource();

                        // Refreshes the profile with the renewed session and no listener, after
                        // the listener has completed.
                        getMyUserInfo(currentAccount, false, null);
                    }
                } catch (ClientException e) {
                    // On any failure the expire flag set earlier is cleared. Callers then see a
                    // non-expired account with its old session key, and the error reaches the
                    // listener.
                    Account currentAccount = AccountManager.getInstance().getLoginAccountNewInstance();
                    currentAccount.setIsExpire(false);
                    currentAccount.updateToLoginAccount();
                    callError(controller, e);
                } catch (Exception e) {
                    Account currentAccount = AccountManager.getInstance().getLoginAccountNewInstance();
                    currentAccount.setIsExpire(false);
                    currentAccount.updateToLoginAccount();
                    callError(controller, new ClientException("登录失败"));
                } finally {
                    mReloginReentrantLock.unlock();
                }
            }
        });
        return controller;
    }

    /**
     * Only tells the server to end the session and reports true. Local account state, push
     * registration and caches are not touched here.
     */
    public Controller logout(Account account, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server call returns nothing used here, so reaching the next line counts
                    // as success.
                    account.getRemoteUserStore().logout();

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("注销失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Registers through the visitor account and, like login, makes the new account the login
     * account. Registration also sends the last known location and city. The listener receives the
     * whole LoginBean instead of a boolean. The jumpPage list in the response sets static flags
     * that choose which pages follow registration.
     */
    public Controller register(Account vistorAccount, int registerType, String userName, String passWord, String token, long expireTime, String thirdName, String verifyCode, String countryCode, String nickName, String photoUrl, int gender, int city, Listener<LoginBean> listener) {
        final Controller registerController = new Controller(vistorAccount, listener, registerType, userName, passWord, token, expireTime, thirdName, verifyCode, countryCode, nickName, photoUrl, gender, city);
        callStart(registerController);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    // Coordinates are sent as degrees times 1,000,000, cast to long, which
                    // truncates toward zero. For example, 22.25 becomes 22250000 and -0.0000015
                    // becomes -1. Without a known location both are 0 and addr is "".
                    long lat = clientLocation == null ? 0 : (long) (clientLocation.latitude * 1E6);
                    long lng = clientLocation == null ? 0 : (long) (clientLocation.longitude * 1E6);
                    // A city of 0 or more is used as given. A negative city falls back to the
                    // location's cityId, or 0 without a location. For example, city -1 with
                    // location city 21 sends 21, and city 0 sends 0 even when a location is known.
                    int newCity = city >= 0 ? city : (clientLocation == null ? 0 : clientLocation.cityId);
                    String addr = clientLocation == null ? "" : clientLocation.toString();

                    String sysVer = "Android " + AndroidUtils.getPlatformVersion();
                    String sysMac = BaseApplication.app.getInstallationId();
                    String deviceMac = DeviceUtils.getMac(BaseApplication.app);
                    String sysModel = DeviceUtils.getDeviceModel();

                    String password;
                    if (TextUtils.isEmpty(passWord)) {
                        password = "";
                    } else {
                        // Hashed the same way as in login: lowercased password followed by the
                        // user name, or "" when empty.
                        password = UserController.this.getPassword(passWord.toLowerCase() + userName);
                    }
                    LoginBean result = vistorAccount.getRemoteUserStore().register(registerType, userName, password, token, expireTime, thirdName, verifyCode, countryCode, nickName, photoUrl, gender, newCity, sysVer, sysMac, sysModel, deviceMac, lat, lng, addr);

                    Account newAccount = Account.newAccount(result.user.uid);
                    newAccount.setIsExpire(false);
                    newAccount.setLoginType(registerType);
                    newAccount.setUserName(userName);
                    newAccount.setPassword(password);
                    newAccount.setThirdToken(token);
                    newAccount.setThirdExpireTime(expireTime);
                    newAccount.setCountryCode(countryCode);
                    newAccount.setUid(result.user.uid);
                    newAccount.setNickName(result.user.nickName);
                    newAccount.setSessionKey(result.sessionId);
                    newAccount.setAvatar(result.user.icon);
                    newAccount.setPets(result.user.pets);
                    newAccount.setLevel(result.user.level);
                    newAccount.setVip(result.user.vip);
                    newAccount.setNoticeSetting(result.privacy);
                    newAccount.setCityId(result.user.cityId);
                    newAccount.setCityName(result.user.cityName);
                    newAccount.setInviteCode(result.inviteCode);
                    newAccount.setCoin(result.coin);
                    newAccount.setDisable(result.disabled);
                    newAccount.setIsNeedUpdateAccountInfo(result.updateUserInfo == 1);
                    // From here on, AccountManager.getLoginAccount refers to the new account, as
                    // in login.
                    newAccount.updateToLoginAccount();

                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "biz", result.urls.business);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "session", result.urls.session);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "upload", result.urls.upload);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "staticmap", result.urls.staticmap);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "web", result.urls.web);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "store", result.urls.store);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "shop", result.urls.shop);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "device", result.urls.device);
                    LocalSystemStore.getInstance().saveHostCache(BaseApplication.app, "news", result.urls.news);
                    BaseApplication.app.refreshHostCache();

                    // Same clock offset as in login: local time minus server time.
                    BaseApplication.sysTimeDifference = System.currentTimeMillis() - result.sysTime;

                    BaseApplication.app.setupNeedChangeAccountCacheModule();

                    // jumpPage is a comma-separated id list. Ids 1, 2 and 3 each set one static
                    // BaseApplication flag to true; other ids and empty pieces are ignored. This
                    // class never resets these flags. A non-integer piece fails with
                    // NumberFormatException and is reported as a failed registration after the
                    // account switch.
                    String jumpPage = result.jumpPage;
                    if (!TextUtils.isEmpty(jumpPage)) {
                        final String[] jumpPageArray = jumpPage.split(",");
                        for (final String jumpPageText : jumpPageArray) {
                            if (!TextUtils.isEmpty(jumpPageText)) {
                                final int jumpPageId = Integer.valueOf(jumpPageText);
                                if (jumpPageId == 1) {
                                    BaseApplication.REGISTER_OPEN_SUBMIT_ACCOUNT_INFO = true;
                                } else if (jumpPageId == 2) {
                                    BaseApplication.REGISTER_OPEN_ADD_PET = true;
                                } else if (jumpPageId == 3) {
                                    BaseApplication.REGISTER_OPEN_RECOMMEND_USER = true;
                                }
                            }
                        }
                    }

                    // Same disabled handling as in login: id 3 sets the vister check flag on the
                    // login account.
                    if (!TextUtils.isEmpty(result.disabled)) {
                        final String[] disabledArray = result.disabled.split(",");
                        for (final String disableIdText : disabledArray) {
                            if (!TextUtils.isEmpty(disableIdText)) {
                                final int disabledId = Integer.valueOf(disableIdText);
                                if (disabledId == 3) {
                                    AccountManager.getInstance().getLoginAccount().setIsNeedCheckVister(true);
                                    newAccount.updateToLoginAccount();
                                }
                            }
                        }
                    }

                    // Only register type 1 remembers the user name as the last login name.
                    if (registerType == 1) {
                        AccountManager.getInstance().saveLastLoginAccountUserName(userName);
                    }

                    // The listener completes before push, resource checks and profile refresh run
                    // on this same thread.
                    callNext(registerController, result);
                    callComplete(registerController);

                    initPush();

                    initUpdateResource();

                    getMyUserInfo(newAccount, false, null);
                } catch (ClientException e) {
                    callError(registerController, e);
                } catch (Exception e) {
                    callError(registerController, new ClientException("注册失败"));
                }
            }
        });
        return registerController;
    }

    /**
     * Resets a password with a verification code. The hash uses the mobile number where login uses
     * the user name: the lowercased password plus mobile, or "" for an empty password. The
     * server's boolean goes to the listener, and local account state is not changed.
     */
    public Controller findPassword(Account account, final String mobile, final String passWord, final String verifyCode, final String countryCode, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s;
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = UserController.this.getPassword(passWord.toLowerCase() + mobile);
                    }
                    boolean result = account.getRemoteUserStore().resetPassword(mobile, s, verifyCode, countryCode);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("修改密码失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Hashes the old and new passwords with the account's user name and sends both. Only when the
     * server returns true is the new hash stored on the current login account, fetched from
     * AccountManager rather than the account passed in, so later relogins use the new password. A
     * null password fails on toLowerCase and is reported with the fixed message.
     */
    public Controller updatePassword(Account account, final String oldPassWord, final String newPassWord, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = account.getRemoteUserStore().updatePassword(account.getCountryCode(), account.getUserName(), UserController.this.getPassword(oldPassWord.toLowerCase() + account.getUserName()), UserController.this.getPassword(newPassWord.toLowerCase() + account.getUserName()));
                    if (result) {
                        // Recomputes the hash sent above. getPassword depends only on its input
                        // and the package signature, so the value matches unless the hashing fails
                        // and returns "".
                        String password = UserController.this.getPassword(newPassWord.toLowerCase() + account.getUserName());
                        Account currentAccount = AccountManager.getInstance().getLoginAccount();
                        currentAccount.setPassword(password);
                        currentAccount.updateToLoginAccount();
                    }
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("修改密码失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Gives the profile stored on the account to the listener right away through
     * callCacheComplete, on the caller's thread, before any background work. With onlyCache the
     * task only completes. Otherwise it fetches the account's own user info and copies about
     * thirty fields into the passed account. It then publishes the account, reports the result,
     * and posts AccountInfoChangeEvent last.
     */
    public Controller getMyUserInfo(Account account, boolean onlyCache, Listener<UserInfoBean> listener) {
        Controller controller = new Controller(account, listener, onlyCache);
        callStart(controller);
        callCacheComplete(controller, account.makeUserInfoBean());
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache-only path completes without callNext, so the listener gets only
                    // the cached bean from makeUserInfoBean.
                    if (onlyCache) {
                        callComplete(controller);
                    } else {
                        UserInfoBean result = account.getRemoteUserStore().getUserInfo(controller.getTag(), account.getUid());
                        account.setNickName(result.user.nickName);
                        account.setAvatar(result.user.icon);
                        // Pets come from the top level of the response, not from result.user,
                        // unlike the name and avatar fields.
                        account.setPets(result.pets);
                        account.setLevel(result.user.level);
                        account.setVip(result.user.vip);
                        account.setAddress(result.user.address);
                        account.setBirthday(result.user.birthday);
                        account.setOpenAge(result.openAge);
                        account.setAuthFlag(result.user.authFlag);
                        account.setExpert(result.user.expert);
                        account.setGender(result.user.gender);
                        account.setLikeNum(result.likeNum);
                        account.setFansNum(result.fansNum);
                        account.setAttNum(result.attNum);
                        account.setShareCount(result.shareCount);
                        account.setSignText(result.user.signText);
                        account.setCode(result.code);
                        account.setCityId(result.user.cityId);
                        account.setCityName(result.user.cityName);
                        account.setActiveDay(result.activeDay);
                        account.setTodayActive(result.todayActive);
                        account.setAuthExplain(result.authExplain);
                        account.setOccupation(result.occupation);
                        account.setHoroscope(result.horoscope);
                        account.setAffective(result.affective);
                        account.setCompleteness(result.completeness);
                        account.setCompletenessCoin(result.completenessCoin);
                        account.setHaunts(result.haunts);
                        account.setCoin(result.coin);
                        account.setInterest(result.interest);
                        account.setPetLife(result.petLife);
                        account.setWantBreeds(result.wantBreeds);
                        account.setCover(result.cover);

                        // One publish after all the field copies, so observers of the login
                        // account see the update as a whole. The change event follows the listener
                        // callbacks.
                        account.updateToLoginAccount();

                        callNext(controller, result);
                        callComplete(controller);

                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());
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
     * Looks up another user. On the DB queue it reads the database row first, then the key-value
     * cache, and reports cache complete or cache fail. It then starts the network fetch. The HTTP
     * task is queued only after the cache callback has been made, so the cached result always
     * comes first. A null response or a response without user data goes to the error path.
     */
    public Controller getUserInfo(final Account account, final long uid, Listener<UserInfoBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database row is checked first; the key-value cache is read only when the
                    // database has nothing for this uid.
                    UserInfoBean cache = account.getLocalUserStore().getUserInfoToDB(uid);
                    if (cache != null) {
                        callCacheComplete(controller, cache);
                    } else {
                        CacheResult<UserInfoBean> cacheResult = account.getLocalUserStore().getUserInfo(uid);
                        if (cacheResult != null && cacheResult.result != null) {
                            cache = cacheResult.result;
                            callCacheComplete(controller, cache);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A cancelled controller gets no network call and no further
                                // callbacks: no callNext, callComplete or callError.
                                if (!controller.isCancel()) {
                                    final UserInfoBean result = account.getRemoteUserStore().getUserInfo(controller.getTag(), uid);
                                    if (result == null || result.user == null) {
                                        throw new ClientException();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Database and chat updates go to the DB queue after the
                                    // listener completes. The chat user info is always updated.
                                    // The full profile goes into the database only when the user
                                    // is followed or a friend, and both events are posted
                                    // afterwards.
                                    runToAsyncCommandQueueWithDB(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatController.getInstance().updatePrivateChatUserInfoSync(account, result.user);

                                            if (result.user.isAttentionOrFriend()) {
                                                account.getLocalUserStore().saveUserInfoToDB(result);
                                            }

                                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(result.user));
                                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                                        }
                                    });

                                    // The key-value cache is written for every uid regardless of
                                    // relation. It runs on the HTTP thread while the DB task may
                                    // still be pending.
                                    account.getLocalUserStore().saveUserInfo(result, uid);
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
     * Same cache-then-network pattern as getUserInfo, but the cache is read on the IO queue and
     * there is no database tier. A null network result is still passed to callNext and completes
     * normally, but only a non-null result replaces the cache.
     */
    public Controller getSysUserInfo(final Account account, final long uid, Listener<SysUserInfoBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<SysUserInfoBean> cache = account.getLocalUserStore().getSysUserInfo(uid);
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
                                    SysUserInfoBean result = account.getRemoteUserStore().getSysUserInfo(uid);

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (result != null) {
                                        account.getLocalUserStore().saveSysUserInfo(result, uid);
                                    }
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
     * Follows a user with a pet id. The user bean is marked followed and AttentionEvent is posted
     * before the request, so the UI updates at once. On failure the flag is cleared and
     * UnAttentionEvent is posted. A null pet fails on pet.id and gets the same undo with the fixed
     * message. After success, the DB queue updates the chat record and the stored relation, then
     * posts the notification and update events.
     */
    public Controller addFriend(final Account account, final UserBean user, final PetBean pet, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user, pet);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    user.setAttention(true);
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));

                    long petId = pet.id;
                    account.getRemoteUserStore().addFriend(user.uid, petId);
                    callNext(controller, true);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            ChatController.getInstance().updatePrivateChatUserIsAttentionSync(account, user.uid, true);

                            // Writes the user's current relation field, whatever value
                            // setAttention left in it, into the local user table.
                            account.getLocalUserStore().updateUserRelationToDB(user.uid, user.relation);

                            EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("关注成功", "关注成功", "关注成功"));
                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                        }
                    });
                } catch (ClientException e) {
                    user.setAttention(false);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    callError(controller, e);
                } catch (Exception e) {
                    user.setAttention(false);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    callError(controller, new ClientException("添加好友失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow as the overload above, without a pet id. The server call takes only the uid.
     */
    public Controller addFriend(final Account account, final UserBean user, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    user.setAttention(true);
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));

                    account.getRemoteUserStore().addFriend(user.uid);
                    callNext(controller, true);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            ChatController.getInstance().updatePrivateChatUserIsAttentionSync(account, user.uid, true);

                            account.getLocalUserStore().updateUserRelationToDB(user.uid, user.relation);

                            EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("关注成功", "关注成功", "关注成功"));
                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                        }
                    });
                } catch (ClientException e) {
                    user.setAttention(false);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    callError(controller, e);
                } catch (Exception e) {
                    user.setAttention(false);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    callError(controller, new ClientException("添加好友失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Unfollows a user and applies the change before the request. Special attention is captured
     * first because it is cleared along with attention here. On failure, attention is restored and
     * special is restored only if it had been set. After success, the DB queue updates the chat
     * record and stored relation and posts the events.
     */
    public Controller delFriend(final Account account, final UserBean user, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                // Read outside the try so both catch blocks can decide whether to restore the
                // special flag and post SpecialAttentionEvent.
                final boolean isSpecailAttention = user.isSpecial();
                try {
                    user.setAttention(false);
                    EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));

                    if (isSpecailAttention) {
                        user.setSpecial(false);
                        EventBusUtil.getInstance().getCommonEventBus().post(new UnSpecialAttentionEvent(user));
                    }

                    account.getRemoteUserStore().delFriend(user.uid);
                    callNext(controller, true);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            ChatController.getInstance().updatePrivateChatUserIsAttentionSync(account, user.uid, false);

                            account.getLocalUserStore().updateUserRelationToDB(user.uid, user.relation);

                            EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("取消关注", "取消关注", "取消关注"));
                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                        }
                    });
                } catch (ClientException e) {
                    user.setAttention(true);
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));

                    if (isSpecailAttention) {
                        user.setSpecial(true);
                        EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));
                    }

                    callError(controller, e);
                } catch (Exception e) {
                    user.setAttention(true);
                    EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));

                    if (isSpecailAttention) {
                        user.setSpecial(true);
                        EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));
                    }

                    callError(controller, new ClientException("删除好友失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reads a page of a user's fans. Only the first page, time 0, is read from the cache, and only
     * when needCache is true; otherwise no cache callback is made at all. The network result is
     * normalised so neither the bean nor its list is null. Only the first page is written back to
     * the cache.
     */
    public Controller getUserFanses(final Account account, final boolean needCache, final long uid, final long time, final int pageNum, final int pageSize, Listener<GetUserFansesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetUserFansesBean> cache = account.getLocalUserStore().getUserFanses(uid, time, pageNum, pageSize);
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
                                    GetUserFansesBean result = account.getRemoteUserStore().getUserFanses(controller.getTag(), uid, time, pageNum, pageSize);

                                    if (result == null) {
                                        result = new GetUserFansesBean();
                                    }

                                    if (result.fans == null) {
                                        result.fans = new ArrayList<FansUserBean>();
                                    } else {
                                        // Only the caller's own fans list is copied into the local
                                        // user table, one saveUserToDB per non-null entry, on the
                                        // DB queue.
                                        if (account.getUid() == uid) {
                                            final List<FansUserBean> fansUserBeans = result.fans;
                                            runToAsyncCommandQueueWithDB(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (final FansUserBean fansUserBean : fansUserBeans) {
                                                        if (fansUserBean != null) {
                                                            account.getLocalUserStore().saveUserToDB(fansUserBean.user);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // A null response reaches the listener as an empty bean with
                                    // an empty fans list, not as an error.
                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalUserStore().saveUserFanses(result, uid, time, pageNum, pageSize);
                                    }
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
     * Reads a page of a user's follows, optionally merged with the follows shared with the caller.
     * needCommonAttentions fetches the shared list from the server and puts it first.
     * filterCommonAttentions removes shared entries from the page, using the cached shared list
     * when it was not fetched. The cache phase merges the two cached lists the same way and
     * reports cache fail when the merged list is empty.
     */
    public Controller getUserAttentions(final Account account, final boolean needCache, final boolean needCommonAttentions, final boolean filterCommonAttentions, final long uid, final long time, final int pageNum, final int pageSize, Listener<GetUserAttentionsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        GetUserAttentionsBean commonCache = null;
                        if (needCommonAttentions) {
                            CacheResult<GetUserAttentionsBean> cacheResult = account.getLocalUserStore().getCommonAttentions(uid);
                            if (cacheResult != null && cacheResult.result != null) {
                                commonCache = cacheResult.result;
                            }
                        }

                        GetUserAttentionsBean localCache = null;
                        if (time == 0) {
                            CacheResult<GetUserAttentionsBean> cacheResult = account.getLocalUserStore().getUserAttentions(uid, time, pageNum, pageSize);
                            if (cacheResult != null && cacheResult.result != null) {
                                localCache = cacheResult.result;
                            }
                        }

                        // Missing cache entries become empty beans with empty lists, so the merge
                        // below never deals with null.
                        if (commonCache == null) {
                            commonCache = new GetUserAttentionsBean();
                        }

                        if (commonCache.attentions == null) {
                            commonCache.attentions = new ArrayList<AttentionUserBean>();
                        }

                        for (AttentionUserBean attentionUserBean : commonCache.attentions) {
                            attentionUserBean.isCommon = true;
                        }

                        if (localCache == null) {
                            localCache = new GetUserAttentionsBean();
                        }

                        if (localCache.attentions == null) {
                            localCache.attentions = new ArrayList<AttentionUserBean>();
                        }

                        // Drops from the page every entry that List.contains finds in the shared
                        // list, so matching uses AttentionUserBean.equals. The shared entries are
                        // then put at the front. For example, shared [A, B] and page [B, C, D]
                        // become [A, B, C, D], with commonAttentionCount 2.
                        Iterator<AttentionUserBean> localCacheIterator = localCache.attentions.iterator();
                        while (localCacheIterator.hasNext()) {
                            AttentionUserBean attentionUserBean = localCacheIterator.next();
                            if (commonCache.attentions.contains(attentionUserBean)) {
                                localCacheIterator.remove();
                            }
                        }

                        localCache.attentions.addAll(0, commonCache.attentions);

                        if (!localCache.attentions.isEmpty()) {
                            localCache.commonAttentionCount = commonCache.attentions.size();
                            callCacheComplete(controller, localCache);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetUserAttentionsBean commonResult = null;
                                    if (needCommonAttentions) {
                                        // The shared list is always fetched as its first page with
                                        // 10 entries (time 0, page 1, size 10), whatever page of
                                        // follows is requested.
                                        commonResult = account.getRemoteUserStore().getCommonAttentions(controller.getTag(), uid, 0, 1, 10);
                                    } else if (filterCommonAttentions) {
                                        CacheResult<GetUserAttentionsBean> cacheResult = account.getLocalUserStore().getCommonAttentions(uid);
                                        if (cacheResult != null && cacheResult.result != null) {
                                            commonResult = cacheResult.result;
                                        }
                                    }

                                    GetUserAttentionsBean httpResult = account.getRemoteUserStore().getUserAttentions(controller.getTag(), uid, time, pageNum, pageSize);

                                    if (commonResult == null) {
                                        commonResult = new GetUserAttentionsBean();
                                    }

                                    if (commonResult.attentions == null) {
                                        commonResult.attentions = new ArrayList<AttentionUserBean>();
                                    }

                                    for (AttentionUserBean attentionUserBean : commonResult.attentions) {
                                        attentionUserBean.isCommon = true;
                                    }

                                    if (httpResult == null) {
                                        httpResult = new GetUserAttentionsBean();
                                    }

                                    if (httpResult.attentions == null) {
                                        httpResult.attentions = new ArrayList<AttentionUserBean>();
                                    }

                                    // The raw lists are cached before filtering and prepending.
                                    // The cache holds them unmerged, and the cache phase merges
                                    // them again on the next read.
                                    if (time == 0) {
                                        account.getLocalUserStore().saveCommonAttentions(commonResult, uid);
                                        account.getLocalUserStore().saveUserAttentions(httpResult, uid, time, pageNum, pageSize);
                                    }

                                    // Filtering here follows filterCommonAttentions alone and
                                    // prepending follows needCommonAttentions alone. With both
                                    // true, the result matches the cache-phase merge.
                                    if (filterCommonAttentions) {
                                        Iterator<AttentionUserBean> httpCacheIterator = httpResult.attentions.iterator();
                                        while (httpCacheIterator.hasNext()) {
                                            AttentionUserBean attentionUserBean = httpCacheIterator.next();
                                            if (commonResult.attentions.contains(attentionUserBean)) {
                                                httpCacheIterator.remove();
                                            }
                                        }
                                    }

                                    if (needCommonAttentions) {
                                        httpResult.attentions.addAll(0, commonResult.attentions);
                                    }

                                    // Only the caller's own follows list is copied into the local
                                    // user table, including any prepended shared entries.
                                    if (account.getUid() == uid) {
                                        final List<AttentionUserBean> attentionUserBeans = httpResult.attentions;
                                        runToAsyncCommandQueueWithDB(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (final AttentionUserBean attentionUserBean : attentionUserBeans) {
                                                    if (attentionUserBean != null) {
                                                        account.getLocalUserStore().saveUserToDB(attentionUserBean.user);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // commonAttentionCount is the number of shared entries
                                    // returned or cached. commonAttentionTotalCount is the
                                    // server's count field, which keeps the bean default when no
                                    // shared list was loaded.
                                    httpResult.commonAttentionCount = commonResult.attentions.size();
                                    httpResult.commonAttentionTotalCount = commonResult.count;
                                    callNext(controller, httpResult);
                                    callComplete(controller);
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
     * Reads only the follows shared with uid. Unlike the other readers, the cache is read whenever
     * needCache is true, not only for time 0, and it is keyed by uid alone. Each entry is marked
     * as shared, and only the time 0 page is written back.
     */
    public Controller getUserCommonAttentions(final Account account, final boolean needCache, final long uid, final long time, final int pageNum, final int pageSize, Listener<GetUserAttentionsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        CacheResult<GetUserAttentionsBean> cacheResult = account.getLocalUserStore().getCommonAttentions(uid);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {

                                    GetUserAttentionsBean httpResult = account.getRemoteUserStore().getCommonAttentions(controller.getTag(), uid, time, pageNum, pageSize);

                                    if (httpResult == null) {
                                        httpResult = new GetUserAttentionsBean();
                                        // commonAttentionCount is set only on a bean created for a
                                        // null response; a real response keeps whatever value the
                                        // server sent.
                                        httpResult.commonAttentionCount = 0;
                                    }

                                    if (httpResult.attentions == null) {
                                        httpResult.attentions = new ArrayList<AttentionUserBean>();
                                    }

                                    for (AttentionUserBean attentionUserBean : httpResult.attentions) {
                                        attentionUserBean.isCommon = true;
                                    }

                                    callNext(controller, httpResult);
                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalUserStore().saveCommonAttentions(httpResult, uid);
                                    }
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
     * Same pattern as getUserFanses for friends: the first page comes from the cache when allowed,
     * the network result is normalised, the caller's own list is copied into the user table, and
     * page time 0 is written back.
     */
    public Controller getUserFriends(final Account account, final boolean needCache, final long uid, final long time, final int pageNum, final int pageSize, Listener<GetUserFriendsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetUserFriendsBean> cache = account.getLocalUserStore().getFriendUsers(uid, time, pageNum, pageSize);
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
                                    GetUserFriendsBean result = account.getRemoteUserStore().getFriendUsers(controller.getTag(), uid, time, pageNum, pageSize);

                                    if (result == null) {
                                        result = new GetUserFriendsBean();
                                    }

                                    if (result.friends == null) {
                                        result.friends = new ArrayList<AttentionUserBean>();
                                    } else {
                                        if (account.getUid() == uid) {
                                            final List<AttentionUserBean> friendUserBeans = result.friends;
                                            runToAsyncCommandQueueWithDB(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (final AttentionUserBean friendUserBean : friendUserBeans) {
                                                        if (friendUserBean != null) {
                                                            account.getLocalUserStore().saveUserToDB(friendUserBean.user);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalUserStore().saveFriendUsers(result, uid, time, pageNum, pageSize);
                                    }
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
     * Not applied ahead of the server: the account changes only after the server returns a
     * non-null bean. The icon is applied only when non-empty; nickname and gender are always
     * applied. A null response is reported as an error without changing anything locally.
     */
    public Controller updateAccountInfo(Account account, final String nickName, final String icon, final int gender, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, nickName, icon, gender);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateAccountInfo(nickName, icon, gender);
                    if (userInfoBean != null) {
                        if (!TextUtils.isEmpty(icon)) {
                            account.setAvatar(icon);
                        }
                        account.setNickName(nickName);
                        account.setGender(gender);
                        account.updateToLoginAccount();

                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException("更新数据失败"));
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Applies the new nickname and posts AccountInfoChangeEvent before the request. The previous
     * value, captured outside the try, is restored and the event reposted if the request fails.
     * Unlike most profile fields, the completeness score is not refreshed.
     */
    public Controller updateNickName(Account account, final String nickName, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, nickName);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldNickName = account.getNickName();
                try {
                    account.setNickName(nickName);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    account.getRemoteUserStore().updateNickName(nickName);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setNickName(oldNickName);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Copies the server's completeness score into the account and posts
     * AccountInfoCompletenessEvent. A null bean leaves the account as is. The field update methods
     * call it only when the old value was empty or zero, so only filling a field for the first
     * time refreshes the score; updatePetLife calls it on every success.
     */
    private void updateLocalAccountInfoCompleteness(Account account, UserInfoBean userInfoBean) {
        if (userInfoBean != null) {
            account.setCompleteness(userInfoBean.completeness);
            account.updateToLoginAccount();
            EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoCompletenessEvent());
        }
    }

    /**
     * Shows the local image file as the avatar right away while the server gets the uploaded
     * iconUrl. On success only the need-update flag is cleared. The account keeps the file Uri as
     * its avatar, and the remote URL is not written back here. On failure the previous avatar is
     * restored and the event reposted.
     */
    public Controller updateAvatar(Account account, final String iconFilePath, final String iconUrl, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, iconFilePath, iconUrl);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldAvatar = account.getAvatar();
                try {
                    account.setAvatar(Uri.fromFile(new File(iconFilePath)).toString());
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateAvatar(iconUrl);
                    account.setIsNeedUpdateAccountInfo(false);
                    account.updateToLoginAccount();

                    callNext(controller, true);
                    callComplete(controller);

                    // An empty or null previous avatar counts as first set, and only then is
                    // completeness refreshed from the server response.
                    if (TextUtils.isEmpty(oldAvatar)) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setAvatar(oldAvatar);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setAvatar(oldAvatar);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Applies gender before the request and restores it on failure. Gender never triggers a
     * completeness refresh here.
     */
    public Controller updateGender(Account account, final int gender, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, gender);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldGender = account.getGender();
                try {
                    account.setGender(gender);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    account.getRemoteUserStore().updateGender(gender);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setGender(oldGender);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The account stores the birthday as epoch milliseconds parsed with "yyyy-MM-dd" in the
     * device's default time zone, so "2001-02-03" becomes local midnight of that day. The server
     * gets the original string. A parse failure happens before the account changes and leads to
     * the fixed-message error.
     */
    public Controller updateAge(Account account, final String birthday, final int openAge, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, birthday);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                long oldBirthday = account.getBirthday();
                int oldOpenAge = account.getOpenAge();
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                    long birthdayTime = f.parse(birthday).getTime();
                    account.setBirthday(birthdayTime);
                    account.setOpenAge(openAge);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateAge(birthday, openAge);

                    callNext(controller, true);
                    callComplete(controller);

                    // A stored birthday of 0 means none was set, so only the first birthday
                    // refreshes completeness.
                    if (oldBirthday == 0) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setBirthday(oldBirthday);
                    account.setOpenAge(oldOpenAge);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setBirthday(oldBirthday);
                    account.setOpenAge(oldOpenAge);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Applies before the request and restores on failure. 0 counts as unset, so only the first
     * non-zero value refreshes completeness.
     */
    public Controller updateAffective(Account account, final int affective, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, affective);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldAffective = account.getAffective();
                try {
                    account.setAffective(affective);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateAffective(affective);

                    callNext(controller, true);
                    callComplete(controller);

                    if (oldAffective == 0) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setAffective(oldAffective);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setAffective(oldAffective);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow as updateAffective: 0 counts as unset, and the old value is restored with a
     * reposted event on failure.
     */
    public Controller updateHoroscope(Account account, final int horoscope, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, horoscope);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldHoroscope = account.getHoroscope();
                try {
                    account.setHoroscope(horoscope);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateHoroscope(horoscope);

                    callNext(controller, true);
                    callComplete(controller);

                    if (oldHoroscope == 0) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setHoroscope(oldHoroscope);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setHoroscope(oldHoroscope);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow with a long id. A previous value of 0 counts as unset and triggers the
     * completeness refresh.
     */
    public Controller updateOccupation(Account account, final long occupation, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, occupation);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                long oldOccupation = account.getOccupation();
                try {
                    account.setOccupation(occupation);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateOccupation(occupation);

                    callNext(controller, true);
                    callComplete(controller);

                    if (oldOccupation == 0) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setOccupation(oldOccupation);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setOccupation(oldOccupation);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Resolves province and city synchronously from BusinessControllers. When the city is found,
     * the display name becomes the province name, a space and the city name, for example "P" and
     * "C" give "P C". The id is always updated. Unlike the other field updates, completeness is
     * refreshed before callNext, when the old city name was empty. On failure both name and id are
     * restored.
     */
    public Controller updateCity(final Account account, final int cityId, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, cityId);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldCityName = account.getCityName();
                int oldCityId = account.getCityId();
                try {
                    ProvinceBean provinceBean = BusinessControllers.getInstance().getProvinceByCityIdSync(cityId);

                    CityBean city = BusinessControllers.getInstance().getCityByIdSync(cityId);
                    if (city != null) {
                        account.setCityName(provinceBean.provinceName + " " + city.name);
                    }

                    account.setCityId(cityId);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateCity(cityId);

                    if (TextUtils.isEmpty(oldCityName)) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setCityName(oldCityName);
                    account.setCityId(oldCityId);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Applies the signature before the request. An empty or null previous signature triggers the
     * completeness refresh, and failure restores the old text.
     */
    public Controller updateSignText(Account account, final String signText, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, signText);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldSignText = account.getSignText();
                try {
                    account.setSignText(signText);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateSignText(signText);

                    callNext(controller, true);
                    callComplete(controller);

                    if (TextUtils.isEmpty(oldSignText)) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setSignText(oldSignText);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setSignText(oldSignText);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow as updateSignText for interests: applied first, restored on failure, and
     * completeness refreshed only when the old value was empty.
     */
    public Controller updateInterest(Account account, final String interest, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, interest);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldInterest = account.getInterest();
                try {
                    account.setInterest(interest);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateInterest(interest);

                    callNext(controller, true);
                    callComplete(controller);

                    if (TextUtils.isEmpty(oldInterest)) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setInterest(oldInterest);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setInterest(oldInterest);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same flow for haunts: applied first, restored on failure, and completeness refreshed only
     * for the first non-empty value.
     */
    public Controller updateHaunts(Account account, final String haunts, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, haunts);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                String oldHaunts = account.getHaunts();
                try {
                    account.setHaunts(haunts);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateHaunts(haunts);

                    callNext(controller, true);
                    callComplete(controller);

                    if (TextUtils.isEmpty(oldHaunts)) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setHaunts(oldHaunts);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setHaunts(oldHaunts);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Stores the chosen breed beans on the account but sends only their ids, collected in list
     * order. Completeness is refreshed when the previous list was null or empty. A null list fails
     * while collecting ids after the account was changed, and the catch restores the old list.
     */
    public Controller updateWantBreeds(Account account, final List<PetBreedBean> wantBreeds, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, wantBreeds);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBreedBean> oldWantBreeds = account.getWantBreedIds();
                try {
                    account.setWantBreeds(wantBreeds);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    List<Long> ids = new ArrayList<Long>();
                    for (PetBreedBean petBreedBean : wantBreeds) {
                        ids.add(petBreedBean.id);
                    }

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updateWantBreedIds(ids);

                    callNext(controller, true);
                    callComplete(controller);

                    if (oldWantBreeds == null || oldWantBreeds.size() == 0) {
                        updateLocalAccountInfoCompleteness(account, userInfoBean);
                    }
                } catch (ClientException e) {
                    account.setWantBreeds(oldWantBreeds);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setWantBreeds(oldWantBreeds);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Applies before the request and restores on failure. Unlike the other fields, completeness is
     * refreshed after every successful update, whatever the old value.
     */
    public Controller updatePetLife(Account account, final int petLife, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, petLife);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldPetLife = account.getPetLife();
                try {
                    account.setPetLife(petLife);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    UserInfoBean userInfoBean = account.getRemoteUserStore().updatePetLife(petLife);

                    callNext(controller, true);
                    callComplete(controller);

                    updateLocalAccountInfoCompleteness(account, userInfoBean);
                } catch (ClientException e) {
                    account.setPetLife(oldPetLife);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, e);
                } catch (Exception e) {
                    account.setPetLife(oldPetLife);
                    account.updateToLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new AccountInfoChangeEvent());

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Sends id, type and image to the server in that order, which differs from the parameter
     * order. The listener gets true once the call returns, and no local state changes.
     */
    public Controller backgroundUpdate(Account account, final int type, final long id, final String image, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, image);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteUserStore().backgroundUpdate(id, type, image);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Lists chat backgrounds of a type. The cache is used only for page 1 with needCache. The
     * server call also takes the screen density from ScreenUtils, so results depend on the device.
     * A null response is an error rather than an empty list, and page 1 is written back to the
     * cache.
     */
    public Controller userBackgroundList(final Account account, final int type, final int pageNo, final int pageSize, final boolean needCache, Listener<GetChatBackGroundListBean> listener) {
        final Controller controller = new Controller(account, listener, pageNo, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNo == 1 && needCache) {
                        CacheResult<GetChatBackGroundListBean> cache = account.getLocalUserStore().getUserBackGrounds(pageNo, pageSize, type);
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
                                    GetChatBackGroundListBean result = account.getRemoteUserStore().userBackgroundList(pageNo, type, pageSize, ScreenUtils.getDpi(BaseApplication.app));

                                    if (result == null) {
                                        throw new ClientException();
                                    }

                                    if (result.backgrounds == null) {
                                        result.backgrounds = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (pageNo == 1) {
                                        account.getLocalUserStore().saveUserBackgrounds(result, pageNo, pageSize, type);
                                    }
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
     * Applies the notice setting before the request and restores it on failure, but posts no
     * events in either case.
     */
    public Controller updateNoticeSetting(final Account account, final int noticeSetting, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, noticeSetting);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                int oldNoticeSetting = account.getNoticeSetting();
                try {
                    account.setNoticeSetting(noticeSetting);
                    account.updateToLoginAccount();

                    account.getRemoteUserStore().updateNoticeSetting(noticeSetting);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    account.setNoticeSetting(oldNoticeSetting);
                    account.updateToLoginAccount();

                    callError(controller, e);
                } catch (Exception e) {
                    account.setNoticeSetting(oldNoticeSetting);
                    account.updateToLoginAccount();

                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Passes only the address field of the response to the listener. A null response fails on the
     * field access and is reported with the fixed message.
     */
    public Controller getDeliveryAddress(Account account, Listener<DeliveryAddressBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    GetDeliveryAddressBean address = account.getRemoteUserStore().getDeliveryAddress(controller.getTag());

                    callNext(controller, address.address);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    public Controller updateDeliveryAddress(Account account, final String name, final String mobile, final String area, final int cityId, final String address, final String post, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, name, mobile, area, address, post);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // cityId goes to the server although it is not among the controller arguments.
                    account.getRemoteUserStore().updateDeliveryAddress(controller.getTag(), name, mobile, area, cityId, address, post);

                    callNext(controller, true);
                    callComplete(controller);

                    // EditAddressSuccessEvent is posted only after the listener has completed, and
                    // never on failure.
                    EventBusUtil.getInstance().getCommonEventBus().post(new EditAddressSuccessEvent());
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    public Controller updateLocation(Account account, final double lat, final double lng, final String addr, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Coordinates are scaled by 1,000,000 and truncated to long, as in register;
                    // 22.25 becomes 22250000.
                    account.getRemoteUserStore().updateLocation((long) (lat * 1E6), (long) (lng * 1E6), addr);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("上传经纬度失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Blocks a user. UnAttentionEvent and UnSpecialAttentionEvent are posted for whatever the user
     * currently has, then BlackEvent, all before the request. This method never changes the user's
     * flags, so the catch blocks read the same values again and post the opposite events plus
     * UnBlackEvent. After success, the DB queue clears the chat follow flag, stores the relation
     * and posts update events.
     */
    public Controller setBlack(Account account, final UserBean user, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {

                    final boolean isAttention = user.isAttention();
                    if (isAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    }

                    final boolean isSpecialAttention = user.isSpecial();
                    if (isSpecialAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new UnSpecialAttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new BlackEvent(user));

                    account.getRemoteUserStore().setBlack(user.uid);

                    callNext(controller, true);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            ChatController.getInstance().updatePrivateChatUserIsAttentionSync(account, user.uid, false);

                            account.getLocalUserStore().updateUserRelationToDB(user.uid, user.relation);

                            // The unfollow notification is shown only when the user was followed
                            // at the time of blocking.
                            if (isAttention) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("取消关注", "取消关注", "取消关注"));
                            }
                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                        }
                    });
                } catch (ClientException e) {

                    final boolean isAttention = user.isAttention();
                    if (isAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    }

                    final boolean isSpecialAttention = user.isSpecial();
                    if (isSpecialAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnBlackEvent(user));

                    callError(controller, e);
                } catch (Exception e) {

                    final boolean isAttention = user.isAttention();
                    if (isAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    }

                    final boolean isSpecialAttention = user.isSpecial();
                    if (isSpecialAttention) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnBlackEvent(user));

                    callError(controller, new ClientException("设置黑名单失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Posts UnBlackEvent before the request and BlackEvent if it fails. The user bean itself is
     * not modified.
     */
    public Controller cancelBlack(Account account, final UserBean user, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnBlackEvent(user));

                    account.getRemoteUserStore().cancelBlack(user.uid);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {

                    EventBusUtil.getInstance().getCommonEventBus().post(new BlackEvent(user));

                    callError(controller, e);
                } catch (Exception e) {

                    EventBusUtil.getInstance().getCommonEventBus().post(new BlackEvent(user));

                    callError(controller, new ClientException("取消黑名单失败"));
                }
            }
        });
        return controller;
    }

    public Controller getBlackList(Account account, boolean needCache, final int pageNo, final int pageSize, Listener<GetBlackUserList> listener) {
        Controller controller = new Controller(account, listener, needCache, pageNo, pageSize);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always read from the network. A null response or list becomes an empty list
                    // rather than an error.
                    GetBlackUserList result = account.getRemoteUserStore().getBlackList(pageNo, pageSize);

                    if (result == null) {
                        result = new GetBlackUserList();
                    }

                    if (result.blackList == null) {
                        result.blackList = new ArrayList<>();
                    }

                    callNext(controller, result);
                    callComplete(controller);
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
     * Syncs bilateral Weibo friends, paging 20 at a time from page 1. Friends whose ids were
     * uploaded before go straight to the full list. New ones from each page are uploaded in one
     * batch; their ids are added to the persisted uploaded list, and they join the full list. The
     * server's list of registered contacts then splits the full list into invited and uninvited.
     */
    public Controller syncSinaContacts(final Account account, final String sinaAccessToken, final String sinaUid, Listener<InviteFriendsBean> listener) {
        Controller controller = new Controller(account, listener, sinaAccessToken, sinaUid);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<String> uploadedContact = LocalSystemStore.getInstance().getUploadedWeiboContact(BaseApplication.app);

                    LinkedList<ContactUserBean> localWeiboContacts = new LinkedList<>();
                    LinkedList<ContactUserBean> allWeiboContacts = new LinkedList<>();
                    GetSinaFriendsBean result;
                    int page = 1;
                    // Paging stops when the response is null, error_code is not 0, or a page has
                    // no users. A failing page ends the loop without an error; matching continues
                    // with what was collected.
                    while ((result = account.getRemoteSinaStore().getBilateral(sinaAccessToken, sinaUid, page, 20)) != null && result.error_code == 0) {
                        List<SinaFriendBean> users = result.users;
                        if (users == null || users.isEmpty()) {
                            break;
                        }

                        for (SinaFriendBean user : users) {
                            ContactUserBean weiboContactBean = new ContactUserBean();
                            // A non-empty remark takes priority over the friend's name. The
                            // account key is the numeric id as a decimal string.
                            weiboContactBean.name = TextUtils.isEmpty(user.remark) ? user.name : user.remark;
                            weiboContactBean.account = String.valueOf(user.id);
                            weiboContactBean.icon = user.profile_image_url;
                            if (uploadedContact.contains(weiboContactBean.account)) {
                                allWeiboContacts.add(weiboContactBean);
                            } else {
                                localWeiboContacts.add(weiboContactBean);
                            }
                        }

                        // When every friend on the page was uploaded before, the upload is skipped
                        // and the next page fetched.
                        if (localWeiboContacts.isEmpty()) {
                            page++;
                            continue;
                        }

                        UploadContactsBean weiboContactBeans = new UploadContactsBean();
                        weiboContactBeans.list = localWeiboContacts;

                        // Cancellation or an upload the server rejects ends the paging loop. The
                        // uploaded-id list is saved only after a successful upload.
                        if (controller.isCancel() || !account.getRemoteUserStore().weiboContactsUserUpload(weiboContactBeans)) {
                            break;
                        }

                        for (ContactUserBean weiboContact : localWeiboContacts) {
                            uploadedContact.add(weiboContact.account);
                        }
                        LocalSystemStore.getInstance().saveUploadedWeiboContact(BaseApplication.app, uploadedContact);

                        allWeiboContacts.addAll(localWeiboContacts);

                        localWeiboContacts.clear();
                        page++;
                    }

                    // A cancelled controller returns without any callback.
                    if (controller.isCancel()) {
                        return;
                    }

                    GetContactUsersBean contactUsers = account.getRemoteUserStore().getUploadWeiboContactsUser();

                    if (contactUsers == null || contactUsers.users == null) {
                        callError(controller, new ClientException());
                        return;
                    }

                    // localWeiboContacts is reused to hold the invited result. Each server user
                    // removes the first matching account from the full list and is added at the
                    // front. For example, server users [P, Q] that both match give invited [Q, P],
                    // and whatever is left in the full list becomes uninvited.
                    localWeiboContacts.clear();
                    for (ContactUserBean contactUser : contactUsers.users) {
                        Iterator<ContactUserBean> weiboContactsIterator = allWeiboContacts.iterator();
                        while (weiboContactsIterator.hasNext()) {
                            ContactUserBean weiboContact = weiboContactsIterator.next();
                            if (contactUser.account.equals(weiboContact.account)) {
                                weiboContactsIterator.remove();
                                localWeiboContacts.addFirst(contactUser);
                                break;
                            }
                        }
                    }

                    InviteFriendsBean inviteFriendsBean = new InviteFriendsBean();
                    inviteFriendsBean.invited = localWeiboContacts;
                    inviteFriendsBean.unInvite = allWeiboContacts;
                    callNext(controller, inviteFriendsBean);

                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("同步联系人失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reads every contact and then each of its phone numbers. Numbers are normalised and sorted by
     * whether they were uploaded before. New numbers are uploaded in batches of 100, with the
     * remainder sent after the loop. The server's registered list then splits the full list into
     * invited and uninvited, as in the Weibo sync. Both cursors are closed in the finally block on
     * every path, including early returns.
     */
    public Controller syncPhoneContacts(final Account account, final Context context, Listener<InviteFriendsBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                LinkedList<ContactUserBean> localPhoneContacts = new LinkedList<>();
                LinkedList<ContactUserBean> allPhoneContacts = new LinkedList<>();
                Cursor phone = null;
                Cursor cursor = null;
                try {
                    LinkedList<String> uploadedContact =  LocalSystemStore.getInstance().getUploadedPhoneContact(BaseApplication.app);
                    cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    boolean isBreak = false;

                    String contactName;
                    long contactId;
                    String phoneNumber;

                    while (cursor != null && cursor.moveToNext()) {
                        // Closes the previous contact's phone cursor before the next query, so at
                        // most one phone cursor is open at a time.
                        if (phone != null && !phone.isClosed()) {
                            phone.close();
                            phone = null;
                        }

                        //get contact id and name
                        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        //query contact mobile phone data
                        phone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);

                        // Reads each number of the current contact. Empty numbers add nothing, but
                        // the batch-size check below still runs for them.
                        while (phone != null && phone.moveToNext()) {
                            phoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                // Strips every space, hyphen and "+86" anywhere in the string, so
                                // "+86 123-4567" becomes "1234567". The same number under two
                                // contacts is added twice.
                                phoneNumber = phoneNumber.replace(" ", "");
                                phoneNumber = phoneNumber.replace("-", "");
                                phoneNumber = phoneNumber.replace("+86", "");
                                ContactUserBean contactBean = new ContactUserBean();
                                contactBean.name = contactName;
                                contactBean.account = phoneNumber;
                                if (uploadedContact.contains(phoneNumber)) {
                                    allPhoneContacts.add(contactBean);
                                } else {
                                    localPhoneContacts.add(contactBean);
                                }
                            }

                            // The batch grows by at most one per row and is cleared after each
                            // successful upload, so the exact size check catches every full batch.
                            // A cancelled controller or a rejected upload sets isBreak, which ends
                            // both loops.
                            if (localPhoneContacts.size() == 100) {
                                UploadContactsBean bean = new UploadContactsBean();
                                bean.list = localPhoneContacts;
                                if (controller.isCancel() || !account.getRemoteUserStore().phoneContactsUserUpload(bean)) {
                                    isBreak = true;
                                    break;
                                }
                                for (ContactUserBean contactUserBean : localPhoneContacts) {
                                    uploadedContact.add(contactUserBean.account);
                                }
                                LocalSystemStore.getInstance().saveUploadedPhoneContact(BaseApplication.app, uploadedContact);

                                allPhoneContacts.addAll(localPhoneContacts);

                                localPhoneContacts.clear();
                            }
                        }

                        // Carries the inner break out to the contacts loop.
                        if (isBreak) {
                            break;
                        }
                    }

                    // Uploads the final partial batch. If it is cancelled or rejected, those
                    // numbers are not recorded as uploaded and do not join the full list, but no
                    // error is reported.
                    if (!localPhoneContacts.isEmpty()) {
                        UploadContactsBean bean = new UploadContactsBean();
                        bean.list = localPhoneContacts;
                        if (!controller.isCancel() && account.getRemoteUserStore().phoneContactsUserUpload(bean)) {
                            for (ContactUserBean contactUserBean : localPhoneContacts) {
                                uploadedContact.add(contactUserBean.account);
                            }
                            LocalSystemStore.getInstance().saveUploadedPhoneContact(BaseApplication.app, uploadedContact);

                            allPhoneContacts.addAll(localPhoneContacts);

                            localPhoneContacts.clear();
                        }
                    }

                    if (controller.isCancel()) {
                        return;
                    }

                    GetContactUsersBean contactUsers = account.getRemoteUserStore().getUploadPhoneContactsUser();

                    if (contactUsers == null || contactUsers.users == null) {
                        callError(controller, new ClientException());
                        return;
                    }

                    // Matching works as in the Weibo sync, except that matches are added at the
                    // end, so invited keeps the server's order.
                    localPhoneContacts.clear();
                    for (ContactUserBean contactUser : contactUsers.users) {
                        Iterator<ContactUserBean> phoneContactsIterator = allPhoneContacts.iterator();
                        while (phoneContactsIterator.hasNext()) {
                            ContactUserBean phoneContact = phoneContactsIterator.next();
                            if (contactUser.account.equals(phoneContact.account)) {
                                phoneContactsIterator.remove();
                                localPhoneContacts.addLast(contactUser);
                                break;
                            }
                        }
                    }

                    InviteFriendsBean inviteFriendsBean = new InviteFriendsBean();
                    inviteFriendsBean.invited = localPhoneContacts;
                    inviteFriendsBean.unInvite = allPhoneContacts;
                    callNext(controller, inviteFriendsBean);

                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("同步联系人失败"));
                } finally {
                    // Runs after early returns too, so both cursors are released whether the sync
                    // completes, is cancelled or fails.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    if (phone != null && !phone.isClosed()) {
                        phone.close();
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Binds an external account. A non-empty password is hashed with oauthAccount as the name
     * part, as in login. The server's boolean goes to the listener, and the login account is not
     * updated.
     */
    public Controller accountBind(Account account, final int type, final String oauthAccount, final String verifyCode, final String passWord, final String thirdName, final String token, final long expireTime, final String countryCode, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, type, oauthAccount, verifyCode, passWord, token, expireTime);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    String s;
                    if (TextUtils.isEmpty(passWord)) {
                        s = "";
                    } else {
                        s = UserController.this.getPassword(passWord.toLowerCase() + oauthAccount);
                    }
                    boolean result = account.getRemoteUserStore().accountBind(type, oauthAccount, verifyCode, s, thirdName, token, expireTime, countryCode);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("绑定失败"));
                }
            }
        });

        return controller;
    }

    public Controller cancelAccountBind(Account account, final int type, final String oauthAccount, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, type, oauthAccount, type, oauthAccount);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the server's boolean result to the listener; local state is not
                    // changed.
                    boolean result = account.getRemoteUserStore().cancelAccountBind(type, oauthAccount);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("取消绑定失败"));
                }
            }
        });
        return controller;
    }

    public Controller getBindAccountList(Account account, Listener<List<BindAccount>> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    GetBindAccountsBean result = account.getRemoteUserStore().bindAccountList();

                    // Passes only the accounts list to the listener. A null response fails on the
                    // field access and is reported with the fixed message.
                    callNext(controller, result.accounts);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    public Controller getUserWealth(Account account, Listener<UserWealthBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
                                     @Override
                                     public void run() {
                                         try {
                                             // The result goes to the listener as returned,
                                             // including null.
                                             UserWealthBean result = account.getRemoteUserStore().getUserWealth();

                                             callNext(controller, result);
                                             callComplete(controller);
                                         } catch (ClientException e) {
                                             callError(controller, e);
                                         } catch (Exception e) {
                                             callError(controller, new ClientException("获取数据失败"));
                                         }
                                     }
                                 }
        );
        return controller;
    }

    /**
     * Runs wholly on the HTTP runner. The cache is read and written for pageNo 1 or below, so 0
     * and negative pages share that cache entry. The cached result is reported before the network
     * call in the same task, and a null network result becomes an empty list.
     */
    public Controller getRecommendUsers(Account account, final int pageNo, final int pageSize, Listener<GetRecommendUsersBean> listener) {
        Controller controller = new Controller(account, listener, pageNo, pageSize);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNo <= 1) {
                        CacheResult<GetRecommendUsersBean> cache = account.getLocalUserStore().getRecommendUsers(pageNo, pageSize);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    GetRecommendUsersBean result = account.getRemoteUserStore().getRecommendUsers(pageNo, pageSize);

                    if (result == null) {
                        result = new GetRecommendUsersBean();
                    }

                    if (result.users == null) {
                        result.users = new ArrayList<>();
                    }

                    callNext(controller, result);
                    callComplete(controller);

                    if (pageNo <= 1) {
                        account.getLocalUserStore().saveRecommendUsers(result, pageNo, pageSize);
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
     * Follows several users in one request using their uids. A null or empty list sends an empty
     * id list rather than failing. Neither the user beans nor any events are touched.
     */
    public Controller attentionUsers(Account account, final List<UserBean> users, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Long> userIds = new ArrayList<Long>();

                    if (users != null && !users.isEmpty()) {
                        for (UserBean user : users) {
                            userIds.add(user.uid);
                        }
                    }

                    boolean result = account.getRemoteUserStore().attentionUsers(userIds);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("操作失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Unlike the other readers, a cached page counts as a hit only when its post list is
     * non-empty. A cancelled controller goes through callError with an empty ClientException
     * instead of stopping silently. No cache callback is made when time is not 0 or needCache is
     * false.
     */
    public Controller getMyPosts(Account account, final boolean needCache, final long time, final int pageSize, Listener<GetMyPostsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetMyPostsBean> cache = account.getLocalUserStore().getMyPosts(time, pageSize);
                        if (cache != null && cache.result != null && cache.result.postList != null && !cache.result.postList.isEmpty()) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    throw new ClientException();
                                }

                                GetMyPostsBean result = account.getRemoteUserStore().getMyPosts(time, pageSize);

                                if (result == null) {
                                    result = new GetMyPostsBean();
                                }

                                if (result.postList == null) {
                                    result.postList = new ArrayList<>();
                                }

                                callNext(controller, result);
                                callComplete(controller);

                                // Only the first page, time 0, replaces the cached posts.
                                if (time == 0) {
                                    account.getLocalUserStore().saveMyPosts(result, time, pageSize);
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
     * Same as getMyPosts, except that every path outside the first-page cache read reports cache
     * fail, so the listener always gets exactly one cache callback. Cancellation stops silently
     * here.
     */
    public Controller getMyCollectList(Account account, final boolean needCache, final long time, final int pageSize, Listener<GetMyCollectsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetMyCollectsBean> cache = account.getLocalUserStore().getMyCollects(time, pageSize);
                        if (cache != null && cache.result != null && cache.result.collectList != null && !cache.result.collectList.isEmpty()) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetMyCollectsBean result = account.getRemoteUserStore().getMyCollectList(time, pageSize);

                                    if (result == null) {
                                        result = new GetMyCollectsBean();
                                    }

                                    if (result.collectList == null) {
                                        result.collectList = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalUserStore().saveMyCollects(result, time, pageSize);
                                    }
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

    public Controller collect(Account account, final int type, final long targetId, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // AddCollectEvent is posted before the request, and nothing reverses it when
                    // the request fails.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AddCollectEvent());

                    boolean result = account.getRemoteUserStore().collect(type, targetId);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("操作失败"));
                }
            }
        });
        return controller;
    }

    public Controller cancelCollect(Account account, final int type, final long targetId, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // DeleteCollectEvent carries the type and target so listeners can drop the
                    // item at once. It is not undone on failure.
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteCollectEvent(type, targetId));

                    boolean result = account.getRemoteUserStore().cancelCollect(type, targetId);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("操作失败"));
                }
            }
        });
        return controller;
    }

    public Controller cancelCollects(Account account, final List<CollectBean> collects, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the ids of the given collect beans. A null or empty list sends an
                    // empty id list, and true is reported once the call returns.
                    List<Long> ids = new ArrayList<Long>();

                    if (collects != null && !collects.isEmpty()) {
                        for (CollectBean collect : collects) {
                            ids.add(collect.id);
                        }
                    }

                    account.getRemoteUserStore().cancelCollects(ids);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("操作失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Searches users remotely and falls back to the local database. A remote exception is
     * swallowed and treated like an empty result. The fallback sets relation to the type when the
     * type is 2, 3 or 4, and to 0 otherwise, then searches findUsersToDB. For example, type 3 with
     * no remote hits searches the database with relation 3. The fallback result goes only through
     * callCacheComplete, with no callNext or callComplete.
     */
    public Controller searchUserByKeyword(Account account, String keyword, int type, int pageNum, int pageSize, Listener<UserListBean> listener) {
        Controller controller = new Controller(account, listener, keyword, type, pageNum, pageSize);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
                                     @Override
                                     public void run() {
                                         UserListBean searchUserResult = null;
                                         try {
                                             searchUserResult = account.getRemoteUserStore().getUserByKeyword(keyword, type, pageNum, pageSize);
                                         } catch (Exception e) {
                                         }

                                         try {
                                             if (searchUserResult == null) {
                                                 searchUserResult = new UserListBean();
                                             }

                                             if (searchUserResult.users == null) {
                                                 searchUserResult.users = new ArrayList<UserBean>();
                                             }

                                             if (searchUserResult.users.isEmpty()) {
                                                 int relation = 0;
                                                 if (type == 2 || type == 3 || type == 4) {
                                                     relation = type;
                                                 }
                                                 List<UserBean> localUsers = account.getLocalUserStore().findUsersToDB(keyword, relation);
                                                 searchUserResult.users.addAll(localUsers);
                                                 // The count is overwritten with the number of local
                                                 // matches, so it describes only the fallback list.
                                                 searchUserResult.count = localUsers.size();

                                                 callCacheComplete(controller, searchUserResult);
                                             } else {
                                                 callNext(controller, searchUserResult);
                                                 callComplete(controller);
                                             }
                                         } catch (Exception e) {
                                             callError(controller, new ClientException("获取数据失败"));
                                         }
                                     }
                                 }
        );
        return controller;
    }

    /**
     * Filters a list supplied by the caller, with no I/O, on the plain command queue. An entry
     * matches when its nickname contains the keyword ignoring case, or the uid's decimal digits
     * contain it. For example, "Ab" matches nickname "CAB" and "23" matches uid 1234. A null list
     * is an error, and a null keyword or nickname fails with the fixed message.
     */
    public Controller getAttentionUserByKeyword(Account account, final String keyword, final List<UserBean> userArray, Listener<UserListBean> listener) {
        Controller controller = new Controller(account, listener, keyword, userArray);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
                                   @Override
                                   public void run() {
                                       try {
                                           if (userArray != null) {
                                               String lowerKeyword = keyword.toLowerCase();
                                               List<UserBean> users = new ArrayList<UserBean>();
                                               UserBean bean;
                                               for (int i = 0; i < userArray.size(); i++) {
                                                   bean = userArray.get(i);
                                                   if (bean.nickName.toLowerCase().contains(lowerKeyword) || ("" + bean.uid).contains(lowerKeyword)) {
                                                       users.add(bean);
                                                   }
                                               }
                                               UserListBean result = new UserListBean();
                                               result.users = users;
                                               callNext(controller, result);
                                               callComplete(controller);
                                           } else {
                                               callError(controller, new ClientException("获取数据失败"));
                                           }
                                       } catch (Exception e) {
                                           callError(controller, new ClientException("获取数据失败"));
                                       }
                                   }
                               }
        );
        return controller;
    }

    /**
     * Not applied ahead of the server. After a successful call, the bean's nickname is replaced by
     * the one in the response and its note set. The listener then gets the NoteBean. The DB queue
     * updates the chat title with getDisplayName, stores the note and posts update events. On
     * failure nothing local changes.
     */
    public Controller updateUserNote(Account account, final UserBean user, final String note, Listener<NoteBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    final NoteBean noteBean = account.getRemoteUserStore().updateUserNote(user.uid, note);
                    user.nickName = noteBean.nickName;
                    user.note = note;
                    callNext(controller, noteBean);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            ChatController.getInstance().updatePrivateChatUserNoteSync(account, user.uid, user.getDisplayName());
                            account.getLocalUserStore().updateUserNoteNameToDB(user.uid, note);

                            EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("操作失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Same first-page cache pattern as the other readers. A null network result becomes an empty
     * list with count and time 0. After queuing the fetch, the IO task also marks comments as read
     * through MessagingController, whatever the fetch returns.
     */
    public Controller getUserComments(Account account, final boolean needCache, final long time, final int pageSize, Listener<GetUserCommentsBean> listener) {
        Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetUserCommentsBean> cache = account.getLocalUserStore().getUserComments(time, pageSize);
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
                                    GetUserCommentsBean result = account.getRemoteUserStore().getUserComments(controller.getTag(), time, pageSize);

                                    if (result == null) {
                                        result = new GetUserCommentsBean();
                                        result.count = 0;
                                        result.time = 0;
                                    }

                                    if (result.reviewList == null) {
                                        result.reviewList = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalUserStore().saveUserComments(result, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });

                    // Runs right after the HTTP task is queued, not after it finishes. An
                    // exception here reaches callError even though the fetch may still report
                    // success.
                    MessagingController.getInstance().setReadedComment(account, null);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    public Controller getAuthInfo(Account account, Listener<AuthInfoBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the server result, including null, to the listener.
                    AuthInfoBean result = account.getRemoteUserStore().getAuthInfo(controller.getTag());

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    public Controller updateAuthInfo(Account account, final String realName, final String phone, final String identityCard, final String company, final String occupation, final String authExplain, final String imagePath, Listener<ContentBean> listener) {
        Controller controller = new Controller(account, listener, realName, phone, identityCard, company, occupation, authExplain, imagePath);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The single image path is wrapped in a one-element list, which may hold null,
                    // because the remote call takes a list.
                    List<String> images = new ArrayList<String>();
                    images.add(imagePath);
                    ContentBean result = account.getRemoteUserStore().updateAuthInfo(controller.getTag(), realName, phone, identityCard, company, occupation, authExplain, images);

                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("更新数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Produces the password hash used by login, register, findPassword, updatePassword and
     * accountBind. The input is the lowercased password followed by an account name. The result is
     * MD5.md5 applied to MD5.md5 of the input joined with the value NativeLibUtil.bbb returns for
     * the context and this package's signature info. Any exception, such as a missing package,
     * returns "".
     */
    private String getPassword(String data) {
        String s = "";
        try {
            Context context = BaseApplication.app.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("yourpet.client.android", PackageManager.GET_SIGNATURES);
            NativeLibUtil nativeLibUtil = new NativeLibUtil();
            s = MD5.md5(MD5.md5(data) + nativeLibUtil.bbb(context, packageInfo));
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * The cache counts only when authConditions is non-empty. A null network result is an error.
     * Every successful result replaces the cache, because this list has no paging.
     */
    public Controller getCondition(Account account, Listener<ConditionListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<ConditionListBean> cache = account.getLocalUserStore().getCondition();
                    if (cache != null && cache.result != null && cache.result.authConditions != null && !cache.result.authConditions.isEmpty()) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    ConditionListBean result = account.getRemoteUserStore().getCondition(controller.getTag());

                                    if (result == null) {
                                        throw new ClientException("获取数据失败");
                                    }

                                    if (result.authConditions == null) {
                                        result.authConditions = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    account.getLocalUserStore().saveCondition(result);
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
     * Sets special attention and also follows the user. The old relation is captured first: unless
     * it is 2 or 4, an AttentionEvent is posted too, and on success the DB queue updates the chat
     * record, relation and notifications. On failure special is cleared, and attention is cleared
     * only when this call added it.
     */
    public Controller specialAdd(Account account, final UserBean user, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                // Read before setSpecial and setAttention, which may change the relation field, so
                // the checks below see the state from before the call.
                final int oldRelation = user.relation;
                try {
                    user.setSpecial(true);
                    user.setAttention(true);

                    if (oldRelation != 2 && oldRelation != 4) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));

                    account.getRemoteUserStore().specialAdd(user.uid);

                    callNext(controller, true);
                    callComplete(controller);

                    runToAsyncCommandQueueWithDB(new Runnable() {
                        @Override
                        public void run() {
                            // For old relation 2 or 4, success changes no chat or database data
                            // and shows no notification.
                            if (oldRelation != 2 && oldRelation != 4) {
                                ChatController.getInstance().updatePrivateChatUserIsAttentionSync(account, user.uid, true);

                                account.getLocalUserStore().updateUserRelationToDB(user.uid, user.relation);

                                EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("关注成功", "关注成功", "关注成功"));
                                EventBusUtil.getInstance().getCommonEventBus().post(new UserInfoUpdateEvent(user));
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                            }
                        }
                    });
                } catch (ClientException e) {
                    user.setSpecial(false);

                    if (oldRelation != 2 && oldRelation != 4) {
                        user.setAttention(false);
                        EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnSpecialAttentionEvent(user));

                    callError(controller, e);
                } catch (Exception e) {
                    user.setSpecial(false);

                    if (oldRelation != 2 && oldRelation != 4) {
                        user.setAttention(false);
                        EventBusUtil.getInstance().getCommonEventBus().post(new UnAttentionEvent(user));
                    }

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnSpecialAttentionEvent(user));

                    callError(controller, new ClientException("特别关注失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Clears special attention before the request and posts UnSpecialAttentionEvent. On failure it
     * sets the flag back and posts SpecialAttentionEvent. Ordinary attention and stored records
     * are not touched.
     */
    public Controller specialDel(Account account, final UserBean user, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, user);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    user.setSpecial(false);

                    EventBusUtil.getInstance().getCommonEventBus().post(new UnSpecialAttentionEvent(user));

                    account.getRemoteUserStore().specialDel(user.uid);

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    user.setSpecial(true);

                    EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));

                    callError(controller, e);
                } catch (Exception e) {
                    user.setSpecial(true);

                    EventBusUtil.getInstance().getCommonEventBus().post(new SpecialAttentionEvent(user));

                    callError(controller, new ClientException("取消特别关注失败"));
                }
            }
        });
        return controller;
    }
}
