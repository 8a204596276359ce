/*
 * Runs the pet-walk screen. It loads the pets that have devices, chooses which of them are walked,
 * starts the walk through HardwareManager, and draws the user, a circular fence and each chosen
 * pet's position on a map. Pets come from the launch intent or, when none are passed, from a
 * server request in onCheckData. Both paths end in refreshInitData, which restores the last
 * selection, fetches the fence radius and asks for the user's location. Event-bus events then
 * drive the map: location reports move pet markers, and Bluetooth connect and disconnect events
 * redraw them with a different badge. Three bottom buttons open a fence-radius slider, toggle
 * Bluetooth scanning and open a pet chooser. The title bar either ends the walk or hands it to a
 * background service.
 */
package callara.client.android.petstar.ui.hardware;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.hardware.DeviceBluetoothConnectedEvent;
import callara.client.android.library.events.hardware.DeviceBluetoothDisConnectEvent;
import callara.client.android.library.events.hardware.DeviceClientLocationUpdateEvent;
import callara.client.android.library.events.hardware.DevicesInfoUpdateEvent;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.http.bean.PetLocationBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarApplication;
import callara.client.android.petstar.PetstarHardwareService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LimitHeightListView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Walk screen whose map, slider panel and chooser panel all read the same selection state.
 * mAllPetList holds every usable pet. mChoicePets holds the live selection. mTempChoicePets holds
 * the last confirmed one. mPetsMarkerMap holds the markers currently on the map, keyed by pet id.
 * The two sliding panels are mutually exclusive: opening one disables the other bottom buttons
 * until it closes.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HardWareWalkActivity extends PetstarActivity {
    /**
     * Intent extra key for a Serializable List of PetBean. onCreate reads it, and a missing or
     * empty list makes onCheckData fetch the pets from the server instead.
     */
    public static final String PETS = "pets";

    private TitleBar mTitleBar;

    private SeekBar mSeekBar;
    private View mSeekRailLayout;
    private View mChoosePetLayout;
    private View mRailLayout;
    private View mBluetoothLayout;
    private View mChooseLayout;
    private ImageView mRailIcon;
    private ImageView mBluetoothIcon;
    private ImageView mChooseIcon;
    private TextView mFenceTextView;
    private TextView mRailTextView;
    private TextView mBluetoothTextView;
    private TextView mChooseTextView;
    private LayoutInflater mLayoutInflater;
    private LimitHeightListView mPetListView;
    private SimpleListViewAdapter mSimpleListViewAdapter;

    /**
     * Fence drawn around the user. It stays null until the first user location arrives in
     * addUserLocationMarker, so radius updates that come earlier are only stored in mRadius.
     */
    private Circle mFenseCircle;
    /**
     * True only while the fence slider panel is open. showFenceViewAnimation and
     * hideFencePetViewAnimation set it, and railLayoutOnClick reads it to decide between opening
     * and closing.
     */
    private boolean mIsChooseRail;
    /**
     * True while a panel slide animation runs. chooseLayoutOnClick ignores taps while it is set,
     * so a second tap cannot start an opposite animation midway.
     */
    private boolean mIsAniming;

    /**
     * Pending pet-list request. It is kept so that a new request, or dismissing the progress
     * dialog, can cancel it. It is nulled once a result or an error arrives.
     */
    private Controller mLastGetDevicePetList;
    /**
     * Shared by the get-fence and set-fence requests, so starting either one cancels whichever
     * fence request is still pending.
     */
    private Controller mFenceController;

    /**
     * Fence radius reported by the server. addUserLocationMarker uses it as the circle's radius
     * when it creates the circle after the first location.
     */
    private int mRadius;
    /**
     * Badge images placed under a pet's avatar: blue for a pet whose Bluetooth status is 1, white
     * for every other status. They are loaded in onPostCreate before any marker can be built.
     */
    private BitmapDrawable mBitmapDrawableBlue;
    private BitmapDrawable mBitmapDrawableWhite;

    private Marker mUserIconMarker;
    /**
     * Pet id to its map marker. Entries are added when a downloaded avatar becomes a marker,
     * replaced on a reset, and removed when the pet is deselected in the chooser.
     */
    private final Map<Long, Marker> mPetsMarkerMap = new HashMap<Long, Marker>();

    private ClientLatLng mClientLatLng;

    /**
     * Every pet this screen can walk. It is filled once, from the intent or from the server list
     * filtered to pets with device info, and the chooser list shows it in this order.
     */
    private final List<PetBean> mAllPetList = new LinkedList<PetBean>();

    /**
     * Current selection. Chooser taps edit it directly. It supplies the ids and MACs sent to
     * HardwareManager and to the fence and Bluetooth requests.
     */
    private final List<PetBean> mChoicePets = new ArrayList<PetBean>();
    /**
     * Snapshot of the last confirmed selection. When the chooser is dismissed by tapping its
     * background, mChoicePets is restored from this copy, which drops any unconfirmed taps.
     */
    private final List<PetBean> mTempChoicePets = new ArrayList<PetBean>();
    /**
     * Latest pet positions from DevicesInfoUpdateEvent. Their blueToothStatus is changed in place
     * by the connect and disconnect events before markers are redrawn.
     */
    private final List<PetLocationBean> mChoicePetLocations = new ArrayList<PetLocationBean>();

    private MapView mAMapView;
    private AMap mAMap;

    /**
     * Zero means the camera has not yet been zoomed. The first user-location pan sets it to 15.
     */
    private float mCameraZoom = 0;

    /**
     * Starting an activity from a non-Activity context, such as a service or the application,
     * requires FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
     */
    public static void launch(Context cxt, List<PetBean> origins) {
        if (cxt != null) {
            Intent intent = new Intent(cxt, HardWareWalkActivity.class);
            intent.putExtra(PETS, (Serializable) origins);
            if (!(cxt instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            cxt.startActivity(intent);
        }
    }

    /**
     * Passes no pet list, so onCheckData requests the device pets from the server.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, HardWareWalkActivity.class);
            activity.startActivity(intent);
        }
    }

    public static void launch(Activity activity, List<PetBean> origins) {
        if (activity != null) {
            Intent intent = new Intent(activity, HardWareWalkActivity.class);
            intent.putExtra(PETS, (Serializable) origins);
            activity.startActivity(intent);
        }
    }

    /**
     * initTitleBar must run before initView, because initView calls hideFencePetViewAnimation,
     * which recolours mTitleBar. initMapView also precedes any location or marker callback that
     * uses mAMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The background hardware service is stopped while this screen is in front.
        // backgroundWalkActivity starts it again when the user sends the walk to the background,
        // and closeWalkActivity stops it for good.
        stopService(new Intent(this, PetstarHardwareService.class));

        // Unchecked cast of the PETS extra. A null or empty list leaves mAllPetList empty, which
        // onPostCreate and onCheckData treat as "load from server".
        List<PetBean> pets = (List<PetBean>) getIntent().getSerializableExtra(PETS);
        if (pets != null && !pets.isEmpty()) {
            mAllPetList.addAll(pets);
        }

        setContentView(R.layout.activity_walks_pet);

        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();
        initMapView(savedInstanceState);
        initView();
        initBluetoothReceiver();
    }

    /**
     * Listens only for adapter state changes. The receiver reacts only to Bluetooth turning off;
     * onRelease unregisters it.
     */
    private void initBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    /**
     * Marker badge drawables are loaded and the event bus is registered here, before
     * refreshInitData can start the walk, so pet location events always find the badges ready.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        mBitmapDrawableBlue = (BitmapDrawable) getResources().getDrawable(R.drawable.location_marker_bg_blue);
        mBitmapDrawableWhite = (BitmapDrawable) getResources().getDrawable(R.drawable.location_marker_bg_white);

        EventBusUtil.getInstance().getCommonEventBus().register(this);

        // Only pets passed through the intent are ready this early. Otherwise onCheckData loads
        // the pets and calls refreshInitData itself.
        if (!mAllPetList.isEmpty()) {
            refreshInitData();
        }
    }

    /**
     * Fetches the device pets only when the intent supplied none. Any earlier request still in
     * flight is cancelled first, so at most one is outstanding.
     */
    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mAllPetList.isEmpty()) {
            if (mLastGetDevicePetList != null) {
                mLastGetDevicePetList.cancelController();
                mLastGetDevicePetList = null;
            }
            mLastGetDevicePetList = HardwareController.getInstance().getDevicePetList(getLoginAccount(), new Listener<PetListBean>() {

                @Override
                public void onStart(Controller controller) {
                    // Dismissing the progress dialog while the request is still pending (field
                    // non-null) cancels it and closes the screen, so the user cannot stay on a
                    // walk screen without pets.
                    getDialogModule().showProgressDialog("正在载入数据,请稍候...", new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mLastGetDevicePetList != null) {
                                mLastGetDevicePetList.cancelController();
                                mLastGetDevicePetList = null;
                                finish();
                            }
                        }
                    });
                }

                @Override
                public void onNext(Controller controller, PetListBean result, Object... others) {
                    // The field is cleared before dismissDialog. The dialog's dismiss listener
                    // therefore sees null and does not cancel the request or finish the screen
                    // after a successful load.
                    mLastGetDevicePetList = null;
                    getDialogModule().dismissDialog();
                    // A null result or an empty pet list ends the screen with a long toast, since
                    // a walk needs at least one pet.
                    if (result == null || result.pets.isEmpty()) {
                        ToastUtils.show(getContext(), "需要添加宠物才能使用有宠贝贝智能硬件", Toast.LENGTH_LONG);
                        finish();
                    } else {
                        List<PetBean> petList = new ArrayList<PetBean>();
                        for (PetBean petBean : result.pets) {
                            // Keeps only pets that have device info and whose onlineStatus is not
                            // 3. For example, pets with statuses 1, 3 and 2 yield two walkable
                            // pets.
                            if (petBean.deviceInfo != null && petBean.deviceInfo.onlineStatus != 3) {
                                petList.add(petBean);
                            }
                        }
                        mAllPetList.addAll(petList);
                        refreshInitData();
                    }
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    mLastGetDevicePetList = null;
                    getDialogModule().dismissDialog();
                    // Any request error is shown as a toast and the screen closes, because there
                    // is no pet list to work with.
                    ToastUtils.show(getContext(), e.getDetail());
                    finish();
                }

            });
        }
    }

    /**
     * Restores the selection saved by the last walk, keeping mAllPetList order. With pets A, B, C
     * and saved ids {C, A}, mChoicePets becomes [A, C]. When none of the saved ids match, or
     * nothing was saved, every pet is chosen. The result is copied into mTempChoicePets as the
     * confirmed selection.
     */
    private void refreshInitData() {
        final LinkedList<Long> oldPets = getLoginAccount().getLocalHardwareStore().getLastChoiceWalkPets(getContext());
        if (oldPets != null && !oldPets.isEmpty()) {
            for (PetBean petBean : mAllPetList) {
                if (oldPets.contains(petBean.id)) {
                    mChoicePets.add(petBean);
                }
            }
        }

        if (mChoicePets.isEmpty()) {
            mChoicePets.addAll(mAllPetList);
        }

        mTempChoicePets.addAll(mChoicePets);

        // The accompany tip is keyed per account by the user uuid. While it shows, initPetList is
        // held back until the tip is tapped, so the chooser cannot open underneath the tip.
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "hardware_accompany_tip")) {
            final View accompanyTip = findViewById(R.id.tip_layout_accompany);
            accompanyTip.setVisibility(View.VISIBLE);
            accompanyTip.setOnClickListener(new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    // Clears both the account-independent key and the account-scoped key, so the
                    // tip does not appear again for this account.
                    ClientUtils.setFirstOpenApp(getContext(), "hardware_accompany_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "hardware_accompany_tip", false);
                    accompanyTip.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initPetList();
                        }
                    }, 300);
                }

            });
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initPetList();
                }
            }, 300);
        }

        // Asks for the user's position. The answer comes back in onGetClientLocation, which draws
        // the user marker and the fence circle.
        getLocationModule().getClientLocation(true, false, true, true);

        // Fetches the saved fence radius in parallel with the location request. Whichever finishes
        // first, the circle ends up with the server radius, through mRadius or through setRadius.
        initFence();
    }

    /**
     * Called when location services are off. After a delay, it prompts to open the location
     * settings. If no activity can handle the settings intent, a toast asks the user to switch GPS
     * on by hand.
     */
    @Override
    public void onCheckGpsDisEnable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogModule().showTwoButtonDialog(null, "有宠贝贝需要始终开启您的位置来提供遛宠服务", "立即设置", "取消", false, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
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

    /**
     * Null positions are ignored. Each real fix replaces mClientLatLng and moves, or on the first
     * fix creates, the user marker and the fence circle.
     */
    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isLatLngChange) {
        super.onGetClientLocation(clientLatLng, isLatLngChange);
        if (clientLatLng != null) {
            mClientLatLng = clientLatLng;
            addUserLocationMarker();
        }
    }

    /**
     * Undoes the registrations made in initBluetoothReceiver and onPostCreate.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if (mBluetoothReceiver != null)
            unregisterReceiver(mBluetoothReceiver);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Binds the bottom buttons and both panels. It then sets the Bluetooth button's look from the
     * live state: it appears on only when the adapter is on and HardwareManager is both running
     * and scanning.
     */
    private void initView() {
        mSeekRailLayout = findViewById(R.id.rail_seekbar_layout);
        mChoosePetLayout = findViewById(R.id.choose_pet_layout);
        mRailLayout = findViewById(R.id.rail_layout);
        mBluetoothLayout = findViewById(R.id.bluetooth_layout);
        mChooseLayout = findViewById(R.id.choose_layout);

        mRailIcon = (ImageView) findViewById(R.id.rail_icon);
        mBluetoothIcon = (ImageView) findViewById(R.id.bluetooth_icon);
        mChooseIcon = (ImageView) findViewById(R.id.choose_icon);

        mFenceTextView = (TextView) findViewById(R.id.current_fence);
        mRailTextView = (TextView) findViewById(R.id.rail);
        mBluetoothTextView = (TextView) findViewById(R.id.bluetooth);
        mChooseTextView = (TextView) findViewById(R.id.choose);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);

        // Puts the fence panel into its closed state at start, with mIsChooseRail false, all
        // buttons enabled and normal title colours. The panel is hidden through the same slide-up
        // animation used later.
        hideFencePetViewAnimation();

        // Tapping anywhere on the open fence panel outside the slider closes it.
        mSeekRailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFencePetViewAnimation();
            }
        });

        // The slider runs from 0 to 500 and starts at 500 until initFence replaces it with the
        // server value or with the 300 fallback. Zero means the fence is off.
        mSeekBar.setMax(500);
        mSeekBar.setProgress(500);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The fence is sent to the server only when the finger lifts, so a drag from 500 to
            // 200 produces a single setFence(200) call instead of one call per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() == 0) {
                    mFenceTextView.setText("关闭");
                } else {
                    mFenceTextView.setText(seekBar.getProgress() + "m");
                }
                mFenseCircle.setRadius(seekBar.getProgress());

                setFence(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live preview while dragging, and also after the programmatic setProgress calls
                // in initFence. The circle check is needed because no circle exists before the
                // first user location.
                if (progress == 0) {
                    mFenceTextView.setText("关闭");
                } else {
                    mFenceTextView.setText(progress + "m");
                }
                if (mFenseCircle != null) {
                    mFenseCircle.setRadius(progress);
                }
            }
        });

        // The three bottom buttons each record a statistics event after running their action.
        mRailLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                railLayoutOnClick();
                ServicesStatistics.addStatisticEvent(10116);
            }
        });

        mBluetoothLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                bluetoothLayoutOnClick();
                ServicesStatistics.addStatisticEvent(10115);
            }
        });

        mChooseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                chooseLayoutOnClick();
                ServicesStatistics.addStatisticEvent(10117);
            }
        });

        // The button reflects whether scanning is really running, not only whether the adapter is
        // on. An adapter that is on while the manager is stopped still shows the off state.
        if (BluetoothUtils.isBluetoothOn(getContext()) && HardwareManager.getInstance().isRunning() && HardwareManager.getInstance().isScanBluetooth()) {
            setBluetoothOn();
        } else {
            setBluetoothOff();
        }
    }

    /**
     * Loads the saved fence radius. mRadius is stored either way, so a circle created later starts
     * at the right size. setProgress then fires onProgressChanged, which updates the label and any
     * existing circle a second time. On error, the label and slider show 300 while mRadius keeps
     * its old value.
     */
    private void initFence() {
        if (mFenceController != null) {
            mFenceController.cancelController();
            mFenceController = null;
        }
        mFenceController = HardwareController.getInstance().getFence(getLoginAccount(), new Listener<Integer>() {

            @Override
            public void onNext(Controller controller, Integer result, Object... others) {
                if (mFenseCircle == null) {
                    mRadius = result;
                } else {
                    mRadius = result;
                    mFenseCircle.setRadius(result);
                }

                if (result == 0) {
                    mFenceTextView.setText("关闭");
                } else {
                    mFenceTextView.setText(result + "m");
                }

                mSeekBar.setProgress(result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                mFenceTextView.setText(300 + "m");
                mSeekBar.setProgress(300);
            }
        });
    }

    /**
     * Saves the radius for the currently chosen pet ids. Any pending fence request is cancelled
     * first, and no listener is passed, so the outcome is not reported on screen.
     */
    private void setFence(int radius) {
        if (mFenceController != null) {
            mFenceController.cancelController();
            mFenceController = null;
        }
        mFenceController = HardwareController.getInstance().setFence(getLoginAccount(), getChoicePetIds(), radius, null);
    }

    /**
     * Highlighted style for the Bluetooth button: light background, accent text and the "on" icon.
     */
    private void setBluetoothOn() {
        mBluetoothLayout.setBackgroundResource(R.drawable.walk_pet_button_light);
        mBluetoothTextView.setTextColor(getResources().getColor(R.color.c5788ff));
        mBluetoothIcon.setBackgroundResource(R.drawable.bluetooth_on);
    }

    /**
     * Default style for the Bluetooth button: plain background, grey text and the "off" icon.
     */
    private void setBluetoothOff() {
        mBluetoothLayout.setBackgroundResource(R.drawable.walk_pet_button);
        mBluetoothTextView.setTextColor(getResources().getColor(R.color.c999999));
        mBluetoothIcon.setBackgroundResource(R.drawable.bluetooth_off);
    }

    /**
     * Ids of the current selection, in selection order. They are sent to the fence, Bluetooth and
     * walk calls, and they also filter which pets get markers.
     */
    private List<Long> getChoicePetIds() {
        List<Long> petIds = new ArrayList<Long>();
        for (PetBean petBean : mChoicePets) {
            petIds.add(petBean.id);
        }
        return petIds;
    }

    /**
     * Pets without device info are skipped, so this list can be shorter than getChoicePetIds.
     */
    private List<String> getChoicePetMacs() {
        List<String> macs = new ArrayList<String>();
        for (PetBean petBean : mChoicePets) {
            if (petBean.deviceInfo != null) {
                macs.add(petBean.deviceInfo.mac);
            }
        }
        return macs;
    }

    /**
     * Does nothing until the fence circle exists, which is after the first user location. With GPS
     * off, an open panel is closed and otherwise the location-settings prompt appears. With GPS
     * on, the tap toggles the panel.
     */
    private void railLayoutOnClick() {
        if (mFenseCircle != null) {
            if (!DeviceUtils.isOpenGPS(getActivity())) {
                if (mIsChooseRail) {
                    mIsChooseRail = false;
                    hideFencePetViewAnimation();
                } else {
                    getDialogModule().showTwoButtonDialog(null, "有宠贝贝需要始终开启您的位置来提供遛宠服务", "立即设置", "取消", false, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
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
            } else {
                if (mIsChooseRail) {
                    hideFencePetViewAnimation();
                } else {
                    showFenceViewAnimation();
                }
            }
        }
    }

    /**
     * Checks, in order, Bluetooth LE support and then the adapter being on; a failing check shows
     * a toast. Otherwise the tap toggles scanning. The button changes look and the local scan
     * starts or stops before the server call. The server call's error handler switches the look
     * back, but the local scan state is left as it is.
     */
    private void bluetoothLayoutOnClick() {
        if (!BluetoothUtils.isBluetoothLeSupported(this)) {
            ToastUtils.show(getActivity(), "当前系统不支持蓝牙4.0");
        } else if (!BluetoothUtils.isBluetoothOn(getActivity())) {
            ToastUtils.show(getActivity(), "请先开启蓝牙设置");
            // With the adapter off, the tap asks the system to enable Bluetooth instead of
            // starting a scan. The receiver only reports the off transition, so the button stays
            // in its off look until tapped again.
            BluetoothUtils.openBluetoothActivity(this);
        } else {
            // Running and scanning together count as "on", matching the test in initView, so this
            // tap turns scanning off.
            if (HardwareManager.getInstance().isRunning() && HardwareManager.getInstance().isScanBluetooth()) {
                setBluetoothOff();
                HardwareManager.getInstance().stopScanBluetoothDevice();
                HardwareController.getInstance().closeBluetooth(getLoginAccount(), getChoicePetIds(), new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在处理,请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... others) {
                        getDialogModule().dismissDialog();
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        getDialogModule().dismissDialog();
                        setBluetoothOn();
                        ToastUtils.show(getActivity(), e.getDetail());
                    }
                });
            } else {
                setBluetoothOn();
                HardwareManager.getInstance().startScanBluetoothDevice(getChoicePetMacs());

                HardwareController.getInstance().openBluetooth(getLoginAccount(), getChoicePetIds(), new Listener<Boolean>() {

                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在处理,请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... others) {
                        getDialogModule().dismissDialog();
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        getDialogModule().dismissDialog();
                        setBluetoothOff();
                        ToastUtils.show(getActivity(), e.getDetail());
                    }
                });
            }
        }
    }

    /**
     * Toggles the chooser panel by its visibility. Taps made while a slide animation runs are
     * ignored.
     */
    private void chooseLayoutOnClick() {
        if (!mIsAniming) {
            if (mChoosePetLayout.getVisibility() == View.VISIBLE) {
                hideChoosePetViewAnimation();
            } else {
                showChoosePetViewAnimation();
            }
        }
    }

    /**
     * The chooser button and list exist only when there is more than one pet. The list height is
     * capped at half the screen so the panel never covers the whole map.
     */
    private void initPetList() {
        mChooseLayout.setVisibility(mAllPetList.size() > 1 ? View.VISIBLE : View.GONE);

        if (mAllPetList.size() > 1) {
            mPetListView = (LimitHeightListView) findViewById(R.id.pet_list);
            mPetListView.setListViewMaxHeight(ScreenUtils.getScreenHeight(getContext()) / 2);
            mSimpleListViewAdapter = new SimpleListViewAdapter();
            mPetListView.setAdapter(mSimpleListViewAdapter);
            mPetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PetBean bean = (PetBean) parent.getAdapter().getItem(position);
                    // At least one pet must stay chosen. Tapping the only selected pet shows a
                    // toast and changes nothing. With two selected, the same tap would deselect
                    // one.
                    if (mChoicePets.size() == 1 && mChoicePets.contains(bean)) {
                        ToastUtils.show(getContext(), "至少选择一只宠物");
                        return;
                    }

                    if (mChoicePets.contains(bean)) {
                        mChoicePets.remove(bean);
                    } else {
                        mChoicePets.add(bean);
                    }

                    // Only the check marks are refreshed here. The walk, markers and saved state
                    // change only when the confirm button is pressed.
                    mSimpleListViewAdapter.notifyDataSetChanged();
                }
            });

            // Confirming closes the panel and removes the markers of pets no longer chosen. It
            // then records the selection as the new confirmed snapshot and starts the manager and
            // the walk with the chosen ids.
            getUIModule().setViewInertOnClickListener(R.id.comfirm_button, new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    hideChoosePetViewAnimation();

                    for (PetBean petBean : mAllPetList) {
                        if (!mChoicePets.contains(petBean)) {
                            Marker marker = mPetsMarkerMap.remove(petBean.id);
                            if (marker != null) {
                                marker.remove();
                            }
                        }
                    }

                    mTempChoicePets.clear();
                    mTempChoicePets.addAll(mChoicePets);
                    // Clears the store's change flag, which initPetList reads to decide whether
                    // the chooser must open before the walk starts.
                    getLoginAccount().getLocalHardwareStore().setLastChoiceWalkPetsIsChange(BaseApplication.app, false);
                    HardwareManager.getInstance().start(getApplication());
                    HardwareManager.getInstance().startWalk(getChoicePetIds());
                }
            });

            // A background tap closes the chooser only when HardwareManager reports pets already
            // being updated, meaning a walk is running. In that case unconfirmed taps are
            // discarded by restoring the confirmed snapshot. Before any walk has started, the tap
            // does nothing, so the user has to confirm.
            mChoosePetLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!HardwareManager.getInstance().getUpdatePets().isEmpty()) {
                        if (mTempChoicePets != null && !mTempChoicePets.isEmpty()) {
                            mChoicePets.clear();
                            mChoicePets.addAll(mTempChoicePets);
                            mSimpleListViewAdapter.notifyDataSetChanged();
                        }
                        hideChoosePetViewAnimation();
                    }
                }
            });
        }

        // Decides how the walk starts. With exactly one chosen pet, the walk starts at once. With
        // several pets and the change flag set, the chooser opens and the walk waits for confirm.
        // Otherwise the restored selection is walked directly. A single pet in mAllPetList always
        // leads to the first branch.
        if (mChoicePets.size() == 1) {
            getLoginAccount().getLocalHardwareStore().setLastChoiceWalkPetsIsChange(BaseApplication.app, false);
            HardwareManager.getInstance().start(getApplication());
            HardwareManager.getInstance().startWalk(getChoicePetIds());
        } else if (mAllPetList.size() > 1) {
            if (getLoginAccount().getLocalHardwareStore().lastChoiceWalkPetsIsChange(getContext())) {
                showChoosePetViewAnimation();
            } else {
                HardwareManager.getInstance().start(getApplication());
                HardwareManager.getInstance().startWalk(getChoicePetIds());
            }
        }
    }

    /**
     * Opening the chooser disables all three bottom buttons and dims the title buttons. The panel
     * can then only be closed through confirm or a background tap.
     */
    private void showChoosePetViewAnimation() {
        mChooseLayout.setEnabled(false);
        mBluetoothLayout.setEnabled(false);
        mRailLayout.setEnabled(false);
        mTitleBar.setLeftViewTextColor(getResources().getColor(R.color.c80ffffff));
        mTitleBar.setRightViewTextColor(getResources().getColor(R.color.c80ffffff));
        mChooseTextView.setTextColor(getResources().getColor(R.color.c5788ff));
        mChooseIcon.setBackgroundResource(R.drawable.walk_pet_choose_pet_press);
        showViewAnimation(mChoosePetLayout);
    }

    /**
     * Reverses showChoosePetViewAnimation: it re-enables the buttons, restores the title and
     * chooser colours, and slides the panel away.
     */
    private void hideChoosePetViewAnimation() {
        mChooseLayout.setEnabled(true);
        mBluetoothLayout.setEnabled(true);
        mRailLayout.setEnabled(true);
        mTitleBar.setLeftViewTextColor(getResources().getColor(R.color.ffffff));
        mTitleBar.setRightViewTextColor(getResources().getColor(R.color.ffffff));
        mChooseTextView.setTextColor(getResources().getColor(R.color.c999999));
        mChooseIcon.setBackgroundResource(R.drawable.walk_pet_choose_pet);
        hideViewAnimation(mChoosePetLayout);
    }

    /**
     * Unlike the chooser, the rail button stays enabled while the fence panel is open, so the same
     * button can close it.
     */
    private void showFenceViewAnimation() {
        mIsChooseRail = true;
        mChooseLayout.setEnabled(false);
        mBluetoothLayout.setEnabled(false);
        mRailLayout.setEnabled(true);
        mTitleBar.setLeftViewTextColor(getResources().getColor(R.color.c80ffffff));
        mTitleBar.setRightViewTextColor(getResources().getColor(R.color.c80ffffff));
        mRailTextView.setTextColor(getResources().getColor(R.color.c5788ff));
        mRailIcon.setBackgroundResource(R.drawable.walk_pet_rail_press);
        showViewAnimation(mSeekRailLayout);
    }

    /**
     * Also used at start-up by initView. Besides hiding the panel, it resets mIsChooseRail and
     * re-enables every bottom button.
     */
    private void hideFencePetViewAnimation() {
        mIsChooseRail = false;
        mChooseLayout.setEnabled(true);
        mBluetoothLayout.setEnabled(true);
        mRailLayout.setEnabled(true);
        mTitleBar.setLeftViewTextColor(getResources().getColor(R.color.ffffff));
        mTitleBar.setRightViewTextColor(getResources().getColor(R.color.ffffff));
        mRailTextView.setTextColor(getResources().getColor(R.color.c999999));
        mRailIcon.setBackgroundResource(R.drawable.walk_pet_rail);
        hideViewAnimation(mSeekRailLayout);
    }

    /**
     * Slides the view down from one measured height above its place to its resting position. It
     * becomes visible as soon as the animation starts. mIsAniming is cleared on both end and
     * cancel, so a cancelled slide does not block later taps.
     */
    private void showViewAnimation(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -view.getMeasuredHeight(), 0);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                mIsAniming = true;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mIsAniming = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mIsAniming = false;
            }
        });
        animator.start();
    }

    /**
     * Slides the view up by its measured height. It is set GONE only when the slide ends, and
     * closeWalkActivity and backgroundWalkActivity check that GONE state. A cancelled slide leaves
     * the view visible.
     */
    private void hideViewAnimation(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getMeasuredHeight());
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                mIsAniming = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
                mIsAniming = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mIsAniming = false;
            }
        });
        animator.start();
    }

    /**
     * The left title button ends the walk and the right one moves it to the background. Both do
     * nothing while either panel is open.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftView("关闭");
        mTitleBar.setTitleView("遛宠");
        mTitleBar.setRightView("后台运行");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                closeWalkActivity();
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                backgroundWalkActivity();
            }
        });
    }

    /**
     * Acts only when both panels are hidden. After confirmation, the walk is stopped for the
     * chosen pets, the manager is stopped, the screen closes and the background service is stopped
     * as well.
     */
    private void closeWalkActivity() {
        if (mChoosePetLayout.getVisibility() == View.GONE && mSeekRailLayout.getVisibility() == View.GONE) {
            getDialogModule().showTwoButtonDialog("是否关闭遛宠模式?", "是", "否", new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    HardwareManager.getInstance().stopWalk(getChoicePetIds());
                    HardwareManager.getInstance().stop();
                    ServicesStatistics.addStatisticEvent(10120, "type", 1L);
                    finish();
                    stopService(new Intent(HardWareWalkActivity.this, PetstarHardwareService.class));
                }
            }, null);
        }
    }

    /**
     * Requires GPS, because the background service tracks the walk from location. With GPS off,
     * the user gets the settings prompt instead. Otherwise the screen closes, together with a
     * HardWareMainActivity if getSecondActivity returns one, and the background service is
     * started.
     */
    private void backgroundWalkActivity() {
        if (mChoosePetLayout.getVisibility() == View.GONE && mSeekRailLayout.getVisibility() == View.GONE) {
            if (!DeviceUtils.isOpenGPS(getActivity())) {
                getDialogModule().showTwoButtonDialog(null, "有宠贝贝需要始终开启您的位置来提供遛宠服务", "立即设置", "取消", false, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent GPSIntent = IntentUtils.openGPS();
                        if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                            startActivity(GPSIntent);
                        } else {
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                        }
                    }
                }, null);
            } else {
                ServicesStatistics.addStatisticEvent(10120, "type", 2L);
                Activity activity = ActivitiesHelper.getInstance().getSecondActivity();
                if (activity instanceof HardWareMainActivity) {
                    finish();
                    activity.finish();
                } else {
                    finish();
                }
                startService(new Intent(this, PetstarHardwareService.class));
            }
        }
    }

    /**
     * The back key is consumed and routed to closeWalkActivity, so back never leaves the screen
     * without the end-walk confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWalkActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Chooser list over mAllPetList. Each row shows a check mark when that pet is in mChoicePets,
     * which is why item taps refresh the whole list.
     */
    private class SimpleListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllPetList == null ? 0 : mAllPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mAllPetList == null ? null : mAllPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;
            if (convertView == null) {
                // Rows are inflated once and reused with their holder stored as the view tag, so
                // findViewById runs only for new rows.
                convertView = mLayoutInflater.inflate(R.layout.walk_choose_pet_list_item, null);
                viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            PetBean petBean = getItem(position);
            String imageUrl = petBean.icon;
            // Only icons whose URL starts with "http" are rewritten to the 160-size WebP URL. Any
            // other value, including null or empty, is passed on as is.
            if (!TextUtils.isEmpty(petBean.icon) && petBean.icon.indexOf("http") == 0) {
                imageUrl = ImageDisplayer.getWebP160PicUrl(petBean.icon);
            }
            viewHolder.icon.setImageURI(UriUtils.parseUri(imageUrl));
            viewHolder.name.setText(petBean.name);
            if (mChoicePets.contains(petBean)) {
                viewHolder.rightIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rightIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's avatar, check mark and name. The name width is capped at the screen width
     * minus 140dp, so a long name cannot push the check mark off the row.
     */
    private class ItemViewHolder {
        public SimpleDraweeView icon;
        public ImageView rightIcon;
        public TextView name;

        public ItemViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            rightIcon = (ImageView) view.findViewById(R.id.right_point_icon);
            name = (TextView) view.findViewById(R.id.name);
            name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
        }
    }

    /**
     * Needs mClientLatLng to be set; both callers check it first. The first call creates the user
     * marker and pans the camera to it, and later calls only move the marker. The fence circle
     * follows the same pattern, created with mRadius on the first call and re-centred afterwards.
     */
    private void addUserLocationMarker() {
        if (mUserIconMarker == null) {
            MarkerOptions mLocationMarkerOptions = new MarkerOptions();

            mLocationMarkerOptions.position(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
            mLocationMarkerOptions.anchor(0.5f, 0.5f);
            mLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.walk_pet_location_icon));

            mUserIconMarker = mAMap.addMarker(mLocationMarkerOptions);

            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude)), 300, new AMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    // After the first pan finishes, the map is zoomed to level 15 and that level
                    // is remembered in mCameraZoom.
                    if (mCameraZoom == 0) {
                        mCameraZoom = 15;
                        mAMap.animateCamera(CameraUpdateFactory.zoomTo(mCameraZoom));
                    } else {
                        if (mAMap.getCameraPosition().zoom == mCameraZoom) {
                            mAMap.animateCamera(CameraUpdateFactory.zoomTo(mCameraZoom));
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            mUserIconMarker.setPosition(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
        }

        // Stroke alpha 179 of 255 is about 70 percent opacity and fill alpha 13 is about 5
        // percent, so the fence shows as a clear outline over an almost transparent area.
        if (mFenseCircle == null) {
            mFenseCircle = mAMap.addCircle(new CircleOptions()
                    .center(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude))
                    .radius(mRadius)
                    .strokeColor(Color.argb(179, 178, 201, 255))
                    .fillColor(Color.argb(13, 87, 136, 255))
                    .strokeWidth(3.0f)
            );
            mFenseCircle.setRadius(mRadius);
        } else {
            mFenseCircle.setCenter(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
        }
    }

    /**
     * Adds or moves markers for the stored pet locations. A new marker needs the pet's avatar, so
     * it is built in an asynchronous download callback. With reset true, every chosen pet's marker
     * is rebuilt so its badge matches the current blueToothStatus. With reset false, existing
     * markers are only moved.
     */
    private void addPetsLocationMarker(final boolean reset) {
        final List<Long> petIds = getChoicePetIds();

        for (final PetLocationBean locationBean : mChoicePetLocations) {
            // Only chosen pets get a marker here. A reset rebuilds it; without a reset, a marker
            // is only created for a chosen pet that has none yet. Every other case just moves an
            // existing marker.
            if ((reset || mPetsMarkerMap.get(locationBean.petId) == null) && petIds.contains(locationBean.petId)) {
                // The avatar is fetched at the 60-size URL and returned as a circular bitmap. If
                // no pet in mAllPetList matches, getPetIcon supplies an empty string.
                BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS60PicUrl(getPetIcon(locationBean.petId)), new Listener<Bitmap>() {

                    @Override
                    public void onNext(Controller controller, Bitmap result, Object... others) {
                        // The check is repeated because other downloads may have added this pet's
                        // marker while this one was in flight. In that case the later result only
                        // moves the existing marker.
                        if (reset || !mPetsMarkerMap.containsKey(locationBean.petId)) {
                            ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
                            Bitmap newBitmap;
                            // Only status 1 gets the blue badge. Statuses 0, 2 and any other value
                            // get the white one, 13dp offset under the avatar. For example, after
                            // a disconnect event sets status 2, the rebuilt marker carries the
                            // white badge.
                            if (locationBean.blueToothStatus == 0) {
                                if (HardwareManager.getInstance().isScanBluetooth()) {
                                    newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableWhite.getBitmap(), ScreenUtils.dp2px(getContext(), 13));
                                    // If compositing fails or yields a recycled bitmap, the plain
                                    // circular avatar is used instead of the badged one.
                                    if (newBitmap == null || newBitmap.isRecycled()) {
                                        giflist.add(BitmapDescriptorFactory.fromBitmap(result));
                                    } else {
                                        giflist.add(BitmapDescriptorFactory.fromBitmap(newBitmap));
                                    }
                                } else {
                                    newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableWhite.getBitmap(), ScreenUtils.dp2px(getContext(), 13));
                                    if (newBitmap == null || newBitmap.isRecycled()) {
                                        giflist.add(BitmapDescriptorFactory.fromBitmap(result));
                                    } else {
                                        giflist.add(BitmapDescriptorFactory.fromBitmap(newBitmap));
                                    }
                                }
                            } else if (locationBean.blueToothStatus == 1) {
                                newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableBlue.getBitmap(), ScreenUtils.dp2px(getContext(), 13));
                                if (newBitmap == null || newBitmap.isRecycled()) {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(result));
                                } else {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(newBitmap));
                                }
                            } else if (locationBean.blueToothStatus == 2) {
                                newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableWhite.getBitmap(), ScreenUtils.dp2px(getContext(), 13));
                                if (newBitmap == null || newBitmap.isRecycled()) {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(result));
                                } else {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(newBitmap));
                                }
                            } else {
                                newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableWhite.getBitmap(), ScreenUtils.dp2px(getContext(), 13));
                                if (newBitmap == null || newBitmap.isRecycled()) {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(result));
                                } else {
                                    giflist.add(BitmapDescriptorFactory.fromBitmap(newBitmap));
                                }
                            }

                            MarkerOptions newMarker = new MarkerOptions();
                            newMarker.position(new LatLng(locationBean.getLat(), locationBean.getLng()));
                            newMarker.anchor(0.5f, 0.5f);

                            // Each status branch adds exactly one descriptor, so the single-icon
                            // path is taken. The multi-frame path with a period of 30 and the
                            // empty fallback stay for other list sizes.
                            if (!giflist.isEmpty()) {
                                if (giflist.size() == 1) {
                                    newMarker.icon(giflist.get(0));
                                } else {
                                    newMarker.icons(giflist);
                                    newMarker.period(30);
                                }
                            } else {
                                newMarker.icon(BitmapDescriptorFactory.fromBitmap(result));
                            }

                            // The previous marker is removed and destroyed before its replacement
                            // is added. A reset therefore never leaves two markers for one pet.
                            Marker oldMarker = mPetsMarkerMap.get(locationBean.petId);
                            if (oldMarker != null) {
                                oldMarker.remove();
                                oldMarker.destroy();
                            }

                            Marker marker = mAMap.addMarker(newMarker);

                            mPetsMarkerMap.put(locationBean.petId, marker);
                        } else {
                            // The marker already exists, so only the position carried by this
                            // location bean is applied.
                            mPetsMarkerMap.get(locationBean.petId).setPosition(new LatLng(locationBean.getLat(), locationBean.getLng()));
                        }
                    }
                });
            } else {
                // Pets that are not chosen may have no marker on the map
                Marker petMarker = mPetsMarkerMap.get(locationBean.petId);
                if (petMarker != null) {
                    petMarker.setPosition(new LatLng(locationBean.getLat(), locationBean.getLng()));
                }
            }
        }
    }

    /**
     * Looks up a pet's icon by id in mAllPetList. When no pet matches, an empty string comes back.
     */
    private String getPetIcon(long petId) {
        for (PetBean bean : mAllPetList) {
            if (petId == bean.id) {
                return bean.icon;
            }
        }
        return "";
    }

    /**
     * Created with the activity, so the registration in initBluetoothReceiver and the removal in
     * onRelease use the same instance.
     */
    private BluetoothReceiver mBluetoothReceiver = new BluetoothReceiver();

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Only the switch to "off" changes the button. Turning the adapter back on does not
            // restart scanning, so the button stays off until the user taps it.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (!BluetoothUtils.isBluetoothOn(context)) {
                    setBluetoothOff();
                }
            }
        }
    }

    /**
     * Replaces the stored positions with the new report, but only when a selection exists and the
     * report is non-empty. Each status is recomputed from the live connection: 1 when
     * HardwareManager is connecting to that pet's MAC, else 0. This overwrites any 2 set by a
     * disconnect event. Markers are then moved, not rebuilt.
     */
    public void onEventMainThread(DevicesInfoUpdateEvent event) {
        if (!mChoicePets.isEmpty() && event.petLocationListBean.petLocations != null && !event.petLocationListBean.petLocations.isEmpty()) {
            mChoicePetLocations.clear();
            for (PetLocationBean petLocationBean : event.petLocationListBean.petLocations) {
                for (PetBean petBean : mAllPetList) {
                    if (petBean.deviceInfo != null && petLocationBean.petId == petBean.id) {
                        // For example, a pet whose device MAC is in an active connection gets
                        // status 1, while a pet with device info but no connection gets 0. A
                        // report for a pet without device info keeps the status it arrived with.
                        petLocationBean.blueToothStatus = HardwareManager.getInstance().isConnectingHardwareBluetooth(petBean.deviceInfo.mac) ? 1 : 0;
                    }
                }
                // Every reported location is kept, even one whose pet is not in mAllPetList.
                // addPetsLocationMarker filters by chosen ids.
                mChoicePetLocations.add(petLocationBean);
            }

            addPetsLocationMarker(false);
        }
    }

    /**
     * A location pushed by the hardware side is handled like onGetClientLocation, moving the user
     * marker and the fence circle.
     */
    public void onEventMainThread(DeviceClientLocationUpdateEvent event) {
        if (event.clientLatLng != null) {
            mClientLatLng = event.clientLatLng;
            addUserLocationMarker();
        }
    }

    /**
     * Marks the chosen pet whose device address matches the event as connected, status 1. Only the
     * first matching pet and location entry are updated. All markers are then rebuilt so the blue
     * badge appears.
     */
    public void onEventMainThread(DeviceBluetoothConnectedEvent event) {
        if (!mChoicePets.isEmpty()) {
            for (PetBean petBean : mChoicePets) {
                if (petBean.deviceInfo != null && event.address.equals(Helper.getMac(petBean.deviceInfo.mac))) {
                    for (PetLocationBean locationBean : mChoicePetLocations) {
                        if (locationBean.petId == petBean.id) {
                            locationBean.blueToothStatus = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            addPetsLocationMarker(true);
        }
    }

    /**
     * Marks the matching chosen pet as disconnected: status 2 when the event carries isNotify and
     * status 0 otherwise. Both values draw the white badge. Markers are rebuilt as in the connect
     * handler.
     */
    public void onEventMainThread(DeviceBluetoothDisConnectEvent event) {
        if (!mChoicePets.isEmpty()) {
            for (PetBean petBean : mChoicePets) {
                if (petBean.deviceInfo != null && event.address.equals(Helper.getMac(petBean.deviceInfo.mac))) {
                    for (PetLocationBean locationBean : mChoicePetLocations) {
                        if (locationBean.petId == petBean.id) {
                            if (event.isNotify) {
                                locationBean.blueToothStatus = 2;
                            } else {
                                locationBean.blueToothStatus = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            addPetsLocationMarker(true);
        }
    }

    /**
     * The map view receives the saved state here and the other lifecycle calls in the overrides
     * below. The built-in location layer, location button, zoom controls and compass are off,
     * because this screen draws its own user marker and fence.
     */
    private void initMapView(Bundle savedInstanceState) {
        mAMapView = (MapView) findViewById(R.id.mapview);
        mAMapView.onCreate(savedInstanceState);

        mAMap = mAMapView.getMap();
        mAMap.setMyLocationEnabled(false);

        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);

        mAMap.setMapTextZIndex(2);
    }

    /**
     * While the walk screen is in front, the application's Bluetooth and GPS fence beep managers
     * are stopped. The map view then gets its resume call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PetstarApplication application = (PetstarApplication) PetstarApplication.app;
        application.stopBluetoothFenceBeepManager();
        application.stopGPSFenceBeepManager();
        mAMapView.onResume();
    }

    /**
     * Forwards the pause to the map view so it stops rendering while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAMapView.onPause();
    }

    /**
     * Lets the map view store its state in the bundle that onCreate later hands back through
     * initMapView.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAMapView.onSaveInstanceState(outState);
    }

    /**
     * Releases the map view last, after the activity's own teardown has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAMapView.onDestroy();
    }
}
