package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.CardListBean;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Screens;
import callara.client.android.petstar.ui.find.NearUsersActivity;
import callara.client.android.petstar.ui.find.ShareRankActivity;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.moments.FindFriendsActivity;
import callara.client.android.petstar.ui.moments.FindFriendsFilterActivity;
import callara.client.android.petstar.ui.moments.FriendsLikePetsActivity;
import callara.client.android.petstar.ui.moments.NearPetFilterActivity;
import callara.client.android.petstar.ui.moments.NearPetFilterChoiceRaceActivity;
import callara.client.android.petstar.ui.moments.NearPetsActivity;
import callara.client.android.petstar.ui.moments.NewComerPetsActivity;
import callara.client.android.petstar.ui.moments.StarAndPetsActivity;
import callara.client.android.petstar.ui.card.manager.AddCardActivity;
import callara.client.android.petstar.ui.card.manager.CardSortActivity;
import callara.client.android.petstar.ui.card.manager.CommCardOnOffActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.petstar.ui.webview.SignTaskWebViewActivity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;

import com.mobeta.android.dslv.DragSortListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The home tab: its cards, the weather, the card manager and the daily sign; the discovery pages of the shares tab. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest extends AppHarness {
    private final Screens mScreens = new Screens();

    private static Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** A photo share published as the publish screen does, in the owner's album (a pet's, when given). */
    private ShareBean publish(String content, PetBean pet) throws Exception {
        File photo = new File(app.getCacheDir(), "p" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Answer<AddShareBean> added = new Answer<>();
        ShareController.getInstance().addShare(me(), null, pet == null ? 0 : pet.id, photo.getPath(), null, content, 1, 0, null, pet != null, added);
        return added.get().shareInfo;
    }

    /** Signs up a user with this name, as the sign-up's profile step names them. */
    private LoginBean signUp(String phone, String password, String nickName) {
        LoginBean login = signUp(phone, password);
        Answer<Boolean> named = new Answer<>();
        UserController.getInstance().updateNickName(me(), nickName, named);
        named.get();
        return login;
    }

    /**
     * A user of a phone at the place given (Screens.place): signed up and named, with a pet (as the
     * add-pet screen adds it) whose photo is shared in its album, and the place their app sends
     * (/user/updateLocation) from its first fix.
     */
    private LoginBean neighbour(String phone, String nickName, String petName, long breed, int gender) throws Exception {
        LoginBean login = signUp(phone, "secret", nickName);
        waitFor(() -> ClientLocationStore.getInstance().getLastClientLocation() != null);
        ClientLocation place = ClientLocationStore.getInstance().getLastClientLocation();
        Answer<Boolean> sent = new Answer<>();
        UserController.getInstance().updateLocation(me(), place.latitude, place.longitude, place.addr, sent);
        sent.get();
        Answer<Boolean> added = new Answer<>();
        PetController.getInstance().addPet(me(), petName, null, gender, breed, "2020-1-1", null, added);
        added.get();
        publish(petName + "的照片", me().getPets().get(0));
        logOut();
        return login;
    }

    /** The shares tab's discovery page (its first visit's tip tapped away). */
    private void discovery() {
        mScreens.click("shared");
        mScreens.click("tip_layout_share");
        mScreens.swipeLeft("view_pager_shared");
    }

    /** Taps the view and runs the app to the screen it opens. */
    private void tap(String idOrText, Class<? extends android.app.Activity> screen) {
        mScreens.click(idOrText);
        mScreens.waitFor(screen);
    }

    /** Chooses a race in the filter's breed choice (the whole race, its first row). */
    private void race(String breedView, String race, Class<? extends android.app.Activity> filter) {
        tap(breedView, NearPetFilterChoiceRaceActivity.class);
        tap(race, PetBreedChoiceThreeActivity.class);
        tap(race, filter);
    }

    /** The text of the view of this id in the row that shows the text. */
    private String inRow(String text, String id) {
        int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        for (View row = mScreens.find(text); row != null; row = (View) row.getParent()) {
            if (row instanceof ViewGroup && row.findViewById(viewId) != null) {
                return ((TextView) row.findViewById(viewId)).getText().toString();
            }
        }
        throw new AssertionError("no " + id + " beside " + text);
    }

    /** The shown text's place on the screen as printed (-1: not shown). */
    private int at(String text) {
        return mScreens.describe().indexOf('"' + text + '"');
    }

    /** Scrolls the home page down to the text (at most four screens). */
    private void scrollTo(String text) {
        for (int i = 0; i < 4 && !mScreens.has(text); i++) {
            mScreens.scroll("index_pull_zoom_view");
        }
    }

    @Test
    public void homePageShowsTheUsersCardsRefreshedByAPullEachOpeningItsScreen() throws Exception {
        signUp("13800300001", "secret1");
        mScreens.openApp();
        assertTrue(mScreens.describe(), mScreens.has("晒晒我家的萌宠"));
        mScreens.click("晒晒我家的萌宠");
        mScreens.waitFor(SharePartyDetailAcivity.class);
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        RecyclerView cards = ((PullToZoomRecyclerViewEx) mScreens.find("index_pull_zoom_view")).getPullRootView();
        int shown = cards.getAdapter().getItemCount();
        // the game card switched on meanwhile (as on another phone of the user's): it comes with the next pull
        Answer<Boolean> added = new Answer<>();
        CardController.getInstance().addCardRequest(me(), CardListBean.CARD_ID_GAME, added);
        added.get();
        mScreens.pull("index_pull_zoom_view");
        mScreens.run(1000);
        assertEquals(shown + 1, cards.getAdapter().getItemCount());
        scrollTo("萌宠消消乐");
        assertTrue(mScreens.describe(), mScreens.has("萌宠消消乐"));
        mScreens.click("萌宠消消乐");
        mScreens.waitFor(PublicWebViewActivity.class);
    }

    @Test
    public void weatherOfThePhonesPlaceInTheHeader() {
        mScreens.place(23.1291, 113.2644, "广东省", "广州市");
        signUp("13800300002", "secret2");
        mScreens.openApp();
        assertEquals("广州", ((TextView) mScreens.find("city")).getText().toString());
        assertTrue(mScreens.describe(), mScreens.has("温度：33℃"));
    }

    @Test
    public void cardManagerAddsSwitchesOffAndSortsTheHomeCards() {
        signUp("13800300003", "secret3");
        mScreens.openApp();
        scrollTo("add_card");
        assertFalse("the game card is off for a new user", mScreens.has("萌宠消消乐"));
        mScreens.click("add_card");
        mScreens.waitFor(AddCardActivity.class);
        // a card that needs a pet, and the user has none
        mScreens.click("养宠学堂");
        assertTrue(mScreens.describe(), mScreens.has("需要添加宠物才能使用这张卡片"));
        mScreens.click("取消");
        mScreens.scroll("unused_card_list_view");
        mScreens.click("游戏中心");
        mScreens.waitFor(CommCardOnOffActivity.class);
        mScreens.click("switch_button");
        mScreens.back();
        mScreens.waitFor(AddCardActivity.class);
        mScreens.pull("pull_to_refresh");
        mScreens.click("热门活动");
        mScreens.waitFor(CommCardOnOffActivity.class);
        mScreens.click("switch_button");
        mScreens.back();
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("萌宠消消乐"));
        // the home tab shown anew after another tab
        mScreens.click("store");
        mScreens.click("index");
        mScreens.click("manage_card");
        mScreens.waitFor(CardSortActivity.class);
        assertFalse("switched off", mScreens.has("热门活动"));
        assertTrue(at("宠物资讯") < at("游戏中心"));
        // the news card dragged from the top to the end
        ((DragSortListView) mScreens.find("sort_list")).moveItem(0, 5);
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        // back at the home page (no pull), read from its top: the new order
        ((PullToZoomRecyclerViewEx) mScreens.find("index_pull_zoom_view")).getPullRootView().scrollToPosition(0);
        mScreens.run(100);
        // scrolled down to the end, the game card comes before the news card
        StringBuilder seen = new StringBuilder(mScreens.describe());
        for (int i = 0; i < 5 && !mScreens.has("add_card"); i++) {
            mScreens.scroll("index_pull_zoom_view");
            seen.append(mScreens.describe());
        }
        int game = seen.indexOf("\"游戏中心\"");
        assertTrue(seen.toString(), game >= 0 && game < seen.indexOf("\"宠物资讯\""));
    }

    @Test
    public void dailySignFromTheHomeHeaderOncePerDay() {
        signUp("13800300004", "secret4");
        mScreens.openApp();
        mScreens.click("sign");
        mScreens.waitFor(SignTaskWebViewActivity.class);
        assertEquals("签到+10", ((TextView) mScreens.find("task_button")).getText().toString());
        assertTrue(mScreens.describe(), mScreens.describe().contains("每天签到一次，得10宠币。"));
        mScreens.click("task_button");
        String shown = mScreens.describe();
        assertTrue(shown, shown.contains("Toast: \"签到成功!\""));
        assertEquals("已签到", ((TextView) mScreens.find("task_button")).getText().toString());
        Answer<UserWealthBean> wealth = new Answer<>();
        UserController.getInstance().getUserWealth(me(), wealth);
        assertEquals(10, wealth.get().coinCount);
        // the same day again: signed, the button takes no tap
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        mScreens.click("sign");
        mScreens.waitFor(SignTaskWebViewActivity.class);
        assertEquals("已签到", ((TextView) mScreens.find("task_button")).getText().toString());
        assertFalse(mScreens.find("task_button").hasOnClickListeners());
    }

    @Test
    public void discoveryListsNewcomersStarsRanksByLikesAndFindsFriendsToChatWith() throws Exception {
        long other = signUp("13800300005", "secret5", "柯基的主人").user.uid;
        Answer<Boolean> pet = new Answer<>();
        PetController.getInstance().addPet(me(), "旺仔", null, 1, 105, "2020-1-1", null, pet);
        pet.get();
        ShareBean first = publish("散步的柯基", null);
        ShareBean second = publish("晒太阳的柯基", null);
        Answer<Boolean> liked = new Answer<>();
        ShareController.getInstance().likeShare(me(), first, liked);
        liked.get();
        logOut();
        signUp("13800300006", "secret6");
        for (ShareBean share : new ShareBean[]{first, second}) {
            liked = new Answer<>();
            ShareController.getInstance().likeShare(me(), share, liked);
            liked.get();
        }
        mScreens.openApp();
        discovery();
        assertTrue(mScreens.describe(), mScreens.has("新宠露脸"));
        more("新宠露脸", NewComerPetsActivity.class);
        // the other user's first share, with the likes it has
        assertEquals(mScreens.describe(), "2", inRow("柯基的主人", "like_text"));
        assertEquals("旺仔", inRow("柯基的主人", "pet_name"));
        mScreens.back();
        more("明星与红人", StarAndPetsActivity.class);
        mScreens.back();
        // the day's ranking: the most liked first, though the other is newer
        more("热赞榜", ShareRankActivity.class);
        assertEquals(mScreens.describe(), "2", ((TextView) mScreens.find("number")).getText().toString());
        assertEquals("1", ((TextView) mScreens.find("number1")).getText().toString());
        mScreens.back();
        tap("find_friend_layout", FindFriendsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("新分享"));
        tap("tv_chat", UserMessageActivity.class);
        assertEquals(other, ((UserMessageActivity) mScreens.top()).getUid());
    }

    @Test
    public void nearPetsOfOthersFilteredByRaceAndGender() throws Exception {
        mScreens.place(23.1291, 113.2644, "广东省", "广州市");
        neighbour("13800300010", "阿黄的主人", "阿黄", 105, 1);
        signUp("13800300011", "secret11");
        mScreens.openApp();
        discovery();
        more("附近萌宠", NearPetsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("阿黄"));
        // cats: none near
        tap("筛选", NearPetFilterActivity.class);
        race("breed_layout", "猫咪", NearPetFilterActivity.class);
        tap("确定", NearPetsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("暂时没有数据哦"));
        assertFalse(mScreens.has("阿黄"));
        // a boy dog
        tap("筛选", NearPetFilterActivity.class);
        race("breed_layout", "狗狗", NearPetFilterActivity.class);
        mScreens.click("sex_boy");
        tap("确定", NearPetsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("阿黄"));
        // a girl dog: none
        tap("筛选", NearPetFilterActivity.class);
        mScreens.click("sex_girl");
        tap("确定", NearPetsActivity.class);
        assertFalse(mScreens.describe(), mScreens.has("阿黄"));
    }

    @Test
    public void nearUsersFromAddFriendsOpenTheirSpace() throws Exception {
        mScreens.place(23.1291, 113.2644, "广东省", "广州市");
        long other = neighbour("13800300012", "小白的主人", "小白", 103, 1).user.uid;
        signUp("13800300013", "secret13");
        mScreens.openApp();
        mScreens.click("me");
        mScreens.click("me_tip_layout");
        tap("title_bar_right", AddFriendActivity.class);
        tap("near_user_layout", NearUsersActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("小白的主人"));
        tap("小白的主人", UserSpaceActivity.class);
        assertEquals(other, ((UserSpaceActivity) mScreens.top()).getUid());
    }

    @Test
    public void friendsLikedPetsAreOthersSharesLikedByWhomIFollow() throws Exception {
        signUp("13800300014", "secret14", "球球的主人");
        ShareBean liked = publish("追球的柯基", null);
        publish("睡觉的柯基", null);
        logOut();
        LoginBean friend = signUp("13800300015", "secret15", "阿花");
        Answer<Boolean> like = new Answer<>();
        ShareController.getInstance().likeShare(me(), liked, like);
        like.get();
        logOut();
        signUp("13800300016", "secret16");
        Answer<Boolean> followed = new Answer<>();
        UserController.getInstance().addFriend(me(), friend.user, followed);
        followed.get();
        mScreens.openApp();
        discovery();
        more("好友赞过", FriendsLikePetsActivity.class);
        // the one share the friend liked, named by the friend
        String shown = mScreens.describe();
        assertEquals(shown, 1, shown.split("\"球球的主人\"", -1).length - 1);
        assertEquals("阿花", inRow("球球的主人", "tv_friend_name"));
        assertEquals("赞过", inRow("球球的主人", "tv_like_friend_num"));
    }

    @Test
    public void findFriendsFilteredByTheirPetsGenderAndRace() throws Exception {
        mScreens.place(23.1291, 113.2644, "广东省", "广州市");
        long other = neighbour("13800300017", "豆豆的主人", "豆豆", 102, 1).user.uid;
        signUp("13800300018", "secret18");
        mScreens.openApp();
        discovery();
        tap("find_friend_layout", FindFriendsActivity.class);
        tap("筛选", FindFriendsFilterActivity.class);
        mScreens.click("sex_girl");
        tap("确定", FindFriendsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("很抱歉，暂无符合条件的宠友"));
        tap("筛选", FindFriendsFilterActivity.class);
        mScreens.click("sex_boy");
        race("breed_name", "狗狗", FindFriendsFilterActivity.class);
        tap("确定", FindFriendsActivity.class);
        tap("tv_chat", UserMessageActivity.class);
        assertEquals(other, ((UserMessageActivity) mScreens.top()).getUid());
    }

    @Test
    public void homePageTakesUpANewPlaceTheMainScreenLocates() {
        mScreens.place(30.2741, 120.1551, "浙江省", "杭州市");
        signUp("13800300019", "secret19");
        mScreens.openApp();
        assertTrue(mScreens.describe(), mScreens.has("温度：29℃"));
        // half an hour on, the phone elsewhere: the main screen locates it anew when it comes back
        ClientLocationStore.getInstance().getLastClientLocation().time -= 1800001L;
        mScreens.place(23.1291, 113.2644, "广东省", "广州市");
        tap("sign", SignTaskWebViewActivity.class);
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        mScreens.run(3000);
        assertEquals("广州", ((TextView) mScreens.find("city")).getText().toString());
        assertTrue(mScreens.describe(), mScreens.has("温度：33℃"));
    }

    /** Opens a discovery section's list with its "more". */
    private void more(String section, Class<? extends android.app.Activity> screen) {
        ((View) mScreens.find(section).getParent()).findViewById(R.id.more).performClick();
        mScreens.waitFor(screen);
    }
}
