/*
 * Client-side calls for the adopt and mate listings. Each public method packs its arguments into a
 * JSON parameter and wraps that, together with client info, in a FYPB.FY_CLIENT protobuf request.
 * It sends the request through the AdoptMateHttpProtocol that HttpProtocolFactory supplies for
 * BaseApplication.HOST_BIZ. The only shared state is the Account passed to the constructor: its
 * session key goes into every request, and it is handed to HttpExceptionFilter when a reply fails.
 * A reply counts as good only when its common result carries error code 200; its UTF-8 result text
 * is then parsed by GsonUtils into the method's bean, or the method returns true where no body is
 * read. Any other outcome ends in an exception, an HttpException passing through unchanged and
 * anything else replaced by the filter's default exception, and the methods need no particular
 * call order.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.AdoptMateReviewResultBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.library.http.bean.GetAdoptListBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
import callara.client.android.library.http.bean.GetMateListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.AdoptMateHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Holds nothing but the account reference, so one instance can serve any number of calls. Each
 * method returns only after its protocol call has produced a response object.
 */
public class HttpAdoptMateStore {

    /**
     * Read on every call instead of caching a key, so each request asks the account for its
     * session key at that moment. It is also passed to HttpExceptionFilter.filter on a failed
     * reply. It is never null-checked: a null account makes getSessionKey throw inside the try,
     * and that ends as the default exception.
     */
    private Account mAccount;
    
    /**
     * Keeps the reference exactly as given, with no copy and no check.
     */
    public HttpAdoptMateStore(Account account) {
        mAccount = account;
    }

