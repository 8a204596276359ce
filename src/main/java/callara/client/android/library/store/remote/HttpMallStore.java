/*
 * Requests one page of mall information through MallHttpProtocol's getShopIndex call and returns
 * it parsed as a GetMallInfoListBean. The request is the shared JSON-in-protobuf envelope with
 * client info from the account's session key, and errors are converted through
 * HttpExceptionFilter.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetMallInfoListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.MallHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpMallStore {

    /**
     * Supplies the session key on each request and is passed to the filter when the reply code is
     * not 200.
     */
    private Account mAccount;

    public HttpMallStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Whatever is passed as time is what the server receives under the JSON key pageNum; pageSize
     * is sent unchanged under its own name.
     */
    public GetMallInfoListBean getMallInfoList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageSize", pageSize);
            param.put("pageNum", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            // The server call used is getShopIndex, not a method named after this one.
            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, MallHttpProtocol.class)
                    .getShopIndex(tag, clientBuilder.build());

            // Any error code other than 200 is thrown through the filter, and any other exception
            // inside the try is replaced by the default exception.
            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetMallInfoListBean bean = GsonUtils.getInstance().parseIfNull(GetMallInfoListBean.class, clientResp.getCommonResp().getResult().toStringUtf8());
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
