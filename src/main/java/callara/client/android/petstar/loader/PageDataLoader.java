/*
 * Drives paged loading for a RecyclerView, AbsListView or StickyListHeadersListView. A Mugen
 * attacher watches scrolling and, when the list nears its end and no load is running, calls the
 * abstract loadNextPageData with the current cursor. Subclasses do the actual fetch and report
 * progress through the Listener they are handed, which is the internal mListener. That listener
 * keeps the shared state: it flags loading, advances the cursor after each result, updates the
 * loading, load-more and pull-to-refresh views, and forwards every event to an optional delegate
 * listener. The cursor is either a page number counting up from 1 or a time value taken from each
 * result.
 */
package callara.client.android.petstar.loader;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.BasePageBean;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickylistheaders.StickyListHeadersListView;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.executor.MainThreadExecutor;

/**
 * @Description:分页数据加载器
 */
public abstract class PageDataLoader<T extends BasePageBean> {

    /**
     * Bundle keys under which saveInstanceState writes the cursor and restoreInstanceState reads
     * it back.
     */
    private static final String KEY_LAST_PAGE_NEXT_NO = "pageNextNo";
    private static final String KEY_LAST_PAGE_NUM = "pageNum";

    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Cursor passed to the loader as pageNextNo. It is a page number starting at 1 when
     * isUsePageNo is set; otherwise it is a time value starting at 0 and replaced by result.time
     * after each page.
     */
    private long mPageNextNo = 0;
    /**
     * Number of the next page to request, starting at 1 and incremented once per onNext in both
     * modes.
     */
    private int mPageNum = 1;
    /**
     * Overwritten by init in every constructor, so this default of 20 never reaches a request.
     */
    private int mPageSize = 20;
    private boolean isUsePageNo = false;

    /**
     * Handed to each attacher through setLoadMoreOffset. Every constructor calls init before
     * building the attacher so that this value is already set.
     */
    private int mLoadMoreOffset;
    /**
     * Set in onStart and cleared in onComplete or onError. The attacher's isLoading callback
     * returns it, so scrolling does not start a second request while one is running.
     */
    private boolean isLoading = false;
    /**
     * Optional outside listener. mListener forwards each event to it after its own view updates,
     * except in onNext, where the delegate is called before the cursor advances.
     */
    private Listener<T> mDelegateListener;

