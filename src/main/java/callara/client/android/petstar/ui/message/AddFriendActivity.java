/*
 * Shows a paged list of recommended users under a header of entry points (search, QR scan, nearby
 * users, invite), and lets the user follow or unfollow each listed user. Requests go out from
 * loadData through UserController. Their results come back to mGetUserAttentionsListener, which
 * fills mUsersBeans, and UsersRecyclerAdapter renders that list. mPageNextNo, isLoading and
 * mLastController are shared by the refresh, load-more and callback paths. Pull-to-refresh and the
 * first data check reset paging to page 1, while Mugen's load-more callback asks for the next
 * page. Event-bus handlers, active from onPostCreate until onRelease, keep follow state and notes
 * in step with changes made on other screens.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.NearUsersActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class AddFriendActivity extends PetstarActivity {

    /**
     * Starts this screen from the given activity; a null activity is ignored and nothing is
     * launched.
     */
    public static void launch(Activity activity){
        if(activity != null){
            Intent intent = new Intent(activity, AddFriendActivity.class);
            activity.startActivity(intent);
        }
    }

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;
    /**
     * Reads mUsersBeans directly, so every change to that list must be followed by a notify call
     * on this adapter before the list next draws.
     */
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    private LoadMoreView mLoadMoreView;
    /**
     * Single backing list for all loaded pages; page 1 results replace it and later pages are
     * appended.
     */
    private final List<UserBean> mUsersBeans = new ArrayList<UserBean>();
    /**
     * Page number sent with the next request. It is reset to 1 by initData and advanced only in
     * onNext, so a failed request leaves it unchanged and the same page is asked for again.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Set in onStart and cleared in onNext or onError; Mugen polls it through isLoading() so it
     * does not start another load while one is pending.
     */
    private boolean isLoading;
    /**
     * The request in flight, kept so a new load or releasing the screen can cancel it before its
     * callbacks run.
     */
    private Controller mLastController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_invite_friend);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        // The footer stays hidden until a page after the first is being loaded; see onStart in the
        // listener.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mRecyclerView = (ListView)findViewById(R.id.search_listview);
        mRecyclerView.setDrawingCacheEnabled(false);

        View headView = mLayoutInflater.inflate(R.layout.invite_friend_list_head,null);
        //搜索
        getUIModule().setViewInertOnClickListener(headView, R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                SearchUserActivity.launch(getActivity(), 2);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13083));
            }
        });
        //二维码扫描
        getUIModule().setViewInertOnClickListener(headView, R.id.qrcode_scan_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                CaptureActivity.launch(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13084));
            }
        });
        //附近的用户
        getUIModule().setViewInertOnClickListener(headView, R.id.near_user_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                NearUsersActivity.launch(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13085));
            }
        });
        //邀请好友
        getUIModule().setViewInertOnClickListener(headView, R.id.invite_friend_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                InviteFriendActivity.launch(getActivity());
            }
        });

        // Header and footer are added before setAdapter, which older Android versions require for
        // ListView header and footer views.
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.addHeaderView(headView);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // adapterView.getAdapter() is the wrapping adapter that counts the header and
                // footer rows, so position is not an index into mUsersBeans. For the header or
                // footer row getItem yields null, and the bean check below ignores those clicks.
                if(position >= 0 || position <= adapterView.getAdapter().getCount()) {
                    UserBean bean = (UserBean) adapterView.getAdapter().getItem(position);
                    if(bean != null) {
                        UserSpaceActivity.launch(getActivity(), bean.uid, bean);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always reloads from page 1, replacing whatever pages were loaded before.
                initData();
            }
        });
        // Mugen watches the list's scrolling and calls onLoadMore near the end, unless isLoading()
        // reports a pending request.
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
        // Uses an offset of 5 on Wi-Fi and 2 otherwise. The network type is checked only once
        // here, so a later network change does not alter the offset.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);

    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registers the onEventMainThread handlers below; onRelease removes them.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only when nothing has been loaded yet, so coming back to the screen does not
        // discard loaded pages.
        if(mUsersBeans.isEmpty()){
            initData();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancelling the pending request keeps its callbacks from updating views after release.
        if(mLastController != null){
            mLastController.cancelController();
        }
    }

    private void initData(){
        // With the page back at 1, the listener clears the list before adding results, which makes
        // this a full refresh.
        mPageNextNo = 1;
        loadData();
    }

    private void loadMoreData(){
        loadData();
    }

    private void loadData(){
        // Cancels any earlier request so that a refresh overrides a load-more still in progress,
        // and only one listener callback sequence is active at a time.
        if(mLastController != null){
            mLastController.cancelController();
            mLastController = null;
        }
        // The listener reads mPageNextNo when its callbacks run rather than when the request
        // starts, so the value must stay fixed until onNext or onError. Only onNext changes it.
        mLastController = UserController.getInstance().getRecommendUsers(getLoginAccount(), mPageNextNo, mPageSize, mGetUserAttentionsListener);
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("\u6dfb\u52a0\u597d\u53cb");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
    }

    /**
     * Marks only the first loaded user with the event's uid as followed, then redraws the list so
     * the button matches.
     */
    public void onEventMainThread(AttentionEvent event) {
        for(UserBean bean : mUsersBeans) {
            if(event.user.uid == bean.uid) {
                bean.setAttention(true);
                break;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Same as the follow handler, but clears the follow flag on the first match.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        for(UserBean bean : mUsersBeans) {
            if(event.user.uid == bean.uid) {
                bean.setAttention(false);
                break;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the follow handlers this does not stop at the first match; every entry with the uid
     * gets the new note and nickname.
     */
    public void onEventMainThread(UserNoteEvent event) {
        for(UserBean bean : mUsersBeans) {
            if(bean.uid == event.user.uid) {
                bean.note = event.user.note;
                bean.nickName = event.user.nickName;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    private Listener<GetRecommendUsersBean> mGetUserAttentionsListener = new Listener<GetRecommendUsersBean>() {
        private long startTime;
        @Override
        public void onStart(Controller controller) {
            startTime = System.currentTimeMillis();
            isLoading = true;
            // The footer shows its loading text only for page 2 and later; a first-page load hides
            // it and relies on the pull-to-refresh indicator.
            if(mPageNextNo > 1){
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }else{
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetRecommendUsersBean result, Object... obj) {
            // Cached data for page 1 replaces the list at once; the network result in onNext then
            // clears and refills it.
            if(mPageNextNo <= 1){
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            // A cached later page is not shown, because the network result appends that page.
            if(mPageNextNo <= 1 && result.users != null && !result.users.isEmpty()) {
                mUsersBeans.addAll(result.users);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNext(Controller controller, GetRecommendUsersBean result, Object... obj) {
           // For page 1 the old list is dropped before the fresh results are added, so a refresh
           // never keeps stale rows.
           if(mPageNextNo <= 1){
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }

            if(result != null) {
                if(result.users != null && !result.users.isEmpty()) {
                    mUsersBeans.addAll(result.users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }

                if(result.users != null && !result.users.isEmpty()){
                    // Paging stops once the loaded total reaches the server's count. For example,
                    // with count 45 and 20 per page: 20 and then 40 keep load-more on, 45 turns it
                    // off, and mPageNextNo ends at 4.
                    if(mUsersBeans.size() >= result.count){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }else{
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }else{
                    // An empty or missing page also turns paging off, even if count suggests more.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            // The footer switches to its no-more text after every successful response; it is shown
            // only when loading a later page.
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshComplete();
            // Advances even when result is null, so the next load asks for the following page.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshFail();
            // Load-more is turned back on so that scrolling retries; because mPageNextNo did not
            // advance, the retry asks for the same page.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
            ToastUtils.show(getContext(), error.getDetail());
        }

    };

    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUsersBeans.size();
        }

        @Override
        public UserBean getItem(int i) {
            return mUsersBeans.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Rows are recycled: a new row gets a UserViewHolder stored in its tag, and a reused
            // row takes its holder back from the tag.
            UserViewHolder holder = null;
            if(view == null){
                view = mLayoutInflater.inflate(R.layout.common_user_list_item, null);
                holder = new UserViewHolder(view);
                view.setTag(holder);
            }else{
                holder = (UserViewHolder) view.getTag();
            }
            final UserBean user = mUsersBeans.get(position);
            // The avatar loads the 160 WebP variant of the icon URL, and the two flags select the
            // avatar's auth badge.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            holder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            holder.level.setLevel(user.level);
            // The city is hidden when its name is empty or its id is zero or negative, so a name
            // without a valid id does not show.
            if (TextUtils.isEmpty(user.cityName) || user.cityId <= 0) {
                holder.location.setVisibility(View.GONE);
            } else {
                holder.location.setText(user.cityName);
                holder.location.setVisibility(View.VISIBLE);
            }

            // The row for the logged-in user keeps the button's space but hides it, since the user
            // can't follow themselves.
            if(user.uid == getLoginAccount().getUid()){
                holder.isAttention.setVisibility(View.INVISIBLE);
            }else{
                holder.isAttention.setVisibility(View.VISIBLE);
                if (user.isAttentionOrFriend()) {
                    //已关注
                    holder.isAttention.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.isAttention.setCompoundDrawablePadding(0);
                    holder.isAttention.setText("\u5df2\u5173\u6ce8");
                    holder.isAttention.setTextColor(getResources().getColor(R.color.c999999));
                    holder.isAttention.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                    //关注
                    holder.isAttention.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    holder.isAttention.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                    holder.isAttention.setText("\u5173\u6ce8");
                    holder.isAttention.setTextColor(getResources().getColor(R.color.vi));
                    holder.isAttention.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                }

                //关注或取消关注
                setAttentionOnClick(holder.isAttention, user);
            }

            return view;
        }

        /**
         * Updates are optimistic. The button and the bean flip before the request, and the
         * request's onError puts both back and shows the error. Only this button is changed here;
         * the adapter is not notified.
         */
        private void setAttentionOnClick(final TextView view, final UserBean user) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (user.isAttentionOrFriend()) {
                        Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        view.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                        view.setText("\u5173\u6ce8");
                        view.setTextColor(getResources().getColor(R.color.vi));
                        view.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                        user.setAttention(false);
                        // Only onError is overridden; on success the already-flipped state is
                        // simply kept.
                        UserController.getInstance().delFriend(getLoginAccount(), user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getActivity(), e.getDetail());
                                view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                view.setCompoundDrawablePadding(0);
                                view.setText("\u5df2\u5173\u6ce8");
                                view.setTextColor(getResources().getColor(R.color.c999999));
                                view.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                                user.setAttention(true);
                            }
                        });
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("type", 2);//1关注, 2取消关注
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13087, params));
                    } else {
                        // When InterceptUtils.interceptAvatar() returns true, the follow is
                        // abandoned before any view, bean or request change. Unfollowing is not
                        // subject to this check.
                        if (InterceptUtils.interceptAvatar()) {
                            return;
                        }
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        view.setCompoundDrawablePadding(0);
                        view.setText("\u5df2\u5173\u6ce8");
                        view.setTextColor(getResources().getColor(R.color.c999999));
                        view.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                        user.setAttention(true);
                        UserController.getInstance().addFriend(getLoginAccount(), user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getActivity(), e.getDetail());
                                Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                view.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                                view.setText("\u5173\u6ce8");
                                view.setTextColor(getResources().getColor(R.color.vi));
                                view.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                                user.setAttention(false);
                            }
                        });
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("type", 1);//1关注, 2取消关注
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13087, params));
                    }
                }
            });
        }

    }

    /**
     * Caches a row's child views so getView does not repeat findViewById on recycled rows.
     */
    private class UserViewHolder{
        public UserAvatarView icon;
        public TextView nickname;
        public LevelView level;
        public TextView location;
        public TextView isAttention;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View view){
            icon = (UserAvatarView)view.findViewById(R.id.icon);
            nickname = (TextView)view.findViewById(R.id.nickname);
            level = (LevelView)view.findViewById(R.id.level);
            location = (TextView)view.findViewById(R.id.location);
            isAttention = (TextView)view.findViewById(R.id.isAttention);
            horizontalPetListLayout = (SimpleListView) view.findViewById(R.id.horizontal_pet_list);
            // The nickname is capped at screen width minus 180dp, leaving room for the other views
            // in the row.
            nickname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));
        }
    }
}
