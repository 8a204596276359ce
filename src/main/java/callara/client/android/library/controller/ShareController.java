/*
 * Serves the share features of the app, such as publishing, feeds, share detail, reviews, likes,
 * deletion, rankings and recommendations, through one shared instance. Each public method creates
 * a Controller, reports its start with callStart and returns it at once, while the work continues
 * on background queues. Most list reads follow one order: on an IO command queue they first hand a
 * cached first page to callCacheComplete, or report callCacheFail. Then, on an HTTP thread, they
 * fetch from the account's remote share store, replace null lists with empty ones, call callNext
 * and then callComplete, and write first pages back to the local share store. Write operations
 * post events on the common event bus so other views can update their copies of a share. Review
 * texts in the curated, attention and party feeds are shortened in place to a display width in
 * which any non-ASCII char counts as two units.
 */
package callara.client.android.library.controller;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.share.ShareDelReviewEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.SharePublishEvent;
import callara.client.android.library.events.share.ShareReviewEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.exception.HttpExceptionFilter;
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
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.socket.bean.ReceiveUnReadPartyMessageRequestBody;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Holds no fields of its own, so each call's state lives in the Controller it returns. The queue
 * helpers and the callStart, callNext, callCacheComplete, callCacheFail, callComplete and
 * callError delivery methods are inherited from BaseControllers.
 */
public class ShareController extends BaseControllers {

    /**
     * Initialization-on-demand holder: the JVM runs this class's static initializer only on first
     * access, which happens in getInstance, so the single instance is built lazily and once.
     */
    private static class SingletonHolder {
        public static final ShareController INSTANCE = new ShareController();
    }

