/*
 * Sends the app's share-related requests, one blocking call per endpoint, to the business host.
 * Each method puts its arguments into a JSON object and stores that JSON text as UTF-8 bytes in a
 * COMMON_REQ, next to client info built from the account's session key. It wraps the COMMON_REQ in
 * an FY_CLIENT and passes it, with the caller's tag, to the matching ShareHttpProtocol method. A
 * reply with error code 200 counts as success: the result bytes are parsed by GsonUtils into the
 * method's bean type, and the void methods just return. Any other code, and any Exception raised
 * along the way, reaches the caller only as an exception produced by HttpExceptionFilter.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.library.http.bean.GetFriendsLikePetsBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewComerPetsBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPartyShareListBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetRecommendPetList;
import callara.client.android.library.http.bean.GetRecommendUserBean;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetStarPetBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.ShareHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Holds no state besides the account. The protocol object is fetched from the factory on every
 * call instead of being cached, so one instance can make any number of calls in any order.
 */
public class HttpShareStore {

    /**
     * Supplies the session key for every request's client info, and is passed to
     * HttpExceptionFilter whenever the server answers with a code other than 200. It is set only
     * by the constructor.
     */
    private Account mAccount;

    /**
     * There is no null check here. With a null account, every call fails at getSessionKey, and
     * that NullPointerException is caught and replaced by the default HTTP exception.
     */
    public HttpShareStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Publishes a share and returns the parsed AddShareBean. lat and lng are longs and are sent
     * unchanged, so callers must already hold them as whole numbers; no conversion happens here.
     */
    public AddShareBean addShare(String tag, long petId, String url, String content, long lat,
            long lng,
            String address, int type, String attachment, long activityId , boolean isPet)
                    throws ClientException {
        JSONObject params = new JSONObject();
        try {
            // petId is sent only when isPet is true. With isPet false the key is left out
            // entirely, whatever value petId holds, rather than being sent as 0.
            if (isPet) {
                params.put("petId", petId);
            }
            // org.json's put removes the key when the value is null. A null url, content, address
            // or attachment is therefore left out of the JSON instead of being sent as a JSON
            // null.
            params.put("url", url);
            params.put("content", content);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("address", address);
            params.put("type", type);
            params.put("attachment", attachment);
            // activityId is sent only when it is positive. For example, activityId = 0 produces
            // JSON with no activityId field, while 15 adds "activityId":15.
            if (activityId > 0) {
                params.put("activityId", activityId);
            }

            // The session key is read from the account on every call, so a key that changes on the
            // account between calls is used by the next request.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            // toString gives compact JSON text, for example {"url":"a","type":1}, though the key
            // order is not fixed. copyFromUtf8 stores it as UTF-8 bytes, so non-ASCII content and
            // addresses keep every character.
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            // The protocol is looked up for HOST_BIZ, and the FY_CLIENT it returns replaces the
            // request in the same variable. From here on, client holds the server's reply, not
            // what was sent.
            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).addShare(tag, client);
            // 200 is the only success code. Any other value, including other 2xx codes, is routed
            // to the filter.
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The result bytes are decoded as UTF-8 before parsing. Whatever parseIfNull
                // returns, including for empty text, is handed back as is.
                return GsonUtils.getInstance().parseIfNull(AddShareBean.class,
                        client.getCommonResp().getResult().toStringUtf8());
            } else {
                // The filter gets the account and the server's common result, and the exception it
                // supplies is thrown inside the try. It therefore goes through the catch below and
                // comes out unchanged only if it is an HttpException.
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // This check runs first so that the filter's specific error is not replaced by the
            // generic one in the next statement.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            // Everything else is collapsed into the filter's default exception: a JSONException
            // from put, a failure inside the protocol call, or a parse failure. The original
            // exception is not passed along, so its cause and message are lost to the caller.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Fetches one page of choice shares using a time cursor instead of a page number. Only
     * pageSize and time are sent, so which page comes back depends entirely on the time the caller
     * passes.
     */
    public ChoiceSharesBean getChoiceShares(String tag, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            // Values are stored by key, so the order of these puts does not affect the request.
            // The same holds for every method below.
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            // build() produces an immutable message. The builder is not used again after this
            // point.
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            // Apart from the endpoint and the bean type, this request matches getAttentionShares
            // and getNewShares field for field.
            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).choiceShares(tag, client);
            // Protobuf getters return default values, never null, for unset fields. A reply with
            // no common response therefore reads as error code 0 and goes to the filter, and an
            // unset result decodes to an empty string.
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(ChoiceSharesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            // There is no retry. One failure ends the call, and any retry policy belongs to the
            // caller.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Reads the attention feed. The protocol method it calls is friendShares, so the method name
     * and the endpoint differ. The request body is the same pageSize and time pair as
     * getChoiceShares.
     */
    public AttentionSharesBean getAttentionShares(String tag, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).friendShares(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(AttentionSharesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the same pageSize and time request as the other feed methods, to newShares. A time of
     * 0 is sent as the number 0, with no special handling here.
     */
    public GetNewSharesBean getNewShares(String tag, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).newShares(tag, client);
            // Success is decided only by the error code; the parsed GetNewSharesBean is returned
            // without any check of its contents.
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetNewSharesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends both a time cursor and a page number, so the caller must supply a pair that fit
     * together. partyId goes out under the key activityId, the same key addShare uses to attach a
     * share to an activity.
     */
    public GetPartyShareListBean getPartyShares(String tag, long partyId,int type, long time,
            long pageNumber, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("activityId", partyId);
            params.put("pageSize", pageSize);
            params.put("time", time);
            // pageNumber is a long here, while other methods pass int page numbers. Both become
            // plain JSON numbers, so the server sees no difference.
            params.put("pageNum", pageNumber);
            params.put("type", type);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).partyShares(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetPartyShareListBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Lists one user's shares. uid selects the user, and pageSize with time drives paging, as in
     * the feed methods.
     */
    public GetUserSharesBean getUserShares(String tag, long uid, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).userShares(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetUserSharesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Same shape as getUserShares, with petId in place of uid. Here petId is always sent, unlike
     * addShare, where it depends on isPet.
     */
    public GetPetSharesBean getPetShares(String tag, long petId, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("petId", petId);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).petShares(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetPetSharesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Loads a single share by id and parses the reply straight into ShareBean, the share type from
     * the bean package, instead of an http.bean wrapper.
     */
    public ShareBean getShareDetail(String tag, long shareId) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getShareInfo(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                // Any non-200 code, whatever it means on the server, surfaces only as the filter's
                // exception; no empty ShareBean is returned.
                return GsonUtils.getInstance().parseIfNull(ShareBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Reviews are paged by page number, unlike likes, which page by time. The parameter is named
     * pageNo, but the JSON key is pageNum, matching the other page-numbered calls.
     */
    public GetShareReviewsBean getShareReviews(String tag, long shareId, int pageNo, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNo);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getShareReviews(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetShareReviewsBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Lists the likes on one share, paged by a time cursor with pageSize, and parses them into
     * GetShareLikesBean.
     */
    public GetShareLikesBean getShareLikes(String tag, long shareId, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getShareLikes(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetShareLikesBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Lists likes for a given uid and parses them into GetLikeUsersBean. getUserLikesMessage
     * parses into the same bean type but sends no uid.
     */
    public GetLikeUsersBean getLikeUsers(String tag, long uid, long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getLikeUsers(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetLikeUsersBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends only pageSize and time. The only user-specific data in the request is the session key
     * carried in the client info.
     */
    public GetLikeUsersBean getUserLikesMessage(String tag, long time, int pageSize)
            throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize", pageSize);
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getUserLikesMessage(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetLikeUsersBean.class,
                        client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount,
                        client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Returns nothing on success. The caller learns that the like succeeded only because no
     * exception is thrown.
     */
    public void likeShare(String tag, long shareId) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).likeShare(tag, client);
            // The success branch is empty, so the method simply leaves the try, and nothing in the
            // reply's result bytes is read.
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends the same single-key request as likeShare, to the unlikeShare endpoint. The result of
     * repeated or unmatched calls depends entirely on the error code the server returns.
     */
    public void unlikeShare(String tag, long shareId) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).unlikeShare(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Deletes a review by reviewId. It is the only void call here whose key is not shareId. On
     * success it returns silently without reading the reply's result.
     */
    public void deleteShareReview(String tag, long reviewId) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("reviewId", reviewId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).deleteShareReview(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Removes a share by id. Like the other void calls, it gives no result and reports failure
     * only by exception.
     */
    public void deleteShare(String tag, long shareId) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).deleteShare(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Posts a review and returns the IdBean parsed from the reply. atUid is always sent, even when
     * 0, so the caller decides what a zero target means. A null content is dropped from the JSON,
     * because put removes null values.
     */
    public IdBean reviewShare(String tag, long shareId, int type, long atUid, String content) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("shareId", shareId);
            params.put("atUid", atUid);
            params.put("content", content);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).reviewShare(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                // The IdBean is returned without inspection; the server decides what it holds.
                return GsonUtils.getInstance().parseIfNull(IdBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * The daily ranking request sends only a time value and no page size, so the length of the
     * list is decided by the server.
     */
    public DayRankListBean getDayRankList(String tag,long time) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("time", time);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getDayRankList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(DayRankListBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * The historical ranking request adds pageSize to the time value and pages by time cursor.
     */
    public HistoryRankListBean getHistoryRankList(String tag,long time, int pageSize) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("time", time);
            params.put("pageSize", pageSize);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getHistoryRankList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(HistoryRankListBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * The parameters come in the order lng then lat, while the JSON is built by key. Callers must
     * pass longitude first; swapped arguments would send swapped coordinates with no error.
     */
    public GetRecommendPetList getRecommendPetList(String tag,long lng,long lat) throws ClientException {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", lat);
            params.put("lng", lng);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getRecommendPetList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetRecommendPetList.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            // This is the only method in the class that writes the stack trace to standard error
            // before mapping the exception. Its failures are logged even when they become the
            // default exception.
            e.printStackTrace();
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Pages by page number with pageSize and pageNum. It declares no throws clause, so the
     * HttpException it can raise is unchecked, and Java does not force callers to catch it, unlike
     * the methods that declare ClientException.
     */
    public GetStarPetBean getStarPetBean(String tag,int pageSize,int pageNum) {
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize", pageSize);
            params.put("pageNum", pageNum);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getStarPetList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetStarPetBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    //大家找宠接口
    public GetRecommendUserBean getRecommendUserBean(String tag, int pageNumber,int pageSize, long lat,
                                                     long lng, long cityId, int gender, int petGender,
                                                     long breedId, long raceId) {
        // Declares no throws clause, like getStarPetBean. Every filter field (cityId, gender,
        // petGender, breedId and raceId) is always sent, so the caller must express "no filter"
        // through the value itself. pageNumber goes out under the key pageNum.
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize",pageSize);
            params.put("pageNum",pageNumber);
            // Here the parameters come in the order lat then lng, the reverse of
            // getRecommendPetList. Callers must follow each signature separately.
            params.put("lat",lat);
            params.put("lng",lng);
            params.put("cityId",cityId);
            params.put("petGender",petGender);
            params.put("gender",gender);
            params.put("breedId",breedId);
            params.put("raceId",raceId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getRecommendUserList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetRecommendUserBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    //最爱的新人接口
    public GetNewComerPetsBean getNewComerPetsBean(String tag, int pageSize,long time) {
        // Pages by a time cursor like the feed methods, while the neighbouring pet lists page by
        // pageNum. It also declares no throws clause, so failures arrive as unchecked exceptions.
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize",pageSize);
            params.put("time",time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getNewComerPetList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetNewComerPetsBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    //潮宠接口
    public GetFriendsLikePetsBean getFriendsLikePetsBean(String tag, int pageSize,int pageNum) {
        // Pages by page number like getStarPetBean, sending only pageSize and pageNum to
        // getFriendsLikePetList. It declares no throws clause either.
        JSONObject params = new JSONObject();
        try {
            params.put("pageSize",pageSize);
            params.put("pageNum",pageNum);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).getFriendsLikePetList(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
                return GsonUtils.getInstance().parseIfNull(GetFriendsLikePetsBean.class, client.getCommonResp().getResult().toStringUtf8());
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    //忽略晒宠
    public void ignoreShare(String tag , long shareId) throws ClientException {
        // A void call keyed by shareId. Returning normally is the only sign of success, and any
        // non-200 code becomes the filter's exception.
        JSONObject params = new JSONObject();
        try {
            params.put("shareId", shareId);

            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance()
                    .getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReq = FYPB.COMMON_REQ.newBuilder();
            commonReq.setClientInfo(clientInfo);
            commonReq.setParam(ByteString.copyFromUtf8(params.toString()));
            FYPB.FY_CLIENT client = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();

            client = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ,
                    ShareHttpProtocol.class).ignoreShare(tag, client);
            if (client.getCommonResp().getCommonResult().getErrCode() == 200) {
            } else {
                throw HttpExceptionFilter.getInstance().filter(mAccount, client.getCommonResp().getCommonResult());
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                throw (HttpException) e;
            }

            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
