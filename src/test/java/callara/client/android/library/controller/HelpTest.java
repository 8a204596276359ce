package callara.client.android.library.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.petstar.UserFlow;
import callara.client.android.petstar.ui.find.help.CategoryListActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpClassifyActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpPublishActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpReviewDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpTypeActivity;
import callara.client.android.petstar.ui.find.help.ExpertListActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.find.help.SearchExpertHelpActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.utils.ActivitiesHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpTest extends UserFlow {

    /** Each test leaves the app closed and signed out, as a new user finds it. */
    @After
    public void closeAndSignOut() {
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
        logOut();
    }

    private static Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    private static File picture() throws Exception {
        File photo = File.createTempFile("help", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** From the services tab to the expert help's main list. */
    private void openHelp(String phone, String password) throws Exception {
        firstRun(phone, password, false);
        steps(ExpertHelpActivity.class, "tap #services", "tap #helper_layout");
        mScreens.run(1000);
    }

    private void switchTo(String phone, String password) {
        logOut();
        assertTrue(logIn(phone, password).get());
        waitFor(() -> me() != null && phone.equals(me().getUserName()));
    }

    /** Signs up through the app (AppHarness.signUp), once the app has made the new account the signed-in one. */
    private long signUpAs(String phone, String password) {
        long uid = signUp(phone, password).user.uid;
        waitFor(() -> me() != null && me().getUid() == uid);
        return uid;
    }

    /** Asks as the publish screen does (its pictures already uploaded: none here). */
    private long ask(int type, String title) {
        Answer<IdBean> asked = new Answer<>();
        FindHelpController.getInstance().publicHelp(me(), type, title, title + "，请问怎么办", new LinkedList<Uri>(), 0, asked);
        return asked.get().id;
    }

    private ExpertHelpBean detail(long helpId) {
        Answer<ExpertHelpBean> detail = new Answer<>();
        FindHelpController.getInstance().getHelpDetail(me(), helpId, false, detail);
        return detail.get();
    }

    private GetExpertHelpReviewListBean reviews(long helpId) {
        Answer<GetExpertHelpReviewListBean> reviews = new Answer<>();
        FindHelpController.getInstance().getReviewList_1_2(me(), false, helpId, 0, 20, reviews);
        return reviews.get();
    }

    private long review(long helpId, String content) {
        Answer<ReviewHelpBean> reviewed = new Answer<>();
        FindHelpController.getInstance().reviewHelp(me(), helpId, content, reviewed);
        return reviewed.get().id;
    }

    private long reply(long helpId, long reviewId, String content) {
        Answer<ReviewHelpBean> replied = new Answer<>();
        FindHelpController.getInstance().replyHelp(me(), helpId, reviewId, 1, 0, 0, content, replied);
        return replied.get().id;
    }

    private static List<String> titles(GetExpertHelpListBean list) {
        List<String> titles = new ArrayList<>();
        for (ExpertHelpBean help : list.helps) {
            titles.add(help.title);
        }
        return titles;
    }

    /** Lets the app run until the text shows (what the screen loads). */
    private void await(String text) {
        waitFor(() -> mScreens.has(text));
    }

    /** Scrolls the list down until the text shows (ten times at most). */
    private void scrollTo(String list, String text) {
        for (int i = 0; i < 10 && !mScreens.has(text); i++) {
            mScreens.scroll(list);
            mScreens.run(1000);
        }
        assertTrue(mScreens.describe(), mScreens.has(text));
    }

    @Test
    public void askWithAPictureFromTheGalleryAndThePetConcernedShowsItInTheLists() throws Exception {
        signUpAs("13800260001", "secret1");
        Answer<Boolean> added = new Answer<>();
        PetController.getInstance().addPet(me(), "豆豆", "", 2, 101, "2020-3-7", null, added);
        assertTrue(added.get());
        logOut();
        openHelp("13800260001", "secret1");
        File photo = picture();
        step("photo " + photo.getPath());
        steps(ExpertHelpPublishActivity.class, "tap 发求助", "tap 发布");
        assertEquals("请选择求助类型", ShadowToast.getTextOfLatestToast());
        steps(ExpertHelpTypeActivity.class, "tap #type_click_view");
        steps(ExpertHelpPublishActivity.class, "tap 狗狗内科", "type #title 狗狗不吃饭怎么办", "tap 发布");
        assertEquals("请输入求助正文", ShadowToast.getTextOfLatestToast());
        // the one pet is the pet concerned
        assertEquals("豆豆", text("pet_name"));
        steps(MultiImageSelectorActivity.class, "type #content 三天了一直不吃狗粮", "tap #img", "tap 从手机相册选择");
        steps(ExpertHelpPublishActivity.class, "tap ImageView", "tap 完成(1/3)");
        // the type chosen is not the one the screen opened with: its category's list opens
        steps(ExpertHelpClassifyActivity.class, "tap 发布");
        assertEquals("狗狗内科", text("title_bar_title"));
        mScreens.waitFor(ExpertHelpClassifyActivity.class);
        assertTrue(mScreens.describe(), mScreens.has("狗狗不吃饭怎么办") && mScreens.has("hasImg"));

        steps(ExpertHelpDetailActivity.class, "tap 狗狗不吃饭怎么办");
        mScreens.run(1000);
        assertEquals("三天了一直不吃狗粮", text("content"));
        assertEquals("豆豆", text("pet_name"));
        // my questions, from the me tab
        steps(MainActivity.class, "back", "back", "back");
        steps(MyPosterListActivity.class, "tap #me", "tap 我的发布");
        await("狗狗不吃饭怎么办");

        Answer<GetExpertHelpListBean> newest = new Answer<>();
        FindHelpController.getInstance().getRecommendList(me(), 0, 20, false, newest);
        ExpertHelpBean help = newest.get().helps.get(0);
        assertEquals("狗狗不吃饭怎么办", help.title);
        assertEquals("豆豆", help.user.pets.get(0).name);
        try (InputStream in = new URL(help.imageUrls.get(0)).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), IOUtils.toByteArray(in));
        }
    }

    @Test
    public void theListsPageByTimeByCategoryAndTabAndTheHomeCardTakesThreeAtATime() throws Exception {
        signUpAs("13800260002", "secret2");
        Answer<GetExpertHelpListBean> before = new Answer<>();
        FindHelpController.getInstance().getRecommendList(me(), 0, 20, false, before);
        int asked = before.get().count;
        for (int i = 0; i < 22; i++) {
            ask(i == 0 ? 8 : 1, "问题" + i);
        }
        Answer<GetExpertHelpListBean> first = new Answer<>();
        FindHelpController.getInstance().getRecommendList(me(), 0, 20, false, first);
        assertEquals(asked + 22, first.get().count);
        assertEquals("问题21", first.get().helps.get(0).title);
        Answer<GetExpertHelpListBean> second = new Answer<>();
        FindHelpController.getInstance().getRecommendList(me(), first.get().time, 20, false, second);
        assertEquals(Arrays.asList("问题1", "问题0"), titles(second.get()).subList(0, 2));
        Answer<GetExpertHelpListBean> cats = new Answer<>();
        FindHelpController.getInstance().getNewHelpList(me(), false, 8, 0, 20, cats);
        assertEquals(Arrays.asList("问题0"), titles(cats.get()));
        // the home card's replacement (the card shows the newest three): the next three, as the card asks for them
        Answer<GetExpertHelpListBean> card = new Answer<>();
        CardController.getInstance().refreshHelps(0, 1, 3, me(), card);
        assertEquals(Arrays.asList("问题18", "问题17", "问题16"), titles(card.get()));
        logOut();

        openHelp("13800260002", "secret2");
        // more than eight categories: seven and "more", which lists them all
        steps(CategoryListActivity.class, "tap 更多");
        steps(ExpertHelpClassifyActivity.class, "tap 其他");
        mScreens.run(1000);
        assertEquals("其他", text("title_bar_title"));
        assertTrue(mScreens.has("暂时没有数据哦"));
        // asked from the category's own list: the list shows it
        steps(ExpertHelpClassifyActivity.class, "tap 发求助", "type #title 鹦鹉掉毛", "type #content 鹦鹉最近一直掉毛", "tap 发布");
        await("鹦鹉掉毛");
        assertFalse(mScreens.has("暂时没有数据哦"));
        steps(ExpertHelpActivity.class, "back", "back");
        steps(ExpertHelpClassifyActivity.class, "tap 狗狗内科");
        mScreens.run(1000);
        scrollTo("recycler_view", "问题1");
        // none of them accepted yet
        steps(ExpertHelpClassifyActivity.class, "tap 精华");
        mScreens.run(1000);
        assertFalse(mScreens.describe(), mScreens.has("问题21"));
        steps(ExpertHelpActivity.class, "back");
        scrollTo("post_list_view", "问题0");
    }

    @Test
    public void searchByKeywordInTheCategoryAndNoResult() throws Exception {
        signUpAs("13800260003", "secret3");
        ask(1, "狗狗不吃饭");
        ask(2, "猫咪不吃饭");
        ask(2, "猫咪掉毛");
        Answer<GetExpertHelpListBean> cats = new Answer<>();
        FindHelpController.getInstance().getHelpSearch(me(), 2, "不吃饭", 1, 20, cats);
        assertEquals(Arrays.asList("猫咪不吃饭"), titles(cats.get()));
        logOut();

        openHelp("13800260003", "secret3");
        steps(SearchExpertHelpActivity.class, "tap #search_view", "type #search_edit 不吃饭", "tap #search_or_cancle_view");
        mScreens.run(1000);
        assertTrue(mScreens.has("狗狗不吃饭") && mScreens.has("猫咪不吃饭") && !mScreens.has("猫咪掉毛"));
        steps(SearchExpertHelpActivity.class, "tap #search_or_cancle_view", "type #search_edit 鹦鹉", "tap #search_or_cancle_view");
        mScreens.run(1000);
        assertTrue(mScreens.has("没有查找到相关帖子"));
        // the searches are kept, the latest first
        steps(SearchExpertHelpActivity.class, "tap #search_or_cancle_view");
        ListView records = (ListView) mScreens.find("records_listview");
        assertEquals("鹦鹉", records.getAdapter().getItem(0));
        assertEquals("不吃饭", records.getAdapter().getItem(1));
    }

    @Test
    public void aSecondUserReviewsAndRepliesTheAskerRepliesToAReplyAndAcceptsTheReview() throws Exception {
        signUpAs("13800260041", "secret41");
        long helpId = ask(1, "狗狗不吃饭怎么办");
        logOut();
        long second = signUpAs("13800260042", "secret42");
        long reviewId = review(helpId, "先禁食半天");
        for (int i = 1; i <= 3; i++) {
            reply(helpId, reviewId, "补充" + i);
        }
        logOut();

        openHelp("13800260041", "secret41");
        await("狗狗不吃饭怎么办");
        steps(ExpertHelpDetailActivity.class, "tap 狗狗不吃饭怎么办");
        mScreens.run(1000);
        assertEquals("4", text("reviewNum"));
        assertTrue(mScreens.describe(), mScreens.has("先禁食半天") && mScreens.has("1楼") && mScreens.has("更多对话(3)"));
        // the asker marks it useful: accepted
        steps(ExpertHelpDetailActivity.class, "tap #useful_count");
        assertEquals("有用(1)", text("useful_count"));
        steps(ExpertHelpReviewDetailActivity.class, "tap 更多对话(3)");
        mScreens.run(1000);
        assertEquals("1楼", text("title_bar_title"));
        ListView replyRows = (ListView) mScreens.find("repty_list_view");
        assertEquals(3, replyRows.getAdapter().getCount() - 2);
        // a reply to the second user's reply (its row, below the review)
        mScreens.run(1000);
        assertTrue(replyRows.getChildAt(1).performClick());
        steps(ExpertHelpReviewDetailActivity.class, "type #message_edit 谢谢，好多了", "tap 发送");
        mScreens.run(1000);
        // the list holds every reply the server counts, so the one sent is added to it
        assertEquals(4, replyRows.getAdapter().getCount() - 2);
        steps(ExpertHelpDetailActivity.class, "back");
        assertTrue(mScreens.describe(), mScreens.has("更多对话(4)"));

        Answer<GetExpertHelpReviewReptyListBean> replies = new Answer<>();
        FindHelpController.getInstance().getHelpReviewReptyList(me(), false, reviewId, 0, 20, replies);
        ExpertHelpReviewReplyBean last = replies.get().replyList.get(3);
        assertEquals("谢谢，好多了", last.content);
        assertEquals(second, last.atUser.uid);
        GetExpertHelpReviewListBean reviews = reviews(helpId);
        assertEquals(reviewId, reviews.hotReviews.get(0).id);
        assertEquals(1, reviews.reviewList.get(0).usefulCount);
        assertEquals(5, detail(helpId).reviewCount);
        Answer<GetExpertHelpListBean> essence = new Answer<>();
        FindHelpController.getInstance().getEssenceHelpList(me(), false, 1, 0, 20, essence);
        assertEquals(helpId, essence.get().helps.get(0).id);
        assertEquals(1, essence.get().helps.get(0).isEssence);
    }

    @Test
    public void aReviewIsDeletedByItsAuthorOrTheAskerAQuestionByItsAskerAndOthersAreRefused() throws Exception {
        signUpAs("13800260051", "secret51");
        long helpId = ask(1, "狗狗咳嗽");
        logOut();
        signUpAs("13800260052", "secret52");
        long first = review(helpId, "多喝水");
        long second = review(helpId, "去医院看看");
        long replyId = reply(helpId, first, "同意");
        Answer<Boolean> notMine = new Answer<>();
        FindHelpController.getInstance().deleteHelp(me(), helpId, notMine);
        assertEquals("您无权删除该求助", notMine.error().getDetail());

        switchTo("13800260051", "secret51");
        Answer<Boolean> reply = new Answer<>();
        FindHelpController.getInstance().deleteHelpReply(me(), replyId, reply);
        assertEquals("您无权删除该回复", reply.error().getDetail());
        // the asker deletes a review, with its reply
        Answer<Boolean> deleted = new Answer<>();
        FindHelpController.getInstance().deleteHelpReview(me(), first, deleted);
        assertTrue(deleted.get());
        assertEquals(1, detail(helpId).reviewCount);
        assertEquals(second, reviews(helpId).reviewList.get(0).id);
        Answer<Boolean> help = new Answer<>();
        FindHelpController.getInstance().deleteHelp(me(), helpId, help);
        assertTrue(help.get());
        // what pointed at it (a notice's review) finds it gone
        Answer<GetHelpReviewInfoBean> info = new Answer<>();
        FindHelpController.getInstance().getHelpReviewInfo(me(), second, helpId, info);
        assertNull(info.get().help);
        Answer<ExpertHelpBean> gone = new Answer<>();
        FindHelpController.getInstance().getHelpDetail(me(), helpId, false, gone);
        assertEquals("您查看的内容已被删除了", gone.error().getDetail());
    }

    @Test
    public void theCategorysExpertsFromTheDataFileTheirSpaceWithTheQuestionsTheyAnsweredAndAMessageToOne() throws Exception {
        signUpAs("13800260061", "secret61");
        long helpId = ask(1, "狗狗呕吐");
        // an expert signs in with the phone and password the operator gave them, and answers
        switchTo("13700000001", "expert1");
        review(helpId, "建议先查血常规");
        logOut();

        openHelp("13800260061", "secret61");
        steps(ExpertHelpClassifyActivity.class, "tap 狗狗内科");
        steps(ExpertListActivity.class, "tap #expert_view");
        mScreens.run(1000);
        assertTrue(mScreens.has("李医生") && mScreens.has("王医生") && !mScreens.has("陈医生"));
        steps(ExpertSpaceActivity.class, "tap 李医生");
        mScreens.run(1000);
        assertEquals("宠物医院内科主治医师，擅长犬猫消化道疾病", text("content"));
        steps(ExpertHelpDetailActivity.class, "tap 狗狗呕吐");
        mScreens.run(1000);
        // an expert's review: above the others, without a floor
        assertTrue(mScreens.describe(), mScreens.has("建议先查血常规") && mScreens.has("line_separation_expert") && !mScreens.has("1楼"));
        GetExpertHelpReviewListBean reviews = reviews(helpId);
        assertEquals(1, reviews.expertReviews.size());
        assertTrue(reviews.reviewList.isEmpty());
        steps(ExpertSpaceActivity.class, "back");
        steps(UserMessageActivity.class, "tap 发私信");
        assertEquals("李医生", text("title_bar_title"));
    }
}
