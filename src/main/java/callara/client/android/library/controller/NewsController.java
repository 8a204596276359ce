/*
 * Singleton controller that loads news categories, category feeds, article, picture and video
 * details, reviews, recommendations and search results for an Account, and sends reviews, review
 * likes and video plays, and stores read lists and search history. The cached read methods follow
 * one pattern: callStart on a new Controller, read the local news store on the IO command queue
 * and report callCacheComplete or callCacheFail, then move to an HTTP thread, skip the request if
 * the controller was cancelled, and replace null lists with empty ones. Each then calls callNext
 * and callComplete, and only after that writes the fresh result back to the local store. Server
 * failures go to callError, and any exception other than ClientException is wrapped in a
 * ClientException with a generic Chinese "failed to get data" message. Paged lists are cached only
 * for their first page, where time is 0 or pageNum is 1.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsCatesBean;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsVideoInfoBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.NewsLikeChangeEvent;
import callara.client.android.library.http.bean.CountBean;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.library.http.bean.NewsReadListBean;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Holds no per-account state of its own: every method takes the Account whose local and remote
 * news stores it uses, so one shared instance serves all accounts.
 */
public class NewsController extends BaseControllers {

    /**
     * Read-list size at which saveLocaleNewsReadList trims the list. A list of 1000 or more
     * entries is cut to its first 900, so the next trim happens only after 100 more entries are
     * added.
     */
    public static final int NEWS_READ_LIST_MAX_SIZE = 1000;

    /**
     * Returns the one shared controller created by SingletonHolder.
     */
    public static NewsController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that instances come only from SingletonHolder.
     */
    private NewsController() {
    }