    /**
     * Returns the one shared instance; since the class has no fields, one instance can serve every
     * caller and account.
     */
    public static ShareController getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Publishes a share in up to two uploads and one server call. The file at urlPath is uploaded
     * first with the given type. For a video with a non-empty attachmentPath, the attachment is
     * uploaded next, and the share is then posted with both returned URLs. For an image, the share
     * is posted right after the first upload, without an attachment. Errors from either upload are
     * forwarded to the returned controller's listener.
     */
    public Controller addShare(final Account account, final ClientLocation choiceClientLocation, final long petId, final String urlPath, final String attachmentPath, final String content, final int type, final long partyId, final String partyTitle, final boolean isPet, Listener<AddShareBean> listener) {
        final Controller addShareController = new Controller(account, listener, choiceClientLocation, petId, urlPath, attachmentPath, content, type, partyId, isPet);
        // Start is reported before any upload is scheduled, so the listener sees the start even if
        // the first upload fails at once.
        callStart(addShareController);

        // The upload callbacks receive the upload's own controller, which is ignored here. Every
        // outcome is reported on addShareController, so the caller follows a single request.
        UploadController.getInstance().uploadFile(account, type, urlPath, new Listener<String>() {
            @Override
            public void onNext(Controller controller, final String url, Object... args) {
                // Both conditions are needed for the second upload: a video type with an empty
                // attachment path does not enter this branch.
                if (!TextUtils.isEmpty(attachmentPath) && type == ShareBean.TYPE_VIDEO) {
                    // The attachment upload starts only after the main upload has succeeded, so
                    // its callback has both the main URL and the attachment URL in scope for the
                    // server call.
                    UploadController.getInstance().uploadFile(account, 1, attachmentPath, new Listener<String>() {
                        @Override
                        public void onNext(Controller controller, final String attachment, Object... args) {
                            runToAsyncThreadWithHttp(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A location chosen by the caller wins. Otherwise the last
                                        // location held by ClientLocationStore is used. If that is
                                        // null too, the share is sent with zero coordinates and no
                                        // address text.
                                        ClientLocation nClientLocation = choiceClientLocation;
                                        if (nClientLocation == null) {
                                            nClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                                        }
                                        // Degrees are multiplied by one million and truncated
                                        // toward zero into a long. For example, latitude 31.2304
                                        // becomes 31230400 and 0.0000009 becomes 0. The same
                                        // scaled values go to the server and onto shareInfo.
                                        long lat = nClientLocation == null ? 0 : (long)(nClientLocation.latitude * 1E6);
                                        long lng = nClientLocation == null ? 0 : (long)(nClientLocation.longitude * 1E6);
                                        String addr = nClientLocation == null ? "" : nClientLocation.toString();
                                        // Cancellation is checked only here, before the server
                                        // call. A cancelled controller gets no callback from this
                                        // runnable, and once the call has started its result is
                                        // delivered regardless.
                                        if (!addShareController.isCancel()) {
                                            AddShareBean result = account.getRemoteShareStore().addShare(addShareController.getTag(), petId, url, content, lat, lng, addr, type, attachment, partyId, isPet);
                                            // The task counter is bumped as soon as the server has
                                            // accepted the share, before the local fields are
                                            // filled. An exception while filling them therefore
                                            // still leaves the count increased.
                                            account.getLocalShopStore().incremenTaskFinishCount(6);

                                            // The response's shareInfo is completed from local
                                            // data: the author from the account, the pet by id,
                                            // the submitted content and URLs, the creation time
                                            // from this device's clock, and the scaled
                                            // coordinates. The event and the listener thus get a
                                            // share ready to display. A null shareInfo here throws
                                            // and is reported through the generic catch below.
                                            result.shareInfo.user = account.makeUserBean();
                                            result.shareInfo.pet = account.getPet(petId);
                                            result.shareInfo.type = type;
                                            result.shareInfo.content = content;
                                            result.shareInfo.url = url;
                                            result.shareInfo.attachment = attachment;
                                            result.shareInfo.createTime = System.currentTimeMillis();
                                            result.shareInfo.lat = lat;
                                            result.shareInfo.lng = lng;
                                            // A party link is attached only for positive ids, and
                                            // its title comes from the caller's partyTitle
                                            // argument, not from the server reply.
                                            if (partyId > 0) {
                                                result.shareInfo.activity = new PartyBean();
                                                result.shareInfo.activity.id = partyId;
                                                result.shareInfo.activity.title = partyTitle;
                                            }
                                            // Fresh empty like and review lists mean a new share
                                            // starts with no likes or reviews, and views can
                                            // append to them without null checks.
                                            result.shareInfo.likes = new LinkedList<>();
                                            result.shareInfo.reviews = new LinkedList<>();
                                            // The display address is the province and city joined
                                            // by one space, e.g. province A and city B give "A B".
                                            // If either part is empty, or there is no location at
                                            // all, the account's city name is used instead.
                                            if (nClientLocation != null && !TextUtils.isEmpty(nClientLocation.provinceName) && !TextUtils.isEmpty(nClientLocation.cityName)) {
                                                result.shareInfo.address = nClientLocation.provinceName + " " + nClientLocation.cityName;
                                            } else {
                                                result.shareInfo.address = account.getCityName();
                                            }
                                            // The publish event is posted before callNext, so bus
                                            // subscribers see the new share no later than the
                                            // caller's listener does.
                                            EventBusUtil.getInstance().getCommonEventBus().post(new SharePublishEvent(result.shareInfo));

                                            callNext(addShareController, result);

                                            callComplete(addShareController);
                                        }
                                    } catch (ClientException e) {
                                        // A ClientException from the remote store keeps its own
                                        // code and message. Any other exception, such as a null
                                        // pointer from the response, becomes a new ClientException
                                        // with a fixed publish-failure message.
                                        callError(addShareController, e);
                                    } catch (Exception e) {
                                        callError(addShareController, new ClientException("发布分享失败"));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            callError(addShareController, e);
                        }
                    });
                } else if (type == ShareBean.TYPE_IMAGE) {
                    // Image path: only the one upload is needed, so the share is posted directly
                    // from the upload callback on an HTTP thread.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ClientLocation nClientLocation = choiceClientLocation;
                                if (nClientLocation == null) {
                                    nClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                                }
                                long lat = nClientLocation == null ? 0 : (long)(nClientLocation.latitude * 1E6);
                                long lng = nClientLocation == null ? 0 : (long)(nClientLocation.longitude * 1E6);
                                String addr = nClientLocation == null ? "" : nClientLocation.toString();
                                if (!addShareController.isCancel()) {
                                    // No attachment is sent for images, and unlike the video
                                    // branch the attachment field of shareInfo is not set, so it
                                    // keeps whatever the response held.
                                    AddShareBean result = account.getRemoteShareStore().addShare(addShareController.getTag(), petId, url, content, lat, lng, addr, type, null, partyId, isPet);
                                    account.getLocalShopStore().incremenTaskFinishCount(6);

                                    result.shareInfo.user = account.makeUserBean();
                                    result.shareInfo.pet = account.getPet(petId);
                                    result.shareInfo.type = type;
                                    result.shareInfo.content = content;
                                    result.shareInfo.url = url;
                                    result.shareInfo.createTime = System.currentTimeMillis();
                                    result.shareInfo.lat = lat;
                                    result.shareInfo.lng = lng;
                                    result.shareInfo.likes = new LinkedList<>();
                                    result.shareInfo.reviews = new LinkedList<>();
                                    if (partyId > 0) {
                                        result.shareInfo.activity = new PartyBean();
                                        result.shareInfo.activity.id = partyId;
                                        result.shareInfo.activity.title = partyTitle;
                                    }
                                    if (nClientLocation != null && !TextUtils.isEmpty(nClientLocation.provinceName) && !TextUtils.isEmpty(nClientLocation.cityName)) {
                                        result.shareInfo.address = nClientLocation.provinceName + " " + nClientLocation.cityName;
                                    } else {
                                        result.shareInfo.address = account.getCityName();
                                    }
                                    EventBusUtil.getInstance().getCommonEventBus().post(new SharePublishEvent(result.shareInfo));

                                    callNext(addShareController, result);

                                    callComplete(addShareController);
                                }
                            } catch (ClientException e) {
                                callError(addShareController, e);
                            } catch (Exception e) {
                                callError(addShareController, new ClientException("发布分享失败"));
                            }
                        }
                    });
                }
            }

