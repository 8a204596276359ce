/*
 * Calls the setReadedAll endpoint of MessageHttpProtocol on HOST_BIZ. The type argument goes into
 * a JSON param, which is wrapped with client info from the account's session key. A non-200 result
 * code, or any other failure, leaves the method as an HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.gpb.FYPB.COMMON_REQ;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.protocol.MessageHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

public class HttpMessageStore {
    /**
     * The session key is read from this account on each call, and the same account is handed to
     * the error filter.
     */
    private Account mAccount;

    public HttpMessageStore(Account account) {
        mAccount = account;
    }

    public Boolean setReadedAll(int type) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", type);

            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, MessageHttpProtocol.class).setReadedAll(req);
            // Only code 200 counts as success; any other code is turned into an exception by the
            // filter.
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }

            return true;
        } catch (Exception e) {
            // The catch also intercepts the filter's own exception and rethrows it unchanged,
            // while other failures become the default HttpException.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
}
