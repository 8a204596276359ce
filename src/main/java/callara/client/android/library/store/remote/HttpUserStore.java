/*
 * Turns user-account actions into protocol-buffer requests and hands them to the HTTP protocol
 * objects that HttpProtocolFactory supplies. Each public method follows the same path. It gathers
 * its arguments into a parameter payload, encodes that payload as UTF-8 bytes inside a COMMON_REQ
 * (or a LOGIN_REQ or REGISTR_REQ for sign-in and sign-up) along with client info built from the
 * stored account's session key, wraps it in an FY_CLIENT envelope and sends it. A reply is
 * accepted only when its common result carries error code 200, and is then either parsed into a
 * bean from its result bytes or reduced to true. The Account given at construction is the only
 * shared state; methods keep nothing between calls and need no particular order.
 */
package callara.client.android.library.store.remote;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ConditionListBean;
import callara.client.android.library.bean.ContentBean;
import callara.client.android.library.bean.NoteBean;
import callara.client.android.library.bean.OccupationListBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.library.http.bean.GetBindAccountsBean;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.library.http.bean.GetContactUsersBean;
import callara.client.android.library.http.bean.GetDeliveryAddressBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserCommentsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.http.bean.UploadContactsBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.http.gpb.FYPB.CLIENT_INFO;
import callara.client.android.library.http.gpb.FYPB.COMMON_REQ;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.gpb.FYPB.LOGIN_REQ;
import callara.client.android.library.http.gpb.FYPB.REGISTR_REQ;
import callara.client.android.library.http.protocol.ChatHttpProtocol;
import callara.client.android.library.http.protocol.UserHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Each method returns only after the protocol call has produced a response, so the full round trip
 * runs on the calling thread. Failures reach callers as exceptions, never as a false return: every
 * boolean method here either returns true or throws. Most methods wrap their work in a try/catch
 * that passes HttpException through and replaces any other exception with the filter's default
 * HttpException. The three background methods that lack that wrapper let exceptions through
 * unchanged.
 */
public class HttpUserStore {

    /**
     * Supplies the session key for every request's client info, and is handed to
     * HttpExceptionFilter whenever a reply's error code is not 200. It is set once in the
     * constructor and never reassigned in this class.
     */
    private Account mAccount;

    /**
     * Stores the reference without checking it. A null account only shows up on the first call, at
     * getSessionKey. Inside the methods wrapped in try/catch, that NullPointerException is
     * replaced by the default HttpException, while userBackgroundList, getChatBackgroundList and
     * useBackground let it propagate.
     */
    public HttpUserStore(Account account) {
        mAccount = account;
    }

