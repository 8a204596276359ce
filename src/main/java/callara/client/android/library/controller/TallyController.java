/*
 * Exposes tally book and category operations as asynchronous calls that report through a
 * Controller and its Listener. Each call first runs callStart. Read calls then load a cached copy
 * from the account's local tally store on the IO command queue and report it through
 * callCacheComplete or callCacheFail. After that they fetch from the remote store on the HTTP
 * thread, skip the fetch if the controller was cancelled, report callNext then callComplete, and
 * save the fresh result locally. Write calls go straight to the remote store on the HTTP thread.
 * Only delTally also edits the cached list and posts a TallyDeleteEvent.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyCategoryBean;
import callara.client.android.library.bean.TallyCategoryListBean;
import callara.client.android.library.bean.TallyListBean;
import callara.client.android.library.bean.TallyReportListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.tally.TallyDeleteEvent;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.ClientException;

import java.util.Iterator;

import yourpet.client.android.corelibrary.EventBusUtil;

public class TallyController extends BaseControllers{
	public static TallyController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		public static final TallyController INSTANCE = new TallyController();
	}

	private TallyController() {

	}

	/**
	 * Loads the summary report for date. Both the cache lookup and the saved copy are keyed by
	 * that date, so a cached report for one date is never shown for another.
	 */
	public Controller summaryReport(final Account account, final boolean needCache,final long date,final Listener<TallyReportListBean> listener) {
		final long createTime =date;
		final Controller controller = new Controller(account, listener,createTime);
		callStart(controller);
		runToAsyncCommandQueueWithIO(new Runnable() {
			@Override
			public void run() {
				try {
					// With needCache false, no cache callback fires, and the listener gets only
					// the network result or an error.
					if (needCache) {
						CacheResult<TallyReportListBean> cacheResult = account.getLocalTallyStore().getSummaryReport(createTime);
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
								// Cancellation is checked once, before the request. A controller
								// cancelled during the request still gets callNext and
								// callComplete.
								if (!controller.isCancel()) {
									TallyReportListBean result = account.getRemoteTallyStore().summaryReport(createTime);
									if (result != null) {
										callNext(controller, result);
										callComplete(controller);
										// The result is saved after the listener has been told, so
										// a failure while saving comes after callComplete and
										// leads to callError as well.
										account.getLocalTallyStore().saveSummaryReport(result,createTime);
									} else {
										// A null remote result is turned into a ClientException so
										// the listener gets callError, not silence.
										throw new ClientException();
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

	/**
	 * Fetches one page of tally books for the given pageSize, pageNum and time.
	 */
	public Controller getTallybookList(final Account account, final boolean needCache, final int pageSize,final int pageNum, final long time,final Listener<TallyListBean> listener) {
			final Controller controller = new Controller(account, listener,pageSize ,time);
		callStart(controller);
		runToAsyncCommandQueueWithIO(new Runnable() {
			@Override
			public void run() {
				try {
					if (needCache) {
						// The cached list is read with no paging arguments, so needCache returns
						// whatever page was saved last, whichever page is asked for.
						CacheResult<TallyListBean> cacheResult = account.getLocalTallyStore().getTallybookList();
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
									TallyListBean result = account.getRemoteTallyStore().listTallybook(pageSize,time,pageNum);
									if (result != null) {
										callNext(controller, result);
										callComplete(controller);
										// Each fetched page replaces the stored list. After
										// loading page 2, the cache holds page 2 only.
										account.getLocalTallyStore().saveTallybookList(result);
									} else {
										throw new ClientException();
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

	/**
	 * Deletes a tally book. Success is reported as true, followed by a TallyDeleteEvent on the
	 * common event bus.
	 */
	public Controller delTally(final Account account, final TallyBean bean,Listener<Boolean> listener){
		final Controller controller = new Controller(account, listener,bean);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try{
					// The cached copy is edited before the remote call. The first entry with a
					// matching tallybookId is removed and the list saved, and this edit is kept
					// even when the remote delete throws.
					CacheResult<TallyListBean> cacheResult = account.getLocalTallyStore().getTallybookList();
					if(cacheResult!=null&&cacheResult.result!=null&&cacheResult.result.tallybooks!=null){
						Iterator<TallyBean> iter = cacheResult.result.tallybooks.iterator();
						while (iter.hasNext()) {
							TallyBean tallyBean = iter.next();
							if (tallyBean.tallybookId==bean.tallybookId) {
								iter.remove();
								break;
							}
						}
						account.getLocalTallyStore().saveTallybookList(cacheResult.result);
					}
					// A remote failure throws here, so callNext, callComplete and the delete event
					// happen only after the server call returns.
					account.getRemoteTallyStore().delTally(bean.tallybookId);
					callNext(controller, true);
					callComplete(controller);
					EventBusUtil.getInstance().getCommonEventBus().post(new TallyDeleteEvent(bean));
				} catch (ClientException e) {
					callError(controller, e);
				} catch (Exception e) {
					callError(controller, new ClientException("移除表情失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Sends the edited fields to the remote store only. No cached list is touched, and success is
	 * reported as true.
	 */
	public Controller updateTally(final Account account, final long tallyId, final long time, final long category, final long money,final String content, final String imagePath,Listener<Boolean> listener){
		final Controller controller = new Controller(account, listener,tallyId);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try{
					account.getRemoteTallyStore().updateTally(tallyId,time,category,money,content,imagePath);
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
	/**
	 * Creates a tally remotely and returns the bean the server sent, filled in with the values
	 * passed here.
	 */
	public Controller addTally(final Account account, final long time, final TallyCategoryBean category, final long money, final String content,final String imagePath,Listener<TallyBean> listener){
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try{
					// If the remote store returns null, the field writes below throw
					// NullPointerException, which the generic catch turns into callError.
					TallyBean result=account.getRemoteTallyStore().addTally(time,category.id,money,content,imagePath);

					// These fields are copied from the arguments, not read back from the server.
					// name comes from the category, and both url and icon are set to imagePath.
					result.content=content;
					result.createTime=time;
					result.money=money;
					result.url=imagePath;
					result.name=category.name;
					result.icon=imagePath;

					callNext(controller, result);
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
	/**
	 * Deletes a category remotely and reports true. No cached category list is changed, so a later
	 * categoryList can show it from cache until the network result arrives.
	 */
	public Controller delCategory(final Account account, final long id, final Listener<Boolean> listener){
		final Controller controller = new Controller(account, listener,id);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try{
					account.getRemoteTallyStore().delCategory(id);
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
	/**
	 * Creates a category by name and passes the bean returned by the remote store to the listener
	 * unchanged, which may be null.
	 */
	public Controller addCategory(final Account account,final String name, final Listener<TallyCategoryBean> listener){
		final Controller controller = new Controller(account, listener,name);
		callStart(controller);
		runToAsyncThreadWithHttp(new Runnable() {
			@Override
			public void run() {
				try{
					TallyCategoryBean category = account.getRemoteTallyStore().addCategory(name);
					callNext(controller, category);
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
	/**
	 * Same cache-then-network flow as the other read calls, but with no needCache flag: the cached
	 * category list is always read, and it always reports either callCacheComplete or
	 * callCacheFail.
	 */
	public Controller categoryList(final Account account, final Listener<TallyCategoryListBean> listener) {
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncCommandQueueWithIO(new Runnable() {
			@Override
			public void run() {
				try {
						CacheResult<TallyCategoryListBean> cacheResult = account.getLocalTallyStore().getTallyCategoryList();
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
									TallyCategoryListBean result = account.getRemoteTallyStore().categoryList();
									if (result != null) {
										callNext(controller, result);
										callComplete(controller);
										account.getLocalTallyStore().saveTallyCategoryList(result);
									} else {
										throw new ClientException();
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
}
