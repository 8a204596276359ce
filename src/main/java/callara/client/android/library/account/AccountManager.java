/*
 * Keeps the signed-in account for the whole app. One shared instance caches an Account and backs
 * it with a preferences file named LoginAccount, which holds a uuid under user-key and the
 * account's JSON under user-data. The getLoginAccount variants return the cache or load it from
 * storage on first use, saveLoginAccount writes storage then replaces the cache, and
 * clearLoginAccount wipes storage and caches a fresh account. A separate LastLoginAccount file
 * keeps only the last user name. The methods that touch the cache are synchronized, and the field
 * is volatile.
 */
package callara.client.android.library.account;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import callara.client.android.library.BaseApplication;
import callara.client.android.utils.LocalPreferencesHelper;

public class AccountManager {

    /**
     * Null until a stored account is loaded or one is saved. Once set, it is returned without
     * rereading storage.
     */
    private volatile Account mLoginAccount;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and once, with JVM class initialisation providing the locking.
     */
    private static class SingletonHolder {
        public final static AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AccountManager() {
    }

    public String getLastLoginAccountUserName() {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
        String userName = preferencesHelper.getString("LastLoginUserName");
        return userName;
    }

    public void saveLastLoginAccountUserName(String username) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
        preferencesHelper.saveOrUpdate("LastLoginUserName", username);
    }

    public void clearLastLoginAccountUserName() {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LastLoginAccount");
        preferencesHelper.del("LastLoginUserName");
    }

    /**
     * Loads only when user-key is non-empty. A failed parse is swallowed and leaves the cache
     * null, as does a null result whose clearStore call then throws. After clearLoginAccount the
     * cache holds Account.newAccount(0), so storage is not reread until saveLoginAccount runs.
     */
    public synchronized Account getLoginAccount() {
        if (mLoginAccount != null) {
            return mLoginAccount;
        }
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
        String uuid = preferencesHelper.getString("user-key");
        if (!TextUtils.isEmpty(uuid)) {
            try {
                String accountData = preferencesHelper.getString("user-data");
                mLoginAccount = getGson().fromJson(accountData, new TypeToken<Account>() {
                }.getType());
                mLoginAccount.clearStore();
            } catch (Exception e) {
            }
        }

        // without a stored account a fresh guest account is returned each time, not cached
        if (mLoginAccount == null) {
            return Account.newAccount(0);
        }

        return mLoginAccount;
    }

    /**
     * Same steps and the same shared cache as getLoginAccount(), but storage is opened through the
     * caller's Context instead of BaseApplication.app.
     */
    public synchronized Account getLoginAccount(Context context) {
        if (mLoginAccount != null) {
            return mLoginAccount;
        }
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "LoginAccount");
        String uuid = preferencesHelper.getString("user-key");
        if (!TextUtils.isEmpty(uuid)) {
            try {
                String accountData = preferencesHelper.getString("user-data");
                mLoginAccount = getGson().fromJson(accountData, new TypeToken<Account>() {
                }.getType());
                mLoginAccount.clearStore();
            } catch (Exception e) {
            }
        }

        if (mLoginAccount == null) {
            return Account.newAccount(0);
        }

        return mLoginAccount;
    }

    /**
     * Always reads storage and never touches the cache, so it returns a separate object on which
     * clearStore has not been called. It returns Account.newAccount(0) when nothing is stored or
     * parsing fails.
     */
    public synchronized Account getLoginAccountNewInstance() {
        Account account = null;
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
        String uuid = preferencesHelper.getString("user-key");
        if (!TextUtils.isEmpty(uuid)) {
            try {
                String accountData = preferencesHelper.getString("user-data");
                account = getGson().fromJson(accountData, new TypeToken<Account>() {
                }.getType());
            } catch (Exception e) {
            }
        }

        if (account == null) {
            account = Account.newAccount(0);
        }

        return account;
    }

    /**
     * A null account is ignored. The JSON is written before clearStore runs on the new object. The
     * new session key is also copied into the previously cached object, so code still holding that
     * old reference sees the current key.
     */
    public synchronized void saveLoginAccount(Account account) {
        if (account != null) {
            LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
            preferencesHelper.saveOrUpdate("user-key", account.getUuid());
            preferencesHelper.saveOrUpdate("user-data", getGson().toJson(account));

            if (mLoginAccount != null) {
                mLoginAccount.setSessionKey(account.getSessionKey());
            }
            mLoginAccount = account;
            mLoginAccount.clearStore();
        }
    }

    /**
     * Wipes only the LoginAccount file, so the last user name survives. Later getLoginAccount
     * calls return this cached object instead of reloading.
     */
    public synchronized void clearLoginAccount() {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "LoginAccount");
        preferencesHelper.clear();
        mLoginAccount = Account.newAccount(0);
    }

    private Gson getGson() {
        GsonBuilder builder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .setPrettyPrinting();
        return builder.create();
    }
}
