/*
 * Manages sticker packages for an account: it reads the packages unpacked in the account's face
 * directory, orders them by the stored use list, builds file URIs for their icons and images, and
 * wraps the remote list, detail, buy, delete, sort and update-check calls. Each async method
 * builds a Controller, calls callStart, then works on the IO command queue or an HTTP thread and
 * reports through callNext, callComplete or callError. The paged list and detail methods may first
 * deliver a cached result, then fetch from the server on a nested HTTP task and cache the reply.
 * getFaceSourceList fills mFaceSourceBeans, which getLocalFaceUri reads, so it must have finished
 * first.
 */
package callara.client.android.library.controller;

import android.net.Uri;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.FaceBean;
import callara.client.android.library.bean.FaceCenterListBean;
import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceDetailBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.library.bean.FaceUseListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadFaceEvent;
import callara.client.android.library.http.bean.FaceBuyListBean;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.corelibrary.GsonUtils;

public class FaceController extends BaseControllers {

    /**
     * SingletonHolder is loaded on the first execution of FaceController.getInstance()
     * or the first access to SingletonHolder.INSTANCE, not before.
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialised on first use, and the JVM runs class initialisation once
         * under a lock, so every caller shares this one instance with no explicit synchronisation.
         */
        public static final FaceController INSTANCE = new FaceController();
    }

    public static FaceController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Every package parsed by the last getFaceSourceList run, in directory order and not filtered
     * by the use list. It is written on the IO queue and read by getLocalFaceUri, and stays null
     * until the first run completes.
     */
    private List<FaceSourceBean> mFaceSourceBeans;

    /**
     * 客户端本地表情源列表
     */
    public Controller getFaceSourceList(final Account account, final Listener<List<FaceSourceBean>> listener) {
        // The controller carries the account and listener; the same object goes to every
        // callStart, callNext, callComplete and callError call for this request and is returned to
        // the caller.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FaceSourceBean> faceSourceBeans = new ArrayList<>();
                    // Each entry in the account's face directory is taken as a package folder
                    // whose metadata file has the folder's own name, e.g. folder 12 is read from
                    // 12/12.json.
                    File dir = BaseApplication.app.getFaceDirByAccount(account);
                    // If the directory does not exist, list() returns null; the loop then throws
                    // and the generic catch reports it through callError.
                    String[] files = dir.list();
                    for (String file : files) {
                        File f = new File(dir.getAbsolutePath() + "/" + file + "/" + file + ".json");
                        String json = FileUtils.readFileToString(f);
                        FaceSourceBean faceSource = GsonUtils.getInstance().parseIfNull(FaceSourceBean.class, json);
                        // Metadata that parses to null is skipped, so a bad package is dropped
                        // instead of failing the whole list.
                        if(faceSource != null) {
                            faceSourceBeans.add(faceSource);
                        }
                    }
                    FaceUseListBean userList = account.getLocalFaceStore().getFaceUserList();
                    // The full parsed list is kept, but the listener receives only the packages
                    // named in the use list, in that list's order.
                    mFaceSourceBeans = faceSourceBeans;
                    callNext(controller,reSortList(faceSourceBeans,userList));
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /**
     * 根据服务器表情ID顺序重新排序
     */
    private List<FaceSourceBean> reSortList(List<FaceSourceBean> faceSourceBeans,FaceUseListBean userList){
        // Ordering comes from the outer loop over the use list, so local packages it does not name
        // are dropped. Example: use-list ids [7, 3] and local packages 3, 5, 7 give [7, 3]. With
        // no use list the result is empty; two local packages sharing an id would both be added.
        List<FaceSourceBean> temp = new ArrayList<>();
        if(userList != null && userList.useList != null) {
            for (FaceBean faceBean : userList.useList) {
                for (FaceSourceBean faceSourceBean : faceSourceBeans) {
                    if (faceBean.id == faceSourceBean.package_id) {
                        temp.add(faceSourceBean);
                    }
                }
            }
        }
        return temp;
    }

    public Uri getIconUrl(Account account,FaceSourceBean faceSourceBean){
        // Builds file:<faceDir>/<package_id>/<icon>, relative to the package's folder in the
        // account's face directory.
        return new Uri.Builder().scheme("file").path(BaseApplication.app.getFaceDirByAccount(account).toString() + "/" + faceSourceBean.package_id + "/" + faceSourceBean.icon).build();
    }

    public Uri getLocalFaceThumb(Account account, FaceSourceBean faceSource, FaceChildBean faceChild) {
        // Metadata paths may use backslashes; they are turned into slashes so a value like
        // img\a.png resolves to <faceDir>/<package_id>/img/a.png.
        String thumbPath = faceChild.icon_path.replace("\\", "/");
        return new Uri.Builder().scheme("file").path(BaseApplication.app.getFaceDirByAccount(account)
                + "/" + faceSource.package_id + "/" + thumbPath).build();
    }

    public Uri getLocalFaceGif(Account account, FaceSourceBean faceSource, FaceChildBean faceChild) {
        // Same layout as the thumbnail, but built from image_path, the full image.
        String path = faceChild.image_path.replace("\\", "/");
        return new Uri.Builder().scheme("file").path(BaseApplication.app.getFaceDirByAccount(account)
                + "/" + faceSource.package_id + "/" + path).build();
    }

    public Uri getLocalFaceUri(Account account,long sourceId,long mapId){
        Uri faceUri = null;
        // Searches the list cached by getFaceSourceList: first the package with package_id equal
        // to sourceId, then its entry with id equal to mapId. Returns null when no pair matches.
        for (FaceSourceBean faceSourceBean : mFaceSourceBeans) {
            if(faceSourceBean.package_id == sourceId){
                for (FaceChildBean faceChildBean : faceSourceBean.maps) {
                    if(faceChildBean.id == mapId){
                        return getLocalFaceGif(account,faceSourceBean,faceChildBean);
                    }
                }
            }
        }
        return faceUri;
    }

    public boolean isLocalSourceExist(Account account, FaceBean faceBean) {
        File filesDir = BaseApplication.app.getFaceDirByAccount(account);
        // A package counts as installed when a folder named after its id exists in the account's
        // face directory; this is the same folder getFaceSourceList reads and deleteFace removes.
        String downloadFilePath = filesDir + "/" + faceBean.id;
        File file = new File(downloadFilePath);
        return file.exists();
    }

    private String getFileName(String url){
        // Takes the text after the last slash, e.g. a URL ending in /p/abc.zip gives abc.zip.
        // split drops trailing empty strings, so a URL ending in a slash yields the segment before
        // it.
        String[] strings = url.split("/");
        String filename = strings[strings.length - 1];
        return filename;
    }

    public boolean isLocalZipExists(FaceBean faceSourceBean) {
        // Downloaded zips are kept in the shared face directory, not the per-account one, so one
        // archive can serve any account that unpacks it.
        File filesDir = BaseApplication.app.getFaceDir();
        String filename = getFileName(faceSourceBean.downloadUrl);
        String downloadFilePath = filesDir + "/" + filename;
        File file = new File(downloadFilePath);
        return file.exists();
    }

    public File getLocalZip(FaceBean faceSourceBean) {
        // Gives the same path isLocalZipExists checks, whether or not the file exists yet.
        File filesDir = BaseApplication.app.getFaceDir();
        String filename = getFileName(faceSourceBean.downloadUrl);
        String downloadFilePath = filesDir + "/" + filename;
        File file = new File(downloadFilePath);
        return file;
    }

    public Controller getFaceCenterList(final Account account, final boolean needCache,
                                          final int pageNum, final int pageSize, final Listener<FaceCenterListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache is consulted only for the first page and only when asked; later
                    // pages go straight to the server.
                    if (1 == pageNum) {
                        if (needCache) {
                            CacheResult<FaceCenterListBean> cacheResult = account.getLocalFaceStore().getFaceCenterList(pageNum, pageSize);
                            if (null != cacheResult && null != cacheResult.result) {
                                callCacheComplete(controller, cacheResult.result);
                            } else {
                                callCacheFail(controller);
                            }
                        }
                    }
                    // The server call is queued on an HTTP thread from inside the IO task, so a
                    // cached first page reaches the listener before the network request begins.
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A controller cancelled while waiting skips the request and gets
                                // no further callbacks from this task.
                                if (!controller.isCancel()) {
                                    FaceCenterListBean list = account.getmRemoteFaceStore().getFaceCenterList(controller.getTag(), pageNum, pageSize);
                                    if (null == list) {
                                        // A null reply is turned into a ClientException so the
                                        // listener gets an error instead of an empty page.
                                        throw new ClientException();
                                    }
                                    // An absent maps list is replaced with an empty one, so
                                    // listeners can iterate it without a null check.
                                    if(list.maps == null){
                                        list.maps = new ArrayList<>();
                                    }
                                    callNext(controller, list);
                                    callComplete(controller);
                                    // Only the first page is cached, matching the first-page-only
                                    // cache read above; the write happens after the listener has
                                    // been notified.
                                    if (1 == pageNum) {
                                        account.getLocalFaceStore().saveFaceCenterList(list, pageNum, pageSize);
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
                    callError(controller, new ClientException("获取数据失败"));
                    e.printStackTrace();
                }
            }
        });
        return controller;
    }

    private FaceUseListBean filteFace(Account account,FaceUseListBean useList){
        // Iterates a copy so that removing from useList.useList inside the loop does not break the
        // iteration. The passed bean is changed in place and also returned.
        List<FaceBean> temp = new ArrayList<>();
        temp.addAll(useList.useList);
        for (FaceBean faceBean : temp) {
            if(!isLocalSourceExist(account,faceBean)){
                useList.useList.remove(faceBean);
            }
        }
        return useList;
    }

    public Controller getFaceUseList(final Account account, final Listener<FaceUseListBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // Reads only the local store, keeping just the entries whose package folder exists;
        // nothing is fetched from the server here.
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                        FaceUseListBean faceUseListBean = account.getLocalFaceStore().getFaceUserList();
                        if (null != faceUseListBean) {
                            callNext(controller,filteFace(account,faceUseListBean));
                            callComplete(controller);
                        } else {
                            // A use list never saved locally is reported as an error with the
                            // message "暂无数据" (no data) instead of an empty result.
                            callError(controller, new ClientException("暂无数据"));
                        }
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("获取数据失败"));
                    e.printStackTrace();
                }
            }
        });
        return controller;
    }

    public Controller getFaceBuyList(final Account account, final boolean needCache,
                                     final int pageNum, final int pageSize, final Listener<FaceBuyListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same cache-then-network flow as getFaceCenterList, for the purchase records.
                    if (1 == pageNum) {
                        if (needCache) {
                            CacheResult<FaceBuyListBean> cacheResult = account.getLocalFaceStore().getFaceBuyList(pageNum, pageSize);
                            if (null != cacheResult && null != cacheResult.result) {
                                callCacheComplete(controller, cacheResult.result);
                            } else {
                                callCacheFail(controller);
                            }
                        }
                    }
                    runToAsyncThreadWithHttp(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!controller.isCancel()) {
                                    FaceBuyListBean list = account.getmRemoteFaceStore().getFaceBuyList(controller.getTag(), pageNum, pageSize);
                                    if (null == list) {
                                        throw new ClientException();
                                    }
                                    // An absent buyRecords list becomes an empty one before
                                    // delivery.
                                    if(list.buyRecords == null){
                                        list.buyRecords = new ArrayList<>();
                                    }
                                    callNext(controller, list);
                                    callComplete(controller);
                                    // Only page one is written back, so the cache always holds the
                                    // first page.
                                    if (1 == pageNum) {
                                        account.getLocalFaceStore().saveFaceBuyList(list, pageNum, pageSize);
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
                    callError(controller, new ClientException("获取数据失败"));
                    e.printStackTrace();
                }
            }
        });
        return controller;
    }

    public Controller getFaceDetail(final Account account, final boolean needCache,
                                    final long mapsId, final Listener<FaceDetailBean> listener) {
        final Controller controller = new Controller(account, listener, needCache);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                        // Unlike the paged lists, the detail cache is keyed by mapsId alone and is
                        // read whenever needCache is set.
                        if (needCache) {
                            CacheResult<FaceDetailBean> cacheResult = account.getLocalFaceStore().getFaceDetail(mapsId);
                            if (null != cacheResult && null != cacheResult.result) {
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
                                    FaceDetailBean list = account.getmRemoteFaceStore().getFaceDetail(controller.getTag(), mapsId);
                                    if (null == list) {
                                        throw new ClientException();
                                    }
                                    callNext(controller, list);
                                    callComplete(controller);
                                        // Every successful fetch overwrites the cached detail for
                                        // this mapsId.
                                        account.getLocalFaceStore().saveFaceDetail(list, mapsId);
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
                    callError(controller, new ClientException("获取数据失败"));
                    e.printStackTrace();
                }
            }
        });
        return controller;
    }

    public Controller buyFace(final Account account, final FaceBean faceBean, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, faceBean.id);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The purchase is sent to the server first; if it throws, the catch below runs
                    // and the local use list is left unchanged.
                    account.getmRemoteFaceStore().faceBuy(controller.getTag(), faceBean.id);
                    //更新本地数据
                    FaceUseListBean faceUseListBean = account.getLocalFaceStore().getFaceUserList();
                    // A missing stored list or missing inner list is created, so the first
                    // purchase on a new account still produces a saved use list.
                    if(faceUseListBean == null){
                        faceUseListBean = new FaceUseListBean();
                    }
                    if(faceUseListBean.useList == null){
                        faceUseListBean.useList = new ArrayList<>();
                    }
                    boolean isExists = false;
                    for (FaceBean bean : faceUseListBean.useList) {
                        if(bean.id == faceBean.id){
                            isExists = true;
                            break;
                        }
                    }
                    // A package bought again is not duplicated; a new one goes to the front, where
                    // reSortList will also place it first.
                    if(!isExists) {
                        faceUseListBean.useList.add(0, faceBean);
                    }
                    // The list is saved even when nothing was added, so a newly created empty list
                    // also reaches the store.
                    account.getLocalFaceStore().saveFaceUserList(faceUseListBean);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });
        return controller;
    }

    public Controller deleteFace(final Account account, final long mapsId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, mapsId);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server delete runs first; local data is touched only after it returns
                    // without an exception.
                    account.getmRemoteFaceStore().faceDelete(controller.getTag(), mapsId);
                    //更新本地数据
                    FaceUseListBean faceUseListBean = account.getLocalFaceStore().getFaceUserList();
                    if(faceUseListBean == null){
                        faceUseListBean = new FaceUseListBean();
                    }
                    if(faceUseListBean.useList == null){
                        faceUseListBean.useList = new ArrayList<>();
                    }
                    FaceBean temp = null;
                    for (FaceBean faceBean : faceUseListBean.useList) {
                        if(faceBean.id == mapsId){
                            temp = faceBean;
                            break;
                        }
                    }
                    // The use list is rewritten only when it actually contained the id.
                    if(temp != null) {
                        faceUseListBean.useList.remove(temp);
                        account.getLocalFaceStore().saveFaceUserList(faceUseListBean);
                    }
                    File f = new File(BaseApplication.app.getFaceDirByAccount(account) + "/"
                            + mapsId);
                    // The package folder is deleted in every case; commons-io's deleteDirectory
                    // returns without error when the folder does not exist.
                    FileUtils.deleteDirectory(f);
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("移除表情失败"));
                }
            }
        });
        return controller;
    }

    public Controller sortFace(final Account account, final FaceUseListBean faceUseListBean, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, faceUseListBean);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                        // The server receives the ids in the list's current order; the same bean
                        // is then saved as the local use list, so that order also drives
                        // reSortList.
                        account.getmRemoteFaceStore().faceSequence(controller.getTag(), getMapIdsString(faceUseListBean));
                        //更新本地数据
                        account.getLocalFaceStore().saveFaceUserList(faceUseListBean);
                        callNext(controller, true);
                        callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException("表情排序失败"));
                }
            }
        });
        return controller;
    }

    private List<Long> getMapIdsString(FaceUseListBean faceUseListBean) {
        // Keeps list order, e.g. entries with ids 7 then 3 give [7, 3].
        List<Long> ids = new ArrayList<>();
        for (FaceBean faceBean : faceUseListBean.useList) {
            ids.add(faceBean.id);
        }
        return ids;
    }

    public Controller checkFaceUpdate(final Account account,
                                                    final FaceUpdateListener listener) {
        // The controller has no listener; results go to the separate FaceUpdateListener, and
        // failures only through callError on the controller.
        final Controller controller = new Controller(account, null);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    //查询是否更新
                    FaceUseListBean faceUseListBean = account.getmRemoteFaceStore().getUseFaceList(controller.getTag());
                    // The server's use list replaces the stored one before any files are touched.
                    account.getLocalFaceStore().saveFaceUserList(faceUseListBean);
                    //遍历本地表情列表
                    File dir = BaseApplication.app.getFaceDirByAccount(account);
                    String[] temps = dir.list();
                    // Every unpacked package folder for the account is removed, so the loop below
                    // treats each package in the server list as missing and sets it up again.
                    for (String temp : temps) {
                        File f = new File(BaseApplication.app.getFaceDirByAccount(account) + "/" + temp);
                        FileUtils.deleteDirectory(f);
                    }
                    if(faceUseListBean != null && faceUseListBean.useList != null) {
                        for (FaceBean serverFaceBean : faceUseListBean.useList) {
                            if (!isLocalSourceExist(account, serverFaceBean)) {
                                File filesDir = BaseApplication.app.getFaceDir();
                                String filename = getFileName(serverFaceBean.downloadUrl);
                                // The zip path sits in the shared face directory under the URL's
                                // file name; the same path is used for downloading and unzipping.
                                Uri destinationUri = Uri.parse(filesDir + "/" + filename);
                                File unZipFolder = BaseApplication.app.getFaceDirByAccount(account);
                                if (!isLocalZipExists(serverFaceBean)) {
                                    // When the zip is not on disk it is downloaded, and the
                                    // DownloadFaceEvent carries the account folder the archive
                                    // should be unpacked into.
                                    DownloadController.getInstance().download(serverFaceBean.downloadUrl, new File(destinationUri.getPath()), new DownloadFaceEvent(unZipFolder));
                                } else {
                                    // When the zip is already present it is unpacked straight into
                                    // the account's face directory, with no download.
                                    BusinessControllers.getInstance().unZipFolder(account, destinationUri, Uri.fromFile(unZipFolder), null);
                                }
                            }
                        }
                    }
                    // The listener is called once the loop has scheduled or unpacked every
                    // package; it does not wait for DownloadController to report a finished
                    // download.
                    if (listener != null) {
                        listener.onFaceUpdateSuccess();
                    }
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    callError(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }


    /**
     * Callback for checkFaceUpdate, invoked on the worker thread once the server list has been
     * applied.
     */
    public interface FaceUpdateListener {
        public void onFaceUpdateSuccess();
    }
}
