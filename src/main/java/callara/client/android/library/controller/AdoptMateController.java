/*
 * A singleton that serves adoption and mating posts: listings, details, review lists, reviews,
 * reports, status changes and deletions, plus publishing and editing posts with images. Each
 * public method builds a Controller from its arguments, calls callStart, schedules work in the
 * background and returns that controller at once. Reads check the local adopt store on the IO
 * command queue, report the cached copy through callCacheComplete or callCacheFail, then fetch
 * from the remote store on an HTTP thread and pass the result through callNext and callComplete.
 * Failures surface through callError. Publish and update first run uploadAdoptImages, which fills
 * a per-call URL list that the later HTTP request reads.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.ImageListBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AdoptDeleteEvent;
import callara.client.android.library.events.AdoptUpdateStatusEvent;
import callara.client.android.library.events.DeleteAdoptReviewEvent;
import callara.client.android.library.events.DeleteMateReviewEvent;
import callara.client.android.library.events.MateDeleteEvent;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.AdoptMateReviewResultBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.library.http.bean.GetAdoptListBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
import callara.client.android.library.http.bean.GetMateListBean;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class AdoptMateController extends BaseControllers {

    /**
     * The one instance is built lazily by the JVM the first time SingletonHolder is touched, which
     * happens only here, so no locking is needed.
     */
    public static AdoptMateController getInstance() {
        return AdoptMateController.SingletonHolder.INSTANCE;
    }

    /**
     * Holding INSTANCE in a nested class delays construction until getInstance first runs; the
     * controller class can be loaded without creating it.
     */
    private static class SingletonHolder {
        public static final AdoptMateController INSTANCE = new AdoptMateController();
    }

    /**
     * A private constructor leaves getInstance as the only way to obtain an instance.
     */
    private AdoptMateController() {

    }

    /**
     * 获取领养列表.
     */
    public Controller getAdoptPetsList(final Account account, final boolean needCache, final int cityId, final String cityName, final int mProvinceId, final String provinceName, final long breedId, final long raceId, final int gender, final int sort, final long lat, final long lng, final int pageNo, final int pageSize, final long time, Listener<GetAdoptListBean> listener) {
        // Every argument that shapes the request goes into the Controller; its tag is later passed
        // to each remote call, and callers use the returned object to watch or cancel the work.
        final Controller controller = new Controller(account, listener, needCache, pageNo, pageSize, gender, breedId, raceId);
        callStart(controller);

        // Runs first on the IO command queue so the disk cache read stays off the caller's thread;
        // the network request is queued only after the cache has been reported.
        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    // Only the first page with needCache set touches the cache, so later pages, or
                    // a forced refresh, go straight to the network and never emit a cache
                    // callback.
                    if (pageNo == 1 && needCache) {
                        CacheResult<GetAdoptListBean> cacheResult = account.getLocalAdoptStore().getAdoptList(cityId, breedId,
                                raceId, gender, sort, lat, lng, pageNo, pageSize,time);
                        // Both a null CacheResult and one with a null result count as a cache
                        // miss, and callCacheFail is reported before the network request starts.
                        if (cacheResult != null && cacheResult.result != null) {
                            callCacheComplete(controller, cacheResult.result);
                        } else {
                            callCacheFail(controller);
                        }
                    }

                    // A second hop moves the request onto an HTTP thread, so the IO queue is not
                    // held up while the network responds.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cancellation is checked only once, just before the request; a
                                // controller cancelled after this point still gets its callbacks.
                                if (controller.isCancel()) {
                                    return;
                                }

                                GetAdoptListBean result = account.getRemoteAdoptStore().getAdoptList(controller.getTag(), cityId, breedId, raceId, gender, sort, lat, lng,
                                        pageNo, pageSize,time);
                                // A null body is turned into a ClientException below; a body with
                                // a null adopts list is instead repaired to an empty list so the
                                // listener can iterate it without a null check.
                                if (result != null) {
                                    if (result.adopts == null) {
                                        result.adopts = new ArrayList<>();
                                    }

                                    // The listener receives data and completion before anything is
                                    // written to disk, so caching time does not delay the UI.
                                    callNext(controller, result);
                                    callComplete(controller);

                                    // Only page 1 is stored, matching the read condition above;
                                    // the last filter location (city, coordinates, names and
                                    // province) is saved along with it.
                                    if (pageNo == 1) {
                                        account.getLocalAdoptStore().saveAdoptLastFillterLocation(cityId, lat, lng, cityName, mProvinceId, provinceName);
                                        account.getLocalAdoptStore().saveAdoptList(result, cityId, breedId, raceId, gender, sort, lat, lng, pageNo, pageSize,time);
                                    }
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                // A ClientException is passed on unchanged, while any other
                                // exception is replaced by a generic ClientException, so callError
                                // always receives a ClientException.
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    // This outer catch covers failures in the cache read or in scheduling the HTTP
                    // task; errors inside the HTTP task are handled by that task's own catch
                    // blocks.
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        // The controller comes back before any background work has run, so the first callback
        // arrives later on another thread.
        return controller;
    }

    /**
     * 发布领养.
     */
    public Controller publishAdopt(final Account account, final long petId, final int sterilization, final int immunity, final int inDisinfestation, final String introduce, LinkedList<Uri> imageUris, final String content, final int cityId,final long lat,final long lng,final String address, Listener<ImageListBean> listener) {

        // The image URIs go into the controller as well, and the same LinkedList is later drained
        // by uploadAdoptImages.
        final Controller controller = new Controller(account, listener, petId, sterilization, immunity, inDisinfestation, introduce, imageUris, content,cityId,lat,lng,address);
        callStart(controller);

        // Filled by uploadAdoptImages and read by the publish request once the uploads finish; it
        // belongs to this call alone, so concurrent publishes do not share URLs.
        final List<String> mImageUrls = new ArrayList<String>();

        // The publish request is sent only after every image is uploaded or kept, and a single
        // upload failure stops the chain and runs the error runnable instead.
        uploadAdoptImages(account,imageUris, mImageUrls, new Runnable() {
            @Override
            public void run() {
                // When there are no file URIs, the completion runnable can run on the caller's
                // thread, so the request is explicitly moved onto an HTTP thread here.
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IdBean id =
                                    account.getRemoteAdoptStore().publishAdopt(controller.getTag(), petId, sterilization, immunity, inDisinfestation, introduce,
                                            mImageUrls, content, cityId,lat,lng,address);

                            ImageListBean imageListBean = new ImageListBean();
                            // The new post's id comes from the server response, while result is
                            // set to true because reaching this line without an exception counts
                            // as success.
                            imageListBean.id = id.id;
                            imageListBean.result = true;
                            // Giving back the final URL list lets the caller show the uploaded
                            // images without a second fetch.
                            imageListBean.mImageUrls = mImageUrls;

                            callNext(controller, imageListBean);
                            callComplete(controller);
                        } catch (ClientException exception) {
                            callError(controller, exception);
                        } catch (Exception e) {
                            callError(controller, new ClientException("获取数据失败"));
                        }
                    }
                });
            }
        }, new Runnable() {
            // Reached when any single image upload reports onError; the server publish is never
            // attempted.
            @Override
            public void run() {
                // 任务失败
                callError(controller, new ClientException("图片上传失败"));
            }
        });

        return controller;
    }

    /**
     * 修改领养.
     */
    public Controller updateAdopt(final Account account,final long adoptId,final int sterilization,final int immunity,final int inDisinfestation,final String introduce,LinkedList<Uri> imageUris,final String content,final int cityId,final long lat,final long lng,final String address,Listener<ImageListBean> listener){
        // Works like publishAdopt but targets an existing post by adoptId and returns its success
        // as a boolean.
        final Controller controller = new Controller(account, listener, adoptId, sterilization,immunity,inDisinfestation, introduce, imageUris, content,cityId,lat,lng,address);
        callStart(controller);

        final List<String> mImageUrls = new ArrayList<String>();

        uploadAdoptImages(account,imageUris, mImageUrls, new Runnable() {
            @Override
            public void run() {
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Unlike publish, the server returns only a success flag, so the id
                            // placed in the bean below is the adoptId that was passed in.
                            boolean result = account.getRemoteAdoptStore().updateAdopt(controller.getTag(),adoptId, sterilization, immunity, inDisinfestation, introduce,
                                    mImageUrls, content, cityId, lat, lng, address);
                            ImageListBean imageListBean = new ImageListBean();
                            imageListBean.result = result;
                            imageListBean.id = adoptId;
                            imageListBean.mImageUrls = mImageUrls;

                            callNext(controller, imageListBean);
                            callComplete(controller);
                        } catch (ClientException exception) {
                            callError(controller, exception);
                        } catch (Exception e) {
                            callError(controller, new ClientException("获取数据失败"));
                        }
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // 任务失败
                callError(controller, new ClientException("图片上传失败"));
            }
        });

        return controller;
    }

    /**
     * 领养详情.
     */
    public Controller getAdoptDetail(final Account account,final long adoptId,Listener<GetAdoptDetailBean> listener){
        // There is no needCache flag here: the cached detail is read on every call and then always
        // refreshed from the network.
        final Controller controller = new Controller(account, listener, adoptId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {
                    // The cached detail is keyed only by adoptId.
                    CacheResult<GetAdoptDetailBean> cacheResult = account.getLocalAdoptStore().getAdoptDetail(adoptId);
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    return;
                                }
                                // A cancel between the cache step and this point skips the
                                // request, the callbacks and the cache write.
                                GetAdoptDetailBean result = account.getRemoteAdoptStore().getAdoptDetail(controller.getTag(),adoptId);
                                if (result != null) {
                                    callNext(controller,result);
                                    callComplete(controller);
                                    // The fresh detail overwrites the cached one under the same
                                    // adoptId after the listener has been told.
                                    account.getLocalAdoptStore().saveAdoptDetail(result,adoptId);
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 领养的评论.
     */
    public Controller adoptReview(final Account account,final int type,final long adoptId,final String content,final long atUid,final long toReviewId,Listener<AdoptMateReviewResultBean> listener){
        // Sends a review straight to the server with no cache step; type, atUid and toReviewId are
        // passed through unchanged.
        final Controller controller = new Controller(account, listener, type, adoptId,content,atUid,toReviewId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is the only cancel check; once the request starts it runs to
                    // completion.
                    if (controller.isCancel()) {
                        return;
                    }

                    AdoptMateReviewResultBean result = account.getRemoteAdoptStore().adoptReview(controller.getTag(), type, adoptId,content,atUid,toReviewId);
                    if (result != null) {
                        callNext(controller, result);
                        callComplete(controller);
                    } else {
                        // A null response becomes a ClientException with no message, which the
                        // catch below hands to callError unchanged.
                        throw new ClientException();
                    }
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 领养评论列表.
     */
    public Controller getAdoptReviewList(final Account account,final boolean needCache,final long adoptId,final long time,final int pageSize,Listener<AdoptMateReviewListBean> listener){
        // Paging here is keyed by time instead of a page number, so time is stored in the
        // controller next to pageSize.
        final Controller controller = new Controller(account, listener, adoptId,time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    // A time of 0 is the only case read from or saved to the cache; any other time
                    // always goes to the network alone.
                    if (time == 0 && needCache) {
                        CacheResult<AdoptMateReviewListBean> cacheResult = account.getLocalAdoptStore().getAdoptReviewList(adoptId, time,pageSize);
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
                                if (controller.isCancel()) {
                                    return;
                                }

                                AdoptMateReviewListBean result = account.getRemoteAdoptStore().getAdoptReviewList(controller.getTag(), adoptId, time, pageSize);
                                if (result != null) {
                                    // A missing reviews list is replaced by an empty one, so a
                                    // response with no reviews still reaches callNext as a valid,
                                    // empty page.
                                    if (result.reviews == null) {
                                        result.reviews = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (time == 0) {
                                        // Cached under the same (adoptId, time, pageSize) key that
                                        // the read above uses, so the next call with time 0 finds
                                        // it.
                                        account.getLocalAdoptStore().saveAdoptReviewList(result, adoptId,time,pageSize);
                                    }
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 举报领养
     */
    public Controller reportAdopt(final Account account, final long adoptId, final String reason, Listener<Boolean> listener) {
        // Uses the business store instead of the adopt store; there is no cache and no cancel
        // check.
        final Controller controller = new Controller(account, listener, adoptId, reason);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the fixed category code 5; reportMate sends 6 through the same call,
                    // and that number is the only difference between them.
                    boolean result = account.getRemoteBusinessStore().report(controller.getTag(), 5, adoptId, reason);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("举报失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 更改领养状态.
     */
    public Controller adoptUpdateStatus(final Account account, final long adoptId, final int type, Listener<Boolean> listener) {
        // The type value decides which event goes out before the request is sent.
        final Controller controller = new Controller(account, listener,adoptId,type);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Type 3 posts a delete event and every other type posts a status event; both
                    // are sent before the server replies, so subscribers update at once.
                    if(type == 3) {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AdoptDeleteEvent(adoptId));
                    } else {
                        EventBusUtil.getInstance().getCommonEventBus().post(new AdoptUpdateStatusEvent(adoptId, type));
                    }
                    // A false result still counts as success: it goes to callNext and no
                    // corrective event is posted.
                    boolean result = account.getRemoteAdoptStore().adoptUpdateStatus(controller.getTag(), adoptId, type);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    // On failure a status event with the opposite value is posted: type 1 is
                    // answered with 2, and any other type, including 3, with 1.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AdoptUpdateStatusEvent(adoptId, type == 1 ? 2 : 1));
                    callError(controller, exception);
                } catch (Exception e) {
                    // Same corrective event as above, followed by a generic error, for any
                    // exception that is not a ClientException.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AdoptUpdateStatusEvent(adoptId, type == 1 ? 2 : 1));
                    callError(controller, new ClientException("修改失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 删除领养评论.
     */
    public Controller adoptDelReview(final Account account,final long reviewId,Listener<Boolean> listener){
        // There is no cancel check, so the event below is always posted once the task runs.
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted before the request, so subscribers drop the review at once; if the
                    // request then fails, no event restores it and only callError reports it.
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteAdoptReviewEvent(reviewId));
                    boolean result = account.getRemoteAdoptStore().adoptDelReview(controller.getTag(), reviewId);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 获取领养发布过的猫狗列表.
     */
    public Controller getAdoptPublishedList(final Account account, Listener<PetListBean> listener){
        // Fetches the pets already used in adoption posts, with no cache step.
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        // The IO-queue hop only schedules the HTTP task, keeping the same thread order as the
        // cached reads.
        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    return;
                                }

                                // Only a non-null response reaches callNext, and a null one
                                // becomes a ClientException below.
                                PetListBean result = account.getRemoteAdoptStore().getAdoptPublishedList(controller.getTag());
                                if (result != null) {

                                    if (result == null) {
                                        result = new PetListBean();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 获取配种列表.
     */
    public Controller getMatePetsList(final Account account, final boolean needCache, final int cityId, final String cityName, final int mProvinceId, final String provinceName, final long breedId, final long raceId, final int gender, final int sort, final long lat, final long lng, final int pageNo, final int pageSize, final long time, Listener<GetMateListBean> listener) {
        // Mirrors getAdoptPetsList, with mate list calls on the same local and remote adopt stores
        // and its own saved filter location.
        final Controller controller = new Controller(account, listener, needCache, pageNo, pageSize, gender, breedId, raceId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    // As with adoptions, only page 1 with needCache reads the cache, and the key
                    // is built from the same filter arguments that are saved below.
                    if (pageNo == 1 && needCache) {
                        CacheResult<GetMateListBean> cacheResult = account.getLocalAdoptStore().getMateList(cityId, breedId,
                                raceId, gender, sort, lat, lng, pageNo, pageSize,time);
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
                                if (controller.isCancel()) {
                                    return;
                                }

                                GetMateListBean result = account.getRemoteAdoptStore().getMateList(controller.getTag(), cityId, breedId, raceId, gender, sort, lat, lng,
                                        pageNo, pageSize,time);
                                if (result != null) {
                                    // Normalizes a null mates list to empty before delivery, as
                                    // the adopt list does with adopts.
                                    if (result.mates == null) {
                                        result.mates = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    if (pageNo == 1) {
                                        // Saves the filter location and the first page for mates,
                                        // kept apart from the adopt entries.
                                        account.getLocalAdoptStore().saveMateLastFillterLocation(cityId, lat, lng, cityName, mProvinceId, provinceName);
                                        account.getLocalAdoptStore().saveMateList(result, cityId, breedId, raceId, gender, sort, lat, lng, pageNo, pageSize,time);
                                    }
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 发布配种.
     */
    public Controller publishMate(final Account account, final long petId, LinkedList<Uri> imageUris, final String content, final int cityId,final long lat,final long lng,final String address, Listener<ImageListBean> listener) {

        // Takes no sterilization, immunity, disinfestation or introduce fields; the image pipeline
        // and the callbacks match publishAdopt.
        final Controller controller = new Controller(account, listener, petId, imageUris, content,cityId,lat,lng,address);
        callStart(controller);

        final List<String> mImageUrls = new ArrayList<String>();

        // Reuses the same sequential upload helper as adoptions, so the image lists behave the
        // same way.
        uploadAdoptImages(account,imageUris, mImageUrls, new Runnable() {
            @Override
            public void run() {
                runToAsyncThreadWithHttp(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IdBean id =
                                    account.getRemoteAdoptStore().publishMate(controller.getTag(), petId,
                                            mImageUrls, content, cityId,lat,lng,address);

                            ImageListBean imageListBean = new ImageListBean();
                            // The new mate post's id is read from the server reply; result is set
                            // to true because no exception was thrown.
                            imageListBean.id = id.id;
                            imageListBean.result = true;
                            imageListBean.mImageUrls = mImageUrls;

                            callNext(controller, imageListBean);
                            callComplete(controller);
                        } catch (ClientException exception) {
                            callError(controller, exception);
                        } catch (Exception e) {
                            callError(controller, new ClientException("获取数据失败"));
                        }
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // 任务失败
                callError(controller, new ClientException("图片上传失败"));
            }
        });

        return controller;
    }

    /**
     * 依次处理图片: 本地文件上传, http 地址直接保留, 其它跳过.
     */
    private void uploadAdoptImages(final Account account,final LinkedList<Uri> imageUris, final List<String> finalImageUrls, final Runnable completeRunnable, final Runnable errorRunnable) {
        // Base case: a null or empty list completes at once, so a post with no images goes
        // straight to the request.
        if (imageUris == null || imageUris.isEmpty()) {
            completeRunnable.run();
            return;
        }

        // Only the head of the list is handled on each call; the rest is processed by recursive
        // calls after the head is removed. For URIs with schemes file, https and content, the
        // output is the uploaded URL followed by the https string, and the content URI adds
        // nothing.
        final Uri uri = imageUris.getFirst();
        if (uri != null && "file".equals(uri.getScheme())) {
            // The file path is uploaded with type 1; the recursion continues only inside onNext,
            // so uploads run one after another and the URL order matches the URI order.
            UploadController.getInstance().uploadFile(account, 1, uri.getPath(),
                    new Listener<String>() {

                        @Override
                        public void onNext(Controller controller, String result, Object... objects) {
                            // The head is removed only after its upload succeeds; on error it
                            // stays in the caller's list along with every URI not yet handled.
                            imageUris.removeFirst();
                            finalImageUrls.add(result);
                            // The emptiness check comes after removal, so the last success calls
                            // completeRunnable exactly once instead of recursing into the
                            // empty-list base case.
                            if (!imageUris.isEmpty()) {
                                uploadAdoptImages(account,imageUris, finalImageUrls, completeRunnable, errorRunnable);
                            } else {
                                completeRunnable.run();
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // The chain stops here: no later URIs are tried and completeRunnable
                            // is not run.
                            errorRunnable.run();
                        }
                    });
        } else if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            // Web URLs are already hosted, so their string form is kept without uploading, and the
            // chain continues on the same thread.
            Uri firstUri = imageUris.getFirst();
            imageUris.removeFirst();
            finalImageUrls.add(firstUri.toString());
            if (!imageUris.isEmpty()) {
                uploadAdoptImages(account,imageUris, finalImageUrls, completeRunnable, errorRunnable);
            } else {
                completeRunnable.run();
            }
        } else {
            // A null URI or any other scheme is dropped without adding a URL, so the final list
            // can be shorter than the input.
            imageUris.removeFirst();
            if (!imageUris.isEmpty()) {
                uploadAdoptImages(account,imageUris, finalImageUrls, completeRunnable, errorRunnable);
            } else {
                completeRunnable.run();
            }
        }
    }

    /**
     * 配种详情.
     */
    public Controller getMateDetail(final Account account,final long mateId,Listener<GetMateDetailBean> listener){
        // Same flow as getAdoptDetail, keyed by mateId against the mate detail entries.
        final Controller controller = new Controller(account, listener, mateId);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {
                    // The cached mate detail is read on every call, with no needCache flag, and
                    // then refreshed from the network.
                    CacheResult<GetMateDetailBean> cacheResult = account.getLocalAdoptStore().getMateDetail(mateId);
                    if (cacheResult != null && cacheResult.result != null) {
                        callCacheComplete(controller, cacheResult.result);
                    } else {
                        callCacheFail(controller);
                    }

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    return;
                                }
                                GetMateDetailBean result = account.getRemoteAdoptStore().getMateDetail(controller.getTag(),mateId);
                                if (result != null) {
                                    callNext(controller,result);
                                    callComplete(controller);
                                    // The saved detail replaces the cached entry for this mateId
                                    // only after the listener has received it.
                                    account.getLocalAdoptStore().saveMateDetail(result,mateId);
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 配种评论.
     */
    public Controller mateReview(final Account account,final int type,final long mateId,final String content,final long atUid,final long toReviewId,Listener<AdoptMateReviewResultBean> listener){
        // Sends the mate review with the same arguments and the same null handling as adoptReview,
        // with no cache.
        final Controller controller = new Controller(account, listener, type, mateId,content,atUid,toReviewId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The single cancel check comes before the request; a cancel after that still
                    // gets the result.
                    if (controller.isCancel()) {
                        return;
                    }

                    AdoptMateReviewResultBean result = account.getRemoteAdoptStore().mateReview(controller.getTag(), type, mateId,content,atUid,toReviewId);
                    if (result != null) {
                        callNext(controller, result);
                        callComplete(controller);
                    } else {
                        throw new ClientException();
                    }
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 配种评论列表.
     */
    public Controller getMateReviewList(final Account account,final boolean needCache,final long mateId,final long time,final int pageSize,Listener<AdoptMateReviewListBean> listener){
        // Uses time-based paging like getAdoptReviewList, against the mate review store entries.
        final Controller controller = new Controller(account, listener, mateId,time, pageSize);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    // Only time 0 with needCache reads the cache; the save below is limited to
                    // time 0 as well.
                    if (time == 0 && needCache) {
                        CacheResult<AdoptMateReviewListBean> cacheResult = account.getLocalAdoptStore().getMateReviewList(mateId, time,pageSize);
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
                                if (controller.isCancel()) {
                                    return;
                                }

                                AdoptMateReviewListBean result = account.getRemoteAdoptStore().getMateReviewList(controller.getTag(), mateId, time, pageSize);
                                if (result != null) {
                                    if (result.reviews == null) {
                                        result.reviews = new ArrayList<>();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                    // Stores the first page under (mateId, 0, pageSize), the same
                                    // key the read above uses.
                                    if (time == 0) {
                                        account.getLocalAdoptStore().saveMateReviewList(result, mateId,time,pageSize);
                                    }
                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 举报配种.
     */
    public Controller reportMate(final Account account, final long adoptId, final String reason, Listener<Boolean> listener) {
        // The id is passed to the report call with code 6.
        final Controller controller = new Controller(account, listener, adoptId, reason);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same business-store report as reportAdopt, differing only in the code.
                    boolean result = account.getRemoteBusinessStore().report(controller.getTag(), 6, adoptId, reason);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("举报失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 删除配种评论.
     */
    public Controller mateDelReview(final Account account,final long reviewId,Listener<Boolean> listener){
        // Posts its delete event before the server call and has no cancel check.
        final Controller controller = new Controller(account, listener, reviewId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // Subscribers remove the review at once; a failed request is reported only
                    // through callError, with no restoring event.
                    EventBusUtil.getInstance().getCommonEventBus().post(new DeleteMateReviewEvent(reviewId));
                    boolean result = account.getRemoteAdoptStore().mateDelReview(controller.getTag(), reviewId);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("删除失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 删除配种.
     */
    public Controller deleteMate(final Account account,final long mateId,Listener<Boolean> listener){
        // Unlike adoptUpdateStatus, no corrective event follows a failed delete.
        final Controller controller = new Controller(account, listener,mateId);
        callStart(controller);

        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delete event goes out before the server confirms, so listeners hide the
                    // post even if the request later fails.
                    EventBusUtil.getInstance().getCommonEventBus().post(new MateDeleteEvent(mateId));
                    boolean result = account.getRemoteAdoptStore().deleteMate(controller.getTag(), mateId);
                    callNext(controller, result);
                    callComplete(controller);
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("修改失败"));
                }
            }
        });

        return controller;
    }

    /**
     * 获取配种发布过的猫狗列表.
     */
    public Controller getMatePublishedList(final Account account, Listener<PetListBean> listener){
        // Same shape as getAdoptPublishedList, calling the mate variant on the remote store.
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        // The IO hop only schedules the HTTP task, since there is no cache step.
        runToAsyncCommandQueueWithIO(new Runnable() {

            @Override
            public void run() {
                try {

                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (controller.isCancel()) {
                                    return;
                                }

                                // A null reply becomes a message-less ClientException; any other
                                // exception becomes the generic fetch error.
                                PetListBean result = account.getRemoteAdoptStore().getMatePublishedList(controller.getTag());
                                if (result != null) {

                                    if (result == null) {
                                        result = new PetListBean();
                                    }

                                    callNext(controller, result);
                                    callComplete(controller);

                                } else {
                                    throw new ClientException();
                                }
                            } catch (ClientException exception) {
                                callError(controller, exception);
                            } catch (Exception e) {
                                callError(controller, new ClientException("获取数据失败"));
                            }
                        }
                    });
                } catch (ClientException exception) {
                    callError(controller, exception);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                }
            }
        });

        return controller;
    }
}
