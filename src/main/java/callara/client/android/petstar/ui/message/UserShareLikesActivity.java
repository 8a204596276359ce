/*
 * Shows a paged list of the likes the logged-in user's shares have received, loaded through
 * ShareController with a time-based cursor. The first load runs from onCreate, pull-to-refresh
 * restarts from the first page, and Mugen asks for further pages as the list nears its end. One
 * listener handles every request: the first page replaces the rows, later pages append to them,
 * and the cursor, load-more switch and loading state are updated as each request ends.
 * LikesListAdapter draws a row with one thumbnail when a like covers at most one share, and a
 * horizontal strip of thumbnails when it covers several. UserNoteEvent broadcasts update names and
 * notes in rows already shown.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 
 * (我的)点赞
 */
public class UserShareLikesActivity extends PetstarActivity {

    private TitleBar        mTitleBar;

    private LoadingView     mLoadingView;

    private ListView        mListView;

    private LayoutInflater  mLayoutInflater;
    private LoadMoreView    mLoadMoreView;

    private BaseAttacher    mLoadMoreAttacher;

    /**
     * Holds the request most recently started. Earlier requests are not kept, so only this one can
     * be cancelled.
     */
    private Controller      mLastController;

    /**
     * Reads mLikeUserBeans directly, so changes to the list must be followed by a notify call on
     * this adapter.
     */
    private final LikesListAdapter mLikeAdapter   = new LikesListAdapter();

    private final List<LikeUserBean>    mLikeUserBeans = new ArrayList<LikeUserBean>();

    /**
     * Paging cursor. It is 0 for the first page, and after each successful page it takes the
     * response's time value, which the next request sends.
     */
    private long            mPageNextNo     = 0;
    /**
     * Number of likes asked for per request; end of paging is decided by result.count, not by this
     * value.
     */
    private final int       mPageSize       = 20;

    /**
     * Set in onStart and cleared in onNext or onError. Mugen reads it through isLoading(), so no
     * second page request starts while one is running.
     */
    private boolean         isLoading;
    private PullToRefreshView mPullToRefreshView;

    /**
     * A null activity is ignored instead of starting anything.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserShareLikesActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_user_share_likes);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mListView = (ListView) findViewById(R.id.likes_list_view);
        // No divider, a transparent cache hint and an empty selector, so rows show no press
        // highlight or separator.
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mLikeAdapter);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // A pull restarts from the first page, and the response then replaces the rows instead of
        // appending.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // The adapter seen here wraps mLikeAdapter because of the footer, and a tap on
                    // the load-more footer row gives no LikeUserBean, so that case is filtered
                    // out.
                    LikeUserBean likeUserBean = (LikeUserBean) parent.getAdapter().getItem(position);
                    if (likeUserBean != null) {
                        UserSpaceActivity.launch(getActivity(), likeUserBean.user.uid, likeUserBean.user);
                    }
                }
            }

        });

        // Mugen calls onLoadMore as the list scrolls close to its end, unless isLoading() reports
        // a request in progress.
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // How near the end a scroll must come before the next page loads: 5 on Wi-Fi, 2 otherwise.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext())?5:2);
        initData();
        // Registration is paired with unregister in finish() and onDestroy(); the back key and the
        // title-bar back button both go through finish().
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void finish() {
        super.finish();
        if(mLastController != null){
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        if(mLastController != null){
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Resets the cursor to 0, so the listener treats the response as a first page. A cached copy
     * is asked for only while no rows are shown yet, and a refresh over existing rows goes
     * straight to the network.
     */
    private void initData() {
        mPageNextNo = 0;
        loadData(mLikeUserBeans.isEmpty());
    }

