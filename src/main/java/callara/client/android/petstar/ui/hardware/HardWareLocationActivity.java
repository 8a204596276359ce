/*
 * Shows the worn location of one chosen pet and the user's own position as avatar markers on an
 * AMap map, and lets the user switch between pets, re-centre on either party or start navigation
 * to the pet. The pet list arrives in the launch intent; onCreate builds the views and map, and
 * onPostCreate picks the remembered pet, opens real-time location for it and asks for the user's
 * position. Pet positions arrive through two paths, a one-off HardwareController request and
 * DevicesInfoUpdateEvent posts on the common event bus, and both end in addPetLocationMarket.
 * Marker icons are cached descriptors shared between calls, and isMoveAnimation shifts when marker
 * updates run. onRelease cancels pending requests, recycles the cached icons, unregisters from the
 * bus and closes real-time location.
 */
package callara.client.android.petstar.ui.hardware;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.HardwareWalkTimeIntervalBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.hardware.DevicesInfoUpdateEvent;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.http.bean.PetLocationBean;
import callara.client.android.library.http.bean.PetLocationListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.location.NavigationUtils;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Every map, request and hardware call goes through the single pet held in mChoosePet, which only
 * choosePet changes.
 */
public class HardWareLocationActivity extends PetstarActivity {

    /**
     * Intent extra key for the pet list; the value must be a Serializable List of PetBean, and
     * onCreate finishes the screen when it is missing or empty.
     */
    public static final String PETS = "pets";

    /**
     * Copy of the pets passed in the intent; it also backs PetsRecyclerAdapter and sets the grid's
     * width and column count.
     */
    private final List<PetBean> mAllPetList = new ArrayList<PetBean>();

    private LayoutInflater mLayoutInflater;

    private AMap mAMap;
    private MapView mAMapView;

    private TitleBar mTitleBar;

    private View mLocationPetLayout;
    private View mLocationMeLayout;
    private View mGpsLayout;
    private TextView mLocationPetNameView;

    /**
     * Pending one-off location request for the chosen pet; getPetLocation cancels it before
     * sending a new one, so only the newest reply updates the map.
     */
    private Controller mGetPetsLocationController;
    /**
     * Pending reverse-geocode request used before navigation; requestPetAddress replaces it in the
     * same way.
     */
    private Controller mGetPetLocationController;

    private View mBackgroundView;
    private GridView mRecyclerView;
    private View mChoosePetLayout;
    private SimpleDraweeView mPublicPetIcon;

    private PetBean mChoosePet;
    /**
     * Last known position of mChoosePet, or null when none came back or the request failed;
     * navigation is refused while it is null.
     */
    private PetLocationBean mChoosePetLocation;

    private PetsRecyclerAdapter mPetsRecyclerAdapter;

    /**
     * Markers now on the map; each is removed before a new one is added, so the map shows at most
     * one pet marker and one user marker.
     */
    private Marker mPetMarker;
    private Marker mUserMarker;
    private BitmapDrawable mBitmapDrawableUser;
    /**
     * User marker icon built once from the account avatar and reused for the activity's lifetime,
     * then recycled in onRelease.
     */
    private BitmapDescriptor mBitmapDescriptorUser;

    private BitmapDrawable mBitmapDrawablePet;
    /**
     * Pet marker icon for the current pet; choosePet recycles it and sets it to null so the next
     * marker downloads the new pet's avatar.
     */
    private BitmapDescriptor mLastChooseBitmapDescriptorPet;

    /**
     * True while the pet picker is slid open; while it is, the three map action buttons are
     * disabled.
     */
    private boolean isPetsShow;

    /**
     * Set when a camera move starts and read to choose the trailing argument of runOnUiThread for
     * the next marker update; only the zoom-in callbacks in addUserLocationMarket clear it.
     */
    private boolean isMoveAnimation;

    /**
     * False for the automatic position request in onPostCreate, which only pans the map; true
     * after the user taps the locate-me button, so the reply also zooms in to level 15.
     */
    private boolean isManualGetUserLocation;