    /**
     * Sends a LOGIN_REQ to the fixed login host and returns the parsed LoginBean, with its
     * sessionId filled in from the reply's common result. Credentials, token, expiry and country
     * code go into typed protobuf fields. Device details and a relogin marker go into a JSON
     * string stored in the param bytes. requestTag is passed to the protocol's login call together
     * with the envelope; this class does nothing else with it.
     */
    public LoginBean login(String requestTag, boolean isRelogin,int loginType, String userName, String passWord, String token,
                           long expireTime, String countryCode, String sysVer, String sysMac, String sysModel,
                           String deviceMac) throws ClientException {
        try {
            // Android's org.json drops a key whose value is null, so a null sysVer, sysMac,
            // deviceMac or sysModel leaves that key out of the JSON rather than writing a null.
            JSONObject params = new JSONObject();
            params.put("sysVer", sysVer);
            params.put("sysMac", sysMac);
            params.put("deviceMac", deviceMac);
            params.put("sysModel", sysModel);
            // This JSON loginType comes only from isRelogin and is separate from the loginType
            // argument, which goes into the protobuf type field below. For example, isRelogin=true
            // with loginType=3 sends type 3 in the request and "loginType":2 in the JSON;
            // isRelogin=false sends "loginType":1.
            params.put("loginType", isRelogin ? 2 : 1);
            // Protobuf string setters reject null, so token and countryCode are mapped to an empty
            // string first. userName and passWord get no such guard: a null there throws
            // NullPointerException, which the catch block turns into the default HttpException.
            LOGIN_REQ loginReq = LOGIN_REQ.newBuilder()
                    .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setType(loginType)
                    .setName(userName)
                    .setPassword(passWord)
                    .setToken(token == null ? "" : token)
                    .setExpireTime(expireTime)
                    .setCountryCode(countryCode == null ? "" : countryCode)
                    .setParam(ByteString.copyFromUtf8(params.toString())).build();

            // The LOGIN_REQ goes into the envelope's login slot, which is why the reply is read
            // from getLoginResp below rather than from the common branch.
            FY_CLIENT request = FY_CLIENT.newBuilder().setLoginReq(loginReq).build();

            // Login, logout, register and resetPassword go to this literal login host; every other
            // method in the class uses BaseApplication.HOST_BIZ.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol("https://login.example", UserHttpProtocol.class)
                    .login(requestTag, request);

            // Any error code other than 200, such as 401 or 500, is handed with the account to
            // HttpExceptionFilter, and whatever the filter returns is thrown. That thrown object
            // then passes through the catch below like any other exception.
            if (response.getLoginResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getLoginResp().getCommonResult());
            }

            // The result bytes are decoded as UTF-8 and handed with LoginBean.class to
            // GsonUtils.parseIfNull to build the returned bean.
            LoginBean result = GsonUtils.getInstance().parseIfNull(LoginBean.class,
                    response.getLoginResp().getResult().toStringUtf8());
            // The session id comes from the common result's new-session field, not from the parsed
            // body, and overwrites whatever sessionId the parse produced.
            result.sessionId = response.getLoginResp().getCommonResult().getNewSessionId();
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
     * Sends an envelope that carries only client info, with no param bytes, to the login host's
     * logout call. It returns true when the reply's error code is 200 and throws otherwise, so the
     * return value never reports failure. Nothing in mAccount is cleared by this class afterwards.
     */
    public boolean logout() throws ClientException {
        try {
            // getClientInfo is called with the account's current session key on every request, so
            // a key changed on the account between calls is used by the next call.
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            // Unlike login and register, logout uses the generic COMMON_REQ slot of the envelope,
            // so the reply is read from getCommonResp.
            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol("https://login.example", UserHttpProtocol.class).logout(request);

            // The error code must be exactly 200. Any other code becomes an exception built by
            // HttpExceptionFilter from the account and the common result.
            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Creates an account through the login host's register call. It returns a LoginBean whose
     * sessionId comes from the reply's common result, just as login does. Credentials, token,
     * expiry, verification code and country code go into typed REGISTR_REQ fields. Nick name,
     * icon, gender, city, device details, location and the third-party name go into the JSON param
     * bytes.
     */
    public LoginBean register(int registerType, String userName, String passWord, String token, long expireTime, String thirdName,
                              String verifyCode, String countryCode, String nickName, String icon, int gender, int city,
                              String sysVer, String sysMac, String sysModel, String deviceMac,
                              long lat, long lng, String address) throws ClientException {
        try {
            // These profile and device fields travel as JSON inside the param bytes, apart from
            // the credential fields set on the protobuf builder below.
            JSONObject params = new JSONObject();
            params.put("nickName", nickName);
            // TextUtils.isEmpty is true for both null and "", so an empty icon leaves the key out
            // entirely instead of sending an empty string.
            if (!TextUtils.isEmpty(icon)) {
                params.put("icon", icon);
            }
            params.put("gender", gender);
            // Negative city ids are raised to 0 before sending: city=-1 gives "city":0, while
            // city=310 stays 310.
            params.put("city", Math.max(0, city));
            params.put("sysVer", sysVer);
            params.put("sysMac", sysMac);
            params.put("deviceMac", deviceMac);
            params.put("sysModel", sysModel);
            // lat and lng are longs, so only whole-number values can be written here.
            params.put("lat", lat);
            params.put("lng", lng);
            // A null address or thirdName removes that key from the JSON, as with any null value
            // put into an org.json object.
            params.put("address", address);
            params.put("thirdName", thirdName);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            REGISTR_REQ.Builder registerReqBuilder = REGISTR_REQ.newBuilder();
            registerReqBuilder.setClientInfo(clientInfo);
            registerReqBuilder.setType(registerType);
            registerReqBuilder.setName(userName);
            registerReqBuilder.setPassword(passWord);
            // token, verifyCode and countryCode are each replaced by an empty string when null,
            // because protobuf setters reject null. userName and passWord are passed unguarded.
            registerReqBuilder.setToken(token == null ? "" : token);
            registerReqBuilder.setExpireTime(expireTime);
            registerReqBuilder.setVerifyCode(verifyCode == null ? "" : verifyCode);
            registerReqBuilder.setCountryCode(countryCode == null ? "" : countryCode);
            registerReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            // setRegistrReq accepts the builder itself, so the REGISTR_REQ is built as part of
            // building the envelope.
            FY_CLIENT request = FY_CLIENT.newBuilder().setRegistrReq(registerReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol("https://login.example", UserHttpProtocol.class).register(request);

            // The register reply sits in getRegistrResp. Both the error-code check and the
            // session-id copy below read that branch, not the common one.
            if (response.getRegistrResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getRegistrResp().getCommonResult());
            }

            LoginBean result = GsonUtils.getInstance().parseIfNull(LoginBean.class,
                    response.getRegistrResp().getResult().toStringUtf8());
            result.sessionId = response.getRegistrResp().getCommonResult().getNewSessionId();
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
     * Sends mobile, new password, verification code and country code as JSON to the login host's
     * resetPassword call. It returns true on error code 200 and throws otherwise. Here the
     * password is a JSON key, not a protobuf field. A null argument drops its key from the JSON
     * instead of failing, so a null verifyCode still produces a request.
     */
    public boolean resetPassword(String mobile, String passWord, String verifyCode, String countryCode)
            throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("mobile", mobile);
            params.put("password", passWord);
            params.put("verifyCode", verifyCode);
            params.put("countryCode", countryCode);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The param bytes are the UTF-8 encoding of the JSON text, for example
            // {"mobile":"…","password":"…",…}.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol("https://login.example", UserHttpProtocol.class).resetPassword(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Changes the password by sending country code, phone, old password and new password as JSON.
     * No reply body is read: a 200 reply yields true, and any other reply or local failure becomes
     * an exception through the same catch mapping as login.
     */
    public boolean updatePassword(String countryCode,String phone,String oldPassword,String newPassword)throws ClientException{
        try {
            JSONObject params = new JSONObject();
            params.put("countryCode", countryCode);
            params.put("phone", phone);
            params.put("oldPassword", oldPassword);
            params.put("newPassword", newPassword);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            // Unlike resetPassword, which goes to the login host, this password change goes to
            // HOST_BIZ.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).updatePassword(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Updates nick name, icon and gender in one request and returns the user record parsed from
     * the reply. This method and the single-field updaters below all post to the same update
     * endpoint, so the fields sent differ only in which JSON keys appear. Here gender is always
     * present, nickName is present unless null, and icon only when non-empty.
     */
    public UserInfoBean updateAccountInfo(String nickName, String icon, int gender) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("nickName", nickName);
            // An empty or null icon leaves that key out, so only the nickName and gender keys are
            // sent. For example, icon="" with gender=1 sends just those two.
            if (!TextUtils.isEmpty(icon)) {
                params.put("icon", icon);
            }
            params.put("gender", gender);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            // update is the endpoint shared by every profile updater in this class except
            // updateLocation. The method returns whatever record the reply carries.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // The UserInfoBean is parsed from the UTF-8 result bytes and returned as is; nothing
            // in this class copies it into mAccount.
            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends just the nickName key to the shared update endpoint and returns the parsed
     * UserInfoBean. There is no emptiness check, so an empty nick name is sent as "", and a null
     * one produces {} because org.json drops null values.
     */
    public UserInfoBean updateNickName(String nickName) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("nickName", nickName);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends only the icon key through the update endpoint. There is no TextUtils check here, so ""
     * is sent as an empty value, while updateAccountInfo and register would leave the key out. A
     * null icon yields an empty JSON object.
     */
    public UserInfoBean updateAvatar(String icon) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("icon", icon);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Single-key update for gender. Because gender is an int, the key is always present, so the
     * JSON is always of the form {"gender":2}.
     */
    public UserInfoBean updateGender(int gender) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("gender", gender);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends birthday as the caller's string, neither parsed nor checked here, together with the
     * int openAge, through the update endpoint. Returns the parsed UserInfoBean. A null birthday
     * drops that key and leaves only openAge.
     */
    public UserInfoBean updateAge(String birthday, int openAge) throws ClientException {
        try {
            
            JSONObject params = new JSONObject();

            params.put("openAge", openAge);
            params.put("birthday", birthday);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends the affective value as an int through the update endpoint. No range is checked, so any
     * int, including 0 or a negative one, goes out unchanged.
     */
    public UserInfoBean updateAffective(int affective) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("affective", affective);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends horoscope as an int with no range check through the shared update endpoint, and
     * returns the user record parsed from the reply.
     */
    public UserInfoBean updateHoroscope(int horoscope) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("horoscope", horoscope);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Occupation is sent as a long, unlike the int-valued updaters around it. The value is written
     * as a JSON number, for example {"occupation":12}.
     */
    public UserInfoBean updateOccupation(long occupation) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("occupation", occupation);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * The argument named cityId is sent under the key "city", the same key register uses. Unlike
     * register there is no clamp, so a negative id is sent as is.
     */
    public UserInfoBean updateCity(int cityId) throws ClientException {
        try {
            
            JSONObject params = new JSONObject();

            params.put("city", cityId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends signText unchanged through the update endpoint. org.json escapes quotes and control
     * characters when the object becomes a string, so any text is carried as one JSON string
     * value.
     */
    public UserInfoBean updateSignText(String signText) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("signText", signText);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Uses its own updateLocation endpoint instead of the generic update, sending lat, lng and
     * address. The coordinates are longs, so only whole-number values travel, and a null address
     * removes that key.
     */
    public UserInfoBean updateLocation(long lat, long lng, String address) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("address", address);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            // updateLocation, not update, receives this request; the reply is still parsed into a
            // UserInfoBean.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).updateLocation(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends the int argument under the key "privacy" through the generic update endpoint, and
     * parses the reply into a UserInfoBean.
     */
    public UserInfoBean updateNoticeSetting(int privacy) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("privacy", privacy);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends interest as one string value through the update endpoint. Whatever structure the
     * string holds is written as a single JSON string.
     */
    public UserInfoBean updateInterest(String interest) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("interest", interest);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends haunts as a single JSON string through the update endpoint and returns the parsed user
     * record.
     */
    public UserInfoBean updateHaunts(String haunts) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("haunts", haunts);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends petLife as an int, with no range check, through the update endpoint and returns the
     * parsed UserInfoBean.
     */
    public UserInfoBean updatePetLife(int petLife) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("petLife", petLife);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Posts id, type and, when non-empty, image to the userBackgroundUpdate endpoint, and returns
     * true on a 200 reply. id and type are always sent. An image of null or "" leaves its key out,
     * so id=5, type=1, image="" carries only the id and type keys.
     */
    public boolean backgroundUpdate(long id, int type, String image) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("id", id);
            params.put("type", type);
            if (!TextUtils.isEmpty(image)) {
                params.put("image", image);

            }

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            // The reply body of userBackgroundUpdate is not read; only its error code matters.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).userBackgroundUpdate(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Fetches one page of backgrounds from the user protocol's list call and returns the parsed
     * bean. Unlike most methods here, it has no outer try/catch. An HttpException from the
     * error-code check, and any exception from client info, the network call or parsing, reach the
     * caller unchanged instead of being replaced by the default HttpException.
     */
    public GetChatBackGroundListBean userBackgroundList(int pageNum, int type, int pageSize, String dpi) throws ClientException {
        // Set before the try so that, if building the JSON fails, the request still goes out with
        // this initial value instead of aborting.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("dpi", dpi);
            params.put("type", type);
            // JSONObject.put declares the checked JSONException, which the empty catch below
            // absorbs. A null dpi is not an error; it only leaves that key out.
            paramsString = params.toString();
        } catch (Exception e) {
        }

        CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

        COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(paramsString));

        FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

        // This list call goes through UserHttpProtocol, while getChatBackgroundList uses
        // ChatHttpProtocol.
        FY_CLIENT response = HttpProtocolFactory.getInstance()
                .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).userBackgroundlist(request);

        // With no surrounding catch, the exception built by the filter goes straight to the
        // caller.
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
        }

        GetChatBackGroundListBean result = GsonUtils.getInstance().parseIfNull(GetChatBackGroundListBean.class,
                response.getCommonResp().getResult().toStringUtf8());

        return result;
    }

    /**
     * Sends the list of breed ids through the update endpoint. The params are a HashMap serialized
     * by the GsonUtils overload that takes an object, not an org.json object, and the resulting
     * string becomes the param bytes.
     */
    public UserInfoBean updateWantBreedIds(List<Long> wantBreedIds) throws ClientException {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("wantBreedIds", wantBreedIds);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // parseIfNull(params) returns the serialized text, in which the list is the value of
            // the single wantBreedIds key.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).update(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Reads the delivery address with a request that carries only client info. tag is passed to
     * the protocol call with the envelope and is otherwise unused here. Returns the parsed
     * GetDeliveryAddressBean.
     */
    public GetDeliveryAddressBean getDeliveryAddress(String tag) throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            // tag is the first argument of the protocol call and the envelope the second, the same
            // order every tagged call in this class uses.
            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getDeliveryAddress(tag,request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetDeliveryAddressBean result = GsonUtils.getInstance().parseIfNull(
                    GetDeliveryAddressBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends name, mobile, area, cityId, address and post as JSON, and returns true on a 200 reply.
     * tag is handed only to the protocol call. cityId is always present as an int, while a null
     * string argument drops its key.
     */
    public boolean updateDeliveryAddress(String tag,String name, String mobile, String area, int cityId, String address, String post)
            throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("mobile", mobile);
            params.put("area", area);
            params.put("cityId", cityId);
            params.put("address", address);
            params.put("post", post);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).updateDeliveryAddress(tag,request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends uid as the only JSON key to the setBlack endpoint. No reply body is read, so the
     * result is true or an exception.
     */
    public boolean setBlack(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).setBlack(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends the same single uid key as setBlack, to the cancelBlack endpoint, with the same
     * true-or-throw result.
     */
    public boolean cancelBlack(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).cancelBlack(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * The argument named pageNo goes out under the key "pageNum", matching the other paged calls.
     * Page size and number are not validated, so 0 or negative values reach the request unchanged.
     */
    public GetBlackUserList getBlackList(int pageNo, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNo);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());


            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getBlackList(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetBlackUserList result = GsonUtils.getInstance().parseIfNull(GetBlackUserList.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Fetches one user's record by uid. The COMMON_REQ is built in a single chained expression,
     * which sends the same client info and param bytes as the builder-variable style used
     * elsewhere. tag goes to the protocol call, and the reply is parsed into a UserInfoBean.
     */
    public UserInfoBean getUserInfo(String tag, long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            COMMON_REQ commonReq = COMMON_REQ.newBuilder().setClientInfo(
                    HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setParam(ByteString.copyFromUtf8(params.toString())).build();

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserInfo(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            // re holds the UTF-8 decoding of the result bytes before it is parsed.
            String re = response.getCommonResp().getResult().toStringUtf8();
            UserInfoBean result = GsonUtils.getInstance().parseIfNull(UserInfoBean.class, re);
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
     * Same request shape as getUserInfo, keyed by uid, but with no tag and aimed at
     * getSysUserInfo. The reply is parsed into a SysUserInfoBean.
     */
    public SysUserInfoBean getSysUserInfo(long uid) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);

            COMMON_REQ commonReq = COMMON_REQ.newBuilder().setClientInfo(
                    HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                    .setParam(ByteString.copyFromUtf8(params.toString())).build();

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    UserHttpProtocol.class).getSysUserInfo(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            String re = response.getCommonResp().getResult().toStringUtf8();
            SysUserInfoBean result = GsonUtils.getInstance().parseIfNull(SysUserInfoBean.class, re);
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
     * Two-argument form of addFriend. It sends friendId and petId to the same addFriend endpoint
     * as the one-argument overload, which differs only by leaving petId out of the JSON.
     */
    public boolean addFriend(long friendId,long petId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);
            params.put("petId", petId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).addFriend(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * One-argument overload: the JSON carries only friendId. Both overloads return true on a 200
     * reply and throw otherwise.
     */
    public boolean addFriend(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).addFriend(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends friendId to delFriend and returns true when the reply's error code is 200.
     */
    public boolean delFriend(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).delFriend(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Pages through the fans list of the given uid. uid, pageSize, time and pageNum are all sent
     * on every call, so the request always carries both a time value and a page number. tag goes
     * to the protocol call, and the reply is parsed into a GetUserFansesBean.
     */
    public GetUserFansesBean getUserFanses(String tag, long uid, long time, int pageNum,
                                           int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getUserFanses(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserFansesBean result = GsonUtils.getInstance().parseIfNull(GetUserFansesBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends the same four paging keys as getUserFanses to getUserAttentions, and parses the reply
     * into a GetUserAttentionsBean.
     */
    public GetUserAttentionsBean getUserAttentions(String tag, long uid, long time, int pageNum,
                                                   int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getUserAttentions(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserAttentionsBean result = GsonUtils.getInstance().parseIfNull(GetUserAttentionsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends the same four keys as getUserAttentions to the getCommonAttentions endpoint, and
     * parses the reply into the same GetUserAttentionsBean type, so callers can handle both lists
     * alike.
     */
    public GetUserAttentionsBean getCommonAttentions(String tag, long uid, long time, int pageNum,
                                                     int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getCommonAttentions(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserAttentionsBean result = GsonUtils.getInstance().parseIfNull(GetUserAttentionsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends uid, pageSize, time and pageNum to getFriendUsers with the tag, and parses the reply
     * into a GetUserFriendsBean.
     */
    public GetUserFriendsBean getFriendUsers(String tag, long uid, long time, int pageNum, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);
            params.put("pageNum", pageNum);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getFriendUsers(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserFriendsBean result = GsonUtils.getInstance().parseIfNull(GetUserFriendsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Binds an account of the given type by sending every argument as JSON. Unlike login and
     * register, token and countryCode are not mapped to empty strings, so null ones simply vanish
     * from the JSON. type and expireTime are primitives and are always present.
     */
    public boolean accountBind(int type, String account, String verifyCode, String password,String thirdName,
                               String token, long expireTime, String countryCode) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("account", account);
            params.put("thirdName", thirdName);
            params.put("verifyCode", verifyCode);
            params.put("password", password);
            params.put("token",token);
            params.put("expireTime", expireTime);
            params.put("countryCode", countryCode);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).accountBind(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends type and account to cancelAccountBind and returns true on a 200 reply.
     */
    public boolean cancelAccountBind(int type, String account) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("account", account);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).cancelAccountBind(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Lists bound accounts with a request that carries only client info, and parses the reply into
     * a GetBindAccountsBean.
     */
    public GetBindAccountsBean bindAccountList() throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).bindAccountList(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetBindAccountsBean result = GsonUtils.getInstance().parseIfNull(
                    GetBindAccountsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends a request with only client info to getUserWealth and returns the reply parsed into a
     * UserWealthBean. No user id is sent; the session-derived client info is the only thing that
     * identifies the caller.
     */
    public UserWealthBean getUserWealth() throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    UserHttpProtocol.class).getUserWealth(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserWealthBean result = GsonUtils.getInstance().parseIfNull(UserWealthBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Requests one page of recommended users. pageNo is sent under the key "pageNum": pageNo=2
     * with pageSize=20 becomes pageNum 2 and pageSize 20.
     */
    public GetRecommendUsersBean getRecommendUsers(int pageNo, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageNum", pageNo);
            params.put("pageSize", pageSize);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();


            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    UserHttpProtocol.class).getRecommendUsers(request);


            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetRecommendUsersBean result = GsonUtils.getInstance().parseIfNull(
                    GetRecommendUsersBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends a list of user ids in one request to attentionUsers. The ids go into a Map serialized
     * through GsonUtils rather than org.json. An empty list still produces a request, and the
     * method returns true on a 200 reply.
     */
    public boolean attentionUsers(List<Long> friendIds) throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("friendIds", friendIds);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    UserHttpProtocol.class).attentionUsers(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Pages the user's own posts by a time value and a page size. No uid is sent: the user is
     * identified only through the session-derived client info.
     */
    public GetMyPostsBean getMyPosts(long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, UserHttpProtocol.class).getMyPosts(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
            }

            GetMyPostsBean result = GsonUtils.getInstance().parseIfNull(GetMyPostsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Uses the same time-and-size paging as getMyPosts, sent to getMyCollectList, and parses the
     * reply into a GetMyCollectsBean.
     */
    public GetMyCollectsBean getMyCollectList(long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("time", time);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, UserHttpProtocol.class).getMyCollectList(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
            }

            GetMyCollectsBean result = GsonUtils.getInstance().parseIfNull(GetMyCollectsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends type and targetId to the collect endpoint and returns true on a 200 reply. Both are
     * primitives, so both keys are always present.
     */
    public boolean collect(int type, long targetId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("targetId", targetId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).collect(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends the same type and targetId keys as collect, to cancelCollect, with the same
     * true-or-throw result.
     */
    public boolean cancelCollect(int type, long targetId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("targetId", targetId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .cancelCollect(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Batch form: a list of ids is serialized through GsonUtils under the key "ids" and sent to
     * cancelCollects in one request. Unlike cancelCollect, no type is included.
     */
    public boolean cancelCollects(List<Long> ids) throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ids", ids);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).cancelCollects(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Searches users by keyword with paging. All keys go into a HashMap serialized by GsonUtils,
     * and type is included only when positive. The reply is parsed into a UserListBean.
     */
    public UserListBean getUserByKeyword(String keyword, int type, int pageNum, int pageSize)
            throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("pageNum", pageNum);
            params.put("pageSize", pageSize);
            params.put("keyword", keyword);
            // type=0 or type=-1 leaves the key out; type=3 sends "type":3.
            if (type > 0) {
                params.put("type", type);
            }

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class).getUserByKeyword(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            UserListBean result = GsonUtils.getInstance().parseIfNull(UserListBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Uploads a contacts bean to weiboContactsUserUpload and returns true on a 200 reply. The bean
     * itself is the whole param payload.
     */
    public boolean weiboContactsUserUpload(UploadContactsBean contacts) throws ClientException {
        try {
            // A dedicated Gson is built on each call. Only fields marked with @Expose are written,
            // and those are written even when null, so the request carries explicit null values
            // rather than missing keys.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // gson.toJson writes the contacts bean as the top-level JSON object, with no wrapping
            // key, unlike the Map-based methods.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(gson.toJson(contacts)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .weiboContactsUserUpload(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends a request with only client info to getUploadWeiboContactsUser, and parses the reply
     * into a GetContactUsersBean, the same type the phone variant returns.
     */
    public GetContactUsersBean getUploadWeiboContactsUser() throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUploadWeiboContactsUser(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetContactUsersBean result = GsonUtils.getInstance().parseIfNull(
                    GetContactUsersBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

            return result;
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    public boolean phoneContactsUserUpload(UploadContactsBean contacts) throws ClientException {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(gson.toJson(contacts)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .contactsUserUpload(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends a request with only client info to getUploadContactsUser, the phone-side call paired
     * with getUploadWeiboContactsUser, and returns a GetContactUsersBean.
     */
    public GetContactUsersBean getUploadPhoneContactsUser() throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUploadContactsUser(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetContactUsersBean result = GsonUtils.getInstance().parseIfNull(
                    GetContactUsersBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Sends uid and note as JSON to updateUserNote, and returns the parsed NoteBean directly
     * without a local variable. A null note removes its key and leaves only uid.
     */
    public NoteBean updateUserNote(long uid, String note) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("uid",uid);
            params.put("note",note);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .updateUserNote(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            return GsonUtils.getInstance().parseIfNull(NoteBean.class, response.getCommonResp().getResult().toStringUtf8());
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Reads auth info with a request that carries only client info, passes tag to the protocol
     * call, and returns the parsed AuthInfoBean.
     */
    public AuthInfoBean getAuthInfo(String tag) throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getAuthInfo(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            AuthInfoBean result = GsonUtils.getInstance().parseIfNull(
                    AuthInfoBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Submits real name, phone, identity card, company, occupation, an explanation and a list of
     * image strings. Because images is a List, the params are a HashMap serialized through
     * GsonUtils. The reply is parsed into a ContentBean rather than reduced to true.
     */
    public ContentBean updateAuthInfo(String tag, String realName, String phone, String identityCard,
                                      String company, String occupation, String authExplain, List<String> images)
            throws ClientException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("realName", realName);
            params.put("phone", phone);
            params.put("identityCard", identityCard);
            params.put("company", company);
            params.put("occupation", occupation);
            params.put("authExplain", authExplain);
            params.put("images", images);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(params)));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .updateAuthInfo(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            ContentBean result = GsonUtils.getInstance().parseIfNull(ContentBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Fetches the occupation list with a request that carries only client info, and returns the
     * parsed OccupationListBean.
     */
    public OccupationListBean getOccupationList() throws ClientException {
        try {
            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getOccupationList(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            OccupationListBean result = GsonUtils.getInstance().parseIfNull(OccupationListBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Unlike the other parameterless reads, this one attaches param bytes: the empty JSONObject
     * serializes to "{}", so the request carries that text instead of no param at all.
     */
    public ConditionListBean getCondition(String tag) throws ClientException {
        try {
            JSONObject params = new JSONObject();

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getCondition(tag,request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            ConditionListBean result = GsonUtils.getInstance().parseIfNull(ConditionListBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Pages the user's comments by time and page size, passes tag to the protocol call, and
     * returns the parsed GetUserCommentsBean.
     */
    public GetUserCommentsBean getUserComments(String tag, long time, int pageSize) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("time", time);
            params.put("pageSize", pageSize);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .getUserComments(tag, request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
            }

            GetUserCommentsBean result = GsonUtils.getInstance().parseIfNull(
                    GetUserCommentsBean.class,
                    response.getCommonResp().getResult().toStringUtf8());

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
     * Chat-side counterpart of userBackgroundList. It goes through ChatHttpProtocol's
     * getBackgroundList with a tag and sends no type key. It also lacks the outer try/catch, so
     * every failure other than JSON building reaches the caller unchanged.
     */
    public GetChatBackGroundListBean getChatBackgroundList(String tag, int pageNum, int pageSize, String dpi) throws ClientException {
        // If a put throws, paramsString keeps this initial value and the request is still sent.
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);
            params.put("dpi", dpi);
            // The keys are userBackgroundList's minus type, so the dpi string and paging values
            // alone shape the request.
            paramsString = params.toString();
        } catch (Exception e) {
        }

        CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

        COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
        commonReqBuilder.setClientInfo(clientInfo);
        commonReqBuilder.setParam(ByteString.copyFromUtf8(paramsString));

        FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

        // ChatHttpProtocol, not UserHttpProtocol, serves this call.
        FY_CLIENT response = HttpProtocolFactory.getInstance()
                .getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).getBackgroundList(tag, request);

        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
        }

        GetChatBackGroundListBean result = GsonUtils.getInstance().parseIfNull(GetChatBackGroundListBean.class,
                response.getCommonResp().getResult().toStringUtf8());

        return result;
    }

    /**
     * Sends the chosen background id to ChatHttpProtocol's useBackground call. As in
     * getChatBackgroundList, there is no outer try/catch. A non-200 reply throws what
     * HttpExceptionFilter returns, and any other exception propagates unchanged.
     */
    public boolean useBackground(String tag, long id) throws ClientException {
        String paramsString = "";
        try {
            JSONObject params = new JSONObject();
            params.put("id", id);
            paramsString = params.toString();
        } catch (Exception e) {
        }

        // commonReqBuilder here holds the built COMMON_REQ, which setCommonReq accepts just as it
        // accepts a builder.
        COMMON_REQ commonReqBuilder = COMMON_REQ.newBuilder()
                .setClientInfo(HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey()))
                .setParam(ByteString.copyFromUtf8(paramsString)).build();

        FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

        FY_CLIENT response = HttpProtocolFactory.getInstance()
                .getProtocol(BaseApplication.HOST_BIZ, ChatHttpProtocol.class).useBackground(tag, request);

        // Any code other than 200 throws straight to the caller.
        if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
            throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
        }

        return true;
    }

    /**
     * Sends friendId to specialAdd and returns true on a 200 reply.
     */
    public boolean specialAdd(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .specialAdd(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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
     * Sends the same friendId key as specialAdd, to specialDel, with the same true-or-throw
     * result.
     */
    public boolean specialDel(long friendId) throws ClientException {
        try {
            JSONObject params = new JSONObject();
            params.put("friendId", friendId);

            CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            COMMON_REQ.Builder commonReqBuilder = COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(params.toString()));

            FY_CLIENT request = FY_CLIENT.newBuilder().setCommonReq(commonReqBuilder).build();

            FY_CLIENT response = HttpProtocolFactory.getInstance()
                    .getProtocol(BaseApplication.HOST_BIZ, UserHttpProtocol.class)
                    .specialDel(request);

            if (response.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, response.getCommonResp().getCommonResult());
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


}
