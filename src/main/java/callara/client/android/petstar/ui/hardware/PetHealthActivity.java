/*
 * Shows one pet's daily health data (activity, sleep and energy intake) in a four-row list and
 * lets the user switch pet and day. The selected pet id and day, mSelectPet and mSelectTime, are
 * shared state: every switch updates them and then calls initData, which asks HardwareController
 * for a HealthListBean and hands it to refreshChart. refreshChart binds the result into three
 * fixed row holders and starts the shared HealthAnimController when any row reports changed data.
 * The calendar row loads per-range status separately, and child screens (calendar, food choice,
 * weight, ranking) report back through onActivityResult, which updates state and reloads.
 */
package callara.client.android.petstar.ui.hardware;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.HealthListBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetWeightChangeEvent;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.hardware.view.BasicMapView;
import callara.client.android.petstar.ui.hardware.view.CubicView;
import callara.client.android.petstar.ui.hardware.view.DateSwitchViewPager;
import callara.client.android.petstar.ui.hardware.view.HistogramView;
import callara.client.android.petstar.ui.hardware.view.PetConsumeView;
import callara.client.android.petstar.ui.hardware.view.PetProgressView;
import callara.client.android.petstar.ui.pet.PetFoodListActivity;
import callara.client.android.petstar.ui.pet.me.EditPetInfoActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Expects a non-empty pet list in the "petList" extra and optionally a preselected pet in "pet";
 * without a list it finishes at once.
 */
public class PetHealthActivity extends PetstarActivity {

    private SimpleDraweeView mSelectPetIcon;
    private RecyclerView mListView;
    /**
     * The health-list request in flight, if any; initData cancels it before starting another, so
     * only the latest request can deliver.
     */
    private Controller mController;
    /**
     * Shared by the cubic, histogram, progress and consume views so that refreshChart can start
     * all their animations with one call.
     */
    private HealthAnimController mAnimController;
    private List<PetBean> mPetList;

    /**
     * The pet whose data is shown; set once in initSelectPet and changed only by picking in the
     * pet grid.
     */
    private PetBean mSelectPet;
    /**
     * Start-of-day milliseconds for the shown day, as produced by TimeUtils.getDayMills; it is
     * compared by equality with the id and time echoed back by the controller.
     */
    private long mSelectTime;
    /**
     * Last delivered health data for the selected pet and day, or null before the first result;
     * the food and ranking results in onActivityResult read from it.
     */
    private HealthListBean mHealthBean;

    private SimpleCalendarHolder mSimpleCalendarHolder;
    private ActiveHolder mActiveHolder;
    private SleepHolder mSleepHolder;
    private ConsumeHolder mConsumeHolder;

    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    /**
     * Tracks whether the pet grid panel is slid into view, so the title icon toggles between
     * showPets and hidePets.
     */
    private boolean isPetsShow = false;

    private View mBackGroundView;

    private LayoutInflater mLayoutInflater;

    /**
     * Request codes for child screens; onActivityResult tells the returns apart by these values.
     */
    public static final int REQUEST_CALENDAR = 0x01;
    public static final int REQUEST_PETFOOD = 0X02;
    public static final int REQUEST_PET_WEIGHT = 0X03;
    public static final int REQUEST_PET_RANK = 0X04;

    /**
     * Weight of the selected pet taken from the account during consume binding; zero or less makes
     * the consume row ask for a weight instead of showing values.
     */
    private int mCurrentPetWeight = 0;

    /**
     * Starts the screen with no preselected pet, so initSelectPet falls back to the last stored
     * choice or the first pet.
     */
    public static void launch(Activity activity, List<PetBean> petBean){
        Intent intent = new Intent(activity, PetHealthActivity.class);
        intent.putExtra("petList", (Serializable) petBean);
        activity.startActivity(intent);
    }

