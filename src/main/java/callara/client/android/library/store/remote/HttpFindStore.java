/*
 * Turns typed arguments into requests for the calls of FindHttpProtocol, and turns the replies
 * into bean objects. Each method fills a JSONObject with its arguments, except getKnowledgeList,
 * which sends none. It puts that JSON as UTF-8 bytes into the param field of a COMMON_REQ, next to
 * client info built from the account's session key, and wraps it in an FY_CLIENT. The message goes
 * to the protocol obtained for BaseApplication.HOST_BIZ, and the result bytes are parsed with
 * GsonUtils when the error code is 200. The only shared state is the Account, which supplies the
 * session key and is handed to HttpExceptionFilter when the server reports an error.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.bean.MedicineCalculateBean;
import callara.client.android.library.bean.MedicineListBean;
import callara.client.android.library.bean.PetIntroduceBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.KnowledgeListBean;
import callara.client.android.library.http.bean.NearPetListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.FindHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * No method reassigns the account, and no per-call state is kept between requests, so one instance
 * can serve successive calls.
 */
public class HttpFindStore {

    /**
     * Read on every request for its session key, and passed to HttpExceptionFilter.filter on a
     * non-200 result.
     */
    private Account mAccount;

    /**
     * The account is stored as given and is not checked for null; a null account fails inside each
     * method's try block at getSessionKey and ends as the default exception.
     */
    public HttpFindStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Sends id under the key breedId and returns the parsed reply. The request building, status
     * check and exception conversion here are repeated almost line for line by every other method
     * in this class, so the notes on this method apply to them too.
     */
    public PetIntroduceBean getPetIntroduce(String tag, long id) throws ClientException {
        try {
            // JSONObject.put can throw JSONException; it is caught below and, not being an
            // HttpException, is replaced by the default exception.
            JSONObject param = new JSONObject();
            param.put("breedId", id);

            // Client info is rebuilt on each call from the key the account returns right then, so
            // a session key changed on the same Account is used by the next request.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            // The JSON text travels as UTF-8 bytes in the protobuf param field; an id of 12 is
            // sent as {"breedId":12}.
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            // The tag argument is not part of this message; it is passed beside the built
            // FY_CLIENT to the protocol call.
            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            // The protocol is looked up by host and interface type on each call, and the reply
            // comes back synchronously as an FY_CLIENT; anything it throws is converted in the
            // catch block.
            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                   .getPetIntroduce(tag, clientBuilder.build());

            // Only an error code of exactly 200 counts as success; any other value, for example 0
            // or 500, is handed to the filter instead of being parsed.
            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 and given to GsonUtils with the bean
                // class; any exception raised while parsing leaves the try and becomes the default
                // exception.
                PetIntroduceBean bean = GsonUtils.getInstance().parseIfNull(PetIntroduceBean.class, clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                // filter builds an exception from the server's common result and the account.
                // Because it is thrown inside the try, it is caught just below and rethrown
                // unchanged if it is an HttpException.
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // Exceptions that already are HttpExceptions pass through as they are. Anything else,
            // such as a JSONException or a NullPointerException from a null account, is swapped
            // for the filter's default exception, so its own type and message are not passed on.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Sends raceId alone and parses the reply into GetDiseasesBean, with the same envelope and
     * error path as getPetIntroduce.
     */
    public GetDiseasesBean getDiseaseList(String tag, long raceId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("raceId", raceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getDiseaseList(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetDiseasesBean bean = GsonUtils.getInstance().parseIfNull(GetDiseasesBean.class, clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Builds one request from five values and parses the reply into WeightTestBean.
     */
    public WeightTestBean weightTest(String tag, int petType, long breedId, int gender, int month, float weight) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            // petType is written under the key raceId, not under its own parameter name.
            param.put("raceId", petType);
            param.put("breedId", breedId);
            param.put("gender", gender);
            param.put("month", month);
            // The float is widened to double by JSONObject.put, so a weight of 3.2f is written as
            // 3.200000047683716. A NaN or infinite weight makes put throw JSONException, and the
            // call ends with the default exception.
            param.put("weight", weight);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .weightTest(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                WeightTestBean bean = GsonUtils.getInstance().parseIfNull(WeightTestBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Sends petType, bodySize and petAge as ints under their own names and parses the reply into
     * AgeConvertBean.
     */
    public AgeConvertBean ageConvert(String tag, int petType, int bodySize, int petAge) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petType", petType);
            param.put("bodySize", bodySize);
            param.put("petAge", petAge);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .ageConvert(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                AgeConvertBean bean = GsonUtils.getInstance().parseIfNull(AgeConvertBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Requests one page of the list. time and pageSize are sent as given with no range check, so a
     * zero or negative pageSize reaches the server unchanged.
     */
    public GetAppsBean getAppList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageSize", pageSize);
            param.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getAppList(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetAppsBean bean = GsonUtils.getInstance().parseIfNull(GetAppsBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Same request shape as getAppList, sent through getGameList and parsed into GetGamesBean.
     */
    public GetGamesBean getGameList(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageSize", pageSize);
            param.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getGameList(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetGamesBean bean = GsonUtils.getInstance().parseIfNull(GetGamesBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Sends paging, location and three filter values in one request. latitude and longitude are
     * longs here, so they are written as JSON integers, whereas getNearUsers sends doubles.
     */
    public NearPetListBean getNearPets(String tag, int pageNum, int pageSize, long latitude, long longitude,
                                       int filterGender, long filterBreedId, long filterRaceId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageSize", pageSize);
            param.put("pageNum", pageNum);
            // The coordinates go out under the keys lat and lng rather than the parameter names.
            param.put("lat", latitude);
            param.put("lng", longitude);
            param.put("gender", filterGender);
            // The filters are always included, whatever their values; nothing here leaves a key
            // out for a zero or negative filter.
            param.put("breedId", filterBreedId);
            param.put("raceId", filterRaceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getNearPets(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                NearPetListBean bean = GsonUtils.getInstance().parseIfNull(NearPetListBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Uses the same pageSize, pageNum, lat and lng keys as getNearPets but has no filters. The
     * coordinates are doubles, so NaN or infinity makes put throw JSONException, which ends as the
     * default exception.
     */
    public NearUserListBean getNearUsers(String tag, int pageNum, int pageSize, double latitude, double longitude) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageSize", pageSize);
            param.put("pageNum", pageNum);
            param.put("lat", latitude);
            param.put("lng", longitude);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getNearUsers(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                NearUserListBean bean = GsonUtils.getInstance().parseIfNull(NearUserListBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Takes nothing but the tag, so no JSON is built and the request carries client info only.
     */
    public KnowledgeListBean getKnowledgeList(String tag) throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            // No setParam call follows, so the param field of this request is left unset.
            builder.setClientInfo(clientInfo);

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getKnowledgeList(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                KnowledgeListBean bean = GsonUtils.getInstance().parseIfNull(KnowledgeListBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Sends weight and adultDosage as floats widened to double, with the same widening as in
     * weightTest, and type as an int; the reply is parsed into MedicineCalculateBean.
     */
    public MedicineCalculateBean medicineCalculate(String tag, float weight, int type, float adultDosage) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("weight", weight);
            param.put("type", type);
            param.put("adultDosage", adultDosage);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            // The protocol method called here is getMedicineCalculate, whose name differs from
            // this method's.
            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getMedicineCalculate(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                MedicineCalculateBean bean = GsonUtils.getInstance().parseIfNull(MedicineCalculateBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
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
     * Sends only type and parses the reply into MedicineListBean; a non-200 code or any other
     * failure leaves through the same exception path as every method here.
     */
    public MedicineListBean getMedicineList(String tag, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));

            FYPB.FY_CLIENT.Builder clientBuilder = FYPB.FY_CLIENT.newBuilder().setCommonReq(builder);

            FYPB.FY_CLIENT clientResp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHttpProtocol.class)
                    .getMedicineList(tag, clientBuilder.build());

            if (clientResp.getCommonResp().getCommonResult().getErrCode() == 200) {
                MedicineListBean bean = GsonUtils.getInstance().parseIfNull(MedicineListBean.class,
                        clientResp.getCommonResp().getResult().toStringUtf8());
                return bean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, clientResp.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }
}