            // An error from the first upload ends the publish; neither the attachment upload nor
            // the server call happens.
            @Override
            public void onError(Controller controller, ClientException e) {
                callError(addShareController, e);
            }
        });
        // Returned immediately; results arrive later through the listener bound to this
        // controller.
        return addShareController;
    }

    /**
     * Loads a page of the curated share feed. time is the paging cursor, and 0 asks for the first
     * page, which is the only page read from or written to the local cache. With needCache true,
     * the cached first page is delivered before the network reply, so a listener may receive
     * callCacheComplete and later callNext for the same request.
     */
    public Controller getChoiceShares(final Account account, final boolean needCache, final long time, final int pageSize, Listener<ChoiceSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);

        // The cache read runs on the IO command queue, and the network request is scheduled from
        // inside it, so a cached page is always delivered before the network request starts.
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // With needCache false, or for any later page, neither cache callback is sent;
                    // the listener hears only from the network step.
                    if (time == 0 && needCache) {
                        CacheResult<ChoiceSharesBean> cacheResult = account.getLocalShareStore().getChoiceShares(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            // handleReviewData shortens the review texts in place on the cached
                            // object before the listener receives it.
                            callCacheComplete(controller, handleReviewData(cacheResult.result));
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    // Scheduling happens inside the outer try, so an exception from the cache read
                    // jumps past this step. The outer handlers then report it, and no network
                    // request is made.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A request cancelled while it waited on the queue never reaches
                                // the remote store and receives no further callback.
                                if (!controller.isCancel()) {
                                    ChoiceSharesBean result = account.getRemoteShareStore().getChoiceShares(controller.getTag(), time, pageSize);
                                    // A null reply becomes an empty bean, and a null share list
                                    // becomes an empty list, so handleReviewData and the listener
                                    // can iterate without null checks.
                                    if (result == null) {
                                        result = new ChoiceSharesBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<ShareBean>();
                                    } else {

                                        // The authors of the returned shares are written to the
                                        // user tables on the DB queue, each with the relation
                                        // value from getAttention. This runs apart from the
                                        // delivery below and does not delay it.
                                        final List<ShareBean> shareBeans = result.shares;
                                        runToAsyncCommandQueueWithDB(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ShareBean shareBean : shareBeans) {
                                                    // Entries with a null share or a null author are
                                                    // skipped, so one bad entry does not abort the
                                                    // batch.
                                                    if (shareBean != null && shareBean.user != null) {
                                                        account.getLocalUserStore().updateUserToDB(shareBean.user);
                                                        account.getLocalUserStore().updateUserRelationToDB(shareBean.user.uid, shareBean.getAttention());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Review texts are shortened in place before delivery, and the
                                    // same mutated object is what gets saved to the cache next.
                                    callNext(controller, handleReviewData(result));

                                    callComplete(controller);

                                    // Only the first page is cached. It is written after
                                    // callComplete, so the write does not delay the listener, and
                                    // a failing write goes to the catch below after completion has
                                    // been reported.
                                    if (time == 0) {
                                        account.getLocalShareStore().saveChoiceShares(result, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    // A cache-read failure that is not a ClientException is reported as a cache
                    // failure rather than as an error.
                    callCacheFail(controller);
                }
            }
        });
        return controller;
    }

    /**
     * Runs resetReviews on every review of every share, skipping shares whose review list is null,
     * and returns the same instance. The network path guarantees a non-null shares list; a cached
     * bean is used as the local store returned it.
     */
    private ChoiceSharesBean handleReviewData(ChoiceSharesBean choiceSharesBean) {
        for (ShareBean shareBean : choiceSharesBean.shares) {
            if (shareBean.reviews != null) {
                for (ShareReviewBean shareReviewBean : shareBean.reviews) {
                    resetReviews(shareReviewBean);
                }
            }
        }
        return choiceSharesBean;
    }

    /**
     * Rewrites a review's content for the feed preview. Line breaks are removed, and the text is
     * cut so that the name prefix plus the content fit in 140 width units, with an ellipsis
     * appended when anything was cut. Null or empty content is left unchanged. The prefix is only
     * measured here and is never added to the content.
     */
    private void resetReviews(ShareReviewBean shareReviewBean) {
        if (!TextUtils.isEmpty(shareReviewBean.content)) {
            // Newlines are removed before measuring, so content "a\nb" is measured and kept as
            // "ab".
            String value = shareReviewBean.content.replace("\n", "");
            int valueLength = 0;

            int subIndex = 0;
            String temp;

            StringBuilder ssb = new StringBuilder();
            // Reviews of type 2 are prefixed with the atUser name, a fixed marker and the user
            // name; every other type uses the user name only. For type 2 both atUser and user must
            // be non-null objects, for other types only user.
            if (shareReviewBean.type == 2) {
                ssb.append(shareReviewBean.atUser.nickName).append("回复 ")
                        .append(shareReviewBean.user.nickName).append(" : ");
            } else {
                ssb.append(shareReviewBean.user.nickName).append(" : ");
            }
            // the displayed line, name prefix included, is limited to 140 width units
            int maxLength = 140 - caculateStringLength(ssb.toString());
            // Walks the content one char at a time, adding each char's width, and subIndex ends on
            // the last index that still fits. Example: the prefix "Tom : " is 6 units, so
            // maxLength is 134. A 200-char ASCII content reaches 134 units at index 133, breaks at
            // index 134 with 135 units, and is cut to its first 134 chars plus an ellipsis.
            for (int i = 0; i < value.length(); i++) {
                temp = value.substring(i, i + 1);
                valueLength += getCharLength(temp);
                if (valueLength > maxLength) {
                    break;
                }
                subIndex = i;
            }
            // No ellipsis is added when the loop got through to the last char. For example, a
            // 10-char ASCII text under the limit leaves subIndex at 9 and is kept whole.
            shareReviewBean.content = value.substring(0, subIndex + 1) + (subIndex == value.length() - 1 ? "" : "...");
        }
    }

    /**
     * Sums getCharLength over each char. For example, "Tom : " gives 6, and a name of two Chinese
     * characters followed by " : " gives 4 + 3 = 7. resetReviews uses it to measure the name
     * prefix.
     */
    public int caculateStringLength(String value) {
        int valueLength = 0;
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            valueLength += getCharLength(temp);
        }
        return valueLength;
    }

    /**
     * Width of a one-char string: 1 for chars below 0x80 and 2 for any other char; strings of any
     * other length also count as 2. Callers pass substring(i, i + 1), so a character outside the
     * Basic Multilingual Plane arrives as two surrogate chars and counts as 4.
     */
    public int getCharLength(String temp) {
        int valueLength;
        if (temp.length() == 1) {
            char ch = temp.charAt(0);
            if (isASCII(ch)) {
                valueLength = 1;
            } else {
                valueLength = 2;
            }
        } else {
            valueLength = 2;
        }
        return valueLength;
    }

    /**
     * 判断字符是不是ascii编码
     *
     * @param c 字符
     * @return 是返回true 否则false
     */
    public static boolean isASCII(char c) {
        // The mask keeps every bit above the low seven, so the result is true exactly for chars
        // 0x00 through 0x7F. For example, 'A' (0x41) gives true and 'é' (0xE9) gives false.
        return (c & 0xFF80) == 0;
    }


    /**
     * Attention feed, following the same flow as getChoiceShares. Time 0 marks the only page read
     * from and saved to the cache, authors are written to the user tables on the DB queue, and
     * review texts are shortened before both cache and network delivery.
     */
    public Controller getAttentionShares(final Account account, final boolean needCache, final long time, final int pageSize, Listener<AttentionSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<AttentionSharesBean> cacheResult = account.getLocalShareStore().getAttentionShares(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, handleReviewData(cacheResult.result));
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    AttentionSharesBean result = account.getRemoteShareStore().getAttentionShares(controller.getTag(), time, pageSize);
                                    if (result == null) {
                                        result = new AttentionSharesBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<ShareBean>();
                                    } else {

                                        final List<ShareBean> shareBeans = result.shares;
                                        runToAsyncCommandQueueWithDB(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ShareBean shareBean : shareBeans) {
                                                    if (shareBean != null && shareBean.user != null) {
                                                        account.getLocalUserStore().updateUserToDB(shareBean.user);
                                                        account.getLocalUserStore().updateUserRelationToDB(shareBean.user.uid, shareBean.getAttention());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    callNext(controller, handleReviewData(result));

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveAttentionShares(result, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                // This path does not print the stack trace, unlike the curated
                                // feed; the listener receives only the generic ClientException.
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    // A non-ClientException from the cache read becomes a cache failure, and the
                    // network request, scheduled inside the same try, is then not started.
                    callCacheFail(controller);
                }
            }
        });
        return controller;
    }

    /**
     * Overload for the attention bean with the same in-place shortening as the curated-feed
     * version; the network path has already replaced a null shares list before calling it.
     */
    private AttentionSharesBean handleReviewData(AttentionSharesBean choiceSharesBean) {
        for (ShareBean shareBean : choiceSharesBean.shares) {
            if (shareBean.reviews != null) {
                for (ShareReviewBean shareReviewBean : shareBean.reviews) {
                    resetReviews(shareReviewBean);
                }
            }
        }
        return choiceSharesBean;
    }


    /**
     * Newest-shares feed with the same first-page caching as the other feeds, but without review
     * shortening or user-table updates.
     */
    public Controller getNewShares(final Account account, final boolean needCache, final long time, final int pageSize, Listener<GetNewSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetNewSharesBean> cacheResult = account.getLocalShareStore().getNewShares(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetNewSharesBean result = account.getRemoteShareStore().getNewShares(controller.getTag(), time, pageSize);
                                    if (result == null) {
                                        result = new GetNewSharesBean();
                                    }
                                    // The list that is filled with an empty one here is latest,
                                    // not shares as in the other feeds.
                                    if (result.latest == null) {
                                        result.latest = new ArrayList<>();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveNewShares(result, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callCacheFail(controller);
                }
            }
        });
        return controller;
    }


    /**
     * Reads the unread party message count from local system storage only, with no network call. A
     * missing record yields 0, so a successful read always delivers a number before callComplete.
     */
    public Controller getUnReadPartyCount(final Account account, Listener<Long> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // Runs on the plain command queue, not on the IO or HTTP helpers that every other method
        // here uses.
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    ReceiveUnReadPartyMessageRequestBody party = LocalSystemStore.getInstance().getUnReadPartyCountBean(BaseApplication.app);
                    if (party != null) {
                        callNext(controller, party.num);
                    } else {
                        callNext(controller, 0L);
                    }
                    callComplete(controller);
                } catch (Exception e) {
                    // The original exception is dropped and a new ClientException is passed to the
                    // listener instead.
                    callError(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }


    /**
     * Shares attached to one party, with time, pageNum and type passed to the server. The cache is
     * keyed by partyId and type, so each party and type has its own first page. Whether the cache
     * is used depends on time alone, not on pageNum. Reviews are shortened in place, but no user
     * tables are updated.
     */
    public Controller getPartyShares(final Account account, final boolean needCache, final long partyId, final int type, final long time, final long pageNum, final int pageSize, Listener<GetPartyShareListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, partyId, time, pageNum, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetPartyShareListBean> cacheResult = account.getLocalShareStore().getPartyShares(partyId, type, time, pageNum, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, handleReviewData(cacheResult.result));
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetPartyShareListBean result = account.getRemoteShareStore().getPartyShares(controller.getTag(), partyId, type, time, pageNum, pageSize);
                                    if (result == null) {
                                        result = new GetPartyShareListBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<ShareBean>();
                                    }

                                    callNext(controller, handleReviewData(result));

                                    callComplete(controller);

                                    if (time == 0) {
                                        // The save call takes type after pageNum, in a different
                                        // position from the read call above; the values passed
                                        // here match the read.
                                        account.getLocalShareStore().savePartyShares(result, partyId, time, pageNum, type, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    // Here any cache-read failure is reported through callError, not callCacheFail
                    // as in the curated, attention and newest feeds, and the network request is
                    // not started.
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Party-list overload of the in-place review shortening; the network path ensures shares is
     * non-null before it is called.
     */
    private GetPartyShareListBean handleReviewData(GetPartyShareListBean choiceSharesBean) {
        for (ShareBean shareBean : choiceSharesBean.shares) {
            if (shareBean.reviews != null) {
                for (ShareReviewBean shareReviewBean : shareBean.reviews) {
                    resetReviews(shareReviewBean);
                }
            }
        }
        return choiceSharesBean;
    }


    /**
     * Shares posted by user uid. The cache is keyed by uid, only the first page (time 0) is read
     * and saved, and reviews are delivered as received without shortening.
     */
    public Controller getUserShares(final Account account, final boolean needCache, final long uid, final long time, final int pageSize, Listener<GetUserSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetUserSharesBean> cacheResult = account.getLocalShareStore().getUserShares(uid, time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetUserSharesBean result = account.getRemoteShareStore().getUserShares(controller.getTag(), uid, time, pageSize);
                                    if (result == null) {
                                        result = new GetUserSharesBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<>();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveUserShares(result, uid, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Shares of pet petId, with the same first-page caching as getUserShares, keyed by the pet id.
     */
    public Controller getPetShares(final Account account, final boolean needCache, final long petId, final long time, final int pageSize, Listener<GetPetSharesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, petId, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetPetSharesBean> cacheResult = account.getLocalShareStore().getPetShares(petId, time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetPetSharesBean result = account.getRemoteShareStore().getPetShares(controller.getTag(), petId, time, pageSize);
                                    if (result == null) {
                                        result = new GetPetSharesBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<>();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().savePetShares(result, petId, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Loads one share. There is no paging, so the cache is read whenever isNeedCache is true, and
     * every successful network reply overwrites the cached copy for that shareId.
     */
    public Controller getShareDetail(final Account account, final boolean isNeedCache, final long shareId, Listener<ShareBean> listener) {
        final Controller controller = new Controller(account, listener, isNeedCache, shareId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNeedCache) {
                        CacheResult<ShareBean> cacheResult = account.getLocalShareStore().getShareDetail(shareId);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    ShareBean result = account.getRemoteShareStore().getShareDetail(controller.getTag(), shareId);
                                    // A null reply is treated as an error here, not as an empty
                                    // result. The ClientException is caught just below and goes to
                                    // the listener.
                                    if (result == null) {
                                        throw new ClientException();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    account.getLocalShareStore().saveShareDetail(result, shareId);
                                }
                            } catch (ClientException e) {
                                // When the server reports that the share is not found, its cached
                                // copy is cleared so later cached reads no longer show it; any
                                // other error code leaves the cache unchanged.
                                if (e.getCode() == HttpExceptionFilter.NOT_FIND_SHARE) {
                                    account.getLocalShareStore().clearShareDetail(shareId);
                                }
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }


    /**
     * Paged reviews of a share, with page numbers starting at 1. Page 1 is the only one read from
     * or saved to the cache. A null reply raises an error, while a null review list becomes an
     * empty one.
     */
    public Controller getShareReviews(final Account account, final boolean needCache, final long shareId, final int pageNo, final int pageSize, Listener<GetShareReviewsBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, shareId, pageNo, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pageNo == 1 && needCache) {
                        CacheResult<GetShareReviewsBean> cacheResult = account.getLocalShareStore().getShareReviews(shareId, pageNo, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetShareReviewsBean result = account.getRemoteShareStore().getShareReviews(controller.getTag(), shareId, pageNo, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.reviews == null) {
                                        result.reviews = new ArrayList<>();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    // The page check is on pageNo, matching the read condition
                                    // above, so each shareId keeps at most one cached page.
                                    if (pageNo == 1) {
                                        account.getLocalShareStore().saveShareReviews(result, shareId, pageNo, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Users who liked a share, paged by the time cursor, with the first page cached per shareId.
     * As with reviews, a null reply is an error rather than an empty result.
     */
    public Controller getShareLikes(final Account account, final boolean needCache, final long shareId, final long time, final int pageSize, Listener<GetShareLikesBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, shareId, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetShareLikesBean> cacheResult = account.getLocalShareStore().getShareLikes(shareId, time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetShareLikesBean result = account.getRemoteShareStore().getShareLikes(controller.getTag(), shareId, time, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.likes == null) {
                                        result.likes = new ArrayList<>();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveShareLikes(result, shareId, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Likes a share on the server, with no cancel check and no cache. ShareLikeEvent is posted
     * before the server call, so subscribers update their copy even when the request then fails
     * and the listener gets callError.
     */
    public Controller likeShare(final Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareLikeEvent(share));
                    account.getRemoteShareStore().likeShare(controller.getTag(), share.id);
                    // The task counter is bumped only after the server call has returned without
                    // an exception.
                    account.getLocalShopStore().incremenTaskFinishCount(9);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("称赞失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Mirror of likeShare: ShareUnLikeEvent is posted first, then the server is called. There is
     * no task counter update on this path.
     */
    public Controller unlikeShare(final Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareUnLikeEvent(share));
                    account.getRemoteShareStore().unlikeShare(controller.getTag(), share.id);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("取消称赞失败"));
                }
            }
        });
        return controller;
    }


    /**
     * Posts a review and, on success, builds a local ShareReviewBean from the server's id and the
     * call's own arguments, so ShareReviewEvent subscribers can show it without reloading. A null
     * atUser is sent to the server as uid 0 and kept as null on the local bean.
     */
    public Controller reviewShare(final Account account, final ShareBean share, final int type, final UserBean atUser, final String content, Listener<IdBean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    IdBean result = account.getRemoteShareStore().reviewShare(controller.getTag(), share.id, type, atUser == null ? 0L : atUser.uid, content);
                    account.getLocalShopStore().incremenTaskFinishCount(7);
                    callNext(controller, result);

                    callComplete(controller);

                    // The event is built and posted after callComplete, so the listener learns of
                    // the success before bus subscribers do. createTime comes from this device's
                    // clock.
                    ShareReviewBean bean = new ShareReviewBean();
                    bean.id = result.id;
                    bean.type = type;
                    bean.user = account.makeUserBean();
                    bean.atUser = atUser;
                    bean.content = content;
                    bean.createTime = System.currentTimeMillis();
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareReviewEvent(share, bean));
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("回复失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Deletes one review by its id. As with likes, ShareDelReviewEvent is posted before the server
     * call, so subscribers remove the review even if the deletion then fails.
     */
    public Controller deleteShareReview(final Account account, final ShareBean shareBean, final ShareReviewBean review, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, shareBean, review);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareDelReviewEvent(shareBean, review));
                    account.getRemoteShareStore().deleteShareReview(controller.getTag(), review.id);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除回复失败"));
                }
            }
        });
        return controller;
    }


    /**
     * Deletes a share. ShareDeleteEvent is posted before the server call, so bus subscribers drop
     * the share even when callError follows.
     */
    public Controller deleteShare(final Account account, final ShareBean share, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, share);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBusUtil.getInstance().getCommonEventBus().post(new ShareDeleteEvent(share));
                    account.getRemoteShareStore().deleteShare(controller.getTag(), share.id);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除分享失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Daily ranking for the day given by time. The cache is keyed by time alone and is read
     * whenever needCache is true; there is no paging.
     */
    public Controller getDayRankList(final Account account, final boolean needCache, final long time, Listener<DayRankListBean> listener) {
        final Controller controller = new Controller(account, listener, time);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        CacheResult<DayRankListBean> cacheResult = account.getLocalShareStore().getDayRankList(time);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    DayRankListBean result = account.getRemoteShareStore().getDayRankList(controller.getTag(), time);
                                    if (result == null) {
                                        result = new DayRankListBean();
                                    }
                                    if (result.shares == null) {
                                        result.shares = new ArrayList<>();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    // Every successful reply is saved for its time value, whatever
                                    // that value is, since each day has a single page.
                                    account.getLocalShareStore().saveDayRankList(result, time);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Paged history ranking, in which time 0 marks the first page and the only one cached. A null
     * ranks list is replaced by an empty one.
     */
    public Controller getHistoryRankList(final Account account, final long time, final int pageSize, final boolean needCache, Listener<HistoryRankListBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<HistoryRankListBean> cacheResult = account.getLocalShareStore().getHistoryRankList(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    HistoryRankListBean result = account.getRemoteShareStore().getHistoryRankList(controller.getTag(), time, pageSize);
                                    if (result == null) {
                                        result = new HistoryRankListBean();
                                    }
                                    if (result.ranks == null) {
                                        result.ranks = new ArrayList<>();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveHistoryRankList(result, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }


    /**
     * Like records for user uid, paged by time, with the first page cached per uid.
     */
    public Controller getLikeUsers(final Account account, final boolean needCache, final long uid, final long time, final int pageSize, Listener<GetLikeUsersBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, uid, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetLikeUsersBean> cacheResult = account.getLocalShareStore().getLikeUsers(uid, time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetLikeUsersBean result = account.getRemoteShareStore().getLikeUsers(controller.getTag(), uid, time, pageSize);
                                    if (result == null) {
                                        result = new GetLikeUsersBean();
                                    }
                                    if (result.likes == null) {
                                        result.likes = new ArrayList<>();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveLikeUsers(result, uid, time, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Like messages for the current account, with the first page cached. After a successful fetch,
     * the likes are marked as read through MessagingController; a failed fetch leaves them unread.
     */
    public Controller userLikesMessage(final Account account, final boolean needCache, final long time, final int pageSize, Listener<GetLikeUsersBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        CacheResult<GetLikeUsersBean> cacheResult = account.getLocalShareStore().getUserLikesMessage(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetLikeUsersBean result = account.getRemoteShareStore().getUserLikesMessage(controller.getTag(), time, pageSize);
                                    if (result == null) {
                                        result = new GetLikeUsersBean();
                                    }
                                    if (result.likes == null) {
                                        result.likes = new ArrayList<>();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveUserLikesMessage(result, time, pageSize);
                                    }
                                    // Runs after every successful page, not only the first. The
                                    // null listener means its outcome is not reported to this
                                    // request's listener.
                                    MessagingController.getInstance().setReadedLike(account, null);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }


    /**
     * Recommended pets for the given lng and lat. The cache has no key, so a cached list may
     * belong to another location, and every successful reply replaces it. The result's inner lists
     * are not filled in when null.
     */
    public Controller getRecommedPetList(final Account account, final boolean needCache, final long lng, final long lat, Listener<GetRecommendPetList> listener) {
        final Controller controller = new Controller(account, listener, needCache);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        CacheResult<GetRecommendPetList> cacheResult = account.getLocalShareStore().getRecommendPetList();
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetRecommendPetList result = account.getRemoteShareStore().getRecommendPetList(controller.getTag(), lng, lat);
                                    if (result == null) {
                                        result = new GetRecommendPetList();
                                    }

                                    callNext(controller, result);

                                    callComplete(controller);

                                    // Saved after callComplete on every success, not only for a
                                    // first page, since this list has no paging.
                                    account.getLocalShareStore().saveRecommendPetList(result);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    // A cache-read failure is reported as a cache failure, and the network request
                    // scheduled in the same try is not started.
                    callCacheFail(controller);
                }
            }
        });
        return controller;
    }


    /**
     * Star pets by page number, with page 1 cached. The remote store takes pageSize before
     * pageNum, the reverse of the local store's read and save calls.
     */
    public Controller getStarPetsList(final Account account, final boolean needCache, final int pageNum, final int pageSize, Listener<GetStarPetBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        callStart(controller);
        // This try only covers scheduling the outer runnable; exceptions thrown inside its run
        // method, such as from the cache read, are not handled by these catch blocks.
        try {
            runToAsyncCommandQueueWithIO(new Runnable() {
                @Override
                public void run() {
                    if (pageNum == 1 && needCache) {
                        CacheResult<GetStarPetBean> cacheResult = account.getLocalShareStore().getStarPetBean(pageNum, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetStarPetBean result = account.getRemoteShareStore().getStarPetBean(controller.getTag(), pageSize, pageNum);
                                    if (result == null) {
                                        result = new GetStarPetBean();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (pageNum == 1) {
                                        account.getLocalShareStore().saveStarPetBean(pageNum, pageSize, result);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                }
            });
        } catch (ClientException e) {
            callError(controller, e);
        } catch (Exception e) {
            callError(controller, new ClientException("获取数据失败"));
        }
        return controller;
    }

    /**
     * Recommended users filtered by location, city, gender, pet gender, breed and race. There is
     * no cache step: the request goes straight to an HTTP thread, and a null recommends list
     * becomes an empty one.
     */
    public Controller getRecommendUsers(final Account account, final int pageNum, final int pageSize, final long lat, final long lng, final long cityId, final int gender, final int petGender, final long breedId, final long raceId, Listener<GetRecommendUserBean> listener) {
        final Controller controller = new Controller(account, listener, pageNum, pageSize, lat, lng, cityId, gender, petGender, breedId, raceId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        GetRecommendUserBean result = account.getRemoteShareStore().getRecommendUserBean(controller.getTag(), pageNum, pageSize, lat, lng, cityId, gender, petGender, breedId, raceId);
                        if (result == null) {
                            result = new GetRecommendUserBean();
                        }
                        if (result.recommends == null) {
                            result.recommends = new ArrayList<>();
                        }

                        callNext(controller, result);

                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Newcomer pets paged by time, with the first page cached. As in getStarPetsList, the
     * surrounding try only guards scheduling, and the remote call takes pageSize before time.
     */
    public Controller getNewComerPets(final Account account, final long time, final boolean isNeedCache, final int pageSize, Listener<GetNewComerPetsBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);
        try {
            runToAsyncCommandQueueWithIO(new Runnable() {
                @Override
                public void run() {
                    if (time == 0 && isNeedCache) {
                        CacheResult<GetNewComerPetsBean> cacheResult = account.getLocalShareStore().getNewComerPetsBean(time, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetNewComerPetsBean result = account.getRemoteShareStore().getNewComerPetsBean(controller.getTag(), pageSize, time);
                                    if (result == null) {
                                        result = new GetNewComerPetsBean();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (time == 0) {
                                        account.getLocalShareStore().saveNewComerPetsBean(time, pageSize, result);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                }
            });
        } catch (ClientException e) {
            callError(controller, e);
        } catch (Exception e) {
            callError(controller, new ClientException("获取数据失败"));
        }
        return controller;
    }

    /**
     * Pets liked by friends, paged by page number, with page 1 cached. The remote call takes
     * pageSize before pageNum, and the try again covers only scheduling.
     */
    public Controller getFriendsLikePets(final Account account, final boolean isNeedCache, final int pageNum, final int pageSize, Listener<GetFriendsLikePetsBean> listener) {
        final Controller controller = new Controller(account, listener, pageNum, pageSize);
        callStart(controller);
        try {
            runToAsyncCommandQueueWithIO(new Runnable() {
                @Override
                public void run() {
                    if (pageNum == 1 && isNeedCache) {
                        CacheResult<GetFriendsLikePetsBean> cacheResult = account.getLocalShareStore().getFriendsLikePetsBean(pageNum, pageSize);
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetFriendsLikePetsBean result = account.getRemoteShareStore().getFriendsLikePetsBean(controller.getTag(), pageSize, pageNum);
                                    if (result == null) {
                                        result = new GetFriendsLikePetsBean();
                                    }
                                    callNext(controller, result);

                                    callComplete(controller);

                                    if (pageNum == 1) {
                                        account.getLocalShareStore().saveFriendsLikePetsBean(pageNum, pageSize, result);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                }
            });
        } catch (ClientException e) {
            callError(controller, e);
        } catch (Exception e) {
            callError(controller, new ClientException("获取数据失败"));
        }
        return controller;
    }

    /**
     * Asks the server to ignore one share. No event is posted, no cache is touched and there is no
     * cancel check, so lists that show the share are not changed by this method.
     */
    public Controller ignore(final Account account, final long shareId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, shareId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteShareStore().ignoreShare(controller.getTag(), shareId);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("忽略失败"));
                }
            }
        });
        return controller;
    }
}