    /**
     * From a non-Activity context, such as a service or the application, FLAG_ACTIVITY_NEW_TASK is
     * added because there is no task to start into; a null context does nothing.
     */
    public static void launch(Context context, List<PetBean> pets) {
        if (context != null) {
            Intent intent = new Intent(context, HardWareLocationActivity.class);
            // The cast throws ClassCastException if the caller's List implementation is not
            // Serializable.
            intent.putExtra(PETS, (Serializable) pets);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Overload for callers that already hold an Activity, so no new-task flag is needed; a null
     * activity does nothing.
     */
    public static void launch(Activity activity, List<PetBean> pets) {
        if (activity != null) {
            Intent intent = new Intent(activity, HardWareLocationActivity.class);
            intent.putExtra(PETS, (Serializable) pets);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location module must be registered before any getLocationModule() call; it reports
        // back through onGetClientLocation, onGetClientLocationError and onCheckGpsDisEnable.
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_location_pet);
        List<PetBean> petList = (List<PetBean>) getIntent().getSerializableExtra(PETS);
        if (petList != null && !petList.isEmpty()) {
            mAllPetList.addAll(petList);
        } else {
            // Finishing here skips initMapView, so mAMapView stays null, which is why onDestroy
            // checks it.
            finish();
            return;
        }
        mLayoutInflater = LayoutInflater.from(this);
        // initTitleBar and initView read mAllPetList, so the list has to be filled before they
        // run.
        initTitleBar();
        // The saved state is passed on so MapView can restore its own state.
        initMapView(savedInstanceState);
        initView();
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Pin bitmaps that the downloaded circular avatars are combined with: blue for the user,
        // red for the pet.
        mBitmapDrawableUser = (BitmapDrawable) getResources().getDrawable(R.drawable.location_marker_blue);
        mBitmapDrawablePet = (BitmapDrawable) getResources().getDrawable(R.drawable.location_marker_red);
        // Registering here pairs with the unregister in onRelease; DevicesInfoUpdateEvent posts
        // reach onEventMainThread only between the two.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        HardwareManager.getInstance().start(getApplication());
        // choosePet must run before the real-time call below, because that call reads
        // mChoosePet.id; with mChoosePet still null, the first choosePet always goes through.
        PetBean choice = initSelectPet();
        choosePet(choice);
        HardwareController.getInstance().openRealTimeLocation(getLoginAccount(), mChoosePet.id, new Listener<HardwareWalkTimeIntervalBean>() {
            @Override
            public void onNext(Controller controller, HardwareWalkTimeIntervalBean result, Object... otherResults) {
                // Only a positive interval is handed to HardwareManager; a null result or an
                // interval of 0 or less keeps its current setting.
                if (result != null && result.timeInterval > 0) {
                    HardwareManager.getInstance().setTimeInterVal(result.timeInterval);
                }
            }
        });
        isManualGetUserLocation = false;
        // Unlike the locate-me button, the fourth argument here is true; its exact effect is
        // defined in the location module.
        getLocationModule().getClientLocation(true, false, false, true);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        getDialogModule().dismissDialog();
        addUserLocationMarket(clientLatLng, isManualGetUserLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        getDialogModule().dismissDialog();
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    public void onCheckGpsDisEnable() {
        super.onCheckGpsDisEnable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogModule().dismissDialog();
                getDialogModule().showTwoButtonDialog(null,
                        "有宠贝贝需要始终开启您的位置来提供定位服务",
                        "立即设置",
                        "取消",
                        false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Opens the system GPS settings only when some activity can handle
                                // the intent; otherwise the dialog closes and a long toast tells
                                // the user where to turn GPS on by hand.
                                Intent GPSIntent = IntentUtils.openGPS();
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

    private void initView() {
        mChoosePetLayout = findViewById(R.id.pets_recycler_view_layout);
        // Tapping the open picker's own area closes it as well.
        mChoosePetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePets();
            }
        });
        mRecyclerView = (GridView) findViewById(R.id.pets_recycler_view);
        // Each pet gets 72 dp, capped at the screen width: with 3 pets the grid is 216 dp (in
        // pixels) wide, with 10 pets 720 dp unless the screen is narrower.
        int allWidth = Math.min(ScreenUtils.dp2px(getContext(), mAllPetList.size() * 72), ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.width = allWidth;
        mRecyclerView.setLayoutParams(params);
        int columnWidth = 0;
        // At most 4 columns: 3 pets make 3 columns of allWidth / 3, and 6 pets make 4 columns with
        // the rest on a second row; the check on column guards against dividing by zero.
        int column = mAllPetList.size() <= 4 ? mAllPetList.size() : 4;
        if (column > 0) {
            columnWidth = allWidth / column;
        }
        mRecyclerView.setColumnWidth(columnWidth);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter hands back the PetBean at that position; choosePet ignores a tap on
                // the pet that is already selected.
                PetBean bean = (PetBean) adapterView.getAdapter().getItem(position);
                if (bean != null) {
                    choosePet(bean);
                }
            }
        });
        mLocationMeLayout = findViewById(R.id.location_me_layout);
        mLocationPetLayout = findViewById(R.id.location_pet_layout);
        mGpsLayout = findViewById(R.id.gps_layout);
        mLocationPetNameView = (TextView) findViewById(R.id.location_pet_name);
        // These handlers use OnClickListener from the publicview package, whose onClickNotFast is
        // what they override.
        mLocationMeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The progress dialog stays open until onGetClientLocation or
                // onGetClientLocationError closes it.
                getDialogModule().showProgressDialog("正在获取位置,请稍候...", false);
                // Setting the flag before the request makes the reply also zoom to level 15.
                isManualGetUserLocation = true;
                getLocationModule().getClientLocation(true, false, false, false);
            }
        });
        mLocationPetLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Requests the chosen pet's position again; the reply re-centres the map on it.
                getPetLocation(mChoosePet);
            }
        });
        mGpsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Starts navigation from the user to the pet; requestPetAddress checks that both
                // positions are known.
                requestPetAddress();
            }
        });
    }

    /**
     * Returns the pet saved by choosePet on an earlier visit, or the first pet when no id is
     * stored (-1) or the stored id is no longer in the list; the list is never empty here, because
     * onCreate finishes on an empty list.
     */
    private PetBean initSelectPet() {
        long lastPetId = getLoginAccount().getLocalHardwareStore().getLastChoiceLocationPet(getActivity());
        if (lastPetId != -1) {
            for (PetBean petBean : mAllPetList) {
                if (petBean.id == lastPetId) {
                    return petBean;
                }
            }
        } else {
            return mAllPetList.get(0);
        }
        // the last chosen pet is no longer in the list, fall back to the first one
        return mAllPetList.get(0);
    }

    private void choosePet(final PetBean pet) {
        // Selecting the pet that is already chosen (same id) does nothing, so no request is resent
        // and the cached marker icon is kept.
        if (pet != null && (mChoosePet == null || pet.id != mChoosePet.id)) {
            mChoosePet = pet;
            refreshDefaultPetIcon(mChoosePet);
            hidePets();
            // Saved as the last chosen pet, so initSelectPet reopens this pet next time.
            getLoginAccount().getLocalHardwareStore().saveLastChoiceLocationPet(BaseApplication.app, mChoosePet.id);
            // The old pet's marker and icon are dropped now, so the old avatar is never shown at
            // the new pet's position; addPetLocationMarket builds a new icon.
            if (mPetMarker != null) {
                mPetMarker.remove();
            }
            if (mLastChooseBitmapDescriptorPet != null) {
                mLastChooseBitmapDescriptorPet.recycle();
                mLastChooseBitmapDescriptorPet = null;
            }
            mLocationPetNameView.setText(getPetName(mChoosePet.name) + "的位置");
            getPetLocation(mChoosePet);
            // HardwareManager's location is started for the new pet id; closeLocationActivity
            // stops it.
            HardwareManager.getInstance().startLocation(mChoosePet.id);
        }
    }

    /**
     * A null or empty name becomes the default word for pet, and names longer than 6 characters
     * are cut: "ABCDEFGH" becomes "ABCDEF...", while a 6-character name stays as it is.
     */
    private String getPetName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "宠物";
        }
        if(name != null) {
            if (name.length() > 6) {
                name = name.substring(0, 6) + "...";
            }
        }
        return name;
    }

    private void requestPetAddress() {
        // Without a pet position there is nothing to navigate to, so only a toast is shown.
        if (mChoosePetLocation == null) {
            ToastUtils.show(getContext(), "无法获取宠物位置,导航失败");
        } else {
            if (mGetPetLocationController != null) {
                mGetPetLocationController.cancelController();
                mGetPetLocationController = null;
            }
            mGetPetLocationController = BusinessControllers.getInstance().getAddress(
                    getLoginAccount(),
                    mChoosePetLocation.getLat(),
                    mChoosePetLocation.getLng(),
                    new Listener<String>() {
                        @Override
                        public void onNext(Controller controller, String result, Object... otherResults) {
                            // The geocoded address is written into the shared location bean, so
                            // later uses of mChoosePetLocation also see it.
                            mChoosePetLocation.address = result;
                            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                            if (clientLocation != null) {
                                // Navigation needs the user's last stored fix as its start;
                                // without one a toast explains the failure.
                                NavigationUtils.navigation(getActivity(), clientLocation, mChoosePetLocation);
                            } else {
                                ToastUtils.show(getContext(), "获取不到您的位置,导航失败");
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            ToastUtils.show(getContext(), "无法获取宠物地址,导航失败");
                        }
                    });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeLocationActivity();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeLocationActivity() {
        // Finishing alone would leave HardwareManager running; both stop calls are needed when
        // leaving by back or the title arrow.
        finish();
        HardwareManager.getInstance().stopLocation();
        HardwareManager.getInstance().stop();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                closeLocationActivity();
            }
        });
        mBackgroundView = findViewById(R.id.background_layout);
        mBackgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                hidePets();
            }
        });
        mPublicPetIcon = (SimpleDraweeView) findViewById(R.id.public_pet_icon);
        // With a single pet the picker hint is hidden and the avatar gets no click handler, so the
        // picker can't be opened.
        if (mAllPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mPublicPetIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    switchPetsListShown();
                }
            });
        }
    }

    private void switchPetsListShown() {
        if (!isPetsShow()) {
            showPets();
        } else {
            hidePets();
        }
    }

    /**
     * URLs that begin with "http" are rewritten by getWebP160PicUrl; any other value, such as a
     * local path, goes to parseUri unchanged; a null pet leaves the icon as it is.
     */
    public void refreshDefaultPetIcon(PetBean pet) {
        if (pet != null) {
            mPublicPetIcon.setVisibility(View.VISIBLE);
            // The pet avatar takes the title's place, so the title text is hidden and its click
            // handler removed.
            mTitleBar.setTitleViewIsGone();
            mTitleBar.setOnClickListener(null);
            String avatarUrl = pet.icon;
            if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.indexOf("http") == 0) {
                avatarUrl = ImageDisplayer.getWebP160PicUrl(avatarUrl);
            }
            mPublicPetIcon.setImageURI(UriUtils.parseUri(avatarUrl));
        }
    }

    private boolean isPetsShow() {
        return isPetsShow;
    }

    private void showPets() {
        isPetsShow = true;
        // The map buttons are disabled while the picker covers them; hidePets enables them again.
        mLocationMeLayout.setEnabled(false);
        mLocationPetLayout.setEnabled(false);
        mGpsLayout.setEnabled(false);
        // Slides the picker down to 421 dp when Helper.isFullScreen() is true and to 396 dp
        // otherwise; the view becomes visible only as the animation starts.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY",
                ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421.0F : 396.0F));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mChoosePetLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.VISIBLE);
        // Refreshing the grid redraws the selection overlay for the current mChoosePet.
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private void hidePets() {
        // Also reached from choosePet and from taps outside the picker, so it runs even when the
        // picker is already hidden.
        mTitleBar.setTitleViewIsGone();
        mPublicPetIcon.setVisibility(View.VISIBLE);
        mLocationMeLayout.setEnabled(true);
        mLocationPetLayout.setEnabled(true);
        mGpsLayout.setEnabled(true);
        isPetsShow = false;
        // Slides the picker up to -421 dp whatever the screen mode, and sets it to GONE only when
        // the animation ends, so it stays visible while it slides.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY", -ScreenUtils.dp2px(getContext(), 421.0F));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mChoosePetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        // The dimmed background goes away at once rather than after the animation.
        mBackgroundView.setVisibility(View.GONE);
    }

    private void initMapView(Bundle savedInstanceState) {

        mAMapView = (MapView) findViewById(R.id.mapview);
        // MapView needs its lifecycle passed on; onResume, onPause, onSaveInstanceState and
        // onDestroy below forward the rest.
        mAMapView.onCreate(savedInstanceState);

        mAMap = mAMapView.getMap();
        // The map's own location layer and button are turned off because the user is drawn as a
        // custom avatar marker instead.
        mAMap.setMyLocationEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);
        // A z-index of 2 places map labels relative to the other map layers.
        mAMap.setMapTextZIndex(2);

    }

    private void getPetLocation(PetBean petBean) {
        if (petBean != null) {
            // The request takes a list of ids but only ever gets this one pet, so the reply is
            // read from its first entry.
            List<Long> petIds = new ArrayList<>();
            petIds.add(petBean.id);
            // Any earlier request is cancelled before a new one starts, so a late reply for a pet
            // that is no longer chosen can't overwrite the newer one.
            if (mGetPetsLocationController != null) {
                mGetPetsLocationController.cancelController();
                mGetPetsLocationController = null;
            }
            mGetPetsLocationController = HardwareController.getInstance().getDeviceLocation(getLoginAccount(), 1, petIds, new Listener<PetLocationListBean>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("正在获取位置,请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, PetLocationListBean result, Object... otherResults) {
                    // A reply with no positions clears the pet position and marker and falls back
                    // to showing the user's last stored fix, zoomed in.
                    if (result.petLocations != null && !result.petLocations.isEmpty()) {
                        mChoosePetLocation = result.petLocations.get(0);
                        addPetLocationMarket();
                    } else {
                        mChoosePetLocation = null;
                        if (mPetMarker != null) {
                            mPetMarker.remove();
                        }
                        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
                        addUserLocationMarket(clientLatLng, true);
                    }
                }

                @Override
                public void onComplete(Controller controller) {
                    getDialogModule().dismissDialog();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                    mChoosePetLocation = null;
                    ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
                    addUserLocationMarket(clientLatLng, true);
                }
            });
        }
    }

    private void addPetLocationMarket() {
        // The trailing argument is 300 while isMoveAnimation is set, matching the 300 ms camera
        // move, and 0 otherwise.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // Read at run time, not at call time, so a newer position stored
                              // before this runs is the one drawn.
                              if (mChoosePetLocation != null) {
                                  final MarkerOptions mLocationMarkerOptions = new MarkerOptions();
                                  mLocationMarkerOptions.position(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()));
                                  // Anchored at the icon's centre, so the centre of the combined
                                  // avatar and pin sits on the coordinate.
                                  mLocationMarkerOptions.anchor(0.5f, 0.5f);
                                  if (mLastChooseBitmapDescriptorPet == null) {
                                      // The pet the download was started for; if another pet is
                                      // chosen before the avatar arrives, the result is dropped
                                      // and the new pet's own call draws its marker.
                                      final PetBean requestPet = mChoosePet;
                                      BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(),
                                              ImageDisplayer.getS60PicUrl(mChoosePet.icon),
                                              new Listener<Bitmap>() {
                                                  @Override
                                                  public void onNext(Controller controller, Bitmap result, Object... otherResults) {
                                                      if (requestPet != mChoosePet) {
                                                          return;
                                                      }
                                                      // Combines the round avatar with the red pin bitmap,
                                                      // passing 5 as the last argument; if that returns
                                                      // null, the plain avatar is used as the icon.
                                                      Bitmap bitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawablePet.getBitmap(), 5);
                                                      if (bitmap != null) {
                                                          mLastChooseBitmapDescriptorPet = BitmapDescriptorFactory.fromBitmap(bitmap);
                                                      } else {
                                                          mLastChooseBitmapDescriptorPet = BitmapDescriptorFactory.fromBitmap(result);
                                                      }
                                                      mLocationMarkerOptions.icon(mLastChooseBitmapDescriptorPet);
                                                      // Removed right before adding, so replies that
                                                      // overlap still leave only one pet marker.
                                                      if (mPetMarker != null) {
                                                          mPetMarker.remove();
                                                      }
                                                      mPetMarker = mAMap.addMarker(mLocationMarkerOptions);
                                                      isMoveAnimation = true;
                                                      // Only pans, keeping the zoom level; unlike the user
                                                      // marker there is no zoom step, so isMoveAnimation
                                                      // stays true afterwards.
                                                      mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng())), 300, null);
                                                  }
                                              });
                                  } else {
                                      // With a cached icon no download is needed and the marker is
                                      // moved at once.
                                      if (mPetMarker != null) {
                                          mPetMarker.remove();
                                      }
                                      mLocationMarkerOptions.icon(mLastChooseBitmapDescriptorPet);
                                      mPetMarker = mAMap.addMarker(mLocationMarkerOptions);
                                      isMoveAnimation = true;
                                      mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng())), 300, null);
                                  }
                              }
                          }
                      }
                , isMoveAnimation ? 300 : 0);
    }

    /**
     * A null position means no fix is known yet and nothing is drawn; initZoom adds a zoom to
     * level 15 after the pan.
     */
    private void addUserLocationMarket(final ClientLatLng clientLatLng, final boolean initZoom) {
        // no known user position yet, nothing to show
        if (clientLatLng == null) {
            return;
        }
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              final MarkerOptions locationMarkerOptions = new MarkerOptions();
                              locationMarkerOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
                              // The avatar is downloaded only while no user icon is cached; after
                              // that every call reuses mBitmapDescriptorUser.
                              if (mBitmapDescriptorUser == null) {
                                  BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(),
                                          ImageDisplayer.getS60PicUrl(getLoginAccount().getAvatar()),
                                          new Listener<Bitmap>() {
                                              @Override
                                              public void onNext(Controller controller, Bitmap result, Object... otherResults) {
                                                  // Same combination as for the pet but with the blue
                                                  // pin; a null result falls back to the plain avatar.
                                                  Bitmap bitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableUser.getBitmap(), 5);
                                                  if (bitmap != null) {
                                                      mBitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(bitmap);
                                                  } else {
                                                      mBitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(result);
                                                  }
                                                  locationMarkerOptions.icon(mBitmapDescriptorUser);
                                                  if (mUserMarker != null) {
                                                      mUserMarker.remove();
                                                  }
                                                  mUserMarker = mAMap.addMarker(locationMarkerOptions);
                                                  isMoveAnimation = true;
                                                  // Pans over 300 ms; with initZoom the finish
                                                  // callback then zooms to 15, and the flag is cleared
                                                  // whether that zoom finishes or is cancelled.
                                                  mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)), 300,
                                                          !initZoom ? null : new AMap.CancelableCallback() {
                                                              @Override
                                                              public void onFinish() {
                                                                  mAMap.animateCamera(CameraUpdateFactory.zoomTo(15), new AMap.CancelableCallback() {
                                                                      @Override
                                                                      public void onFinish() {
                                                                          isMoveAnimation = false;
                                                                      }

                                                                      @Override
                                                                      public void onCancel() {
                                                                          isMoveAnimation = false;
                                                                      }
                                                                  });
                                                              }

                                                              @Override
                                                              public void onCancel() {
                                                                  // A cancelled pan skips the zoom but still clears
                                                                  // the flag.
                                                                  isMoveAnimation = false;
                                                              }
                                                          });
                                              }
                                          });
                              } else {
                                  // Cached-icon path; it repeats the marker swap and the
                                  // pan-then-zoom steps without waiting for a download.
                                  locationMarkerOptions.icon(mBitmapDescriptorUser);
                                  if (mUserMarker != null) {
                                      mUserMarker.remove();
                                  }
                                  mUserMarker = mAMap.addMarker(locationMarkerOptions);
                                  isMoveAnimation = true;
                                  mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)), 300,
                                          !initZoom ? null : new AMap.CancelableCallback() {
                                              @Override
                                              public void onFinish() {
                                                  mAMap.animateCamera(CameraUpdateFactory.zoomTo(15), new AMap.CancelableCallback() {
                                                      @Override
                                                      public void onFinish() {
                                                          isMoveAnimation = false;
                                                      }

                                                      @Override
                                                      public void onCancel() {
                                                          isMoveAnimation = false;
                                                      }
                                                  });
                                              }

                                              @Override
                                              public void onCancel() {
                                                  isMoveAnimation = false;
                                              }
                                          });
                              }
                          }
                      }
                , isMoveAnimation ? 300 : 0);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastChooseBitmapDescriptorPet != null) {
            // The cached icons are recycled here, at the end of the activity's use of them.
            mLastChooseBitmapDescriptorPet.recycle();
        }
        if (mBitmapDescriptorUser != null) {
            mBitmapDescriptorUser.recycle();
        }
        if (mGetPetLocationController != null) {
            mGetPetLocationController.cancelController();
            mGetPetLocationController = null;
        }
        if (mGetPetsLocationController != null) {
            mGetPetsLocationController.cancelController();
            mGetPetsLocationController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mChoosePet != null) {
            // Real-time location is closed for the pet chosen last, the same one opened in
            // onPostCreate or by later choosePet calls.
            HardwareController.getInstance().closeRealTimeLocation(getLoginAccount(), mChoosePet.id, null);
        }
    }

    /**
     * Called on the main thread for each DevicesInfoUpdateEvent; the first entry is drawn as the
     * chosen pet's position without checking which pet it belongs to.
     */
    public void onEventMainThread(DevicesInfoUpdateEvent event) {
        if (event.petLocationListBean.petLocations != null && !event.petLocationListBean.petLocations.isEmpty()) {
            mChoosePetLocation = event.petLocationListBean.petLocations.get(0);
            addPetLocationMarket();
        } else {
            // With no positions the pet marker is removed and the user's last fix is shown zoomed
            // in, while mChoosePetLocation is left unchanged.
            if (mPetMarker != null) {
                mPetMarker.remove();
            }
            ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
            addUserLocationMarket(clientLatLng, true);
        }
    }

    /**
     * Grid adapter over mAllPetList; getView marks the pet whose id matches mChoosePet.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mAllPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are stable only while the list keeps its
            // order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PetViewHolder viewHolder = null;
            // Standard view reuse: a new row stores its holder in the tag, and a recycled row
            // reads it back.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                viewHolder = new PetViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PetViewHolder) convertView.getTag();
            }

            PetBean bean = mAllPetList.get(position);
            String avatarUrl = bean.icon;
            if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.indexOf("http") == 0) {
                avatarUrl = ImageDisplayer.getWebP160PicUrl(avatarUrl);
            }
            // A new hierarchy is built on every bind, so a recycled row never keeps the selection
            // overlay of the pet it showed before.
            ArrayList<Drawable> overlays = new ArrayList<Drawable>();
            if (mChoosePet != null && mChoosePet.id == bean.id) {
                // The selected pet gets the overlay drawable cc507daf and a visible selectView;
                // every other pet has no overlay and a hidden selectView.
                overlays.add(getResources().getDrawable(R.drawable.cc507daf));
                viewHolder.selectView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectView.setVisibility(View.GONE);
            }

            GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setOverlays(overlays)
                    .build();
            // Round clipping is set on each new hierarchy, because the builder result doesn't
            // carry it.
            genericDraweeHierarchy.setRoundingParams(RoundingParams.asCircle());
            viewHolder.icon.setHierarchy(genericDraweeHierarchy);
            viewHolder.icon.setImageURI(UriUtils.parseUri(avatarUrl));
            viewHolder.name.setText(bean.name);
            return convertView;
        }
    }

    /**
     * Holds the row's avatar, name and selection views, so getView can skip findViewById on reused
     * rows.
     */
    private class PetViewHolder {

        public SimpleDraweeView icon;
        public TextView name;
        public ImageView selectView;

        public PetViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            selectView = (ImageView) view.findViewById(R.id.pet_select);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // mAMapView is null when onCreate finished early for an empty pet list, hence the check.
        super.onDestroy();
        if (mAMapView != null) {
            mAMapView.onDestroy();
        }
    }


}
