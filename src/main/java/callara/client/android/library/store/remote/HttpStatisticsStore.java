/*
 * Sends usage statistics to a remote statistics service as signed JSON. Each method serializes its
 * bean with Gson and signs it with the MD5 of the body, the current millisecond timestamp and a
 * fixed key, all joined by "@". It then passes body, timestamp and signature to a
 * StatisticsHttpProtocol obtained from the shared factory. The class keeps no state between calls,
 * and any exception raised along the way is replaced by the filter's default HTTP exception.
 */
package callara.client.android.library.store.remote;

import callara.client.android.library.bean.LoginStatisticsBean;
import callara.client.android.library.bean.LoginStatisticsResultBean;
import callara.client.android.library.bean.StatisticsBean;
import callara.client.android.library.bean.StatisticsListBean;
import callara.client.android.library.bean.StatisticsResultBean;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.protocol.StatisticsHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.MD5;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpStatisticsStore {


    /**
     * Copies every argument into a LoginStatisticsBean, with pid stored as packetId and version as
     * appVersion. The protocol's result is returned directly, with no status check like the one in
     * the post methods.
     */
    public LoginStatisticsResultBean login(long ycid, String mac, int plat, String osVersion, String language,
                                           String deviceName, String dpi, String net, int pid, int version,
                                           String openUuid, String imsi, String carrier, long uid, long cityId) throws ClientException {
        try {
            LoginStatisticsBean loginStatisticsBean = new LoginStatisticsBean();
            loginStatisticsBean.ycid = ycid;
            loginStatisticsBean.mac = mac;
            loginStatisticsBean.plat = plat;
            loginStatisticsBean.osVersion = osVersion;
            loginStatisticsBean.language = language;
            loginStatisticsBean.deviceName = deviceName;
            loginStatisticsBean.dpi = dpi;
            loginStatisticsBean.net = net;
            loginStatisticsBean.packetId = pid;
            loginStatisticsBean.appVersion = version;
            loginStatisticsBean.openUuid = openUuid;
            loginStatisticsBean.imsi = imsi;
            loginStatisticsBean.carrier = carrier;
            loginStatisticsBean.uid = uid;
            loginStatisticsBean.cityId = cityId;

            // The body is serialized once, and that same string is both hashed and sent, so the
            // signed text and the transmitted text cannot drift apart.
            String jsonBody = GsonUtils.getInstance().parse(loginStatisticsBean);
            long timestamp = System.currentTimeMillis();
            // The timestamp is read once and used both inside the hash and as a request argument.
            // For example, a body {"a":1} at 1000 is hashed as {"a":1}@1000@ followed by the key.
            String sign = MD5.md5(jsonBody + "@" + timestamp + "@" + "YOUR_STATISTICS_SIGN_KEY");
            return HttpProtocolFactory.getInstance().newJsonConverterProtocol("http://stats.example", StatisticsHttpProtocol.class).login(jsonBody, timestamp, sign);
        } catch (Exception e) {
            // JSON, signing, transport and parsing failures all reach this point, and the original
            // exception is dropped in favour of the default one.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    public boolean postSingle(StatisticsBean statisticsBean) throws ClientException {
        try {
            String jsonBody = GsonUtils.getInstance().parse(statisticsBean);
            long timestamp = System.currentTimeMillis();
            String sign = MD5.md5(jsonBody + "@" + timestamp + "@" + "YOUR_STATISTICS_SIGN_KEY");
            StatisticsResultBean statisticsResultBean = HttpProtocolFactory.getInstance().newJsonConverterProtocol("http://stats.example", StatisticsHttpProtocol.class).post(jsonBody, timestamp, sign);
            // Only a status of exactly 200 counts as success; any other value returns false rather
            // than throwing. A null result object would raise a NullPointerException here, which
            // the catch turns into the default exception.
            if (statisticsResultBean.status == 200) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Uses the same signing and the same post call as postSingle, but the body is the serialized
     * list bean, so several records go out in one request.
     */
    public boolean postMultil(StatisticsListBean statisticsBeans) throws ClientException {
        try {
            String jsonBody = GsonUtils.getInstance().parse(statisticsBeans);
            long timestamp = System.currentTimeMillis();
            String sign = MD5.md5(jsonBody + "@" + timestamp + "@" + "YOUR_STATISTICS_SIGN_KEY");
            StatisticsResultBean statisticsResultBean = HttpProtocolFactory.getInstance().newJsonConverterProtocol("http://stats.example", StatisticsHttpProtocol.class).post(jsonBody, timestamp, sign);
            if (statisticsResultBean.status == 200) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
