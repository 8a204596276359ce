/*
 * Wraps the tally-book (bookkeeping) endpoints of the business host behind blocking calls that
 * take plain values and return parsed beans. Every method follows the same path: put its arguments
 * into a JSONObject, place that JSON as UTF-8 bytes in a COMMON_REQ together with client info
 * built from the account's session key, wrap it in an FY_CLIENT message, and send it through
 * TallyBookHttpProtocol. The reply's error code must be 200; otherwise the common result goes to
 * HttpExceptionFilter together with the account. On success, the reply's result bytes are decoded
 * as UTF-8 JSON into the return bean. The delete and update calls instead just return true.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyCategoryBean;
import callara.client.android.library.bean.TallyCategoryListBean;
import callara.client.android.library.bean.TallyListBean;
import callara.client.android.library.bean.TallyReportListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.TallyBookHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpTallyStore {


    /**
     * Supplies the session key read at the start of every request, and is handed to the exception
     * filter whenever the server reports an error.
     */
    private Account mAccount;

    public HttpTallyStore(Account account) {
        mAccount = account;
    }

    public TallyCategoryListBean categoryList() throws ClientException {
        try {
            // The session key is fetched on each call, so a key changed on the account is picked
            // up by the next request.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            // Unlike the other methods, no param is set, because listing categories sends no
            // arguments.
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).categoryList(reqMsg);
            // Any error code other than 200 is handed to the filter, and whatever the filter
            // returns is thrown, so the result bytes are never parsed for a failed reply.
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            // The result field carries JSON text inside the protobuf reply; it is decoded as UTF-8
            // and parsed by Gson into the requested bean type.
            return GsonUtils.getInstance().parse(TallyCategoryListBean.class, msg.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            // If the thrown exception is an HttpException, as the error-code branch can produce,
            // it is rethrown unchanged so the caller keeps the server-mapped error instead of the
            // generic one.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Any other failure, such as JSONObject.put, transport or Gson parsing, is replaced by
            // the default HTTP exception.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    public TallyCategoryBean addCategory(String name) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            // The category name is the only request field; the server's reply is parsed as the
            // created TallyCategoryBean.
            jsonObject.put("name", name);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            // copyFromUtf8 turns the JSON text into the bytes that the param field carries, and
            // the reply's result is read back the same way.
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).addCategory(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return GsonUtils.getInstance().parse(TallyCategoryBean.class, msg.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }


    /**
     * Returns true only after the server answers 200. Every failure is reported by throwing, so
     * the method never returns false.
     */
    public boolean delCategory(long id) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).delCategory(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }


    /**
     * The JSON keys differ from the parameter names: cid is sent as categoryId and remark as
     * content. The money value is a long and passes through unchanged, with no scaling applied
     * here.
     */
    public TallyBean addTally(long createTime, long cid, long money, String remark, String url) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("createTime", createTime);
            jsonObject.put("categoryId", cid);
            jsonObject.put("money", money);
            jsonObject.put("content", remark);
            // JSONObject.put with a null value removes the key, so a null url or remark is simply
            // left out of the request.
            jsonObject.put("url", url);


            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).addTally(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            // Returns the TallyBean parsed from the reply, rather than echoing the values that
            // were sent.
            return GsonUtils.getInstance().parse(TallyBean.class, msg.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }


    /**
     * Sends the same fields as addTally plus tid under the key tallybookId. It returns true on a
     * 200 reply, and the server's result payload is not read.
     */
    public boolean updateTally(long tid, long createTime, long cid, long money, String remark, String url) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tallybookId", tid);
            jsonObject.put("createTime", createTime);
            jsonObject.put("categoryId", cid);
            jsonObject.put("money", money);
            jsonObject.put("content", remark);
            jsonObject.put("url", url);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).updateTally(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }


    /**
     * Identifies the entry only by tid, sent as tallybookId, and returns true once the server
     * answers 200.
     */
    public boolean delTally(long tid) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tallybookId", tid);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).delTally(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Pages through entries: pageSize, time and pageNum are sent as given, with no range checks,
     * so the server alone decides what values such as zero or negative mean.
     */
    public TallyListBean listTallybook(int pageSize, long time, int pageNum) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            jsonObject.put("pageNum", pageNum);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).listTallybook(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return GsonUtils.getInstance().parse(TallyListBean.class, msg.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends time under the key createTime, the same key addTally uses for an entry's time, and
     * parses the reply as a TallyReportListBean.
     */
    public TallyReportListBean summaryReport(long time) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("createTime", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(jsonObject.toString()));

            FYPB.FY_CLIENT reqMsg = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq)
                    .build();
            FYPB.FY_CLIENT msg = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, TallyBookHttpProtocol.class).summaryReport(reqMsg);
            if (msg.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(
                        mAccount,
                        msg.getCommonResp().getCommonResult());
            }
            return GsonUtils.getInstance().parse(TallyReportListBean.class, msg.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
