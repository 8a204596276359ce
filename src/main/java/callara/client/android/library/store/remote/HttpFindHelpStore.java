/*
 * Wraps the find-help server calls in blocking methods that take plain Java arguments and return a
 * parsed bean, a boolean or nothing. Each method turns its arguments, if any, into JSON text
 * (org.json in most methods, Gson over a map in publicHelp). It puts that text as UTF-8 bytes into
 * a common request, together with client info built from the account's session key. The request
 * goes through the FindHelpHttpProtocol obtained for BaseApplication.HOST_BIZ. A reply whose error
 * code is not 200 becomes an exception chosen by HttpExceptionFilter; otherwise the result bytes
 * are parsed as JSON into the return type. The only state kept between calls is the account given
 * at construction.
 */
package callara.client.android.library.store.remote;

import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.CategoryInfoBean;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.protocol.FindHelpHttpProtocol;
import callara.client.android.utils.ClientException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Holds nothing but the account. The protocol object and the client info are looked up again from
 * HttpProtocolFactory on every call rather than kept in fields.
 */
public class HttpFindHelpStore {

    /**
     * Each call uses the account twice: its session key goes into the client info sent with the
     * request, and the account itself is handed to HttpExceptionFilter when the server reports an
     * error. It is assigned only in the constructor.
     */
    private Account mAccount;

    /**
     * The account is not checked here. If it is null, the problem appears at call time: reading
     * the session key throws a NullPointerException inside the try block, and the caller receives
     * the default HttpException instead.
     */
    public HttpFindHelpStore(Account account) {
        mAccount = account;
    }

