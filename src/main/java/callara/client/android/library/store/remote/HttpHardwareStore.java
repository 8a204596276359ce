/*
 * Wraps the device host's hardware calls so that each one follows the same pattern. The arguments
 * become JSON text, which is wrapped with client info built from the account's session key into a
 * COMMON_REQ inside an FY_CLIENT message. That message goes through the HardwareHttpProtocol
 * obtained for BaseApplication.HOST_DEVICE, and an FY_CLIENT reply comes back. A reply whose error
 * code is not 200 becomes an exception through HttpExceptionFilter; otherwise the result bytes are
 * read as UTF-8 JSON into a bean, or the call just returns true. The only state shared between
 * calls is the Account given at construction.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.HardwareWalkTimeIntervalBean;
import callara.client.android.library.bean.HealthListBean;
import callara.client.android.library.bean.PetHealthStatusListBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.bean.SettingNoticeBean;
import callara.client.android.library.bean.SportRankListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.LocationStatusListBean;
import callara.client.android.library.http.bean.LocationsBean;
import callara.client.android.library.http.bean.PetLocationListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.HardwareHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Keeps no cache or connection of its own: each method builds a fresh request, looks up the
 * protocol through the factory singleton and keeps nothing from the reply except what it returns.
 */
public class HttpHardwareStore {

    /**
     * Read on every call for its session key, and handed to HttpExceptionFilter together with each
     * failed result; set once in the constructor and not replaced anywhere here.
     */
    private Account mAccount;

    /**
     * Stores the account without checking it; a null account fails only later, when a call reads
     * its session key inside the try, and so surfaces as the default exception.
     */
    public HttpHardwareStore(Account account) {
        mAccount = account;
    }

