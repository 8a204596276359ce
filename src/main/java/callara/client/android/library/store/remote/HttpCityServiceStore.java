/*
 * Exposes the city-service business endpoints (keyword search, category list, business list,
 * business detail and map list) as blocking calls that return parsed beans. Each method follows
 * the same path: put its arguments into a JSON object, wrap that text with client info built from
 * the account's session key into a FY_CLIENT protobuf request, and send it through the
 * CityServiceHttpProtocol on BaseApplication.HOST_BIZ. Only an error code of 200 counts as
 * success; the UTF-8 result payload is then parsed with GsonUtils into the return type. Any
 * failure reaches the caller as an HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.CityBusinessInfoBean;
import callara.client.android.library.http.bean.CityCategoryListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.CityServiceHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpCityServiceStore {
    /**
     * Shared by every call: its session key goes into each request's client info, and it is passed
     * to HttpExceptionFilter when the server reports an error. A null account makes getSessionKey
     * throw, and the catch turns that into the default HttpException.
     */
    private Account mAccount;

    public HttpCityServiceStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Searches businesses by keyword within a city, around a point, one page at a time. Unlike the
     * other list calls it passes no tag to the protocol. Example: cityId 5, pageNum 1, pageSize 20
     * and keyword "cafe" send a JSON object holding those values plus lat and lng.
     */
    public BusinessListBean searchBusiness(int cityId, long lat, long lng, int pageNum, int pageSize, String keyword) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cityId", cityId);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            // With Android's org.json, putting a null value removes the key, so a null keyword is
            // simply absent from the JSON rather than sent as null.
            jsonObject.put("keyword", keyword);

            // The session key is read on every call rather than cached, so a key that has changed
            // on the same Account is used from the next request on.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            // The server receives the parameters as the UTF-8 bytes of the JSON text inside the
            // protobuf param field, not as protobuf fields.
            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CityServiceHttpProtocol.class).searchBusiness(req);
            // Protobuf getters return defaults for unset fields, so a response with no common
            // result reads error code 0 and is treated as a failure like any other code that is
            // not 200.
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                // The exception is thrown inside the try, so it also passes through the catch
                // below. If it is an HttpException it is rethrown unchanged; otherwise it is
                // replaced by the default exception.
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                // The result bytes are decoded as UTF-8 JSON. A parse failure here lands in the
                // catch and becomes the default HttpException.
                String json = resp.getCommonResp().getResult().toStringUtf8();
                BusinessListBean result = GsonUtils.getInstance().parse(BusinessListBean.class, json);
                return result;
            }
        } catch (Exception e) {
            // Keeps server-mapped HttpExceptions intact so callers see the specific error.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // JSON building errors, transport failures, null pointers and parse errors all
            // collapse into this one generic exception, and the original cause is not attached.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Loads the category list for a city and location. Only cityId, lat and lng go into the JSON;
     * the tag is handed to the protocol call instead of the payload.
     */
    public CityCategoryListBean getCategoryList(String tag, int cityId, long lat, long lng) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cityId", cityId);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            // The tag is a separate argument to the protocol method and is not part of the request
            // body.
            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CityServiceHttpProtocol.class).getCategoryList(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                CityCategoryListBean result = GsonUtils.getInstance().parse(CityCategoryListBean.class, json);
                return result;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of businesses in a category for a city and location. The payload carries
     * categoryId, cityId, lat, lng, pageNum and pageSize; for example, categoryId 12 with pageNum
     * 2 and pageSize 20 asks for the second page of 20.
     */
    public BusinessListBean getBusinessList(String tag, long categoryId, int cityId, long lat, long lng, int pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("categoryId", categoryId);
            jsonObject.put("cityId", cityId);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CityServiceHttpProtocol.class).getBusinessList(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();

                BusinessListBean result = GsonUtils.getInstance().parse(BusinessListBean.class, json);
                return result;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Fetches the detail of one business. The payload is a single field, for example
     * {"businessId":42}, and no tag is sent.
     */
    public CityBusinessInfoBean getBusinessInfo(long businessId) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("businessId", businessId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CityServiceHttpProtocol.class).getBusinessInfo(req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();

                // This is the only method in this class that parses with parseIfNull; the list
                // methods use parse.
                CityBusinessInfoBean result = GsonUtils.getInstance().parseIfNull(CityBusinessInfoBean.class, json);
                return result;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Same inputs as getBusinessList minus pageNum, so only pageSize bounds the result and no page
     * is selected; it goes to the protocol's getBusinessMapInfo.
     */
    public BusinessListBean getBusinessMapList(String tag, long categoryId, int cityId, long lat, long lng, int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("categoryId", categoryId);
            jsonObject.put("cityId", cityId);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObject.put("pageSize", pageSize);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            ByteString bs = ByteString.copyFromUtf8(jsonObject.toString());
            commonReqBuilder.setParam(bs);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder();
            clientBuilder.setCommonReq(commonReqBuilder);

            FYPB.FY_CLIENT req = clientBuilder.build();

            // The endpoint method is getBusinessMapInfo, but the body is parsed as a
            // BusinessListBean, the same type the list calls return.
            FYPB.FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CityServiceHttpProtocol.class).getBusinessMapInfo(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            } else {
                String json = resp.getCommonResp().getResult().toStringUtf8();
                BusinessListBean result = GsonUtils.getInstance().parse(BusinessListBean.class, json);
                return result;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
