package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.bean.LikeUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.GetMyCollectsBean;
import callara.client.android.petstar.ui.person.LikeUserListActivity;
import callara.client.android.petstar.ui.person.WantPetBreedActivity;
import callara.client.android.petstar.ui.person.me.MyFavoritesActivity;
import callara.client.android.petstar.ui.person.me.MyShareListActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceOneActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceTwoActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ContentBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.webview.SignTaskWebViewActivity;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.PreviewPhotoChatBackgroundActivity;
import callara.client.android.petstar.ui.person.ChoiceUserInfoBackgroundActivity;
import callara.client.android.petstar.ui.person.me.AuthConditionActivity;
import callara.client.android.petstar.ui.person.me.EditAuthenticationActivity;
import callara.client.android.petstar.ui.person.me.EditReceiveAddressActivity;
import callara.client.android.petstar.ui.webview.AuthConditionWebViewActivity;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.UsersListActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.person.me.ChoiceCityActivity;
import callara.client.android.petstar.ui.person.me.EditAffectiveActivity;
import callara.client.android.petstar.ui.person.me.EditAgeActivity;
import callara.client.android.petstar.ui.person.me.EditGenderActivity;
import callara.client.android.petstar.ui.person.me.EditHauntsActivity;
import callara.client.android.petstar.ui.person.me.EditHoroscopeActivity;
import callara.client.android.petstar.ui.person.me.EditInterestActivity;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.person.me.EditNickNameActivity;
import callara.client.android.petstar.ui.person.me.EditOccupationActivity;
import callara.client.android.petstar.ui.person.me.EditSignActivity;
import callara.client.android.petstar.ui.person.other.OtherAttentionListActivity;
import callara.client.android.petstar.ui.person.other.UserInfoSettingActivity;
import callara.client.android.petstar.ui.person.other.UserNoteSettingActivity;
import callara.client.android.petstar.ui.setting.MyBlackUserListActivity;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import yourpet.client.android.corelibrary.EventBusUtil;

