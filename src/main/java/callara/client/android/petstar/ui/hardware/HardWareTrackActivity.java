/*
 * Shows one pet's recorded track for a chosen day on an AMap map and can replay it. The caller
 * passes the pets through launch, and onCreate builds the title bar, map, views and date pager.
 * onPostCreate then picks the first pet through initSelectPet and selectPet. getPetLocationList
 * fills mTrackList. Its callbacks draw the pet marker at the first point, plus start and end
 * markers and a polyline through every point. The play button runs a TrackRunnable on
 * AsyncExecutor, which reads the live marker and polyline through its callback and reports start,
 * pause and stop so the button is updated on the UI thread.
 */
package callara.client.android.petstar.ui.hardware;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.TrackLocationBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.LocationsBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.hardware.view.DateSwitchViewPager;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class HardWareTrackActivity extends PetstarActivity {

    /**
     * Request code handed to PetCalendarActivity.launchForTrack; onActivityResult only reacts to
     * this code paired with result code 1.
     */
    public static final int REQUEST_CALENDAR = 1;

    /**
     * Intent extra key for the pet list, written by launch and read back in onCreate.
     */
    private static final String PETS = "pets";
    private TitleBar mTitleBar;
    private MapView mAMapView;
    private AMap mAMap;

    private GridView mRecyclerView;
    private View mChoosePetLayout;
    private View mBackgroundView;
    private SimpleDraweeView mPublicPetIcon;

    private ImageView mTrackIcon;
    private TextView mTrackText;
    private View mTrackLayout;
    /**
     * True while the pet chooser is slid into view; showPets and hidePets set it and
     * switchPetsListShown reads it to decide which way to toggle.
     */
    private boolean isPetsShow;

    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    private DateSwitchViewPager mDateSwitchViewPager;

    /**
     * Pets from the intent, filled once in onCreate; it backs the grid adapter, sizes the grid and
     * supplies the initial choice.
     */
    private final List<PetBean> mAllPetList = new ArrayList<>();

    private LayoutInflater mLayoutInflater;

    /**
     * Map overlays for the current track, where null means the overlay is not on the map. The
     * onStart callback of getPetLocationList removes each one and sets it to null, so setPolyline
     * and setPetMarker add fresh ones for the new data.
     */
    private Polyline mPolyline;
    private Marker mPetMarker;
    private Marker mMarkerStart;
    private Marker mMarkerEnd;
    /**
     * Background bitmap for the pet marker, loaded in onPostCreate; setPetMarker reads its bitmap,
     * so it has to be loaded before the first marker is built.
     */
    private BitmapDrawable mBitmapDrawableBlue;
    /**
     * Points of the shown day: index 0 places the start marker and the resting pet marker, and the
     * last index places the end marker.
     */
    private final List<TrackLocationBean> mTrackList = new ArrayList<>();
    private PetBean mChoosePet;
    /**
     * Handle of the latest sports-history request; the location-list callbacks set it back to
     * null.
     */
    private Controller mLastController;
    /**
     * Handle of the in-flight location-list request, cancelled before a new one starts so only one
     * reply can fill mTrackList.
     */
    private Controller mLastGetPetLocationController;
    /**
     * Replay player; null until the first play, and again after stopDraw, so the next play builds
     * a new one.
     */
    private TrackRunnable mTrackRunnable;
    /**
     * Day whose track is shown, used for the location request and the calendar launch. The grid
     * and calendar paths store the day start from TimeUtils.getDayMills, while selectDate stores
     * the pager's value as it comes.
     */
    private long mSelectTime = System.currentTimeMillis();

    /**
     * Does nothing when activity is null; the cast means the list must be serializable at run time
     * to travel in the intent.
     */
    public static void launch(Activity activity, List<PetBean> pets) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, HardWareTrackActivity.class).putExtra(PETS, (Serializable)pets));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        // With no extra or an empty list the activity finishes without building any views, which
        // is why onRelease and onDestroy check their views for null.
        List<PetBean> petList = (List<PetBean>)getIntent().getSerializableExtra(PETS);
        if (petList != null && !petList.isEmpty()) {
            mAllPetList.addAll(petList);
            mLayoutInflater = LayoutInflater.from(this);
            initTitleBar();
            initMapView(savedInstanceState);
            initView();
            mDateSwitchViewPager = (DateSwitchViewPager) findViewById(R.id.date_switch);
            // The pager opens on the start of today, matching the initial mSelectTime day.
            mDateSwitchViewPager.refreshSelect(TimeUtils.getDayMills(System.currentTimeMillis()));
            mDateSwitchViewPager.setOnDateSelectListener(new DateSwitchViewPager.DateListener() {
                @Override
                public void onDateSelect(long timeMills) {
                    selectDate(timeMills);
                }

                @Override
                public void onViewInstantiate(DateSwitchViewPager.SimpleCalendarPageHolder view, long startTimeMills, long endTimeMills) {
                    loadDateTrackData(view, startTimeMills, endTimeMills);
                }
            });
            // The adapter is attached only here because mRecyclerView is looked up in initView.
            mPetsRecyclerAdapter = new PetsRecyclerAdapter();
            mRecyclerView.setAdapter(mPetsRecyclerAdapter);
        } else {
            finish();
        }

    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Loaded before selectPet runs, because selectPet leads to setPetMarker, which reads this
        // bitmap once the pet icon downloads.
        mBitmapDrawableBlue = (BitmapDrawable) getResources().getDrawable(R.drawable.location_marker_bg_blue);
        // mChoosePet is still null on this first call, so selectPet stores the pet, saves the
        // choice and loads its track.
        selectPet(initSelectPet());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Halts any replay when the screen stops, so a background thread is not left moving the
        // marker, and puts the button back in the play state.
        stopDraw();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // mTrackText is set only in initView, so this skips stopDraw when onCreate finished early;
        // setTrackIcon would otherwise touch a null view.
        if (mTrackText != null) {
            stopDraw();
        }
    }

    /**
     * Keeps the pager's value and reloads the location list for the current pet on that day.
     */
    private void selectDate(long timeMills) {
        mSelectTime = timeMills;
        getPetLocationList();
    }

    /**
     * Each page the pager creates asks for its own date range, and each reply binds into its own
     * page. The handle of the latest request is kept.
     */
    private void loadDateTrackData(final DateSwitchViewPager.SimpleCalendarPageHolder view, long startTimeMills, long endTimeMills) {
        // The range is sent as one "start,end" string, so 1000 and 2000 give "1000,2000". Both the
        // cached and the network list of Long go to the page that asked, through bindData.
        mLastController = HardwareController.getInstance().getSportsHistory(getLoginAccount(),
                mChoosePet.id,
                startTimeMills + ","+ endTimeMills,
                new Listener<List<Long>>(){
                    @Override
                    public void onCacheComplete(Controller controller,
                                                List<Long> result,
                                                Object... otherResults) {
                        view.bindData(result);
                    }

                    @Override
                    public void onNext(Controller controller,
                                       List<Long> result,
                                       Object... otherResults) {
                        view.bindData(result);
                    }

                    @Override
                    public void onError(Controller controller,
                                        ClientException error) {
                        ToastUtils.show(getContext(), error.getDetail());

                    }
                });
    }

    /**
     * Stops the player and drops it, resets the button to play, and moves the pet marker back to
     * the first point when there is one.
     */
    private void stopDraw() {
        if (mTrackRunnable != null) {
            mTrackRunnable.stopDraw();
            mTrackRunnable = null;
        }
        setTrackIcon(true);
        if (!mTrackList.isEmpty()) {
            setPetMarker(mTrackList.get(0));
        }
    }

    private void initView() {
        mTrackIcon = (ImageView) findViewById(R.id.track_icon);
        mTrackText = (TextView) findViewById(R.id.track_text);
        mChoosePetLayout = findViewById(R.id.pets_recycler_view_layout);
        mChoosePetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePets();
            }
        });
        mTrackLayout = findViewById(R.id.track_layout);
        mTrackLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Playing needs both a polyline and a pet marker. setPolyline draws a line only
                // for two or more points, so a day with a single point cannot be played.
                if (mPolyline == null || mPetMarker == null) {
                    return;
                }
                // Starts or resumes when there is no player, or when it is stopped or paused;
                // otherwise the tap pauses it.
                if (mTrackRunnable == null || mTrackRunnable.isStop() || mTrackRunnable.isPause()) {
                    track();
                } else {
                    mTrackRunnable.pauseDraw();
                }
            }
        });

        mRecyclerView = (GridView) findViewById(R.id.pets_recycler_view);
        // The grid is 72dp per pet, capped at the screen width. For three pets it is 216dp with
        // 72dp columns. For six pets on a 1080px screen at density 3, 432dp is 1296px, which is
        // capped to 1080px, and the four columns are 270px each.
        int width = Math.min(ScreenUtils.dp2px(getContext(), mAllPetList.size() * 72), ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.width = width;
        mRecyclerView.setLayoutParams(params);
        int columWidth = 0;
        // at most four pets share the grid width
        int size = mAllPetList.size() > 4 ? 4 : mAllPetList.size();
        if (size > 0) {
            columWidth = width / size;
        }
        mRecyclerView.setColumnWidth(columWidth);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetBean pet = (PetBean) parent.getAdapter().getItem(position);
                if (pet != null) {
                    // Picking a different pet resets the day to today and moves the pager there;
                    // tapping the current pet keeps the day, and selectPet then ignores it. reInit
                    // is called in both cases.
                    if (mChoosePet == null || pet.id != mChoosePet.id) {
                        mSelectTime = TimeUtils.getDayMills(System.currentTimeMillis());
                        mDateSwitchViewPager.refreshSelect(mSelectTime);
                    }
                    selectPet(pet);
                    mDateSwitchViewPager.reInit();
                }
            }
        });
    }

    /**
     * This uses the pet last chosen on this device, or the first pet when nothing was saved. If
     * the saved id is no longer in the list, the first pet is used as well.
     */
    private PetBean initSelectPet() {
        PetBean selectPet = null;
        // A value of -1 means no choice has been saved on this device.
        long petId = getLoginAccount().getLocalHardwareStore().getLastChoiceTrackPet(getActivity());
        if (petId != -1) {
            for (PetBean pet : mAllPetList) {
                if (pet.id == petId) {
                    selectPet = pet;
                    break;
                }
            }
        } else {
            selectPet = mAllPetList.get(0);
        }
        if (selectPet == null) {
            selectPet = mAllPetList.get(0);
        }
        return selectPet;
    }

    /**
     * Ignores null and the already-chosen pet. Otherwise it updates the title icon, closes the
     * chooser, saves the id and reloads the track for the current mSelectTime.
     */
    private void selectPet(PetBean pet) {
        if (pet != null) {
            if (mChoosePet == null || pet.id != mChoosePet.id) {
                mChoosePet = pet;
                refreshDefaultPetIcon(mChoosePet);
                hidePets();
                getLoginAccount().getLocalHardwareStore().saveLastChoiceTrackPet(BaseApplication.app, mChoosePet.id);
                getPetLocationList();
            }
        }
    }

    /**
     * Cancels the previous request first, so a slow earlier reply cannot overwrite the track of
     * the newly chosen pet or day.
     */
    private void getPetLocationList() {
        if (mLastGetPetLocationController != null) {
            mLastGetPetLocationController.cancelController();
            mLastGetPetLocationController = null;
        }
        mLastGetPetLocationController = HardwareController.getInstance().getPetLocationList(getLoginAccount(), mChoosePet.id, mSelectTime, new Listener<LocationsBean>() {
            @Override
            public void onStart(Controller controller) {
                // Dismissing the progress dialog cancels this request.
                getDialogModule().showProgressDialog("正在获取数据,请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        controller.cancelController();
                    }
                });
                // The list is cleared before stopDraw, so stopDraw finds no point and does not
                // rebuild a marker that is about to be removed. Every overlay is then dropped so
                // the old track is not shown under the new one.
                mTrackList.clear();
                stopDraw();
                if (mPetMarker != null) {
                    mPetMarker.remove();
                    mPetMarker = null;
                }
                if (mPolyline != null) {
                    mPolyline.remove();
                    mPolyline = null;
                }
                if (mMarkerStart != null) {
                    mMarkerStart.remove();
                    mMarkerStart = null;
                }
                if (mMarkerEnd != null) {
                    mMarkerEnd.remove();
                    mMarkerEnd = null;
                }
            }

            @Override
            public void onNext(Controller controller, LocationsBean result, Object... otherResults) {
                mLastController = null;
                getDialogModule().dismissDialog();
                mTrackList.clear();
                // The reply replaces the list. A non-empty track shows the play button, places the
                // pet marker at the first point and draws the line.
                mTrackList.addAll(result.getTrackLocationList());
                if (!mTrackList.isEmpty()) {
                    mTrackLayout.setVisibility(View.VISIBLE);
                    setPetMarker(mTrackList.get(0));
                    setPolyline();
                } else {
                    handleNoData();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLastController = null;
                getDialogModule().dismissDialog();
                handleNoData();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Hides the play button (INVISIBLE keeps its space), removes the pet marker and asks for the
     * device location; the answer arrives in onGetClientLocation, which centres the map there.
     */
    private void handleNoData() {
        mTrackLayout.setVisibility(View.INVISIBLE);
        if(mPetMarker != null){
            mPetMarker.remove();
            mPetMarker = null;
        }
        getLocationModule().getClientLocation(true, false, true, true);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        super.onGetClientLocation(clientLatLng, isCache);
        if (clientLatLng != null) {
            // Pans over 300 ms, then zooms to level 18 once the pan finishes; a cancelled pan
            // leaves the zoom unchanged.
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(18));
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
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
        // With a single pet the chooser hint dot is hidden and the icon gets no click listener, so
        // the chooser can never open.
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

        mTitleBar.setRightView("日历");
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar for the chosen pet and shown day; the picked day comes back
                // in onActivityResult.
                PetCalendarActivity.launchForTrack(getActivity(), mChoosePet.id, mSelectTime, REQUEST_CALENDAR);
            }
        });
    }

    /**
     * Slides the chooser to a translationY of -421dp and marks it GONE only when the animation
     * ends, so it stays visible while moving. The dimmed background is hidden at once.
     */
    private void hidePets() {
        mTitleBar.setTitleViewIsGone();
        mPublicPetIcon.setVisibility(View.VISIBLE);
        isPetsShow = false;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY",
                -ScreenUtils.dp2px(getContext(), 421.0F));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mChoosePetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Toggles the chooser using the isPetsShow flag, so a tap while it is shown closes it.
     */
    private void switchPetsListShown() {
        if (!isPetsShow()) {
            showPets();
        } else {
            hidePets();
        }
    }

    /**
     * A URL starting with "http" (which also covers https) is swapped for its WebP 160 variant;
     * any other value goes to parseUri unchanged.
     */
    public void refreshDefaultPetIcon(PetBean pet) {
        if (pet != null) {
            mPublicPetIcon.setVisibility(View.VISIBLE);
            mTitleBar.setTitleViewIsGone();
            mTitleBar.setOnClickListener(null);
            String avatar = pet.icon;
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            mPublicPetIcon.setImageURI(UriUtils.parseUri(avatar));
        }
    }

    private boolean isPetsShow() {
        return isPetsShow;
    }

    private void showPets() {
        isPetsShow = true;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY",
                ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421.0F : 396.0F));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mChoosePetLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.VISIBLE);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The map view must get onCreate with the saved state before getMap is used; the lifecycle
     * overrides below forward the other calls it needs. Location display and built-in controls are
     * turned off.
     */
    private void initMapView(Bundle savedInstanceState) {
        mAMapView = (MapView)findViewById(R.id.mapview);
        mAMapView.onCreate(savedInstanceState);

        mAMap = mAMapView.getMap();
        mAMap.setMyLocationEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.setMapTextZIndex(2);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Grid adapter over mAllPetList; the item id is just the position.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllPetList.size();
        }

        @Override
        public PetBean getItem(int pos) {
            return mAllPetList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            // Recycles row views, keeping the looked-up children in a PetViewHolder stored as the
            // view's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }
            PetBean pet = mAllPetList.get(pos);
            String avatar = pet.icon;
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            holder.icon.setImageURI(UriUtils.parseUri(avatar));
            // The overlay list gets a drawable only for the chosen pet. Building a new hierarchy
            // on every bind clears any overlay left from the row's earlier pet, and every row is
            // rounded to a circle.
            ArrayList<Drawable> drawables = new ArrayList<Drawable>();
            if (mChoosePet != null && mChoosePet.id == pet.id) {
                drawables.add(getResources().getDrawable(R.drawable.cc507daf));
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.selectView.setVisibility(View.GONE);
            }
            GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder
                    .newInstance(getResources())
                    .setOverlays(drawables)
                    .build();
            genericDraweeHierarchy.setRoundingParams(RoundingParams.asCircle());
            holder.icon.setHierarchy(genericDraweeHierarchy);
            holder.name.setText(pet.name);
            return convertView;
        }
    }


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

    /**
     * Callers pass a non-empty mTrackList. With one point it only pans there and zooms to 16.
     * Otherwise it places the start marker at the first point, the polyline through all points and
     * the end marker at the last point, then pans to the start.
     */
    private void setPolyline() {
        if (mTrackList.size() < 2) {
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(mTrackList.get(0).getLatLng()), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(16));
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            // Existing overlays are moved instead of added again; after getPetLocationList they
            // are null, so new ones are created.
            if (mMarkerStart == null) {
                MarkerOptions mo1= new MarkerOptions();
                mo1.position(mTrackList.get(0).getLatLng());
                mo1.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start));
                mMarkerStart = mAMap.addMarker(mo1);
            } else {
                mMarkerStart.setPosition(mTrackList.get(0).getLatLng());
            }



            if (mPolyline == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                for (TrackLocationBean entity : mTrackList) {
                    polylineOptions.add(entity.getLatLng());
                }
                // An 8px geodesic line in opaque blue (87, 136, 254).
                mPolyline = mAMap.addPolyline(polylineOptions.width(8).geodesic(true).color(Color.argb(255, 87, 136, 254)));
            } else {
                List<LatLng> list = new ArrayList<>();
                for (TrackLocationBean entity : mTrackList) {
                    list.add(entity.getLatLng());
                }
                mPolyline.setPoints(list);
            }
            if (mMarkerEnd == null) {
                MarkerOptions mo2 = new MarkerOptions();
                mo2.position(mTrackList.get(mTrackList.size() - 1).getLatLng());
                mo2.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_end));
                mMarkerEnd = mAMap.addMarker(mo2);
            } else {
                mMarkerEnd.setPosition(mTrackList.get(mTrackList.size() - 1).getLatLng());
            }
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(mTrackList.get(0).getLatLng()), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(16));
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Downloads the chosen pet's icon as a circular bitmap, so the marker appears or moves only
     * when the download answers. It reads mChoosePet at call time and captures the target point.
     */
    private void setPetMarker(final TrackLocationBean bean) {
        BusinessControllers.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS60PicUrl(mChoosePet.icon), new Listener<Bitmap>() {
            @Override
            public void onNext(Controller controller, Bitmap result, Object... otherResults) {
                if (mPetMarker == null) {
                    MarkerOptions mo= new MarkerOptions();
                    // The icon is combined with the blue background. If that returns null the
                    // plain circular icon is used, anchored at its centre.
                    Bitmap bitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableBlue.getBitmap(), 25);
                    if (bitmap != null) {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    } else {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(result));
                    }
                    mo.anchor(0.5f, 0.5f);
                    mo.position(bean.getLatLng());
                    mPetMarker = mAMap.addMarker(mo);
                } else {
                    mPetMarker.setPosition(bean.getLatLng());
                }
            }
        });
    }

    /**
     * true shows "播放" (play) with the play icon and false shows "暂停" (pause). It is posted to the
     * UI thread because the player's callbacks may run on executor threads.
     */
    private void setTrackIcon(final boolean isStop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isStop) {
                    mTrackText.setText("播放");
                    mTrackIcon.setBackgroundResource(R.drawable.track_on);
                } else {
                    mTrackText.setText("暂停");
                    mTrackIcon.setBackgroundResource(R.drawable.track_stop);
                }
            }
        });

    }

    /**
     * The player is built once with its callbacks; each later call submits the same instance to
     * the executor again, which is how a paused replay resumes.
     */
    private void track() {
        if (mTrackRunnable == null) {
            mTrackRunnable = new TrackRunnable();
            mTrackRunnable.setOnTrackRunnableListener(new TrackRunnable.OnTrackRunnableCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(false);
                        }
                    });
                }

                @Override
                public void onStop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(true);
                            if (!mTrackList.isEmpty()) {
                                setPetMarker(mTrackList.get(0));
                            }
                        }
                    });
                }

                @Override
                public void onPause() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(true);
                        }
                    });
                }

                // The player gets the marker and polyline through these getters each time it asks,
                // so it always sees the current overlays.
                @Override
                public Marker getPetMarker() {
                    return mPetMarker;
                }

                @Override
                public Polyline getPolyline() {
                    return mPolyline;
                }
            });
        }
        AsyncExecutor.getInstance().execute(mTrackRunnable);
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
        super.onDestroy();
        // mAMapView is null when onCreate finished early, since initMapView never ran.
        if (mAMapView != null) {
            mAMapView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 counts. The "time" extra, defaulting to 0, is cut to its day start,
        // then the pager is moved and the track reloaded.
        if (requestCode == REQUEST_CALENDAR && resultCode == 1) {
            long timeMills = data.getLongExtra("time", 0);
            mSelectTime = TimeUtils.getDayMills(timeMills);
            mDateSwitchViewPager.refreshSelect(mSelectTime);
            selectDate(mSelectTime);
        }
    }
}
