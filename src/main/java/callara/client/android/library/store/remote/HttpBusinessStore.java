/*
 * Sends business requests to the server in one shared protobuf envelope and turns each reply into
 * a bean, a true result or a thrown exception. Every method gets client info from
 * HttpProtocolFactory using the account's session key. Most methods also put call-specific
 * arguments, as a JSON string, into the request's param bytes. The request is wrapped in an
 * FY_CLIENT and sent through a BusinessHttpProtocol obtained for either the fixed login host or
 * BaseApplication.HOST_BIZ. An error code of 200 in the reply means success, and any other code
 * goes with the account to HttpExceptionFilter, whose exception is thrown.
 */
package callara.client.android.library.store.remote;

import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.bean.PrepaymentBean;
import callara.client.android.library.bean.UpdateResourceBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.ChatPrivacyBean;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.http.bean.ConfigureBean;
import callara.client.android.library.http.bean.GetStickerGroupBean;
import callara.client.android.library.http.bean.GetUpdateResourceResultsBean;
import callara.client.android.library.http.bean.GetUploadTokenBean;
import callara.client.android.library.http.bean.StickerGroupInfoBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.BusinessHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Holds no state between calls except the account, so each method builds its request from scratch
 * and one instance can issue calls in any order.
 */
public class HttpBusinessStore {
    /**
     * Read on every call for its session key and passed to HttpExceptionFilter on failure; no
     * session key is kept in this class.
     */
    private Account mAccount;

    public HttpBusinessStore(Account account){
        this.mAccount = account;
    }

