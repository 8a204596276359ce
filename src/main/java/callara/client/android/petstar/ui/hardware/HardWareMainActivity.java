/*
 * Lists the logged-in account's pets with the state of each pet's device, under a header of four
 * feature buttons. It also shows a one-time tip and notice dialog. The pet list comes from
 * HardwareController, first from cache and then from the network, and is stored in
 * mHardwarePetListBean, which the header clicks, result handlers and event handlers all read and
 * change. A header click either opens the feature at once for pets whose device status is not 3,
 * or opens a chooser for a result. That result comes back through onActivityResult into
 * handleData, which attaches the returned device to the pet and then opens the feature. Event-bus
 * handlers, registered in onPostCreate and unregistered in onRelease, reload or patch the list
 * when account, online-status or battery events arrive.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.hardware.DeviceOnlineStatusEvent;
import callara.client.android.library.events.hardware.DevicePowerEvent;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.GradientCircleView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.CustomBottomView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class HardWareMainActivity extends PetstarActivity {

    /**
     * Request codes handed to the pet chooser, to the binding scan and to the per-pet settings
     * screen, and matched again in onActivityResult to decide what to do with the result.
     */
    public static final int REQUEST_CODE_LAUNCH_TYPE_PET_RUN = 0x2011;
    public static final int REQUEST_CODE_LAUNCH_TYPE_TRACK = 0x2012;
    public static final int REQUEST_CODE_LAUNCH_TYPE_LOCATION = 0x2013;
    public static final int REQUEST_CODE_LAUNCH_TYPE_HEALTH = 0x2014;
    public static final int REQUEST_CODE_LAUNCH_TYPE_BIND = 0x2015;
    public static final int REQUEST_CODE_LAUNCH_TYPE_PET_SETTING = 0x2016;

    private RecyclerView mListView;
    private LoadingView mLoadingView;
    private PullToRefreshView mRefreshView;

    private TitleBar mTitleBar;
    private HeaderViewHolder mHeaderViewHolder;
    private HardWareListAdapter mHardWareListAdapter;

    /**
     * The request in flight, kept so a new load or onRelease can cancel it and stale callbacks
     * stop reaching the views.
     */
    private Controller mLastHardwareInfoController;
    /**
     * Last pet list received; stays null until the first cache or network result arrives, and the
     * click and event handlers treat null as nothing loaded yet.
     */
    private PetListBean mHardwarePetListBean;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity, because starting an
     * activity from a non-Activity context needs a task to run in.
     */
    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, HardWareMainActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Activity overload; an Activity can start the screen in its own task, so no flag is added.
     */
    public static void launch(Activity activity){
        if(activity != null){
            Intent intent = new Intent(activity, HardWareMainActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hard_ware_main);
        initTitleBar();
        initView();
        initTipView();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // The list load starts here, not in onCreate, so the views built in onCreate already exist
        // when the callbacks touch them.
        initHardwareInfoData();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registers on both buses so the onEventMainThread handlers below receive account,
        // online-status and battery events; onRelease undoes both registrations.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("有宠贝贝");
        mTitleBar.setRightView(R.drawable.selector_ic_setting);
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HardWareMainActivity.this.finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HardWareSettingActivity.launch(HardWareMainActivity.this);
            }
        });
    }

    private void initView() {
        mListView = (RecyclerView) findViewById(R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mHardWareListAdapter = new HardWareListAdapter();
        // A placeholder header object makes the adapter reserve the first row for the header.
        mHardWareListAdapter.setHeader(new Object());

        mListView.setAdapter(mHardWareListAdapter);
        mRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        // The header holder is built once here and handed back by onCreateHeaderViewHolder. Its
        // click listeners and title visibility therefore live on one instance that showTitle can
        // reach directly.
        mHeaderViewHolder = new HeaderViewHolder(getLayoutInflater().inflate(R.layout.hardware_header_layout, mListView, false));

        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reruns the same load; the earlier request, if any, is
                // cancelled first.
                initHardwareInfoData();
            }
        });
    }

    /**
     * Only one load is live at a time. Cancelling the old controller first means a slow earlier
     * response cannot overwrite a newer list. Cached data arrives through onCacheComplete, fresh
     * data through onNext, and onComplete ends the refresh spinner whatever the outcome.
     */
    private void initHardwareInfoData() {
        if (mLastHardwareInfoController != null) {
            mLastHardwareInfoController.cancelController();
            mLastHardwareInfoController = null;
        }

        mLastHardwareInfoController = HardwareController.getInstance().getDevicePetList(getLoginAccount(), new Listener<PetListBean>() {
            @Override
            public void onCacheComplete(Controller controller, PetListBean result, Object... otherResults) {
                // Cached data hides the loading view straight away, but the refresh spinner is
                // left running because the network result is still to come.
                mLoadingView.setLoading(false);
                mLoadingView.setVisibility(View.GONE);

                mHardwarePetListBean = result;
                mHardWareListAdapter.setItems(result.pets);
                mHardWareListAdapter.notifyDataSetChanged();
                mHeaderViewHolder.showTitle();
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache, the loading view spins until onNext or onError answers.
                mLoadingView.setLoading(true);
                mLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                mRefreshView.setRefreshing(false);
                mLoadingView.setVisibility(View.GONE);
                mLoadingView.setLoading(false);

                mHardwarePetListBean = result;
                mHardWareListAdapter.setItems(result.pets);
                mHardWareListAdapter.notifyDataSetChanged();
                mHeaderViewHolder.showTitle();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mRefreshView.setRefreshing(false);
                // The full-screen placeholder is shown only when nothing was ever loaded. With
                // data already on screen, the list stays and the error detail appears as a toast.
                if (mHardwarePetListBean == null) {
                    mLoadingView.setNoDataVisible("暂无数据，请下拉刷新");
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.setNoDataViewBackgroundColor(getResources().getColor(R.color.cf4f4f4));
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }

            @Override
            public void onComplete(Controller controller) {
                mRefreshView.setRefreshing(false);
            }
        });
    }

    /**
     * Collects the loaded pets whose deviceInfo is present and whose onlineStatus is not 3,
     * keeping list order. For example, pets A (status 1), B (no device) and C (status 3) yield
     * just [A]. Returns an empty list when nothing is loaded.
     */
    private List<PetBean> onClickToNew() {
        List<PetBean> pets = new ArrayList<>();

        if (mHardwarePetListBean != null) {
            List<PetBean> hardPetList = mHardwarePetListBean.pets;
            if (hardPetList != null && hardPetList.size() > 0) {
                for (PetBean bean : hardPetList) {
                    if (bean.deviceInfo != null) {
                        if (bean.deviceInfo.onlineStatus != 3) {
                            pets.add(bean);
                        }
                    }
                }
            }
        }

        return pets;
    }

    class HardWareListAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, PetBean, Object> {

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // Hands back the single prebuilt header holder instead of inflating a new one.
            return mHeaderViewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new HardWareItemHolder(getLayoutInflater().inflate(R.layout.hardware_list_item, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type check keeps the cast safe if another holder type ever reaches the item
            // slot.
            if (holder instanceof HardWareItemHolder) {
                ((HardWareItemHolder) holder).bindData(getItem(position), position);
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }
    }

    /**
     * Row for one pet. Recycled holders are rebound, so bindData sets the state views in every
     * branch.
     */
    class HardWareItemHolder extends RecyclerView.ViewHolder {

        View offlineView;
        TextView more;
        SimpleDraweeView petIcon;
        TextView petName;
        TextView stateText;
        GradientCircleView circleView;
        View line;
        TextView emptyView;

        public HardWareItemHolder(View itemView) {
            super(itemView);
            offlineView = itemView.findViewById(R.id.offline_view);
            more = (TextView) itemView.findViewById(R.id.more);
            petIcon = (SimpleDraweeView) itemView.findViewById(R.id.pet_icon);
            petName = (TextView) itemView.findViewById(R.id.name);
            stateText = (TextView) itemView.findViewById(R.id.state_text);
            circleView = (GradientCircleView) itemView.findViewById(R.id.circle_view);
            line = itemView.findViewById(R.id.line);
            emptyView = (TextView) itemView.findViewById(R.id.empty_view);
        }

        /**
         * Picks one of three row states. A device with onlineStatus 1 shows a battery label and
         * ring. A device with any status other than 1 or 3 shows the offline icon and an empty
         * ring. No device, or status 3, shows the unbound icon and a click that starts QR binding.
         */
        public void bindData(final PetBean data, int position) {
            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(data.icon)));
            petName.setText(data.name);
            if (data.deviceInfo != null && data.deviceInfo.onlineStatus != 3) {
                if (data.deviceInfo.onlineStatus == 1) {
                    more.setText("");
                    offlineView.setVisibility(View.GONE);
                    SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(getActivity(), stateText);
                    // The battery percentage is colored by level: electricity 15 passes the <= 20
                    // test and gets the first color, while 60 gets the second.
                    replySpanBuild.appendNormalText("已开启，").appendSpecialUnit(new SpecialTextUnit("电量" + data.deviceInfo.electricity + "%", data.deviceInfo.electricity <= 20 ? 0xFFF2374D : 0xFF999999));
                    stateText.setText(replySpanBuild.build());

                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            // 打开宠物硬件设置
                            PetHardwareSettingActivity.launch(HardWareMainActivity.this, data);
                        }
                    });
                    // The whole row handles the click in this state, so any listener left on the
                    // recycled more view is removed.
                    more.setOnClickListener(null);
                    // The ring is filled with the same percentage as the text and then redrawn.
                    circleView.setPercent(data.deviceInfo.electricity);
                    circleView.invalidate();
                } else {
                    more.setText("");
                    stateText.setText("未连接");
                    offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                    offlineView.setVisibility(View.VISIBLE);
                    // An offline device has its ring emptied so a recycled row does not keep a
                    // previous pet's battery level.
                    circleView.setPercent(0);
                    circleView.invalidate();
                    more.setOnClickListener(null);
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            // 打开宠物硬件设置
                            PetHardwareSettingActivity.launch(HardWareMainActivity.this, data);
                            ServicesStatistics.addStatisticEvent(10107);
                        }
                    });
                }
            } else {
                stateText.setText("未绑定");
                more.setText("立即绑定");
                offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
                offlineView.setVisibility(View.VISIBLE);
                circleView.setPercent(0);
                circleView.invalidate();
                // Opens the scanner with this pet's id so the scanned device is bound to this pet.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        ServicesStatistics.addStatisticEvent(10110, "type", 1L);
                        CaptureActivity.launchForHardWareBind(HardWareMainActivity.this, data.id);
                    }
                });
            }

            // Hides the divider only on the row whose position is the adapter's last index; every
            // other row shows it, since a recycled row may have hidden it before.
            emptyView.setVisibility(View.GONE);
            if (position == mHardWareListAdapter.getItemCount() - 1) {
                line.setVisibility(View.GONE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Header with the four feature buttons and the list title. One listener serves all buttons and
     * switches on the view id.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View mPetRunView;
        private View mHealthView;
        private View mLocationView;
        private View mTrackView;
        private TextView mPetListTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mPetRunView = itemView.findViewById(R.id.pet_run_button);
            mPetRunView.setOnClickListener(this);
            mHealthView = itemView.findViewById(R.id.health_layout);
            mHealthView.setOnClickListener(this);
            mLocationView = itemView.findViewById(R.id.location_layout);
            mLocationView.setOnClickListener(this);
            mTrackView = itemView.findViewById(R.id.track_layout);
            mTrackView.setOnClickListener(this);
            mPetListTitle = (TextView) itemView.findViewById(R.id.pet_list_title);
        }

        @Override
        public void onClick(View v) {
            // With nothing loaded, or an empty list, every button just shows the pull-to-refresh
            // toast.
            if (mHardwarePetListBean != null && mHardwarePetListBean.pets != null && !mHardwarePetListBean.pets.isEmpty()) {
                List<PetBean> pets = onClickToNew();
                // When at least one pet passes onClickToNew, the feature opens directly with all
                // such pets. Otherwise the chooser is opened with the full list and the matching
                // request code, and its result returns through onActivityResult into handleData.
                if (pets.size() > 0) {
                    switch (v.getId()) {
                        case R.id.track_layout:
                            HardWareTrackActivity.launch(getActivity(), pets);
                            ServicesStatistics.addStatisticEvent(10106);
                            break;
                        case R.id.pet_run_button:
                            HardWareWalkActivity.launch(getActivity(), pets);
                            ServicesStatistics.addStatisticEvent(10104);
                            break;
                        case R.id.location_layout:
                            HardWareLocationActivity.launch(getActivity(), pets);
                            ServicesStatistics.addStatisticEvent(10105);
                            break;
                        case R.id.health_layout:
                            PetHealthActivity.launch(HardWareMainActivity.this, pets);
                            ServicesStatistics.addStatisticEvent(10108);
                            break;
                    }
                } else {
                    switch (v.getId()) {
                        case R.id.track_layout:
                            ServicesStatistics.addStatisticEvent(10110, "type", 5L);
                            HardWareChoosePetListActivity.launch(HardWareMainActivity.this, mHardwarePetListBean
                                    , REQUEST_CODE_LAUNCH_TYPE_TRACK);
                            break;
                        case R.id.pet_run_button:
                            ServicesStatistics.addStatisticEvent(10110, "type", 2L);
                            HardWareChoosePetListActivity.launch(HardWareMainActivity.this, mHardwarePetListBean
                                    , REQUEST_CODE_LAUNCH_TYPE_PET_RUN);
                            break;
                        case R.id.location_layout:
                            ServicesStatistics.addStatisticEvent(10110, "type", 4L);
                            HardWareChoosePetListActivity.launch(HardWareMainActivity.this, mHardwarePetListBean
                                    , REQUEST_CODE_LAUNCH_TYPE_LOCATION);
                            break;
                        case R.id.health_layout:
                            ServicesStatistics.addStatisticEvent(10110, "type", 3L);
                            HardWareChoosePetListActivity.launch(HardWareMainActivity.this, mHardwarePetListBean
                                    , REQUEST_CODE_LAUNCH_TYPE_HEALTH);
                            break;
                    }
                }
            } else {
                ToastUtils.show(getContext(), "暂无数据，请下拉刷新");
            }
        }

        /**
         * Called after each successful load, so the list title stays hidden until there are rows
         * to caption.
         */
        public void showTitle() {
            mPetListTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The four feature codes share handleData, which receives the code so it can open the
        // matching feature afterwards. Results other than RESULT_OK are ignored.
        if (requestCode == REQUEST_CODE_LAUNCH_TYPE_PET_RUN && resultCode == RESULT_OK) {
            handleData(REQUEST_CODE_LAUNCH_TYPE_PET_RUN, data);
        } else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_TRACK && resultCode == RESULT_OK) {
            handleData(REQUEST_CODE_LAUNCH_TYPE_TRACK, data);
        } else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_LOCATION && resultCode == RESULT_OK) {
            handleData(REQUEST_CODE_LAUNCH_TYPE_LOCATION, data);
        } else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_HEALTH && resultCode == RESULT_OK) {
            handleData(REQUEST_CODE_LAUNCH_TYPE_HEALTH, data);
        } else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_BIND && resultCode == RESULT_OK
                && mHardwarePetListBean != null && mHardwarePetListBean.pets != null) {
            // A bind result attaches the returned device to the matching pet. If the extra is
            // missing, pet_id defaults to 0 and only a pet with id 0 would match.
            DeviceInfoBean deviceInfoBean = (DeviceInfoBean) data.getSerializableExtra("deviceInfo");
            long petId = data.getLongExtra("pet_id", 0);

            // Stops at the first pet with the matching id and refreshes the adapter from the same
            // list object that was changed.
            for (PetBean hardwarePetBean : mHardwarePetListBean.pets) {
                if (hardwarePetBean.id == petId) {
                    hardwarePetBean.deviceInfo = deviceInfoBean;
                    mHardWareListAdapter.setItems(mHardwarePetListBean.pets);
                    mHardWareListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (requestCode == REQUEST_CODE_LAUNCH_TYPE_PET_SETTING && resultCode == RESULT_OK
                && mHardwarePetListBean != null && mHardwarePetListBean.pets != null) {
            // A settings result clears the pet's device, so the row redraws in the unbound state.
            long petId = data.getLongExtra("pet_id", 0);

            for (PetBean hardwarePetBean : mHardwarePetListBean.pets) {
                if (hardwarePetBean.id == petId) {
                    hardwarePetBean.deviceInfo = null;
                    mHardWareListAdapter.setItems(mHardwarePetListBean.pets);
                    mHardWareListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Expects the chooser result to carry the chosen pet_id and its deviceInfo. For example, pet
     * id 42 with request code TRACK attaches the device to pet 42, refreshes the list and opens
     * the track screen with [pet 42].
     */
    private void handleData(int requestCode, Intent data) {
        List<PetBean> pets = new ArrayList<>();
        DeviceInfoBean deviceInfoBean = (DeviceInfoBean) data.getSerializableExtra("deviceInfo");
        long petId = data.getLongExtra("pet_id", 0);

        // Bails out when the device or a positive pet id is missing, or when no list is loaded, so
        // nothing is launched with partial data.
        if (deviceInfoBean == null || petId <= 0 || mHardwarePetListBean == null
                || mHardwarePetListBean.pets.size() <= 0) {
            return;
        }
        for (PetBean hardwarePetBean : mHardwarePetListBean.pets) {
            if (hardwarePetBean.id == petId) {
                pets.add(hardwarePetBean);
                hardwarePetBean.deviceInfo = deviceInfoBean;
                mHardWareListAdapter.setItems(mHardwarePetListBean.pets);
                mHardWareListAdapter.notifyDataSetChanged();
                break;
            }
        }
        // The list stays empty when the id matched no loaded pet, and then no feature opens.
        if (pets.size() > 0) {
            switch (requestCode) {
                case REQUEST_CODE_LAUNCH_TYPE_PET_RUN:
                    HardWareWalkActivity.launch(getActivity(), pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_TRACK:
                    HardWareTrackActivity.launch(getActivity(), pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_LOCATION:
                    HardWareLocationActivity.launch(getActivity(), pets);
                    break;
                case REQUEST_CODE_LAUNCH_TYPE_HEALTH:
                    PetHealthActivity.launch(HardWareMainActivity.this, pets);
                    break;
            }
        }
    }

    /**
     * Any change to the account's pet info triggers a full reload, since the set of pets may have
     * changed.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        initHardwareInfoData();
    }

    /**
     * Reloads only when a pet that already has a device reports an onlineStatus different from the
     * stored one. Unknown pet ids, pets without a device and unchanged statuses are ignored.
     */
    public void onEventMainThread(DeviceOnlineStatusEvent event) {
        if (mHardwarePetListBean == null || event == null) return;
        List<PetBean> hardPetList = mHardwarePetListBean.pets;
        if (hardPetList != null && hardPetList.size() > 0) {
            for (PetBean bean : hardPetList) {
                if (event.receiveHardwareOnlineStatusResponseBody.petId == bean.id && bean.deviceInfo != null
                        && bean.deviceInfo.onlineStatus != event.receiveHardwareOnlineStatusResponseBody.onlineStatus) {
                    initHardwareInfoData();
                    break;
                }
            }
        }
    }

    /**
     * Battery updates are patched in place, without a network request. The first matching pet with
     * a device takes the new electricity, and the list is redrawn only if such a pet was found.
     */
    public void onEventMainThread(DevicePowerEvent event) {
        if (event == null || mHardwarePetListBean == null) {
            return;
        }
        boolean isChanged = false;
        List<PetBean> hardPetList = mHardwarePetListBean.pets;
        if (hardPetList != null && hardPetList.size() > 0) {
            for (PetBean bean : hardPetList) {
                if (event.petId == bean.id && bean.deviceInfo != null) {
                    bean.deviceInfo.electricity = event.electricity;
                    isChanged = true;
                    break;
                }
            }
            if (isChanged) {
                mHardWareListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initTipView() {
        // The tip flag is keyed by the account uuid plus a suffix, so each account sees the tip
        // once.
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid()+"hardware_run_tip")) {//是否第一次进入
            final View runTip = findViewById(R.id.tip_layout_hard_ware);
            runTip.setVisibility(View.VISIBLE);
            runTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Dismissing clears both the plain key and the per-account key, then hides the
                    // tip and moves on to the notice dialog.
                    ClientUtils.setFirstOpenApp(getContext(), "hardware_run_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid()+"hardware_run_tip", false);
                    runTip.setVisibility(View.GONE);
                    initOpenApplicationWhiteListDialog();
                }
            });
        }
    }

    /**
     * Cancels any load still running and leaves both buses, matching the registration in
     * onPostCreate.
     */
    @Override
    protected void onRelease() {
        super.onRelease();

        if (mLastHardwareInfoController != null) {
            mLastHardwareInfoController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    /**
     * Shown at most once, under a key that is not tied to an account, and only when
     * DeviceUtils.isNeedNotice agrees. The flag is cleared before showing, so a second tip
     * dismissal cannot show it again.
     */
    private void initOpenApplicationWhiteListDialog() {
        if (ClientUtils.isFirstOpenApp(getContext(), "open_application_white_list_notice_tip") && DeviceUtils.isNeedNotice()) {
            ClientUtils.setFirstOpenApp(getContext(), "open_application_white_list_notice_tip", false);
            showOpenNoticeDialog();
        }
    }

    /**
     * Goes through the two-argument runOnUiThread with 300 as the second argument. The notice text
     * is parsed as HTML before it is placed in the bottom sheet.
     */
    public void showOpenNoticeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence spanned = Html.fromHtml(getNoticeString());
                CustomBottomView
                        .createBuilder(getContext(), (getSupportFragmentManager()))
                        .setContent(spanned)
                        .show();
            }
        }, 300);
    }

    /**
     * Picks the notice text for the device manufacturer using the DeviceUtils checks in order; the
     * first match wins. When none match, the initial value is returned unchanged.
     */
    private String getNoticeString() {
        String contentStr = "";
        if (DeviceUtils.isXiaomiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_xiaomi_brand);
        } else if (DeviceUtils.isHuaweiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_huawei_brand);
        } else if (DeviceUtils.isLenovoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_lenovo_brand);
        } else if (DeviceUtils.isVivoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_vivo_brand);
        } else if (DeviceUtils.isCoolpad()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_coolpad_brand);
        } else if (DeviceUtils.isSamsungBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_samsung_brand);
        } else if (DeviceUtils.isSmartisanBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_smartisan_brand);
        } else if (DeviceUtils.isMeizuBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_meizu_brand);
        } else if (DeviceUtils.isOppoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_oppo_brand);
        }
        return contentStr;
    }
}
