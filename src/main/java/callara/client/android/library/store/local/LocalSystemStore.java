package callara.client.android.library.store.local;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import callara.client.android.library.bean.SettingNoticeBean;
import callara.client.android.library.bean.StatisticsListBean;
import callara.client.android.library.http.bean.ConfigureBean;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.ReceiveUnReadPartyMessageRequestBody;
import callara.client.android.utils.LocalPreferencesHelper;
import callara.client.android.utils.ScreenUtils;

import java.util.LinkedList;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Device-wide settings and state in one preferences file: the server hosts from the last login,
 * ids, flags, buffered statistics and a few saved beans (as JSON).
 */
public class LocalSystemStore {
    private static final String PREFERENCES_NAME = "LocalSystemStore";

    /** The host keys in the order getHostCache returns them (the order of BaseApplication.refreshHostCache). */
    private static final String[] HOST_KEYS = {"biz", "session", "upload", "staticmap", "web", "store", "shop", "device", "news"};

    private static class SingletonHolder {
        public static final LocalSystemStore INSTANCE = new LocalSystemStore();
    }

    public static LocalSystemStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LocalSystemStore() {
    }

    private LocalPreferencesHelper getPreferences(Context context) {
        return new LocalPreferencesHelper(context, PREFERENCES_NAME);
    }

    private <T> T getBean(Context context, String key, Class<T> clazz) {
        return GsonUtils.getInstance().parseIfNull(clazz, getPreferences(context).getString(key));
    }

    private void saveBean(Context context, String key, Object bean) {
        getPreferences(context).saveOrUpdate(key, GsonUtils.getInstance().parseIfNull(bean));
    }

    /** key is one of biz, session, upload, staticmap, web, store, shop, device, news. */
    public void saveHostCache(Context context, String key, String url) {
        getPreferences(context).saveOrUpdate("host_" + key, url);
    }

    /** The saved hosts in HOST_KEYS order; an entry is null until a login saved it. */
    public String[] getHostCache(Context context) {
        LocalPreferencesHelper preferences = getPreferences(context);
        String[] hosts = new String[HOST_KEYS.length];
        for (int i = 0; i < HOST_KEYS.length; i++) {
            String host = preferences.getString("host_" + HOST_KEYS[i]);
            hosts[i] = TextUtils.isEmpty(host) ? null : host;
        }
        return hosts;
    }

    public String getInstallationId(Context context) {
        return getPreferences(context).getString("InstallationId");
    }

    public void saveInstallationId(Context context, String installationId) {
        getPreferences(context).saveOrUpdate("InstallationId", installationId);
    }

    public long getStatisticsId(Context context) {
        return getPreferences(context).getLong("StatisticsId");
    }

    public void saveStatisticsId(Context context, long statisticsId) {
        getPreferences(context).saveOrUpdate("StatisticsId", statisticsId);
    }

    public StatisticsListBean getStatistics(Context context) {
        return getBean(context, "Statistics", StatisticsListBean.class);
    }

    public void saveStatistics(Context context, StatisticsListBean statistics) {
        saveBean(context, "Statistics", statistics);
    }

    public void clearStatistics(Context context) {
        getPreferences(context).del("Statistics");
    }

    public long getLoginSessionTime(Context context) {
        return getPreferences(context).getLong("LoginSessionTime");
    }

    public void saveLoginSessionTime(Context context, long loginSessionTime) {
        getPreferences(context).saveOrUpdate("LoginSessionTime", loginSessionTime);
    }

    public String getLastUpdatePushToken(Context context) {
        return getPreferences(context).getString("LastUpdatePushToken");
    }

    public void saveLastUpdatePushToken(Context context, String token) {
        getPreferences(context).saveOrUpdate("LastUpdatePushToken", token);
    }

    public ReceiveUnReadMessageCountRequestBody getUnReadCommentCountBean(Context context) {
        return getBean(context, "UnReadCommentCount", ReceiveUnReadMessageCountRequestBody.class);
    }

    public void clearUnReadCommentCountBean(Context context) {
        getPreferences(context).del("UnReadCommentCount");
    }

    public ReceiveUnReadMessageCountRequestBody getUnReadLikeCountBean(Context context) {
        return getBean(context, "UnReadLikeCount", ReceiveUnReadMessageCountRequestBody.class);
    }

    public void clearUnReadLikeCountBean(Context context) {
        getPreferences(context).del("UnReadLikeCount");
    }

    public ReceiveUnReadPartyMessageRequestBody getUnReadPartyCountBean(Context context) {
        return getBean(context, "UnReadPartyCount", ReceiveUnReadPartyMessageRequestBody.class);
    }

