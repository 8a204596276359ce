/*
 * Shows the signed-in user's saved favorites as a paged list and lets the user select entries and
 * remove them. Pages come from UserController.getMyCollectList into mCollectBeans.
 * FavoritesRecyclerAdapter draws each row with one of six layouts chosen from the entry's type,
 * and tapping a row opens the matching detail screen. An edit mode, entered from the title bar's
 * right action, shows checkboxes that fill mDeleteCollectBeans and turns off paging and
 * pull-to-refresh; the toolbar's delete button then sends the selection to cancelCollects. The
 * activity listens on the common event bus between onPostCreate and onRelease, so a favorite
 * removed on another screen also leaves this list.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.FrescoUtils;
import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.MateDetailBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteCollectEvent;
import callara.client.android.library.http.bean.BusinessInfoBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.adopt.AdoptDetailActivity;
import callara.client.android.petstar.ui.find.cityshop.ShopDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.mate.MateDetailActivity;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageTextActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.petstar.ui.news.StudyDetailActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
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
import java.util.Iterator;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Keeps all list state in its own fields; the adapter and holder classes are inner classes that
 * read those fields directly.
 */
public class MyFavoritesActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private PullToRefreshView mPullToRefreshView;
    private ListView mRecyclerView;
    private View mToolbar;
    private ImageView mAllCheckbox;
    private TextView mAllCheckText;
    private Button mDeleteButton;
    private LayoutInflater mLayoutInflater;
    private FavoritesRecyclerAdapter mFavoritesRecyclerAdapter;
    /**
     * Rows on screen, in server order. The adapter's count, items and view types all read this
     * list, so each change here is followed by a notify call on the adapter.
     */
    private final List<CollectBean> mCollectBeans = new ArrayList<>();
    /**
     * Rows ticked in edit mode, matched by equals in contains and remove. Its size compared with
     * the size of mCollectBeans decides the select-all state.
     */
    private final List<CollectBean> mDeleteCollectBeans = new ArrayList<>();

    private BaseAttacher mLoadMoreAttacher;
    /**
     * True while a page request is running. Mugen reads it through isLoading so that it does not
     * start a second load-more before onNext or onError sets it back to false.
     */
    private boolean isLoading;
    private Controller mLastController;
    /**
     * Paging cursor sent to getMyCollectList. initData resets it to 0 and each onNext replaces it
     * with result.time, so it holds a value from the server, not a page counter. The callbacks
     * treat 0 or 1 as a first-page load when deciding whether to clear rows.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 10;
    /**
     * Mirrors the select-all label and is set only by refreshAllCheckedButtonStatus. The
     * select-all click and onNext read it.
     */
    private boolean isAllChecked;
    /**
     * Load-more state saved when edit mode starts. After a delete, true makes the list reload from
     * the first page and false keeps the remaining rows.
     */
    private boolean mLoadMoreEnabledBeforeEdit;

    /**
     * Opens this screen from the given activity; a null activity does nothing.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MyFavoritesActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        // The footer is built in code and stays hidden until a next-page request starts. As a list
        // footer it scrolls in below the last row.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mToolbar = findViewById(R.id.toolbar);
        mAllCheckbox = (ImageView)findViewById(R.id.all_check_view);
        mAllCheckText = (TextView)findViewById(R.id.all_check_text);
        mDeleteButton = (Button)findViewById(R.id.delete);
        // When every row is selected, this clears the selection; otherwise it replaces the
        // selection with all rows. For example, 4 rows with 2 ticked become 4 ticked.
        // refreshAllCheckedButtonStatus then redraws the label, the checkboxes and the delete
        // button.
        getUIModule().setViewOnClickListener(R.id.all_check_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAllChecked) {
                    mDeleteCollectBeans.clear();
                } else {
                    mDeleteCollectBeans.clear();
                    mDeleteCollectBeans.addAll(mCollectBeans);
                }
                refreshAllCheckedButtonStatus();
            }
        });
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from the first page and skips the cache.
                initData(false);
            }
        });
        mRecyclerView = (ListView) findViewById(R.id.favorites_recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter, which older Android versions require for footers.
        mRecyclerView.addFooterView(mLoadMoreView);
        mFavoritesRecyclerAdapter = new FavoritesRecyclerAdapter();
        mRecyclerView.setAdapter(mFavoritesRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored in edit mode, where the row checkbox handles selection.
                // parent.getAdapter() is the list's wrapper that includes the footer. At the
                // footer position it returns the footer data, which addFooterView(View) leaves
                // null, so the null check below skips it.
                if(!mFavoritesRecyclerAdapter.isEditMode && (position >= 0 || position < parent.getAdapter().getCount())) {
                    CollectBean bean = (CollectBean)parent.getAdapter().getItem(position);
                    if(bean != null) {
                        // Routes by entry type: 1 expert help, 2 adopt, 3 mate, 4 news, 5 shop, 6
                        // study. Any other type opens nothing, and so does an entry whose payload
                        // getter returns null.
                        if(bean.type == 1) {
                            ExpertHelpBean data = bean.getExpertHelpBean();
                            if(data != null) {
                                ExpertHelpDetailActivity.launch(getActivity(), data.id);
                            }
                        } else if(bean.type == 2) {
                            AdoptDetailBean data = bean.getAdoptDetailBean();
                            if(data != null) {
                                AdoptDetailActivity.launch(getActivity(), data.id);
                            }
                        } else if(bean.type == 3) {
                            MateDetailBean data = bean.getMateDetailBean();
                            if(data != null) {
                                MateDetailActivity.launch(getActivity(), data.id);
                            }
                        } else if(bean.type == 4) {
                            NewsInfoBean data = bean.getNewsInfoBean();
                            if(data != null) {
                                // News entries open by showType: 1 opens the news detail, 2 the
                                // image-and-text page, and 3 or 4 the video page. Other values
                                // open nothing.
                                if(data.showType == 1) {
                                    NewsDetailActivity.launch(getActivity(), data.newsId, false);
                                } else if(data.showType == 2) {
                                    NewsImageTextActivity.launch(getActivity(), data.newsId, false);
                                } else if(data.showType == 3 || data.showType == 4) {
                                    NewsVideoDetailActivity.launch(getActivity(), data.newsId, false);
                                }
                            }
                        } else if(bean.type == 5) {
                            BusinessInfoBean data = bean.getBusinessInfoBean();
                            if(data != null) {
                                ShopDetailActivity.launch(getActivity(), data.id, null);
                            }
                        } else if(bean.type == 6) {
                            NewsInfoBean data = bean.getNewsInfoBean();
                            if(data != null) {
                                // Study entries route like news except for showType 1, which opens
                                // StudyDetailActivity.
                                if(data.showType == 1) {
                                    StudyDetailActivity.launch(getActivity(), data.newsId);
                                } else if(data.showType == 2) {
                                    NewsImageTextActivity.launch(getActivity(), data.newsId, false);
                                } else if(data.showType == 3 || data.showType == 4) {
                                    NewsVideoDetailActivity.launch(getActivity(), data.newsId, false);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Mugen watches the list's scrolling and calls onLoadMore near the end, unless isLoading
        // reports a request in flight.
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

        // The trigger distance in rows from the end is 5 on Wi-Fi and 2 otherwise, so on Wi-Fi the
        // next page is requested sooner.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Pairs with the unregister call in onRelease. Between the two calls, onEventMainThread
        // receives DeleteCollectEvent.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads, with the cache allowed, only when no rows are shown, so coming back to a filled
        // screen keeps its rows.
        if(mCollectBeans.isEmpty()){
            initData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancels the pending request so that its callbacks do not update views after release.
        if(mLastController != null) {
            mLastController.cancelController();
        }
        mCollectBeans.clear();
        mDeleteCollectBeans.clear();
    }

    /**
     * Delete action. refreshDeleteButtonStatus attaches it only while at least one row is
     * selected.
     */
    private OnClickListener mDeleteOnClickListene = new OnClickListener() {

        @Override
        public void onClickNotFast(View v) {
            UserController.getInstance().cancelCollects(getLoginAccount(),
                    new ArrayList<>(mDeleteCollectBeans), new Listener<Boolean>() {
                        @Override
                        public void onStart(Controller controller) {
                            getDialogModule().showProgressDialog("请稍候...", false);
                        }

                        @Override
                        public void onComplete(Controller controller) {
                            getDialogModule().dismissDialog();

                            // Removes the deleted rows locally right away. It then leaves edit
                            // mode with the same steps as cancel, except that paging is handled
                            // below.
                            for(CollectBean collectBean : mDeleteCollectBeans) {
                                mCollectBeans.remove(collectBean);
                            }
                            mDeleteCollectBeans.clear();
                            mFavoritesRecyclerAdapter.isEditMode = false;
                            mFavoritesRecyclerAdapter.notifyDataSetChanged();
                            initTitleRight();
                            mToolbar.setVisibility(View.GONE);
                            mPullToRefreshView.setEnabled(true);
                            // If paging was on before editing, the whole list is fetched again
                            // from cursor 0. If not, no further page was pending, so only the
                            // empty state is checked.
                            if(mLoadMoreEnabledBeforeEdit) {
                                initData(false);
                            } else {
                                if(mCollectBeans.isEmpty()) {
                                    mLoadingView.setNoDataVisible("您还没有收藏哦~");
                                }
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
        }
    };

    /**
     * Enters edit mode and clears any old selection first. It saves the load-more state before
     * turning paging off, so the delete path can decide whether to reload. Pull-to-refresh is
     * turned off so the list cannot be replaced while rows are ticked.
     */
    private OnClickListener mEditOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            mDeleteCollectBeans.clear();
            refreshAllCheckedButtonStatus();
            mFavoritesRecyclerAdapter.isEditMode = true;
            mFavoritesRecyclerAdapter.notifyDataSetChanged();
            mToolbar.setVisibility(View.VISIBLE);
            mTitleBar.setRightView("取消");
            mTitleBar.setRightViewOnClickListener(mCancelEditOnClickListener);
            mLoadMoreEnabledBeforeEdit = mLoadMoreAttacher.isLoadMoreEnabled();
            mLoadMoreAttacher.setLoadMoreEnabled(false);
            mPullToRefreshView.setEnabled(false);
        }
    };

    /**
     * Leaves edit mode without deleting. It drops the selection, restores the "编辑" action and
     * turns load-more and pull-to-refresh back on.
     */
    private OnClickListener mCancelEditOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            mDeleteCollectBeans.clear();
            mFavoritesRecyclerAdapter.isEditMode = false;
            mFavoritesRecyclerAdapter.notifyDataSetChanged();
            mToolbar.setVisibility(View.GONE);
            mTitleBar.setRightView("编辑");
            mTitleBar.setRightViewOnClickListener(mEditOnClickListener);
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            mPullToRefreshView.setEnabled(true);
        }
    };

    /**
     * Holds the views that every row layout shares. It is created once for each inflated view and
     * stored in that view's tag.
     */
    private class ViewHolder {
        public UserAvatarView icon;
        public CheckBox checkBox;
        public TextView title;
        public TextView content;
        public TextView time;

        public ViewHolder(View view) {
            this.icon = (UserAvatarView) view.findViewById(R.id.icon);
            this.checkBox = (CheckBox) view.findViewById(R.id.check);
            this.title = (TextView) view.findViewById(R.id.title);
            this.content = (TextView) view.findViewById(R.id.content);
            this.time = (TextView) view.findViewById(R.id.time);
            // Caps the title at the screen width minus 130dp to leave room for the rest of the
            // row. For example, a 1080px-wide screen at density 3 gives 1080 − 390 = 690px.
            this.title.setMaxWidth(ScreenUtils.getScreenWidth(getContext())
                    - ScreenUtils.dp2px(getContext(), 130));
        }
    }

    /**
     * The subclasses let getView choose its binding branch with instanceof. Adopt and mate inflate
     * the same layout but are separate view types, so a recycled view always carries the holder
     * class of its own type.
     */
    private class ExpertHelpFacoriteViewHolder extends ViewHolder {
        public ExpertHelpFacoriteViewHolder(View view) {
            super(view);
        }
    }

    private class AdoptFacoriteViewHolder extends ViewHolder {
        public SimpleDraweeView image;
        public TextView type;

        public AdoptFacoriteViewHolder(View view) {
            super(view);
            this.image = (SimpleDraweeView) view.findViewById(R.id.image);
            this.type = (TextView) view.findViewById(R.id.type_view);
        }
    }

    private class MateFacoriteViewHolder extends ViewHolder {
        public SimpleDraweeView image;
        public TextView type;

        public MateFacoriteViewHolder(View view) {
            super(view);
            this.image = (SimpleDraweeView) view.findViewById(R.id.image);
            this.type = (TextView) view.findViewById(R.id.type_view);
        }
    }

    private class NewsFacoriteViewHolder extends ViewHolder {
        public SimpleDraweeView image;

        public NewsFacoriteViewHolder(View view) {
            super(view);
            this.image = (SimpleDraweeView) view.findViewById(R.id.image);
        }
    }

    private class ShopFacoriteViewHolder extends ViewHolder {
        public SimpleDraweeView image;
        public TextView type;

        public ShopFacoriteViewHolder(View view) {
            super(view);
            this.image = (SimpleDraweeView) view.findViewById(R.id.image);
            this.type = (TextView) view.findViewById(R.id.type_view);
        }
    }

    private class StudyFacoriteViewHolder extends ViewHolder {
        public SimpleDraweeView image;

        public StudyFacoriteViewHolder(View view) {
            super(view);
            this.image = (SimpleDraweeView) view.findViewById(R.id.image);
        }
    }

    /**
     * Adapter over mCollectBeans. The activity sets isEditMode directly and then calls
     * notifyDataSetChanged; the flag decides whether rows show a checkbox or an avatar.
     */
    private class FavoritesRecyclerAdapter extends BaseAdapter {
        public boolean isEditMode = false;

        @Override
        public int getViewTypeCount() {
            // One view type for each entry type 1–6, so the ListView hands back only views with
            // the same layout.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps entry types 1–6 to view types 0–5; for example, type 5 (shop) becomes 4, the
            // shop layout. getView inflates layouts only for 0–5, so entries are expected to carry
            // types 1 to 6.
            return mCollectBeans.get(position).type - 1;
        }

        @Override
        public CollectBean getItem(int position) {
            return mCollectBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0. The click listener works from the position, not the id.
            return 0;
        }

        @Override
        public int getCount() {
            return mCollectBeans.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            // Only a new view gets a new holder. A recycled view already holds one in its tag, and
            // because view types keep layouts apart, its class matches this row's type.
            if(convertView == null) {
                if(viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_expert_help, null);
                    holder = new ExpertHelpFacoriteViewHolder(convertView);
                } else if(viewType == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_adopt_and_mate, null);
                    holder = new AdoptFacoriteViewHolder(convertView);
                } else if(viewType == 2) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_adopt_and_mate, null);
                    holder = new MateFacoriteViewHolder(convertView);
                } else if(viewType == 3) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_news, null);
                    holder = new NewsFacoriteViewHolder(convertView);
                } else if(viewType == 4) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_shop, null);
                    holder = new ShopFacoriteViewHolder(convertView);
                } else if(viewType == 5) {
                    convertView = mLayoutInflater.inflate(R.layout.my_facorite_list_item_study, null);
                    holder = new StudyFacoriteViewHolder(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final CollectBean bean = getItem(position);

            holder.time.setText(TimeUtils.timeFormat(bean.createTime));
            // The old listener is cleared before setChecked. Otherwise restoring a recycled
            // checkbox would fire the previous row's listener and change the selection for a
            // different entry.
            holder.checkBox.setOnCheckedChangeListener(null);
            if(isEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);
                // The checked state comes from the selection list, not from the view, because
                // views are reused across rows.
                if(mDeleteCollectBeans.contains(bean)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // Each tick adds or removes this row's bean and then refreshes the select-all
                // label and the delete button.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            mDeleteCollectBeans.add(bean);
                        } else {
                            mDeleteCollectBeans.remove(bean);
                        }
                        refreshAllCheckedButtonStatus();
                    }
                });
            } else {
                // INVISIBLE keeps the space of both views, so the row layout does not shift when
                // edit mode is toggled.
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            // Expert help, adopt, mate and news rows show the poster's avatar as a 160 WebP image
            // with auth badges, plus the poster's nickname. Shop and study rows use a bundled icon
            // and a fixed title.
            if(holder instanceof  ExpertHelpFacoriteViewHolder) {
                ExpertHelpBean data = bean.getExpertHelpBean();
                if(data != null) {
                    ExpertHelpFacoriteViewHolder nHolder = (ExpertHelpFacoriteViewHolder) holder;
                    nHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.
                                    icon)),
                            bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());
                    nHolder.title.setText(bean.user.nickName);
                    nHolder.content.setText(data.title);
                }
            } else if(holder instanceof  AdoptFacoriteViewHolder) {
                AdoptDetailBean data = bean.getAdoptDetailBean();
                if(data != null) {
                    AdoptFacoriteViewHolder nHolder = (AdoptFacoriteViewHolder) holder;
                    nHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.
                                    icon)),
                            bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());
                    nHolder.title.setText(bean.user.nickName);
                    // Shows only the first image, or a default picture when the list is null or
                    // empty.
                    if(data.imageUrls != null && data.imageUrls.size() > 0) {
                        nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.
                                getWebP160PicUrl(data.imageUrls.get(0))));
                    } else {
                        nHolder.image.setImageResource(R.drawable.default_pic_middle);
                    }
                    nHolder.type.setText("领养");
                    nHolder.content.setText(data.content);
                }
            } else if(holder instanceof  MateFacoriteViewHolder) {
                MateDetailBean data = bean.getMateDetailBean();
                if(data != null) {
                    MateFacoriteViewHolder nHolder = (MateFacoriteViewHolder) holder;
                    nHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.
                                    icon)),
                            bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());
                    nHolder.title.setText(bean.user.nickName);
                    if(data.imageUrls != null && data.imageUrls.size() > 0) {
                        nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.
                                getWebP160PicUrl(data.imageUrls.get(0))));
                    } else {
                        nHolder.image.setImageResource(R.drawable.default_pic_middle);
                    }
                    nHolder.type.setText("配对");
                    nHolder.content.setText(data.content);
                }
            } else if(holder instanceof  NewsFacoriteViewHolder) {
                NewsInfoBean data = bean.getNewsInfoBean();
                if(data != null) {
                    NewsFacoriteViewHolder nHolder = (NewsFacoriteViewHolder) holder;
                    nHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.user.
                                    icon)),
                            bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());

                    if(!TextUtils.isEmpty(data.image)) {
                        nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.
                                getWebP160PicUrl(data.image)));
                    } else {
                        nHolder.image.setImageResource(R.drawable.default_pic_middle);
                    }
                    nHolder.title.setText(bean.user.nickName);
                    nHolder.content.setText(data.title);
                }
            } else if(holder instanceof  ShopFacoriteViewHolder) {
                BusinessInfoBean data = bean.getBusinessInfoBean();
                if(data != null) {
                    ShopFacoriteViewHolder nHolder = (ShopFacoriteViewHolder) holder;
                    // Shop rows have no poster, so the avatar slot shows a bundled drawable with
                    // both auth badges off.
                    nHolder.icon.setImageURI(FrescoUtils.getUriFromRes(R.drawable.card_city_service),
                            false, false);
                    if(!TextUtils.isEmpty(data.icon)) {
                        nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.
                                getWebP160PicUrl(data.icon)));
                    } else {
                        nHolder.image.setImageResource(R.drawable.ic_shop_fail_default);
                    }
                    nHolder.title.setText("同城服务");
                    nHolder.type.setText("服务");
                    nHolder.content.setText(data.name);
                }
            } else if(holder instanceof  StudyFacoriteViewHolder) {
                NewsInfoBean data = bean.getNewsInfoBean();
                if(data != null) {
                    StudyFacoriteViewHolder nHolder = (StudyFacoriteViewHolder) holder;
                    // Study rows also use a bundled drawable with no badges.
                    nHolder.icon.setImageURI(FrescoUtils.getUriFromRes(R.drawable.ic_pet_school), false, false);

                    if(!TextUtils.isEmpty(data.image)) {
                        nHolder.image.setImageURI(UriUtils.parseUri(ImageDisplayer.
                                getWebP160PicUrl(data.image)));
                    } else {
                        nHolder.image.setImageResource(R.drawable.default_pic_middle);
                    }
                    nHolder.title.setText("养宠学堂");
                    nHolder.content.setText(data.title);
                }
            }
            return convertView;
        }
    }

    /**
     * Recomputes select-all from the list sizes. The state counts as all selected only when rows
     * exist and both sizes match: 3 rows with 3 ticked show "取消全选", while 0 rows never do. It also
     * redraws the rows and updates the delete button.
     */
    private void refreshAllCheckedButtonStatus() {
        if(!mCollectBeans.isEmpty() && mDeleteCollectBeans.size() == mCollectBeans.size()) {
            mAllCheckbox.setBackgroundResource(R.drawable.icon_check_favorite_light);
            mAllCheckText.setText("取消全选");
            isAllChecked = true;
        } else {
            mAllCheckbox.setBackgroundResource(R.drawable.icon_check_favorite_grey);
            mAllCheckText.setText("全选");
            isAllChecked = false;
        }
        mFavoritesRecyclerAdapter.notifyDataSetChanged();
        refreshDeleteButtonStatus();
    }

    /**
     * The delete button looks and works as enabled only while something is selected. Otherwise its
     * listener is removed, so taps on the grey button do nothing.
     */
    private void refreshDeleteButtonStatus() {
        if(mDeleteCollectBeans.isEmpty()){
            mDeleteButton.setBackgroundResource(R.drawable.corners_gray_background_small);
            mDeleteButton.setOnClickListener(null);
        } else {
            mDeleteButton.setBackgroundResource(R.drawable.corners_vi_background_small);
            mDeleteButton.setOnClickListener(mDeleteOnClickListene);
        }

    }

    /**
     * Starts over: cursor 0 tells the callbacks that this is a first-page load, so old rows are
     * cleared.
     */
    private void initData(boolean needCache) {
        mPageNextNo = 0;
        loadData(needCache);
    }

    /**
     * Fetches the next page with the cursor left by the last onNext, never from the cache.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Cancels any earlier request, so a slow older response cannot add rows after a newer one.
     */
    private void loadData(boolean needCache) {
        if(mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = UserController.getInstance().getMyCollectList(getLoginAccount(),
                needCache, mPageNextNo, mPageSize, new Listener<GetMyCollectsBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer shows loading text only for later pages. First-page loads show
                // progress through the loading view or the pull indicator.
                if(mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetMyCollectsBean result, Object... otherResults) {
                // Cached data fills the list before the network reply arrives, and replaces the
                // rows only when the cursor is 0 or 1.
                if (mPageNextNo <= 1) {
                    mCollectBeans.clear();
                    mFavoritesRecyclerAdapter.notifyDataSetInvalidated();
                }
                if(result.collectList != null && !result.collectList.isEmpty()) {
                    mCollectBeans.addAll(result.collectList);
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                }
                initTitleRight();
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Shows the loading placeholder only when a first-page load finds no cache.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, GetMyCollectsBean result, Object... otherResults) {
                // A first-page network result replaces any cached rows shown earlier.
                if (mPageNextNo <= 1) {
                    mCollectBeans.clear();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                }
                if(result != null) {
                    if(result.collectList != null && !result.collectList.isEmpty()) {
                        mCollectBeans.addAll(result.collectList);
                        // While select-all is on, newly loaded rows join the selection, so
                        // select-all still holds after the page arrives.
                        if(isAllChecked) {
                            mDeleteCollectBeans.addAll(result.collectList);
                        }
                        mFavoritesRecyclerAdapter.notifyDataSetChanged();
                        refreshAllCheckedButtonStatus();
                    }
                    if (result.collectList != null && !result.collectList.isEmpty()) {
                        // Paging stops once the loaded rows reach result.count. For example, with
                        // a count of 25 and pages of 10, paging stays on after the first page (10
                        // < 25) and turns off after the third (30 ≥ 25). An empty page also stops
                        // it. start() is called each time paging is turned back on.
                        if (mCollectBeans.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }
                // The title action is rebuilt after every first page, so it is hidden when no rows remain.
                if (mPageNextNo <= 1) {
                    initTitleRight();
                }
                // Hides the loading view once rows exist; otherwise shows the empty message.
                if(!mCollectBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("您还没有收藏哦~");
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshComplete();
                // The next cursor comes from the response's time field, so the following
                // loadMoreData continues after this page.
                mPageNextNo = result.time;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // If nothing is shown, the full failure view appears with a retry that restarts
                // from the first page without the cache. If rows are shown, only a toast appears
                // and the list stays as it is.
                if (mCollectBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setEnabled(true);
                mPullToRefreshView.setRefreshFail();
                // Paging is turned back on so that scrolling can retry a failed next page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的收藏");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * When rows exist, the right action becomes "编辑" with the edit listener and a statistics event
     * is sent; otherwise the action is hidden and its listener removed. It runs after first-page
     * results and after a delete.
     */
    private void initTitleRight() {
        if (!mCollectBeans.isEmpty()) {
            mTitleBar.setRightView("编辑");
            mTitleBar.setRightViewOnClickListener(mEditOnClickListener);
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13115));
        } else {
            mTitleBar.setRightView("");
            mTitleBar.setRightViewIsGone();
            mTitleBar.setRightViewOnClickListener(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Edit mode is detected by the title text "取消", which only the edit listener sets. Back
        // then leaves edit mode with the same steps as the cancel listener and consumes the key
        // instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mTitleBar.getRightView().getText().equals("取消")) {
            mDeleteCollectBeans.clear();
            mFavoritesRecyclerAdapter.isEditMode = false;
            mFavoritesRecyclerAdapter.notifyDataSetChanged();
            mToolbar.setVisibility(View.GONE);
            mTitleBar.setRightView("编辑");
            mTitleBar.setRightViewOnClickListener(mEditOnClickListener);
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            mPullToRefreshView.setEnabled(true);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Receives DeleteCollectEvent on the main thread. It removes at most one row, the first whose
     * type and target id both match the event. Types 1–5 are compared against their own id field
     * (newsId for news), while type 6 entries are not compared.
     */
    public void onEventMainThread(DeleteCollectEvent event) {
        Iterator<CollectBean> iterator = mCollectBeans.iterator();
        while (iterator.hasNext()) {
            CollectBean cb = iterator.next();
            if (cb.type == 1) {
                if (cb.getExpertHelpBean() != null
                        && cb.getExpertHelpBean().id == event.targetId && cb.type == event.type) {
                    iterator.remove();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            } else if (cb.type == 2) {
                if (cb.getAdoptDetailBean() != null && cb.getAdoptDetailBean().id == event.targetId
                        && cb.type == event.type) {
                    iterator.remove();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            } else if (cb.type == 3) {
                if (cb.getMateDetailBean() != null && cb.getMateDetailBean().id == event.targetId
                        && cb.type == event.type) {
                    iterator.remove();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            } else if (cb.type == 4) {
                if (cb.getNewsInfoBean() != null && cb.getNewsInfoBean().newsId == event.targetId
                        && cb.type == event.type) {
                    iterator.remove();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            } else if (cb.type == 5) {
                if (cb.getBusinessInfoBean() != null && cb.getBusinessInfoBean().id == event.targetId
                        && cb.type == event.type) {
                    iterator.remove();
                    mFavoritesRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        // Runs even when nothing matched, so the final refresh and empty check always happen.
        mFavoritesRecyclerAdapter.notifyDataSetChanged();
        // Shows the empty message once the last row is gone.
        if (mCollectBeans.isEmpty()) {
            mLoadingView.setNoDataVisible("您还没有收藏哦~");
        }
    }
}
