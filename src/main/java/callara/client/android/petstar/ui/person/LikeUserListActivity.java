/*
 * Shows a paged list of the likes a user has received. Each row gives the liker's avatar, name,
 * level and like time, plus a thumbnail of the first liked share. The user comes from a uid extra
 * or a serialized UserBean extra, and the UserBean's uid wins when both are present. loadData
 * keeps one ShareController request at a time, and the single listener fills mUsersBeans, which
 * the adapter reads directly. The listener also advances the cursor mPageNextNo, switches
 * load-more and drives the loading view, while pull-to-refresh resets the cursor and Mugen asks
 * for the next page when scrolling.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import callara.client.android.petstar.ui.publicview.LevelView;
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
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class LikeUserListActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private PullToRefreshView mPullToRefreshView;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private ListView mRecyclerView;
    private UserBean mUserBean;
    private UsersRecyclerAdapter mUsersRecyclerAdapter;
    /**
     * The request in flight, if any. loadData cancels it before starting another, and finish and
     * onDestroy cancel it too.
     */
    private Controller mLastController;

    private BaseAttacher mLoadMoreAttacher;
    /**
     * True from onStart until onNext or onError. Mugen reads it through isLoading() so it does not
     * start another page while a request runs.
     */
    private boolean isLoading;

    /**
     * Backing list for the adapter. Pages are appended here, and it is cleared when the cursor
     * marks a first-page response.
     */
    private final List<LikeUserBean> mUsersBeans = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private long mUserId;
    /**
     * Paging cursor sent with each request, where 0 asks for the first page. After each non-null
     * response it takes result.time, so a load-more continues from the server-given value rather
     * than an incremented page number.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;

    /**
     * Starts the screen with only a user id, so mUserBean stays null.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LikeUserListActivity.class).putExtra("uid", uid));
        }
    }

    /**
     * Passes the whole UserBean as a Serializable extra, and onCreate takes its uid.
     */
    public static void launch(Activity activity, UserBean user) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LikeUserListActivity.class).putExtra("user", user));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when no uid extra was given, which the check below treats as missing.
        mUserId = getIntent().getLongExtra("uid", -1);
        mUserBean = (UserBean) getIntent().getSerializableExtra("user");
        if (mUserBean != null) {
            mUserId = mUserBean.uid;
        }
        // When a UserBean is present, mUserId is already its uid. The screen closes only when
        // neither extra supplies a user, so a UserBean whose uid is 0 or less still passes.
        if (mUserId <= 0 && mUserBean == null) {
            finish();
            return;
        }
        mLayoutInflater = LayoutInflater.from(this);

        setContentView(R.layout.activity_like_users);

        initTitleBar();
        mLoadMoreView = new LoadMoreView(getActivity());
        // Stays hidden until a request for a later page starts, as set in onStart.
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) this.findViewById(R.id.users_recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter, which older ListView versions require.
        mRecyclerView.addFooterView(mLoadMoreView);
        mUsersRecyclerAdapter = new UsersRecyclerAdapter();
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 && position >= parent.getAdapter().getCount()) {
                    return;
                }
                LikeUserBean userBean = (LikeUserBean) parent.getAdapter().getItem(position);
                // Tapping a row opens its first liked share, and a row without shares does
                // nothing.
                if (userBean != null && userBean.shares != null && !userBean.shares.isEmpty()) {
                    ShareBean share = userBean.shares.get(0);
                    if (share != null) {
                        ShareDetailActivity.launch(getActivity(), share.id);
                    }
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor makes onStart hide the footer and the response replace the
                // list instead of appending. A refresh skips the cache.
                mPageNextNo = 0;
                loadData(false);
            }
        });

        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The load-more offset is 5 on Wi-Fi and 2 otherwise.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);

        // Registered for UserNoteEvent. It is unregistered in finish() and onDestroy().
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * The first page is loaded only after onCreate has built every view the listener writes to.
     */
    protected void onPostCreate() {
        super.onPostCreate();

        initData();
    }

    /**
     * Passes needCache true, so the cache callbacks may fill the list before onNext delivers the
     * network page.
     */
    private void initData() {
        mPageNextNo = 0;
        loadData(true);
    }

    /**
     * Reuses the cursor left by the last onNext, so the request continues from there without the
     * cache.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        // Cancel any request still running, so only one controller is held and cancelled on
        // finish() and onDestroy().
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        // The request is made for the signed-in account, with the current cursor and 20 rows per
        // page.
        mLastController = ShareController.getInstance().getLikeUsers(getLoginAccount(), needCache, mUserId, mPageNextNo, mPageSize, mGetLikeUsersListener);
    }

    /**
     * Unregister and cancel here as well as in onDestroy, so no event or response touches the
     * list once the screen is closing.
     */
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (null != mLastController) {
            mLastController.cancelController();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (null != mLastController) {
            mLastController.cancelController();
        }
        // Clears the rows and detaches the adapter so the ListView no longer holds the list after
        // the screen is gone.
        if (mUsersBeans != null) {
            mUsersBeans.clear();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        mTitleBar.setTitleView("赞");
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewIsGone();
    }

    private Listener<GetLikeUsersBean> mGetLikeUsersListener = new Listener<GetLikeUsersBean>() {

        @Override
        public void onStart(Controller controller) {
            // The footer shows loading text only when fetching beyond the first page, meaning a
            // cursor above 0.
            isLoading = true;
            if (mPageNextNo > 0) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetLikeUsersBean result, Object... flag) {
            // Cached data for a first-page request replaces whatever is listed.
            if (mPageNextNo <= 0) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (result.likes != null && !result.likes.isEmpty()) {
                mUsersBeans.addAll(result.likes);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            // The loading state appears only when the cache has nothing for a first page, so later
            // pages keep the list visible.
            if (mPageNextNo <= 0) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }
        }

        @Override
        public void onNext(Controller controller, GetLikeUsersBean result, Object... flag) {
            // A cursor of 0 or 1 means a first-page response, so the list is replaced. After a
            // refresh sets the cursor to 0, the old rows and any cached rows are dropped before
            // the fresh page is added.
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (result != null) {
                if (result.likes != null && !result.likes.isEmpty()) {
                    mUsersBeans.addAll(result.likes);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }
                if (result.likes != null && !result.likes.isEmpty()) {
                    // Load-more stays on while fewer rows are held than result.count. With a count
                    // of 45 and 40 rows after two pages it stays on, and a third page of 5 brings
                    // the total to 45 and turns it off. An empty page turns it off at any count.
                    if (mUsersBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }

            }
            // An empty list shows a no-data message. The wording is for the signed-in user when
            // mUserId is their own uid, and for another user otherwise.
            if (!mUsersBeans.isEmpty()) {
                mLoadingView.setLoading(false);
            } else {
                if (getLoginAccount().getUid() == mUserId) {
                    mLoadingView.setNoDataVisible("您还没有被赞哦~");
                } else {
                    mLoadingView.setNoDataVisible("TA还没有被赞哦~");
                }
            }
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshComplete();
            if (result != null) {
                // The next request continues from result.time, which is updated only on a non-null
                // result.
                mPageNextNo = result.time;
            }
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException exception) {
            // With nothing listed, a failure shows a fail view whose tap retries loadData with the
            // current cursor and no cache. With rows already shown, only a toast appears.
            if (mUsersBeans.isEmpty()) {
                mLoadingView.setLoadFailVisible(exception.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadData(false);
                    }
                });
            } else {
                ToastUtils.show(getContext(), exception.getDetail());
            }

            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshFail();

            // Load-more is re-enabled so scrolling can retry the failed page.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Reads mUsersBeans directly, so every change to that list must be followed by a notify call
     * on this adapter.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {
        /**
         * One click listener serves all avatars. It reads the row's LikeUserBean from the view tag
         * that getView sets, and opens that user's space.
         */
        private OnClickListener mOnClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                LikeUserBean like = (LikeUserBean) v.getTag();
                if (like != null) {
                    UserSpaceActivity.launch(getActivity(), like.user.uid, like.user);
                }
            }
        };

        public int getCount() {
            return mUsersBeans.size();
        }

        public LikeUserBean getItem(int position) {
            return mUsersBeans.get(position);
        }

        /**
         * Item ids are not used, so every row reports 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent, and the holder keeps the child views in
                // the row's tag so recycled rows skip the lookups.
                convertView = mLayoutInflater.inflate(R.layout.user_like_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            LikeUserBean like = mUsersBeans.get(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(like.user.icon)), like.user.isAuthFlag(), like.user.isAuthFlagSpecial());

            // The tag carries the like to the shared avatar click listener.
            holder.icon.setTag(like);
            holder.icon.setOnClickListener(mOnClickListener);
            holder.name.setText(like.user.nickName);
            ViewUtils.setRightDrawable(holder.name, like.user.isBoy() ? R.drawable.icon_space_boy
                    : R.drawable.icon_space_girl);
            holder.level.setLevel(like.user.level);
            holder.time.setText(TimeUtils.timeFormat(like.createTime));
            // The first share gives the row's thumbnail. A like without shares shows none.
            ShareBean share = like.shares != null && !like.shares.isEmpty() ? like.shares.get(0) : null;
            // type 1: image share, type 3: video share
            if (share == null) {
                // Both views are reset here because a recycled row may still show an earlier
                // thumbnail or video flag.
                holder.img.setImageURI(null);
                holder.videoFlag.setVisibility(View.GONE);
            } else if (share.type == ShareBean.TYPE_IMAGE) {
                holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.url)));
                holder.videoFlag.setVisibility(View.GONE);
            } else if (share.type == ShareBean.TYPE_VIDEO) {
                holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.attachment)));
                // A video row shows its attachment image with the video flag visible.
                holder.videoFlag.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView name;
        public LevelView level;
        public TextView time;
        public SimpleDraweeView img;
        public ImageView videoFlag;

        public UserViewHolder(View view) {
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            level = (LevelView) view.findViewById(R.id.level);
            time = (TextView) view.findViewById(R.id.time);
            img = (SimpleDraweeView) view.findViewById(R.id.img);
            videoFlag = (ImageView) view.findViewById(R.id.video_flag);

            // The name width is capped at the screen width minus 200dp. On a 1080 px screen at
            // density 3 that is 1080 - 600 = 480 px.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 200));
        }
    }

    /**
     * Runs on the main thread for each UserNoteEvent. Every listed like from that user gets the
     * new nickname and note, and then the rows are redrawn.
     */
    public void onEventMainThread(UserNoteEvent event) {
        for (LikeUserBean sb : mUsersBeans) {
            if (sb.user.uid == event.user.uid) {
                sb.user.nickName = event.user.nickName;
                sb.user.note = event.user.note;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }
}
