package callara.client.android.petstar.ui.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.AdoptInfoBean;
import callara.client.android.library.bean.AdoptMateReviewBean;
import callara.client.android.library.bean.ImageListBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.AdoptMateReviewResultBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.library.http.bean.GetAdoptListBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
import callara.client.android.library.http.bean.GetMateListBean;
import callara.client.android.petstar.UserFlow;
import callara.client.android.petstar.ui.find.adopt.AdoptDetailActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPetActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPetChoiceActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPetFillterActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPetPerfectInfoActivity;
import callara.client.android.petstar.ui.find.adopt.AdoptPublishActivity;
import callara.client.android.petstar.ui.find.mate.MateDetailActivity;
import callara.client.android.petstar.ui.find.mate.MatePetActivity;
import callara.client.android.petstar.ui.find.mate.MatePetChoiceActivity;
import callara.client.android.petstar.ui.find.mate.MatePublishActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.moments.NearPetFilterChoiceRaceActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.me.ChoiceCityActivity;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceTwoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.utils.ActivitiesHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

/**
 * Adoption and mating posts from the services tab (领养, 配对) through their screens, against the
 * server stand-in; the posts another user sees are published through the app by a user signed up
 * through it.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdoptMateTest extends UserFlow {
    /** Cities of provinces.json (the server keeps the posts of all the tests: each list test has a city of its own). */
    private static final int BEIJING = 101;
    private static final int TIANJIN = 201;
    private static final int SHANGHAI = 301;
    private static final int CHONGQING = 401;
    private static final int TAIYUAN = 601;

    /** Each test leaves the app closed and signed out, as a new user finds it. */
    @After
    public void closeAndSignOut() {
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
    }

    /** A controller call's answer (AppHarness.Answer, made from this package). */
    private static <T> Answer<T> answer() {
        return new Answer<T>() {
        };
    }

    private static Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    private static File picture() throws Exception {
        File photo = File.createTempFile("pet", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** A pet added as the add-pet screen adds it (its avatar uploaded first). */
    private PetBean addPet(String name, int gender, long breed) throws Exception {
        Answer<String> uploaded = answer();
        UploadController.getInstance().uploadFile(me(), 1, picture().getPath(), uploaded);
        Answer<Boolean> added = answer();
        PetController.getInstance().addPet(me(), name, uploaded.get(), gender, breed, "2020-3-7", null, added);
        assertTrue(added.get());
        List<PetBean> pets = me().getPets();
        return pets.get(pets.size() - 1);
    }

    /** Gallery pictures as the publish screens hand them on: files. */
    private static LinkedList<Uri> pictures(int count) throws Exception {
        LinkedList<Uri> pictures = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            pictures.add(Uri.fromFile(picture()));
        }
        return pictures;
    }

    /** An adoption post as AdoptPublishActivity sends it, in a city (its place unknown). */
    private long adopt(PetBean pet, String introduce, String content, int cityId, long lat, long lng) throws Exception {
        Answer<ImageListBean> published = answer();
        AdoptMateController.getInstance().publishAdopt(me(), pet.id, 2, 2, 1, introduce, pictures(1), content, cityId, lat, lng,
                cityId == BEIJING ? "北京 北京" : "", published);
        return published.get().id;
    }

    private long mate(PetBean pet, String content) throws Exception {
        Answer<ImageListBean> published = answer();
        AdoptMateController.getInstance().publishMate(me(), pet.id, pictures(1), content, BEIJING, 0, 0, "北京 北京", published);
        return published.get().id;
    }

    private AdoptDetailBean adoptDetail(long id) {
        Answer<GetAdoptDetailBean> detail = answer();
        AdoptMateController.getInstance().getAdoptDetail(me(), id, detail);
        return detail.get().adoptInfo;
    }

    /** The adoption list as AdoptPetActivity asks for it. */
    private GetAdoptListBean adopts(int cityId, long breedId, long raceId, int gender, int sort, long lat, long lng, int page) {
        Answer<GetAdoptListBean> list = answer();
        AdoptMateController.getInstance().getAdoptPetsList(me(), false, cityId, "", 0, "", breedId, raceId, gender, sort, lat, lng,
                page, 20, page, list);
        return list.get();
    }

    private static List<Long> ids(GetAdoptListBean list) {
        List<Long> ids = new ArrayList<>();
        for (AdoptInfoBean adopt : list.adopts) {
            ids.add((long) adopt.adoptInfo.id);
        }
        return ids;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs up through the app's controllers, as the register screens do, and waits for the app's sign-in to end. */
    private long newUser(String phone, String password) {
        long uid = signUp(phone, password).user.uid;
        waitFor(() -> MessagePushController.getInstance().isLogin());
        return uid;
    }

    /**
     * Scrolls a list down by its height as a finger beside what floats over its foot does (the
     * publish button, the comment bar), where Screens' drag starts.
     */
    private void scrollDown(String id) {
        RecyclerView list = (RecyclerView) mScreens.find(id);
        list.scrollBy(0, list.getHeight());
        mScreens.run(500);
    }

    /** Waits until the screen shows all these texts (or ids). */
    private void shows(String... texts) {
        try {
            waitFor(() -> Arrays.stream(texts).allMatch(mScreens::has));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + Arrays.toString(texts) + "\n" + mScreens.describe(), e);
        }
    }

    /** Another user on the same phone: the app closed, signed out and in, then opened from its icon. */
    private void switchTo(String phone, String password) throws Exception {
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
        assertTrue(logIn(phone, password).get());
        waitFor(() -> MessagePushController.getInstance().isLogin());
        mScreens.launch();
        show(MainActivity.class);
    }

    @Test
    public void aNewUserAddsAPetAndPublishesItForAdoptionWithGalleryPictures() throws Exception {
        firstRun("13800250001", "secret1", true);
        step("photo " + picture().getPath());
        step("photo " + picture().getPath());
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        // the posts of Taiyuan: none yet
        steps(ChoiceCityActivity.class, "tap #head_view", "tap 山西");
        steps(AdoptPetActivity.class, "tap 太原");
        shows("当前城市：山西 太原", "尚无用户发布领养哦");
        // no pet yet: the add-pet screen first
        steps(AdoptPetActivity.class, "tap #publish_adopt_layout");
        shows("您需要添加宠物才能发布领养");
        steps(AddPetActivity.class, "tap 确定");
        steps(PhotoCropActivity.class, "tap #profile_image", "tap 手机相册选取", "tap ImageView");
        steps(AddPetActivity.class, "tap #done");
        steps(PetBreedChoiceTwoActivity.class, "type #petname_edit 旺财", "tap #boy_layout", "tap #breed_layout", "tap 狗狗");
        steps(PetBreedChoiceThreeActivity.class, "tap 全部狗狗品种");
        steps(AddPetActivity.class, "tap 柴犬");
        steps(AdoptPetPerfectInfoActivity.class, "tap #birthday_layout", "tap #done", "tap #done_button");
        assertEquals("柴犬", text("breed_tv"));
        steps(AdoptPublishActivity.class, "tap #sterilization_y", "tap #immune_n", "tap #worms_unknown",
                "type #description_edit 很乖的柴犬", "tap 下一步");
        step("tap 发布");
        assertEquals("请填写领养要求", toast());
        step("type #content 希望找个有院子的家");
        step("tap 发布");
        assertEquals("请添加宠物的照片", toast());
        steps(MultiImageSelectorActivity.class, "tap #img", "tap 从手机相册选择");
        steps(AdoptPublishActivity.class, "tap ImageView", "tap ImageView 2", "tap 完成(2/6)");
        // the phone's place is not known: the city is asked for first
        steps(ChoiceCityActivity.class, "tap 发布", "tap 山西");
        steps(AdoptPublishActivity.class, "tap 太原");
        assertEquals("山西 太原", text("location"));
        steps(AdoptPetActivity.class, "tap 发布");
        shows("领养信息已经发布成功,\n审核状态请在我的帖子中查看");
        step("tap 取消");
        shows("旺财", "很乖的柴犬");
        // a pet posted today once
        steps(AdoptPetChoiceActivity.class, "tap #publish_adopt_layout", "tap 旺财");
        assertEquals("旺财 今天已发布过领养,请选择其他宠物", toast());

        AdoptDetailBean post = adopts(TAIYUAN, 0, 0, 0, 1, 0, 0, 1).adopts.get(0).adoptInfo;
        assertEquals(me().getUid(), post.user.uid);
        assertEquals("旺财", post.pet.name);
        assertEquals(Arrays.asList("已绝育", "未免疫", "驱虫不详"), Arrays.asList(post.getSterilization(), post.getImmunity(), post.getInDisinfestation()));
        assertEquals("希望找个有院子的家", post.content);
        assertEquals("山西 太原", post.address);
        assertEquals(2, post.imageUrls.size());
        assertTrue(post.imageUrls.get(1).startsWith("http://api.example/file/"));
    }

    @Test
    public void theListPagesOnScrollAndItsFilterKeepsTheKindGenderAndCityAsked() throws Exception {
        newUser("13800250002", "secret2");
        PetBean dog = addPet("大黄", 1, 104);
        for (int i = 0; i < 21; i++) {
            adopt(dog, "第" + i + "只", "找个好人家", TIANJIN, 0, 0);
        }
        logOut();
        newUser("13800250003", "secret3");
        adopt(addPet("咪咪", 2, 202), "布偶找家", "要爱猫的人", CHONGQING, 0, 0);
        logOut();

        firstRun("13800250003", "secret3", false);
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        assertEquals("当前城市： 不限", text("city_tv"));
        shows("布偶找家", "第20只");
        // twenty a page, the next on scrolling to the end
        for (int i = 0; i < 30 && !mScreens.has("第0只"); i++) {
            scrollDown("recycler_view");
        }
        assertTrue(mScreens.has("第0只"));

        // cats (a race, as the breed choice offers it), girls
        steps(NearPetFilterChoiceRaceActivity.class, "tap 筛选", "tap #breed_ly");
        steps(PetBreedChoiceThreeActivity.class, "tap 猫咪");
        steps(AdoptPetFillterActivity.class, "tap 猫咪");
        steps(AdoptPetActivity.class, "tap #sex_girl", "tap 确定");
        waitFor(() -> !mScreens.has("第20只"));
        assertTrue(mScreens.has("布偶找家"));
        // and in Tianjin: none
        steps(EditLocationActivity.class, "tap 筛选", "tap #city_ly");
        steps(ChoiceCityActivity.class, "tap 天津");
        steps(AdoptPetFillterActivity.class, "tap 天津");
        assertEquals("天津 天津", text("tv_city"));
        steps(AdoptPetActivity.class, "tap 确定");
        shows("尚无用户发布领养哦");
        assertEquals("当前城市：天津 天津", text("city_tv"));
        // any kind and gender in Tianjin: the dogs
        steps(NearPetFilterChoiceRaceActivity.class, "tap 筛选", "tap #breed_ly");
        steps(AdoptPetFillterActivity.class, "tap 不限");
        steps(AdoptPetActivity.class, "tap #sex_other", "tap 确定");
        shows("第20只");
        assertFalse(mScreens.has("布偶找家"));

        // a breed and a gender through the list's own call
        assertEquals(21, adopts(TIANJIN, 104, 1, 1, 1, 0, 0, 1).count);
        assertEquals(0, adopts(TIANJIN, 104, 1, 2, 1, 0, 0, 1).count);
        assertEquals(0, adopts(TIANJIN, 0, 2, 0, 1, 0, 0, 1).count);
        assertEquals(1, adopts(CHONGQING, 0, 2, 0, 1, 0, 0, 1).count);
        assertEquals(1, adopts(TIANJIN, 0, 0, 0, 1, 0, 0, 2).adopts.size());
    }

    @Test
    public void byDistanceTheNearestComeFirstAndPostsWithNoPlaceLast() throws Exception {
        newUser("13800250004", "secret4");
        PetBean dog = addPet("小白", 1, 101);
        long far = adopt(dog, "远", "", SHANGHAI, 39_900_000, 116_400_000);
        long unknown = adopt(dog, "不知道", "", SHANGHAI, 0, 0);
        long near = adopt(dog, "近", "", SHANGHAI, 39_910_000, 116_410_000);

        GetAdoptListBean nearest = adopts(SHANGHAI, 0, 0, 0, 2, 39_910_000, 116_400_000, 1);
        assertEquals(Arrays.asList(near, far, unknown), ids(nearest));
        assertEquals(854, nearest.adopts.get(0).distance, 5);
        assertEquals(1112, nearest.adopts.get(1).distance, 5);
        assertEquals(-1, nearest.adopts.get(2).distance);
        // by time, newest first; the phone's place unknown: no distance
        GetAdoptListBean newest = adopts(SHANGHAI, 0, 0, 0, 1, 0, 0, 1);
        assertEquals(near, newest.adopts.get(0).adoptInfo.id);
        assertEquals(-1, newest.adopts.get(0).distance);
    }

    @Test
    public void aSecondUserCommentsOnAnAdoptionTheOwnerRepliesAndTheyDeleteTheirComment() throws Exception {
        newUser("13800250005", "secret5");
        adopt(addPet("豆豆", 2, 201), "亲人的英短", "只给爱猫人", BEIJING, 0, 0);
        logOut();
        newUser("13800250006", "secret6");
        logOut();

        firstRun("13800250006", "secret6", false);
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        steps(AdoptDetailActivity.class, "tap 亲人的英短");
        shows("亲人的英短", "北京 北京", "我要领养");
        step("scroll #list_view");
        shows("只给爱猫人");
        step("tap 评论");
        step("type #message_edit 好可爱");
        step("tap #done_input_text");
        // the new comment is added at the list's foot
        mScreens.run(1500);
        scrollDown("list_view");
        shows("好可爱");

        // the owner is told of it, sees it and replies
        switchTo("13800250005", "secret5");
        waitFor(() -> me().getLocalChatStore().getChatByChaterId(0, -999) != null);
        ChatModel comments = me().getLocalChatStore().getChatByChaterId(0, -999);
        assertTrue(comments.getReceiveUnReadMessageCountRequestBody().content.endsWith("评论了你：好可爱"));
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        steps(AdoptDetailActivity.class, "tap 亲人的英短");
        step("scroll #list_view");
        shows("1条评论");
        step("tap 好可爱");
        step("type #message_edit 谢谢");
        step("tap #done_input_text");
        mScreens.run(1500);
        scrollDown("list_view");
        shows("2条评论");

        // the second user deletes their comment; the reply stays
        switchTo("13800250006", "secret6");
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        steps(AdoptDetailActivity.class, "tap 亲人的英短");
        step("scroll #list_view");
        assertTrue(mScreens.find("好可爱").performLongClick());
        mScreens.run(500);
        step("tap 删除");
        waitFor(() -> "删除成功".equals(toast()) && !mScreens.has("好可爱"));
        Answer<AdoptMateReviewListBean> reviews = answer();
        AdoptMateController.getInstance().getAdoptReviewList(me(), false, adopts(0, 0, 0, 0, 1, 0, 0, 1).adopts.get(0).adoptInfo.id, 0, 20, reviews);
        assertEquals(1, reviews.get().count);
        AdoptMateReviewBean reply = reviews.get().reviews.get(0);
        assertEquals("谢谢", reply.content);
        assertEquals(me().getUid(), reply.atUser.uid);
    }

    @Test
    public void theOwnerSetsTheAdoptionAdoptedUpdatesItAndDeletesIt() throws Exception {
        newUser("13800250007", "secret7");
        long id = adopt(addPet("球球", 1, 102), "爱玩球", "家里有人陪", BEIJING, 0, 0);
        String picture = adoptDetail(id).imageUrls.get(0);
        logOut();

        firstRun("13800250007", "secret7", false);
        step("photo " + picture().getPath());
        steps(AdoptPetActivity.class, "tap #services", "tap #adopt_layout");
        assertFalse(mScreens.has("status_icon"));
        steps(AdoptDetailActivity.class, "tap 爱玩球");
        assertFalse(mScreens.has("我要领养"));
        steps(AdoptDetailActivity.class, "tap #title_bar_right", "tap 设为\"已领养\"");
        assertEquals("设置成功", toast());
        assertEquals(4, adoptDetail(id).status);
        steps(AdoptPetPerfectInfoActivity.class, "tap #title_bar_right", "tap 修改");
        assertEquals("爱玩球", text("description_edit"));
        steps(AdoptPublishActivity.class, "type #description_edit 爱玩球也爱睡觉", "tap 下一步");
        assertEquals("家里有人陪", text("content"));
        // a picture added to the one kept
        steps(MultiImageSelectorActivity.class, "type #content 家里白天有人陪", "tap SimpleDraweeView 2", "tap 从手机相册选择");
        steps(ChoiceCityActivity.class, "tap ImageView", "tap 完成(1/5)", "tap 发布", "tap 北京");
        steps(AdoptPublishActivity.class, "tap 北京");
        steps(AdoptDetailActivity.class, "tap 发布");
        shows("家里白天有人陪");
        AdoptDetailBean updated = adoptDetail(id);
        assertEquals("爱玩球也爱睡觉", updated.introduce);
        assertEquals(2, updated.imageUrls.size());
        assertEquals(picture, updated.imageUrls.get(0));
        assertEquals(4, updated.status);
        steps(AdoptPetActivity.class, "tap #title_bar_right", "tap 删除");
        assertEquals("删除成功", toast());
        mScreens.run(2000);
        assertFalse(mScreens.has("爱玩球"));
        // a post gone: its detail says so and closes
        AdoptDetailActivity.launch(mScreens.top(), id);
        show(AdoptPetActivity.class);
        assertEquals("该领养信息已被删除", toast());
    }

    @Test
    public void aMatingPostIsPublishedListedFilteredCommentedAndDeleted() throws Exception {
        newUser("13800250008", "secret8");
        addPet("阿黄", 1, 105);
        logOut();
        firstRun("13800250008", "secret8", false);
        step("photo " + picture().getPath());
        steps(MatePetActivity.class, "tap #services", "tap #mate_layout");
        // the filter's city: Shijiazhuang, none there yet
        steps(ChoiceCityActivity.class, "tap 筛选", "tap #city_ly", "tap 河北");
        steps(AdoptPetFillterActivity.class, "tap 石家庄");
        steps(MatePetActivity.class, "tap 确定");
        shows("当前城市：河北 石家庄", "尚无用户发布配对哦");
        steps(MatePublishActivity.class, "tap #publish_adopt_layout", "tap 阿黄");
        step("type #content 找一只同品种的母狗");
        step("tap 发布");
        assertEquals("请添加宠物的照片", toast());
        steps(MultiImageSelectorActivity.class, "tap #img", "tap 从手机相册选择");
        steps(ChoiceCityActivity.class, "tap ImageView", "tap 完成(1/6)", "tap 发布", "tap 河北");
        steps(MatePublishActivity.class, "tap 石家庄");
        steps(MatePetActivity.class, "tap 发布");
        shows("配对信息已经发布成功, \n审核状态请在我的帖子中查看");
        step("tap 取消");
        shows("阿黄", "找一只同品种的母狗");
        // a pet posted today once
        steps(MatePetChoiceActivity.class, "tap #publish_adopt_layout", "tap 阿黄");
        assertEquals("阿黄 今天已发布过配对,请选择其他宠物", toast());
        steps(MatePetActivity.class, "tap #title_bar_left");
        // girls only: none
        steps(AdoptPetFillterActivity.class, "tap 筛选");
        assertEquals("河北 石家庄", text("tv_city"));
        steps(MatePetActivity.class, "tap #sex_girl", "tap 确定");
        shows("尚无用户发布配对哦");
        Answer<GetMateListBean> boys = answer();
        AdoptMateController.getInstance().getMatePetsList(me(), false, 501, "", 0, "", 105, 1, 1, 1, 0, 0, 1, 20, 1, boys);
        long id = boys.get().mates.get(0).mateInfo.id;

        // a second user comments, the owner deletes the post
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
        newUser("13800250009", "secret9");
        Answer<AdoptMateReviewResultBean> commented = answer();
        AdoptMateController.getInstance().mateReview(me(), 1, id, "我家有母狗", 0, 0, commented);
        commented.get();
        switchTo("13800250008", "secret8");
        steps(MatePetActivity.class, "tap #services", "tap #mate_layout");
        steps(MateDetailActivity.class, "tap 找一只同品种的母狗");
        step("scroll #list_view");
        shows("我家有母狗", "1条评论");
        steps(MatePetActivity.class, "tap #title_bar_right", "tap 删除");
        assertEquals("删除成功", toast());
        // out of the list (a list left empty shows so over the rows its cache had)
        mScreens.run(2000);
        assertTrue(mScreens.describe(), !mScreens.has("找一只同品种的母狗") || mScreens.has("尚无用户发布配对哦"));
        Answer<GetMateDetailBean> gone = answer();
        AdoptMateController.getInstance().getMateDetail(me(), id, gone);
        assertEquals("该配对信息已被删除", gone.error().getDetail());
    }

    @Test
    public void aPostsOwnerIsContactedByChatAndTheirSpaceFromThePost() throws Exception {
        newUser("13800250010", "secret10");
        PetBean pet = addPet("花花", 2, 203);
        adopt(pet, "花花找家", "", BEIJING, 0, 0);
        mate(pet, "花花找对象");
        long owner = me().getUid();
        logOut();
        newUser("13800250011", "secret11");
        logOut();

        firstRun("13800250011", "secret11", false);
        steps(AdoptDetailActivity.class, "tap #services", "tap #adopt_layout", "tap 花花找家");
        shows("花花找家", "我要领养");
        steps(UserMessageActivity.class, "tap 我要领养");
        assertEquals(owner, ((UserMessageActivity) mScreens.top()).getUid());
        steps(AdoptDetailActivity.class, "back");
        step("scroll #list_view");
        steps(UserSpaceActivity.class, "tap #publishIcon");
        assertEquals(owner, ((UserSpaceActivity) mScreens.top()).getUid());
        steps(AdoptPetActivity.class, "back", "tap #title_bar_left");
        steps(MateDetailActivity.class, "tap #title_bar_left", "tap #mate_layout", "tap 花花找对象");
        shows("花花找对象", "联系Ta");
        steps(UserMessageActivity.class, "tap 联系Ta");
        assertEquals(owner, ((UserMessageActivity) mScreens.top()).getUid());
    }

    @Test
    public void postsNeedOneOfMyPetsAndOnlyTheirOwnersChangeThemOrDeleteAComment() throws Exception {
        long owner = newUser("13800250012", "secret12");
        PetBean pet = addPet("多多", 1, 103);
        long adoptId = adopt(pet, "多多", "", BEIJING, 0, 0);
        long mateId = mate(pet, "多多");
        Answer<AdoptMateReviewResultBean> mine = answer();
        AdoptMateController.getInstance().adoptReview(me(), 1, adoptId, "主人的话", 0, 0, mine);
        long ownerReview = mine.get().reviewId;
        // the pets of today's posts, which the pet choices refuse
        Answer<PetListBean> posted = answer();
        AdoptMateController.getInstance().getAdoptPublishedList(me(), posted);
        assertEquals(pet.id, posted.get().pets.get(0).id);
        logOut();

        newUser("13800250013", "secret13");
        // with no pet of mine chosen the screens close; the server takes none but mine
        Answer<ImageListBean> noPet = answer();
        AdoptMateController.getInstance().publishAdopt(me(), 0, 0, 0, 0, "", pictures(1), "领养", BEIJING, 0, 0, "", noPet);
        assertEquals("用户没有该宠物", noPet.error().getDetail());
        Answer<ImageListBean> notMine = answer();
        AdoptMateController.getInstance().publishMate(me(), pet.id, null, "配对", BEIJING, 0, 0, "", notMine);
        assertEquals("用户没有该宠物", notMine.error().getDetail());
        Answer<PetListBean> none = answer();
        AdoptMateController.getInstance().getMatePublishedList(me(), none);
        assertTrue(none.get().pets.isEmpty());
        assertTrue(Robolectric.buildActivity(AdoptPetPerfectInfoActivity.class, new Intent(app, AdoptPetPerfectInfoActivity.class)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AdoptPublishActivity.class, new Intent(app, AdoptPublishActivity.class)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MatePublishActivity.class, new Intent(app, MatePublishActivity.class)).setup().get().isFinishing());

        Answer<AdoptMateReviewResultBean> theirs = answer();
        AdoptMateController.getInstance().adoptReview(me(), 2, adoptId, "问一下", owner, ownerReview, theirs);
        theirs.get();
        Answer<Boolean> refused = answer();
        AdoptMateController.getInstance().adoptDelReview(me(), ownerReview, refused);
        assertEquals("您无权删除该评论", refused.error().getDetail());
        Answer<Boolean> notTheirs = answer();
        AdoptMateController.getInstance().adoptUpdateStatus(me(), adoptId, 3, notTheirs);
        assertEquals("您无权修改该信息", notTheirs.error().getDetail());
        Answer<Boolean> notTheirMate = answer();
        AdoptMateController.getInstance().deleteMate(me(), mateId, notTheirMate);
        assertEquals("您无权修改该信息", notTheirMate.error().getDetail());
        assertEquals(2, adoptDetail(adoptId).status);
    }

    @Test
    public void commentsComeOldestFirstTwentyAPageByTheTimeOfTheLast() throws Exception {
        newUser("13800250014", "secret14");
        long id = adopt(addPet("团团", 2, 202), "团团", "", BEIJING, 0, 0);
        for (int i = 0; i < 23; i++) {
            Answer<AdoptMateReviewResultBean> sent = answer();
            AdoptMateController.getInstance().adoptReview(me(), 1, id, "第" + i + "条", 0, 0, sent);
            sent.get();
            Thread.sleep(2);
        }
        Answer<AdoptMateReviewListBean> first = answer();
        AdoptMateController.getInstance().getAdoptReviewList(me(), false, id, 0, 20, first);
        assertEquals(20, first.get().reviews.size());
        assertEquals(23, first.get().count);
        assertEquals("第0条", first.get().reviews.get(0).content);
        Answer<AdoptMateReviewListBean> next = answer();
        AdoptMateController.getInstance().getAdoptReviewList(me(), false, id, first.get().time, 20, next);
        assertEquals(Arrays.asList("第20条", "第21条", "第22条"), Arrays.asList(next.get().reviews.get(0).content,
                next.get().reviews.get(1).content, next.get().reviews.get(2).content));
        assertEquals(3, next.get().reviews.size());
        Answer<AdoptMateReviewListBean> end = answer();
        AdoptMateController.getInstance().getAdoptReviewList(me(), false, id, next.get().time, 20, end);
        assertTrue(end.get().reviews.isEmpty());
    }
}