    public void saveUnReadPartyCount(Context context, ReceiveUnReadPartyMessageRequestBody body) {
        saveBean(context, "UnReadPartyCount", body);
    }

    /** time > 0 marks a new activity message from that time; 0 clears the mark. */
    public void resetNewActivityMsg(Context context, long time) {
        getPreferences(context).saveOrUpdate("NewActivityMsgTime", time);
    }

    public boolean hasNewActivityMsg(Context context) {
        return getPreferences(context).getLong("NewActivityMsgTime") > 0;
    }

    public LinkedList<String> getUploadedWeiboContact(Context context) {
        return getStringList(context, "UploadedWeiboContact");
    }

    public void saveUploadedWeiboContact(Context context, LinkedList<String> contacts) {
        saveBean(context, "UploadedWeiboContact", contacts);
    }

    public LinkedList<String> getUploadedPhoneContact(Context context) {
        return getStringList(context, "UploadedPhoneContact");
    }

    public void saveUploadedPhoneContact(Context context, LinkedList<String> contacts) {
        saveBean(context, "UploadedPhoneContact", contacts);
    }

    /** An empty list when nothing was saved. */
    private LinkedList<String> getStringList(Context context, String key) {
        LinkedList<String> list = null;
        String json = getPreferences(context).getString(key);
        if (!TextUtils.isEmpty(json)) {
            list = GsonUtils.getInstance().getGson().fromJson(json, new TypeToken<LinkedList<String>>() {
            }.getType());
        }
        return list == null ? new LinkedList<String>() : list;
    }

    /** Until a keyboard was measured: half the screen, the default LoginActivity compares with. */
    public int getSoftKeyBoardHeight(Context context) {
        int height = getPreferences(context).getInt("SoftKeyBoardHeight");
        return height > 0 ? height : ScreenUtils.getScreenHeight(context) / 2;
    }

    public void saveSoftKeyBoardHeight(Context context, int height) {
        getPreferences(context).saveOrUpdate("SoftKeyBoardHeight", height);
    }

    public boolean isShowWechatShareOnPublic(Context context) {
        return getPreferences(context).getBoolean("ShowWechatShareOnPublic");
    }

    public void saveShowWechatShareOnPublic(Context context, boolean show) {
        getPreferences(context).saveOrUpdate("ShowWechatShareOnPublic", show);
    }

    public boolean isNotFirstLauncherNews(Context context) {
        return getPreferences(context).getBoolean("NotFirstLauncherNews");
    }

    public void setNotFirstLauncherNews(Context context) {
        getPreferences(context).saveOrUpdate("NotFirstLauncherNews", true);
    }

    public boolean isSetNewsLauncherShortcut(Context context) {
        return getPreferences(context).getBoolean("NewsLauncherShortcut");
    }

    public void setNewsLauncherShortcut(Context context) {
        getPreferences(context).saveOrUpdate("NewsLauncherShortcut", true);
    }

    public boolean issetLauncherShortcut(Context context) {
        return getPreferences(context).getBoolean("LauncherShortcut");
    }

    public void setLauncherShortcut(Context context) {
        getPreferences(context).saveOrUpdate("LauncherShortcut", true);
    }

    public ConfigureBean getLaunchAd(Context context) {
        return getBean(context, "LaunchAd", ConfigureBean.class);
    }

    public void saveLaunchAd(Context context, ConfigureBean configureBean) {
        saveBean(context, "LaunchAd", configureBean);
    }

    /** The time the not-followed chats group was pinned at, 0 when it is not pinned. */
    public long getUnAttentionChatIsTop(Context context) {
        return getPreferences(context).getLong("UnAttentionChatIsTop");
    }

    public void saveUnAttentionChatIsTop(Context context, long topTime) {
        getPreferences(context).saveOrUpdate("UnAttentionChatIsTop", topTime);
    }

    /** The tracker's buy and about pages from the last notice setting the server gave. */
    public SettingNoticeBean getDeviceWebUrl(Context context) {
        return getBean(context, "DeviceWebUrl", SettingNoticeBean.class);
    }

    public void saveDeviceWebUrl(Context context, SettingNoticeBean settingNoticeBean) {
        saveBean(context, "DeviceWebUrl", settingNoticeBean);
    }

    public long getDownloadApkId(Context context) {
        return getPreferences(context).getLong("DownloadApkId");
    }

    public void saveDownloadApkId(Context context, long downloadId) {
        getPreferences(context).saveOrUpdate("DownloadApkId", downloadId);
    }

    public long getDownloadFontFileId(Context context) {
        return getPreferences(context).getLong("DownloadFontFileId");
    }

    public void saveDownloadFontFileId(Context context, long downloadId) {
        getPreferences(context).saveOrUpdate("DownloadFontFileId", downloadId);
    }
}