    /**
     * Loads the category lists. The cached copy is reported first, then the server copy after
     * handleNewCates has rebuilt its defaultList from the cached selection. Returns the Controller
     * at once, before any of this work runs.
     */
    public Controller getNewsCates(final Account account, Listener<NewsCatesListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read on the IO queue before the HTTP step is scheduled. The inner runnable
                    // captures this value, so the same cached object is later passed to
                    // handleNewCates as the old state.
                    NewsCatesListBean cache = account.getLocalNewsStore().getNewsCates();
                    // A cached category list is handed over first. The server is asked either way,
                    // and handleNewCates merges its list with the cached one.
                    if (cache != null) {
                        callCacheComplete(controller, cache);
                    } else {
                        callCacheFail(controller);
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A controller cancelled while waiting for the HTTP thread makes
                                // no request and gets no further callbacks from this step.
                                if (!controller.isCancel()) {
                                    NewsCatesListBean result = account.getRemoteNewsStore().getNewsCates(controller.getTag());
                                    // A null reply is turned into a ClientException with no
                                    // message, so the listener gets callError rather than a null
                                    // result.
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    // Both lists are filled in before handleNewCates runs, because
                                    // that method iterates result.cateList and result.defaultList
                                    // without null checks.
                                    if (result.defaultList == null) {
                                        result.defaultList = new ArrayList<NewsCatesBean>();
                                    }
                                    if (result.cateList == null) {
                                        result.cateList = new ArrayList<NewsCatesBean>();
                                    }

                                    // The merge runs before callNext, so the listener and the
                                    // store both receive the rebuilt defaultList, not the one the
                                    // server sent.
                                    handleNewCates(cache, result);
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Saving the merged result makes it the cache that the next
                                    // call compares against.
                                    account.getLocalNewsStore().saveNewsCates(result);
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                // Any unexpected runtime error in the HTTP step is reported to the
                                // listener with the generic message instead of escaping the
                                // thread.
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    // This catch covers only the IO-queue step, such as the local read. Errors
                    // inside the HTTP runnable are caught by that runnable's own handlers.
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * 处理服务器下发的资讯类目变化
     *
     * @param cache  当前缓存资讯类目
     * @param result 服务器下发的资讯类目
     */
    private void handleNewCates(NewsCatesListBean cache, NewsCatesListBean result) {
        // Keeps the cached defaultList, drops the categories the server no longer lists, and
        // appends server defaults the client has never seen. If the cache or either of its lists
        // is null, the server's defaultList stays as sent. Example: cached cateList ids {1,2,3},
        // cached defaultList {1,3}, server cateList {1,2,4}, server defaultList {4,2}. Kept ids
        // are {1,2}, vanished ids are {3}, the cached default {1,3} becomes {1}, and new server
        // defaults are {4}, so the result is {1,4}.
        if (cache != null && cache.cateList != null && cache.defaultList != null) {
//            服务器下发的资讯类目列表和当前缓存资讯类目列表中都存在的资讯类目
            List<NewsCatesBean> bothExistBeans = new ArrayList<>();
            // Matches by categoryId with nested loops, so the cost is cache size times server
            // size. Each match is a new bean with the cached id and name. A server list that
            // repeats an id adds that id more than once.
            for (NewsCatesBean bean : cache.cateList) {
                for (NewsCatesBean item : result.cateList) {
                    if (item.categoryId == bean.categoryId) {
                        NewsCatesBean catesBean = new NewsCatesBean();
                        catesBean.categoryId = bean.categoryId;
                        catesBean.categoryName = bean.categoryName;
                        bothExistBeans.add(catesBean);
                    }
                }
            }

//            当前缓存资讯列表中需要删除的资讯类目集合
            List<NewsCatesBean> deleteBeans = new ArrayList<>(cache.cateList);
            // Removes from the cached category copy each id still on the server. What remains are
            // the cached categories the server dropped.
            for (NewsCatesBean bean : bothExistBeans) {
                for (NewsCatesBean item : deleteBeans) {
                    if (item.categoryId == bean.categoryId) {
                        // The break leaves the inner loop right after remove, so the iteration
                        // over the list that was just changed does not continue.
                        deleteBeans.remove(item);
                        break;
                    }
                }
            }

//            当前缓存默认资讯类目中应该删除的资讯类目
            List<NewsCatesBean> removedDefaultBeans = new ArrayList<>(cache.defaultList);
            // Drops from the cached default list any category found in the vanished set. Each pass
            // removes only the first matching entry.
            for (NewsCatesBean bean : deleteBeans) {
                for (NewsCatesBean item : removedDefaultBeans) {
                    if (item.categoryId == bean.categoryId) {
                        removedDefaultBeans.remove(item);
                        break;
                    }
                }
            }

//            当前缓存默认列表所缺少的默认资讯类目
            List<NewsCatesBean> addsDefultBeans = new ArrayList<>(result.defaultList);
            // Removes from the server defaults every category the cache already knew about,
            // selected or not. Only ids brand new to the client stay to be added.
            for (NewsCatesBean bean : cache.cateList) {
                for (NewsCatesBean item : addsDefultBeans) {
                    if (item.categoryId == bean.categoryId) {
                        addsDefultBeans.remove(item);
                        break;
                    }
                }
            }
            // Order is the surviving cached defaults first, in their cached order, followed by the
            // new server defaults in server order.
            removedDefaultBeans.addAll(addsDefultBeans);
            // Only defaultList is replaced. result.cateList stays exactly as the server sent it.
            result.defaultList = removedDefaultBeans;

        }
    }

    /**
     * Loads one page of a category's news feed. time is the paging cursor: 0 asks for the first
     * page, and only that page is read from or written to the cache.
     */
    public Controller getNewsCateNews(final Account account, final boolean needCache, final int categoryId, final long time, final int pageSize,
                                      Listener<NewsCateNewsBean> listener) {
        final Controller controller = new Controller(account, listener, categoryId, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // Later pages, or needCache false, skip the cache stage completely, so no
                    // cache callback at all is sent for them.
                    if (needCache && time == 0) {
                        CacheResult<NewsCateNewsBean> cache = account.getLocalNewsStore().getNewsCateNews(categoryId, time, pageSize);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsCateNewsBean result = account.getRemoteNewsStore().getNewsCateNews(controller.getTag(), categoryId, time, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.newsList == null) {
                                        result.newsList = new ArrayList<>();
                                    }
                                    // Both newsList and banners are filled in, so listeners can
                                    // iterate the result without null checks.
                                    if (result.banners == null) {
                                        result.banners = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Pages with a nonzero time are delivered but never stored, so
                                    // the cache holds only the newest page for this category.
                                    if (time == 0) {
                                        account.getLocalNewsStore().saveNewsCateNews(result, categoryId, time, pageSize);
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
     * Cache-only version of getNewsCateNews. It makes no server request, and the listener only
     * ever receives callCacheComplete or callCacheFail after callStart.
     */
    public Controller getLocalNewsCateNews(final Account account, final int categoryId, final long time, final int pageSize,
                                           Listener<NewsCateNewsBean> listener) {
        final Controller controller = new Controller(account, listener, categoryId, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache key is the same category, time and page size used by
                    // getNewsCateNews, so a result saved there with time 0 is found here with time
                    // 0.
                    CacheResult<NewsCateNewsBean> cache = account.getLocalNewsStore().getNewsCateNews(categoryId, time, pageSize);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }
                } catch (Exception e) {

                }
            }
        });
        return controller;
    }

    //    获取用户已读列表
    public Controller getLocalNewsReadList(final Account account, Listener<NewsReadListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<NewsReadListBean> cache = account.getLocalNewsStore().getReadNewsList();
                    if (cache != null && cache.result != null) {
                        if (cache.result.newsReadList != null) {
                            // Sorts the cached list in place by the elements' natural ordering
                            // before delivery, so the listener always receives it in that order.
                            Collections.sort(cache.result.newsReadList);
                        }
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }
                } catch (Exception e) {

                }
            }
        });
        return controller;
    }

