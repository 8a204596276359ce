/*
 * Wraps the card-related server calls for one account. Each public method packs optional JSON
 * parameters and client info (built from the account's session key) into a COMMON_REQ inside an
 * FY_CLIENT protobuf. It sends that through the CardHttpProtocol that HttpProtocolFactory returns
 * for BaseApplication.HOST_BIZ, then checks the response's error code. Any code other than 200
 * becomes the exception that HttpExceptionFilter builds for the account. Otherwise the UTF-8
 * result is mapped onto a bean by GsonUtils, or write calls return true. Every public method
 * catches all exceptions, rethrowing HttpException as is and replacing anything else with the
 * filter's default HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.CardListBean;
import callara.client.android.library.http.bean.GetCardInfo;
import callara.client.android.library.http.bean.GetCardList;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.CardHttpProtocol;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpCardStore {

    /**
     * Fixed at construction; its session key is read for every request's client info, and it is
     * handed to the error filter so the filter can act per account.
     */
    private Account mAccount;

    public HttpCardStore(Account account) {
        mAccount = account;
    }

    /**
     * 获取卡片栏目
     * @param tag
     * @return
     * @throws ClientException
     */
    public CardListBean getCardList(String tag,long lat,long lng) throws ClientException {
        // The try covers both building the JSON (JSONObject.put declares JSONException) and the
        // network call, so callers only ever see an HttpException.
        try {
            JSONObject params = new JSONObject();
            // Coordinates are sent exactly as the long values passed in; no scaling or conversion
            // happens here.
            params.put("lat",lat);
            params.put("lng",lng);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The parameters travel as UTF-8 JSON text in the param bytes, e.g. lat 30 and lng 120
            // give a body with "lat":30 and "lng":120.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            // The tag is forwarded unchanged to the protocol call together with the built
            // envelope.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).getHomePage(tag,request);
            // Only 200 counts as success; any other code, including 0, is passed to the filter,
            // and the exception it returns is thrown.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            // The result bytes are decoded as UTF-8 and mapped onto CardListBean by GsonUtils.
            CardListBean result = GsonUtils.getInstance().parseIfNull(CardListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            // An HttpException, including one thrown by the filter above, keeps its detail; it
            // must be checked first or it would be replaced below.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                // Any other failure, such as a JSON error or an exception from the protocol or
                // parser, loses its detail here and becomes the filter's default exception.
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Same flow as getCardList, but with no param field at all; the server receives only client
     * info and the tag, and the result is mapped onto GetCardList.
     */
    public GetCardList getCardTypeList(String tag) throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).getCardList(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            GetCardList result = GsonUtils.getInstance().parseIfNull(GetCardList.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * 查询已选的栏目
     * @param tag
     * @return
     * @throws ClientException
     */
    public GetCardList getCardTypeUsedList(String tag) throws ClientException {
        // Differs from getCardTypeList only in calling getCardUsedList; both results use the same
        // GetCardList bean.
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).getCardUsedList(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            GetCardList result = GsonUtils.getInstance().parseIfNull(GetCardList.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * 查询栏目信息
     * @param tag
     * @param cardsId
     * @return
     * @throws ClientException
     */
    public GetCardInfo getCardInfo(String tag, int cardsId) throws ClientException {
        // Sends the card id as "cardsId" and maps the result onto GetCardInfo, with an extra parse
        // step for card 6.
        try {
            JSONObject params = new JSONObject();
            params.put("cardsId", cardsId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            // Setting param before client info has no effect on the built message; the builder
            // order is free.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).getCardInfo(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            GetCardInfo result = GsonUtils.getInstance().parseIfNull(GetCardInfo.class, response.getCommonResp().getResult().toStringUtf8());
            // 栏目6的通知列表单独从 cardsInfo.data 解析
            if(cardsId==6 && result !=null) {
                // The same result string is parsed a second time by getNoticeList. If cardsInfo is
                // null in the parsed bean, the NullPointerException lands in the catch and becomes
                // the default exception. The assigned list may be null, as getNoticeList shows.
                result.cardsInfo.noticeBeans = getNoticeList(response.getCommonResp().getResult().toStringUtf8());
            }
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Returns null for an empty string or a missing or non-array cardsInfo.data, otherwise one
     * PetNoticeBean per array element in array order. On any exception it prints the stack trace
     * and returns the list built so far, so a failure before the loop yields an empty list and a
     * failure mid-loop yields a partial one.
     */
    private List<PetNoticeBean> getNoticeList(String json){
        List<PetNoticeBean> petNoticeBeans = new ArrayList<>();
        try {
            if (StringUtils.isEmpty(json)) {
                petNoticeBeans = null;
            } else {
                // getJSONObject throws when cardsInfo is absent, which ends in the catch with the
                // still-empty list, while optJSONArray only gives null for a missing or non-array
                // data key.
                JSONArray jsonArray = new JSONObject(json).getJSONObject("cardsInfo").optJSONArray("data");
                if (jsonArray == null) {
                    petNoticeBeans = null;
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // Each element is turned back into a JSON string so GsonUtils can map it
                        // onto the bean.
                        PetNoticeBean bean = GsonUtils.getInstance().parseIfNull(PetNoticeBean.class, jsonObj.toString());
                        petNoticeBeans.add(bean);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return petNoticeBeans;
    }

    /**
     * 添加栏目
     * @param tag
     * @param cardsId
     * @return
     * @throws ClientException
     */
    public boolean addCardRequest(String tag, int cardsId) throws ClientException {
        // Returns true only when the server answers 200; every failure is thrown as an exception,
        // so false is never returned.
        try {
            JSONObject params = new JSONObject();
            params.put("cardsId", cardsId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).addCardReq(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            // The response body is not read; the error code alone decides success.
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * 删除栏目
     * @param tag
     * @param cardsId
     * @return
     * @throws ClientException
     */
    public boolean delCardRequest(String tag, int cardsId) throws ClientException {
        // Mirrors addCardRequest with delCardReq; true on a 200 code, an exception otherwise.
        try {
            JSONObject params = new JSONObject();
            params.put("cardsId", cardsId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).delCardReq(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * 栏目排序
     * @param tag
     * @param cardsIds
     * @return
     * @throws ClientException
     */
    public boolean seqCards(String tag,List<Integer> cardsIds) throws ClientException {
        try {
            // A Map serialized by GsonUtils is used here instead of JSONObject, so the Java list
            // is written out as JSON rather than put as a single value.
            Map<String,Object> params = new HashMap<String,Object>();
            // A null or empty list leaves the key out, so the server gets parameters with no
            // cardsIds at all. Otherwise the list goes in the order given, e.g. [3, 1, 2] asks for
            // that card sequence.
            if(cardsIds != null && !cardsIds.isEmpty()) {
                params.put("cardsIds", cardsIds);
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).seqCards(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * 获取互助帖列表
     * @param tag
     * @param time
     * @param pageSize 每页数量
     * @param pageNum 页码
     * @return
     * @throws ClientException
     */
    public GetExpertHelpListBean replaceHelp(String tag, long time, int pageNum, int pageSize) throws ClientException {
        // Note the signature order is pageNum then pageSize; swapping the two arguments silently
        // swaps the values sent under those keys.
        try {
            JSONObject params = new JSONObject();
            params.put("time",time);
            params.put("pageSize", pageSize);
            params.put("pageNum",pageNum);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));
            commonReqBuilder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT request = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, CardHttpProtocol.class).replaceHelp(tag,request);
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,response.getCommonResp().getCommonResult());
            }
            // Mapped onto GetExpertHelpListBean from the same UTF-8 result field the other reads
            // use.
            GetExpertHelpListBean result = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class, response.getCommonResp().getResult().toStringUtf8());
            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
}
