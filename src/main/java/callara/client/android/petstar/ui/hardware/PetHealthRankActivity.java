/*
 * Shows a paged ranking of pet activity scores for one day, with the rank and score of the pet
 * passed in. It can also share that rank to social platforms. The caller uses launch, which puts
 * the pet, rank, score and date into the intent; onCreate reads them back and builds the title bar
 * and list, then initData asks HardwareController for the first page. The paging state
 * (mPageNextNo, isLoading, mRequestSeq) is shared by the pull-to-refresh, scroll load-more and
 * retry paths, and replies from superseded requests are dropped. When the screen is left by back
 * or the title back button, the latest positive rank is handed back to the caller as the activity
 * result.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.SportRankBean;
import callara.client.android.library.bean.SportRankListBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetHealthRankActivity extends PetstarActivity {
    /**
     * Pet whose ranking is shown; its id goes into every rank request and share link, and its icon
     * and name fill the header and share image.
     */
    private PetBean mPetBean;
    /**
     * Starts from the launch extra (0 when absent) and is replaced by currentRank from each
     * accepted page. The value at creation decides whether a header row exists.
     */
    private int mSportRank;
    private int mSportScore;
    private long mDate;
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private RecyclerView mListView;
    private LoadMoreView mLoadMoreView;
    private RecyclerViewAttacher mLoadMoreAttacher;
    private RankListAdapter mAdapter;

    private ActionShareView mActionShareView;
    /**
     * 1-based page number of the next request. Pull-to-refresh resets it to 1, and each accepted
     * page advances it. After page 1 arrives it is 2, so the next scroll load asks for page 2 and
     * appends.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 10;
    /**
     * Set in onStart and cleared by an accepted onNext or by onError; Mugen reads it through
     * isLoading() so it does not start another load while one is running.
     */
    private boolean isLoading;
    /**
     * Incremented by every initData call. Each listener keeps its own value and ignores onNext and
     * onError once a newer request has begun. For example, a refresh during page 2 moves the
     * counter from 2 to 3, so the late page 2 reply is discarded.
     */
    private int mRequestSeq;

    /**
     * The extra keys must match those read in onCreate. The screen is started for a result so the
     * caller can receive the rank that checkRankChange sets.
     */
    public static void launch(Activity activity, PetBean petBean, int sportRank, int sportScore, long date, int requestCode) {
        Intent intent = new Intent(activity, PetHealthRankActivity.class);
        intent.putExtra("petBean", petBean);
        intent.putExtra("sportRank", sportRank);
        intent.putExtra("sportScore", sportScore);
        intent.putExtra("date", date);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so that share() can later reach it through getThirdShareModule().
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_pet_health_rank);
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        // Missing rank or score extras default to 0. A zero rank means no header row, and zero
        // rank with zero score hides the share button.
        mSportRank = getIntent().getIntExtra("sportRank", 0);
        mSportScore = getIntent().getIntExtra("sportScore", 0);
        mDate = getIntent().getLongExtra("date", 0);
        // Order matters: the title bar and initView read the rank and score just loaded, and
        // initData needs the adapter, loading view and load-more attacher that initView creates.
        initTitleBar();
        initView();
        initData();
    }

    private void initView() {
        // Created without a parent and kept hidden; onCreateFooterViewHolder later uses this same
        // view as the footer row.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mListView = (RecyclerView) findViewById(R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mAdapter = new RankListAdapter();
        // The header is added only if a rank arrived at creation. Later rank updates refresh the
        // header text but never add a header that was not created here.
        if (mSportRank != 0) {
            mAdapter.setHeader(new Object());
        }
        mAdapter.setFooter(new Object());

        mListView.setAdapter(mAdapter);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the next accepted onNext replace the list instead of
                // appending to it.
                mPageNextNo = 1;
                initData();
            }
        });
        // Mugen calls onLoadMore when the list scrolls near its end, unless isLoading() returns
        // true.
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                // Uses mPageNextNo as the previous accepted page left it, so this requests the
                // following page.
                initData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(2);
        mLoadMoreAttacher.start();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("活动排行");
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish(), otherwise the caller never sees the
                // updated rank.
                checkRankChange();
                finish();
            }
        });
        // Sharing is offered only when a rank or score was passed in, because the share text is
        // built from them.
        if (mSportRank == 0 && mSportScore == 0) {
            mTitleBar.setRightViewIsGone();
        } else {
            mTitleBar.setRightView("分享");
            mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareView();
                }
            });
        }
    }

    private void initData() {
        final int requestSeq = ++mRequestSeq;
        // mPetBean.id is read without a check, so the launch must supply the pet.
        HardwareController.getInstance().getSportsRanks(getLoginAccount(), mPageNextNo, mPageSize, mDate, mPetBean.id, new Listener<SportRankListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                isLoading = true;
                // The inline "loading more" text is shown only for later pages. The first page
                // relies on the loading view or the pull-to-refresh indicator instead.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                }
            }

            @Override
            public void onCacheComplete(Controller controller, SportRankListBean result, Object... args) {
                super.onCacheComplete(controller, result, args);
                // Cached data replaces the whole list at once, so something is visible before the
                // network reply. This path does not check the request sequence.
                mAdapter.setItems(result.sportsRanks);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // Used when there is no cache: a full-screen loading message stays up until
                // checkNoData or a failure replaces it.
                mLoadingView.setLoading("正在加载数据，请稍候...");
            }

            @Override
            public void onNext(Controller controller, SportRankListBean result, Object... args) {
                super.onNext(controller, result, args);
                // A newer initData call has started, so this reply would overwrite fresher state.
                if (requestSeq != mRequestSeq) {
                    return;
                }
                // Page 1 replaces the list; any later page is appended to what is already shown.
                if (mPageNextNo <= 1) {
                    mAdapter.setItems(result.sportsRanks);
                } else {
                    mAdapter.addItems(result.sportsRanks);
                }
                // These values feed the header on its next bind, the share text and the result
                // returned by checkRankChange.
                mSportRank = result.currentRank;
                mSportScore = result.currentScore;

                mPullToRefreshView.setRefreshing(false);
                // Set first; checkLoadMoreEnable below hides the footer view when more pages
                // remain.
                mLoadMoreView.noMoreText();
                mPageNextNo++;
                isLoading = false;
                // This must run after the items are added, because it compares the adapter's new
                // size with the server's total count.
                checkLoadMoreEnable(result);
                checkNoData();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                if (requestSeq != mRequestSeq) {
                    return;
                }
                // With nothing shown, a full-screen failure view appears whose retry calls
                // initData again with the unchanged page number. With rows already shown, only a
                // toast appears, so those rows stay visible.
                if (mAdapter.getItems().isEmpty()) {
                    mLoadingView.setLoadFailVisible(true);
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                isLoading = false;
                // The page number was not advanced, so re-enabling load-more lets the next scroll
                // retry the same page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mPullToRefreshView.setRefreshing(false);
                mLoadMoreView.noMoreText();
            }
        });
    }

    /**
     * Turns scroll loading off once the adapter holds at least result.count rows, or when a page
     * comes back empty. With count 25 and pages of 10, it stays on after 10 and 20 rows and turns
     * off at 25.
     */
    private void checkLoadMoreEnable(SportRankListBean result) {
        if (result.sportsRanks != null && !result.sportsRanks.isEmpty()) {
            if (mAdapter.getItems().size() >= result.count) {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
                mLoadMoreView.setVisibility(View.GONE);
            }
        } else {
            mLoadMoreAttacher.setLoadMoreEnabled(false);
        }
    }


    /**
     * Hides the loading view when there are rows; otherwise shows the empty message in its place.
     */
    private void checkNoData() {
        if (!mAdapter.getItems().isEmpty()) {
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setNoDataVisible("暂无排行数据~");
        }
    }

    /**
     * Only a positive rank is returned, under the key "sportsRanks". Otherwise setResult is never
     * called and the caller gets Android's default RESULT_CANCELED.
     */
    private void checkRankChange() {
        if (mSportRank > 0) {
            Intent intent = new Intent();
            intent.putExtra("sportsRanks", mSportRank);
            this.setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        checkRankChange();
        super.onBackPressed();
    }


    /**
     * Shows the share sheet. The reference is cleared when an item is picked or the sheet is
     * cancelled, and the chosen position goes on to downloadPicAndShare.
     */
    private void showShareView() {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * For the positions named below, the pet icon is downloaded to a local file first. If the URL
     * is empty or the download fails, the bundled logo path is used instead. Other positions get a
     * null file because their branches in share() pass an image URL. Nothing happens when mPetBean
     * is null.
     */
    private void downloadPicAndShare(final int position) {
        if (mPetBean != null) {
            // Weibo (0), WeChat (3) and WeChat Moments (4) need a local image file
            if (position == 4 || position == 3 || position == 0) {
                String image = ImageDisplayer.getWebP160PicUrl(mPetBean.icon);
                if (!TextUtils.isEmpty(image)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... args) {
                            share(result, position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                        }
                    });
                } else {
                    share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                }
            } else {
                share(null, position);
            }
        }
    }

    /**
     * Builds one message for every platform from the date and the current rank. For example, mDate
     * 0 and rank 5 give "我的爱宠今天活动排名：第5名". Each branch adds a health-rank web link built for that
     * platform's share source.
     */
    private void share(File pictureFile, int position) {
        String title = "宠物运动分享";
        String time;
        if (mDate > 0) {
            time = TimeUtils.timeFormat6(mDate);
        } else {
            time = "今天";
        }
        String content = "我的爱宠" + time + "活动排名：第" + mSportRank + "名";
        String imageUrl = ImageDisplayer.getS150PicUrl(mPetBean.icon);
        // The link and a mention are appended to the text itself, and the local image path is
        // passed. pictureFile is never null here because downloadPicAndShare always supplies a
        // file for this position.
        if (position == 0) {
            StringBuilder text = new StringBuilder();
            text.append(content).append(" ").append(WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, getLoginAccount().getCode(), mPetBean.id, WebUrlConfig.SHARE_FROM_WEIBO)).append(" @示例宠物官方微博");
            getThirdShareModule().shareToWeibo(text.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String controller) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String cause, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String cause) {
                }
            });
        } else if (position == 1) {
            // Passes the remote 150 icon URL, or the logo path when that URL is empty. The boolean
            // is true exactly when the logo path is used.
            getThirdShareModule().shareToQQ(title, content, TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, getLoginAccount().getCode(), mPetBean.id, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String controller) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String cause, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String cause) {
                }
            });
        } else if (position == 2) {
            // Same image rule as the QQ branch, but with a single space in place of a title.
            getThirdShareModule().shareToQZone(" ", content, TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, getLoginAccount().getCode(), mPetBean.id, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String controller) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String cause, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String cause) {
                }
            });
        } else if (position == 3) {
            // Uses the local file path from downloadPicAndShare, which is never null for this
            // position.
            getThirdShareModule().shareToWechat(title, content, pictureFile.getAbsolutePath(), WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, getLoginAccount().getCode(), mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String controller) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String cause, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String cause) {
                }
            });
        } else if (position == 4) {
            // Here the rank message goes in the first text argument and a single space in the
            // second, the reverse of the WeChat branch.
            getThirdShareModule().shareToWechatMoments(content, " ", pictureFile.getAbsolutePath(), WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, getLoginAccount().getCode(), mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String controller) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String cause, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String cause) {
                }
            });
        }
    }

    /**
     * Wraps the single shared mLoadMoreView; its state is changed directly by the request listener
     * rather than in onBindFooterViewHolder.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads the activity's pet, rank and score at bind time, so each notifyDataSetChanged after an
     * accepted page shows the updated values.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView petIcon;
        TextView petName;
        TextView rank;
        TextView score;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.petIcon = (SimpleDraweeView) itemView.findViewById(R.id.pet_icon);
            this.petName = (TextView) itemView.findViewById(R.id.name);
            this.rank = (TextView) itemView.findViewById(R.id.rank);
            this.score = (TextView) itemView.findViewById(R.id.score);
        }

        public void bindData() {
            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mPetBean.icon)));
            petName.setText(mPetBean.name);
            rank.setText(String.valueOf(mSportRank));
            score.setText("分数:" + String.valueOf(mSportScore));
        }

    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        SportRankBean sportRankBean;
        SimpleDraweeView petIcon;
        TextView rankIcon;
        TextView petName;
        TextView score;

        /**
         * Opens the pet's space only when the pet belongs to another user; tapping one's own pet
         * does nothing. It uses the bean stored by the most recent bindData.
         */
        private OnClickListener mOnClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (getLoginAccount().getUid() != sportRankBean.pet.uid) {
                    PetSpaceActivity.launch(getActivity(), sportRankBean.pet.id, sportRankBean.pet.uid, null, true);
                }
            }
        };

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.petIcon = (SimpleDraweeView) itemView.findViewById(R.id.pet_icon);
            this.rankIcon = (TextView) itemView.findViewById(R.id.rank_icon_tv);
            this.petName = (TextView) itemView.findViewById(R.id.name);
            this.score = (TextView) itemView.findViewById(R.id.score);
            itemView.setOnClickListener(mOnClickListener);
        }

        /**
         * Ranks 1 to 3 show a medal drawable with empty text. Other ranks show the number, red for
         * the user's own pet and grey for others. Each branch resets both the text and the
         * drawable, because holders are reused for rows with different ranks.
         */
        public void bindData(SportRankBean sportRankBean) {
            ItemViewHolder.this.sportRankBean = sportRankBean;
            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(sportRankBean.pet.icon)));
            petName.setText(sportRankBean.pet.name);
            score.setText("分数:" + String.valueOf(sportRankBean.score));
            rankIcon.setText("");
            if (sportRankBean.rank == 1) {
                rankIcon.setCompoundDrawablesWithIntrinsicBounds(PetHealthRankActivity.this.getResources().getDrawable(R.drawable.medals_first), null, null, null);
            } else if (sportRankBean.rank == 2) {
                rankIcon.setCompoundDrawablesWithIntrinsicBounds(PetHealthRankActivity.this.getResources().getDrawable(R.drawable.medals_second), null, null, null);
            } else if (sportRankBean.rank == 3) {
                rankIcon.setCompoundDrawablesWithIntrinsicBounds(PetHealthRankActivity.this.getResources().getDrawable(R.drawable.medals_third), null, null, null);
            } else {
                rankIcon.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                rankIcon.setText(String.valueOf(sportRankBean.rank));
                rankIcon.setTextColor(getLoginAccount().getUid() == sportRankBean.pet.uid ? Color.parseColor("#f2473d") : Color.parseColor("#999999"));
            }
            // Gives the user's own pet a red border 3.0 wide and other pets a zero-width border.
            // All icons are rounded into circles.
            RoundingParams roundingParams = petIcon.getHierarchy().getRoundingParams();
            if (getLoginAccount().getUid() == sportRankBean.pet.uid) {
                roundingParams.setBorder(Color.parseColor("#f2473d"), 3.0f);
            } else {
                roundingParams.setBorder(R.color.white, 0);
            }
            roundingParams.setRoundAsCircle(true);
            petIcon.getHierarchy().setRoundingParams(roundingParams);
        }
    }

    /**
     * Keeps its own list, rankBeans, and gives the base adapter a new list on every change rather
     * than changing the list it already holds.
     */
    class RankListAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, SportRankBean, Object> {
        List<SportRankBean> rankBeans;

        @Override
        public void setItems(List<SportRankBean> items) {
            // A null page becomes an empty list, so the later emptiness and size checks have a
            // list to work on.
            if (items == null) {
                rankBeans = new ArrayList<>();
            } else {
                rankBeans = new ArrayList<>(items);
            }
            super.setItems(rankBeans);
            notifyDataSetChanged();
        }

        /**
         * Concatenates the current rows with the new page into a fresh list; 10 rows plus a page
         * of 10 gives 20. A null page leaves the rows as they are.
         */
        private void addItems(List<SportRankBean> items) {
            List<SportRankBean> newItems;
            if (rankBeans == null) {
                newItems = new ArrayList<>();
            } else {
                newItems = new ArrayList<>(rankBeans);
            }
            if (items != null) {
                newItems.addAll(items);
            }
            rankBeans = newItems;
            super.setItems(rankBeans);
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.pet_rank_header_layout, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(getLayoutInflater().inflate(R.layout.pet_rank_item_layout, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The footer view was created without a parent, so it gets list layout params here to
            // fill the row's width.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).bindData();
            }
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bindData(getItem(position));
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

}
