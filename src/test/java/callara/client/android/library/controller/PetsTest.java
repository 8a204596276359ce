package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetEventBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.bean.PetEventListBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.library.http.bean.GetUserRecordListBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.UserFlow;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.notice.NoticeCommonActivity;
import callara.client.android.petstar.ui.notice.NoticeWormsActivity;
import callara.client.android.petstar.ui.notice.PetNoticeListActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.pet.PetCardActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceTwoActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.pet.me.EditPetInfoActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.share.EventPublishActivity;
import callara.client.android.petstar.ui.share.SharePublishActivity;
import callara.client.android.petstar.ui.webview.PetNoticeWebViewActivity;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoPrettifyActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.TimeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * The jobs of pets and pet care notices, through the screens and through PetController and
 * NoticeController, against the server stand-in.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PetsTest extends UserFlow {

    /** Each test leaves the app closed and signed out, as a new user finds it. */
    @After
    public void closeAndSignOut() {
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
    }

    private Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    private static File picture() throws Exception {
        File photo = File.createTempFile("pet", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** Uploads a picture as the pet screens do: its address on the server. */
    private String upload(File photo) {
        Answer<String> uploaded = new Answer<>();
        UploadController.getInstance().uploadFile(me(), 1, photo.getPath(), uploaded);
        return uploaded.get();
    }

    /** Uploads a picture as AddPetActivity does, then adds the pet with it. */
    private PetBean addPet(String name, long breed, String birthday) throws Exception {
        Answer<Boolean> added = new Answer<>();
        PetController.getInstance().addPet(me(), name, upload(picture()), 2, breed, birthday, null, added);
        assertTrue(added.get());
        List<PetBean> pets = me().getPets();
        return pets.get(pets.size() - 1);
    }

    private GetPetDetailBean detail(long petId) {
        Answer<GetPetDetailBean> answer = new Answer<>();
        PetController.getInstance().getPetDetail(me(), false, petId, answer);
        return answer.get();
    }

    /** A picture in the phone's gallery. */
    private void photo() throws Exception {
        step("photo " + picture().getPath());
    }

    /**
     * Signs up on the screens (or through the app's controllers, then logs in on them: the app
     * allows three SMS codes a minute), adds a pet through PetController, and opens the pet's
     * space from the me tab.
     */
    private void openSpace(String phone, String password, boolean signUpOnScreen) throws Exception {
        if (!signUpOnScreen) {
            signUp(phone, password);
            addPet("豆豆", 101, "2020-3-7");
            logOut();
        }
        firstRun(phone, password, signUpOnScreen);
        if (signUpOnScreen) {
            addPet("豆豆", 101, "2020-3-7");
        }
        steps(MyPetListActivity.class, "tap #me", "tap 我的宠物");
        steps(PetSpaceActivity.class, "tap 豆豆");
    }

    @Test
    public void aNoticeIsSetOnItsScreenAndPushedWhenItsDayComes() throws Exception {
        openSpace("13800220009", "secret9", true);
        steps(PetNoticeListActivity.class, "tap #tab_info_layout", "tap #tip_layout_reminded", "tap #notice_layout");
        steps(PetNoticeWebViewActivity.class, "tap 体内驱虫");
        // its page, from the web host at the address its WebView loads
        WebView web = (WebView) ((ViewGroup) mScreens.find("webLayout")).getChildAt(0);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(IOUtils.toString(page.getInputStream(), StandardCharsets.UTF_8).contains("<h1>体内驱虫</h1>"));
        steps(NoticeWormsActivity.class, "tap #bottom_view", "tap 是", "tap 保存");
        assertEquals("请选择上次驱虫时间。", ShadowToast.getTextOfLatestToast());
        // dewormed today: the next one is recommended a month on
        steps(PetNoticeListActivity.class, "tap #time_layout", "tap #done", "tap 保存");
        assertEquals("已开启", text("tv_add"));
        steps(PetSpaceActivity.class, "back");
        assertEquals("体内驱虫", text("notice"));

        // a bath set for today (as on another of the owner's phones): pushed a few seconds on, shown over the screen in front
        Answer<Boolean> bath = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), me().getPets().get(0).id, 4, 0, 0, 0, System.currentTimeMillis(), 0, bath);
        assertTrue(bath.get());
        waitFor(() -> mScreens.has("豆豆该洗澡了"));
        steps(DisplayNoticeActivity.class, "tap 查看详情");
        assertEquals("今天该洗澡了", text("tv_distance_desc"));
        steps(DisplayNoticeActivity.class, "tap #tv_complete", "tap 确定");
        assertEquals("距离下次洗澡还有14天", text("tv_distance_desc"));
    }

    @Test
    public void aNoticeDueWithTheAppInTheBackgroundIsANotificationThatOpensIt() throws Exception {
        openSpace("13800220014", "secret14", false);
        steps(PetNoticeListActivity.class, "tap #tab_info_layout", "tap #tip_layout_reminded", "tap #notice_layout");
        steps(NoticeCommonActivity.class, "tap 洗澡", "tap #bottom_view");
        // a bath today, saved, a moment on the list, then the home key: it comes due with the app in the background
        steps(PetNoticeListActivity.class, "tap #time_layout", "tap #done", "tap 保存", "wait 3000", "home");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(notification -> "豆豆该洗澡了".equals(shadowOf(notification).getContentText().toString())));
        steps(DisplayNoticeActivity.class, "notice 豆豆该洗澡了");
        assertEquals("豆豆", text("pet_name"));
        assertEquals("今天该洗澡了", text("tv_distance_desc"));
    }

    @Test
    public void aClosedNoticeSetAgainWithItsOldDataShowsOpenOnTheList() throws Exception {
        signUp("13800220031", "secret31");
        PetBean pet = addPet("豆豆", 101, "2020-3-7");
        Answer<Boolean> worms = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 2, 0, 0, tomorrow() - 30 * 86400000L, tomorrow() + 60 * 86400000L, 0, worms);
        Answer<Boolean> closed = new Answer<>();
        NoticeController.getInstance().petNoticeClose(me(), pet.id, 2, closed);
        assertTrue(worms.get() && closed.get());
        logOut();
        firstRun("13800220031", "secret31", false);
        steps(MyPetListActivity.class, "tap #me", "tap 我的宠物");
        steps(PetSpaceActivity.class, "tap 豆豆");
        steps(PetNoticeListActivity.class, "tap #tab_info_layout", "tap #tip_layout_reminded", "tap #notice_layout");
        steps(PetNoticeWebViewActivity.class, "tap 体内驱虫");
        // its old data taken again: back on the list it shows open
        steps(PetNoticeListActivity.class, "tap #bottom_view", "tap 是");
        View row = (View) mScreens.find("体内驱虫").getParent().getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_add).getVisibility());
    }

    @Test
    public void anOverdueNoticeShowsTheDaysItIsOverdue() throws Exception {
        signUp("13800220032", "secret32");
        PetBean pet = addPet("豆豆", 101, "2020-3-7");
        long due = System.currentTimeMillis() - 3 * 86400000L;
        Answer<Boolean> bath = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 4, 0, 0, 0, due, 0, bath);
        assertTrue(bath.get());
        logOut();
        firstRun("13800220032", "secret32", false);
        DisplayNoticeActivity.launch(mScreens.top(), 4, pet.id, due);
        show(DisplayNoticeActivity.class);
        assertEquals("已过期3天,请尽快洗澡", text("tv_distance_desc"));
        // opened as the notice command opens it, the last bath, two days ago, chosen on the picker: kept on the server and shown
        String day = TimeUtils.timeFormat3(System.currentTimeMillis() - 2 * 86400000L);
        DisplayNoticeActivity.launch(mScreens.top(), 4, pet.id);
        steps(DisplayNoticeActivity.class, "wait 1000", "tap #update_time", "date #date_picker " + day, "tap #done");
        assertEquals(day, text("last_finish_time"));
        Answer<GetPetNoticeHistoryBean> info = new Answer<>();
        NoticeController.getInstance().getPetNoticeInfo(me(), pet.id, 4, info);
        assertEquals(day, TimeUtils.timeFormat3(info.get().notice.lastFinishTime));
    }

    @Test
    public void addedPetsShowOnTheMeTabAndInMyPetsInTheirOrder() throws Exception {
        firstRun("13800220001", "secret1", true);
        photo();
        photo();
        steps(AddPetActivity.class, "tap #me", "tap 我的宠物", "tap #done_button");
        assertEquals("请添加宠物头像", ShadowToast.getTextOfLatestToast());
        steps(PhotoCropActivity.class, "tap #profile_image", "tap 手机相册选取", "tap ImageView");
        steps(AddPetActivity.class, "tap #done");
        steps(AddPetActivity.class, "tap #done_button");
        assertEquals("请添加宠物昵称", ShadowToast.getTextOfLatestToast());
        // the breed from the races, the hot breeds, then all the race's breeds
        steps(PetBreedChoiceTwoActivity.class, "type #petname_edit 旺财", "tap #boy_layout", "tap #breed_layout", "tap 狗狗");
        steps(PetBreedChoiceThreeActivity.class, "tap 全部狗狗品种");
        steps(AddPetActivity.class, "tap 柴犬");
        assertEquals("柴犬", text("choice_breed"));
        steps(MainActivity.class, "tap #birthday_layout", "tap #done", "tap #done_button");
        assertEquals(1, ((ViewGroup) mScreens.find("add_pets_layout")).getChildCount());

        steps(AddPetActivity.class, "tap 我的宠物", "tap #add");
        steps(PhotoCropActivity.class, "tap #profile_image", "tap 手机相册选取", "tap ImageView 2");
        steps(AddPetActivity.class, "tap #done");
        steps(PetBreedChoiceTwoActivity.class, "type #petname_edit 咪咪", "tap #girl_layout", "tap #breed_layout", "tap 猫咪");
        steps(MyPetListActivity.class, "tap 布偶猫", "tap #birthday_layout", "tap #done", "tap #done_button");
        ListView pets = (ListView) mScreens.find("pets_recycler_view");
        assertEquals(3, pets.getChildCount());
        assertEquals("旺财", ((TextView) pets.getChildAt(0).findViewById(R.id.nickname)).getText().toString());
        assertEquals("咪咪", ((TextView) pets.getChildAt(1).findViewById(R.id.nickname)).getText().toString());
        assertEquals("布偶猫", me().getPets().get(1).breed.name);
        assertTrue(me().getPets().get(0).icon.startsWith("http://api.example/file/"));

        // one deleted from its edit screen: the list keeps the other
        steps(EditPetInfoActivity.class, "tap 旺财", "tap #edit_view");
        steps(MyPetListActivity.class, "tap #delete_pet", "tap 删除");
        assertFalse(mScreens.has("旺财"));
        assertTrue(mScreens.has("咪咪"));
    }

    @Test
    public void myPetsRecreatedLeavesTheOldScreenOffTheEventBus() throws Exception {
        signUp("13800220033", "secret33");
        ActivityController<MyPetListActivity> pets = Robolectric.buildActivity(MyPetListActivity.class).setup();
        MyPetListActivity old = pets.get();
        // a rotation destroys the screen without finishing it
        pets.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(old));
        assertTrue(EventBusUtil.getInstance().getCommonEventBus().isRegistered(pets.get()));
    }

    @Test
    public void aDeletedPetsSpaceIsRefusedWithTheCodeThatClosesIt() throws Exception {
        signUp("13800220002", "secret2");
        PetBean pet = addPet("大黄", 105, "2019-1-1");
        Answer<Boolean> deleted = new Answer<>();
        PetController.getInstance().delPet(me(), pet.id, deleted);
        assertTrue(deleted.get());
        Answer<GetPetDetailBean> space = new Answer<>();
        PetController.getInstance().getPetDetail(me(), false, pet.id, space);
        assertEquals(6205, space.error().getCode());
    }

    @Test
    public void editsAreKeptWhenTheAppLogsInAnew() throws Exception {
        signUp("13800220003", "secret3");
        PetBean pet = addPet("豆豆", 101, "2020-3-7");
        Answer<Boolean> name = new Answer<>();
        PetController.getInstance().updatePetName(me(), pet.id, "豆包", name);
        Answer<Boolean> gender = new Answer<>();
        PetController.getInstance().updatePetGender(me(), pet.id, 1, 2, gender);
        PetBreedBean husky = new PetBreedBean();
        husky.id = 103;
        husky.raceId = 1;
        husky.name = "哈士奇";
        Answer<Boolean> breed = new Answer<>();
        PetController.getInstance().updatePetBreed(me(), pet.id, null, husky, breed);
        Answer<Boolean> birthday = new Answer<>();
        PetController.getInstance().updatePetBirthday(me(), pet.id, "2019-5-4", birthday);
        Answer<Boolean> home = new Answer<>();
        PetController.getInstance().updateGoHomeTime(me(), pet.id, "2019-8-1", home);
        Answer<Boolean> weight = new Answer<>();
        PetController.getInstance().updatePetWeight(me(), pet.id, 0, 12, weight);
        File photo = picture();
        String avatar = upload(photo);
        Answer<Boolean> icon = new Answer<>();
        PetController.getInstance().updatePetIcon(me(), pet.id, photo.getPath(), avatar, icon);
        assertTrue(name.get() && gender.get() && breed.get() && birthday.get() && home.get() && weight.get() && icon.get());

        logOut();
        assertTrue(logIn("13800220003", "secret3").get());
        Answer<UserInfoBean> info = new Answer<>();
        UserController.getInstance().getMyUserInfo(me(), false, info);
        PetBean kept = info.get().pets.get(0);
        assertEquals("豆包", kept.name);
        assertTrue(kept.isBoy() && kept.isSterilization());
        assertEquals("哈士奇", kept.breed.name);
        assertEquals("2019-05-04", TimeUtils.timeFormat3(kept.birthday));
        assertEquals("2019-08-01", TimeUtils.timeFormat3(kept.goHomeTime));
        assertEquals(avatar, kept.icon);
        assertEquals(12, detail(pet.id).weight);
    }

    @Test
    public void aWeightChangedForThePetShowsOnItsEditScreen() throws Exception {
        openSpace("13800220015", "secret15", false);
        steps(EditPetInfoActivity.class, "tap #edit_view");
        Answer<Boolean> weight = new Answer<>();
        PetController.getInstance().updatePetWeight(me(), me().getPets().get(0).id, 0, 12, weight);
        assertTrue(weight.get());
        mScreens.run(500);
        assertEquals("12kg", text("weight"));
    }

    @Test
    public void recordsOfAPetSpaceAreAddedFromItsMenuListedAndDeleted() throws Exception {
        openSpace("13800220004", "secret4", false);
        // the floating menu's entries: an event from its list, and a text
        steps(PetSpaceActivity.class, "tap #tip_layout_records", "tap ImageView 3", "tap 事项", "tap 洗了个澡");
        steps(EventPublishActivity.class, "tap ImageView 3", "tap 文字");
        steps(PetSpaceActivity.class, "type #editText 今天学会了握手", "tap 发布");
        assertEquals(Arrays.asList("今天学会了握手", "洗了个澡", "豆豆加入了有宠"), records());

        // the server's own record of the pet's arrival is not deleted; the text is
        longPress("豆豆加入了有宠");
        steps(PetSpaceActivity.class, "tap 删除");
        assertEquals("系统记录不能删除", ShadowToast.getTextOfLatestToast());
        longPress("今天学会了握手");
        steps(PetSpaceActivity.class, "tap 删除", "wait 1000");
        assertEquals(Arrays.asList("洗了个澡", "豆豆加入了有宠"), records());
    }

    /** The records the pet's space shows, top first. */
    private List<String> records() {
        View list = mScreens.find("content");
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        List<String> records = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) list).getChildCount(); i++) {
            TextView content = (TextView) ((RecyclerView) list).getChildAt(i).findViewById(R.id.content);
            if (content != null) {
                records.add(content.getText().toString());
            }
        }
        return records;
    }

    @Test
    public void aPhotoFromThePetsMenuIsSharedAsItsAndShownInItsAlbum() throws Exception {
        openSpace("13800220013", "secret13", false);
        photo();
        steps(PhotoPrettifyActivity.class, "tap #tip_layout_records", "tap ImageView 3", "tap 拍照", "tap 相册", "tap ImageView");
        steps(SharePublishActivity.class, "tap 下一步");
        steps(PetSpaceActivity.class, "type #editText 我家豆豆", "tap 发布");
        assertEquals(Arrays.asList("我家豆豆", "豆豆加入了有宠"), records());

        // the album (the grid) and, opened anew, the records and the card's count from the server
        steps(PetSpaceActivity.class, "tap #switch_mode");
        assertTrue(mScreens.has("icon1"));
        steps(MyPetListActivity.class, "back");
        steps(PetSpaceActivity.class, "tap 豆豆");
        assertEquals(Arrays.asList("我家豆豆", "豆豆加入了有宠"), records());
        steps(PetCardActivity.class, "tap #title_bar_right");
        assertEquals("1", text("share_num"));
    }

    /** Holds a finger on a list row (its long click). */
    private void longPress(String text) {
        View row = mScreens.find(text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        System.out.println("> long press " + text);
        assertTrue(row.performLongClick());
        mScreens.run(500);
    }

    @Test
    public void petFoodOfTheRaceIsListedShownAndChosen() throws Exception {
        signUp("13800220005", "secret5");
        PetBean pet = addPet("花花", 201, "2021-4-4");
        Answer<GetPetFoodListBean> foods = new Answer<>();
        PetController.getInstance().getPetFoodList(me(), pet.breed.raceId, foods);
        assertEquals(2, foods.get().foods.size());
        PetFoodBean food = foods.get().foods.get(0);
        Answer<PetFoodBean> shown = new Answer<>();
        PetController.getInstance().getPetFoodDetail(me(), food.id, shown);
        assertEquals("海洋鱼成猫粮", shown.get().name);

        Answer<Boolean> chosen = new Answer<>();
        PetController.getInstance().updatePetFood(me(), pet.id, null, food, chosen);
        assertTrue(chosen.get());
        assertEquals(food.id, detail(pet.id).food.id);
    }

    @Test
    public void breedOfAnotherRaceDropsTheFoodAndTheNotices() throws Exception {
        signUp("13800220006", "secret6");
        PetBean pet = addPet("团子", 201, "2021-4-4");
        PetFoodBean food = new PetFoodBean();
        food.id = 401;
        Answer<Boolean> chosen = new Answer<>();
        PetController.getInstance().updatePetFood(me(), pet.id, null, food, chosen);
        Answer<Boolean> opened = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 4, 0, 0, 0, tomorrow(), 0, opened);
        assertTrue(chosen.get() && opened.get());
        PetBreedBean sameRace = new PetBreedBean();
        sameRace.id = 202;
        sameRace.raceId = 2;
        Answer<Boolean> changed = new Answer<>();
        PetController.getInstance().updatePetBreed(me(), pet.id, detail(pet.id).food, sameRace, changed);
        assertTrue(changed.get());
        assertEquals(1, detail(pet.id).notices.size());

        PetBreedBean dog = new PetBreedBean();
        dog.id = 104;
        dog.raceId = 1;
        Answer<Boolean> otherRace = new Answer<>();
        PetController.getInstance().updatePetBreed(me(), pet.id, detail(pet.id).food, dog, otherRace);
        assertTrue(otherRace.get());
        GetPetDetailBean detail = detail(pet.id);
        assertNull(detail.food);
        assertTrue(detail.notices.isEmpty());
    }

    private static long tomorrow() {
        return System.currentTimeMillis() + 86400000L;
    }

    @Test
    public void noticesAreSetListedDoneClosedAndSetAgain() throws Exception {
        signUp("13800220007", "secret7");
        PetBean pet = addPet("毛毛", 101, "2020-1-1");
        long next = tomorrow();
        Answer<Boolean> bath = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 4, 0, 0, 0, next, 1, bath);
        Answer<Boolean> worms = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 2, 0, 0, next - 30 * 86400000L, next + 60 * 86400000L, 0, worms);
        assertTrue(bath.get() && worms.get());
        assertEquals(2, detail(pet.id).notices.size());

        Answer<GetPetNoticeHistoryBean> done = new Answer<>();
        NoticeController.getInstance().petNoticeFinish(me(), pet.id, 4, done);
        PetNoticeBean finished = done.get().notice;
        // bathing comes again 14 days after it was done
        assertEquals(14, Math.round((finished.nextTime - finished.lastFinishTime) / 86400000.0));
        assertTrue(finished.lastFinishTime >= System.currentTimeMillis() - 60000);

        Answer<Boolean> closed = new Answer<>();
        NoticeController.getInstance().petNoticeClose(me(), pet.id, 4, closed);
        assertTrue(closed.get());
        Answer<GetPetNoticeHistoryBean> info = new Answer<>();
        NoticeController.getInstance().getPetNoticeInfo(me(), pet.id, 4, info);
        assertNull(info.get().notice);
        assertEquals(1, detail(pet.id).notices.size());

        Answer<GetPetNoticeHistoryBean> history = new Answer<>();
        NoticeController.getInstance().getPetNoticeHistory(me(), pet.id, 4, history);
        assertEquals(finished.nextTime, history.get().notice.nextTime);
        Answer<GetPetNoticeHistoryBean> reopened = new Answer<>();
        NoticeController.getInstance().petNoticeReOpen(me(), pet.id, 4, reopened);
        assertTrue(reopened.get().notice.isOpen);
        assertEquals(2, detail(pet.id).notices.size());
    }

    @Test
    public void anotherUsersPetsAreListedAndTheirSpacesShown() throws Exception {
        long owner = signUp("13800220010", "secret10").user.uid;
        addPet("大黄", 105, "2019-1-1");
        addPet("小白", 203, "2022-6-1");
        logOut();
        firstRun("13800220011", "secret11", true);
        OtherPetListActivity.launch(mScreens.top(), owner, "大黄的主人");
        show(OtherPetListActivity.class);
        assertTrue(mScreens.has("大黄") && mScreens.has("小白"));
        assertEquals("中华田园猫", ((TextView) ((View) mScreens.find("小白").getParent()).findViewById(R.id.type)).getText());

        // another's pet: no editing, no floating menu, its owner shown
        steps(PetSpaceActivity.class, "tap 小白");
        assertTrue(mScreens.has("小白加入了有宠") && mScreens.has("user_info_layout"));
        assertFalse(mScreens.has("edit_view") || mScreens.has("tip_layout_records"));
        steps(PetSpaceActivity.class, "tap #tab_info_layout");
        assertEquals("女孩", text("gender"));
        assertEquals("未填写", text("food"));
    }

    @Test
    public void onlyADueNoticeIsPushedAndInTheBackgroundItIsANotification() throws Exception {
        signUp("13800220012", "secret12");
        waitFor(() -> MessagePushController.getInstance().isLogin());
        PetBean pet = addPet("阿福", 101, "2020-1-1");
        Answer<Boolean> later = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 7, 0, 0, 0, tomorrow() + 86400000L, 1, later);
        Answer<Boolean> today = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 4, 0, 0, 0, System.currentTimeMillis(), 0, today);
        assertTrue(later.get() && today.get());

        // no screen is open: the notice comes as a notification, which opens DisplayNoticeActivity
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(notification -> shadowOf(notification).getContentText().toString().startsWith("阿福")));
        mScreens.run(2000);
        // the pet's notices among them (a new user's welcome notice comes too): the due one only
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            shown.add(shadowOf(notification).getContentText().toString());
        }
        shown.removeIf(text -> !text.startsWith("阿福"));
        assertEquals(Arrays.asList("阿福该洗澡了"), shown);
    }
}