    /**
     * Keeps the current cursor, so the response is appended after the rows already shown.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean hasCache) {
        // Kept so finish() and onDestroy() can cancel the request in flight. Only the most recent
        // request is tracked.
        mLastController = ShareController.getInstance().userLikesMessage(getLoginAccount(), hasCache, mPageNextNo, mPageSize,
                new Listener<GetLikeUsersBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // A later page shows the footer with its loading text, while the first
                        // page keeps it hidden.
                        isLoading = true;
                        if (UserShareLikesActivity.this.mPageNextNo > 0) {
                            UserShareLikesActivity.this.mLoadMoreView.setVisibility(View.VISIBLE);
                            UserShareLikesActivity.this.mLoadMoreView.loadMoreText();
                        } else {
                            UserShareLikesActivity.this.mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetLikeUsersBean result, Object... obj) {
                        // A cursor of 0 or 1 marks a first page, so the cached rows replace
                        // whatever is shown instead of being appended.
                        if (UserShareLikesActivity.this.mPageNextNo <= 1) {
                            UserShareLikesActivity.this.mLikeUserBeans.clear();
                        }
                        if(result.likes != null && !result.likes.isEmpty()){
                            mLikeUserBeans.addAll(result.likes);
                            mLikeAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // The full-screen loading indicator appears only for a first load without
                        // a cache; later pages rely on the footer.
                        if (UserShareLikesActivity.this.mPageNextNo <= 0) {
                            UserShareLikesActivity.this.mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onNext(Controller controller, GetLikeUsersBean result, Object... obj) {
                        // Same first-page rule as the cache callback; the adapter is invalidated
                        // at once so no row points into the cleared list.
                        if (UserShareLikesActivity.this.mPageNextNo <= 1) {
                            UserShareLikesActivity.this.mLikeUserBeans.clear();
                            mLikeAdapter.notifyDataSetInvalidated();
                        }
                        if(result != null){
                            if(result.likes != null && !result.likes.isEmpty()){
                                mLikeUserBeans.addAll(result.likes);
                                mLikeAdapter.notifyDataSetChanged();
                            }
                            // Paging ends when the rows held reach the server's total, or when a
                            // page comes back empty. Example: with count 45, pages of 20, 20 and 5
                            // give sizes 20, 40 and 45, and only the third disables loading more.
                            if(result.likes != null && !result.likes.isEmpty()){
                                if(mLikeUserBeans.size() >= result.count){
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                }else{
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            }else{
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }
                        // The empty message appears only when neither cache nor network produced
                        // any rows.
                        if(!mLikeUserBeans.isEmpty()){
                            mLoadingView.setLoading(false);
                        }else{
                            mLoadingView.setNoDataVisible("您还没有收到点赞，快去发布分享吧");
                        }
                        // The footer text is reset to no-more whether or not more pages remain,
                        // and it stays visible only while later pages are loading.
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshComplete();
                        // The cursor advances only when a response arrived, so a null result
                        // repeats the same page on the next request.
                        if(result != null){
                            UserShareLikesActivity.this.mPageNextNo = result.time;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // Without rows, a full-screen failure view offers a retry that restarts
                        // from the first page. With rows already shown, only a toast appears and
                        // the list is kept.
                        if (mLikeUserBeans.isEmpty()) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    initData();
                                }
                            });
                        } else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshFail();
                        // Loading more is switched back on after a failure, so the next scroll
                        // retries the page that failed.
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        isLoading = false;
                    }
                });

    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The back arrow also goes through finish(), so the request is cancelled there.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("赞");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed through finish(), so cancelling and
        // unregistering happen on this path too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called through the event bus on the main thread. Every row for the event's uid is updated,
     * since one user can appear in several likes.
     */
    public void onEventMainThread(UserNoteEvent event){
        for(LikeUserBean likeUserBean : mLikeUserBeans){
            if(likeUserBean.user.uid == event.user.uid){
                likeUserBean.user.nickName = event.user.nickName;
                likeUserBean.user.note = event.user.note;
            }
        }
        mLikeAdapter.notifyDataSetChanged();
    }

    /**
     * Backs the horizontal strip in a multi-share row. getItem and getItemId return nothing useful
     * because each thumbnail handles its own tap.
     */
    private class ImageRecyclerAdapter extends BaseAdapter {

        private List<ShareBean> shares;

        public ImageRecyclerAdapter(List<ShareBean> shares) {
            this.shares = shares;
        }

