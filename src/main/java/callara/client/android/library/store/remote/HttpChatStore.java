/*
 * Wraps chat-related server calls for one account through ChatHttpProtocol on
 * BaseApplication.HOST_BIZ. It uses the same FY_CLIENT and COMMON_REQ envelope, with client info
 * from the session key and JSON parameters. Only the JSON building is guarded; if it fails, an
 * empty string is sent as the param. A code other than 200 is thrown as the exception
 * HttpExceptionFilter builds. There is no catch around the network call, so anything the protocol
 * or parser throws reaches the caller unchanged.
 */
package callara.client.android.library.store.remote;

import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.http.bean.GetPOIListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.ChatHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * 聊天相关的接口
 */
public class HttpChatStore {

    /**
     * Read on every call for the session key and passed to the error filter.
     */
    private Account mAccount;

    public HttpChatStore(Account account) {
        mAccount = account;
    }

    public GetPOIListBean listPOI(String tag,long lat,long lng,int pageNum, int pageSize) throws ClientException {

        // Starts empty so that, if building the JSON throws, the request still goes out with an
        // empty param instead of failing.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("lat",lat);
            params.put("lng",lng);
            paramsString = params.toString();
        } catch (Exception e) {
        }
        // Despite its name this holds the built COMMON_REQ, not a builder; the chain builds client
        // info and param in one expression.
        FYPB.COMMON_REQ commonReqBuilder = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(paramsString)).build();
        FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        // The tag and envelope go straight to listPOI; exceptions from this call are not caught
        // here.
        FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).listPOI(tag, request);
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
        }
        // Parsed through a TypeToken type and cast back to GetPOIListBean.
        return (GetPOIListBean) GsonUtils.getInstance().parseIfNull(new TypeToken<GetPOIListBean>(){}.getType(), response.getCommonResp().getResult().toStringUtf8());
    }

    /**
     * 搜索地址
     * @param pageNum
     * @param pageSize
     * @param keyWord
     * @return
     * @throws ClientException
     */
    public GetPOIListBean searchPOI(String tag,long lat,long lng,String keyWord,int pageNum,int pageSize) throws ClientException {

        // The search text is sent under "keyword" with the position and paging values; with
        // org.json, a null keyWord removes that key, so the request then carries no keyword.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("keyword", keyWord);
            params.put("lat",lat);
            params.put("lng",lng);
            paramsString = params.toString();
        } catch (Exception e) {
        }
        FYPB.COMMON_REQ commonReqBuilder = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(paramsString)).build();
        FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).searchPOI(tag, request);
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
        }
        return (GetPOIListBean) GsonUtils.getInstance().parseIfNull(new TypeToken<GetPOIListBean>(){}.getType(), response.getCommonResp().getResult().toStringUtf8());
    }

    /**
     * 获取背景列表
     * @param tag
     * @param pageNum
     * @param pageSize
     * @param dpi 屏幕dpi尺寸
     * @return
     * @throws ClientException
     */
    public GetChatBackGroundListBean getChatBackgroundList(String tag,int pageNum,int pageSize,String dpi) throws ClientException {
        // Same fallback as listPOI: an empty param is sent if the JSON cannot be built.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum",pageNum);
            // The dpi string is sent as given; a null value leaves the key out under org.json's
            // put rules.
            params.put("dpi", dpi);
            paramsString = params.toString();
        } catch (Exception e) {
        }
        FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
        FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(paramsString));
        FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).getBackgroundList(tag,request);
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
        }
        // Mapped onto GetChatBackGroundListBean with GsonUtils.
        GetChatBackGroundListBean result = GsonUtils.getInstance().parseIfNull(GetChatBackGroundListBean.class, response.getCommonResp().getResult().toStringUtf8());
        return result;
    }

    /**
     * 设置某一聊天背景
     * @param tag
     * @param setUid
     * @param id
     * @return
     * @throws ClientException
     */
    public boolean useBackground(String tag,long setUid,long id) throws ClientException {
        // Sends setUid and id, and returns true only on a 200 code; any other code throws, so
        // false is never returned.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("setUid", setUid);
            params.put("id",id);
            paramsString = params.toString();
        } catch (Exception e) {
        }
        FYPB.COMMON_REQ commonReqBuilder = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(paramsString)).build();
        FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).useBackground(tag, request);
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
        }
        return true;
    }
}
