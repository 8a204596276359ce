/*
 * Wraps the party endpoints of the business host as blocking calls that return parsed beans. Each
 * public method follows the same path. It puts its arguments into a JSON object and wraps that
 * UTF-8 text, together with client info built from the account's session key, in a COMMON_REQ
 * inside an FY_CLIENT envelope. It sends that through PartyHttpProtocol and checks the errCode
 * carried inside the reply. On 200 it parses the reply's result bytes as JSON into the bean type.
 * Any other code becomes an exception chosen by HttpExceptionFilter. Every other failure along the
 * way is collapsed into the filter's default HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AllPartyListBean;
import callara.client.android.library.http.bean.CountBean;
import callara.client.android.library.http.bean.FeedPartyListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.PartyHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * One instance is tied to one Account for its lifetime. It holds no other state, so calls do not
 * depend on each other's order.
 */
public class HttpPartyStore {
    /**
     * Supplies the session key for each request's client info and is handed to the exception
     * filter when the server reports an error code.
     */
    private Account mAccount;

    public HttpPartyStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Fetches one page of the full party list. For time 1500 and pageSize 20 the param carries
     * {"time":1500,"pageSize":20}. Neither value is checked here, so range rules are left to the
     * server.
     */
    public AllPartyListBean getAllPartyList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("time", time);
            jParam.put("pageSize", pageSize);
            // The session key is read from the account on every call rather than stored in this
            // class.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            // The JSON text travels as raw UTF-8 bytes in the protobuf param field, and the server
            // decodes it from there.
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            // Runs synchronously on the calling thread. The tag is passed through to the protocol
            // method untouched.
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .getAllPartyList(tag, fy_client.build());

            // This is the errCode inside the response envelope, not the HTTP status. A reply whose
            // envelope says anything other than 200 is treated as a failure even when the
            // transport succeeded.
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 and mapped by Gson onto AllPartyListBean.
                // The bean is returned as produced, with no further checks.
                AllPartyListBean partyBeanList = GsonUtils.getInstance().parseIfNull(AllPartyListBean.class, result.getCommonResp().getResult().toStringUtf8());
                return partyBeanList;
            } else {
                // The filter gets both the account and the server's common result, so the
                // exception it builds can depend on which account made the call.
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            // The exception thrown by the filter lands in this catch too. An HttpException is
            // rethrown unchanged so its specific error survives.
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            // JSON building errors, transport failures, parse failures and any non-HttpException
            // from the filter all end here and lose their original cause.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Uses the same time and pageSize param layout as getAllPartyList. It differs only in the
     * protocol method called and in parsing into FeedPartyListBean.
     */
    public FeedPartyListBean getFeedPartyList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("time", time);
            jParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .getFeedPartyList(tag, fy_client.build());

            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                FeedPartyListBean partyBeanList = GsonUtils.getInstance().parseIfNull(FeedPartyListBean.class, result.getCommonResp().getResult().toStringUtf8());
                return partyBeanList;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * The party id is sent under the key "activityId", the same key subscribe and cancelSubscribe
     * use. For partyId 42 the param is {"activityId":42}.
     */
    public PartyBean getPartyDetail(String tag, long partyId) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("activityId", partyId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .getPartyDetail(tag, fy_client.build());

            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                PartyBean partyBean = GsonUtils.getInstance().parseIfNull(PartyBean.class, result.getCommonResp().getResult().toStringUtf8());
                return partyBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Yields true on errCode 200 and throws on every other outcome, so callers never see false. It
     * takes no tag, unlike the read methods.
     */
    public boolean subscribe(long activityId) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("activityId", activityId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .subscribe(fy_client.build());

            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Mirrors subscribe exactly, with the same "activityId" param and the same true-or-throw
     * result. It only calls cancelSubscribe on the protocol instead.
     */
    public boolean cancelSubscribe(long activityId) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("activityId", activityId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .cancelSubscribe(fy_client.build());

            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the envelope with client info only. No param is set, so the request identifies the
     * user solely through the session key.
     */
    public long myActivityDynamic() throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, PartyHttpProtocol.class)
                    .myActivityDynamic(fy_client.build());

            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The reply is expected to hold a JSON object whose count field Gson maps onto
                // CountBean.
                CountBean countBean = GsonUtils.getInstance().parseIfNull(CountBean.class, result.getCommonResp().getResult().toStringUtf8());
                // Only the number is handed back and the bean itself is discarded.
                return countBean.count;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