    /**
     * Sends an envelope that carries only client info, with no param bytes; par goes to the
     * protocol method as a separate argument, and the call targets the fixed login host.
     */
    public CheckVersionBean checkVersion(String par) throws ClientException {
        FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .build();
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setCommonReq(commonReq)
                .build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).checkVersion(par,requestBody);
        // Success is decided only by the error code inside the common result: 200 parses the body,
        // and any other value falls through to the throw below.
        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            // The result bytes are decoded as UTF-8 text and handed to GsonUtils for mapping onto
            // CheckVersionBean.
            return GsonUtils.getInstance().parseIfNull(CheckVersionBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

        }
        // The filter builds the exception from the server's common result and the account; this
        // method throws it and never returns normally on a non-200 code.
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }
    /**
     * Packs dpi as a one-field JSON object, for example dpi "xhdpi" gives {"dpi":"xhdpi"}, and
     * posts it to the login host together with par.
     */
    public ConfigureBean getConfigure(String par, String dpi) throws ClientException {
        String param = "";
        // A failure while building the JSON is swallowed, so the request is still sent, with param
        // keeping its initial value.
        try {
            JSONObject json = new JSONObject();
            json.put("dpi", dpi);
            param = json.toString();
        } catch (Exception e) {
        }
        FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(param))
                .build();
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setCommonReq(commonReq)
                .build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).getConfigure(par,requestBody);
        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            // Uses the Type overload of parseIfNull with an anonymous TypeToken subclass, so the
            // result must be cast back to ConfigureBean.
            return (ConfigureBean) GsonUtils.getInstance().parseIfNull(new TypeToken<ConfigureBean>() {
            }.getType(), responseBody.getCommonResp().getResult().toStringUtf8());

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }
    /**
     * Registers a push token: the JSON carries the token and puts vendor under the key "type", so
     * token "abc" with vendor 2 gives the fields token "abc" and type 2. Returns true on 200 and
     * otherwise throws, so it never returns false.
     */
    public boolean updatePushToken(String token, int vendor) throws ClientException {
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("type", vendor);

            param = json.toString();
        } catch (Exception e) {
        }
        FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(param))
                .build();
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setCommonReq(commonReq)
                .build();
        // Targets BaseApplication.HOST_BIZ rather than the login host, and the protocol method
        // takes no par argument.
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).updatePushToken(requestBody);
        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            return true;

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }

    /**
     * Sends only client info, passing tag to the protocol method; like the other boolean calls, it
     * yields true or throws.
     */
    public boolean daySign(String tag)throws ClientException{
        FYPB.COMMON_REQ commonReq = FYPB.COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .build();
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setCommonReq(commonReq)
                .build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).daySign(tag,requestBody);
        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {
            return true;

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }

    /**
     * Uses the dedicated GETSMSCODE_REQ message instead of COMMON_REQ, carrying the country code,
     * mobile number and verify type as typed fields rather than JSON.
     */
    public GetVerifyCodeBean getVerifyCode(String par, String zoneCode, String phoneNumber, int verifyType) throws ClientException {
        FYPB.GETSMSCODE_REQ getVerifyReq = FYPB.GETSMSCODE_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setCountryCode(zoneCode)
                .setMobile(phoneNumber)
                .setType(verifyType)
                .build();
        // The request goes into the getSmsReq slot of FY_CLIENT, so the reply must be read from
        // getSmsResp, not getCommonResp.
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setGetSmsReq(getVerifyReq)
                .build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).getVerifyCode(par,requestBody);
        // Checks the error code inside the SMS response; reading the common response here would
        // look at a different part of the reply.
        if (responseBody.getGetSmsResp().getCommonResult().getErrCode() == 200) {
            return GsonUtils.getInstance().parseIfNull(GetVerifyCodeBean.class, responseBody.getGetSmsResp().getResult().toStringUtf8());

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getGetSmsResp().getCommonResult());
    }

    /**
     * Sends the entered code in a CHECKSMSCODE_REQ with the same country code, mobile and type
     * fields as getVerifyCode, and reads the outcome from getCheckSmsResp.
     */
    public boolean checkVerifyCode(String par, String zoneCode, String phoneNumber, String verifyCode, int verifyType) throws ClientException {
        FYPB.CHECKSMSCODE_REQ getVerifyReq = FYPB.CHECKSMSCODE_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setCountryCode(zoneCode)
                .setMobile(phoneNumber)
                .setType(verifyType)
                .setVerifyCode(verifyCode)
                .build();
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                .setCheckSmsReq(getVerifyReq)
                .build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).checkVerifyCode(par,requestBody);
        // A 200 code is the only path to true; a rejected code arrives as a non-200 result and
        // becomes an exception.
        if (responseBody.getCheckSmsResp().getCommonResult().getErrCode() == 200) {
            return true;

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCheckSmsResp().getCommonResult());
    }

    /**
     * Builds the JSON with type, targetId taken from reportUserUid, and reason; for example type
     * 1, uid 1001 and reason "spam" give {"type":1,"targetId":1001,"reason":"spam"}.
     */
    public boolean report(String par,int type,long reportUserUid,String reportReason)throws ClientException {
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("targetId", reportUserUid);
            json.put("reason",reportReason);

            param = json.toString();
        } catch (Exception e) {
        }
        FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
        FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(param));

        // The COMMON_REQ builder is passed unbuilt; the generated protobuf setter builds it when
        // FY_CLIENT is assembled.
        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).report(par,requestBody);

        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            return true;

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }
    /**
     * Sends uid and privacy as JSON to HOST_BIZ; the protocol call takes no par argument.
     */
    public boolean updateChatPrivacy(long uid, int privacy)throws ClientException {
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            json.put("privacy", privacy);
            param = json.toString();
        } catch (Exception e) {
        }
        FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
        FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(param));

        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).updateChatPrivacy(requestBody);

        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            return true;

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }
    /**
     * Sends only uid as JSON and, on 200, maps the UTF-8 result onto ChatPrivacyBean.
     */
    public ChatPrivacyBean getChatPrivacy(long uid)throws ClientException {
        String param = "";
        try {
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            param = json.toString();
        } catch (Exception e) {
        }
        FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
        FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(param));


        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).getChatPrivacy(requestBody);

        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            return GsonUtils.getInstance().parseIfNull(ChatPrivacyBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }

    /**
     * Sends type (imgOrvio) and serviceType (appid) to the login host. Unlike the methods above,
     * all work happens inside one try block, so JSON, transport and parse failures are all caught
     * here.
     */
    public GetUploadTokenBean getUploadToken(int imgOrvio, int appid) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("type", imgOrvio);
            param.put("serviceType", appid);
            FYPB.COMMON_REQ getUploadTokenReq = FYPB.COMMON_REQ.newBuilder()
                    .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setParam(ByteString.copyFromUtf8(param.toString()))
                    .build();
            FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(getUploadTokenReq)
                    .build();
            FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol("https://login.service.example",BusinessHttpProtocol.class).getUploadToken(requestBody);
            if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

                return GsonUtils.getInstance().parseIfNull(GetUploadTokenBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

            }
            // This HttpExceptionFilter result is thrown inside the try, so it passes through the
            // catch below before leaving the method.
            throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
        }catch (Exception e){
            // Only an HttpException is rethrown unchanged; every other exception is dropped here
            // and control reaches the default exception at the end.
            if (e instanceof  HttpException){
                throw (HttpException) e;
            }
        }
        // Reached only after a caught exception that is not an HttpException, since a 200 reply
        // returns and a non-200 reply throws inside the try.
        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
    }

    /**
     * Requests the sticker category list with client info alone and par as a separate argument;
     * exceptions from the protocol or parser are not caught here.
     */
    public GetStickerGroupBean stickerCategoryList(String par) throws ClientException {
        FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
        FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);

        FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
        FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).stickerCategoryList(par,requestBody);

        if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

            return GsonUtils.getInstance().parseIfNull(GetStickerGroupBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

        }
        throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
    }

    /**
     * Sends {"categoryId": id} to HOST_BIZ, so id 42 gives {"categoryId":42}; it uses the same
     * catch-and-default pattern as getUploadToken.
     */
    public StickerGroupInfoBean stickerCategoryInfo(String par, long id) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("categoryId", id);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).stickerCategoryInfo(par,requestBody);

            if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

                return GsonUtils.getInstance().parseIfNull(StickerGroupInfoBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

            }
            throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
        }catch (Exception e){
            if (e instanceof  HttpException){
                throw (HttpException) e;
            }
        }
        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
    }
    /**
     * Reports the local update time of each resource type so the server can answer with results
     * for them; errors are caught as in getUploadToken.
     */
    public GetUpdateResourceResultsBean updateResource(UpdateResourceBean[] beans)throws ClientException{
        try {
            // Collects one map per bean, keeping the order of the input array.
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

            // A null array or a null element throws inside the try and ends at the default
            // exception instead of being sent; an empty array sends an empty localList.
            for (UpdateResourceBean bean:beans){
                Map<String,Object> map = new HashMap<>();
                // The bean's lastUpdateTime field is sent under the key "updateTime", and type
                // keeps its name.
                map.put("type", bean.type);
                map.put("updateTime", bean.lastUpdateTime);
                list.add(map);
            }
            // Two beans produce
            // {"localList":[{"type":…,"updateTime":…},{"type":…,"updateTime":…}]} once serialized.
            Map<String,Object> mapParam = new HashMap<>();
            mapParam.put("localList",list);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // Serialized with GsonUtils instead of JSONObject, because the param is a nested map
            // and list structure.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(mapParam)));
            FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).updateResource(requestBody);

            if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

                return GsonUtils.getInstance().parseIfNull(GetUpdateResourceResultsBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

            }
            throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
        }catch (Exception e){
            if (e instanceof  HttpException){
                throw (HttpException) e;
            }
        }
        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
    }

    /**
     * Sends the trade id as outTradeId to HOST_BIZ, with par as a separate argument, and on 200
     * maps the result onto PrepaymentBean.
     */
    public PrepaymentBean prepayment(String par, String id) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("outTradeId", id);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT requestBody = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT responseBody = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, BusinessHttpProtocol.class).prepayment(par,requestBody);

            if (responseBody.getCommonResp().getCommonResult().getErrCode() == 200) {

                return GsonUtils.getInstance().parseIfNull(PrepaymentBean.class, responseBody.getCommonResp().getResult().toStringUtf8());

            }
            throw HttpExceptionFilter.getInstance().filter(mAccount, responseBody.getCommonResp().getCommonResult());
        }catch (Exception e){
            // As in the other try-wrapped calls, only an HttpException from the filter keeps its
            // detail; any other failure is replaced below.
            if (e instanceof  HttpException){
                throw (HttpException) e;
            }
        }
        // Thrown for any failure in prepayment that was not already an HttpException, so callers
        // see one exception type whatever went wrong.
        throw HttpExceptionFilter.getInstance().getDefaultHttpException();
    }

}
