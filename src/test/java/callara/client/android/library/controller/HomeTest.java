package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Screens;
import callara.client.android.petstar.ui.find.ShareRankActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.moments.FindFriendsActivity;
import callara.client.android.petstar.ui.moments.NewComerPetsActivity;
import callara.client.android.petstar.ui.moments.StarAndPetsActivity;
import callara.client.android.petstar.ui.card.manager.AddCardActivity;
import callara.client.android.petstar.ui.card.manager.CardSortActivity;
import callara.client.android.petstar.ui.card.manager.CommCardOnOffActivity;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.petstar.ui.webview.SignTaskWebViewActivity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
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

    /** The app opened from its icon by the signed-in user: the guide of a first run swiped through, to the main screen (its tip tapped away). */
    private void openApp() {
        mScreens.launch();
        mScreens.waitFor(GuideActivity.class);
        for (int page = 1; page < 4; page++) {
            mScreens.swipeLeft("guide_view_pager");
        }
        mScreens.click("done");
        mScreens.waitFor(MainActivity.class);
        mScreens.click("index_tip_layout");
    }

    private static Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** A photo share published as the publish screen does, in the owner's album. */
    private ShareBean publish(String content) throws Exception {
        File photo = new File(app.getCacheDir(), "p" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Answer<AddShareBean> added = new Answer<>();
        ShareController.getInstance().addShare(me(), null, 0, photo.getPath(), null, content, 1, 0, null, false, added);
        return added.get().shareInfo;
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
        openApp();
        assertTrue(mScreens.describe(), mScreens.has("晒晒我家的萌宠"));
        mScreens.click("晒晒我家的萌宠");
        mScreens.waitFor(SharePartyDetailAcivity.class);
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        RecyclerView cards = (RecyclerView) ((PullToZoomRecyclerViewEx) mScreens.find("index_pull_zoom_view")).getPullRootView();
        int shown = cards.getAdapter().getItemCount();
        // the game card switched on meanwhile (as on another phone of the user's): it comes with the next pull
        Answer<Boolean> added = new Answer<>();
        CardController.getInstance().addCardRequest(me(), 11, added);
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
        openApp();
        assertEquals("广州", ((TextView) mScreens.find("city")).getText().toString());
        assertTrue(mScreens.describe(), mScreens.has("温度：33℃"));
    }

    @Test
    public void cardManagerAddsSwitchesOffAndSortsTheHomeCards() {
        signUp("13800300003", "secret3");
        openApp();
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
        mScreens.click("manage_card");
        mScreens.waitFor(CardSortActivity.class);
        assertFalse("switched off", mScreens.has("热门活动"));
        assertTrue(at("宠物资讯") < at("游戏中心"));
        // the news card dragged from the top to the end
        ((DragSortListView) mScreens.find("sort_list")).moveItem(0, 5);
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        assertTrue(mScreens.describe(), at("游戏中心") >= 0 && at("游戏中心") < at("宠物资讯"));
    }

    @Test
    public void dailySignFromTheHomeHeaderOncePerDay() {
        signUp("13800300004", "secret4");
        openApp();
        mScreens.click("sign");
        mScreens.waitFor(SignTaskWebViewActivity.class);
        assertEquals("签到+10", ((TextView) mScreens.find("task_button")).getText().toString());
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
    public void discoveryListsNewcomersStarsRanksAndFindsFriendsToChatWith() throws Exception {
        long other = signUp("13800300005", "secret5").user.uid;
        ShareBean share = publish("散步的柯基");
        logOut();
        signUp("13800300006", "secret6");
        Answer<Boolean> liked = new Answer<>();
        ShareController.getInstance().likeShare(me(), share, liked);
        liked.get();
        openApp();
        mScreens.click("shared");
        mScreens.click("tip_layout_share");
        mScreens.swipeLeft("view_pager_shared");
        assertTrue(mScreens.describe(), mScreens.has("新宠露脸"));
        more("新宠露脸", NewComerPetsActivity.class);
        // the other user's first share, with the like it has
        assertEquals(mScreens.describe(), "1", ((TextView) mScreens.find("like_text")).getText().toString());
        mScreens.back();
        more("明星与红人", StarAndPetsActivity.class);
        mScreens.back();
        more("热赞榜", ShareRankActivity.class);
        mScreens.back();
        mScreens.click("find_friend_layout");
        mScreens.waitFor(FindFriendsActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("新分享"));
        mScreens.click("tv_chat");
        mScreens.waitFor(UserMessageActivity.class);
        assertEquals(other, ((UserMessageActivity) mScreens.top()).getUid());
    }

    /** Opens a discovery section's list with its "more". */
    private void more(String section, Class<? extends android.app.Activity> screen) {
        ((View) mScreens.find(section).getParent()).findViewById(R.id.more).performClick();
        mScreens.waitFor(screen);
    }
}
