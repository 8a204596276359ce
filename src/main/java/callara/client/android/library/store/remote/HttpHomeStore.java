/*
 * Sends a request with the given coordinates through HomeHttpProtocol's getWeather and returns the
 * reply parsed as a WeatherInfoBean. It uses the same JSON-in-protobuf envelope as the other
 * remote stores, with client info from the account's session key and HttpExceptionFilter for
 * failures.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.WeatherInfoBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.HomeHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpHomeStore {

    /**
     * Supplies the session key on each request and is passed to the filter when the reply code is
     * not 200.
     */
    private Account mAccount;

    public HttpHomeStore(Account account) {
        this.mAccount = account;
    }

    /**
     * The coordinates are longs, so they are written to the JSON as integers under the keys lat
     * and lng.
     */
    public WeatherInfoBean getWeather(String tag, long latitude, long longitude) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("lat", latitude);
            param.put("lng", longitude);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, HomeHttpProtocol.class)
                   .getWeather(tag, clientBuilder.build());

            // Only error code 200 leads to parsing. Other codes become the filter's exception, and
            // any other failure inside the try becomes the default exception.
            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                WeatherInfoBean bean = GsonUtils.getInstance().parseIfNull(WeatherInfoBean.class, clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

}
