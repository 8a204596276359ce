/*
 * Wraps the shop, coin, order, invite and task endpoints of the business host as blocking calls.
 * Each method builds a JSON param from its arguments, where it has any. It wraps that as UTF-8
 * bytes beside client info made from the account's session key, sends the FY_CLIENT envelope
 * through ShopHttpProtocol, and reads the errCode from the reply envelope. A 200 leads to a Gson
 * parse of the result bytes into the method's bean, or to a plain return for the void calls. Other
 * codes go through HttpExceptionFilter. Any other exception is replaced with the filter's default
 * HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.bean.OrderIdBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.ShopHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Stateless apart from the account, so methods may be called in any order and repeated.
 */
public class HttpShopStore {
    /**
     * The source of the session key for every request and the account handed to the error filter.
     */
    private Account mAccount;

    public HttpShopStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Pages through the user's coin history. For time 300 and pageSize 10 the param is
     * {"time":300,"pageSize":10}. No limits are enforced on either value here.
     */
    public GetUserCoinHistoryListBean getUserCoinHistoryList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("time", time);
            jParam.put("pageSize", pageSize);

            // The client info is rebuilt from the account's current session key on each call.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            // Blocks the calling thread until the protocol returns a reply or throws.
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .getUserCoinHistoryList(tag, fy_client.build());
            // A 200 errCode inside the envelope is the only success signal. The HTTP status never
            // reaches this check.
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The UTF-8 result text is mapped onto GetUserCoinHistoryListBean by Gson and
                // returned without further checks.
                GetUserCoinHistoryListBean getUserCoinHistoryListBean = GsonUtils.getInstance().parseIfNull(GetUserCoinHistoryListBean.class, result.getCommonResp().getResult().toStringUtf8());
                return getUserCoinHistoryListBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, result.getCommonResp().getCommonResult());
            }
        } catch (Exception ex) {
            // HttpExceptions, including the one thrown by the filter just above, pass through
            // unchanged. Everything else is caught so it can be mapped to the default below.
            if (ex instanceof HttpException) {
                throw (HttpException) ex;
            }
            // JSON errors, network failures and parse failures all collapse into this one default
            // exception without their cause.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * No param is attached. The server identifies the user only through the session key in the
     * client info, and the reply is parsed into GetScoreTaskListBean.
     */
    public GetScoreTaskListBean getUserTaskStatusList(String tag) throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .getUserTaskStatusList(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetScoreTaskListBean getScoreTaskListBean = GsonUtils.getInstance().parseIfNull(GetScoreTaskListBean.class, result.getCommonResp().getResult().toStringUtf8());
                return getScoreTaskListBean;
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
     * Uses the same time and pageSize layout as getUserCoinHistoryList. It calls
     * getExchangeHistoryList and parses into GetExchangeHistorysBean.
     */
    public GetExchangeHistorysBean getExchangeHistoryList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("time", time);
            jParam.put("pageSize", pageSize);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .getExchangeHistoryList(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetExchangeHistorysBean getExchangeHistorysBean = GsonUtils.getInstance().parseIfNull(GetExchangeHistorysBean.class, result.getCommonResp().getResult().toStringUtf8());
                return getExchangeHistorysBean;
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
     * The single key "orderId" carries the id. For orderId 7 the param is {"orderId":7}, and the
     * reply is parsed into OrderDetailBean.
     */
    public OrderDetailBean getOrderDetail(String tag, long orderId) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("orderId", orderId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .getOrderDetail(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                OrderDetailBean orderBean = GsonUtils.getInstance().parseIfNull(OrderDetailBean.class, result.getCommonResp().getResult().toStringUtf8());
                return orderBean;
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
     * The argument order differs from the JSON key order below, but keys are matched by name on
     * the server, so only the names matter. For goodsId 5 and count 2, the param holds "goodsId":5
     * and "count":2 next to cityId and the five address strings.
     */
    public OrderIdBean submitOrder(String tag, long goodsId,int count,String receiveUserName,String tel,
                               int cityId, String address, String post) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("goodsId", goodsId);
            jParam.put("count", count);
            jParam.put("cityId", cityId);
            // With the Android org.json JSONObject, putting a null String removes the key rather
            // than writing a JSON null. A null receiveUserName, tel, address or post is therefore
            // left out of the param entirely.
            jParam.put("receiveUserName", receiveUserName);
            jParam.put("tel", tel);
            jParam.put("address", address);
            jParam.put("post", post);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            // The tag goes to the protocol unchanged, as in the other methods.
            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .submitOrder(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The reply carries the new order's identifier, which is parsed into OrderIdBean
                // and returned.
                OrderIdBean orderIdBean = GsonUtils.getInstance().parseIfNull(OrderIdBean.class, result.getCommonResp().getResult().toStringUtf8());
                return orderIdBean;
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
     * Sends {"orderId":…} like getOrderDetail. Success is signalled only by returning normally.
     */
    public void orderShare(String tag, long orderId) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("orderId", orderId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .orderShare(tag, fy_client.build());
            // An errCode of 200 completes the call with nothing to return. Every other code falls
            // to the filter.
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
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
     * The invite code string is sent under "inviteCode". Success is a normal return and failure is
     * always an exception. A null code drops the key, as described above.
     */
    public void useInviteCode(String tag, String inviteCode) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("inviteCode", inviteCode);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .useInviteCode(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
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
     * Asks for one task by its integer type. For taskType 3 the param is {"taskType":3}, and the
     * reply is parsed into ScoreTaskBean.
     */
    public ScoreTaskBean getTaskInfo(String tag, int taskType) throws ClientException {
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("taskType", taskType);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jParam.toString()));
            FYPB.FY_CLIENT.Builder fy_client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq);

            FYPB.FY_CLIENT result = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ShopHttpProtocol.class)
                    .getTaskInfo(tag, fy_client.build());
            if (result.getCommonResp().getCommonResult().getErrCode() == 200) {
                ScoreTaskBean scoreTaskBean = GsonUtils.getInstance().parseIfNull(ScoreTaskBean.class, result.getCommonResp().getResult().toStringUtf8());
                return scoreTaskBean;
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
