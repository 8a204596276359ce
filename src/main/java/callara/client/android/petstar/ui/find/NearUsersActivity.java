/*
 * Shows a paged list of nearby users, each row with up to four pet thumbnails. onPostCreate first
 * loads page 1 with the cache allowed and asks the location module for a position. Each location
 * result, and each pull-to-refresh, reloads page 1 from the network, and scrolling near the end
 * calls loadMoreData for the next page. Every load goes through loadData, which cancels the
 * previous request. Its listener updates the shared state: mNearUsersBeanList, mPageNextNo and
 * isLoading. Tapping a row opens that user's space, and tapping a pet thumbnail opens the pet's
 * space or the user's pet list.
 */
package callara.client.android.petstar.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NearUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.loadingview.LoadingView;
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
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class NearUsersActivity extends PetstarActivity {
    private LoadingView mLoadingView;
    private LayoutInflater  mLayoutInflater;
    private PullToRefreshView mPullToRefreshView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private TitleBar mTitleBar;
    private ListView mRecyclerView;

    private NearUsersAdapter mAdapter;
    /**
     * Backs NearUsersAdapter and is shared by every load callback. It is cleared when a first-page
     * result arrives (cache or network) and appended to for later pages.
     */
    private final List<NearUserBean> mNearUsersBeanList = new ArrayList<>();

    /**
     * The request currently in flight. It is cancelled before a new one starts and again in
     * finish().
     */
    private Controller mLastController;
    /**
     * Page number the next loadData call requests. initData resets it to 1 and each onNext
     * increments it. For example, the first load asks for page 1, the counter becomes 2, and the
     * next scroll-triggered load asks for page 2.
     */
    private int mPageNextNo = 1;//下一页页码
    private final int mPageSize = 20;//每页数量
    /**
     * Set in onStart and cleared in onNext or onError. Mugen reads it through isLoading() so it
     * does not trigger another load-more while a request is running.
     */
    private boolean isLoading;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NearUsersActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here because onPostCreate and onGPSChangeEnable call getLocationModule().
        registerModule(LocationModule.class);

        setContentView(R.layout.activity_near_users);
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        // The footer starts hidden. onStart shows it only while a page after the first is loading.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);
        mRecyclerView.setDividerHeight(0);
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView once an adapter is set.
        mRecyclerView.addFooterView(mLoadMoreView);
        mAdapter = new NearUsersAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the ListView's wrapper adapter, so its count includes the
                // footer. A footer tap returns a null item, which the null check below skips.
                if (position < 0 || position >= parent.getAdapter().getCount()) {
                    return;
                }
                NearUserBean nearUserBean = (NearUserBean) parent.getAdapter().getItem(position);
                if (nearUserBean != null) {
                    UserSpaceActivity.launch(NearUsersActivity.this, nearUserBean.uid, nearUserBean);
                }
            }
        });
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(false);
            }
        });

        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return NearUsersActivity.this.isLoading;
            }
        });

        // Sets how close to the end of the list scrolling triggers the next page. On Wi-Fi the
        // value is 5, otherwise 2, so the next page is requested earlier on Wi-Fi.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The first load may show cached users at once. The location request that follows ends in
        // onGetClientLocation, which replaces them with fresh network results.
        initData(true);
        getLocationModule().getClientLocation(true, false, false);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean cache) {
        // Any location result, cached or not, restarts from page 1 without the cache. loadData
        // cancels whatever request was still running.
        initData(false);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // Warns only when no earlier location is stored. Otherwise the list is left as the last
        // load produced it.
        ClientLatLng lastClientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (lastClientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    public void onCheckGpsDisEnable() {
        // The GPS prompt is posted with a delay argument of 500 rather than shown immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogModule().showTwoButtonDialog(null, "打开GPS可以更精确的帮你定位噢", "去打开", "取消", false, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent GPSIntent = IntentUtils.openGPS();
                        // If no activity can handle the GPS settings intent, the dialog is
                        // dismissed and the user is told to switch GPS on by hand.
                        if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                            startActivity(GPSIntent);
                        } else {
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                        }
                    }
                }, null);
            }
        }, 500);
    }

    @Override
    public void onGPSChangeEnable() {
        // Requests the location again once GPS is on, so onGetClientLocation reloads the list.
        getLocationModule().getClientLocation(false, false, false);
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels the outstanding near-users request as the screen finishes.
        if (mLastController != null) {
            mLastController.cancelController();
        }

        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mNearUsersBeanList != null) {
            // Empties the shared list and detaches the adapter from the ListView when the activity
            // is destroyed.
            mNearUsersBeanList.clear();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * Resetting to page 1 makes the listener treat the next result as a first page, which replaces
     * the list instead of appending to it.
     */
    private void initData(boolean queryCache) {
        mPageNextNo = 1;
        loadData(queryCache);
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Every load, whether first page, refresh, load-more or retry, passes through here and cancels
     * the previous request first. The current mPageNextNo and the fixed page size of 20 decide
     * which slice the controller asks for.
     */
    private void loadData(boolean queryCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }

        mLastController = FindController.getInstance().getNearUsers(getLoginAccount(), queryCache, mPageNextNo, mPageSize, new Listener<NearUserListBean>() {


            @Override
            public void onStart(Controller controller) {
                isLoading = true;

                // Pages after the first show the footer's loading text. For the first page the
                // footer stays hidden, because the loading view or pull-to-refresh shows progress
                // instead.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NearUserListBean result, Object... objects) {
                // A cached first page replaces the list. Cached users for later pages are
                // appended.
                if (mPageNextNo <= 1) {
                    mNearUsersBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }

                if (result.nearUsers != null && !result.nearUsers.isEmpty()) {
                    mNearUsersBeanList.addAll(result.nearUsers);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The searching message is shown only when a first-page cache lookup fails, so the
                // screen is not blank while the network request runs.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在搜索附近的萌友...");
                }
            }

            @Override
            public void onNext(Controller controller, NearUserListBean result, Object... objects) {
                // The network result for page 1 replaces whatever the cache had put on screen.
                if (mPageNextNo <= 1) {
                    mNearUsersBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }

                // Defaults to the no-more text. The branch below switches back to the load-more
                // text only when further pages remain.
                mLoadMoreView.noMoreText();
                if (result !=  null) {
                    
                    if (result.nearUsers != null && !result.nearUsers.isEmpty()) {
                        mNearUsersBeanList.addAll(result.nearUsers);
                        mAdapter.notifyDataSetChanged();
                    }

                    // Load-more is turned off when a page comes back empty, or when the list
                    // already holds result.count users. For example, with count 45 the list holds
                    // 20 users after page 1 and 40 after page 2, so load-more stays on; page 3
                    // brings it to 45 and turns it off.
                    if (result.nearUsers == null || result.nearUsers.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        if (mNearUsersBeanList.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            // Re-arms the scroll watcher so reaching the end again triggers the
                            // next page.
                            mLoadMoreAttacher.start();
                            mLoadMoreView.loadMoreText();
                        }
                    }
                }

                // The no-data view appears only when the list is still empty after this page.
                if (!mNearUsersBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有查找到相关用户");
                }
                mPullToRefreshView.setRefreshComplete();

                // The page counter advances after every onNext, even when result is null.
                mPageNextNo++;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // With nothing on screen, the full-screen failure view offers a retry. The retry
                // calls loadData(false) with the current mPageNextNo, not reset to page 1. When
                // users are already listed, a toast is shown instead.
                if (mNearUsersBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(e.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();

                isLoading = false;
                // Load-more is re-enabled after an error so that scrolling to the end retries the
                // failed page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("附近萌友");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
    /**
     * Binds one row per entry of mNearUsersBeanList. Each row gets a fresh UserPetsAdapter for its
     * pet strip.
     */
    private class NearUsersAdapter extends BaseAdapter {
        private SimpleListView.OnItemClickListener mOnItemClickListener = new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view, int position) {
                // The view's tag is the pet's owning user, set in UserPetsAdapter.getView. Slot 3
                // is the "more" icon and opens the user's pet list; any other slot opens the space
                // of the PetBean passed as the item.
                UserBean user = (UserBean) view.getTag();
                if (user != null) {
                    if (position == 3) {//查看更多
                        OtherPetListActivity.launch(getActivity(), user.uid, user.nickName);
                    } else {
                        PetSpaceActivity.launch(getActivity(), ((PetBean)item).id, user.uid, user, true);
                    }
                }
            }
        };

        @Override
        public int getCount() {
            return mNearUsersBeanList.size();
        }

        @Override
        public NearUserBean getItem(int position) {
            return mNearUsersBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;

            // Rows are recycled: a new row creates and tags a UserViewHolder, and a reused row
            // takes its holder back from the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.near_user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            final NearUserBean user = mNearUsersBeanList.get(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            holder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy()?R.drawable.icon_space_boy:R.drawable.icon_space_girl);
            holder.level.setLevel(user.level);
            holder.distance.setText(LocationUtils.covertSelfDistance(user.distance));
            holder.sign.setText(user.signText);

            // The pet strip is rebuilt on each bind because a recycled row may still show another
            // user's pets. Users without pets have the strip hidden.
            if (user.pets != null && !user.pets.isEmpty()) {
                holder.horizontalPetListLayout.setVisibility(View.VISIBLE);
                holder.horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
                UserPetsAdapter adapter = new UserPetsAdapter(user);
                holder.horizontalPetListLayout.setAdapter(adapter);
                holder.horizontalPetListLayout.setOnItemClickListener(mOnItemClickListener);
            } else {
                holder.horizontalPetListLayout.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
    private class UserViewHolder {
        UserAvatarView icon;
        TextView nickname;
        LevelView level;
        TextView distance;
        TextView sign;

        SimpleListView horizontalPetListLayout;

        public UserViewHolder(View convertView) {
            icon = (UserAvatarView) convertView.findViewById(R.id.icon);
            nickname = (TextView) convertView.findViewById(R.id.nickname);
            level = (LevelView) convertView.findViewById(R.id.level);
            distance = (TextView) convertView.findViewById(R.id.distance);
            sign = (TextView) convertView.findViewById(R.id.sign);
            horizontalPetListLayout = (SimpleListView) convertView.findViewById(R.id.horizontal_pet_list);

            // Caps the nickname width at the screen width minus 160dp. For example, a 1080px-wide
            // screen at density 3 gives 1080 - 480 = 600 px.
            nickname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 160));
        }
    }
    /**
     * Holds at most the first four pets of one user. The fourth slot is drawn as a "more" icon
     * instead of that pet's picture.
     */
    private class UserPetsAdapter extends BaseAdapter {
        private List<PetBean> pets = new ArrayList<>();
        private UserBean user;

        public UserPetsAdapter(UserBean user) {
            pets.clear();
            if (user != null) {
                this.user = user;
                if (this.user.pets != null && !this.user.pets.isEmpty()) {
                    for (PetBean pet : this.user.pets) {
                        pets.add(pet);

                        // Stops copying at four. A user with six pets keeps only the first four,
                        // and a user with two keeps both with no "more" slot.
                        if (pets.size() == 4) {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return pets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return pets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Slot 3 shows the "more" icon. getItem(3) still returns the fourth pet, but that
            // pet's image is not displayed.
            if (position == 3) {
                ImageView imageView = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    lp.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    lp.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                imageView.setLayoutParams(lp);
                imageView.setImageResource(R.drawable.icon_more_2);

                view = imageView;
            } else {
                SimpleDraweeView imageView = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    lp.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    lp.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                // Only pet images get the right margin, which spaces them from the next slot.
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
                imageView.setLayoutParams(lp);

                imageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(pets.get(position).icon)));

                view = imageView;
            }
            // Every slot, including "more", is tagged with the owning user so the click listener
            // in NearUsersAdapter can find it.
            view.setTag(user);

            return view;
        }
    }
}