/** The jobs of people: users' spaces, following, notes, the black list, my profile, authentication, my lists. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PeopleTest extends UserFlow {
    private static final String PASSWORD = "secret1";

    @Test
    public void followAndUnfollowFromAUsersSpace() throws Exception {
        long ann = user("13710000001", "Ann");
        long bob = user("13710000002", "Bob", ann);
        logInToMe("13710000001");
        assertText("fans_num", "粉丝 1");

        tap("fans_num", UsersListActivity.class);
        tap("Bob", UserSpaceActivity.class);
        assertText("title_bar_title", "Bob");
        assertText("isAttention", "关注");
        tap("isAttention", UserSpaceActivity.class);
        assertText("isAttention", "好友");
        assertText("fans_num", "粉丝 1");
        assertEquals(4, info(bob).user.relation);

        tap("title_bar_right", UserInfoSettingActivity.class);
        tap("attention", UserInfoSettingActivity.class);
        assertText("attention_text", "关注");
        assertEquals(3, info(bob).user.relation);
        assertEquals(0, info(bob).fansNum);
    }

    @Test
    public void mySpaceFromTheMeTab() throws Exception {
        user("13710000003", "Cat");
        logInToMe("13710000003");
        tap("account_info_layout", UserSpaceActivity.class);
        assertText("isAttention", "编辑资料");
        tap("isAttention", AccountInfoActivity.class);
        assertText("nickname", "Cat");
    }

    @Test
    public void followingFollowersAndFriendsLists() throws Exception {
        long dan = user("13710000004", "Dan");
        long eve = user("13710000005", "Eve", dan);
        user("13710000006", "Fay", dan, eve);
        logIn("13710000004", PASSWORD).get();
        follow(eve);
        logOut();
        logInToMe("13710000004");
        assertText("attention_num", "关注 1");
        assertText("fans_num", "粉丝 2");

        tap("fans_num", UsersListActivity.class);
        assertTrue(mScreens.has("Eve") && mScreens.has("Fay"));
        assertTrue(mScreens.has("2位粉丝"));
        back(MainActivity.class);
        tap("friend_layout", UsersListActivity.class);
        assertTrue(mScreens.has("Eve") && !mScreens.has("Fay"));
        back(MainActivity.class);
        tap("attention_num", UsersListActivity.class);
        tap("Eve", UserSpaceActivity.class);
        // Eve's follows, as another user's list
        tap("attention_num", OtherAttentionListActivity.class);
        assertTrue(mScreens.has("Dan") && !mScreens.has("Fay"));
    }

    @Test
    public void aNoteIsShownInPlaceOfTheName() throws Exception {
        long gil = user("13710000007", "Gil");
        user("13710000008", "Hal", gil);
        logInToMe("13710000007");
        tap("fans_num", UsersListActivity.class);
        tap("Hal", UserSpaceActivity.class);
        tap("title_bar_right", UserInfoSettingActivity.class);
        tap("set_user_note", UserNoteSettingActivity.class);
        mScreens.type("note_edit", "Cousin Hal");
        tap("保存", UserInfoSettingActivity.class);
        assertText("user_note", "Cousin Hal");
        back(UserSpaceActivity.class);
        assertText("title_bar_title", "Cousin Hal");
        assertText("nickname", "Cousin Hal");
    }

    @Test
    public void putAUserOnTheBlackListAndTakeThemOff() throws Exception {
        long ida = user("13710000009", "Ida");
        long jon = user("13710000010", "Jon", ida);
        logInToMe("13710000009");
        tap("fans_num", UsersListActivity.class);
        tap("Jon", UserSpaceActivity.class);
        tap("title_bar_right", UserInfoSettingActivity.class);
        tap("set_black_contact_checkbox", UserInfoSettingActivity.class);
        tap("确定", UserInfoSettingActivity.class);
        assertTrue(mScreens.has("已加入黑名单") || info(jon).isBlack());
        assertEquals(0, info(ida).fansNum);

        back(UserSpaceActivity.class);
        back(UsersListActivity.class);
        back(MainActivity.class);
        tap("setting_layout", SettingActivity.class);
        tap("black_user_layout", MyBlackUserListActivity.class);
        tap("Jon", UserSpaceActivity.class);
        tap("title_bar_right", UserInfoSettingActivity.class);
        assertTrue(((android.widget.Checkable) mScreens.find("set_black_contact_checkbox")).isChecked());
        tap("set_black_contact_checkbox", UserInfoSettingActivity.class);
        assertFalse(info(jon).isBlack());
    }

    @Test
    public void backFromTheGenderScreenKeepsAnUnsetGender() throws Exception {
        long oli = user("13710000040", "Oli");
        // an account whose gender was never set
        server.find("users", "uid", oli).addProperty("gender", 0);
        logInToMe("13710000040");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("gender_layout", EditGenderActivity.class);
        back(AccountInfoActivity.class);
        assertEquals(0, account().getGender());
        assertEquals(0, info(oli).user.gender);
    }

    @Test
    public void myProfileIsKeptAfterTheAppStartsAnew() throws Exception {
        user("13710000020", "Nia");
        logInToMe("13710000020");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("name_layout", EditNickNameActivity.class);
        mScreens.type("edit", "Nina");
        tap("保存", AccountInfoActivity.class);
        tap("gender_layout", EditGenderActivity.class);
        tap("男", AccountInfoActivity.class);
        tap("age_layout", EditAgeActivity.class);
        tap("age_layout", EditAgeActivity.class);
        ((DatePicker) mScreens.find("date_picker")).updateDate(1990, 0, 1);
        tap("done", EditAgeActivity.class);
        tap("保存", AccountInfoActivity.class);
        tap("sign_layout", EditSignActivity.class);
        mScreens.type("edit", "爱猫人士");
        tap("保存", AccountInfoActivity.class);
        tap("city_layout", EditLocationActivity.class);
        tap("浙江", ChoiceCityActivity.class);
        tap("杭州", AccountInfoActivity.class);
        reach("haunt_layout");
        tap("haunt_layout", EditHauntsActivity.class);
        mScreens.type("edit", "西湖边");
        tap("保存", AccountInfoActivity.class);
        reach("my_interest_layout");
        tap("my_interest_layout", EditInterestActivity.class);
        mScreens.type("edit", "摄影");
        tap("保存", AccountInfoActivity.class);
        reach("horoscope_layout");
        tap("horoscope_layout", EditHoroscopeActivity.class);
        tap("狮子座", AccountInfoActivity.class);
        reach("affective_layout");
        tap("affective_layout", EditAffectiveActivity.class);
        tap("单身", AccountInfoActivity.class);
        reach("occupation_layout");
        tap("occupation_layout", EditOccupationActivity.class);
        tap("训犬师", AccountInfoActivity.class);
        reach("pet_feed_year_layout");
        tap("pet_feed_year_layout", AccountInfoActivity.class);
        tap("done", AccountInfoActivity.class);
        reach("my_want_pet_layout");
        tap("my_want_pet_layout", WantPetBreedActivity.class);
        tap("添加", PetBreedChoiceOneActivity.class);
        tap("猫咪", PetBreedChoiceTwoActivity.class);
        tap("布偶猫", WantPetBreedActivity.class);
        back(AccountInfoActivity.class);
        // the rows from the top down
        String age = (Calendar.getInstance().get(Calendar.YEAR) - 1990) + "岁";
        String[][] shown = {{"nickname", "Nina"}, {"gender", "男"}, {"age", age}, {"location", "浙江 杭州"}, {"sign", "爱猫人士"},
                {"affective", "单身"}, {"occupation", "训犬师"}, {"horoscope", "狮子座"}, {"haunt_text", "西湖边"},
                {"my_interest_text", "摄影"}, {"pet_feed_year_text", "1个月"}, {"my_want_pet_text", "布偶猫"}};
        back(UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        for (String[] text : shown) {
            reach(text[0]);
            assertText(text[0], text[1]);
        }

        // the app starts anew: the account from the server (a new log-in), its info screen
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
        logIn("13710000020", PASSWORD).get();
        mScreens.launch();
        show(MainActivity.class);
        tap("me", MainActivity.class);
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        for (String[] text : shown) {
            reach(text[0]);
            assertText(text[0], text[1]);
        }
    }

    @Test
    public void anAgeCountsTheBirthdayOfALeapYearToday() throws Exception {
        user("13710000041", "Lea");
        logInToMe("13710000041");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("age_layout", EditAgeActivity.class);
        tap("age_layout", EditAgeActivity.class);
        // born on this day in 2000, a leap year
        Calendar today = Calendar.getInstance();
        ((DatePicker) mScreens.find("date_picker")).updateDate(2000, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        tap("done", EditAgeActivity.class);
        assertText("age", (today.get(Calendar.YEAR) - 2000) + "岁");
    }

    @Test
    public void anEmptyNicknameGetsTheAppsMessage() throws Exception {
        user("13710000021", "Ola");
        logInToMe("13710000021");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("name_layout", EditNickNameActivity.class);
        mScreens.type("edit", " ");
        tap("保存", EditNickNameActivity.class);
        assertTrue(mScreens.describe().contains("Toast: \"昵称不允许为空\""));
        assertEquals("Ola", info(account().getUid()).user.nickName);
    }

    @Test
    public void avatarAndSpaceBackgroundFromTheGallery() throws Exception {
        long pia = user("13710000022", "Pia");
        logInToMe("13710000022");
        mScreens.photo(image(600));
        tap("account_info_layout", UserSpaceActivity.class);
        tap("tip_layout_change_background", UserSpaceActivity.class);
        tap("uid", UserSpaceActivity.class);
        tap("更换背景图片", ChoiceUserInfoBackgroundActivity.class);
        tap("从相册选择", MultiImageSelectorActivity.class);
        tap("ImageView", PhotoCropActivity.class);
        tap("done", PreviewPhotoChatBackgroundActivity.class);
        tap("use", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("icon_layout", AccountInfoActivity.class);
        tap("手机相册选取", MultiImageSelectorActivity.class);
        tap("ImageView", PhotoCropActivity.class);
        tap("done", AccountInfoActivity.class);
        // once uploaded, the avatar counts to the profile's completeness
        waitForText("info_complete_progress_text", "资料已完善9%，完善所有资料可获 ");

        // as another user sees them
        logOut();
        signedUp("13710000023");
        UserInfoBean seen = info(pia);
        assertTrue(seen.user.icon.startsWith("http://api.example/file/"));
        assertTrue(seen.cover.startsWith("http://api.example/file/"));
        assertFalse(seen.cover.equals(seen.user.icon));
    }

    @Test
    public void theSpaceBackgroundsArePagedToTheLast() throws Exception {
        user("13710000042", "Ivy");
        logInToMe("13710000042");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("tip_layout_change_background", UserSpaceActivity.class);
        tap("uid", UserSpaceActivity.class);
        tap("更换背景图片", ChoiceUserInfoBackgroundActivity.class);
        // scrolled down by its height at once, as a frame of a fling scrolls it
        RecyclerView grid = (RecyclerView) mScreens.find("background_grid_recycler_view");
        grid.scrollBy(0, grid.getHeight());
        mScreens.run(500);
        // the app's default, then the server's 25 in pages of 24
        assertEquals(26, ((HeaderRecyclerViewAdapter<?, ?, ?, ?>) grid.getAdapter()).getItems().size());
        // the phone turned: the old screen's list no longer hears the downloads
        ActivityController<ChoiceUserInfoBackgroundActivity> turned = Robolectric.buildActivity(ChoiceUserInfoBackgroundActivity.class).setup();
        Object oldList = ((RecyclerView) turned.get().findViewById(R.id.background_grid_recycler_view)).getAdapter();
        turned.recreate();
        assertFalse(((List<?>) ReflectionHelpers.getField(DownloadController.getInstance(), "mListeners")).contains(oldList));
    }

    @Test
    public void receiveAddressIsSavedAndShownAgain() throws Exception {
        user("13710000024", "Quin");
        logInToMe("13710000024");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("address_layout", EditReceiveAddressActivity.class);
        mScreens.type("name_edit", "Quin Li");
        mScreens.type("mobile_edit", "13912345678");
        tap("city_edit", EditReceiveAddressActivity.class);
        tap("done", EditReceiveAddressActivity.class);
        mScreens.type("address_edit", "文一路1号");
        mScreens.type("zipcode_edit", "310000");
        tap("保存", AccountInfoActivity.class);
        tap("address_layout", EditReceiveAddressActivity.class);
        assertText("name_edit", "Quin Li");
        assertText("mobile_edit", "139 1234 5678");
        assertText("city_edit", "北京 北京");
        assertText("address_edit", "文一路1号");
        assertText("zipcode_edit", "310000");
    }

    @Test
    public void authenticationConditionsRequestAndItsState() throws Exception {
        long ray = user("13710000025", "Ray");
        user("13710000026", "Sid", ray);
        logInToMe("13710000025");
        tap("account_info_layout", UserSpaceActivity.class);
        tap("isAttention", AccountInfoActivity.class);
        tap("authentication_layout", AuthConditionWebViewActivity.class);
        tap("bottom_view", AuthConditionActivity.class);
        // the server's conditions, each as this user meets it: one fan, no pets, no shares
        assertTrue(mScreens.has("头像：无清晰头像") && mScreens.has("粉丝：至少1位") && mScreens.has("宠物：至少添加1只"));
        assertEquals(4, ((RecyclerView) mScreens.find("gridview")).getAdapter().getItemCount());
        tap("nextbutton", AuthConditionActivity.class);
        assertTrue(mScreens.describe().contains("Toast: \"你尚未满足申请条件哦~\""));
        // the phone turned: the screen made anew, its old self is off the event bus
        ActivityController<AuthConditionActivity> turned = Robolectric.buildActivity(AuthConditionActivity.class).setup();
        AuthConditionActivity old = turned.get();
        turned.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(old));

        // the request as the form sends it, then its state on the same row
        Answer<ContentBean> sent = new Answer<ContentBean>() { };
        UserController.getInstance().updateAuthInfo(account(), "Ray Wu", "13912345678", "110101199001011234", "宠物医院",
                "兽医", "执业兽医", "https://api.example/file/proof", sent);
        assertTrue(sent.get().content.contains("审核"));
        back(AuthConditionWebViewActivity.class);
        back(AccountInfoActivity.class);
        tap("authentication_layout", EditAuthenticationActivity.class);
        assertTrue(mScreens.has("你的认证申请已提交，正在审核中，请耐心等待"));
    }

    @Test
    public void theMeTabCountsAsTheServerCounts() throws Exception {
        long uma = user("13710000030", "Uma");
        long vic = user("13710000031", "Vic", uma);
        user("13710000032", "Wes", uma);
        logIn("13710000030", PASSWORD).get();
        follow(vic);
        logOut();
        firstRun("13710000030", PASSWORD, false);
        tap("index_tip_layout", MainActivity.class);
        // coins from the daily sign
        tap("sign", SignTaskWebViewActivity.class);
        tap("task_button", SignTaskWebViewActivity.class);
        back(MainActivity.class);
        tap("me", MainActivity.class);
        assertText("attention_num", "关注 1");
        assertText("fans_num", "粉丝 2");
        assertText("like_num", "被赞 0");
        Answer<UserWealthBean> wallet = new Answer<UserWealthBean>() { };
        UserController.getInstance().getUserWealth(account(), wallet);
        assertTrue(wallet.get().coinCount > 0);
        assertText("score_count", String.valueOf(wallet.get().coinCount));
    }

    @Test
    public void aUsersSpaceShowsTheirSharesAndPets() throws Exception {
        long zoe = user("13710000034", "Zoe");
        logIn("13710000034", PASSWORD).get();
        publish("我的布偶");
        addPet("Mimi", 202);
        for (int i = 2; i <= 4; i++) {
            addPet("Mimi" + i, 202);
        }
        logOut();
        user("13710000035", "Abe", zoe);
        logInToMe("13710000035");
        tap("attention_num", UsersListActivity.class);
        // the row shows Zoe's pets: past three, its last slot opens all of them
        ViewGroup pets = (ViewGroup) mScreens.find("horizontal_pet_list");
        assertTrue(pets.getChildAt(pets.getChildCount() - 1).performClick());
        show(OtherPetListActivity.class);
        back(UsersListActivity.class);
        tap("Zoe", UserSpaceActivity.class);
        assertTrue(mScreens.has("icon1"));
        tap("tab_pets_layout", UserSpaceActivity.class);
        assertTrue(mScreens.has("Mimi") && mScreens.has("布偶猫"));
        tap("tab_info_layout", UserSpaceActivity.class);
        assertText("pet_number", String.valueOf(zoe));
    }

    @Test
    public void whoLikedMeMySharesAndTheLikesCount() throws Exception {
        user("13710000036", "Bea");
        logIn("13710000036", PASSWORD).get();
        ShareBean first = publish("第一张");
        ShareBean second = publish("第二张");
        logOut();
        for (String phone : new String[]{"13710000037", "13710000038"}) {
            user(phone, phone.endsWith("7") ? "Cal" : "Dee");
            logIn(phone, PASSWORD).get();
            like(first);
            if (phone.endsWith("8")) {
                like(second);
            }
            logOut();
        }
        logInToMe("13710000036");
        assertText("like_num", "被赞 3");
        tap("like_num", LikeUserListActivity.class);
        // one row a liker, the latest first
        ListAdapter likers = ((HeaderViewListAdapter) ((ListView) mScreens.find("users_recycler_view")).getAdapter()).getWrappedAdapter();
        assertEquals(2, likers.getCount());
        assertEquals("Dee", ((LikeUserBean) likers.getItem(0)).user.nickName);
        assertEquals(2, ((LikeUserBean) likers.getItem(0)).shares.size());
        // a pull reloads the list from its first page, and a turned screen leaves the event bus
        server.find("users", "nickName", "Dee").addProperty("nickName", "Dee Lin");
        mScreens.pull("pull_to_refresh");
        waitFor(() -> "Dee Lin".equals(((LikeUserBean) likers.getItem(0)).user.nickName));
        assertEquals(2, likers.getCount());
        ActivityController<LikeUserListActivity> turned = Robolectric.buildActivity(LikeUserListActivity.class,
                new Intent(app, LikeUserListActivity.class).putExtra("uid", account().getUid())).setup();
        LikeUserListActivity old = turned.get();
        turned.recreate();
        assertFalse(EventBusUtil.getInstance().getCommonEventBus().isRegistered(old));
        back(MainActivity.class);
        tap("shares_layout", MyShareListActivity.class);
        HeaderRecyclerViewAdapter<?, ?, ?, ?> shares = (HeaderRecyclerViewAdapter<?, ?, ?, ?>) ((RecyclerView) mScreens.find("share_grid_recycler_view")).getAdapter();
        assertEquals(2, shares.getItems().size());
    }

    @Test
    public void myFavouritesListedAndTakenOff() throws Exception {
        user("13710000039", "Eli");
        logIn("13710000039", PASSWORD).get();
        // collected on a city shop's and the news screens (their areas'), newest first in the list
        long[][] collects = {{5, 1}, {4, 4}, {4, 5}};
        for (long[] collect : collects) {
            Answer<Boolean> collected = new Answer<Boolean>() { };
            UserController.getInstance().collect(account(), (int) collect[0], collect[1], collected);
            collected.get();
        }
        logOut();
        logInToMe("13710000039");
        tap("favorites_layout", MyFavoritesActivity.class);
        assertTrue(mScreens.has("猫咪为什么爱踩奶") && mScreens.has("狗狗挑食怎么办") && mScreens.has("爱宠动物医院"));
        tap("编辑", MyFavoritesActivity.class);
        tap("check", MyFavoritesActivity.class);
        tap("delete", MyFavoritesActivity.class);
        assertFalse(mScreens.has("猫咪为什么爱踩奶"));
        assertTrue(mScreens.has("狗狗挑食怎么办") && mScreens.has("爱宠动物医院"));
        Answer<GetMyCollectsBean> kept = new Answer<GetMyCollectsBean>() { };
        UserController.getInstance().getMyCollectList(account(), false, 0, 10, kept);
        assertEquals(2, kept.get().collectList.size());
    }

    @Test
    public void aSystemUsersSpaceAndMyPosts() throws Exception {
        user("13710000033", "Xia");
        logInToMe("13710000033");
        tap("posts_layout", MyPosterListActivity.class);
        assertTrue(mScreens.has("您还没发布过帖子哦"));
        // a system user's uid opens their special space, as the app's lists and posts open it
        UserSpaceActivity.launch(mScreens.top(), BaseApplication.SYSTEM_USER_HELPER, null);
        show(SpecialSpaceActivity.class);
        assertText("name", "有宠小助手");
        assertText("introduce", "有宠官方");
    }

    // ---- the rules these jobs rest on

    @Test
    public void aRequestForAuthenticationWaitsForReviewAndRefusesAnother() {
        signedUp("13710000027");
        Answer<AuthInfoBean> none = new Answer<AuthInfoBean>() { };
        UserController.getInstance().getAuthInfo(account(), none);
        assertEquals(null, none.get().realName);
        for (int i = 0; i < 2; i++) {
            Answer<ContentBean> sent = new Answer<ContentBean>() { };
            UserController.getInstance().updateAuthInfo(account(), "Tea", "13912345678", "110101199001011234", "猫舍", "店主", "开猫舍", "", sent);
            if (i == 0) {
                sent.get();
            } else {
                assertEquals(6303, sent.error().getCode());
            }
        }
        Answer<AuthInfoBean> pending = new Answer<AuthInfoBean>() { };
        UserController.getInstance().getAuthInfo(account(), pending);
        assertEquals(6303, pending.error().getCode());
    }

    @Test
    public void followingTwiceKeepsOneFollow() {
        long kim = user("13710000011", "Kim");
        signedUp("13710000012");
        follow(kim);
        follow(kim);
        assertEquals(1, info(kim).fansNum);
        assertEquals(1, info(AccountManager.getInstance().getLoginAccount().getUid()).attNum);
    }

    @Test
    public void aUserOnTheBlackListCanNotFollowAndSeesNoFollows() {
        long leo = user("13710000013", "Leo");
        long mia = user("13710000014", "Mia", leo);
        logIn("13710000013", PASSWORD).get();
        follow(mia);
        UserBean user = info(mia).user;
        Answer<Boolean> black = new Answer<Boolean>() { };
        UserController.getInstance().setBlack(account(), user, black);
        black.get();
        // the black list ends the follows both ways, and the space shows the switch on
        UserInfoBean blocked = info(mia);
        assertTrue(blocked.isBlack());
        assertEquals(0, blocked.user.relation);
        assertEquals(0, blocked.fansNum);
        logOut();

        logIn("13710000014", PASSWORD).get();
        UserBean leoSeen = info(leo).user;
        Answer<Boolean> followed = new Answer<Boolean>() { };
        UserController.getInstance().addFriend(account(), leoSeen, followed);
        ClientException refused = followed.error();
        assertEquals(5102, refused.getCode());
        assertEquals(0, info(leo).fansNum);
    }

    // ---- helpers

    /** Signs up through the app's sign-up with a nickname (as its account info screen saves it), follows these users, and signs out. */
    private long user(String phone, String name, long... follows) {
        long uid = signedUp(phone);
        Answer<Boolean> named = new Answer<Boolean>() { };
        UserController.getInstance().updateNickName(account(), name, named);
        named.get();
        for (long other : follows) {
            follow(other);
        }
        logOut();
        return uid;
    }

    private long signedUp(String phone) {
        return signUp(phone, PASSWORD).user.uid;
    }

    /** Publishes a photo share as the publish screen does. */
    private ShareBean publish(String content) throws Exception {
        File photo = new File(app.getCacheDir(), "share" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Answer<AddShareBean> added = new Answer<AddShareBean>() { };
        ShareController.getInstance().addShare(account(), null, 0, photo.getPath(), null, content, 1, 0, null, false, added);
        return added.get().shareInfo;
    }

    /** Adds a pet of this breed as the add-pet screen does. */
    private void addPet(String name, long breed) {
        Answer<Boolean> added = new Answer<Boolean>() { };
        PetController.getInstance().addPet(account(), name, null, 2, breed, "2020-01-01", null, added);
        added.get();
    }

    private void like(ShareBean share) {
        Answer<Boolean> liked = new Answer<Boolean>() { };
        ShareController.getInstance().likeShare(account(), share, liked);
        liked.get();
    }

    private void follow(long uid) {
        UserBean user = new UserBean();
        user.uid = uid;
        Answer<Boolean> followed = new Answer<Boolean>() { };
        UserController.getInstance().addFriend(account(), user, followed);
        followed.get();
    }

    /** The user's info as the signed-in user's app gets it. */
    private UserInfoBean info(long uid) {
        Answer<UserInfoBean> info = new Answer<UserInfoBean>() { };
        UserController.getInstance().getUserInfo(account(), uid, info);
        return info.get();
    }

    private static Account account() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** Logs in through the screens and opens the me tab (its first visit's tip tapped away). */
    private void logInToMe(String phone) throws Exception {
        firstRun(phone, PASSWORD, false);
        if (mScreens.has("index_tip_layout")) {
            tap("index_tip_layout", MainActivity.class);
        }
        tap("me", MainActivity.class);
        if (mScreens.has("me_tip_layout")) {
            tap("me_tip_layout", MainActivity.class);
        }
    }

    private void tap(String idOrText, Class<? extends android.app.Activity> then) throws Exception {
        mScreens.click(idOrText);
        show(then);
    }

    private void back(Class<? extends android.app.Activity> then) throws Exception {
        mScreens.back();
        show(then);
    }

    private void assertText(String id, String text) {
        assertEquals(text, text(id));
    }

    private void waitForText(String id, String text) {
        waitFor(() -> {
            mScreens.run(200);
            return mScreens.has(id) && text(id).equals(text);
        });
    }

    /** A plain picture of this width and height, as a phone's camera leaves one. */
    private static File image(int size) throws Exception {
        File file = new File("target/people-photo-" + size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Scrolls the screen down until the view is shown. */
    private void reach(String id) {
        for (int i = 0; i < 6 && !mScreens.has(id); i++) {
            mScreens.scroll("ScrollView");
        }
    }
}
