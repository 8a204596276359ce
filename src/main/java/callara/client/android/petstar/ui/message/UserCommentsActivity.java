/*
 * Shows a paged, pull-to-refresh list of comment and reply entries fetched for the logged-in
 * account, and opens the commented share, adoption or mate post, or the commenter's space, when
 * tapped. Each request goes through UserController.getUserComments, whose listener callbacks fill
 * mUserShareReviewBeans, the list that the inner ReviewsListAdapter reads directly. Paging is
 * driven by mPageNextNo: initData resets it to 0, and every network page replaces it with the
 * server's result.time. Mugen calls loadMoreData near the end of the list, and the isLoading flag
 * set by the listener keeps load-more requests from overlapping.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserAdoptCommentBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.bean.UserCommentBean;
import callara.client.android.library.bean.UserMateCommentBean;
import callara.client.android.library.bean.UserShareReviewBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetUserCommentsBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.adopt.AdoptDetailActivity;
import callara.client.android.petstar.ui.find.mate.MateDetailActivity;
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

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class UserCommentsActivity extends PetstarActivity{

    private LayoutInflater mLayoutInflater;
    private ListView mListView;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private TitleBar mTitleBar;
    /**
     * Mugen attacher that calls loadMoreData as the list is scrolled toward its end; onNext turns
     * it off when no more pages remain, and onError turns it back on.
     */
    private BaseAttacher mLoadMoreAttacher;

    /**
     * List footer that shows the loading and no-more texts; onStart hides it for the first page
     * and shows it for later pages.
     */
    private LoadMoreView mLoadMoreView;

    private final ReviewsListAdapter mReviewAdapter = new ReviewsListAdapter();

    /**
     * Rows shared by the activity and the adapter. The listener clears it only while mPageNextNo
     * is 0 or 1, so a first page replaces the rows and any later page is appended.
     */
    private final List<UserCommentBean> mUserShareReviewBeans = new ArrayList<>();

    /**
     * Latest request, cancelled in finish; each loadData call overwrites it, so only the most
     * recent request is cancelled.
     */
    private Controller mLastController;

    /**
     * Paging cursor sent with each request, where 0 means the first page; after a network page it
     * takes result.time instead of being incremented.
     */
    private long mPageNextNo = 0;

    private final int mPageSize = 20;

    /**
     * Set in onStart and cleared in onNext and onError; Mugen polls it through isLoading() before
     * it triggers another page.
     */
    private boolean isLoading;

    /**
     * A null activity makes this a no-op.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserCommentsActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_user_share_reviews);

        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        // The footer is added before setAdapter, so the ListView wraps the adapter and counts the
        // footer as one extra position.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.reviews_list_view);
        // No dividers, a transparent cache colour hint and a transparent selector, so rows draw
        // without a tap highlight.
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mReviewAdapter);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // Pulling down reloads from the first page.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows open a detail screen only when InterceptUtils.interceptAvatar() returns
                // false.
                if (!InterceptUtils.interceptAvatar()) {
                    if (position >= 0 || position < parent.getAdapter().getCount()) {
                        // parent.getAdapter() is the ListView's wrapping adapter, which includes
                        // the footer; the footer was added without data, so tapping it yields null
                        // and the null check below skips it.
                        UserCommentBean userCommentBean = (UserCommentBean) parent.getAdapter().getItem(position);

                        if (userCommentBean != null) {
                            final UserBean userBean = userCommentBean.user;
                            if (userBean != null) {
                                // The type codes match the adapter: 1 opens the share, 2 the
                                // adoption post and 3 the mate post, each scrolled to the
                                // commenter and review id; any other type does nothing.
                                if (userCommentBean.type == 1) {
                                    UserShareReviewBean userShareReviewBean = userCommentBean.getUserShareReviewBean();
                                    if (userShareReviewBean != null) {
                                        ShareBean shareBean = new ShareBean();
                                        shareBean.id = userShareReviewBean.shareId;
                                        shareBean.user = userBean;
                                        ShareDetailActivity.launchToCommentUser(getActivity(), shareBean.id, userBean, userShareReviewBean.reviewId);
                                    }
                                } else if (userCommentBean.type == 2) {
                                    UserAdoptCommentBean userAdoptCommentBean = userCommentBean.getUserAdoptCommentBean();
                                    if (userAdoptCommentBean != null) {
                                        AdoptDetailActivity.launchToCommentUser(getActivity(), userAdoptCommentBean.adoptId, userBean, userAdoptCommentBean.reviewId);
                                    }
                                } else if (userCommentBean.type == 3) {
                                    UserMateCommentBean userMateCommentBean = userCommentBean.getUserMateCommentBean();
                                    if (userMateCommentBean != null) {
                                        MateDetailActivity.launchToCommentUser(getActivity(), userMateCommentBean.mateId, userBean, userMateCommentBean.reviewId);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return UserCommentsActivity.this.isLoading;
            }
        });
        // Load-more uses a larger offset on Wi-Fi (5) than on other networks (2).
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    /**
     * The first load starts in onPostCreate, after onCreate has built every view the listener
     * touches.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();
    }

    /**
     * The pending request is cancelled once the screen finishes, whether it closes by the title
     * bar, the back key or any other call to finish.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Restarts paging at 0 and reads the cache only when no rows are shown yet. For example, on
     * first open the list is empty and isCache is true, while a pull-to-refresh over 20 shown rows
     * passes false and goes straight to the network.
     */
    private void initData() {
        mPageNextNo = 0;
        loadData(mUserShareReviewBeans.isEmpty());
    }

    /**
     * Later pages never use the cache and continue from the cursor left by the previous onNext.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean isCache) {
        mLastController = UserController.getInstance().getUserComments(getLoginAccount(), isCache, mPageNextNo, mPageSize, new Listener<GetUserCommentsBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // A cursor above 0 means a later page, so the footer shows its loading text; for
                // the first page it stays hidden.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetUserCommentsBean result, Object...
                    cacheStrategys) {
                // Cached data is treated as the first page: rows are replaced, not appended.
                if (mPageNextNo <= 1) {
                    mUserShareReviewBeans.clear();
                }
                if (result.reviewList != null && !result.reviewList.isEmpty()) {
                    mUserShareReviewBeans.addAll(result.reviewList);
                    mReviewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The full-screen loading message appears only for the first page when no cache
                // could be read.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, GetUserCommentsBean result, Object... cacheStrategys) {

                // Clearing and invalidating here lets a network first page replace any cached or
                // refreshed rows instead of adding to them.
                if (mPageNextNo <= 1) {
                    mUserShareReviewBeans.clear();
                    mReviewAdapter.notifyDataSetInvalidated();
                }
                if (result != null) {
                    if (result.reviewList != null && !result.reviewList.isEmpty()) {
                        mUserShareReviewBeans.addAll(result.reviewList);
                        mReviewAdapter.notifyDataSetChanged();
                    }
                    // Paging stops when a non-empty page brings the row count up to result.count,
                    // or when a page is empty. For example, with count 45 and pages of 20, after
                    // two pages 40 < 45 so load-more stays on and is restarted; the third page
                    // makes 45 >= 45 and turns it off.
                    if (result.reviewList != null && !result.reviewList.isEmpty() && mUserShareReviewBeans.size()
                            >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else if (result.reviewList == null || result.reviewList.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
                // With rows shown the loading view is hidden; otherwise it shows the no-comments
                // message.
                if (!mUserShareReviewBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("您还没有获得评论哦");
                }
                // Every response leaves the footer on its no-more text; it is only visible when
                // this was a later page.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // A null result leaves the cursor unchanged, so the next load repeats the same
                    // request.
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With no rows shown, the failure fills the screen and tapping it restarts from
                // the first page; with rows shown, only a toast appears so the list stays usable.
                // Load-more is re-enabled either way so that scrolling can try again.
                if (mUserShareReviewBeans.isEmpty()) {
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
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        });
    }

    /**
     * Title bar with a back control that finishes the activity, the title text and no right-hand
     * view.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("评论");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                UserCommentsActivity.this.finish();
            }
        });
    }

    /**
     * The back key is consumed and routed through finish, which also cancels the pending request;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean r;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            r = true;
        } else {
            r = super.onKeyDown(keyCode, event);
        }
        return r;
    }

    /**
     * Reads mUserShareReviewBeans directly, so every change to that list must be followed by a
     * notify call for the ListView to redraw. Item ids are not used and are always 0.
     */
    private class ReviewsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserShareReviewBeans.size();
        }

        @Override
        public UserCommentBean getItem(int position) {
            return mUserShareReviewBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view's tag. The avatar and
         * name click listeners are set on every bind so that each captures this row's user rather
         * than the one from a recycled row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_share_review_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            UserCommentBean userCommentBean = getItem(position);
            final UserBean userBean = userCommentBean.user;
            if (userBean != null) {
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userBean.icon)),
                        userBean.isAuthFlag(), userBean.isAuthFlagSpecial());
                viewHolder.name.setText(userBean.nickName);
                // The city is shown only when it has a name and a positive id; otherwise the
                // location view is hidden.
                if (!TextUtils.isEmpty(userBean.cityName) && userBean.cityId > 0) {
                    viewHolder.location.setText(userBean.cityName);
                    viewHolder.location.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.location.setVisibility(View.GONE);
                }
            }
            viewHolder.icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (userBean != null) {
                        UserSpaceActivity.launch(getActivity(), userBean.uid, userBean);
                    }
                }
            });
            viewHolder.name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (userBean != null) {
                        UserSpaceActivity.launch(getActivity(), userBean.uid, userBean);
                    }
                }
            });
            // Share entries pick their thumbnail by shareType, and only type 3 shows the video
            // mark.
            if (userCommentBean.type == 1) {
                UserShareReviewBean userShareReviewBean = userCommentBean.getUserShareReviewBean();
                viewHolder.time.setText(TimeUtils.timeFormat(userShareReviewBean.createTime));
                viewHolder.comment.setText(userShareReviewBean.content);
                // shareType 1 shows the url image. shareType 3 shows the attachment image with the
                // video mark. Other share types clear img and hide videoFlag.
                if (userShareReviewBean.shareType == 1) {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userShareReviewBean
                            .url)));
                    viewHolder.videoFlag.setVisibility(View.GONE);
                } else if (userShareReviewBean.shareType == 3) {
                    viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userShareReviewBean
                            .attachment)));
                    viewHolder.videoFlag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.img.setImageURI((Uri) null);
                    viewHolder.videoFlag.setVisibility(View.GONE);
                }


                // reviewType 1 is labelled as a comment on the share and any other value as a
                // reply; both use the same colour. The adoption and mate branches below follow the
                // same rule.
                if (userShareReviewBean.reviewType == 1) {
                    viewHolder.commentName.setText("评论了分享");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                } else {
                    viewHolder.commentName.setText("回复了分享");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                }
            } else if (userCommentBean.type == 2) {
                // Adoption and mate entries always show their url image and never the video mark.
                UserAdoptCommentBean userAdoptCommentBean = userCommentBean.getUserAdoptCommentBean();
                viewHolder.time.setText(TimeUtils.timeFormat(userAdoptCommentBean.createTime));
                viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userAdoptCommentBean.url)));
                viewHolder.videoFlag.setVisibility(View.GONE);
                viewHolder.comment.setText(userAdoptCommentBean.content);
                if (userAdoptCommentBean.reviewType == 1) {
                    viewHolder.commentName.setText("评论了领养");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                } else {
                    viewHolder.commentName.setText("回复了领养");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                }
            } else if (userCommentBean.type == 3) {
                UserMateCommentBean userMateCommentBean = userCommentBean.getUserMateCommentBean();
                viewHolder.time.setText(TimeUtils.timeFormat(userMateCommentBean.createTime));
                viewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userMateCommentBean.url)));
                viewHolder.videoFlag.setVisibility(View.GONE);
                viewHolder.comment.setText(userMateCommentBean.content);
                if (userMateCommentBean.reviewType == 1) {
                    viewHolder.commentName.setText("评论了配对");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                } else {
                    viewHolder.commentName.setText("回复了配对");
                    viewHolder.commentName.setTextColor(getResources().getColor(R.color.c507daf));
                }
            }

            return convertView;
        }


        /**
         * Holds the row's views so each row is looked up once, when it is inflated.
         */
        private class ViewHolder {

            public UserAvatarView icon;

            public TextView name;

            public TextView time;

            public TextView commentName;

            public TextView comment;

            public TextView location;

            public SimpleDraweeView img;

            public ImageView videoFlag;

            public ViewHolder(View root) {
                icon = (UserAvatarView) root.findViewById(R.id.icon);
                name = (TextView) root.findViewById(R.id.nickname);
                time = (TextView) root.findViewById(R.id.time);
                comment = (TextView) root.findViewById(R.id.comment);
                commentName = (TextView) root.findViewById(R.id.comment_name);
                location = (TextView) root.findViewById(R.id.location);
                img = (SimpleDraweeView) root.findViewById(R.id.img);
                videoFlag = (ImageView) root.findViewById(R.id.video_flag);
                // Caps the nickname at the screen width minus 220dp; for example, a 1080px screen
                // at density 3 gives 1080 − 660 = 420px.
                name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 220));
            }
        }

    }
}