    private Listener<T> mListener = new Listener<T>() {
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            // A cursor of 1 or less marks the first page in either mode (1 for page numbers, 0 for
            // time), so the load-more footer is hidden. Any later page shows the footer with its
            // loading text.
            if (mPageNextNo <= 1L) {

                if (mLoadMoreView != null) {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            } else {

                if (mLoadMoreView != null) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                }
            }
            if (mDelegateListener != null) {//开始加载
                mDelegateListener.onStart(controller);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, T result, Object... other) {
            if (mDelegateListener != null) {//加载缓存完成
                mDelegateListener.onCacheComplete(controller, result, other);
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            // Only the first page sets the loading text when the cache misses; for later pages the
            // loading view is left as it is.
            if (mPageNextNo <= 1L) {//第一页没有缓存,显示加载中
                if (mLoadingView != null) {

                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }
            if (mDelegateListener != null) {//加载缓存失败
                mDelegateListener.onCacheFail(controller);
            }
        }

        @Override
        public void onNext(Controller controller, T result, Object... other) {
            // The delegate runs first, so it still sees the cursor of the page just delivered; the
            // cursor moves on only after it returns.
            if (mDelegateListener != null) {//加载完成
                mDelegateListener.onNext(controller, result, other);
            }
            // In page-number mode, 1 becomes 2 after the first page and 2 becomes 3 after the
            // next. In time mode the next cursor is the time carried by this result, so the result
            // must be non-null here.
            if(isUsePageNo){
                mPageNextNo++;
            }else{
                mPageNextNo = result.time;
            }
            // Counts delivered pages in both modes; isLoadFirst and the saved state rely on this
            // count.
            mPageNum ++;
        }

        @Override
        public void onComplete(Controller controller) {
            // Clearing the flag lets the attacher trigger the next page on further scrolling.
            isLoading = false;
            if (mLoadingView != null) {

                mLoadingView.setLoading(false);//设置加载状态为false
            }
            // Switches the footer to its no-more text after every completed load; onStart switches
            // it back to loading text when the next later page begins.
            setNoMoreText();
            if (mPullToRefreshView != null) {
                // Refresh completion is posted 300 ms later on the main thread. The delegate's
                // onComplete below runs without waiting for it.
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mPullToRefreshView.setRefreshComplete();//设置刷新完成
                    }
                }, 300);
            }
            if (mDelegateListener != null) {//加载完成 后续回调,默认无延迟时间
                mDelegateListener.onComplete(controller);
            }
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            isLoading = false;
            setNoMoreText();
            // Load-more is turned back on and restarted after a failure so scrolling can retry.
            // The refresh spinner is released after 200 ms.
            setLoadMoreEnabled(true);
            if (mPullToRefreshView != null) {
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mPullToRefreshView.setRefreshComplete();
                    }
                }, 200);
            }
            if (mDelegateListener != null) {//加载失败 后续回调
                mDelegateListener.onError(controller,e);
            }
        }
    };

    /**
     * Each constructor sets the paging mode, page size and offset first, then builds the scroll
     * attacher for the given list. Scroll events can optionally be passed on to
     * delegateOnScrollListener.
     */
    public PageDataLoader(RecyclerView recyclerView, RecyclerView.OnScrollListener delegateOnScrollListener, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initRecyclerView(recyclerView,delegateOnScrollListener);
    }

    public PageDataLoader(RecyclerView recyclerView, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initRecyclerView(recyclerView,null);
    }

    public PageDataLoader(AbsListView absListView, AbsListView.OnScrollListener delegateOnScrollListener, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initAbsListView(absListView,delegateOnScrollListener);
    }

    public PageDataLoader(AbsListView absListView, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initAbsListView(absListView,null);
    }

    public PageDataLoader(StickyListHeadersListView listView, AbsListView.OnScrollListener delegateOnScrollListener, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initStickyListHeadersListView(listView,delegateOnScrollListener);
    }

    public PageDataLoader(StickyListHeadersListView listView, boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        init(isUsePageNo,pageSize, loadMoreOffset);
        initStickyListHeadersListView(listView,null);
    }

    /**
     * Restores the cursor after recreation and re-arms load-more. If the bundle lacks the keys,
     * Bundle returns 0 for both, which the loader treats as a first page. With a null bundle the
     * current values stay.
     */
    public void restoreInstanceState(Bundle savedInstanceState){
        if(savedInstanceState != null){
            mPageNextNo = savedInstanceState.getLong(KEY_LAST_PAGE_NEXT_NO);
            mPageNum = savedInstanceState.getInt(KEY_LAST_PAGE_NUM);
        }

        if(mLoadMoreAttacher!=null) {
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            mLoadMoreAttacher.start();
        }
    }

    /**
     * Writes both cursor values under the keys read by restoreInstanceState; a null bundle is
     * ignored.
     */
    public void saveInstanceState(Bundle outState){
        if(outState != null){
            outState.putLong(KEY_LAST_PAGE_NEXT_NO,mPageNextNo);
            outState.putInt(KEY_LAST_PAGE_NUM,mPageNum);
        }
    }

    /**
     * Resets the cursor to the first page of the chosen mode, using the same values
     * loadFirstPageData uses. It also stores the page size and load-more offset for later
     * requests.
     */
    private void init(boolean isUsePageNo,int pageSize, int loadMoreOffset) {
        if(isUsePageNo){
            mPageNextNo = 1L;
            mPageNum = 1;
        }else{
            mPageNextNo = 0;
            mPageNum = 1;
        }
        this.isUsePageNo = isUsePageNo;
        this.mPageSize = pageSize;
        this.mLoadMoreOffset = loadMoreOffset;
    }

    /**
     * AbsListView绑定加载事件
     *
     * @param absListView
     */
    public void attachLoadMoreAttacher(AbsListView absListView) {
        attachLoadMoreAttacher(absListView, null);
    }

    /**
     * RecyclerView绑定加载事件
     *
     * @param recyclerView
     */
    public void attachLoadMoreAttacher(RecyclerView recyclerView) {
        attachLoadMoreAttacher(recyclerView, null);
    }

    /**
     * StickyListHeadersListView绑定加载事件
     *
     * @param listView
     */
    public void attachLoadMoreAttacher(StickyListHeadersListView listView) {
        attachLoadMoreAttacher(listView, null);
    }

    /**
     * 取消加载
     */
    public void cancelLoadMoreAttacher() {
        // Clears the delegate scroll listener on the current attacher. The attacher reference
        // itself is kept, so isLoadMoreEnabled still works.
        if (mLoadMoreAttacher != null) {
            mLoadMoreAttacher.setOnScrollListener(null);
        }
    }

    /**
     * Replaces the attacher built by the constructor with a new one on the given view, and the old
     * reference is dropped. The callbacks read the cursor fields at the moment loading is
     * triggered.
     */
    public void attachLoadMoreAttacher(AbsListView absListView, AbsListView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(absListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    public void attachLoadMoreAttacher(RecyclerView recyclerView, RecyclerView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(recyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    public void attachLoadMoreAttacher(StickyListHeadersListView listView, AbsListView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(listView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        this.mLoadMoreView = loadMoreView;
    }

    public void setLoadingView(LoadingView loadingView) {
        this.mLoadingView = loadingView;
    }
    public void setPullToRefreshView(PullToRefreshView pullToRefreshView) {
        this.mPullToRefreshView = pullToRefreshView;
    }

    /**
     * Builds the attacher used from construction on. onLoadMore reads mPageNextNo and mPageNum
     * when it fires, so it sees the cursor as advanced by onNext.
     */
    private void initRecyclerView(RecyclerView recyclerView, RecyclerView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(recyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    private void initAbsListView(AbsListView listView, AbsListView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(listView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    private void initStickyListHeadersListView(StickyListHeadersListView stickyListHeadersListView, AbsListView.OnScrollListener delegateOnScrollListener) {
        mLoadMoreAttacher = Mugen.with(stickyListHeadersListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        mLoadMoreAttacher.setOnScrollListener(delegateOnScrollListener);
        mLoadMoreAttacher.setLoadMoreOffset(mLoadMoreOffset);
    }

    public void setDelegateLoadListener(Listener<T> listener) {
        mDelegateListener = listener;
    }

    /**
     * Resets the cursor before asking the subclass for the first page. For example, page-number
     * mode with page size 20 calls loadFirstPageData(mListener, needCache, 1, 1, 20); time mode
     * passes 0 as the cursor.
     */
    public void loadFirstPageData(boolean needCache) {
        if(isUsePageNo){
            mPageNextNo = 1L;
            mPageNum = 1;
        }else{
            mPageNextNo = 0;
            mPageNum = 1;
        }
        loadFirstPageData(mListener, needCache, mPageNextNo, mPageNum, mPageSize);
    }

    public void loadNextPageData() {
        loadNextPageData(mListener, mPageNextNo, mPageNum, mPageSize);
    }

    /**
     * True until the first page's onNext has run, since mPageNum only grows past 1 there. It is
     * also true after a restore that found no saved value (0).
     */
    public boolean isLoadFirst() {
        return mPageNum <= 1;
    }

    public boolean isLoading(){
        return isLoading;
    }

    /**
     * Relies on an attacher existing; every constructor creates one.
     */
    public boolean isLoadMoreEnabled(){
        return mLoadMoreAttacher.isLoadMoreEnabled();
    }

    /**
     * Returns the page count, the same value as getPageNum, not the cursor from getPageNextNo.
     */
    public int getPageNextNum() {
        return mPageNum;
    }

    public long getPageNextNo() {
        return mPageNextNo;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Enabling also restarts the attacher so it can fire again; disabling only clears the flag.
     */
    public void setLoadMoreEnabled(boolean b) {
        if(mLoadMoreAttacher != null) {
            if (b) {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            }
        }
    }

    /**
     * Shows the loading state directly; onComplete hides it again.
     */
    public void setLoading() {
        if(mLoadingView!=null) {
          mLoadingView.setLoading(true);
        }
    }
    private void setNoMoreText() {
        if(mLoadMoreView!=null) {
            mLoadMoreView.noMoreText();
        }
    }

    /**
     * 设置没有数据时视图显示
     */
    public void setNoDataVisible(String string) {
        if (mLoadingView != null) {
            mLoadingView.setNoDataVisible(string);
        }
    }
    /**
     * 设置没有数据时显示的图片
     */
    public void setNoDataDrawable(int res) {
        if (mLoadingView != null) {
            mLoadingView.setNoDataDrawable(res);
        }
    }
    public void setNoDataButtonVisible(String string, LoadingView.OnLoadingViewClickNoDataListener listener) {
        if (mLoadingView != null) {
            mLoadingView.setNoDataButtonShow(string);
            mLoadingView.setOnNoDataViewListener(listener);
        }
    }

    /**
     * Shows the failure view with the given text. Tapping it restarts from the first page without
     * cache, which resets the cursor.
     */
    public void setLoadFail(String failText) {
        if (mLoadingView != null) {
            mLoadingView.setLoadFailVisible(failText);
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    loadFirstPageData(false);
                }
            });
        }
    }
    /**
     * Same as the text variant, but shows the failure view with its own default content.
     */
    public void setLoadFail() {
        if (mLoadingView != null) {
            mLoadingView.setLoadFailVisible(true);
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    loadFirstPageData(false);
                }
            });
        }
    }
    /**
     * Sets the cursor directly with no mode check. The next request and the first-page test in
     * onStart use the value as it is.
     */
    public void setPageNextNo(long pageNextNo) {
        mPageNextNo = pageNextNo;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    /**
     * Subclasses fetch the first page here and report through the given listener's callbacks. The
     * loading flag, cursor and views only change through onStart, the cache callbacks, onNext,
     * onComplete and onError.
     */
    public abstract void loadFirstPageData(Listener<T> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize);

    /**
     * Called on scroll and by loadNextPageData() with the current cursor. If the listener's
     * onComplete or onError is never called, isLoading stays true and scrolling requests no more
     * pages.
     */
    public abstract void loadNextPageData(Listener<T> listener, long pageNextNo, int pageNum, int pageSize);
}
