/*
 * Builds the web page URLs the app opens or shares, rooted at a configurable web server or at the
 * store host. Each get*Url helper puts together a path and query from its arguments, then passes
 * the result through addCommonParams. That method appends version and platform parameters and, for
 * the app's own hosts, the signed-in session key, unless the query already holds them. Because
 * addCommonParams reads the current account through AccountManager, even the static page constants
 * built at class load look up stored account data.
 */
package callara.client.android.library;

import android.net.Uri;
import android.text.TextUtils;

import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.UriUtils;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WebUrlConfig {

    /**
     * Share-channel codes numbered 1 to 7. getCoinShopDetailUrl adds petShareFrom only for a from
     * above 0, and each of these codes passes that test.
     */
    public static int SHARE_FROM_YCW = 1;
    public static int SHARE_FROM_WEIBO = 2;
    public static int SHARE_FROM_QQ = 3;
    public static int SHARE_FROM_WECHAT = 4;
    public static int SHARE_FROM_WECHAT_MONENTS = 5;
    public static int SHARE_FROM_QZONE = 6;
    public static int SHARE_FROM_MOBILE = 7;

    private static final String WEB_SERVER_RELEASE = "https://www.petsite.example";
    private static final String WEB_SERVER_TEST = "http://www.petsite-test.example";

    /**
     * Uses BaseApplication.HOST_WEB when it is non-empty, otherwise the release server. It is
     * computed at run time rather than being a compile-time constant, so it must stay declared
     * above the page constants below. Their initializers run in textual order and read it both
     * directly and through addCommonParams.
     */
    public static final String WEB_SERVER = TextUtils.isEmpty(BaseApplication.HOST_WEB) ? WEB_SERVER_RELEASE : BaseApplication.HOST_WEB;

    public static final String ABOUT_WEB = WEB_SERVER + "/wap/";
    // made once: the session key is added as a page loads (WebViewActivity.loadUrl), so that it is the one signed in then
    public static final String USER_PROTOCOL_URL = addCommonParams(WEB_SERVER + "/app/info/agreement.html", false);
    public static final String TIPS_URL = addCommonParams(WEB_SERVER + "/app/info/skill.html", false);
    public static final String COMMONWEAL_URL = addCommonParams(WEB_SERVER + "/app/commonweal/index.html?petTitle=%E5%88%86%E4%BA%AB&petCallback=petHtmlShare", false);
    public static final String CHECK_DISEASE_URL = addCommonParams(WEB_SERVER + "/examine/examine.jsp", false);
    public static final String TRAIN_URL = addCommonParams(WEB_SERVER + "/app/book/train/train.html", false);

    //认证条件页
    public static final String AUTHCONDITION_URL = addCommonParams(WEB_SERVER + "/app/info/user-authen.html", false);

    //认证申请协议页
    public static final String AUTHENTICATION_URL = addCommonParams(WEB_SERVER + "/app/info/authen.html", false);

    //金币商城帮助
    public static String COIN_SHOP_HELPER = addCommonParams(WEB_SERVER + "/app/task/rule.html", false);

    //领养协议
    public static final String ADOPT_USER_PROTOCOL_URL = addCommonParams(WEB_SERVER + "/app/info/adoption.html", false);

    public static String sPayResultUrl;

    /**
     * Defaults to adding the session key, so every URL helper below gets it when the host is the
     * web server or store host and a key exists.
     */
    public static String addCommonParams(String url) {
        return addCommonParams(url, true);
    }

    /**
     * Returns the URL unchanged unless it parses with a scheme starting with http and its last
     * path segment is absent or contains a dot, as in /a.html or /x.do. A path ending /wap/news
     * passes through untouched. Otherwise it appends petVer=220 and petPlat=1. It then appends
     * sessionKey when hasSessionKey is true, the host is the app's own and the key is non-empty. A
     * parameter already in the query is never added a second time.
     */
    public static String addCommonParams(String url, boolean hasSessionKey) {
        String newUrl = url;
        Uri uri = UriUtils.parseUri(url);
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http") && (uri.getLastPathSegment() == null || uri.getLastPathSegment().contains("."))) {

            // The checks below test only these names, so a caller-supplied petVer, petPlat or
            // sessionKey is kept exactly as given. The LinkedHashMap keeps query order.
            Map<String, String> oldParams = new LinkedHashMap<String, String>();
            Set<String> keys = uri.getQueryParameterNames();
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    String value = URLEncoder.encode(uri.getQueryParameter(key));
                    oldParams.put(key, value);
                }
            }

            // Looked up only for the web server or store host, so other hosts never receive the
            // key. This runs even when hasSessionKey is false. getLoginAccount falls back to
            // Account.newAccount(0), and an empty key skips the append below.
            String sessionKey = isOwnHost(uri) ? AccountManager.getInstance().getLoginAccount().getSessionKey() : null;

            StringBuilder sb = new StringBuilder(url);

            if (url.contains("?")) {
                if (!oldParams.containsKey("petVer")) {
                    sb.append("&petVer=").append(String.valueOf(220));
                }
                if (!oldParams.containsKey("petPlat")) {
                    sb.append("&petPlat=").append(String.valueOf(1));
                }
                if (hasSessionKey) {
                    if (!TextUtils.isEmpty(sessionKey)) {
                        if (!oldParams.containsKey("sessionKey")) {
                            sb.append("&sessionKey=").append(sessionKey);
                        }
                    }
                }
            } else {
                if (!oldParams.containsKey("petVer")) {
                    if (sb.toString().contains("?")) {
                        sb.append("&petVer=").append(String.valueOf(220));
                    } else {
                        sb.append("?petVer=").append(String.valueOf(220));
                    }
                }
                if (!oldParams.containsKey("petPlat")) {
                    if (sb.toString().contains("?")) {
                        sb.append("&petPlat=").append(String.valueOf(1));
                    } else {
                        sb.append("?petPlat=").append(String.valueOf(1));
                    }
                }
                if (hasSessionKey) {
                    if (!TextUtils.isEmpty(sessionKey)) {
                        if (!oldParams.containsKey("sessionKey")) {
                            if (sb.toString().contains("?")) {
                                sb.append("&sessionKey=").append(sessionKey);
                            } else {
                                sb.append("?sessionKey=").append(sessionKey);
                            }
                        }
                    }
                }
            }
            newUrl = sb.toString();
        }

        return newUrl;
    }

    /**
     * True when the host matches, ignoring case, the host of WEB_SERVER or of
     * BaseApplication.HOST_STORE. A URL with no host gives false. An empty HOST_STORE gives a null
     * host, which never matches.
     */
    private static boolean isOwnHost(Uri uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return host.equalsIgnoreCase(hostOf(WEB_SERVER)) || host.equalsIgnoreCase(hostOf(BaseApplication.HOST_STORE));
    }

    /**
     * Returns null for an empty URL or one UriUtils cannot parse, and equalsIgnoreCase treats that
     * as no match.
     */
    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = UriUtils.parseUri(url);
        return uri == null ? null : uri.getHost();
    }

    /**
     * icon and nickName are free text and are Uri-encoded, while likeCount is appended as given.
     * The .html last segment lets addCommonParams add its parameters.
     */
    public static String getLikeUrl(String icon, String nickname, String likeCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/app/info/my-medal.html").append("?icon=").append(Uri.encode(icon)).append("&nickName=").append(Uri.encode(nickname))
                .append("&likeCount=").append(likeCount);
        return addCommonParams(sb.toString());
    }

    /**
     * When isAuthFlag is false, authFlag is left out rather than sent as 0.
     */
    public static String getLevelUrl(String icon, String nickname, long activiteDays, long todayActive, boolean isAuthFlag) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/app/info/my-level.html").append("?icon=").append(Uri.encode(icon)).append("&nickName=").append(Uri.encode(nickname))
                .append("&activeDays=").append(activiteDays).append("&todayActive=").append(todayActive);
        if (isAuthFlag) {
            sb.append("&authFlag=1");
        }
        return addCommonParams(sb.toString());
    }

    /**
     * Rooted at the store host rather than WEB_SERVER, and isOwnHost accepts that host, so the
     * session key is still added. timestamp is whole minutes since the epoch and changes once a
     * minute: 125000 ms gives 125 s, then 2. plat=1 is sent alongside the petPlat=1 that
     * addCommonParams appends.
     */
    public static String getCoinShopMainUrl(long coinCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(BaseApplication.HOST_STORE).append("/store/index.do")
                .append("?coinCount=").append(coinCount)
                .append("&plat=").append(1)//1为安卓
                .append("&timestamp=").append(System.currentTimeMillis()/1000/60);//分钟
        return addCommonParams(sb.toString());
    }

    /**
     * from is added as petShareFrom only when it is positive, so 0 leaves it out.
     * isFromExchangeRecord likewise appears only as 1.
     */
    public static String getCoinShopDetailUrl(long goodsId, long coinCount, boolean isFromExchangeRecord, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(BaseApplication.HOST_STORE).append("/store/goods.do")
                .append("?id=").append(goodsId)
                .append("&coinCount=").append(coinCount);

        if (isFromExchangeRecord) {
            sb.append("&isFromExchangeRecord=1");
        }

        if (from > 0) {
            sb.append("&petShareFrom=").append(from);
        }

        return addCommonParams(sb.toString());
    }

    /**
     * The task id sits in the file name task-<id>.html, and that dot lets addCommonParams add its
     * parameters.
     */
    public static String getCoinShopTaskDetailUrl(long id, int finishTaskCount, int maxTaskCount, long gold) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/app/task/task-").append(id).append(".html")
                .append("?finishTaskCount=").append(finishTaskCount)
                .append("&maxTaskCount=").append(maxTaskCount)
                .append("&gold=").append(gold);
        return addCommonParams(sb.toString());
    }

    /**
     * Same page pattern as getCoinShopTaskDetailUrl, but sends stepCount in place of maxTaskCount
     * and gold.
     */
    public static String getSignTaskDetailUrl(long id, int finishTaskCount, int stepCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/app/task/task-").append(id).append(".html")
                .append("?finishTaskCount=").append(finishTaskCount)
                .append("&stepCount=").append(stepCount);
        return addCommonParams(sb.toString());
    }

    public static String getShareQrcodeUrl(long uid, String code, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/download/qrcode.do")
                .append("?uid=").append(uid)
                .append("&code=").append(code)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    /**
     * Picks ? or & according to whether the caller's url already has a query. name and icon go in
     * as given. The result gets the common parameters only if url's last path segment contains a
     * dot.
     */
    public static String getGameUrl(String url, String name, String icon) {
        StringBuilder sb = new StringBuilder();
        sb.append(url).append(url.contains("?") ? "&name=" : "?name=").append(name).append("&icon=").append(icon);
        return addCommonParams(sb.toString());
    }

    /**
     * Like the other .do share pages here, ids, uid and petShareFrom go in the query. Unlike
     * getCoinShopDetailUrl, from is sent even when it is 0.
     */
    public static String getShareWebUrl(long shareId, long uid, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/share/shareDetail.do")
                .append("?shareId=").append(shareId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    public static String getPetCardWebUrl(long uid, String code, long petId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/person/pet.do")
                .append("?uid=").append(uid)
                .append("&code=").append(code)
                .append("&petId=").append(petId)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    public static String getCityShopWebUrl(long businessId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/cityserver/business.do")
                .append("?businessId=").append(businessId)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    /**
     * date is sent under the name rankDate as a plain number.
     */
    public static String getHealthRankWebUrl(long uid, long date, String code, long petId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/device/healthRank.do")
                .append("?uid=").append(uid)
                .append("&rankDate=").append(date)
                .append("&code=").append(code)
                .append("&petId=").append(petId)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    public static String getHelpWebUrl(long helpId, long uid, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/share/helpDetail.do")
                .append("?helpId=").append(helpId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    /**
     * The path is just /, so the last path segment is null and addCommonParams still applies.
     * Example: .../?petShareFrom=7&petVer=220&petPlat=1.
     */
    public static String getSiteIndexUrl(int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/?petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    /**
     * The separator depends on whether url already has a query; getNewsWebUrl follows the same
     * steps.
     */
    public static String getShareFromUrl(String url, int from) {
        StringBuilder sb = new StringBuilder();
        if (url.contains("?")) {
            sb.append(url).append("&petShareFrom=").append(from);
        } else {
            sb.append(url).append("?petShareFrom=").append(from);
        }
        return addCommonParams(sb.toString());
    }

    public static String getPartyWebUrl(long activityId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/share/activity.do")
                .append("?activityId=").append(activityId)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    /**
     * Both ids form the path, as in /app/remind/5/2.html, and the dot in 2.html lets
     * addCommonParams add its parameters.
     */
    public static String getPetNoticeUrl(long raceId, int petNoticeType) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/app/remind/").append(raceId).append("/").append(petNoticeType).append(".html");
        return addCommonParams(sb.toString());
    }

    /**
     * uid is appended to an arbitrary caller URL. The session key follows only if that URL's host
     * is the web server or the store host.
     */
    public static String getMallWebUrl(String url, long uid) {
        StringBuilder sb = new StringBuilder();
        if (url.contains("?")) {
            sb.append(url).append("&uid=").append(uid);
        } else {
            sb.append(url).append("?uid=").append(uid);
        }
        return addCommonParams(sb.toString());
    }

    public static String getNewsWebUrl(String url, int from) {
        StringBuilder sb = new StringBuilder();
        if (url.contains("?")) {
            sb.append(url).append("&petShareFrom=").append(from);
        } else {
            sb.append(url).append("?petShareFrom=").append(from);
        }
        return addCommonParams(sb.toString());
    }

    /**
     * Same shape as getShareWebUrl, but for the adoption detail page, with adoptId ahead of uid.
     */
    public static String getAdoptWebUrl(long uid, long adoptId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/share/adoptDetail.do")
                .append("?adoptId=").append(adoptId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }

    public static String getMateWebUrl(long uid, long mateId, int from) {
        StringBuilder sb = new StringBuilder();
        sb.append(WEB_SERVER).append("/share/mateDetail.do")
                .append("?mateId=").append(mateId)
                .append("&uid=").append(uid)
                .append("&petShareFrom=").append(from);
        return addCommonParams(sb.toString());
    }
}
