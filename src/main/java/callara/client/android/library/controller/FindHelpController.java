/*
 * Serves the help-request feature: listing, searching, viewing, posting, replying to, deleting and
 * rating help posts and reviews, plus expert, category and keyword lookups. Each public method
 * builds a Controller, calls callStart, returns the Controller at once and reports later through
 * callCacheComplete or callCacheFail, callNext, callComplete and callError. Most reads share one
 * shape: a task queued with runToAsyncCommandQueueWithIO may read account.getLocalFindHelpStore(),
 * then hands a second Runnable to runToAsyncThreadWithHttp that calls
 * account.getRemoteFindHelpStore(), replaces null lists with empty ones and writes first pages
 * back to the local store. Writes skip the cache and run a single Runnable on
 * runToAsyncThreadWithHttp. Publishing uploads local image files one at a time and only then sends
 * the post with the collected URLs.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.ExpertHelpPublishCompleteEvent;
import callara.client.android.library.events.ShowNotifycationEvent;
import callara.client.android.library.http.bean.CategoryInfoBean;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * 找帮助模块
 */
public class FindHelpController extends BaseControllers {
    /**
     * Private so the only instance is the one built by SingletonHolder; all per-request state
     * lives in the Controller objects, not in fields of this class.
     */
    private FindHelpController() {
    }

    /**
     * Holder-class idiom: the JVM initializes this nested class, and so creates INSTANCE, only on
     * the first getInstance call, and class initialization runs once even if several threads call
     * getInstance together.
     */
    private static class SingletonHolder {
        public static final FindHelpController INSTANCE = new FindHelpController();
    }

