/*
 * Client-side wrappers for news and review calls against HOST_NEWS through NewsHttpProtocol. Every
 * method builds the same envelope: the request arguments go into a JSONObject, which is serialized
 * to UTF-8 bytes as the COMMON_REQ param next to a CLIENT_INFO built from the account's session
 * key, and the whole is wrapped in FY_CLIENT. The matching protocol method receives the caller's
 * tag plus that request and returns another FY_CLIENT, whose common result code must be 200. The
 * result bytes are then decoded as UTF-8 JSON and mapped to a bean by GsonUtils. Exceptions of any
 * kind leave each method as an HttpException.
 */
package callara.client.android.library.store.remote;

import com.google.protobuf.ByteString;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsVideoInfoBean;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.CountBean;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.library.http.gpb.FYPB.COMMON_REQ;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.protocol.NewsHttpProtocol;
import callara.client.android.utils.ClientException;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class HttpNewsStore {
    /**
     * This is the only state the store holds. Its session key is read on every request, and the
     * same account is passed to the error filter when a call returns a non-200 code.
     */
    private Account mAccount;

    /**
     * The reference is kept as given without checks. A null account fails only at the first
     * request, where the resulting NullPointerException is replaced by the default HttpException.
     */
    public HttpNewsStore(Account account) {
        mAccount = account;
    }

    /**
     * Fetches one page of reviews for a news item, paged by a time value rather than a page
     * number. For example, newsId 42, time 0 and pageSize 20 send an object with exactly those
     * three keys; later pages differ only in the time passed in.
     */
    public NewsReviewListBean getNewestReviewList(String tag, long newsId, long
            time, int pageSize) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            jsonParam.put("pageSize", pageSize);
            jsonParam.put("time", time);

            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            // The tag travels as a separate argument to the protocol call and is never part of the
            // JSON param.
            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewestReviewList(tag, req);
            // The filter converts a non-200 code into the exception thrown here. The catch below
            // then sees it as an HttpException and rethrows it unchanged.
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            // The result bytes are read as UTF-8 JSON and mapped onto the bean. How an empty or
            // missing result is handled is decided by parseIfNull, and its outcome is returned as
            // is.
            NewsReviewListBean result = GsonUtils.getInstance().parseIfNull
                    (NewsReviewListBean.class, resp
                            .getCommonResp().getResult().toStringUtf8());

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
     * Uses the same request shape as getNewestReviewList but pages by pageNum, with time always
     * sent as 0. For pageNum 2 and pageSize 20, the param holds newsId, pageNum 2, pageSize 20 and
     * time 0.
     */
    public NewsReviewListBean getHotReviewList(String tag, long newsId, int pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            jsonParam.put("pageNum", pageNum);
            jsonParam.put("pageSize", pageSize);
            jsonParam.put("time", 0);

            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getHotReviewList(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsReviewListBean result = GsonUtils.getInstance().parseIfNull
                    (NewsReviewListBean.class, resp
                            .getCommonResp().getResult().toStringUtf8());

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
     * Sends the news id, the id of the review being answered, a type, an at-user id and the text,
     * then parses the response result as ReviewNewsBean. None of the values are checked on the
     * client before sending.
     */
    public ReviewNewsBean reviewNews(String tag, long newsId, long
            toReviewId, int type, long atUid, String content) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            jsonParam.put("toReviewId", toReviewId);
            jsonParam.put("type", type);
            jsonParam.put("atUid", atUid);
            // With org.json, putting a null value removes the key. A null content is therefore
            // absent from the param rather than sent as null.
            jsonParam.put("content", content);

            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).reviewNews(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            ReviewNewsBean result = GsonUtils.getInstance().parseIfNull
                    (ReviewNewsBean.class, resp
                            .getCommonResp().getResult().toStringUtf8());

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
     * Sends only the review id and ignores the response result apart from its code.
     */
    public boolean likeReview(String tag, long reviewId) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("reviewId", reviewId);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).likeReview(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            // The method returns true whenever it returns at all. Every failure, including a
            // non-200 code, is reported by throwing, so callers never receive false.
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
     * Works like likeReview but against the unlike endpoint, with the same single reviewId param
     * and the same return-true-or-throw outcome.
     */
    public boolean unlikeReview(String tag, long reviewId) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("reviewId", reviewId);

            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();
            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).unlikeReview(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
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
     * Fetches the category list; this is the only method here that sends no request arguments.
     */
    public NewsCatesListBean getNewsCates(String tag) throws ClientException {
        try {
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            // No param is set, so COMMON_REQ carries only the client info and no JSON bytes.
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewsCates(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsCatesListBean result = GsonUtils.getInstance().parseIfNull(NewsCatesListBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Fetches news for one category, paged by time and pageSize like getNewestReviewList. For
     * example, categoryId 3, time 0 and pageSize 10 send exactly those three keys.
     */
    public NewsCateNewsBean getNewsCateNews(String tag, int categoryId, long time, int pageSize) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("categoryId", categoryId);
            jsonParam.put("time", time);
            jsonParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewsCateNews(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsCateNewsBean result = GsonUtils.getInstance().parseIfNull(NewsCateNewsBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Sends newsId and type and maps the result to NewsDetailInfoBean. The type value is passed
     * through without any range check.
     */
    public NewsDetailInfoBean getNewsImageTextInfo(String tag, long newsId, int type) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            jsonParam.put("type", type);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewsImageTextInfo(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsDetailInfoBean result = GsonUtils.getInstance().parseIfNull(NewsDetailInfoBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Sends only the news id to the newsVideoPlay endpoint and returns the response result parsed
     * as CountBean.
     */
    public CountBean newsVideoPlay(String tag, long newsId) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).newsVideoPlay(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            CountBean result = GsonUtils.getInstance().parseIfNull(CountBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Sends only the news id and maps the result to NewsVideoInfoBean. The envelope and error
     * handling are the same as in the other single-id calls.
     */
    public NewsVideoInfoBean getNewsVideoInfo(String tag, long newsId) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewsVideoInfo(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsVideoInfoBean result = GsonUtils.getInstance().parseIfNull(NewsVideoInfoBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Sends only the news id and maps the result to NewsInfoBean, a different bean from the
     * image-text and video variants.
     */
    public NewsInfoBean getNewsPicsInfo(String tag, long newsId) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getNewsPicsInfo(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsInfoBean result = GsonUtils.getInstance().parseIfNull(NewsInfoBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Calls the protocol method getSearchNews and sends the Java parameter keyWord under the
     * lower-case key keyword. Here pageNum is a long, unlike the int page numbers elsewhere. The
     * results share NewsCateNewsBean with the category and recommendation lists.
     */
    public NewsCateNewsBean getSearchNewsList(String tag, String keyWord, long pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            // A null keyword drops this key from the param, by the same org.json rule as content
            // in reviewNews.
            jsonParam.put("keyword", keyWord);
            jsonParam.put("pageNum", pageNum);
            jsonParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getSearchNews(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsCateNewsBean result = GsonUtils.getInstance().parseIfNull(NewsCateNewsBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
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
     * Pages items tied to one news id by pageNum and pageSize, for example newsId 42, pageNum 1
     * and pageSize 5. The result is parsed into the same NewsCateNewsBean used by the category and
     * search lists.
     */
    public NewsCateNewsBean getRecommendNews(String tag, long newsId, int pageNum, int pageSize) throws ClientException {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("newsId", newsId);
            jsonParam.put("pageNum", pageNum);
            jsonParam.put("pageSize", pageSize);
            FYPB.CLIENT_INFO cinfo = HttpProtocolFactory.getInstance().getClientInfo(mAccount.getSessionKey());
            COMMON_REQ.Builder common = COMMON_REQ.newBuilder();
            common.setClientInfo(cinfo);
            common.setParam(ByteString.copyFromUtf8(jsonParam.toString()));
            FY_CLIENT req = FY_CLIENT.newBuilder().setCommonReq(common).build();

            FY_CLIENT resp = HttpProtocolFactory.getInstance().getProtocol(BaseApplication.HOST_NEWS, NewsHttpProtocol.class).getRecommendNews(tag, req);
            if (resp.getCommonResp().getCommonResult().getErrCode() != 200) {
                throw HttpExceptionFilter.getInstance().filter(mAccount, resp.getCommonResp().getCommonResult());
            }
            NewsCateNewsBean result = GsonUtils.getInstance().parseIfNull(NewsCateNewsBean.class,
                    resp.getCommonResp().getResult().toStringUtf8());
            // The parsed bean is returned as is, so callers get whatever parseIfNull produced for
            // this result.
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
