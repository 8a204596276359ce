package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
import callara.client.android.petstar.UserFlow;
import callara.client.android.utils.TimeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of pets and pet care notices, through PetController and NoticeController against the
 * server stand-in. The tests run in the order of their names: the one of the chat connection's
 * push first, while the app has not yet switched accounts (its connection takes long to log in
 * again after several switches).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetsTest extends UserFlow {

    /** Each test starts signed out, as a new user's app. */
    @After
    public void signOut() {
        logOut();
    }

    private Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** Uploads a picture as AddPetActivity does, then adds the pet with it. */
    private PetBean addPet(String name, long breed, String birthday) throws Exception {
        File photo = File.createTempFile("pet", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        Answer<String> uploaded = new Answer<>();
        UploadController.getInstance().uploadFile(me(), 1, photo.getPath(), uploaded);
        String icon = uploaded.get();
        Answer<Boolean> added = new Answer<>();
        PetController.getInstance().addPet(me(), name, icon, 2, breed, birthday, null, added);
        assertTrue(added.get());
        List<PetBean> pets = me().getPets();
        return pets.get(pets.size() - 1);
    }

    private GetPetDetailBean detail(long petId) {
        Answer<GetPetDetailBean> answer = new Answer<>();
        PetController.getInstance().getPetDetail(me(), false, petId, answer);
        return answer.get();
    }

    @Test
    public void addedPetsShowInMyPetsInTheirOrder() throws Exception {
        signUp("13800220001", "secret1");
        PetBean first = addPet("旺财", 101, "2020-3-7");
        PetBean second = addPet("咪咪", 202, "2021-11-20");

        Answer<UserInfoBean> info = new Answer<>();
        UserController.getInstance().getMyUserInfo(me(), false, info);
        List<PetBean> pets = info.get().pets;
        assertEquals(2, pets.size());
        assertEquals("旺财", pets.get(0).name);
        assertEquals("咪咪", pets.get(1).name);
        assertEquals("布偶猫", pets.get(1).breed.name);
        assertEquals(2, pets.get(1).breed.raceId);
        assertTrue(pets.get(0).icon.startsWith("https://api.example/file/"));
        assertEquals(first.id, me().getPets().get(0).id);
        assertEquals(second.id, me().getPets().get(1).id);
    }

    @Test
    public void deletingAPetLeavesTheOthers() throws Exception {
        signUp("13800220002", "secret2");
        PetBean first = addPet("大黄", 105, "2019-1-1");
        PetBean second = addPet("小黑", 103, "2022-6-1");

        Answer<Boolean> deleted = new Answer<>();
        PetController.getInstance().delPet(me(), first.id, deleted);
        assertTrue(deleted.get());
        assertEquals(1, me().getPets().size());
        Answer<UserInfoBean> info = new Answer<>();
        UserController.getInstance().getMyUserInfo(me(), false, info);
        assertEquals(1, info.get().pets.size());
        assertEquals(second.id, info.get().pets.get(0).id);
        // its space is gone with it: the server's code for a deleted pet, which closes PetSpaceActivity
        Answer<GetPetDetailBean> space = new Answer<>();
        PetController.getInstance().getPetDetail(me(), false, first.id, space);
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
        assertTrue(name.get() && gender.get() && breed.get() && birthday.get() && home.get() && weight.get());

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
        assertEquals(12, detail(pet.id).weight);
    }

    @Test
    public void recordsOfAPetSpaceAreAddedListedAndDeleted() throws Exception {
        signUp("13800220004", "secret4");
        PetBean pet = addPet("球球", 102, "2021-2-2");
        Answer<PetEventListBean> events = new Answer<>();
        PetController.getInstance().petRecordEventList(me(), pet.id, events);
        PetEventBean bath = events.get().events.get(0);
        Answer<PetRecordBean> event = new Answer<>();
        PetController.getInstance().petRecordAddEvent(me(), pet.id, bath, event);
        assertEquals(4, event.get().type);
        Answer<PetRecordBean> text = new Answer<>();
        PetController.getInstance().petRecordAddText(me(), pet.id, "今天学会了握手", text);
        PetRecordBean textRecord = text.get();

        List<PetRecordBean> records = records(pet.id);
        assertEquals(3, records.size());
        assertEquals("今天学会了握手", records.get(0).content);
        assertEquals(bath.content, records.get(1).content);
        // the server's own record of the pet's arrival, which the space refuses to delete
        assertEquals(5, records.get(2).type);

        Answer<Boolean> deleted = new Answer<>();
        PetController.getInstance().petRecordDel(me(), pet, textRecord, deleted);
        assertTrue(deleted.get());
        assertEquals(2, records(pet.id).size());
    }

    private List<PetRecordBean> records(long petId) {
        Answer<GetUserRecordListBean> answer = new Answer<>();
        PetController.getInstance().getUserRecordList(me(), petId, 32, 0, answer);
        return answer.get().records;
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
    public void aNoticeWhoseDayHasComeIsPushed() throws Exception {
        signUp("13800220008", "secret8");
        waitFor(() -> MessagePushController.getInstance().isLogin());
        PetBean pet = addPet("阿福", 101, "2020-1-1");
        Answer<Boolean> later = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 7, 0, 0, 0, tomorrow() + 86400000L, 1, later);
        Answer<Boolean> today = new Answer<>();
        NoticeController.getInstance().petNoticeOpen(me(), pet.id, 4, 0, 0, 0, System.currentTimeMillis(), 0, today);
        assertTrue(later.get() && today.get());

        // the app is in the background: the notice comes as a notification that opens DisplayNoticeActivity
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() > 0);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("阿福该洗澡了", shadowOf(shown).getContentText().toString());
        assertEquals(1, shadowOf(notifications).size());
    }
}
