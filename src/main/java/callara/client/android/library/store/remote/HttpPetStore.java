/*
 * Turns pet-related actions for one account into synchronous remote calls. Each method puts its
 * arguments into a JSON object and copies the serialized JSON as UTF-8 bytes into a COMMON_REQ.
 * The COMMON_REQ also carries client info built from the account's session key, and it is sent
 * inside an FY_CLIENT through PetHttpProtocol on the BaseApplication.HOST_BIZ host. A response
 * code of exactly 200 means success: the method then either parses the UTF-8 result with GsonUtils
 * into a bean or returns true. Any other code goes through HttpExceptionFilter, and every other
 * failure becomes that filter's default HttpException. The only shared state is the Account given
 * at construction, and no call order is required.
 */
package callara.client.android.library.store.remote;

import android.text.TextUtils;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetEventListBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AddPetBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.library.http.bean.GetPetNoticesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.library.http.bean.GetUserRecordListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.PetHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Keeps no cache, connection or per-call state of its own. Each method builds a fresh request and
 * parses a fresh response, so two calls never share or reuse a result.
 */
public class HttpPetStore {

    /**
     * Read on every request for its session key and handed to HttpExceptionFilter when the server
     * reports an error. getSessionKey is called anew each time rather than stored, so a key that
     * changes on this Account is picked up by the next request.
     */
    private Account mAccount;

