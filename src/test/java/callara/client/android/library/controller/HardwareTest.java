package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.bean.SettingNoticeBean;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.http.bean.PetLocationBean;
import callara.client.android.petstar.PetstarHardwareService;
import callara.client.android.petstar.R;
import callara.client.android.petstar.UserFlow;
import callara.client.android.petstar.ui.hardware.HardWareChoosePetListActivity;
import callara.client.android.petstar.ui.hardware.HardWareLocationActivity;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.hardware.HardWareSettingActivity;
import callara.client.android.petstar.ui.hardware.HardWareTrackActivity;
import callara.client.android.petstar.ui.hardware.HardWareWalkActivity;
import callara.client.android.petstar.ui.hardware.HardwareBindActivity;
import callara.client.android.petstar.ui.hardware.PetCalendarActivity;
import callara.client.android.petstar.ui.hardware.PetHardwareSettingActivity;
import callara.client.android.petstar.ui.hardware.PetHealthActivity;
import callara.client.android.petstar.ui.hardware.PetHealthRankActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.TimeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import yourpet.host.Tracker;

/**
 * The pet tracker's jobs (有宠贝贝 on the services tab) through the screens, against the server
 * stand-in, with trackers (the device stand-in, yourpet.host.Tracker) reporting to it.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HardwareTest extends UserFlow {
    private static final double LAT = 39.9087;
    private static final double LNG = 116.3975;

    /** The phone is in Beijing from the start (the app locates itself as it starts). */
    @Before
    public void placePhone() {
        mScreens.place(LAT, LNG, "北京市", "北京市");
    }

    /** Each test leaves the app closed and signed out, as a new user finds it. */
    @After
    public void closeAndSignOut() {
        HardwareManager.getInstance().stop();
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
    }

    private Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** The tracker of terminal id 86812030000000N, switched on here. */
    private static Tracker tracker(int n) throws Exception {
        Tracker tracker = Tracker.of(868120300000000L + n);
        tracker.on(LAT, LNG);
        return tracker;
    }

    /** Adds a pet as the add-pet screen does (its avatar uploaded); the pets as the app then reads them from the server. */
    private PetBean addPet(String name) throws Exception {
        File photo = File.createTempFile("pet", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        Answer<String> uploaded = new Answer<>();
        UploadController.getInstance().uploadFile(me(), 1, photo.getPath(), uploaded);
        Answer<Boolean> added = new Answer<>();
        PetController.getInstance().addPet(me(), name, uploaded.get(), 1, 101, "2020-3-7", null, added);
        assertTrue(added.get());
        Answer<UserInfoBean> info = new Answer<>();
        UserController.getInstance().getMyUserInfo(me(), false, info);
        List<PetBean> pets = info.get().pets;
        return pets.get(pets.size() - 1);
    }

    private Answer<DeviceInfoBean> bind(PetBean pet, int n, String code) {
        Answer<DeviceInfoBean> bound = new Answer<>();
        HardwareController.getInstance().deviceBind(me(), String.valueOf(868120300000000L + n), code, 1, pet.id, bound);
        return bound;
    }

    /**
     * Signs up with a pet (its tracker bound by the code, when one is given), then logs in on the
     * screens, once the app has located the phone, and opens 有宠贝贝 from the services tab.
     */
    private void openTracker(String phone, String name, int tracker, String code) throws Exception {
        signUp(phone, "secret");
        PetBean pet = addPet(name);
        if (code != null) {
            bind(pet, tracker, code).get();
        }
        logOut();
        firstRun(phone, "secret", false);
        waitFor(() -> ClientLocationStore.getInstance().getLastClientLatLng() != null);
        steps(HardWareMainActivity.class, "tap #services", "tap 有宠贝贝", "tap #tip_layout_hard_ware");
    }

    @Test
    public void aTrackerIsBoundToAPetByItsCodeAndUnbound() throws Exception {
        // another owner's pet has a tracker already
        signUp("13800290001", "secret");
        bind(addPet("大黄"), 1, "207315").get();
        logOut();
        tracker(2);
        openTracker("13800290002", "旺财", 2, null);
        assertEquals("未绑定", text("state_text"));
        steps(CaptureActivity.class, "tap 立即绑定");
        steps(HardwareBindActivity.class, "tap 手动绑定设备", "tap #bind");
        assertEquals("请输入终端ID", ShadowToast.getTextOfLatestToast());
        steps(HardwareBindActivity.class, "type #pet_imie 868120300000099", "tap #bind");
        assertEquals("请输入绑定码", ShadowToast.getTextOfLatestToast());
        steps(HardwareBindActivity.class, "type #bind_number 207315", "tap #bind");
        assertEquals("终端ID不存在", ShadowToast.getTextOfLatestToast());
        steps(HardwareBindActivity.class, "type #pet_imie 868120300000001", "tap #bind");
        assertEquals("该设备已被绑定", ShadowToast.getTextOfLatestToast());
        steps(HardwareBindActivity.class, "type #pet_imie 868120300000002", "tap #bind");
        assertEquals("绑定码错误", ShadowToast.getTextOfLatestToast());
        steps(HardWareMainActivity.class, "type #bind_number 518842", "tap #bind");
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已开启，电量100%", text("state_text"));

        steps(PetHardwareSettingActivity.class, "tap 旺财");
        assertEquals("868120300000002", text("hardware_number"));
        steps(PetHardwareSettingActivity.class, "tap 解除绑定");
        steps(HardWareMainActivity.class, "tap 解绑");
        assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("未绑定", text("state_text"));
        steps(HardWareMainActivity.class, "pull #list");
        assertEquals("未绑定", text("state_text"));
    }

    @Test
    public void aTrackerIsBoundByScanningItsLabel() throws Exception {
        tracker(11);
        openTracker("13800290011", "旺财", 11, null);
        steps(CaptureActivity.class, "tap 立即绑定", "camera " + qrcode("有宠 2.2.0"));
        waitFor(() -> "终端ID不存在".equals(ShadowToast.getTextOfLatestToast()));
        steps(HardWareMainActivity.class, "camera " + qrcode("868120300000011 417263"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已开启，电量100%", text("state_text"));
    }

    @Test
    public void theMainScreenShowsTheTrackersStateAndItsPushes() throws Exception {
        Tracker tracker = tracker(3);
        openTracker("13800290003", "旺财", 3, "730096");
        assertEquals("已开启，电量100%", text("state_text"));

        tracker.battery(18);
        waitFor(() -> mScreens.has("旺财的有宠贝贝电量仅剩18%，请及时充电"));
        steps(HardWareMainActivity.class, "tap 我知道了");
        assertEquals("已开启，电量18%", text("state_text"));

        // switched off with its button, then on again: the online pushes
        tracker.off();
        waitFor(() -> mScreens.has("未连接"));
        tracker.on(LAT, LNG);
        waitFor(() -> mScreens.has("已开启，电量18%"));
    }

    @Test
    public void whereThePetIsIsTheLastPlaceItsTrackerReported() throws Exception {
        Tracker tracker = tracker(4);
        openTracker("13800290004", "旺财", 4, null);
        // no pet has a tracker: the pet is chosen, and bound, on the way
        steps(HardWareChoosePetListActivity.class, "tap 定位");
        steps(CaptureActivity.class, "tap 立即绑定");
        steps(HardwareBindActivity.class, "tap 手动绑定设备");
        steps(HardWareLocationActivity.class, "type #pet_imie 868120300000004", "type #bind_number 164027", "tap #bind");
        assertEquals("旺财的位置", text("location_pet_name"));
        // the place the screen hands the map (a renderer that draws nothing here)
        waitFor(() -> shownPlace() != null);
        assertEquals(LAT, shownPlace().getLat(), 1e-4);
        assertEquals(LNG, shownPlace().getLng(), 1e-4);

        // it follows the tracker as it reports
        tracker.at(39.9120, 116.4010);
        waitFor(() -> Math.abs(shownPlace().getLat() - 39.9120) < 1e-4);
        assertEquals(116.4010, shownPlace().getLng(), 1e-4);
    }

    private PetLocationBean shownPlace() {
        return ReflectionHelpers.getField(mScreens.top(), "mChoosePetLocation");
    }

    @Test
    public void aPetWhoseTrackerHasNotReportedHasNoPlaceOrTrack() throws Exception {
        // bound, never switched on
        openTracker("13800290005", "旺财", 5, "392158");
        assertEquals("未连接", text("state_text"));
        steps(HardWareLocationActivity.class, "tap 定位", "wait 1000");
        assertNull(shownPlace());
        steps(HardWareMainActivity.class, "back");
        steps(HardWareTrackActivity.class, "tap 轨迹");
        assertEquals(View.INVISIBLE, mScreens.top().findViewById(R.id.track_layout).getVisibility());
    }

    @Test
    public void theTrackOpensOnAnotherPetOnceTheLastOneShownLostItsTracker() throws Exception {
        // tracker 2, which aTrackerIsBoundToAPetByItsCodeAndUnbound leaves unbound, as this one does
        openTracker("13800290012", "旺财", 2, "518842");
        steps(HardWareTrackActivity.class, "tap 轨迹");
        steps(HardWareMainActivity.class, "tap #title_bar_left");
        Answer<PetListBean> pets = new Answer<>();
        HardwareController.getInstance().getDevicePetList(me(), pets);
        Answer<Boolean> unbound = new Answer<>();
        HardwareController.getInstance().cancelBind(me(), pets.get().pets.get(0).id, unbound);
        assertTrue(unbound.get());
        PetBean xiaobai = addPet("小白");
        // the tracker moves to the new pet, chosen on the way to the track
        steps(HardWareChoosePetListActivity.class, "pull #list", "tap 轨迹");
        steps(CaptureActivity.class, "tap 小白");
        steps(HardwareBindActivity.class, "tap 手动绑定设备");
        steps(HardWareTrackActivity.class, "type #pet_imie 868120300000002", "type #bind_number 518842", "tap #bind");
        assertEquals(xiaobai.id, ((PetBean) ReflectionHelpers.getField(mScreens.top(), "mChoosePet")).id);
        Answer<Boolean> released = new Answer<>();
        HardwareController.getInstance().cancelBind(me(), xiaobai.id, released);
        assertTrue(released.get());
    }

    @Test
    public void aWalkShowsThePetWithItsFenceAndBluetoothAndIsKeptAsTheDaysTrack() throws Exception {
        Tracker tracker = tracker(6);
        openTracker("13800290006", "旺财", 6, "845531");
        steps(HardWareWalkActivity.class, "tap 遛宠", "tap #tip_layout_accompany");
        // the walk is sent on to the tracker: it reports more often
        waitFor(() -> HardwareManager.getInstance().isRunning());
        mScreens.run(1000);
        assertEquals(10, tracker.walk(20, 1500).get("interval").getAsInt());

        // over Bluetooth the phone connects to it; out of range, the walker is told
        steps(HardWareWalkActivity.class, "tap 蓝牙", "wait 9000");
        assertFalse(mScreens.has("您有宠物超出蓝牙范围，请注意"));
        tracker.away();
        waitFor(() -> mScreens.has("您有宠物超出蓝牙范围，请注意"));
        steps(HardWareWalkActivity.class, "tap 我知道了");
        tracker.near();

        // a fence around the walker: the tracker is told its radius, and the pet beyond it is pushed
        steps(HardWareWalkActivity.class, "tap 围栏", "swipe #seekBar");
        int radius = Integer.parseInt(text("current_fence").replace("m", ""));
        steps(HardWareWalkActivity.class, "tap 围栏");
        assertEquals(radius, tracker.at(LAT, LNG).get("fence").getAsInt());
        tracker.at(39.9200, LNG);
        waitFor(() -> mScreens.has("旺财已超出" + radius + "米的围栏范围，请注意"));
        steps(HardWareWalkActivity.class, "tap 我知道了");

        // in the background, a notification while it runs
        steps(MainActivity.class, "tap 后台运行");
        Intent started = null;
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent().getClassName().equals(PetstarHardwareService.class.getName())) {
                started = service;
            }
        }
        PetstarHardwareService service = Robolectric.buildService(PetstarHardwareService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("有宠贝贝遛宠模式正在后台运行中", shadowOf(notification).getContentText());
        assertEquals("遛宠模式正在后台运行中", text("hardware_describe"));
        steps(HardWareWalkActivity.class, "tap 有宠贝贝", "tap 关闭");
        steps(MainActivity.class, "tap 是");
        assertEquals(300, tracker.at(39.9200, LNG).get("interval").getAsInt());

        // the day's track: where the tracker reported, in order
        steps(HardWareTrackActivity.class, "tap 有宠贝贝", "tap 轨迹");
        waitFor(() -> ReflectionHelpers.getField(mScreens.top(), "mPolyline") != null);
        List<LatLng> track = ((Polyline) ReflectionHelpers.getField(mScreens.top(), "mPolyline")).getPoints();
        assertEquals(4, track.size());
        assertEquals(LAT, track.get(0).latitude, 1e-6);
        assertEquals(39.9200, track.get(3).latitude, 1e-6);
    }

    @Test
    public void healthShowsTheDaysActivityAndRestAndTheRankAmongAllPets() throws Exception {
        // another owner's pet, more active today
        signUp("13800290007", "secret");
        bind(addPet("大黄"), 7, "926604").get();
        tracker(7).run(40, 3000);
        logOut();
        Tracker tracker = tracker(8);
        openTracker("13800290008", "豆豆", 8, "053719");
        tracker.walk(20, 1500);
        tracker.run(10, 1200);
        tracker.sleep(90, 30);

        steps(PetHealthActivity.class, "tap 健康");
        waitFor(() -> text("current_sport_minutes").equals("30"));
        assertEquals("20", text("normal_sport_minutes"));
        assertEquals("10", text("violent_sport_minutes"));
        assertEquals("1h0m", text("target_sport"));
        int rank = Integer.parseInt(text("sort_text").replaceAll("\\D", ""));
        assertTrue(rank >= 2);
        steps(PetHealthRankActivity.class, "tap #pet_rank_layout");
        assertEquals(String.valueOf(rank), text("rank"));
        List<String> names = names(R.id.name);
        assertTrue(names.indexOf("大黄") < names.lastIndexOf("豆豆"));

        steps(PetHealthActivity.class, "back", "scroll #list");
        assertEquals("2", text("current_sleep_hour"));
        assertEquals("0", text("current_sleep_minutes"));
        assertEquals("12h0m", text("target_sleep"));
        assertEquals("30", text("deep_sleep_minutes"));
        assertEquals("30", text("shallow_sleep_minutes"));
        // its energy: no weight given yet, it is asked for
        step("scroll #list");
        assertTrue(mScreens.has("add_weight_button"));
    }

    /** The texts of the views of this id on the screen, top first. */
    private List<String> names(int id) {
        List<String> names = new ArrayList<>();
        collect(mScreens.top().getWindow().getDecorView(), id, names);
        return names;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    @Test
    public void theCalendarMarksTheDaysWithDataAndOpensOne() throws Exception {
        Tracker tracker = tracker(9);
        openTracker("13800290009", "旺财", 9, "671482");
        tracker.walk(45, 3000);
        steps(PetHealthActivity.class, "tap 健康");
        steps(PetCalendarActivity.class, "tap 日历");
        Calendar today = Calendar.getInstance();
        // it opens on the month of the day shown
        waitFor(() -> text("title_bar_title").equals(today.get(Calendar.YEAR) + "年"));
        waitFor(() -> dataDays().contains(today.get(Calendar.DAY_OF_MONTH)));
        assertEquals(1, dataDays().size());
        steps(PetHealthActivity.class, "tap 今天");
        waitFor(() -> text("current_sport_minutes").equals("45"));
        assertEquals(TimeUtils.getDayMills(System.currentTimeMillis()), (long) ReflectionHelpers.getField(mScreens.top(), "mSelectTime"));
    }

    /** The days the calendar marks as having data in this month, which it shows. */
    private List<?> dataDays() {
        ViewGroup months = (ViewGroup) mScreens.find("pickerView");
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < months.getChildCount(); i++) {
            View month = months.getChildAt(i);
            if ((int) ReflectionHelpers.getField(month, "mYear") == today.get(Calendar.YEAR)
                    && (int) ReflectionHelpers.getField(month, "mMonth") == today.get(Calendar.MONTH)) {
                return ReflectionHelpers.getField(month, "mHasDataDays");
            }
        }
        throw new AssertionError("this month is not shown");
    }

    @Test
    public void settingsAreKeptByTheServerAndSentOnToTheTracker() throws Exception {
        Tracker tracker = tracker(10);
        openTracker("13800290010", "旺财", 10, "284905");
        steps(HardWareSettingActivity.class, "tap #title_bar_right");
        assertTrue(((android.widget.Checkable) mScreens.find("fence_sound_cb")).isChecked());
        steps(HardWareSettingActivity.class, "tap #fence_sound_cb");
        waitFor(() -> !me().isShowHardwareOverFenceNotice());
        Answer<SettingNoticeBean> kept = new Answer<>();
        HardwareController.getInstance().getNotice(me(), kept);
        assertEquals(6, kept.get().notice);

        // the tracker switched off from the phone
        steps(PetHardwareSettingActivity.class, "back", "tap 旺财", "tap #hardware_switch", "tap 确定");
        assertEquals("未连接", text("state_text"));
        waitFor(() -> !tracker.isOn());
        steps(HardWareMainActivity.class, "back");
        assertEquals("未连接", text("state_text"));
    }
}