    /**
     * Same as the other launch, but selectPet takes priority over the stored last choice.
     */
    public static void launch(Activity activity, List<PetBean> petBean, PetBean selectPet){
        Intent intent = new Intent(activity, PetHealthActivity.class);
        intent.putExtra("petList", (Serializable) petBean);
        intent.putExtra("pet", selectPet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any findViewById in initView and initTitleBar.
        setContentView(R.layout.activity_pet_health);

        mPetList = (List<PetBean>) getIntent().getSerializableExtra("petList");
        mSelectPet = (PetBean) getIntent().getSerializableExtra("pet");

        // Nothing can be shown without pets, and the later code indexes mPetList.get(0), so an
        // empty or absent list ends the screen here.
        if(mPetList == null || mPetList.isEmpty()){
            finish();
            return ;
        }

        // Order matters: initView must run before initViewHolders, because the holders are
        // inflated against mListView, and the selected pet must exist before initView draws its
        // icon.
        initSelectPet();
        initView();
        initViewHolders();
        initTitleBar();

    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Truncates the current time to the start of today; this value must match what the
        // controller echoes back for results to be accepted.
        mSelectTime = TimeUtils.getDayMills(System.currentTimeMillis());
        // Needed for onEventMainThread to receive weight changes; onRelease unregisters it.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initData();
    }

    /**
     * Picks the pet only when none came in the intent: the stored last choice if it is still in
     * the list, otherwise the first pet. A stored value of -1 means no earlier choice.
     */
    private void initSelectPet() {
        boolean isFind = false;
        if(mSelectPet == null){
            long lastChoiceHealthPet = getLoginAccount().getLocalHardwareStore().getLastChoiceHealthPet(getActivity());
            if(lastChoiceHealthPet != -1){
                for (PetBean pet : mPetList) {
                    if(pet.id == lastChoiceHealthPet){
                        mSelectPet = pet;
                        isFind = true;
                        break;
                    }
                }
                if(!isFind){
                    mSelectPet = mPetList.get(0);
                }
            }else{
                mSelectPet = mPetList.get(0);
            }
        }
    }


    /**
     * Replaces any running request, then fetches data for the current mSelectPet and mSelectTime;
     * callers set those two fields first and then call this.
     */
    private void initData() {
        if(mController != null){
            mController.cancelController();
            mController = null;
        }

        mController = HardwareController.getInstance().getHealthList(getLoginAccount(), mSelectPet.id, mSelectTime, new Listener<HealthListBean>() {
            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);

                // Shown only when no cached copy exists; dismissing the dialog cancels the
                // request, so the user can back out of a slow load.
                getDialogModule().showProgressDialog("正在获取数据,请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(mController != null){
                            mController.cancelController();
                            mController = null;
                        }
                    }
                });
            }

            @Override
            public void onCacheComplete(Controller controller, HealthListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // otherResults[0] and [1] are compared with the current pet id and day. A cached
                // result that arrives after the user switched pet or date is dropped.
                if(otherResults[0].equals(mSelectPet.id) && otherResults[1].equals(mSelectTime)){
                    mHealthBean = result;
                    refreshChart();
                }
            }

            @Override
            public void onNext(Controller controller, HealthListBean result, final Object... otherResults) {
                super.onNext(controller, result, otherResults);
                // The delayed run below lets the progress dialog close before the rows rebind and
                // animate.
                getDialogModule().dismissDialog();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Same staleness check as the cached path, done inside the delayed run so
                        // that a switch made during the 700 ms delay also drops the result.
                        if(otherResults[0].equals(mSelectPet.id) && otherResults[1].equals(mSelectTime)){
                            mHealthBean = result;
                            refreshChart();
                        }
                    }
                }, 700L);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Clears the reference so onRelease does not cancel a request that already ended.
                mController = null;
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Each holder's bindData returns true when its data matches what it showed before, so the
     * animation restarts only if at least one row got new data; a first bind counts as new because
     * the holders start with no stored bean.
     */
    private void refreshChart(){
        boolean updateActive = false;
        boolean updateSleep = false;
        boolean updateConsume = false;

        if(!mActiveHolder.bindData(mHealthBean)){
            updateActive = true;
        }
        if(!mSleepHolder.bindData(mHealthBean)){
            updateSleep = true;
        }
        if(!mConsumeHolder.bindData(mHealthBean)){
            updateConsume = true;
        }

        if(updateActive || updateSleep || updateConsume){
            mAnimController.startAnim();
        }
    }



    /**
     * The holders are created once and reused by HealthDataAdapter for the whole life of the
     * screen; inflating with attachToRoot false lets RecyclerView attach them itself.
     */
    private void initViewHolders() {
        mAnimController = new HealthAnimController();
        mSimpleCalendarHolder = new SimpleCalendarHolder(getLayoutInflater().inflate(R.layout.health_calendar_item, mListView, false));
        mActiveHolder = new ActiveHolder(getLayoutInflater().inflate(R.layout.health_active_item, mListView, false));
        // Each chart view registers with the shared controller so that one startAnim call drives
        // all of them together.
        mActiveHolder.cubicView.setAnimController(mAnimController);
        mActiveHolder.sportProgress.setAnimController(mAnimController);
        mSleepHolder = new SleepHolder(getLayoutInflater().inflate(R.layout.health_sleep_item, mListView, false));
        mSleepHolder.histogramView.setAnimController(mAnimController);
        mSleepHolder.sleepProgress.setAnimController(mAnimController);
        mConsumeHolder = new ConsumeHolder(getLayoutInflater().inflate(R.layout.health_consume_item, mListView, false));
        mConsumeHolder.petConsumeView.setAnimController(mAnimController);
    }

    private TitleBar mTitleBar;

    /**
     * The right-hand button opens the calendar for the current pet and day; its chosen day comes
     * back through REQUEST_CALENDAR.
     */
    private void initTitleBar(){
        mTitleBar=(TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView("日历");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PetCalendarActivity.launchForHealth(PetHealthActivity.this, mSelectPet.id, mSelectTime, REQUEST_CALENDAR);
            }
        });
    }

    /**
     * Sets up the health list, the pet grid panel with its dimming background, and the title pet
     * icon.
     */
    private void initView(){
        mListView = (RecyclerView) findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mListView.setLayoutManager(layoutManager);

        mBackGroundView = findViewById(R.id.background);

        // Tapping the dimmed area outside the pet grid closes it.
        mBackGroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                hidePets();
            }
        });

        GridView recyclerView = (GridView) findViewById(R.id.pets_recycler_view);
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        recyclerView.setAdapter(mPetsRecyclerAdapter);

        mLayoutInflater = getLayoutInflater();

        HealthDataAdapter mAdapter = new HealthDataAdapter();
        mSelectPetIcon = (SimpleDraweeView) findViewById(R.id.select_pet_icon);

        // With one pet there is nothing to choose, so the selector dot is hidden and the icon gets
        // no click handler.
        if(mPetList.size() == 1){
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if(!isPetsShow){
                        showPets();
                    }else{
                        hidePets();
                    }
                }
            });
        }

        refreshTitleIcon();

        mListView.setAdapter(mAdapter);


        // The grid is 72 dp per pet, capped at screen width. On a 1080 px wide screen at 3 px per
        // dp, 3 pets give 648 px; 6 pets give 1296 px, capped to 1080.
        int maxWidth = ScreenUtils.getScreenWidth(getContext());

        int minWidth = ScreenUtils.dp2px(getContext(), 72 * mPetList.size());

        int adapterWidth = 0;

        adapterWidth = minWidth > maxWidth ? maxWidth : minWidth;

        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.width = adapterWidth;
        recyclerView.setLayoutParams(layoutParams);

        // Column width divides that width by at most four pets, so 3 pets at 648 px give 216 px
        // columns and 6 pets at 1080 px give 270 px columns. The petCount guard keeps the division
        // away from zero.
        int petCount = mPetList.size() > 4 ? 4 : mPetList.size();

        int columnWidth = 0;

        if(petCount > 0){
            columnWidth = adapterWidth/petCount;
        }

        recyclerView.setColumnWidth(columnWidth);
        // Switching pet resets the day to today, saves the choice for the next visit, reloads the
        // data, updates the title icon and re-initialises the date pager for the new pet.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetBean selectPet = (PetBean) parent.getAdapter().getItem(position);
                if(selectPet != null){
                    mSelectPet = selectPet;
                    mSelectTime = TimeUtils.getDayMills(System.currentTimeMillis());
                    mSimpleCalendarHolder.refreshSelect(mSelectTime);
                    hidePets();
                    getLoginAccount().getLocalHardwareStore().saveLastChoiceHealthPet(BaseApplication.app, mSelectPet.id);
                    initData();
                    refreshTitleIcon();
                    mSimpleCalendarHolder.dateSwitchViewPager.reInit();
                }
            }
        });
    }

    /**
     * Loads the selected pet's icon into the title; the null check covers calls made before a pet
     * is chosen.
     */
    private void refreshTitleIcon() {
        if(mSelectPet != null){
            mSelectPetIcon.setImageURI(Uri.parse(ImageDisplayer.getS60PicUrl(mSelectPet.icon)));
        }
    }


    /**
     * First list row: a swipeable date strip. Picking a day sets mSelectTime and reloads; each
     * page that gets built asks for health status over its own date range.
     */
    class SimpleCalendarHolder extends RecyclerView.ViewHolder{

        DateSwitchViewPager dateSwitchViewPager;
        /**
         * The status request for the most recent page; a newer page cancels it, and onRelease
         * cancels whatever is left.
         */
        Controller mLastController;

        public SimpleCalendarHolder(View itemView) {
            super(itemView);
            dateSwitchViewPager = (DateSwitchViewPager) itemView.findViewById(R.id.date_switch);
            // Starts with today marked; later changes come through refreshSelect.
            dateSwitchViewPager.refreshSelect(TimeUtils.getDayMills(System.currentTimeMillis()));

            dateSwitchViewPager.setOnDateSelectListener(new DateSwitchViewPager.DateListener() {
                @Override
                public void onDateSelect(long timeMills) {
                    mSelectTime = timeMills;
                    initData();
                }

                @Override
                public void onViewInstantiate(final DateSwitchViewPager.SimpleCalendarPageHolder holder, long startTimeMills, long endTimeMills) {
                    loadDateHealthData(holder, startTimeMills, endTimeMills);
                }
            });
        }

        /**
         * Requests the status list for the selected pet over the page's range and binds it into
         * that page holder, from cache first and then from the network.
         */
        public void loadDateHealthData(final DateSwitchViewPager.SimpleCalendarPageHolder holder, long startTimeMills, long endTimeMills) {
            if(mLastController != null){
                mLastController.cancelController();
                mLastController = null;
            }

            if(endTimeMills > System.currentTimeMillis()){

            }

            // The range is sent as one string, the start and end milliseconds joined by a comma.
            mLastController = HardwareController.getInstance().getPetHealthStatus(getLoginAccount(), mSelectPet.id,
                    startTimeMills + "," + endTimeMills, new Listener<List<Long>>() {


                @Override
                public void onCacheComplete(Controller controller, List<Long> result, Object... otherResults) {
                    super.onCacheComplete(controller, result, otherResults);
                    holder.bindData(result);
                }

                @Override
                public void onCacheFail(Controller controller) {
                    // As in initData, dismissing the progress dialog cancels the request.
                    getDialogModule().showProgressDialog("正在获取数据,请稍候...", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mLastController != null){
                                mLastController.cancelController();
                                mLastController = null;
                            }
                        }
                    });
                }

                @Override
                public void onNext(Controller controller, List<Long> result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    getDialogModule().dismissDialog();
                    holder.bindData(result);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
        }

        /**
         * Moves the strip's marked day; called after a pet switch or a calendar result so the
         * strip matches mSelectTime.
         */
        public void refreshSelect(long time){
            dateSwitchViewPager.refreshSelect(time);
        }
    }

    /**
     * Second list row: activity ranking, time totals, a progress ring and an hourly cubic curve.
     */
    class ActiveHolder extends RecyclerView.ViewHolder{

        View petRankLayout;
        SimpleDraweeView petIcon;
        TextView petName;

        CubicView cubicView;
        TextView target;
        TextView currentHour;
        TextView currentMinutes;
        TextView normalHour;
        TextView normalMinutes;
        TextView violentHour;
        TextView violentMinutes;
        PetProgressView sportProgress;
        HealthListBean healthListBean;

        HorizontalScrollView mActiveScrollView;

        public ActiveHolder(View itemView) {
            super(itemView);

            petRankLayout = itemView.findViewById(R.id.pet_rank_layout);
            petIcon = (SimpleDraweeView) itemView.findViewById(R.id.pet_icon);
            petName = (TextView) itemView.findViewById(R.id.sort_text);

            cubicView = (CubicView) itemView.findViewById(R.id.cubic);
            mActiveScrollView = (HorizontalScrollView) itemView.findViewById(R.id.active_scroll);
            target = (TextView) itemView.findViewById(R.id.target_sport);
            currentHour = (TextView) itemView.findViewById(R.id.current_sport_hour);
            currentMinutes = (TextView) itemView.findViewById(R.id.current_sport_minutes);
            normalHour = (TextView) itemView.findViewById(R.id.normal_sport_hour);
            normalMinutes = (TextView) itemView.findViewById(R.id.normal_sport_minutes);
            violentHour = (TextView) itemView.findViewById(R.id.violent_sport_hour);
            violentMinutes = (TextView) itemView.findViewById(R.id.violent_sport_minutes);
            sportProgress = (PetProgressView) itemView.findViewById(R.id.sport_progress);

        }

        /**
         * Returns true only when an earlier bean exists and both its currSleep and updateTime
         * equal the new one's. A null bean is replaced by an empty HealthListBean so the rest of
         * the method can read its fields, and it returns false.
         */
        public boolean bindData(HealthListBean healthListBean){
            boolean isSame = false;
            // The pet icon is set on every bind, so it follows a pet switch even when the data are
            // the same.
            petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mSelectPet.icon)));
            if(healthListBean != null){
                if(this.healthListBean == null || healthListBean.currSleep != this.healthListBean.currSleep || healthListBean.updateTime != this.healthListBean.updateTime){
                    isSame = false;
                }else{
                    isSame = true;
                }
            }else{
                healthListBean = new HealthListBean();
            }

            // A rank of 0 is treated as "not ranked" and shows a prompt; any other value is shown
            // in a styled span with the number highlighted.
            if(healthListBean.sportsRank == 0){
                petName.setText("快去遛宠打进榜单100位吧");
            }else{
                SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(getActivity(), petName);
                replySpanBuild.appendNormalText("当天活动排名  ").appendSpecialUnit(new SpecialTextUnit("第", 0xFF464646))
                        .appendSpecialUnit(new SpecialTextUnit(String.valueOf(healthListBean.sportsRank), 0xFFFE6D26, 16.0F)).appendSpecialUnit(new SpecialTextUnit("名", 0xFF464646));
                petName.setText(replySpanBuild.build());
            }

            // Copied into finals so the click handler launches the ranking screen with the values
            // of this bind, not of a later one.
            final int sportRank = healthListBean.sportsRank;
            final int sportScore = healthListBean.score;

            petRankLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    PetHealthRankActivity.launch(PetHealthActivity.this, mSelectPet, sportRank, sportScore, mSelectTime, REQUEST_PET_RANK);
                    ServicesStatistics.addStatisticEvent(10123);
                }
            });

            // Stored before the display steps so the next bind compares against this bean,
            // including the empty one made for null.
            this.healthListBean = healthListBean;
            checkData(healthListBean);
            int[] targetTime = getUnitTimeFromMills(healthListBean.targetSports);
            int[] currentTime = getUnitTimeFromMills(healthListBean.currSports);
            int[] normalTime = getUnitTimeFromMills(healthListBean.normalSports);
            int[] violentTime = getUnitTimeFromMills(healthListBean.violentSports);

            currentHour.setText(String.valueOf(currentTime[0]));
            currentMinutes.setText(String.valueOf(currentTime[1]));

            target.setText(targetTime[0] + "h" + targetTime[1] + "m");

            normalHour.setText(String.valueOf(normalTime[0]));
            normalMinutes.setText(String.valueOf(normalTime[1]));

            violentHour.setText(String.valueOf(violentTime[0]));
            violentMinutes.setText(String.valueOf(violentTime[1]));
            // Share of the target reached, left at 0 when either value is 0 to avoid dividing by
            // zero. For example, 45 minutes done of a 90-minute target gives 0.5.
            float precent = 0;
            if(healthListBean.currSports != 0 && healthListBean.targetSports != 0){
                precent = (healthListBean.currSports * 1.0f)/healthListBean.targetSports;
            }

            sportProgress.setPercent(precent);
            if(healthListBean.sports != null){
                // Only today's curve stops at the current hour; a past day is drawn out to hour
                // 24.
                boolean isToday = DateUtils.isSameDay(healthListBean.updateTime, System.currentTimeMillis());
                List<BasicMapView.Point> points = getPoints(healthListBean.sports, isToday);
                cubicView.setPoints(points);
            }else{
                cubicView.setPoints(null);
            }

            return isSame;
        }

        private void checkData(HealthListBean healthListBean){
            if(healthListBean == null || healthListBean.sports == null || healthListBean.sports.isEmpty()){
                itemView.findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.no_data_text).setVisibility(View.GONE);
            }
        }

        /**
         * Each entry is "HH:mm,value". The x is the whole hour plus one, and y comes from
         * getYValue against the day's largest value. Gaps wider than one hour are filled with
         * bottom points. For example, with a maximum of 60, "7:45,30" gives x 8 and y 0.1 + 0.5 ×
         * 0.9 = 0.55.
         */
        private List<BasicMapView.Point> getPoints(List<String> pointSttings, boolean isToday) {
            List<BasicMapView.Point> points = new ArrayList<>();
            // Starting at x -1 means a first point at x 3 gets filler points at 0, 1 and 2, so the
            // curve begins at hour 0.
            BasicMapView.Point lastPoint = new BasicMapView.Point(-1, 0);
            int maxPointValue = getMaxPointValue(pointSttings);

            for (String pointString : pointSttings) {
                String[] split = pointString.split(",");

                float x = getXValue(split[0]) + 1;

                BasicMapView.Point point = getPoint(x, getYValue(Float.valueOf(split[1]), maxPointValue));
                if(needAddPoint(lastPoint, point)){
                    points.addAll(getAdditionalPoints(lastPoint, point, maxPointValue));
                }
                points.add(point);
                lastPoint = point;
            }

            // pad with zero-activity points up to the current hour (today) or the end of the day
            points.addAll(getAdditionalPoints(lastPoint, new BasicMapView.Point(isToday ? TimeUtils.getHour(System.currentTimeMillis()) : 24.0F, 0), maxPointValue));

            return points;
        }

        /**
         * Scans the second field of each entry; an empty list, or one with no values above 0,
         * yields 0, which getYValue handles.
         */
        private int getMaxPointValue(List<String> pointSttings){
            int maxValue = 0;
            for (String pointString : pointSttings) {
                String[] split = pointString.split(",");
                int value = Integer.valueOf(split[1]);
                if(maxValue < value){
                    maxValue = value;
                }
            }

            return maxValue;
        }

        // maps a value onto the chart height, larger values are drawn higher
        private float getYValue(float value, int pointMax){
            // The ratio runs from 0 to 1, so y runs from 1.0 for a zero value down to 0.1 for the
            // maximum. When the maximum is 0 every point gets 1.0.
            float ratio = pointMax == 0 ? 0 : value/pointMax;
            float y = 0.1f + (1 - ratio) * 0.9f;
            return y;
        }

        private BasicMapView.Point getPoint(float x, float y) {
            return new BasicMapView.Point(x, y);
        }

        /**
         * Adds one zero-value point for each whole step strictly between the two x values. For
         * example, last 3 and next 7 give 4, 5 and 6; adjacent points give nothing.
         */
        private List<BasicMapView.Point> getAdditionalPoints(BasicMapView.Point lastPoint, BasicMapView.Point nextPoint, int maxPointValue) {

            List<BasicMapView.Point> points = new ArrayList<>();
            float lastX = lastPoint.getX();
            float nextX = nextPoint.getX();
            for (float i = lastX + 1; i < nextX; i++) {
                points.add(getPoint(i, getYValue(0, maxPointValue)));
            }
            return points;
        }

    }


    /**
     * Third list row: sleep totals, a progress ring and a histogram of sleep levels over the day.
     */
    class SleepHolder extends RecyclerView.ViewHolder{

        HistogramView histogramView;
        TextView target;
        TextView currentHour;
        TextView currentMinutes;
        TextView shallowHour;
        TextView shallowMinutes;
        TextView deepHour;
        TextView deepMinutes;
        PetProgressView sleepProgress;
        HealthListBean healthListBean;

        HorizontalScrollView mSleepScrollView;


        public SleepHolder(View itemView) {
            super(itemView);
            histogramView = (HistogramView) itemView.findViewById(R.id.histogram);
            target = (TextView) itemView.findViewById(R.id.target_sleep);
            currentHour = (TextView) itemView.findViewById(R.id.current_sleep_hour);
            currentMinutes = (TextView) itemView.findViewById(R.id.current_sleep_minutes);
            shallowHour = (TextView) itemView.findViewById(R.id.shallow_sleep_hour);
            shallowMinutes = (TextView) itemView.findViewById(R.id.shallow_sleep_minutes);
            deepHour = (TextView) itemView.findViewById(R.id.deep_sleep_hour);
            deepMinutes = (TextView) itemView.findViewById(R.id.deep_sleep_minutes);
            sleepProgress = (PetProgressView) itemView.findViewById(R.id.sleep_progress);

            mSleepScrollView = (HorizontalScrollView) itemView.findViewById(R.id.sleep_scroll);
        }

        /**
         * Uses the same currSleep and updateTime comparison as ActiveHolder. checkData runs first,
         * while a null bean is still null, so missing data shows the no-data text.
         */
        public boolean bindData(HealthListBean healthListBean){

            boolean isSame = false;

            checkData(healthListBean);

            if(healthListBean != null){
                if(this.healthListBean == null ||  healthListBean.currSleep != this.healthListBean.currSleep || healthListBean.updateTime != this.healthListBean.updateTime){
                    isSame = false;
                }else{
                    isSame = true;
                }
            }else{
                healthListBean = new HealthListBean();
            }

            this.healthListBean = healthListBean;
            int[] targetTime = getUnitTimeFromMills(healthListBean.targetSleep);
            int[] currentTime = getUnitTimeFromMills(healthListBean.currSleep);
            int[] shallowTime = getUnitTimeFromMills(healthListBean.shallowSleep);
            int[] deepTime = getUnitTimeFromMills(healthListBean.deepSleep);

            currentHour.setText(String.valueOf(currentTime[0]));
            currentMinutes.setText(String.valueOf(currentTime[1]));

            target.setText(targetTime[0] + "h" + targetTime[1] + "m");

            shallowHour.setText(String.valueOf(shallowTime[0]));
            shallowMinutes.setText(String.valueOf(shallowTime[1]));

            deepHour.setText(String.valueOf(deepTime[0]));
            deepMinutes.setText(String.valueOf(deepTime[1]));
            float precent = 0;
            // Reached share of the sleep target, 0 when either value is 0. For example, 6 hours of
            // an 8-hour target gives 0.75.
            if(healthListBean.currSleep != 0 && healthListBean.targetSleep != 0){
                precent = (healthListBean.currSleep * 1.0f)/healthListBean.targetSleep;
            }

            sleepProgress.setPercent(precent);
            if(healthListBean.sleep != null){
                List<BasicMapView.Point> points = getPoints(healthListBean.sleep);
                histogramView.setPoints(points);
            }else{
                histogramView.setPoints(null);
            }
            return isSame;
        }

        private void checkData(HealthListBean healthListBean){
            if(healthListBean == null || healthListBean.sleep == null || healthListBean.sleep.isEmpty()){
                itemView.findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.no_data_text).setVisibility(View.GONE);
            }
        }

        /**
         * Unlike the activity curve, x is the plain truncated hour with no offset, there is no
         * filler before the first point or after the last, and the second field is a level number,
         * not a value scaled against a maximum.
         */
        private List<BasicMapView.Point> getPoints(List<String> pointSttings) {
            List<BasicMapView.Point> points = new ArrayList<>();
            BasicMapView.Point lastPoint = null;
            for (String pointString : pointSttings) {
                String[] split = pointString.split(",");
                BasicMapView.Point point = createPoint(getXValue(split[0]), Integer.valueOf(split[1]));
                if(lastPoint != null && needAddPoint(lastPoint, point)){
                    points.addAll(getAdditionalPoints(lastPoint, point));
                }
                points.add(point);
                lastPoint = point;
            }
            return points;
        }

        private BasicMapView.Point createPoint(float x, int y){
            // The level is 1-based: level 1 reads LEVEL_ARRAY[0]. A level of 0 or one past the
            // array length throws an index exception.
            float yLevel = HistogramView.LEVEL_ARRAY[y -1];
            return new BasicMapView.Point(x, yLevel);
        }

        private List<BasicMapView.Point> getAdditionalPoints(BasicMapView.Point lastPoint, BasicMapView.Point nextPoint) {
            List<BasicMapView.Point> points = new ArrayList<>();
            float lastX = lastPoint.getX();
            float nextX = nextPoint.getX();
            // Starts at lastX itself and steps by one below nextX, all at level 3. For example,
            // last 2 and next 5 give points at 2, 3 and 4.
            for (float i = lastX; i < nextX; i++) {
                points.add(createPoint(i, 3));
            }
            return points;
        }

    }

    /**
     * Parses "HH:mm" into hours and drops the fraction when casting, so "7:45" becomes 7.75 and
     * then 7. Input without a colon throws an index exception.
     */
    private int getXValue(String value){
        String[] split = value.split(":");
        int minutes = Integer.valueOf(split[1]);
        int hour = Integer.valueOf(split[0]);
        return (int) (hour + minutes/60.0f);
    }

    /**
     * True only for a gap of more than one unit: x 3 then 5 needs filler, while 3 then 4 does not.
     */
    private boolean needAddPoint(BasicMapView.Point lastPoint, BasicMapView.Point point){
        float lastX = lastPoint.getX();
        float currentX = point.getX();
        return currentX - lastX > 1;
    }

    /**
     * Fourth list row: energy intake split into base and activity parts, with prompts to add a pet
     * weight or choose a food. The holder handles its own button clicks.
     */
    class ConsumeHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView currentConsume;
        TextView normalConsume;
        TextView sportConsume;
        PetConsumeView petConsumeView;

        HealthListBean healthListBean;

        LinearLayout addFoodLayout;
        LinearLayout updateFoodLayout;


        TextView ingestionCost;
        LinearLayout addFood;
        TextView updateFood;

        RelativeLayout contentLayout;

        LinearLayout addWeightLayout;
        LinearLayout addWeight;

        public ConsumeHolder(View itemView) {
            super(itemView);
            currentConsume = (TextView) itemView.findViewById(R.id.current_consume);
            normalConsume = (TextView) itemView.findViewById(R.id.normal_consume);
            sportConsume = (TextView) itemView.findViewById(R.id.sport_consume);
            petConsumeView = (PetConsumeView) itemView.findViewById(R.id.pet_consume);

            addFoodLayout = (LinearLayout) itemView.findViewById(R.id.food_add);
            updateFoodLayout = (LinearLayout) itemView.findViewById(R.id.food_update);

            ingestionCost = (TextView) itemView.findViewById(R.id.ingestionCost);
            addFood = (LinearLayout) itemView.findViewById(R.id.food_add_button);
            updateFood = (TextView) itemView.findViewById(R.id.food_update_button);

            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);

            addWeightLayout = (LinearLayout) itemView.findViewById(R.id.add_weight_layout);
            addWeight = (LinearLayout) itemView.findViewById(R.id.add_weight_button);

            addFood.setOnClickListener(this);
            updateFood.setOnClickListener(this);
            addWeight.setOnClickListener(this);
        }

        /**
         * Counts the data as unchanged only when the previous total (normalCost plus sportsCost)
         * and updateTime both match. A null bean becomes an empty one and counts as changed.
         */
        public boolean bindData(HealthListBean healthListBean){
            boolean isSame = false;
            if(healthListBean == null){
                healthListBean = new HealthListBean();
            }else{
                if(this.healthListBean == null || getTargetConsume(healthListBean) != getTargetConsume(this.healthListBean) || healthListBean.updateTime != this.healthListBean.updateTime){
                    isSame = false;
                }else{
                    isSame = true;
                }
            }
            this.healthListBean = healthListBean;

            // The weight comes from the account's current pet list, not from the intent list, so a
            // weight changed elsewhere is seen on the next bind.
            List<PetBean> pets = getLoginAccount().getPets();

            for(PetBean pet : pets){
                if(pet.id == mSelectPet.id){
                    mCurrentPetWeight = pet.weight;
                }
            }


            // A normalCost of 0 is treated as no data: every content block is hidden and the shown
            // intake is reset to 0.
            if(healthListBean.normalCost == 0){
                contentLayout.setVisibility(View.GONE);
                addFoodLayout.setVisibility(View.GONE);
                addWeightLayout.setVisibility(View.GONE);
                itemView.findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
                currentConsume.setText(String.valueOf(0));
                setCost(0);
            }else{
                itemView.findViewById(R.id.no_data_text).setVisibility(View.GONE);

                // Without a positive weight only the add-weight prompt shows; values appear once a
                // weight exists.
                if(mCurrentPetWeight <= 0){
                    contentLayout.setVisibility(View.GONE);
                    addFoodLayout.setVisibility(View.GONE);
                    addWeightLayout.setVisibility(View.VISIBLE);
                }else{
                    contentLayout.setVisibility(View.VISIBLE);
                    addFoodLayout.setVisibility(View.VISIBLE);
                    addWeightLayout.setVisibility(View.GONE);
                    int currentConsumeValue = getTargetConsume(healthListBean);

                    normalConsume.setText(String.valueOf(healthListBean.normalCost));
                    sportConsume.setText(String.valueOf(healthListBean.sportsCost));
                    currentConsume.setText(String.valueOf(currentConsumeValue));
                    // Shows the add-food prompt when no food is set and the update prompt when one
                    // is.
                    addFoodLayout.setVisibility(healthListBean.food != null ? View.GONE : View.VISIBLE);
                    updateFoodLayout.setVisibility(healthListBean.food != null ? View.VISIBLE : View.GONE);
                    setCost(currentConsumeValue);
                    // Both bar parts are scaled against 2500; for example, a normalCost of 500
                    // gives 0.2 and a sportsCost of 250 gives 0.1.
                    petConsumeView.setBasePercent(healthListBean.normalCost * 1.0f/2500);
                    petConsumeView.setSportPercent(healthListBean.sportsCost * 1.0f/2500);
                }
            }
            return isSame;
        }

        /**
         * Writes "intake = weight of food" text only when a food is set; otherwise the label keeps
         * its earlier text.
         */
        private void setCost(int cost) {
            if(healthListBean.food != null){
                SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(getActivity(), ingestionCost);
                replySpanBuild.appendNormalText("摄入" + cost + "千卡").appendSpecialUnit(new SpecialTextUnit("=" + healthListBean.foodWeight + "g" + healthListBean.food.name, 0xFF999999));
                ingestionCost.setText(replySpanBuild.build());
            }
        }

        private int getTargetConsume(HealthListBean healthListBean){
            return healthListBean.normalCost + healthListBean.sportsCost;
        }

        /**
         * Food buttons need loaded data because the result handler reads mHealthBean.food. The
         * weight button opens the pet editor, and the new weight arrives through the account
         * weight event.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.food_add_button:
                case R.id.food_update_button:
                    if(mHealthBean != null){
                        ServicesStatistics.addStatisticEvent(10121);
                        PetFoodListActivity.launchForChoice(PetHealthActivity.this, mSelectPet.breed.raceId, REQUEST_PETFOOD);
                    }
                break;
                case R.id.add_weight_button:
                    ServicesStatistics.addStatisticEvent(10122);
                    EditPetInfoActivity.launchForSetWeight(PetHealthActivity.this, mSelectPet.id);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reloads only while the shown weight is missing and the selected pet is still in the account,
     * so the consume row can switch from the weight prompt to its values.
     */
    public void onEventMainThread(AccountPetWeightChangeEvent event){
        if(mCurrentPetWeight <= 0){
            List<PetBean> pets = getLoginAccount().getPets();
            for(PetBean pet : pets){
                if(pet.id == mSelectPet.id){
                    initData();
                    return ;
                }
            }
        }
    }

    /**
     * Four fixed rows: the position is used as the view type, and each type returns the prebuilt
     * holder. Binding is empty here because refreshChart and the calendar listener fill the
     * holders directly.
     */
    class HealthDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                case 0:
                    holder = mSimpleCalendarHolder;
                break;
                case 1:
                    holder = mActiveHolder;
                break;
                case 2:
                    holder = mSleepHolder;
                break;
                case 3:
                    holder = mConsumeHolder;
                break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    /**
     * Converts milliseconds to {hours, minutes}, rounding up to whole minutes after whole-second
     * division. For example, 3,690,000 ms is 61.5 minutes, rounded to 62, giving {1, 2}; 59,999 ms
     * gives 59 s and then 1 minute.
     */
    private int[] getUnitTimeFromMills(long mills){
        int minutes = (int) Math.ceil(mills / 1000L / 60.0f);

        int hour = minutes/60;

        int minutesRest = minutes - hour*60;

        return new int[]{hour, minutesRest};
    }

    /**
     * Slides the pet panel down by a fixed offset that depends on full-screen mode, shows the dim
     * background and redraws the grid so the selection marker matches mSelectPet.
     */
    private void showPets(){
        isPetsShow = true;
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421.0F : 396.0F)).start();
        mBackGroundView.setVisibility(View.VISIBLE);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the panel back up by a fixed distance and hides the background; the grid is not
     * redrawn until it opens again.
     */
    private void hidePets(){
        isPetsShow = false;
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", -ScreenUtils.dp2px(getContext(), 421.0F)).start();
        mBackGroundView.setVisibility(View.GONE);
    }

    /**
     * Grid adapter for the pet chooser. Each item is the PetBean itself, which the item-click
     * listener reads back through getItem.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder viewHolder;
            // Recycles the row view and its cached child lookups through the view tag.
            if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                viewHolder = new PetViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (PetViewHolder) convertView.getTag();
            }

            PetBean pet = getItem(position);

            String url = pet.icon;
            // Only icons stored as http URLs are turned into the sized WebP address; other values
            // are parsed as they are.
            if (!TextUtils.isEmpty(url) && url.indexOf("http") == 0) {
                url = ImageDisplayer.getWebP160PicUrl(url);
            }

            viewHolder.icon.setImageURI(UriUtils.parseUri(url));

            List<Drawable> drawableList = new ArrayList<>();
            // The selected pet gets an overlay drawable and a visible marker; the overlay list
            // stays empty for other pets.
            if(mSelectPet != null && mSelectPet.id == pet.id){
                Drawable drawable = getResources().getDrawable(R.drawable.cc507daf);
                drawableList.add(drawable);
                viewHolder.selectView.setVisibility(View.VISIBLE);
            }else{
                viewHolder.selectView.setVisibility(View.GONE);
            }

            // A new hierarchy is built on every getView, because a recycled row may carry another
            // pet's overlay; the circle rounding must be set again for the same reason.
            GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setOverlays(drawableList).build();

            genericDraweeHierarchy.setRoundingParams(RoundingParams.asCircle());
            viewHolder.icon.setHierarchy(genericDraweeHierarchy);

            viewHolder.name.setText(pet.name);
            return convertView;
        }
    }

    /**
     * Caches the three child views of a pet grid row so getView avoids repeated lookups.
     */
    private class PetViewHolder{
        public SimpleDraweeView icon;
        public TextView name;
        public ImageView selectView;

        public PetViewHolder(View view) {
            this.icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.selectView = (ImageView) view.findViewById(R.id.pet_select);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CALENDAR){
            // The calendar returns a result code of 1 with a "time" extra, which is truncated to
            // the start of its day before the strip and data are updated.
            if(resultCode == 1){
                long time = data.getLongExtra("time", 0L);
                mSelectTime = TimeUtils.getDayMills(time);
                mSimpleCalendarHolder.refreshSelect(mSelectTime);
                initData();
            }
        }else if(requestCode == REQUEST_PETFOOD){
            if(resultCode == Activity.RESULT_OK){
                PetFoodBean petFood = (PetFoodBean) data.getSerializableExtra("result");

                // Sends the old food from the current data and the newly chosen food, then reloads
                // once the update finishes.
                PetController.getInstance().updatePetFood(getLoginAccount(), mSelectPet.id, mHealthBean.food, petFood, new Listener<Boolean>() {
                    @Override
                    public void onComplete(Controller controller) {
                        super.onComplete(controller);
                        initData();
                    }
                });

            }
        }else if(requestCode == REQUEST_PET_WEIGHT){
            if(resultCode == Activity.RESULT_OK){
                initData();
            }
        }else if(requestCode == REQUEST_PET_RANK){
            if(resultCode == Activity.RESULT_OK){
                // -1 is the default when no rank came back; then nothing changes. Otherwise only
                // the activity row is rebound with the new rank.
                int sportsRanks = data.getIntExtra("sportsRanks", -1);
                if(sportsRanks != -1){
                    mHealthBean.sportsRank = sportsRanks;
                    mActiveHolder.bindData(mHealthBean);
                }
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        mAnimController.removeAllListener();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if(mController != null){
            mController.cancelController();
            mController = null;
        }
        if(mSimpleCalendarHolder != null && mSimpleCalendarHolder.mLastController != null){
            mSimpleCalendarHolder.mLastController.cancelController();
            mSimpleCalendarHolder.mLastController = null;
        }
    }
}
