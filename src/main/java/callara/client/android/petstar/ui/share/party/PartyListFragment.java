/*
 * Shows a paged, pull-to-refresh list of parties in one of two modes, chosen by the "type"
 * argument: all parties, or only the parties in the user's feed. refreshData and loadMoreData both
 * go through loadData. It cancels the previous request and asks PartyController for one page
 * starting at the cursor mPageNextNo. One of the two listeners then fills the shared mPartyBeans
 * list, hands a copy to the adapter and stores the cursor the server returns. Subscribe and
 * unsubscribe events from the common event bus edit the same list in place. Rows use one of two
 * layouts, depending on whether a party carries shares, and each layout is bound by its own
 * holder.
 */
package callara.client.android.petstar.ui.share.party;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.PartyController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.http.bean.AllPartyListBean;
import callara.client.android.library.http.bean.FeedPartyListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class PartyListFragment extends PetstarFragment implements AdapterView.OnItemClickListener {

	/**
	 * Values of the "type" argument; onViewCreated maps any other value to TYPE_ALL_PARTY.
	 */
	public static final int TYPE_ALL_PARTY = 0;
	public static final int TYPE_FEED_PARTY = 1;

	private LoadMoreView mLoadMoreView;
	private PullToRefreshView mPullToRefreshView;
	private BaseAttacher mLoadMoreAttacher;
	
	/**
	 * Every use of this helper is null-checked, and it is enabled only while the list holds more
	 * than three parties.
	 */
	private StikkyViewUtils mStikkyViewUtils;
	/**
	 * True from a listener's onStart until its onNext or onError. Mugen reads it through
	 * isLoading() so it does not fire another load-more while a page is in flight.
	 */
	private boolean isLoading;
	private ListView mSharePartyListView;
	private PartiesListAdapter mPartiesListAdapter;
	
	/**
	 * Single list behind both modes. The listeners append pages to it and the event handlers edit
	 * it, while the adapter only sees the copy made on each setData.
	 */
	private final LinkedList<PartyBean> mPartyBeans = new LinkedList<PartyBean>();
	/**
	 * Paging cursor sent with each request. refreshData resets it to 0 and each onNext with a
	 * result replaces it with result.time. A value of 0 or 1 makes the listeners clear the list,
	 * and any value above 0 shows the load-more footer.
	 */
	private long mPageNextNo = 1;
	private final int mPageSize = 10;
	private LayoutInflater mLayoutInflater;

	/**
	 * Request currently in flight; it is cancelled before each new load and in onDestroy.
	 */
	private Controller mLastController;
	
	private int mType = TYPE_ALL_PARTY;

	private LoadingView mLoadingView;

	private StikkyViewUtils.GetStikkyAnimationViewCallBack mGetStikkyAnimationViewCallBack;
	
	/**
	 * Guards initData so the first load is started at most once per fragment instance.
	 */
	private boolean isInitData = false;
	/**
	 * Set when a feed-mode subscribe event brings a party with no shares; onResume then refreshes
	 * the feed once and clears it.
	 */
	private boolean hasNewMySubEvent = false;

	/**
	 * autoInitData decides whether onActivityCreated starts the first load itself or leaves it to
	 * a later call to initData.
	 */
	public static PartyListFragment newAllPartiesInstance(boolean autoInitData){
		PartyListFragment shareListFragment = new PartyListFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("type",TYPE_ALL_PARTY);
		bundle.putBoolean("autoInitData",autoInitData);
		shareListFragment.setArguments(bundle);
		
		return shareListFragment;
	}
	
	public static PartyListFragment newAllPartiesInstance(){
		return newAllPartiesInstance(true);
	}
	
	/**
	 * Feed counterpart of newAllPartiesInstance, storing TYPE_FEED_PARTY under the same "type"
	 * key.
	 */
	public static PartyListFragment newFeedPartiesInstance(boolean autoInitData){

		PartyListFragment shareListFragment = new PartyListFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("type",TYPE_FEED_PARTY);
		bundle.putBoolean("autoInitData",autoInitData);
		shareListFragment.setArguments(bundle);
		
		return shareListFragment;
	}
	
	public static PartyListFragment newFeedPartiesInstance(){
		return newFeedPartiesInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept because the adapter and row holders inflate rows with it and read its context.
		this.mLayoutInflater = inflater;
		return this.mLayoutInflater.inflate(R.layout.fragment_share_party_list, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mType = getArguments().getInt("type");
		
		// Unknown types fall back to all parties, so loadData always finds a matching branch.
		if(mType != TYPE_ALL_PARTY && mType != TYPE_FEED_PARTY){
			mType = TYPE_ALL_PARTY;
		}
		
		mLoadMoreView = new LoadMoreView(getActivity());

		// load more View默认是隐藏的
		mLoadMoreView.setVisibility(View.GONE);

		mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

		mSharePartyListView = (ListView) view.findViewById(R.id.share_party_list_view);
		// Adding a footer makes ListView wrap the adapter, which is why onItemClick reads items
		// through parent.getAdapter() and null-checks them.
		mSharePartyListView.addFooterView(this.mLoadMoreView);
		mSharePartyListView.setDrawingCacheEnabled(false);
		mSharePartyListView.setSelector(R.color.transparent);
		mSharePartyListView.setCacheColorHint(0);
		mSharePartyListView.setDividerHeight(0);
		mSharePartyListView.setOnItemClickListener(this);
		mSharePartyListView.setFriction(0.021f);

		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
		// Pull-to-refresh reloads from page 0 without cache.
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshData(false);
			}
		});

		// Mugen calls onLoadMore when the list nears its end and skips the call while isLoading
		// returns true.
		mLoadMoreAttacher = Mugen.with(mSharePartyListView, new MugenCallbacks() {

			@Override
			public void onLoadMore() {
				loadMoreData();
			}

			@Override
			public boolean isLoading() {
				return isLoading;
			}
		});
		// The load-more offset is 5 on Wi-Fi and 2 otherwise, read once when the view is created.
		mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The wrapped adapter returns null for the footer position, so a tap on the load-more
		// footer is ignored. Any other row passes its party id and bean to
		// SharePartyDetailAcivity.launch.
		PartyBean partyBean = (PartyBean) parent.getAdapter().getItem(position);
		if(partyBean != null){
			SharePartyDetailAcivity.launch(getActivity(), partyBean.id,partyBean);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created before the bus is registered because both event handlers and all
		// listeners call mPartiesListAdapter.setData.
		this.mPartiesListAdapter = new PartiesListAdapter();
		mSharePartyListView.setAdapter(this.mPartiesListAdapter);
		EventBusUtil.getInstance().getCommonEventBus().register(this);
		if(getArguments().getBoolean("autoInitData")){
			initData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only feed mode reacts. A pending flag set by the subscribe handler triggers one uncached
		// refresh, and clearing the flag first stops repeat refreshes on later resumes.
		if(mType == TYPE_FEED_PARTY && hasNewMySubEvent){
			hasNewMySubEvent = false;
			refreshData(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the bus, detaches the adapter, empties the list and cancels the pending
		// request, in that order.
		EventBusUtil.getInstance().getCommonEventBus().unregister(this);
		if (mSharePartyListView != null) {
			mSharePartyListView.setAdapter(null);
		}
		if (mPartyBeans != null) {
			mPartyBeans.clear();
		}

		if (mLastController != null) {
			mLastController.cancelController();
		}
	}

	public void resetHeaderAnim(){
		if(mStikkyViewUtils != null){
			mStikkyViewUtils.reset();
		}
	}
	
	public void gotoListTop(){

		if(mSharePartyListView != null){

			// Jumps straight to the top when more than five rows are scrolled past; otherwise it
			// scrolls there smoothly.
			if (mSharePartyListView.getFirstVisiblePosition() > 5) {

				mSharePartyListView.setSelection(0);

			} else{

				mSharePartyListView.smoothScrollToPosition(0);
			}	
		}	
	}
	
	/**
	 * Starts the first load only once, with cache allowed, and sends no request if the list
	 * already holds rows.
	 */
	public void initData(){
		if(!isInitData){
			isInitData = true;
			if(mPartyBeans.isEmpty()){
				refreshData(true);
			}
		}
	}
	
	/**
	 * Resetting the cursor to 0 makes the listeners clear the list and hide the footer. When the
	 * cache misses it also makes them show the full loading view.
	 */
	private void refreshData(boolean isNeedCache){
		mPageNextNo = 0;
		loadData(isNeedCache);
	}
	
	/**
	 * Continues from the cursor left by the last onNext and never uses the cache.
	 */
	private void loadMoreData(){
		loadData(false);
	}
	
	/**
	 * Cancels the previous request, then asks PartyController for the page at mPageNextNo with
	 * mPageSize rows, using the listener that matches mType. The returned Controller is kept so it
	 * can be cancelled later.
	 */
	private void loadData(boolean needCache){
		if(mLastController != null){
			mLastController.cancelController();
		}
		if(mType == TYPE_ALL_PARTY){
			mLastController = PartyController.getInstance().getAllPartyList(getLoginAccount(), needCache, mPageNextNo,mPageSize, mGetAllPartyBeanListener);
		}else if(mType == TYPE_FEED_PARTY){
			mLastController = PartyController.getInstance().getFeedPartyList(getLoginAccount(), needCache, mPageNextNo,mPageSize, mGetFeedPartyBeanListener);
		}
	}

	public void setGetStikkyAnimationViewCallBack(StikkyViewUtils.GetStikkyAnimationViewCallBack getStikkyAnimationViewCallBack) {
		mGetStikkyAnimationViewCallBack = getStikkyAnimationViewCallBack;
	}

	/**
	 * Handles all-parties pages. Every callback first returns when getActivity() is null, so
	 * nothing is updated while the fragment is detached.
	 */
	private Listener<AllPartyListBean> mGetAllPartyBeanListener = new Listener<AllPartyListBean>() {

		@Override
		public void onStart(Controller controller) {
			if (getActivity() == null) {
				return;
			}
			isLoading = true;
			// A cursor above 0 means a load-more, so the footer shows its loading text; a refresh
			// hides the footer.
			if (mPageNextNo > 0) {
				// 显示下一页
				mLoadMoreView.setVisibility(View.VISIBLE);
				mLoadMoreView.loadMoreText();
			} else {
				// 隐藏footer
				mLoadMoreView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCacheComplete(Controller controller, AllPartyListBean result, Object... extra) {
			if (getActivity() == null) {
				return;
			}

			if (mPageNextNo <= 1) {
				mPartyBeans.clear();
			}
			if (result.activitys != null && !result.activitys.isEmpty()) {
				mPartyBeans.addAll(result.activitys);
				mPartiesListAdapter.setData(mPartyBeans);
			}
			if (mStikkyViewUtils != null) {
				// The sticky header is switched off when the list holds three rows or fewer.
				if (mPartyBeans.size() <= 3) {
					mStikkyViewUtils.setEnable(false);
				} else {
					mStikkyViewUtils.setEnable(true);
				}
			}
		}

		@Override
		public void onCacheFail(Controller controller) {
			if (getActivity() == null) {
				return;
			}
			// The full loading view appears only on a refresh (cursor 0) when the cache misses,
			// because no rows are on screen yet.
			if (mPageNextNo <= 0) {
				mLoadingView.setLoading("正在载入中,请稍候...");// 第一次加载
															// 加载动画
			}
		}

		@Override
		public void onNext(Controller controller, AllPartyListBean result, Object... extra) {
			if (getActivity() == null) {
				return;
			}

			if (mPageNextNo <= 1) {
				mPartyBeans.clear();
			}
			if (result != null) {
				if (result.activitys != null && !result.activitys.isEmpty()) {
					mPartyBeans.addAll(result.activitys);
				}
				// setData runs even for an empty page, so a cleared list also reaches the adapter.
				mPartiesListAdapter.setData(mPartyBeans);
				if (result.activitys != null && !result.activitys.isEmpty()) {
					// Load-more stays on while fewer rows are held than result.count. For example,
					// with count 25 and pages of 10, 10 and 5, it stays on after 10 and 20 rows
					// and turns off at 25. An empty page turns it off whatever the count.
					if (mPartyBeans.size() >= result.count) {
						mLoadMoreAttacher.setLoadMoreEnabled(false);
					} else {
						mLoadMoreAttacher.setLoadMoreEnabled(true);
						mLoadMoreAttacher.start();
					}
				} else {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				}
			}
			// An empty list after this page shows the mode's no-data message in place of the
			// loading view.
			if (!mPartyBeans.isEmpty()) {
				mLoadingView.setLoading(false);
			} else {
				if(mType == TYPE_ALL_PARTY){
					mLoadingView.setNoDataVisible("暂时没有活动哦");
				}else if(mType == TYPE_FEED_PARTY){
					mLoadingView.setNoDataVisible("您还没有订阅活动哦，赶紧去添加关注吧");
				}
			}

			if (mStikkyViewUtils != null) {
				if (mPartyBeans.size() <= 3) {
					mStikkyViewUtils.setEnable(false);
				} else {
					mStikkyViewUtils.setEnable(true);
				}
			}
			// The footer shows its no-more text after every page, and onStart switches it back to
			// loading text on the next load-more.
			mLoadMoreView.noMoreText();
			mPullToRefreshView.setRefreshComplete();
			if (result != null) {
				// The server supplies the next cursor; a null result leaves the old cursor in
				// place.
				mPageNextNo = result.time;
			}
			isLoading = false;
		}

		@Override
		public void onError(Controller controller, ClientException error) {
			if (getActivity() == null) {
				return;
			}
			if (mPartyBeans.isEmpty()) {
				mLoadingView.setLoadFailVisible(true);
				mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {

					@Override
					public void onClickFailView() {
						refreshData(false);
					}
				});
			} else {
				ToastUtils.show(getContext(), error.getDetail());
			}

			mLoadMoreView.noMoreText();
			mPullToRefreshView.setRefreshFail();
			mLoadMoreAttacher.setLoadMoreEnabled(true);
			isLoading = false;
		}
	};
	
	/**
	 * Same flow as the all-parties listener, applied to feed pages. Only the result type and the
	 * empty-feed message differ.
	 */
	private Listener<FeedPartyListBean> mGetFeedPartyBeanListener = new Listener<FeedPartyListBean>() {

		@Override
		public void onStart(Controller controller) {
			if (getActivity() == null) {
				return;
			}
			isLoading = true;
			if (mPageNextNo > 0) {
				// 显示下一页
				mLoadMoreView.setVisibility(View.VISIBLE);
				mLoadMoreView.loadMoreText();
			} else {
				// 隐藏footer
				mLoadMoreView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCacheComplete(Controller controller, FeedPartyListBean result, Object... extra) {
			if (getActivity() == null) {
				return;
			}

			if (mPageNextNo <= 1) {
				mPartyBeans.clear();
			}
			if (result.activitys != null && !result.activitys.isEmpty()) {
				mPartyBeans.addAll(result.activitys);
				mPartiesListAdapter.setData(mPartyBeans);
			}
			if (mStikkyViewUtils != null) {
				if (mPartyBeans.size() <= 3) {
					mStikkyViewUtils.setEnable(false);
				} else {
					mStikkyViewUtils.setEnable(true);
				}
			}
		}

		@Override
		public void onCacheFail(Controller controller) {
			if (getActivity() == null) {
				return;
			}
			if (mPageNextNo <= 0) {
				mLoadingView.setLoading("正在载入中,请稍候...");// 第一次加载
				// 加载动画
			}
		}

		@Override
		public void onNext(Controller controller, FeedPartyListBean result, Object... extra) {
			if (getActivity() == null) {
				return;
			}

			if (mPageNextNo <= 1) {
				mPartyBeans.clear();
			}
			if (result != null) {
				if (result.activitys != null && !result.activitys.isEmpty()) {
					mPartyBeans.addAll(result.activitys);
				}
				mPartiesListAdapter.setData(mPartyBeans);
				if (result.activitys != null && !result.activitys.isEmpty()) {
					if (mPartyBeans.size() >= result.count) {
						mLoadMoreAttacher.setLoadMoreEnabled(false);
					} else {
						mLoadMoreAttacher.setLoadMoreEnabled(true);
						mLoadMoreAttacher.start();
					}
				} else {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				}
			}
			if (!mPartyBeans.isEmpty()) {
				mLoadingView.setLoading(false);
			} else {
				if(mType == TYPE_ALL_PARTY){
					mLoadingView.setNoDataVisible("暂时没有活动哦");
				}else if(mType == TYPE_FEED_PARTY){
					mLoadingView.setNoDataVisible("暂未订阅活动，点击活动右上角订阅");
				}
			}

			if (mStikkyViewUtils != null) {
				if (mPartyBeans.size() <= 3) {
					mStikkyViewUtils.setEnable(false);
				} else {
					mStikkyViewUtils.setEnable(true);
				}
			}
			mLoadMoreView.noMoreText();
			mPullToRefreshView.setRefreshComplete();
			if (result != null) {
				mPageNextNo = result.time;
			}
			isLoading = false;
		}

		@Override
		public void onError(Controller controller, ClientException error) {
			if (getActivity() == null) {
				return;
			}
			if (mPartyBeans.isEmpty()) {
				mLoadingView.setLoadFailVisible(true);
				mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {

					@Override
					public void onClickFailView() {
						refreshData(false);
					}
				});
			} else {
				ToastUtils.show(getContext(), error.getDetail());
			}

			mLoadMoreView.noMoreText();
			mPullToRefreshView.setRefreshFail();
			mLoadMoreAttacher.setLoadMoreEnabled(true);
			isLoading = false;
		}
	};
	
	/**
	 * Marks the event's party as subscribed. In feed mode the party is put at the top of the list
	 * and the loading view is hidden. A party with no shares also sets hasNewMySubEvent, so the
	 * feed reloads on the next onResume. In all-parties mode the row with the same id is marked
	 * instead, without calling setData.
	 */
	public void onEventMainThread(SubscribeEvent event) {
		
		event.partyBean.isSubscribe = 1;
		
		if(mType == TYPE_FEED_PARTY){
			mPartyBeans.add(0, event.partyBean);
			mLoadingView.setLoading(false);
			mPartiesListAdapter.setData(mPartyBeans);
			if(event.partyBean.shares == null || event.partyBean.shares.isEmpty()){
				hasNewMySubEvent = true;
			}
		}else{
			for(PartyBean part : mPartyBeans){
				if(part.id == event.partyBean.id){
					part.isSubscribe = 1;
					break;
				}
			}
		}
	}
	
	public void onEventMainThread(UnSubscribeEvent event) {
		
		// Finds the party by id and clears its subscribe flag; in feed mode it also removes the
		// party. Breaking right after the remove stops the for-each loop from touching the changed
		// list, which would throw ConcurrentModificationException.
		for(PartyBean part : mPartyBeans){
			if(part.id == event.partyBean.id){
				part.isSubscribe = 0;
				if(mType == TYPE_FEED_PARTY){
					mPartyBeans.remove(part);
					mPartiesListAdapter.setData(mPartyBeans);
					if(mPartyBeans.isEmpty()){
						mLoadingView.setNoDataVisible("您还没有订阅活动哦，赶紧去添加关注吧");
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Adapter over a private ArrayList copy, so changes to mPartyBeans only show after setData is
	 * called again. A null list counts as zero rows.
	 */
	private class PartiesListAdapter extends BaseAdapter{

		private List<PartyBean> partyBeans;

		public void setData(List<PartyBean> partyBeans) {
			if (partyBeans == null) {
				this.partyBeans = null;
			} else {
				this.partyBeans = new ArrayList<PartyBean>(partyBeans);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.partyBeans != null ? partyBeans.size() : 0;
		}

		@Override
		public PartyBean getItem(int position) {
			return this.partyBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two row layouts: type 0 for parties with null or empty shares, type 1 for parties
			// with at least one share.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			PartyBean partyBean = getItem(position);
			if(partyBean.shares == null || partyBean.shares.isEmpty()){
				return 0;
			}else{
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			// ListView only hands back a recycled view of the same type, so the tag can be cast to
			// the holder class that matches viewType.
			int viewType = getItemViewType(position);

			if (viewType == 0) {
				PartyViewEmptyHolder partyViewEmptyHolder = null;
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.share_party_item_empty, null);
					partyViewEmptyHolder = new PartyViewEmptyHolder(convertView);
					convertView.setTag(partyViewEmptyHolder);
				}else{
					partyViewEmptyHolder = (PartyViewEmptyHolder) convertView.getTag();
				}
				PartyBean partyBean = getItem(position);
				if (partyBean != null) {
					partyViewEmptyHolder.bindData(partyBean);
				}
			}else if (viewType == 1) {
				PartyViewHolder partyViewHolder = null;
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.share_party_item, null);
					partyViewHolder = new PartyViewHolder(convertView);
					convertView.setTag(partyViewHolder);
				}else{
					partyViewHolder = (PartyViewHolder) convertView.getTag();
				}
				PartyBean partyBean = getItem(position);
				if (partyBean != null) {
					partyViewHolder.bindData(partyBean);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Holder for a party with no shares: icon, title, summary, a placeholder area and a subscribe
	 * button.
	 */
	private class PartyViewEmptyHolder extends OnClickListener{
		
		public View rootView;
		public SimpleDraweeView icon;
		public ImageView pointIcon;
		public TextView title;
		public TextView summary;
		public TextView subscribe;
		public View emptyView;
		public TextView emptyTextView;
		
		public PartyBean partyBean;
		
		public PartyViewEmptyHolder(View rootView) {
			this.rootView = rootView;
			this.icon = (SimpleDraweeView) rootView.findViewById(R.id.icon);
			this.title = (TextView) rootView.findViewById(R.id.title);
			this.summary = (TextView) rootView.findViewById(R.id.summary);
			
			
			this.emptyView = rootView.findViewById(R.id.empty_view);
			this.emptyTextView = (TextView) rootView.findViewById(R.id.empty_text_view);
			
			this.subscribe = (TextView) rootView.findViewById(R.id.subscribe);
			this.pointIcon = (ImageView) rootView.findViewById(R.id.point_icon);
			
			// The placeholder height is a third of the screen width minus 4dp. For example, a
			// screen 1080px wide at density 3 gives (1080 - 12) / 3 = 356px.
			int w = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 4.0f)) / 3;
			ViewGroup.LayoutParams layoutParams = this.emptyView.getLayoutParams();
			// A view without layout params gets new full-width RelativeLayout params; otherwise
			// only the existing height is changed.
			if(layoutParams == null){
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w);
			}else{
				layoutParams.height = w;
			}
			this.emptyView.setLayoutParams(layoutParams);
			
			emptyTextView.setTypeface(Helper.getCustomTypeface(mLayoutInflater.getContext()));
			this.subscribe.setOnClickListener(this);
		}
		
		public void bindData(PartyBean partyBean) {
			
			this.partyBean = partyBean;
			
			this.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(partyBean.icon)));
			title.setText(partyBean.title);
			// The summary prefers body, then content, both parsed as HTML. It is set to empty text
			// when both are empty, so a recycled row shows no old summary.
			if(!StringUtils.isEmpty(partyBean.body)){
				summary.setText(Html.fromHtml(partyBean.body));
			}else if(!StringUtils.isEmpty(partyBean.content)){
				summary.setText(Html.fromHtml(partyBean.content));
			}else{
				summary.setText("");
			}
		}
		
		@Override
		public void onClickNotFast(View v) {
			if(v.getId() == R.id.subscribe){
				if(this.partyBean != null){
					this.partyBean.isSubscribe = 1;
					PartyController.getInstance().subscribe(getLoginAccount(), this.partyBean,null);
				}
			}
		}
	}

	/**
	 * Holder for a party with shares: icon, title, summary and up to three share thumbnails, each
	 * with a play mark.
	 */
	private class PartyViewHolder extends OnClickListener{
		
		public View rootView;
		public SimpleDraweeView icon;
		public ImageView pointIcon;
		public TextView title;
		public TextView summary;
		public TextView subscribe;
		public SimpleDraweeView icon1;
		public ImageView play1;
		public SimpleDraweeView icon2;
		public ImageView play2;
		public SimpleDraweeView icon3;
		public ImageView play3;
		
		public PartyBean partyBean;
		
		public PartyViewHolder(View rootView) {
			this.rootView = rootView;
			this.icon = (SimpleDraweeView) rootView.findViewById(R.id.icon);
			this.title = (TextView) rootView.findViewById(R.id.title);
			this.summary = (TextView) rootView.findViewById(R.id.summary);
			
			this.icon1 = (SimpleDraweeView) rootView.findViewById(R.id.icon1);
			this.play1 = (ImageView) rootView.findViewById(R.id.play1);
			
			this.icon2 = (SimpleDraweeView) rootView.findViewById(R.id.icon2);
			this.play2 = (ImageView) rootView.findViewById(R.id.play2);
			
			this.icon3 = (SimpleDraweeView) rootView.findViewById(R.id.icon3);
			this.play3 = (ImageView) rootView.findViewById(R.id.play3);
			
			this.subscribe = (TextView) rootView.findViewById(R.id.subscribe);
			this.pointIcon = (ImageView) rootView.findViewById(R.id.point_icon);
		}
		
		/**
		 * Collects share ids in list order. It returns null when shares is null and an empty array
		 * when shares is empty.
		 */
		private long[] getShareIds(){
			long ids[] = null;
			if(partyBean.shares != null){
				ids = new long[partyBean.shares.size()];
				for(int i=0;i<ids.length;i++){
					ids[i] = partyBean.shares.get(i).id;
				}
			}
			return ids;
		}
		
		public void bindData(PartyBean partyBean) {
			
			this.partyBean = partyBean;
			
			this.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(partyBean.icon)));
			title.setText(partyBean.title);
			// Unlike the empty-row holder, this one puts content first and shows it as plain text,
			// with body as the HTML fallback.
			if(!StringUtils.isEmpty(partyBean.content)){
				summary.setText(partyBean.content);
			}else if(!StringUtils.isEmpty(partyBean.body)){
				summary.setText(Html.fromHtml(partyBean.body));
			}else{
				summary.setText("");
			}
			
			
			// Slot 1 shows share 0 if it exists. Type 1 loads the share url with no play mark, and
			// type 3 loads the attachment and shows the play mark. Other types set neither. The
			// slot's tag holds its share index for clicks.
			if(partyBean.shares != null && partyBean.shares.size() > 0){
				
				ShareBean shareBean = partyBean.shares.get(0);
				int viewType = shareBean.type;
				
				if(viewType == 1){
					play1.setVisibility(View.GONE);
					icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.url)));
				}else if(viewType == 3){
					play1.setVisibility(View.VISIBLE);
					icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.attachment)));
				}
				icon1.setTag(0);
				icon1.setOnClickListener(this);
				icon1.setVisibility(View.VISIBLE);
			}else{
				play1.setVisibility(View.GONE);
				icon1.setVisibility(View.INVISIBLE);
				icon1.setTag(-1);
				icon1.setOnClickListener(null);
			}
			// Second slot, following the same rules with share index 1.
			if(partyBean.shares != null && 1 < partyBean.shares.size()){
				
				ShareBean shareBean = partyBean.shares.get(1);
				int viewType = shareBean.type;
				

				if(viewType == 1){
					play2.setVisibility(View.GONE);
					icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.url)));
				}else if(viewType == 3){
					play2.setVisibility(View.VISIBLE);
					icon2.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.attachment)));
				}
				icon2.setTag(1);
				icon2.setOnClickListener(this);
				icon2.setVisibility(View.VISIBLE);
			}else{
				play2.setVisibility(View.GONE);
				icon2.setVisibility(View.INVISIBLE);
				icon2.setTag(-1);
				icon2.setOnClickListener(null);
			}
			// Third slot, following the same rules with share index 2.
			if(partyBean.shares != null && 2 < partyBean.shares.size()){
				
				ShareBean shareBean = partyBean.shares.get(2);
				int viewType = shareBean.type;

				if(viewType == 1){
					play3.setVisibility(View.GONE);
					icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.url)));
				}else if(viewType == 3){
					play3.setVisibility(View.VISIBLE);
					icon3.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(shareBean.attachment)));
				}
				icon3.setTag(2);
				icon3.setOnClickListener(this);
				icon3.setVisibility(View.VISIBLE);
			}else{
				play3.setVisibility(View.GONE);
				icon3.setVisibility(View.INVISIBLE);
				icon3.setTag(-1);
				icon3.setOnClickListener(null);
			}
		}
		
		@Override
		public void onClickNotFast(View v) {
			if(v.getId() == R.id.subscribe){

				if(this.partyBean != null){
					PartyController.getInstance().subscribe(getLoginAccount(), this.partyBean,null);
				}
			}else if(v.getId() == R.id.icon1 || v.getId() == R.id.icon2 || v.getId() == R.id.icon3){
				// The tag is the share index set in bindData. The bounds check also rejects an
				// index beyond the current shares list.
				int position = (Integer) v.getTag();
				if(position>=0 && partyBean != null && partyBean.shares != null && partyBean.shares.size()>position){
					ShareDetailActivity.launch(getActivity(), partyBean.shares.get(position).id);
				}
			}
		}
	}

	/**
	 * Sizes its icon as a square whose side is a third of the screen width minus 4dp, the same
	 * size PartyViewEmptyHolder uses for its placeholder height.
	 */
	private class ShareViewHolder {

		public SimpleDraweeView icon;
		public ImageView play;

		public ShareViewHolder(View rootView) {
			this.icon = (SimpleDraweeView) rootView.findViewById(R.id.icon);
			this.play = (ImageView) rootView.findViewById(R.id.play);
			
			int w = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 4.0f)) / 3;
			android.view.ViewGroup.LayoutParams layoutParams = this.icon.getLayoutParams();
			if(layoutParams == null){
				layoutParams = new RelativeLayout.LayoutParams(w, w);
			}else{
				layoutParams.width = w;
				layoutParams.height = w;
			}
			this.icon.setLayoutParams(layoutParams);
			// Non-focusable, so the image does not take focus from the list row.
			this.icon.setFocusable(false);
		}
	}
}