    /**
     * Returns the same instance on every call; no synchronization is needed because the JVM's
     * class-initialization rules guard the creation of INSTANCE.
     */
    public static FindHelpController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Loads one page of the full help list for a given type; time is the paging cursor, and time
     * == 0 marks the first page, the only page that is read from or written to the local cache.
     * The returned Controller may first receive cached data and then the fresh server page.
     */
    public Controller getAllHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, final Listener<GetExpertHelpListBean> listener) {
        // The request arguments are bundled into the Controller together with the listener; the
        // same Controller is passed to every call* method so all callbacks for this request go to
        // one place.
        final Controller controller = new Controller(account, listener, needCache, type, time, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Cache is consulted only for the first page and only when asked: with time 0
                    // and needCache true the local page is offered first; with time 5000 the cache
                    // is skipped entirely and only the network result arrives. A missing cache
                    // entry reports callCacheFail rather than an error, so the network fetch still
                    // runs.
                    if (time == 0 && needCache) {
                        CacheResult<GetExpertHelpListBean> CacheResult = account.getLocalFindHelpStore().getAllHelpList(type, time, pageSize);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    // The network fetch is a separate Runnable with its own try block, so the
                    // outer catch below only sees failures from the cache read or from this
                    // handoff, while server failures are reported by the inner catches.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked just before the server call, so a request cancelled
                                // while the cache step ran or while waiting for the HTTP thread
                                // does no network work and sends no further callbacks.
                                if (!controller.isCancel()) {
                                    GetExpertHelpListBean result = account.getRemoteFindHelpStore().getAllHelpList(controller.getTag(), type, time, pageSize);
                                    if (result != null) {
                                        // Callers receive an empty list instead of null when the
                                        // server omits the list, so they can iterate the page
                                        // without a null check.
                                        if (result.helps == null) {
                                            result.helps = new ArrayList<>();
                                        }
                                        // The listener gets the result and completion before the
                                        // cache write, so a slow or failing local save does not
                                        // delay delivery; a save failure still lands in the catch
                                        // blocks and is reported through callError after
                                        // callComplete.
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Only the first page is cached, matching the read
                                        // condition above; this save happens even when needCache
                                        // was false, so a no-cache refresh still updates what the
                                        // next cached read will show.
                                        if (time == 0) {
                                            account.getLocalFindHelpStore().saveAllHelpList(result, type, time, pageSize);
                                        }
                                    } else {
                                        // A null server result counts as a failure; the
                                        // ClientException is caught just below and passed to
                                        // callError.
                                        throw new ClientException();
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
                    // Any other exception type is wrapped in a new ClientException with a fixed
                    // message, so listeners only ever see ClientException in callError.
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        // The whole task, cache read first, runs via runToAsyncCommandQueueWithIO; the caller's
        // thread only creates the Controller and queues work.
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Same cache-then-network flow as getAllHelpList, but against the essence list in both stores;
     * time 0 is again the only page that is read from and saved to the cache.
     */
    public Controller getEssenceHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, final Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, pageSize, time);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // First page plus needCache is the only combination that reads the local
                    // essence list; later pages go straight to the server.
                    if (time == 0 && needCache) {
                        CacheResult<GetExpertHelpListBean> CacheResult = account.getLocalFindHelpStore().getEssenceHelpList(type, time, pageSize);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cancellation is honoured only at this point; once the remote
                                // call starts, its result is still delivered.
                                if (!controller.isCancel()) {
                                    GetExpertHelpListBean result = account.getRemoteFindHelpStore().getEssenceHelpList(controller.getTag(), type, time, pageSize);
                                    if (result != null) {
                                        // Null helps from the server become an empty list before
                                        // anyone sees the result.
                                        if (result.helps == null) {
                                            result.helps = new ArrayList<>();
                                        }
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Saving is keyed by the same type, time and pageSize
                                        // values used for the cached read above, so both calls
                                        // must keep the same arguments for a saved page to be
                                        // found again.
                                        if (time == 0) {
                                            account.getLocalFindHelpStore().saveEssenceHelpList(result, type, time, pageSize);
                                        }
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Same flow as getAllHelpList for the newest-posts list: optional cached first page, then a
     * server fetch whose first page is written back under the same type, time and pageSize.
     */
    public Controller getNewHelpList(final Account account, final boolean needCache, final int type, final long time, final int pageSize, final Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, type, pageSize, time);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // With needCache false or a non-zero time no cached data is emitted, so the
                    // listener sees only the network callbacks.
                    if (time == 0 && needCache) {
                        CacheResult<GetExpertHelpListBean> CacheResult = account.getLocalFindHelpStore().getNewHelpList(type, time, pageSize);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // The Controller's tag is passed to the remote store along
                                    // with the paging values, as in the other list fetches.
                                    GetExpertHelpListBean result = account.getRemoteFindHelpStore().getNewHelpList(controller.getTag(), type, time, pageSize);
                                    if (result != null) {
                                        if (result.helps == null) {
                                            result.helps = new ArrayList<>();
                                        }
                                        callNext(controller, result);
                                        callComplete(controller);
                                        if (time == 0) {
                                            // Written only for time == 0, the page the cached read
                                            // above can return.
                                            account.getLocalFindHelpStore().saveNewHelpList(result, type, time, pageSize);
                                        }
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Fetches one help post by id; unlike the list methods there is no paging, so the cache is
     * read whenever isNeedCache is set and the fresh result is always saved.
     */
    public Controller getHelpDetail(final Account account, final long helpId, final boolean isNeedCache, final Listener<ExpertHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId, isNeedCache);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // No time condition here: any detail request with isNeedCache true first emits
                    // the cached post, if one exists for this helpId.
                    if (isNeedCache) {
                        CacheResult<ExpertHelpBean> CacheResult = account.getLocalFindHelpStore().getHelpDetail(helpId);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    ExpertHelpBean result = account.getRemoteFindHelpStore().getHelpDetail(helpId);
                                    // A result without a user is treated like a missing result and
                                    // reported through callError, so listeners can rely on
                                    // result.user being non-null.
                                    if (result != null && result.user != null) {
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Saved after callComplete under the same helpId used for
                                        // the cached read.
                                        account.getLocalFindHelpStore().saveHelpDetail(result, helpId);

                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads one page of reviews for a help post; the result carries three lists, and like the
     * other list methods only the first page (time == 0) is read from or saved to the cache.
     */
    public Controller getReviewList_1_2(final Account account, final boolean needCache, final long helpId, final long time, final int pageSize, final Listener<GetExpertHelpReviewListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, helpId, time, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // First page with needCache: the cached review page is offered before the
                    // network one.
                    if (time == 0 && needCache) {
                        CacheResult<GetExpertHelpReviewListBean> CacheResult = account.getLocalFindHelpStore().getReviewList_1_2(helpId, time, pageSize);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetExpertHelpReviewListBean result = account.getRemoteFindHelpStore().getReviewList_1_2(helpId, time, pageSize);
                                    if (result != null) {
                                        // All three review lists are normalized to empty lists, so
                                        // a page that has ordinary reviews but no expert or hot
                                        // reviews still gives non-null lists to the listener.
                                        if (result.reviewList == null) {
                                            result.reviewList = new ArrayList<>();
                                        }
                                        if (result.expertReviews == null) {
                                            result.expertReviews = new ArrayList<>();
                                        }
                                        if (result.hotReviews == null) {
                                            result.hotReviews = new ArrayList<>();
                                        }
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Cached under helpId, time and pageSize, the same key
                                        // used for the read at the top.
                                        if (time == 0) {
                                            account.getLocalFindHelpStore().saveReviewList_1_2(result, helpId, time, pageSize);
                                        }
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads replies to one review, paged by time, with the same first-page caching as the other
     * list methods.
     */
    public Controller getHelpReviewReptyList(final Account account, final boolean needCache, final long reviewId, final long time, final int pageSize, final Listener<GetExpertHelpReviewReptyListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, reviewId, time, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == 0 && needCache) {
                        // The local and remote stores take pageSize before time here, unlike most
                        // other methods in this class; the read, the remote call and the save all
                        // use this order, and they must keep matching for the cached page to be
                        // found.
                        CacheResult<GetExpertHelpReviewReptyListBean> CacheResult = account.getLocalFindHelpStore().getHelpReviewReptyList(reviewId, pageSize, time);
                        if (CacheResult != null && CacheResult.result != null) {
                            callCacheComplete(controller, CacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetExpertHelpReviewReptyListBean result = account.getRemoteFindHelpStore().getHelpReviewReptyList(reviewId, pageSize, time);
                                    if (result != null) {
                                        // A null replyList becomes empty before delivery.
                                        if (result.replyList == null) {
                                            result.replyList = new ArrayList<>();
                                        }
                                        callNext(controller, result);
                                        callComplete(controller);
                                        if (time == 0) {
                                            // Only the first page of replies is written back,
                                            // under reviewId, pageSize and time.
                                            account.getLocalFindHelpStore().saveHelpReviewReptyList(result, reviewId, pageSize, time);
                                        }
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Searches help posts by keyword with page-number paging; there is no cache step, so the
     * single Runnable goes straight to the HTTP thread.
     */
    public Controller getHelpSearch(final Account account, final int type, final String keyword, final int pageNum, final int pageSize, final Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, type, keyword, pageNum, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    GetExpertHelpListBean result = account.getRemoteFindHelpStore().getHelpSearch(controller.getTag(), type, keyword, pageNum, pageSize);
                    if (result != null) {
                        // Empty results arrive as an empty helps list rather than null.
                        if (result.helps == null) {
                            result.helps = new ArrayList<>();
                        }
                        // pageNum and pageSize are passed to callNext as extra arguments after the
                        // result, so the listener can tell which page a result belongs to without
                        // keeping its own record.
                        callNext(controller, result, pageNum, pageSize);
                        callComplete(controller);
                    } else {
                        throw new ClientException();
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        // No IO queue step here, since nothing is read from or written to the local store.
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Fetches search suggestions for a partial keyword; network only, no cache, with a null
     * suggests list replaced by an empty one.
     */
    public Controller getHelpSearchSuggest(final Account account, final int type, final String keyword, final Listener<GetExpertHelpSearchSuggestListBean> listener) {
        final Controller controller = new Controller(account, listener, type, keyword);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The Controller tag goes to the remote store together with type and keyword.
                    GetExpertHelpSearchSuggestListBean result = account.getRemoteFindHelpStore().getHelpSearchSuggest(controller.getTag(), type, keyword);
                    if (result != null) {
                        if (result.suggests == null) {
                            result.suggests = new ArrayList<>();
                        }
                        callNext(controller, result);
                        callComplete(controller);
                    } else {
                        throw new ClientException();
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Deletes a help post on the server and reports true on success; there is no local store call
     * in this method.
     */
    public Controller deleteHelp(final Account account, final long helpId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, helpId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The DeleteExpertHelpEvent is posted on the common event bus before the
                    // server call, so subscribers are notified even when deleteHelp then throws
                    // and the listener receives callError instead of true.
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteExpertHelpEvent(helpId));
                    account.getRemoteFindHelpStore().deleteHelp(helpId);

                    // The value sent to callNext is always true; a failed delete is signalled only
                    // through the exception path.
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Deletes one review on the server, reports true, then records a statistics event.
     */
    public Controller deleteHelpReview(final Account account, final long reviewId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteFindHelpStore().deleteHelpReview(reviewId);
                    callNext(controller, true);
                    callComplete(controller);
                    // Runs after callComplete inside the same try, so it only happens when the
                    // delete succeeded.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12211));
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Deletes one reply on the server; it reports true and records the same statistics event code
     * as deleteHelpReview.
     */
    public Controller deleteHelpReply(final Account account, final long replyId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, replyId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    account.getRemoteFindHelpStore().deleteHelpReply(replyId);
                    callNext(controller, true);
                    callComplete(controller);
                    // Only reached after a successful delete; the code passed here matches the one
                    // in deleteHelpReview.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12211));
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Uploads images one after another by recursion: each call handles the head of imageUris,
     * removes it, and calls itself for the rest until the list is empty, then runs
     * completeRunnable once. It consumes the caller's list and appends each uploaded URL to
     * imageUrls in the order the files appear.
     */
    private void uploadHelpImages(final Account account, final LinkedList<Uri> imageUris, final List<String> imageUrls, final Runnable completeRunnable, final Runnable errorRunnable) {
        // A null or empty list goes straight to completeRunnable, so posts without images take the
        // same completion path as those with images.
        if (imageUris != null && !imageUris.isEmpty()) {
            Uri uri = imageUris.getFirst();
            // Only file-scheme URIs are uploaded, using their local path; null entries and any
            // other scheme are dropped without adding a URL. Example: [file a, content b, file c]
            // uploads a, skips b, uploads c, and imageUrls ends with two URLs.
            if (uri != null && "file".equals(uri.getScheme())) {
                // The next upload starts only from this listener's onNext, so uploads never
                // overlap; the first upload is started from whatever thread called publicHelp.
                UploadController.getInstance().uploadFile(account, 1, uri.getPath(), new Listener<String>() {
                    @Override
                    public void onNext(Controller controller, String s, Object... results) {
                        // The head is removed only after its upload succeeds, so on failure the
                        // failed URI and all later ones are still in imageUris.
                        imageUris.removeFirst();
                        imageUrls.add(s);
                        if (!imageUris.isEmpty()) {
                            // Recursion depth grows with the number of images, but each level
                            // returns as soon as it starts the next upload or skips an entry.
                            uploadHelpImages(account, imageUris, imageUrls, completeRunnable, errorRunnable);
                        } else {
                            completeRunnable.run();
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        // On the first failed upload the chain stops: errorRunnable runs,
                        // completeRunnable never does, and remaining URIs are not attempted.
                        errorRunnable.run();
                    }
                });
            } else {
                // Non-file or null entries are removed and the chain continues synchronously on
                // the current thread, without waiting for any callback.
                imageUris.removeFirst();
                if (!imageUris.isEmpty()) {
                    uploadHelpImages(account, imageUris, imageUrls, completeRunnable, errorRunnable);
                } else {
                    completeRunnable.run();
                }
            }
        } else {
            // Empty input: completion is signalled at once with imageUrls left unchanged.
            completeRunnable.run();
        }
    }

    /**
     * Posts a new help request: first uploads local image files through uploadHelpImages, then
     * sends the post with the resulting URLs. On success it builds a local ExpertHelpBean from the
     * inputs and the returned id, posts it as ExpertHelpPublishCompleteEvent, and only then
     * reports the IdBean to the listener. imageUris is consumed by the upload step.
     */
    public Controller publicHelp(final Account account, final int type, final String title, final String content, final LinkedList<Uri> imageUris, final long petId, final Listener<IdBean> listener) {
        final Controller publicHelpcontroller = new Controller(account, listener, type, title, content, imageUris, petId);
        callStart(publicHelpcontroller);

        // Shared between the upload callbacks, which append to it, and the HTTP task, which reads
        // it; the HTTP task is only started from completeRunnable, after every upload has
        // finished.
        final List<String> imageUrls = new ArrayList<String>();
        // Runs once all uploads are done; it does no network work itself but queues the publish
        // call on runToAsyncThreadWithHttp, since it may be called from an upload callback or
        // directly on the caller's thread.
        Runnable completeRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable httpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // imageUrls holds only the successfully uploaded file URLs; skipped
                            // non-file URIs contribute nothing.
                            IdBean result = account.getRemoteFindHelpStore().publicHelp(publicHelpcontroller.getTag(), type, title, content, imageUrls, petId);
                            if (result != null) {
                                // The bean is assembled on the device from the request values and
                                // the server id, not fetched back, so fields the server might fill
                                // in differently are approximated here.
                                ExpertHelpBean bean = new ExpertHelpBean();
                                bean.id = result.id;
                                bean.title = title;
                                bean.content = content;
                                // user.pets must not be null here; the loop below would throw and
                                // the generic catch would report a publish failure through
                                // callError.
                                UserBean user = account.makeUserBean();
                                PetBean pet = null;
                                // Looks for the pet chosen for this post among the user's pets by
                                // id; if petId matches none, the user bean keeps its full pet
                                // list.
                                for (PetBean petBean : user.pets) {
                                    if (petBean.id == petId) {
                                        pet = petBean;
                                        break;
                                    }
                                }
                                // With a match, the user's pets are replaced by a one-element list
                                // holding only that pet, so the event's bean shows just the pet
                                // the post is about.
                                if (pet != null) {
                                    List<PetBean> pets = new ArrayList<PetBean>();
                                    pets.add(pet);
                                    user.pets = pets;
                                }
                                bean.user = user;
                                bean.type = type;
                                // Both timestamps come from the device clock at the moment of
                                // success, not from the server.
                                bean.createTime = System.currentTimeMillis();
                                bean.newReplyTime = System.currentTimeMillis();
                                bean.isNew = 1;
                                // hasImage is 2 when no image URL was collected and 1 otherwise; a
                                // post whose only images were non-file URIs therefore gets 2.
                                if (imageUrls.isEmpty()) {
                                    bean.hasImage = 2;
                                } else {
                                    bean.hasImage = 1;
                                    // A fresh ArrayList copy, so the bean's list is independent of
                                    // the shared imageUrls list.
                                    bean.imageUrls = new ArrayList<>(imageUrls);
                                }
                                // Posted before callNext, so event subscribers see the new post
                                // before the publishing listener gets its IdBean.
                                EventBusUtil.getInstance().getCommonEventBus().post(new ExpertHelpPublishCompleteEvent(bean));
                                callNext(publicHelpcontroller, result);
                                callComplete(publicHelpcontroller);
                            } else {
                                throw new ClientException();
                            }
                        } catch (ClientException e) {
                            callError(publicHelpcontroller, e);
                        } catch (Exception e) {
                            callError(publicHelpcontroller, new ClientException("发布求助失败"));
                        }
                    }
                };
                // The publish request runs on the HTTP thread whatever thread the last upload
                // callback used.
                runToAsyncThreadWithHttp(httpRunnable);
            }
        };
        // Reports image-upload failure to the same Controller; no publish request is sent in that
        // case.
        Runnable errorRunnable = new Runnable() {
            @Override
            public void run() {
                callError(publicHelpcontroller, new ClientException("图片上传失败"));
            }
        };
        // Starts the chain; callStart has already been sent, and the Controller is returned while
        // uploads may still be running.
        uploadHelpImages(account, imageUris, imageUrls, completeRunnable, errorRunnable);
        return publicHelpcontroller;
    }

    /**
     * Posts a review on a help post; a non-null result counts as success and triggers a task-count
     * increment and an in-app notification before the listener is told.
     */
    public Controller reviewHelp(final Account account, final long helpId, final String content, final Listener<ReviewHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId, content);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    ReviewHelpBean result = account.getRemoteFindHelpStore().reviewHelp(helpId, content);
                    if (result != null) {
                        // The local shop store's task counter is bumped with the same argument in
                        // reviewHelp and replyHelp, so both count toward the same task.
                        account.getLocalShopStore().incremenTaskFinishCount(8);
                        // Posted on the common event bus for subscribers to show; the same text
                        // fills all three constructor arguments.
                        EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("回帖成功", "回帖成功", "回帖成功"));
                        callNext(controller, result);
                        callComplete(controller);
                    } else {
                        throw new ClientException();
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("评论失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Replies within a help post's review thread; replyId and atUid go to the server with the
     * content, and on success it follows the same counter, notification and callback order as
     * reviewHelp.
     */
    public Controller replyHelp(final Account account, final long helpId, final long reviewId, final int type, final long atUid, final long replyId, final String content, final Listener<ReviewHelpBean> listener) {
        final Controller controller = new Controller(account, listener, helpId, reviewId, type, atUid, content);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result is reported as an error, as in reviewHelp, so the counter and
                    // notification only follow a real reply.
                    ReviewHelpBean result = account.getRemoteFindHelpStore().replyHelp(helpId, reviewId, type, atUid, replyId, content);
                    if (result != null) {
                        account.getLocalShopStore().incremenTaskFinishCount(8);
                        EventBusUtil.getInstance().getCommonEventBus().post(new ShowNotifycationEvent("回帖成功", "回帖成功", "回帖成功"));
                        callNext(controller, result);
                        callComplete(controller);
                    } else {
                        throw new ClientException();
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("回复失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Loads a page of experts for a type with page-number paging; only page 0 is cached, and the
     * cache key is type alone, so page 0 with any pageSize reads and overwrites the same entry.
     */
    public Controller getExpertList(final Account account, final int type, final int pageNum, final int pageSize, final boolean needCache, final Listener<ExpertListBean> listener) {
        final Controller controller = new Controller(account, listener, type, pageNum, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Here the first page is pageNum 0 rather than time 0; later pages never touch
                    // the local store.
                    if (needCache && pageNum == 0) {
                        CacheResult<ExpertListBean> cacheResult = account.getLocalFindHelpStore().getExpertList(type);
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
                                    ExpertListBean result = account.getRemoteFindHelpStore().getExpertList(type, pageNum, pageSize);
                                    if (result != null) {
                                        // A null expertList becomes an empty list before delivery.
                                        if (result.expertList == null) {
                                            result.expertList = new ArrayList<ExpertBean>();
                                        }
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Saved even when needCache was false, so a forced refresh
                                        // of page 0 updates the cache.
                                        if (pageNum == 0) {
                                            account.getLocalFindHelpStore().saveExpertList(result, type);
                                        }
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads one expert's details by uid; there is no needCache flag, so the cached copy, if any,
     * is always offered before the network result.
     */
    public Controller getExpertDetail(final Account account, final long uid, final Listener<ExpertBean> listener) {
        final Controller controller = new Controller(account, listener, uid);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Always read: callers get either callCacheComplete or callCacheFail before
                    // the network callbacks.
                    CacheResult<ExpertBean> cacheResult = account.getLocalFindHelpStore().getExpertDetail(uid);
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    ExpertBean result = account.getRemoteFindHelpStore().getExpertDetail(uid);
                                    if (result != null) {
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Saved after callComplete under the same uid used for the
                                        // read.
                                        account.getLocalFindHelpStore().saveExpertDetail(result, uid);
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads one review together with help context, keyed by both reviewId and helpId; like
     * getExpertDetail it always reads the cache first and always saves the fresh result.
     */
    public Controller getHelpReviewInfo(final Account account, final long reviewId, final long helpId, final Listener<GetHelpReviewInfoBean> listener) {
        final Controller controller = new Controller(account, listener, reviewId, helpId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Both ids form the cache key; the save below uses the same pair, so they must
                    // stay in the same order.
                    CacheResult<GetHelpReviewInfoBean> cacheResult = account.getLocalFindHelpStore().getHelpReviewInfo(reviewId, helpId);
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    GetHelpReviewInfoBean result = account.getRemoteFindHelpStore().getHelpReviewInfo(reviewId, helpId);
                                    if (result != null) {
                                        callNext(controller, result);
                                        callComplete(controller);
                                        account.getLocalFindHelpStore().saveHelpReviewInfo(result, reviewId, helpId);
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Queues a local write of the keyword bean and returns immediately; there is no Controller or
     * listener, so the caller is not told when the write finishes or fails.
     */
    public void saveExpertHelpKeywords(final Account account, final ExpertHelpKeywordsBean mExpertHelpKeywordsBean) {
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                account.getLocalFindHelpStore().saveExpertHelpKeywords(mExpertHelpKeywordsBean);
            }
        });
    }

    /**
     * Reads the stored keyword bean from the local store only; there is no network step, so a
     * listener gets callCacheComplete or callCacheFail (or callError on an exception) and never
     * callNext or callComplete.
     */
    public Controller getExpertHelpKeywords(final Account account, final Listener<ExpertHelpKeywordsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The bean saved by saveExpertHelpKeywords is what this read can return.
                    CacheResult<ExpertHelpKeywordsBean> cacheResult = account.getLocalFindHelpStore().getExpertHelpKeywords();
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads the category list: an optional cached copy when needCache is set, then the server
     * list, which is always written back to the local store.
     */
    public Controller getCategoryList(final Account account, final boolean needCache, final Listener<CategoryListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache) {
                        CacheResult<CategoryListBean> cacheResult = account.getLocalFindHelpStore().getCategoryList();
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
                                    CategoryListBean result = account.getRemoteFindHelpStore().getCategoryList();
                                    if (result != null) {
                                        callNext(controller, result);
                                        callComplete(controller);
                                        // Overwrites the cached list on every successful fetch,
                                        // whatever needCache was.
                                        account.getLocalFindHelpStore().saveCategoryList(result);
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads one category's info by type; the cache is always read first, then the server result is
     * delivered and saved under the same type.
     */
    public Controller getCategoryInfo(final Account account, final int type, final Listener<CategoryInfoBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<CategoryInfoBean> cacheResult = account.getLocalFindHelpStore().getCategoryInfo(type);
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // A null result goes to the inner ClientException catch and
                                    // then to callError.
                                    CategoryInfoBean result = account.getRemoteFindHelpStore().getCategoryInfo(type);
                                    if (result != null) {
                                        callNext(controller, result);
                                        callComplete(controller);
                                        account.getLocalFindHelpStore().saveCategoryInfo(result, type);
                                    } else {
                                        throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Loads a page of recommended help posts, paged by time; the cached copy is a single entry
     * with no key, so only the first page (time 0) reads or writes it.
     */
    public Controller getRecommendList(final Account account, final long time, final int pageSize, final boolean needCache, final Listener<GetExpertHelpListBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the cache needs both the first page and needCache; a first-page
                    // fetch with needCache false still saves its result below.
                    if (time == 0 && needCache) {
                        CacheResult<GetExpertHelpListBean> cacheResult = account.getLocalFindHelpStore().getRecommendList();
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
                                // Unlike the other cached lists, this remote fetch does not check
                                // controller.isCancel() first.
                                GetExpertHelpListBean result = account.getRemoteFindHelpStore().getRecommendList(time, pageSize);
                                if (result != null) {
                                    if (result.helps == null) {
                                        result.helps = new ArrayList<ExpertHelpBean>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Only the first page replaces the single cached recommend
                                    // list.
                                    if (time == 0) {
                                        account.getLocalFindHelpStore().saveRecommendList(result);
                                    }
                                } else {
                                    throw new ClientException();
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
        };
        runToAsyncCommandQueueWithIO(task);
        return controller;
    }

    /**
     * Marks a review as useful on the server and forwards the store's boolean to the listener as
     * is; a false value still goes through callNext and callComplete, and only an exception leads
     * to callError.
     */
    public Controller usefulReview(final Account account, final long reviewId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // A primitive boolean, so there is no null-result check here as in the
                    // bean-returning methods.
                    boolean result = account.getRemoteFindHelpStore().usefulReview(reviewId);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }

    /**
     * Withdraws a useful mark on a review; same flow as usefulReview, with the store's boolean
     * forwarded as the result.
     */
    public Controller cancelUsefulReview(final Account account, final long reviewId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures reach the listener only as ClientException through callError; any
                    // other exception is wrapped with a fixed message.
                    boolean result = account.getRemoteFindHelpStore().cancelUsefulReview(reviewId);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        };
        runToAsyncThreadWithHttp(task);
        return controller;
    }
}
