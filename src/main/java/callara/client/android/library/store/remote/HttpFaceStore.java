/*
 * Wraps the face endpoints (center list, in-use list, bought list, detail, buy, delete and
 * reordering) as blocking calls. Each method turns its arguments into JSON text, wraps it with
 * session-based client info in a FY_CLIENT protobuf, and sends it through FaceHttpProtocol on
 * BaseApplication.HOST_BIZ. A response error code other than 200 becomes the exception built by
 * HttpExceptionFilter. The four query methods parse the UTF-8 result with GsonUtils.parseIfNull,
 * while buy, delete and reorder return nothing on success. Every other failure surfaces as the
 * filter's default HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.FaceCenterListBean;
import callara.client.android.library.bean.FaceDetailBean;
import callara.client.android.library.bean.FaceUseListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.FaceBuyListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.FaceHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpFaceStore {

    /**
     * Supplies the session key for each request's client info and is passed to the exception
     * filter on server errors. It is never replaced after construction.
     */
    private Account mAccount;

    public HttpFaceStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Requests one page of the face center list. pageNum is a long here but an int in
     * getFaceBuyList; both are written to the JSON as numbers. Example: pageNum 1 and pageSize 20
     * send {"pageSize":20,"pageNum":1} in some key order.
     */
    public FaceCenterListBean getFaceCenterList(String tag, long pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceCenterList(tag, req);
            // Only code 200 is success; a missing common result reads as the protobuf default and
            // fails this check.
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                // The result is parsed with parseIfNull, as in every query method of this class.
                return GsonUtils.getInstance().parseIfNull(FaceCenterListBean.class, json);
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Takes no filter arguments; the list is selected on the server side by the session in the
     * client info.
     */
    public FaceUseListBean getUseFaceList(String tag) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            // The JSON object is empty, so the param bytes are the text "{}"; the request still
            // carries the common-request shape.
            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceUseList(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                return GsonUtils.getInstance().parseIfNull(FaceUseListBean.class, json);
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Requests one page of bought faces, with the same pageSize/pageNum payload as the center list
     * but sent to faceBuyList.
     */
    public FaceBuyListBean getFaceBuyList(String tag, int pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceBuyList(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                return GsonUtils.getInstance().parseIfNull(FaceBuyListBean.class, json);
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Loads the detail of one face item, identified by mapsId, for example {"mapsId":1001}.
     */
    public FaceDetailBean getFaceDetail(String tag, long mapsId) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mapsId", mapsId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceInfo(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                return GsonUtils.getInstance().parseIfNull(FaceDetailBean.class, json);
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends a buy request for one mapsId. Success is signalled only by returning without an
     * exception; nothing from the response result is read.
     */
    public void faceBuy(String tag, long mapsId) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mapsId", mapsId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceBuy(tag, req);
            // There is no else branch: with code 200 the method falls through and returns,
            // discarding any result payload.
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends a delete request for one mapsId. As with faceBuy, normal return means code 200 and the
     * response body is ignored.
     */
    public void faceDelete(String tag, long mapsId) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mapsId", mapsId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceDelete(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the full ordered list of mapsIds to faceSeq, so the server receives the order exactly
     * as the list holds it.
     */
    public void faceSequence(String tag, List<Long> mapsIds) throws ClientException {
        try {
            // A plain map is used here instead of JSONObject, and Gson serializes it below, which
            // writes the List as a JSON array in list order. Example: mapsIds [7, 3, 9] gives
            // {"mapsIds":[7,3,9]}.
            HashMap<String, Object> jsonObject = new HashMap<String, Object>();
            jsonObject.put("mapsIds", mapsIds);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            // GsonUtils.parse(Object) returns the JSON text, which is then stored as UTF-8 bytes
            // just like the JSONObject.toString() payloads elsewhere.
            ByteString bs = ByteString.copyFromUtf8(GsonUtils.getInstance().parse(jsonObject));
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FaceHttpProtocol.class).faceSeq(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // An HttpException from the filter above passes through unchanged; a serialization,
            // transport or null-account failure becomes the generic default exception with no
            // cause attached.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