    /**
     * Requests one page of adoption listings filtered by city, breed, race, gender and type around
     * lat/lng. All ten values are always put into the JSON, so a zero filter is sent as 0 rather
     * than left out, unlike the optional fields of publishAdopt. pageNum, pageSize and time are
     * forwarded without any range check.
     */
    public GetAdoptListBean getAdoptList(String tag, int cityId, long breedId, long raceId, int gender, int type, long lat, long lng, int pageNum, int pageSize, long time)
            throws ClientException {
        try {
            // org.json keeps the ints and longs typed, so they appear as JSON numbers; toString
            // below yields the param text.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("cityId", cityId);
            jsonParam.put("breedId", breedId);
            jsonParam.put("raceId", raceId);
            jsonParam.put("gender", gender);
            jsonParam.put("type", type);
            jsonParam.put("lat", lat);
            jsonParam.put("lng", lng);
            jsonParam.put("pageSize", pageSize);
            jsonParam.put("pageNum", pageNum);
            jsonParam.put("time", time);
            // Client info is rebuilt for every request from the account's current session key,
            // through the factory singleton.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The parameters travel as UTF-8 bytes inside the protobuf, not as protobuf fields, so
            // adding a key needs only another put above.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            // The request is a FY_CLIENT envelope whose only content set here is the common
            // request.
            FYPB.FY_CLIENT getAdoptListRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            // The tag argument is handed to the protocol method untouched; nothing in this class
            // reads it.
            FYPB.FY_CLIENT getAdoptListResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getAdoptList(tag, getAdoptListRequest);
            // Only an error code of exactly 200 counts as success; any other value, for example
            // 401 or 0, takes the error branch.
            if (getAdoptListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                // This throw sits inside the try, so the exception built by filter is caught just
                // below. If it is an HttpException it is rethrown unchanged; otherwise it is
                // swapped for the default exception.
                throw HttpExceptionFilter.getInstance().filter(mAccount, getAdoptListResponse.getCommonResp().getCommonResult());
            } else {
                // Only a successful reply's result bytes are decoded, as UTF-8, and handed to
                // GsonUtils for GetAdoptListBean.
                GetAdoptListBean getAdoptListBean = GsonUtils.getInstance().parseIfNull(GetAdoptListBean.class, getAdoptListResponse.getCommonResp().getResult().toStringUtf8());
                return getAdoptListBean;
            }
        } catch (Exception e) {
            // Catching Exception covers JSON building, client-info creation, the transport call
            // and parsing alike. Because getAdoptPublishedList rethrows this type without a throws
            // clause, HttpException has to be an unchecked exception.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                // Any other exception, such as a NullPointerException from a missing account, is
                // replaced here. getDefaultHttpException takes no argument, so the original
                // exception and its message are not passed on.
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Creates an adoption post for petId and returns the IdBean parsed from the reply. The health
     * flags are optional: a value of 0 or below leaves its key out. For example, sterilization=1,
     * immunity=0, inDisinfestation=-1 sends only sterilization. imageUrls is sent only when it has
     * at least one entry.
     */
    public IdBean publishAdopt(String tag, long petId, int sterilization, int immunity, int inDisinfestation, String introduce, List<String> imageUrls, String content, int cityId, long lat, long lng, String address)
            throws ClientException {
        try {
            // The parameters sit in a plain HashMap, which GsonUtils turns into the JSON text
            // below, the list of image URLs included.
            Map<String, Object> jsonParam = new HashMap<>();
            jsonParam.put("petId", petId);
            // The > 0 test makes zero and negative values indistinguishable from a flag the caller
            // left unset.
            if (sterilization>0) {
                jsonParam.put("sterilization", sterilization);
            }
            if (immunity>0) {
                jsonParam.put("immunity", immunity);
            }
            if (inDisinfestation>0) {
                jsonParam.put("inDisinfestation", inDisinfestation);
            }
            // introduce, content and address are put even when null; how a null value comes out in
            // the JSON depends on GsonUtils' settings.
            jsonParam.put("introduce", introduce);
            jsonParam.put("content", content);
            jsonParam.put("cityId", cityId);
            jsonParam.put("lat", lat);
            jsonParam.put("lng", lng);
            jsonParam.put("address", address);
            // A null list and an empty list are treated alike: both leave the imageUrls key out
            // entirely.
            if(imageUrls!=null&&!imageUrls.isEmpty()) {
                jsonParam.put("imageUrls", imageUrls);
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // Unlike the JSONObject methods, the text here is the String that
            // GsonUtils.parseIfNull produces from the map.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(jsonParam)));
            FYPB.FY_CLIENT publishAdoptRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            // The same protocol interface serves every call; only the method invoked on it
            // differs.
            FYPB.FY_CLIENT publishAdoptResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).publishAdopt(tag, publishAdoptRequest);
            if (publishAdoptResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, publishAdoptResponse.getCommonResp().getCommonResult());
            } else {
                // A successful publish yields the IdBean parsed from the result text.
                IdBean idBean = GsonUtils.getInstance().parseIfNull(IdBean.class, publishAdoptResponse.getCommonResp().getResult().toStringUtf8());
                return idBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Uses the same parameter rules as publishAdopt, but is keyed by adoptId instead of petId and
     * reads no body back. Success returns true and failure throws, so false is never returned.
     */
    public boolean updateAdopt(String tag, long adoptId, int sterilization, int immunity, int inDisinfestation, String introduce, List<String> imageUrls, String content, int cityId, long lat, long lng, String address)
            throws ClientException {
        try {
            Map<String, Object> jsonParam = new HashMap<>();
            // adoptId takes the place of petId; the other keys and the > 0 and non-empty rules
            // match publishAdopt, so keep the two in step when changing either.
            jsonParam.put("adoptId", adoptId);
            if (sterilization>0) {
                jsonParam.put("sterilization", sterilization);
            }
            if (immunity>0) {
                jsonParam.put("immunity", immunity);
            }
            if (inDisinfestation>0) {
                jsonParam.put("inDisinfestation", inDisinfestation);
            }
            jsonParam.put("introduce", introduce);
            jsonParam.put("content", content);
            jsonParam.put("cityId", cityId);
            jsonParam.put("lat", lat);
            jsonParam.put("lng", lng);
            jsonParam.put("address", address);
            if(imageUrls!=null&&!imageUrls.isEmpty()) {
                jsonParam.put("imageUrls", imageUrls);
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(jsonParam)));
            FYPB.FY_CLIENT updateAdoptRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT updateAdoptResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).updateAdopt(tag, updateAdoptRequest);
            // The reply is checked only for its error code; its result bytes are never looked at.
            if (updateAdoptResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, updateAdoptResponse.getCommonResp().getCommonResult());
            } else {
                // Reaching this line means only that the error code was 200.
                return true;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Fetches the caller's published adoption pets. It declares no throws clause and sends no
     * param at all; the only per-user input in the request is the client info built from the
     * session key.
     */
    public PetListBean getAdoptPublishedList(String tag) {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(
                    mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // setParam is never called here, so the param field stays at its protobuf default.
            FYPB.FY_CLIENT getAdoptPublishedList = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getAdoptPublishedListResponse = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class)
                    .getAdoptPublishedList(tag, getAdoptPublishedList);
            if (getAdoptPublishedListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        getAdoptPublishedListResponse.getCommonResp().getCommonResult());
            } else {
                // The result is parsed into PetListBean, the same bean getMatePublishedList
                // returns.
                PetListBean petListBean = GsonUtils.getInstance().parseIfNull(PetListBean.class,
                        getAdoptPublishedListResponse.getCommonResp().getResult().toStringUtf8());
                return petListBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                // This rethrow compiles without a throws clause only because HttpException is
                // unchecked, and the same holds for the default exception below.
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Loads one adoption post by adoptId. The id is sent as given, with no range check.
     */
    public GetAdoptDetailBean getAdoptDetail(String tag, long adoptId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("adoptId", adoptId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT getAdoptDetailRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getAdoptDetailResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getAdoptDetail(tag, getAdoptDetailRequest);
            if (getAdoptDetailResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, getAdoptDetailResponse.getCommonResp().getCommonResult());
            } else {
                // The reply body is parsed into GetAdoptDetailBean only after the 200 check has
                // passed.
                GetAdoptDetailBean getAdoptDetailBean = GsonUtils.getInstance().parseIfNull(GetAdoptDetailBean.class, getAdoptDetailResponse.getCommonResp().getResult().toStringUtf8());
                return getAdoptDetailBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Pages through the reviews on an adoption post. time and pageSize are forwarded as given, and
     * this class keeps no cursor, so the caller supplies the time on each call.
     */
    public AdoptMateReviewListBean getAdoptReviewList(String tag, long adoptId, long time, int pageSize)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("adoptId", adoptId);
            jsonParam.put("time", time);
            jsonParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT getAdoptReviewListRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getAdoptReviewListResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getAdoptReviewList(tag, getAdoptReviewListRequest);
            // A failed page request throws instead of returning an empty bean, so callers cannot
            // tell "no reviews" from an error by the return value.
            if (getAdoptReviewListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, getAdoptReviewListResponse.getCommonResp().getCommonResult());
            } else {
                AdoptMateReviewListBean adoptMateReviewListBean = GsonUtils.getInstance().parseIfNull(AdoptMateReviewListBean.class, getAdoptReviewListResponse.getCommonResp().getResult().toStringUtf8());
                return adoptMateReviewListBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Posts a review on an adoption. All five values are always put, so atUid and toReviewId go
     * out as given even when 0. A null content is dropped from the JSON, because org.json's put
     * removes a key whose value is null.
     */
    public AdoptMateReviewResultBean adoptReview(String tag, int type, long adoptId, String content, long atUid, long toReviewId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", type);
            jsonParam.put("adoptId", adoptId);
            jsonParam.put("content", content);
            jsonParam.put("atUid", atUid);
            jsonParam.put("toReviewId", toReviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT adoptReviewRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT adoptReviewResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).adoptReview(tag, adoptReviewRequest);
            if (adoptReviewResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, adoptReviewResponse.getCommonResp().getCommonResult());
            } else {
                // The reply is parsed into AdoptMateReviewResultBean, the bean mateReview also
                // returns.
                AdoptMateReviewResultBean adoptMateReviewResultBean = GsonUtils.getInstance().parseIfNull(AdoptMateReviewResultBean.class, adoptReviewResponse.getCommonResp().getResult().toStringUtf8());
                return adoptMateReviewResultBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Sends a status change of the given type for adoptId. type is not checked against any set of
     * values here, and the result is true on code 200 with an exception otherwise.
     */
    public boolean adoptUpdateStatus(String tag, long adoptId, int type)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", type);
            jsonParam.put("adoptId", adoptId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT adoptUpdateStatusRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT adoptUpdateStatusResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).adoptUpdateStatus(tag, adoptUpdateStatusRequest);
            // As in the other boolean calls, no body is parsed; the error code alone decides the
            // outcome.
            if (adoptUpdateStatusResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, adoptUpdateStatusResponse.getCommonResp().getCommonResult());
            } else {
                return true;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Deletes one review by reviewId. Only that id is sent, with no adopt id, and success is
     * reported as true.
     */
    public boolean adoptDelReview(String tag, long reviewId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("reviewId", reviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT adoptDelReviewRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT adoptDelReviewResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).adoptDelReview(tag, adoptDelReviewRequest);
            // A review that the server refuses to delete surfaces as the filtered exception, never
            // as a false return.
            if (adoptDelReviewResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, adoptDelReviewResponse.getCommonResp().getCommonResult());
            } else {
                return true;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Mirrors getAdoptList key for key, including the always-sent zeros, but calls getMateList and
     * parses the reply into GetMateListBean.
     */
    public GetMateListBean getMateList(String tag, int cityId, long breedId, long raceId, int gender, int type, long lat, long lng, int pageNum, int pageSize, long time)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("cityId", cityId);
            jsonParam.put("breedId", breedId);
            jsonParam.put("raceId", raceId);
            jsonParam.put("gender", gender);
            jsonParam.put("type", type);
            jsonParam.put("lat", lat);
            jsonParam.put("lng", lng);
            jsonParam.put("pageSize", pageSize);
            jsonParam.put("pageNum", pageNum);
            jsonParam.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT getMateListRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            // Apart from the protocol method, the request built here is byte-for-byte what
            // getAdoptList would build for the same arguments.
            FYPB.FY_CLIENT getMateListResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getMateList(tag, getMateListRequest);
            if (getMateListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, getMateListResponse.getCommonResp().getCommonResult());
            } else {
                GetMateListBean getMateListBean = GsonUtils.getInstance().parseIfNull(GetMateListBean.class, getMateListResponse.getCommonResp().getResult().toStringUtf8());
                return getMateListBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Creates a mate post for petId. Compared with publishAdopt there are no health flags and no
     * introduce key; imageUrls still follows the non-empty rule, and the IdBean comes from the
     * reply.
     */
    public IdBean publishMate(String tag, long petId, List<String> imageUrls, String content, int cityId, long lat, long lng, String address)
            throws ClientException {
        try {
            Map<String, Object> jsonParam = new HashMap<>();
            // The map is serialized by GsonUtils like publishAdopt's, so null content or address
            // follow the same GsonUtils rules.
            jsonParam.put("petId", petId);
            jsonParam.put("content", content);
            jsonParam.put("cityId", cityId);
            jsonParam.put("lat", lat);
            jsonParam.put("lng", lng);
            jsonParam.put("address", address);
            // A list such as ["a"] is sent as a one-element array; a null or empty list leaves the
            // key out.
            if(imageUrls!=null&&!imageUrls.isEmpty()) {
                jsonParam.put("imageUrls", imageUrls);
            }
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(jsonParam)));
            FYPB.FY_CLIENT publishMateRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT publishMateResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).publishMate(tag, publishMateRequest);
            if (publishMateResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, publishMateResponse.getCommonResp().getCommonResult());
            } else {
                IdBean idBean = GsonUtils.getInstance().parseIfNull(IdBean.class, publishMateResponse.getCommonResp().getResult().toStringUtf8());
                return idBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Loads one mate post by mateId through the protocol's getMateDetail, parsed into
     * GetMateDetailBean.
     */
    public GetMateDetailBean getMateDetail(String tag, long mateId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mateId", mateId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT getMateDetailRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getMateDetailResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getMateDetail(tag, getMateDetailRequest);
            // Non-200 codes go to HttpExceptionFilter with the account, just as in the adopt
            // detail call.
            if (getMateDetailResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, getMateDetailResponse.getCommonResp().getCommonResult());
            } else {
                GetMateDetailBean getMateDetailBean = GsonUtils.getInstance().parseIfNull(GetMateDetailBean.class, getMateDetailResponse.getCommonResp().getResult().toStringUtf8());
                return getMateDetailBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Takes the same fields as adoptReview, with mateId in place of adoptId. A null content is
     * again dropped by org.json, while zero ids are still sent.
     */
    public AdoptMateReviewResultBean mateReview(String tag, int type, long mateId, String content, long atUid, long toReviewId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", type);
            jsonParam.put("mateId", mateId);
            jsonParam.put("content", content);
            jsonParam.put("atUid", atUid);
            jsonParam.put("toReviewId", toReviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT mateReviewRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT mateReviewResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).mateReview(tag, mateReviewRequest);
            if (mateReviewResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, mateReviewResponse.getCommonResp().getCommonResult());
            } else {
                AdoptMateReviewResultBean mateReviewResultBean = GsonUtils.getInstance().parseIfNull(AdoptMateReviewResultBean.class, mateReviewResponse.getCommonResp().getResult().toStringUtf8());
                return mateReviewResultBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Review paging for mate posts. It is identical to getAdoptReviewList except for the mateId
     * key and the protocol method, and it yields the same AdoptMateReviewListBean.
     */
    public AdoptMateReviewListBean getMateReviewList(String tag, long mateId, long time, int pageSize)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mateId", mateId);
            jsonParam.put("time", time);
            jsonParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT getMateReviewListRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getMateReviewListResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).getMateReviewList(tag, getMateReviewListRequest);
            if (getMateReviewListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, getMateReviewListResponse.getCommonResp().getCommonResult());
            } else {
                AdoptMateReviewListBean adoptMateReviewListBean = GsonUtils.getInstance().parseIfNull(AdoptMateReviewListBean.class, getMateReviewListResponse.getCommonResp().getResult().toStringUtf8());
                return adoptMateReviewListBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Deletes a mate review by reviewId. The JSON matches adoptDelReview's; only the protocol
     * method differs.
     */
    public boolean mateDelReview(String tag, long reviewId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("reviewId", reviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT mateDelReviewRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT mateDelReviewResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).mateDelReview(tag, mateDelReviewRequest);
            if (mateDelReviewResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, mateDelReviewResponse.getCommonResp().getCommonResult());
            } else {
                return true;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * Deletes a whole mate post by mateId. It returns true when the code is 200 and throws
     * otherwise.
     */
    public boolean deleteMate(String tag, long mateId)
            throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mateId", mateId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FYPB.FY_CLIENT deleteMateRequest = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT deleteMateResponse = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class).deleteMate(tag, deleteMateRequest);
            // Only the error code is inspected; whatever result text the reply carries is ignored.
            if (deleteMateResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, deleteMateResponse.getCommonResp().getCommonResult());
            } else {
                return true;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
    
    /**
     * The mate counterpart of getAdoptPublishedList: no throws clause, no param, only client info
     * in the request, and a PetListBean back.
     */
    public PetListBean getMatePublishedList(String tag) {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(
                    mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // As in getAdoptPublishedList, only clientInfo is set before build.
            FYPB.FY_CLIENT getMatePublishedList = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(commonReqBuilder).build();
            FYPB.FY_CLIENT getMatePublishedListResponse = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, AdoptMateHttpProtocol.class)
                    .getMatePublishedList(tag, getMatePublishedList);
            if (getMatePublishedListResponse.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        getMatePublishedListResponse.getCommonResp().getCommonResult());
            } else {
                // The bean type matches getAdoptPublishedList, so both published lists are read
                // through the same PetListBean shape.
                PetListBean petListBean = GsonUtils.getInstance().parseIfNull(PetListBean.class,
                        getMatePublishedListResponse.getCommonResp().getResult().toStringUtf8());
                return petListBean;
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                // As in getAdoptPublishedList, this rethrow relies on HttpException being
                // unchecked, since the method declares nothing.
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
}