    /**
     * Requests one page of the help list selected by listId. listId is passed to the protocol
     * method as a separate argument, not in the JSON body, while type, num and time go in the
     * body. For type 2, num 20 and time 0 the body holds type 2, pageSize 20 and time 0.
     */
    public GetExpertHelpListBean getAllHelpList(String listId, int type, long time, int num) throws ClientException {
        try{
            // org.json's put can throw the checked JSONException; the catch below turns it into
            // the default HttpException like any other non-HTTP failure.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            // The parameter is called num but is sent under the key pageSize. Neither num nor time
            // is range-checked here, so zero or negative values go out as given.
            jsonObject.put("pageSize", num);
            jsonObject.put("time", time);
            // The session key is read from the account on every call, so whatever key the account
            // holds at that moment is the one sent.
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // The JSON travels as raw UTF-8 bytes in the param field. Nothing in the request
            // message checks the key names, so a misspelled key is sent without complaint.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            // The outer message carries only the common request built just above.
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            // The protocol method returns the reply message directly, so this method blocks the
            // calling thread until that call returns.
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getAllHelpList(listId, fyClient);
            // Success means an error code of exactly 200 in the common result; any other value,
            // including 0, is a failure. The result payload is read only after this check passes.
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                // The filter gets the account and the whole common result and returns the
                // exception to throw. If that exception is an HttpException, it passes through the
                // catch below unchanged; any other type would be replaced by the default.
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            // The result bytes are decoded as UTF-8 and parsed into the bean class. What comes
            // back for an empty or unparsable result is decided by GsonUtils.parseIfNull, and this
            // method returns it as is.
            GetExpertHelpListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            // Checking the type first keeps an HttpException, with its details, from being
            // flattened into the default one.
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            // Any other exception, such as a JSONException or a NullPointerException from a null
            // account, loses its type and message here. Callers only ever see the filter's default
            // exception for these cases.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    /**
     * Builds the same body as getAllHelpList and passes listId beside it, but calls the protocol's
     * getEssenceHelpList. The reply is parsed into the same list bean.
     */
    public GetExpertHelpListBean getEssenceHelpList(String listId, int type, long time, int num) throws ClientException {
            try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", type);
                    jsonObject.put("pageSize", num);
                    jsonObject.put("time", time);
                    FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
                    FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
                    commonReqBuilder.setClientInfo(clientInfo);
                    commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
                    FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
                    FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
                    FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getEssenceHelpList(listId, fyClient);
                    if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                            throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
                    }
                    GetExpertHelpListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class,
                            pClient.getCommonResp().getResult().toStringUtf8());
                    return contentBean;
            }catch(Exception e){
                    if(e instanceof HttpException){
                            throw (HttpException)e;
                    }
                    throw HttpExceptionFilter.getInstance().getDefaultHttpException();
            }
    }
    /**
     * Same body and listId handling as getAllHelpList, sent through the protocol's getNewHelpList
     * and parsed into the same list bean.
     */
    public GetExpertHelpListBean getNewHelpList(String listId, int type, long time, int num) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put("pageSize", num);
            jsonObject.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getNewHelpList(listId, fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            GetExpertHelpListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends only helpId and takes no listId. Unlike the other methods, the reply is parsed by Type
     * instead of by Class.
     */
    public ExpertHelpBean getHelpDetail(long helpId) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("helpId", helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getHelpDetail(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            // Passing a TypeToken's Type makes parseIfNull return an untyped result, which is why
            // the cast is needed. Any exception from the cast would be caught below like every
            // other failure.
            ExpertHelpBean contentBean = (ExpertHelpBean) GsonUtils.getInstance().parseIfNull(new TypeToken<ExpertHelpBean>() {}.getType(),
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Pages the reviews of one help item, using helpId, time and num (sent as pageSize). No listId
     * is passed to the protocol; the helpId in the body is the only selector.
     */
    public GetExpertHelpReviewListBean getReviewList_1_2(long helpId, long time, int num) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("helpId", helpId);
            jsonObject.put("pageSize", num);
            jsonObject.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            // The protocol method takes only the message here, unlike the list calls that also
            // take listId.
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getReviewList_1_2(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            GetExpertHelpReviewListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpReviewListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Takes num before time, the reverse of getReviewList_1_2, but both still go out as pageSize
     * and time. The protocol method called is getHelpReviewReplyList, and the reply is parsed into
     * the Repty list bean.
     */
    public GetExpertHelpReviewReptyListBean getHelpReviewReptyList(long reviewId, int num, long time) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reviewId", reviewId);
            jsonObject.put("pageSize", num);
            jsonObject.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getHelpReviewReplyList(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            GetExpertHelpReviewReptyListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpReviewReptyListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Pages by pageNum and pageSize instead of by time, with listId passed beside the body. With
     * org.json, a null keyword removes the key rather than storing a null, so the body then has no
     * keyword field at all.
     */
    public GetExpertHelpListBean getHelpSearch(String listId, int type, String keyword, int pageNum, int pageSize) throws ClientException {
    	try{
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("type", type);
    		jsonObject.put("keyword", keyword);
    		jsonObject.put("pageSize", pageSize);
    		// pageNum is sent as given; this code does not decide whether counting starts at 0 or
    		// 1.
    		jsonObject.put("pageNum", pageNum);
    		FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
    		FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
    		commonReqBuilder.setClientInfo(clientInfo);
    		commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
    		FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
    		FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
    		FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getHelpSearch(listId, fyClient);
    		if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
    			throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
    		}
    		GetExpertHelpListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class,
    				pClient.getCommonResp().getResult().toStringUtf8());
    		return contentBean;
    	}catch(Exception e){
    		if(e instanceof HttpException){
    			throw (HttpException)e;
    		}
    		throw HttpExceptionFilter.getInstance().getDefaultHttpException();
    	}
    }

    /**
     * Sends only type and keyword, with no paging fields, and passes listId beside the body as the
     * list calls do. A null keyword is left out of the body, as in getHelpSearch.
     */
    public GetExpertHelpSearchSuggestListBean getHelpSearchSuggest(String listId, int type, String keyword) throws ClientException {
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", type);
			jsonObject.put("keyword", keyword);
			FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
			FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
			commonReqBuilder.setClientInfo(clientInfo);
			commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
			FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
			FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
			FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getHelpSearchSuggest(listId, fyClient);
			if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
				throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
			}
			GetExpertHelpSearchSuggestListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpSearchSuggestListBean.class,
					pClient.getCommonResp().getResult().toStringUtf8());
			return contentBean;
		}catch(Exception e){
			if(e instanceof HttpException){
				throw (HttpException)e;
			}
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}


	/**
	 * Returns nothing. The result payload is never read, so returning normally only means the
	 * server answered with error code 200; any other code surfaces as the filter's exception.
	 */
	public void deleteHelp(long helpId) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("helpId", helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).deleteHelp(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                HttpExceptionFilter.getInstance();
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            HttpExceptionFilter.getInstance();
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    
	/**
	 * Same flow as deleteHelp, with reviewId as the only key in the body and deleteHelpReview as
	 * the protocol method.
	 */
	public void deleteHelpReview(long reviewId) throws ClientException {
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("reviewId", reviewId);
			FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
			FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
			commonReqBuilder.setClientInfo(clientInfo);
			commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
			FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
			FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
			FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).deleteHelpReview(fyClient);
			if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
				throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
			}
		}catch(Exception e){
			if(e instanceof HttpException){
				throw (HttpException)e;
			}
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}

	/**
	 * The body holds replyId alone, with no help or review id alongside it. As with the other
	 * deletes, a normal return means error code 200 and nothing else.
	 */
	public void deleteHelpReply(long replyId) throws ClientException {
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("replyId", replyId);
			FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
			FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
			commonReqBuilder.setClientInfo(clientInfo);
			commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
			FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
			FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
			FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).deleteHelpReply(fyClient);
			if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
				throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
			}
		}catch(Exception e){
			if(e instanceof HttpException){
				throw (HttpException)e;
			}
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}

    /**
     * Builds the body with Gson over a HashMap instead of org.json, so the image URL list is
     * written as a JSON array of strings. listId goes beside the body to the protocol's
     * publishHelp, and the reply is parsed into an IdBean.
     */
    public IdBean publicHelp(String listId, int type, String title, String content, List<String> imageUrls, long petId) throws ClientException {
        try{
            // A HashMap keeps no key order, so the fields in the JSON text may come out in a
            // different order from the put calls.
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("type", type);
            paramMap.put("title", title);
            paramMap.put("content", content);
            // When the list is null or empty, no imageUrls key is sent, rather than an empty
            // array. A list of 3 URLs is sent as an array of those 3 strings.
            if(imageUrls != null && !imageUrls.isEmpty()){
                paramMap.put("imageUrls", imageUrls);
            }
            // petId is always put into the map, including 0; it is not checked here.
            paramMap.put("petId", petId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            // Here the param bytes come from GsonUtils serializing the map. How a null title or
            // content appears in the text follows GsonUtils' settings, not org.json's rule.
            commonReqBuilder.setParam(ByteString.copyFromUtf8(GsonUtils.getInstance().parseIfNull(paramMap)));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).publishHelp(listId, fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            IdBean contentBean = GsonUtils.getInstance().parseIfNull(IdBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends helpId and content and parses the reply into a ReviewHelpBean. A null content is
     * dropped from the body by org.json's put rather than sent as null.
     */
    public ReviewHelpBean reviewHelp(long helpId, String content) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("helpId", helpId);
            jsonObject.put("content", content);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).reviewHelp(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            ReviewHelpBean contentBean = GsonUtils.getInstance().parseIfNull(ReviewHelpBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Puts all six values into the body every time, whatever type is. For example, if the caller
     * passes 0 for atUid or replyId, 0 is sent. Only a null content is left out. The reply uses
     * the same ReviewHelpBean as reviewHelp.
     */
    public ReviewHelpBean replyHelp(long helpId, long reviewId, int type, long atUid, long replyId, String content) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("helpId", helpId);
            jsonObject.put("reviewId", reviewId);
            jsonObject.put("type", type);
            jsonObject.put("atUid", atUid);
            jsonObject.put("replyId", replyId);
            jsonObject.put("content", content);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).replyHelp(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            ReviewHelpBean contentBean = GsonUtils.getInstance().parseIfNull(ReviewHelpBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }


    /**
     * Pages experts by pageNum and pageSize with a type filter and no listId, and parses the reply
     * into an ExpertListBean.
     */
    public ExpertListBean getExpertList(int type,int pageNum,int pageSize) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder builder = FYPB.COMMON_REQ.newBuilder();
            builder.setClientInfo(clientInfo);
            builder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = builder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getExpertList(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            ExpertListBean expertListBean = GsonUtils.getInstance().parseIfNull(ExpertListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return expertListBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Looks up one user by uid, the only key in the body, and parses the reply into an ExpertBean.
     */
    public ExpertBean getExpertDetail(long uid) throws ClientException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getExpertDetail(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            ExpertBean contentBean = GsonUtils.getInstance().parseIfNull(ExpertBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        } catch (Exception e) {
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends both reviewId and helpId to the protocol's reviewInfo method and parses the reply into
     * a GetHelpReviewInfoBean.
     */
    public GetHelpReviewInfoBean getHelpReviewInfo(long reviewId, long helpId) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reviewId", reviewId);
            jsonObject.put("helpId", helpId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).reviewInfo(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            GetHelpReviewInfoBean contentBean = GsonUtils.getInstance().parseIfNull(GetHelpReviewInfoBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Takes no arguments but still sends a body. The empty JSONObject serializes to an empty JSON
     * object, so the param field carries those 2 bytes rather than nothing.
     */
    public CategoryListBean getCategoryList() throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getCategoryList(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            CategoryListBean categoryListBean = GsonUtils.getInstance().parseIfNull(CategoryListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return categoryListBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * type is the only key in the body, and the reply is parsed into a CategoryInfoBean.
     */
    public CategoryInfoBean getCategoryInfo(int type) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getCategoryInfo(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            CategoryInfoBean contentBean = GsonUtils.getInstance().parseIfNull(CategoryInfoBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Sends pageSize and time with no type and no listId, and parses the reply into the same list
     * bean that getAllHelpList returns.
     */
    public GetExpertHelpListBean getRecommendList( long time, int pageSize) throws ClientException {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).getRecommendList(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            GetExpertHelpListBean contentBean = GsonUtils.getInstance().parseIfNull(GetExpertHelpListBean.class,
                    pClient.getCommonResp().getResult().toStringUtf8());
            return contentBean;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    /**
     * 标记有用
     * @param reviewId
     * @throws ClientException
     */
    public boolean usefulReview(long reviewId) throws ClientException {
        // Only ever returns true. Every failure path throws, so callers never see false and should
        // handle failures through the exception.
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reviewId", reviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).usefulReview(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            // The reply payload is not parsed; reaching this line means the error code was 200.
            return true;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
    /**
     * 取消标记有用
     * @param reviewId
     * @throws ClientException
     */
    public boolean cancelUsefulReview(long reviewId) throws ClientException {
        // Sends the same single reviewId key as usefulReview; the two requests differ only in the
        // protocol method that carries them. Like usefulReview, it returns true on success and
        // throws on every failure.
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reviewId", reviewId);
            FYPB.CLIENT_INFO clientInfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            FYPB.COMMON_REQ.Builder commonReqBuilder = FYPB.COMMON_REQ.newBuilder();
            commonReqBuilder.setClientInfo(clientInfo);
            commonReqBuilder.setParam(ByteString.copyFromUtf8(jsonObject.toString()));
            FYPB.COMMON_REQ commonReq = commonReqBuilder.build();
            FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.newBuilder().setCommonReq(commonReq).build();
            FYPB.FY_CLIENT pClient = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_BIZ, FindHelpHttpProtocol.class).cancelUsefulReview(fyClient);
            if (pClient.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, pClient.getCommonResp().getCommonResult());
            }
            // As in usefulReview, the payload is ignored, and true only confirms the error code
            // was 200.
            return true;
        }catch(Exception e){
            if(e instanceof HttpException){
                throw (HttpException)e;
            }
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