        @Override
        public int getCount() {
            return shares.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so the item layout's own layout parameters are not
                // applied.
                convertView = mLayoutInflater.inflate(R.layout.user_share_likes_list_item_share_item, null);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            final ShareBean share = shares.get(position);
            // Images use the share's url, and videos use its attachment plus a play badge; other
            // types leave the recycled view as it was.
            if (share.type == ShareBean.TYPE_IMAGE) {
                holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.url)));
                holder.videoFlag.setVisibility(View.GONE);
            } else if (share.type == ShareBean.TYPE_VIDEO) {
                holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.attachment)));
                holder.videoFlag.setVisibility(View.VISIBLE);
            }
            holder.img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ShareDetailActivity.launch(getActivity(), share.id);
                }
            });
            return convertView;
        }

    }

    /**
     * Holds the thumbnail and video badge of one strip item, stored in the item view's tag.
     */
    public class ImageViewHolder {
        public SimpleDraweeView img;
        public ImageView        videoFlag;

        public ImageViewHolder(View view) {
            img = (SimpleDraweeView)view.findViewById(R.id.img);
            videoFlag = (ImageView) view.findViewById(R.id.video_flag);
        }
    }

    /**
     * Draws one row per like. getViewTypeCount and getItemViewType must agree, so that recycled
     * views come back with a holder of the matching kind.
     */
    private class LikesListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            //single share; multi share
            return 2;
        }

        @Override
        public int getCount() {
            return mLikeUserBeans.size();
        }

        @Override
        public LikeUserBean getItem(int position) {
            return mLikeUserBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Type 0 inflates the single-share layout and type 1 the multi-share layout. The
                // ListView recycles views only within a type, so the cast on reuse matches.
                if (type == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.user_share_like_list_item_single, null);
                    viewHolder = new SingleViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else if (type == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.user_share_like_list_item_multi, null);
                    viewHolder = new MultiViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final LikeUserBean likeUserBean = mLikeUserBeans.get(position);
            final UserBean user = likeUserBean.user;
            if (user != null) {
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
                viewHolder.icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        UserSpaceActivity.launch(getActivity(), user.uid, user);
                    }
                });
                viewHolder.name.setText(user.nickName);
                // A city shows only when it has both a name and a positive id; otherwise the
                // location field is hidden.
                if (!TextUtils.isEmpty(user.cityName) && user.cityId > 0) {
                    viewHolder.location.setText(user.cityName);
                    viewHolder.location.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.location.setVisibility(View.GONE);
                }
            }
            viewHolder.time.setText(TimeUtils.timeFormat(likeUserBean.createTime));

            List<ShareBean> shares = likeUserBean.shares;
            if (shares != null && !shares.isEmpty()) {
                // The holder class, not the share count, selects the branch. A single row shows
                // the first share, and a multi row gets a new strip adapter on each bind.
                if (viewHolder instanceof SingleViewHolder) {
                    final ShareBean share = shares.get(0);
                    SingleViewHolder holder = (SingleViewHolder) viewHolder;
                    if (share.type == ShareBean.TYPE_IMAGE) {
                        holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.url)));
                        holder.videoFlag.setVisibility(View.GONE);
                    } else if (share.type == ShareBean.TYPE_VIDEO) {
                        holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.attachment)));
                        holder.videoFlag.setVisibility(View.VISIBLE);
                    }
                    holder.img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            ShareDetailActivity.launch(getActivity(), share.id);
                        }
                    });
                } else if (viewHolder instanceof MultiViewHolder) {
                    MultiViewHolder holder = (MultiViewHolder) viewHolder;
                    holder.twoWayView.setAdapter(new ImageRecyclerAdapter(shares));

                    // The label counts every share in the like, videos included.
                    holder.likeContent.setText("赞了你" + shares.size() + "张图片");
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            LikeUserBean likeUserBean = mLikeUserBeans.get(position);
            if (likeUserBean.shares != null && likeUserBean.shares.size() > 1) {
                return 1;
            }
            return 0;
        }

        private class ViewHolder {
            public UserAvatarView icon;

            public TextView name, time, location;

            public ViewHolder(View view) {
                icon = (UserAvatarView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.nickname);
                time = (TextView) view.findViewById(R.id.time);
                location = (TextView) view.findViewById(R.id.location);
                // Caps the nickname at the screen width minus 180 dp, which leaves room for the
                // other row elements.
                name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));
            }
        }

        private class SingleViewHolder extends ViewHolder {
            public SimpleDraweeView img;
            public ImageView          videoFlag;

            public SingleViewHolder(View view) {
                super(view);
                img = (SimpleDraweeView)view.findViewById(R.id.img);
                videoFlag = (ImageView) view.findViewById(R.id.video_flag);
            }
        }

        private class MultiViewHolder extends ViewHolder {
            public HListView twoWayView;
            public TextView likeContent;

            public MultiViewHolder(View view) {
                super(view);
                twoWayView = (HListView) view.findViewById(R.id.shares_recycler_view);
                likeContent = (TextView) view.findViewById(R.id.like_content);
                // Puts 10 dp of space between thumbnails in the strip.
                twoWayView.setDividerWidth(ScreenUtils.dp2px(getContext(), 10));
            }
        }
    }
}