    /**
     * Writes the read list on the IO queue without a Controller or listener, so the caller gets no
     * completion or error signal. A null bean or a null list is skipped.
     */
    public void saveLocaleNewsReadList(final Account account, final NewsReadListBean bean) {
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                if (bean != null && bean.newsReadList != null) {
                    if (bean.newsReadList.size() >= NEWS_READ_LIST_MAX_SIZE) {
                        // Keeps the first 900 entries of the list as the caller ordered it. The
                        // caller's bean is changed to hold this sublist view, and it is that
                        // trimmed bean that gets saved.
                        bean.newsReadList = bean.newsReadList.subList(0, 900);
                    }
                    account.getLocalNewsStore().saveReadNewsList(bean);
                }
            }
        });
    }

    /**
     * Loads an article detail of the given type. The cached copy, when needCache is set, is keyed
     * by newsId alone, so it is the same entry that getNewsInfo reads and writes.
     */
    public Controller getStudySchoolInfo(final Account account, final boolean needCache, final long newsId, final int type, Listener<NewsDetailInfoBean> listener) {
        final Controller controller = new Controller(account, listener, newsId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasCache = false;
                    if (needCache) {
                        CacheResult<NewsDetailInfoBean> cache = account.getLocalNewsStore().getNewsImageTextInfo(newsId);
                        // hasCache stays false when needCache is off, so the HTTP step then tells
                        // callNext that no cached copy was delivered.
                        hasCache = (cache != null && cache.result != null);
                        if (hasCache) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    // A separate final copy is needed because hasCache is assigned after its
                    // declaration, and the anonymous runnable can capture only final or
                    // effectively final locals.
                    final boolean hasLoadCache = hasCache;
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsDetailInfoBean result = account.getRemoteNewsStore().getNewsImageTextInfo(controller.getTag(), newsId, type);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    // A missing image list becomes empty, so listeners can iterate
                                    // images without null checks.
                                    if (result.images == null) {
                                        result.images = new ArrayList<>();
                                    }
                                    // The third argument tells callNext whether a cached copy was
                                    // already sent to the listener.
                                    callNext(controller, result, hasLoadCache);
                                    callComplete(controller);
                                    // The detail is saved under newsId whatever the type was,
                                    // replacing the entry that any other type had stored for that
                                    // id.
                                    account.getLocalNewsStore().saveNewsImageTextInfo(result, newsId);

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
     * Same flow as getStudySchoolInfo with type fixed at 0. It shares that method's cache entry
     * for the newsId.
     */
    public Controller getNewsInfo(final Account account, final boolean needCache, final long newsId, Listener<NewsDetailInfoBean> listener) {
        final Controller controller = new Controller(account, listener, newsId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasCache = false;
                    if (needCache) {
                        CacheResult<NewsDetailInfoBean> cache = account.getLocalNewsStore().getNewsImageTextInfo(newsId);
                        hasCache = (cache != null && cache.result != null);
                        if (hasCache) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    final boolean hasLoadCache = hasCache;
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsDetailInfoBean result = account.getRemoteNewsStore().getNewsImageTextInfo(controller.getTag(), newsId, 0);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.images == null) {
                                        result.images = new ArrayList<>();
                                    }
                                    callNext(controller, result, hasLoadCache);
                                    callComplete(controller);
                                    account.getLocalNewsStore().saveNewsImageTextInfo(result, newsId);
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
     * Loads the newest reviews of an article. time is the paging cursor: the cache is read and
     * written only when time is 0.
     */
    public Controller getNewestReviewList(final Account account, final boolean needCache, final long newsId, final long time, final int pageSize, Listener<NewsReviewListBean> listener) {
        final Controller controller = new Controller(account, listener, newsId, time, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache && time == 0) {
                        CacheResult<NewsReviewListBean> cache = account.getLocalNewsStore().getNewestReviewList(newsId, time, pageSize);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // The cursor and page size go to the server as given. Page 2
                                    // onward depends on the caller passing the time value that
                                    // marks its position.
                                    NewsReviewListBean result = account.getRemoteNewsStore().getNewestReviewList(controller.getTag(), newsId, time, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.reviews == null) {
                                        result.reviews = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    if (time == 0) {
                                        account.getLocalNewsStore().saveNewestReviewList(result, newsId, time, pageSize);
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
     * Loads the hot reviews of an article with numbered pages. Only pageNum 1 is read from or
     * written to the cache.
     */
    public Controller getHotReviewList(final Account account, final boolean needCache, final long newsId, final int pageNum, final int pageSize, Listener<NewsReviewListBean> listener) {
        final Controller controller = new Controller(account, listener, newsId, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (needCache && pageNum == 1) {
                        CacheResult<NewsReviewListBean> cache = account.getLocalNewsStore().getHotReviewList(newsId, pageNum, pageSize);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsReviewListBean result = account.getRemoteNewsStore().getHotReviewList(controller.getTag(), newsId, pageNum, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.reviews == null) {
                                        result.reviews = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Caching only page 1 keeps one hot-review page per article
                                    // and page size in the store.
                                    if (pageNum == 1) {
                                        account.getLocalNewsStore().saveHotReviewList(result, newsId, pageNum, pageSize);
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
     * Posts a review or reply straight to the server with no cache stage. A null reply becomes a
     * ClientException, so the listener gets a result or an error.
     */
    public Controller reviewNews(final Account account, final long newsId, final long toReviewId, final int type, final long atUid, final String content, Listener<ReviewNewsBean> listener) {
        final Controller controller = new Controller(account, listener, newsId, type, atUid, content);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        ReviewNewsBean result = account.getRemoteNewsStore().reviewNews(controller.getTag(), newsId, toReviewId, type, atUid, content);
                        if (result == null) {
                            throw new ClientException();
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
     * Likes a review. A NewsLikeChangeEvent with true is posted before the request so listeners
     * can update at once. On an exception it is followed by one with false.
     */
    public Controller likeReview(final Account account, final long reviewId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        // Posted before the request, so subscribers see the like even while the
                        // request may still fail.
                        EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, true));
                        boolean result = account.getRemoteNewsStore().likeReview(controller.getTag(), reviewId);
                        // The server's boolean is passed on as is. Only an exception makes this
                        // method post the false event.
                        callNext(controller, result);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    // Undoes the earlier true event, so subscribers go back to the unliked state
                    // before the error reaches the listener.
                    EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, false));
                    callError(controller, e);
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, false));
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Mirror of likeReview. It posts false first and posts true again if the request throws.
     */
    public Controller unlikeReview(final Account account, final long reviewId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, false));
                        boolean result = account.getRemoteNewsStore().unlikeReview(controller.getTag(), reviewId);
                        callNext(controller, result);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, true));
                    callError(controller, e);
                } catch (Exception e) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new NewsLikeChangeEvent(reviewId, true));
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reports a video play to the server and delivers the count field of the returned CountBean as
     * a Long.
     */
    public Controller newsVideoPlay(final Account account, final long reviewId, Listener<Long> listener) {
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!controller.isCancel()) {
                        CountBean result = account.getRemoteNewsStore().newsVideoPlay(controller.getTag(), reviewId);
                        callNext(controller, result.count);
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
     * Loads a video article's detail. Unlike the detail methods with a needCache flag, it always
     * reads the cache first, then asks the server and stores the reply under newsId.
     */
    public Controller getNewsVideoInfo(final Account account, final long newsId, Listener<NewsVideoInfoBean> listener) {
        final Controller controller = new Controller(account, listener, newsId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<NewsVideoInfoBean> cache = account.getLocalNewsStore().getNewsVideoInfo(newsId);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsVideoInfoBean result = account.getRemoteNewsStore().getNewsVideoInfo(controller.getTag(), newsId);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    account.getLocalNewsStore().saveNewsVideoInfo(result, newsId);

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
     * Same cache-then-server flow as getNewsVideoInfo, for picture news, using its own store entry
     * per newsId.
     */
    public Controller getNewsPicsInfo(final Account account, final long newsId, Listener<NewsInfoBean> listener) {
        final Controller controller = new Controller(account, listener, newsId);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<NewsInfoBean> cache = account.getLocalNewsStore().getNewsPicsInfo(newsId);
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsInfoBean result = account.getRemoteNewsStore().getNewsPicsInfo(controller.getTag(), newsId);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    account.getLocalNewsStore().saveNewsPicsInfo(result, newsId);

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
     * Searches news by keyword. No local store is read or written, so each search goes to the
     * server.
     */
    public Controller getSearchNews(final Account account, final boolean needCache, final String keyWord, final long pageNum, final int pageSize, Listener<NewsCateNewsBean> listener) {
        final Controller controller = new Controller(account, listener, keyWord, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // The IO step only schedules the HTTP runnable. All work, including the cache
                    // callback, happens on the HTTP thread.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    // callCacheFail is sent after the cancel check, so a search
                                    // cancelled before the HTTP step runs gets no callback after
                                    // callStart.
                                    callCacheFail(controller);
                                    NewsCateNewsBean result = account.getRemoteNewsStore().getSearchNewsList(controller.getTag(), keyWord, pageNum, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.newsList == null) {
                                        result.newsList = new ArrayList<>();
                                    }
                                    // Results share the NewsCateNewsBean shape of category feeds,
                                    // so the same null list replacement is applied.
                                    if (result.banners == null) {
                                        result.banners = new ArrayList<>();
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
     * Stores the search-history bean on the IO queue with no listener or null check. Whatever is
     * passed is handed to the local store as is.
     */
    public void saveNewsSearchHistory(final Account account, final ExpertHelpKeywordsBean mExpertHelpKeywordsBean) {
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                account.getLocalNewsStore().saveNewsSearchHistory(mExpertHelpKeywordsBean);
            }
        });
    }

    /**
     * Delivers the stored search history through the cache callbacks only. Read errors are
     * reported to the listener through callError.
     */
    public Controller getNewsSearchHistory(final Account account, Listener<ExpertHelpKeywordsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheResult<ExpertHelpKeywordsBean> cache = account.getLocalNewsStore().getNewsSearchHistory();
                    if (cache != null && cache.result != null) {
                        callCacheComplete(controller, cache.result);
                    } else {
                        callCacheFail(controller);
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
     * Loads news recommended for an article. needCache comes after pageSize here, not before
     * newsId as in the other loaders.
     */
    public Controller getNewsRecommend(final Account account, final long newsId, final int pageNum, final int pageSize, final boolean needCache, Listener<NewsCateNewsBean> listener) {
        final Controller controller = new Controller(account, listener, newsId, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // A pageNum of 0 or 1 reads the cache.
                    if (needCache && pageNum <= 1) {
                        CacheResult<NewsCateNewsBean> cache = account.getLocalNewsStore().getRecommendNews(newsId, pageNum, pageSize);
                        if (cache != null && cache.result != null) {
                            callCacheComplete(controller, cache.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    NewsCateNewsBean result = account.getRemoteNewsStore().getRecommendNews(controller.getTag(), newsId, pageNum, pageSize);
                                    if (result == null) {
                                        throw new ClientException();
                                    }
                                    if (result.newsList == null) {
                                        result.newsList = new ArrayList<>();
                                    }
                                    callNext(controller, result);
                                    callComplete(controller);
                                    // Only page 1 is written, so a cache read with pageNum 0 finds
                                    // only what was saved under key values that match it.
                                    if (pageNum == 1) {
                                        account.getLocalNewsStore().saveRecommendNews(result, newsId, pageNum, pageSize);
                                    }
                                }
                            } catch (ClientException e) {
                                callError(controller, e);
                            } catch (Exception e) {
                                // Recommendation failures use their own message, "failed to get
                                // recommendation data", in both the HTTP and the IO step.
                                callError(controller, new ClientException("获取推荐数据失败"));
                            }
                        }
                    });
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取推荐数据失败"));
                }
            }
        });
        return controller;
    }

    /**
     * The JVM initializes this holder class only on first access to INSTANCE, so the controller is
     * created lazily and only once.
     */
    private static class SingletonHolder {
        public static final NewsController INSTANCE = new NewsController();
    }
}