    /**
     * Stores the reference as given and does not reject null. With a null account, every later
     * call fails at mAccount.getSessionKey() inside its try block, and the catch turns that into
     * the default HttpException.
     */
    public HttpPetStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Creates a pet and returns the server's result parsed into AddPetBean. For example, gender 1,
     * breed 42 and an empty goHomeTime send name, icon, gender 1, breed 42 and birthday, but no
     * goHomeTime key.
     */
    public AddPetBean addPet(String name, String icon, int gender, long breed, String birthday, String goHomeTime) throws ClientException {
        try {
            // With Android's org.json, put with a null String value removes the key instead of
            // storing JSON null. So a null name, icon or birthday is simply absent from the
            // request.
            JSONObject param = new JSONObject();
            param.put("name", name);
            param.put("icon", icon);
            param.put("gender", gender);
            param.put("breed", breed);
            param.put("birthday", birthday);
            // goHomeTime is optional here. TextUtils.isEmpty is true for both null and "", so
            // either leaves the key out, while any other text, even a single space, is sent.
            if (!TextUtils.isEmpty(goHomeTime)) {
                param.put("goHomeTime", goHomeTime);
            }

            // Client info is rebuilt from the account's current session key for this request only
            // and travels in the same envelope as the JSON arguments.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            // The JSON is serialized once and copied as UTF-8 bytes into param. Every argument
            // therefore reaches the wire only inside this byte string, not as a separate protobuf
            // field.
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            // The COMMON_REQ is wrapped in an FY_CLIENT, which is the message type each
            // PetHttpProtocol call in this class takes and returns.
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            // The protocol method returns the response directly, so the calling thread waits for
            // the whole round trip. Any exception it throws is handled by the catch below.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).addPet(fyClient);

            // Only an error code of exactly 200 counts as success. A code such as 201 or 0 takes
            // the error branch, even if a result payload is present.
            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 and handed to GsonUtils for AddPetBean. If
                // parsing throws, the catch below replaces the exception with the default
                // HttpException.
                AddPetBean addPetBean = GsonUtils.getInstance().parseIfNull(AddPetBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return addPetBean;
            } else {
                // HttpExceptionFilter turns the server's COMMON_RESULT, together with this
                // account, into the exception thrown here. Because the throw sits inside the try,
                // the catch below sees this exception too.
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // The catch covers the whole try, including the checked JSONException that
            // JSONObject.put declares. An HttpException, such as the one the filter built above,
            // is rethrown unchanged so the server's own error reaches the caller.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                // Any other Exception, such as a transport error, a null account or a failed
                // parse, becomes the filter's default HttpException. The original exception is not
                // passed on.
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Deletes one pet by id. The method returns true or throws and never returns false, so a
     * normal return is the only success signal.
     */
    public boolean delPet(long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            // The body holds only the id; petId 7 becomes {"petId":7}.
            param.put("petId", petId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            // Deletion uses its own protocol method, delPet, while the single-field edits below
            // all go through update.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).delPet(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Renames a pet through the shared update endpoint and returns true or throws. Example: petId
     * 12 with name "Milo" sends {"petId":12,"name":"Milo"}.
     */
    public boolean updatePetName(long petId, String name) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            // A null name removes the key, so the request would carry only petId.
            param.put("name", name);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            // update serves every updatePet* method in this class. They differ only in which JSON
            // keys accompany petId.
            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends gender and sterilization together in one update request. For example, (12, 2, 1) sends
     * {"petId":12,"gender":2,"sterilization":1}.
     */
    public boolean updatePetGender(long petId, int gender, int sterilization) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("gender", gender);
            // Both ints are sent exactly as passed; this code applies no range check to either, so
            // 0 or a negative value also goes out.
            param.put("sterilization", sterilization);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Changes the breed. The id goes out under the key breed, the same key addPet uses, not under
     * breedId.
     */
    public boolean updatePetBreed(long petId, long breedId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("breed", breedId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Replaces the icon string as given, with no format check here. A null icon leaves only petId
     * in the JSON.
     */
    public boolean updatePetIcon(long petId, String icon) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("icon", icon);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends the birthday text unparsed under the key birthday, the same key addPet uses. Its
     * format is whatever the caller supplies.
     */
    public boolean updatePetBirthday(long petId, String birthday) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("birthday", birthday);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Links a food id to the pet through update. foodId is an int while petId is a long, and both
     * serialize as plain JSON numbers.
     */
    public boolean updatePetFood(long petId, int foodId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("foodId", foodId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends weight as an int. There is no unit conversion or bound here, so 0 or a negative value
     * goes out unchanged.
     */
    public boolean updatePetWeight(long petId, int weight) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            // Because the parameter is an int, a fractional weight such as 4.5 cannot pass through
            // this method without being converted by the caller first.
            param.put("weight", weight);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sets goHomeTime through update. Unlike addPet, it does not test for empty text: "" is sent
     * as an empty string, and only null drops the key.
     */
    public boolean updatePetGoHomeTime(long petId, String time) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("goHomeTime", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).update(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Fetches the race list and returns it as GetPetRacesBean. logTag is handed to the protocol
     * method and is not written into the request body.
     */
    public GetPetRacesBean getPetRaces(String logTag) throws ClientException {
        try {
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            // No param is set at all, so the envelope carries client info only and there is no
            // JSON object to build.
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetRaces(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetRacesBean getPetRacesBean = GsonUtils.getInstance().parseIfNull(GetPetRacesBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetRacesBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // With no JSON step in this method, the default exception here can come only from
            // client info, the transport call or parsing.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
        }
    }

    /**
     * Lists breeds for a race, optionally narrowed by type, and returns the parsed
     * GetPetBreedsBean.
     */
    public GetPetBreedsBean getPetBreeds(String logTag, int raceId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("raceId", raceId);
            // type is sent only when positive. Type 3 adds "type":3, while 0 or any negative value
            // leaves only raceId in the request.
            if(type > 0) {
                param.put("type", type);
            }

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetBreeds(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetBreedsBean getPetBreedsBean = GsonUtils.getInstance().parseIfNull(GetPetBreedsBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetBreedsBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Same request shape as getPetBreeds without the type key. It calls getHotPetBreeds on the
     * protocol and parses the result into GetHotPetBreedsBean.
     */
    public GetHotPetBreedsBean getHotPetBreeds(String logTag, int raceId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("raceId", raceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getHotPetBreeds(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetHotPetBreedsBean getPetBreedsBean = GsonUtils.getInstance().parseIfNull(GetHotPetBreedsBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetBreedsBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Fetches one pet's detail by id and returns the parsed GetPetDetailBean. logTag goes only to
     * the protocol call.
     */
    public GetPetDetailBean getPetDetail(String logTag, long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetDetail(logTag, fyClient);

            // A 200 response whose result cannot be parsed makes GsonUtils throw, and the caller
            // then gets the default HttpException, not the server's code.
            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetDetailBean getPetDetailBean = GsonUtils.getInstance().parseIfNull(GetPetDetailBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetDetailBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends petId as its only body field and parses a 200 result into GetPetNoticesBean.
     */
    public GetPetNoticesBean getPetNotices(String logTag, long petId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetDetail(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticesBean getPetNoticesBean = GsonUtils.getInstance().parseIfNull(GetPetNoticesBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetNoticesBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Lists foods for a race. The petRaceId argument is sent under the key raceId, like
     * getPetBreeds and getHotPetBreeds.
     */
    public GetPetFoodListBean getPetFoodList(String logTag, int petRaceId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("raceId", petRaceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetFoodList(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetFoodListBean getPetFoodListBean = GsonUtils.getInstance().parseIfNull(GetPetFoodListBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetFoodListBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Fetches a single food entry and returns it as a PetFoodBean rather than a list wrapper.
     */
    public PetFoodBean getPetFoodDetail(String logTag, int petRaceId) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            // Whatever int is passed in petRaceId goes out under the key foodId.
            param.put("foodId", petRaceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).getPetFoodDetail(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                PetFoodBean petFoodBean = GsonUtils.getInstance().parseIfNull(PetFoodBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return petFoodBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Requests record entries for a pet and returns them as GetUserRecordListBean.
     */
    public GetUserRecordListBean getPetRecordList(String logTag, long petId, int types, long requestTime) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            // types is sent under pageSize and requestTime under time. For example, (5, 20, t)
            // sends {"petId":5,"pageSize":20,"time":t}.
            param.put("pageSize", types);
            param.put("time", requestTime);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petRecordList(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetUserRecordListBean getUserRecordListBean = GsonUtils.getInstance().parseIfNull(GetUserRecordListBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getUserRecordListBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Adds a text record for a pet and returns the parsed result as a PetRecordBean.
     */
    public PetRecordBean petRecordAddText(long petId, String params) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            // record is put as a plain string. If params holds JSON text, it is sent as an escaped
            // string value, not as a nested object.
            param.put("record", params);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petRecordAddText(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                PetRecordBean petFoodBean = GsonUtils.getInstance().parseIfNull(PetRecordBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return petFoodBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Deletes one record of a pet. types goes out as type and params as recordId, and the method
     * returns true or throws, never false.
     */
    public boolean petRecordDel(long petId, int types, long params) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", types);
            param.put("recordId", params);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petRecordDel(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends params as eventId alongside petId and parses a 200 result into PetRecordBean.
     */
    public PetRecordBean petRecordAddEvent(long petId, long params) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("eventId", params);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petRecordAddEvent(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                PetRecordBean petRecordBean = GsonUtils.getInstance().parseIfNull(PetRecordBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return petRecordBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Lists events for a pet; its single long argument is sent as petId. Like the record add and
     * delete methods, it takes no logTag.
     */
    public PetEventListBean petRecordEventList(long params) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", params);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petRecordEventList(fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                PetEventListBean petEventListBean = GsonUtils.getInstance().parseIfNull(PetEventListBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return petEventListBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Fetches notice history for a pet and notice type. Both keys are always sent, so type 0 is
     * included, unlike the type filter in getPetBreeds.
     */
    public GetPetNoticeHistoryBean getPetNoticeHistory(String logTag, long petId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeHistory(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticeHistoryBean getPetNoticeHistoryBean = GsonUtils.getInstance().parseIfNull(GetPetNoticeHistoryBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetNoticeHistoryBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Opens a notice with its whole schedule in one request. The seven arguments after logTag
     * become JSON keys of the same names and are sent unchanged, even when zero.
     */
    public boolean petNoticeOpen(String logTag, long petId, int type, int immuneStage, int immuneBrand, long lastTime, long nextTime, int noticeDay) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);
            param.put("immuneStage", immuneStage);
            param.put("immuneBrand", immuneBrand);
            // lastTime and nextTime are longs passed through as given. Their unit, and whether
            // lastTime comes before nextTime, are not checked here.
            param.put("lastTime", lastTime);
            param.put("nextTime", nextTime);
            param.put("noticeDay", noticeDay);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeOpen(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Closes the notice of one type for a pet and returns only true, or throws. Its body is the
     * same petId and type pair the other notice calls send.
     */
    public boolean petNoticeClose(String logTag, long petId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeClose(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Calls petNoticeFinish with petId and type and returns a GetPetNoticeHistoryBean parsed from
     * the same response, so no second request is needed to read it.
     */
    public GetPetNoticeHistoryBean petNoticeFinish(String logTag, long petId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeFinish(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticeHistoryBean getPetNoticeHistoryBean = GsonUtils.getInstance().parseIfNull(GetPetNoticeHistoryBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetNoticeHistoryBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Sends petId, type and a time for a notice through updateFinishTime, and returns true or
     * throws.
     */
    public boolean updateFinishTime(String logTag, long petId, int type, long time) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);
            // time is a long sent unchanged, so its unit is set by the caller, and a value of 0 is
            // still sent.
            param.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).updateFinishTime(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                return true;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Request body and return type match petNoticeFinish; only the protocol method,
     * petNoticeReOpen, differs.
     */
    public GetPetNoticeHistoryBean petNoticeReOpen(String logTag, long petId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeReOpen(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticeHistoryBean getPetNoticeHistoryBean = GsonUtils.getInstance().parseIfNull(GetPetNoticeHistoryBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetNoticeHistoryBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
     * Reads one notice's info with the same petId and type body. getPetNoticeHistory,
     * petNoticeFinish, petNoticeReOpen and this method all send that pair and parse into
     * GetPetNoticeHistoryBean, and they differ only in the protocol method they call.
     */
    public GetPetNoticeHistoryBean petNoticeInfo(String logTag, long petId, int type) throws ClientException {
        try {
            JSONObject param = new JSONObject();
            param.put("petId", petId);
            param.put("type", type);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());

            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(param.toString()));
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder()
                    .setCommonReq(builder)
                    .build();

            FYPB.FY_CLIENT response = HttpProtocolFactory.getInstance().getProtocol(
                    BaseApplication.HOST_BIZ, PetHttpProtocol.class).petNoticeInfo(logTag, fyClient);

            if(response.getCommonResp().getCommonResult().getErrCode() == 200) {
                GetPetNoticeHistoryBean getPetNoticeHistoryBean = GsonUtils.getInstance().parseIfNull(GetPetNoticeHistoryBean.class,
                        response.getCommonResp().getResult().toStringUtf8());
                return getPetNoticeHistoryBean;
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        response.getCommonResp().getCommonResult());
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