    /**
     * Sends id, code, type and petId as one JSON object and returns the DeviceInfoBean parsed from
     * the reply. A server error code leaves through the filter's exception. Any other exception on
     * the way, such as a JSON, transport or parse error, leaves as the default exception.
     */
    public DeviceInfoBean deviceBind(String id, String code, int type, long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("id", id);
            param.put("code", code);
            param.put("type", type);
            param.put("petId", petId);
            // The session key is read anew at each call, so a key that changes on the account is
            // used by the next request.
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            // The parameters travel as the UTF-8 bytes of the JSON text; for id "A1", code "c",
            // type 2 and petId 7 this is one object holding those four fields, with keys in
            // whatever order JSONObject writes them.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            // The protocol is fetched from the factory on every call, always bound to the device
            // host constant.
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.deviceBind(fyClient);
            // Only error code 200 counts as success; any other code, such as 401 or 500, goes with
            // the account to the filter. The result is thrown inside the try, so the catch below
            // sees it too.
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            // The reply's result bytes are decoded as UTF-8 and parsed into the bean; a malformed
            // body raises inside the try and so ends as the default exception.
            DeviceInfoBean bean = GsonUtils.getInstance().parse(DeviceInfoBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            // An HttpException, whether it came from the filter or from the protocol call itself,
            // is rethrown unchanged so its details reach the caller.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            // Any other exception, for example a JSONException from put, is replaced by the shared
            // default exception, and the original cause is not passed on here.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Asks for the device info tied to one pet by sending only petId, and returns the same
     * DeviceInfoBean type that deviceBind returns.
     */
    public DeviceInfoBean deviceInfo(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            // With petId 42 the param text is {"petId":42}.
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.deviceInfo(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }
            // Parsed the same way as in deviceBind; what the bean holds depends only on the reply
            // body.
            DeviceInfoBean bean = GsonUtils.getInstance().parse(DeviceInfoBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Takes no arguments beyond the account: the param is an empty JSON object, sent as the text
     * {}, and the reply is parsed into a PetListBean.
     */
    public PetListBean getDevicePetList() throws ClientException {
        try {
            JSONObject param = new JSONObject();
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // The protocol method here is petList, not a name matching this store method, so a
            // search by name must go through this line.
            FYPB.FY_CLIENT fyServer = protocol.petList(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }
            PetListBean bean = GsonUtils.getInstance().parse(PetListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the notice value exactly as given, with no range check here. It returns true only
     * after a 200 reply and never returns false, because every failure throws instead.
     */
    public boolean setNotice(int notice) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("notice", notice);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.setNotice(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            // No result body is read, so anything the reply carries beyond the error code is
            // dropped.
            return true;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends an empty JSON object, like getDevicePetList, and parses the reply into a
     * SettingNoticeBean.
     */
    public SettingNoticeBean getNotice() throws ClientException {
        try {
            JSONObject param = new JSONObject();
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.getNotice(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            // A reply that is 200 but has an empty result goes to the parser as an empty string,
            // and how that is handled depends on GsonUtils.
            SettingNoticeBean bean = GsonUtils.getInstance().parse(SettingNoticeBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends petId alone and returns true on a 200 reply; like the other boolean calls here, it
     * throws rather than returning false.
     */
    public boolean deviceOff(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.deviceOff(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Same request shape as deviceOff, petId alone, but sent through the protocol's cancelBind
     * call; success again rests only on the 200 check.
     */
    public boolean cancelBind(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.cancelBind(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * The payload holds a List<Long>, so it is built as a HashMap and turned into JSON text by
     * GsonUtils rather than by JSONObject.toString. The reply is parsed into a
     * PetLocationListBean.
     */
    public PetLocationListBean getDeviceLocation(int type, List<Long> petIds) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            param.put("type", type);
            // A null or empty list leaves the petIds key out entirely: type 1 with no ids gives
            // {"type":1}, while ids [5, 9] also add "petIds":[5,9]. HashMap keeps no key order.
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            // GsonUtils.parse with a single object argument produces the JSON text here; the
            // two-argument overload used below reads JSON into a class.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // The protocol method is deviceLocation, which differs from this store method's name.
            FYPB.FY_CLIENT fyServer = protocol.deviceLocation(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            PetLocationListBean bean = GsonUtils.getInstance().parse(PetLocationListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the radius as given, together with the optional pet id list, and returns true on
     * success; radius is not checked here, so zero or negative values go out unchanged.
     */
    public boolean setFence(List<Long> petIds, int radius) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            param.put("radius", radius);
            // As in getDeviceLocation, no ids means no petIds key, so the request then carries
            // only radius, e.g. {"radius":100}.
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }

            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.setFence(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Sends petId and date as longs exactly as passed, with no unit conversion here, and parses
     * the reply into a LocationsBean.
     */
    public LocationsBean getPetLocationList(long petId, long date) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("date", date);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // Routed to the protocol's petLocationList call.
            FYPB.FY_CLIENT fyServer = protocol.petLocationList(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            LocationsBean bean = GsonUtils.getInstance().parse(LocationsBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends petId with a start and end pair; the order of start and end is not checked, so a
     * reversed range is sent as it is. The reply is parsed into a LocationStatusListBean.
     */
    public LocationStatusListBean getPetLocationStatus(long petId, long start, long end) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("start", start);
            param.put("end", end);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.petLocationStatus(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            LocationStatusListBean bean = GsonUtils.getInstance().parse(LocationStatusListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Same petId, start and end payload as getPetLocationStatus, sent to the protocol's
     * petHealthStatus call and parsed into a PetHealthStatusListBean.
     */
    public PetHealthStatusListBean getPetHealthStatusListBean(long petId, long start, long end) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("start", start);
            param.put("end", end);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.petHealthStatus(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            PetHealthStatusListBean bean = GsonUtils.getInstance().parse(PetHealthStatusListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Same petId and date payload as getPetLocationList, sent to petHealthList and read back as a
     * HealthListBean.
     */
    public HealthListBean getHealthListBean(long petId, long date) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("date", date);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.petHealthList(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            HealthListBean bean = GsonUtils.getInstance().parse(HealthListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends pageNum and pageSize together with date and petId; none of them is validated here, so
     * zero or negative paging values are sent unchanged. The reply is parsed into a
     * SportRankListBean.
     */
    public SportRankListBean getSportsRanks(int pageNum, int pageSize, long date, long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("pageNum", pageNum);
            param.put("pageSize", pageSize);
            param.put("date", date);
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // The protocol method is petSportsRanks.
            FYPB.FY_CLIENT fyServer = protocol.petSportsRanks(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }

            SportRankListBean bean = GsonUtils.getInstance().parse(SportRankListBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends lat and lng as long values exactly as passed; these parameters cannot hold fractions,
     * so the caller must supply whole numbers. Returns true after a 200 reply and reads no body.
     */
    public boolean uploadUserLocaion(long lat, long lng) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("lat", lat);
            param.put("lng", lng);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // The protocol method keeps the same spelling as this method, uploadUserLocaion, so a
            // rename must change both.
            FYPB.FY_CLIENT fyServer = protocol.uploadUserLocaion(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Sends the optional petIds list in a map and returns the HardwareWalkTimeIntervalBean parsed
     * from the reply; a null or empty list is sent as a map with no keys.
     */
    public HardwareWalkTimeIntervalBean openWalk(List<Long> petIds) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            // With no ids the map is empty, so under Gson's usual output the param text is {}.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.openWalk(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }
            HardwareWalkTimeIntervalBean bean = GsonUtils.getInstance().parse(HardwareWalkTimeIntervalBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Builds the same optional petIds map as openWalk, but reads no body and returns only true on
     * success.
     */
    public boolean closeWalk(List<Long> petIds) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            // Serialized the same way as in openWalk, so an empty or null list again gives an
            // empty object.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.closeWalk(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Unlike openWalk, this takes a single petId and sends it in a JSONObject, yet it parses the
     * reply into the same HardwareWalkTimeIntervalBean type.
     */
    public HardwareWalkTimeIntervalBean openRealTimeLocation(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.openRealTimeLocation(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }
            // Parsed into the same bean class as openWalk's reply, so both calls depend on that
            // class's field names.
            HardwareWalkTimeIntervalBean bean = GsonUtils.getInstance().parse(HardwareWalkTimeIntervalBean.class, fyServer.getCommonResp().getResult().toStringUtf8());
            return bean;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends petId alone, ignores any reply body and returns true after a 200 code.
     */
    public boolean closeRealTimeLocation(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.closeRealTimeLocation(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Builds the same optional petIds map as openWalk and closeWalk; returns true on success and
     * never false.
     */
    public boolean openBluetooth(List<Long> petIds) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            // Routed to the protocol's openBluetooth call; only the error code of the reply is
            // checked.
            FYPB.FY_CLIENT fyServer = protocol.openBluetooth(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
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
     * Same payload as openBluetooth, routed to the protocol's closeBluetooth call, and success
     * again means only that the error code was 200.
     */
    public boolean closeBluetooth(List<Long> petIds) throws ClientException {
        try {
            Map<String, Object> param = new HashMap<>();
            if (petIds != null && !petIds.isEmpty()) {
                param.put("petIds", petIds);
            }
            FYPB.CLIENT_INFO clientInfoBuilder = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfoBuilder);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parse(param)));
            FYPB.FY_CLIENT.Builder fyClientBuilder = FYPB.FY_CLIENT.newBuilder();
            fyClientBuilder.setCommonReq(commonReqBuilder);
            FYPB.FY_CLIENT fyClient = fyClientBuilder.build();
            HardwareHttpProtocol protocol = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_DEVICE, HardwareHttpProtocol.class);
            FYPB.FY_CLIENT fyServer = protocol.closeBluetooth(fyClient);
            if (fyServer.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, fyServer.getCommonResp().getCommonResult());
            }
            return true;
        } catch (Exception e) {
            // As in every method here, an HttpException passes through unchanged, and any other
            // exception ends as the default one.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
