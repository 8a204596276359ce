package callara.client.android.library.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.http.bean.AllPartyListBean;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.http.bean.FeedPartyListBean;
import callara.client.android.library.http.bean.GetLikeUsersBean;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.library.http.bean.GetPartyShareListBean;
import callara.client.android.library.http.bean.GetRecommendPetList;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.petstar.Screens;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.UsersListFragment;
import callara.client.android.petstar.ui.share.ShareLikesActivity;
import callara.client.android.petstar.ui.share.SharePublishActivity;
import callara.client.android.petstar.ui.share.VideoSharePreviewActivity;
import callara.client.android.petstar.ui.share.party.SharePartyActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.photo.PhotoPrettifyActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharesTest extends AppHarness {
    private final Screens mScreens = new Screens();

    private static Account me() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** A photo as the gallery or the photo editor hands it on: a file. */
    private File photo(String name) throws Exception {
        File file = new File(app.getCacheDir(), name + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Publishes a photo share as the publish screen does (the owner's album; a party's tag if given). */
    private ShareBean publish(String content, PartyBean party) throws Exception {
        Answer<AddShareBean> added = new Answer<>();
        ShareController.getInstance().addShare(me(), null, 0, photo("p" + System.nanoTime()).getPath(), null, content, 1,
                party == null ? 0 : party.id, party == null ? null : party.title, false, added);
        return added.get().shareInfo;
    }

    private void switchTo(String phone, String password) {
        logOut();
        assertTrue(logIn(phone, password).get());
        waitFor(() -> MessagePushController.getInstance().isLogin());
    }

    /** The message centre's row for likes (-1000) or comments (-999), once a push has filled it. */
    private String notice(long row) {
        waitFor(() -> me().getLocalChatStore().getChatByChaterId(0, row) != null);
        ChatModel chat = me().getLocalChatStore().getChatByChaterId(0, row);
        return chat.getReceiveUnReadMessageCountRequestBody().content;
    }

    private ShareBean detail(long shareId) {
        Answer<ShareBean> detail = new Answer<>();
        ShareController.getInstance().getShareDetail(me(), false, shareId, detail);
        return detail.get();
    }

    private GetShareReviewsBean reviews(long shareId) {
        Answer<GetShareReviewsBean> reviews = new Answer<>();
        ShareController.getInstance().getShareReviews(me(), false, shareId, 1, 30, reviews);
        return reviews.get();
    }

    private void like(ShareBean share) {
        Answer<Boolean> liked = new Answer<>();
        ShareController.getInstance().likeShare(me(), share, liked);
        liked.get();
    }

    private static long[] ids(List<ShareBean> shares) {
        long[] ids = new long[shares.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = shares.get(i).id;
        }
        return ids;
    }

    @Test
    public void publishAPhotoFromTheGalleryThroughTheEditorShowsItInMyFeedAndSpace() throws Exception {
        long uid = signUp("13800200001", "secret1").user.uid;
        File photo = photo("cat");
        mScreens.openApp();
        mScreens.photo(photo);
        mScreens.click("shared");
        mScreens.click("title_bar_right");
        mScreens.click("album_icon");
        mScreens.waitFor(MultiImageSelectorActivity.class);
        mScreens.click("ImageView");
        mScreens.waitFor(PhotoPrettifyActivity.class);
        mScreens.click("下一步");
        mScreens.waitFor(SharePublishActivity.class);
        mScreens.type("editText", "我家的猫");
        mScreens.click("发布");
        mScreens.waitFor(MainActivity.class);
        mScreens.run(2000);
        assertTrue(mScreens.describe(), mScreens.has("我家的猫"));

        Answer<AttentionSharesBean> following = new Answer<>();
        ShareController.getInstance().getAttentionShares(me(), false, 0, 20, following);
        ShareBean shown = following.get().shares.get(0);
        assertEquals("我家的猫", shown.content);
        assertEquals(uid, shown.user.uid);
        try (InputStream in = new URL(shown.url).openStream()) {
            assertTrue(IOUtils.toByteArray(in).length > 0);
        }
        Answer<GetUserSharesBean> space = new Answer<>();
        ShareController.getInstance().getUserShares(me(), false, uid, 0, 20, space);
        assertEquals(shown.id, space.get().shares.get(0).id);
    }

    @Test
    public void publishARecordedVideoWithItsThumbnailAndPreviewIt() throws Exception {
        signUp("13800200002", "secret2");
        mScreens.openApp();
        // the recorder (a device) hands the publish screen its video file and thumbnail
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        SharePublishActivity.launch(mScreens.top(), Uri.fromFile(video), Uri.fromFile(photo("clip")), new Bundle());
        mScreens.waitFor(SharePublishActivity.class);
        mScreens.click("imageView");
        mScreens.waitFor(VideoSharePreviewActivity.class);
        mScreens.back();
        mScreens.waitFor(SharePublishActivity.class);
        mScreens.click("发布");
        mScreens.waitFor(MainActivity.class);

        Answer<GetNewSharesBean> latest = new Answer<>();
        ShareController.getInstance().getNewShares(me(), false, 0, 20, latest);
        ShareBean shown = latest.get().latest.get(0);
        assertEquals(ShareBean.TYPE_VIDEO, shown.type);
        try (InputStream in = new URL(shown.url).openStream()) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), IOUtils.toByteArray(in));
        }
        assertTrue(shown.attachment.startsWith("http://api.example/file/"));
    }

    @Test
    public void feedsPageByTimeAndOnScrollUntilTheirEnd() throws Exception {
        signUp("13800200003", "secret3");
        List<ShareBean> published = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            published.add(publish(i == 1 ? "" : "第" + i + "张", null));
        }
        ShareBean first = published.get(0);
        ShareBean second = published.get(1);
        ShareBean last = published.get(21);
        logOut();
        signUp("13800200004", "secret4");
        for (ShareBean share : published) {
            if (share != second && share != published.get(2)) {
                like(share);
            }
        }

        // latest: newest first, five a page; the next page starts at the time of the last one sent
        List<ShareBean> all = new ArrayList<>();
        GetNewSharesBean page;
        long time = 0;
        do {
            Answer<GetNewSharesBean> next = new Answer<>();
            ShareController.getInstance().getNewShares(me(), false, time, 5, next);
            page = next.get();
            all.addAll(page.latest);
            time = page.time;
        } while (!page.latest.isEmpty());
        assertEquals(page.count, all.size());
        assertEquals(last.id, all.get(0).id);
        assertEquals(second.id, all.get(20).id);
        assertEquals("", all.get(20).content);
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).createTime > all.get(i).createTime);
        }

        // recommended: the most liked, the newcomers' first, the most liked users
        Answer<GetRecommendPetList> recommended = new Answer<>();
        ShareController.getInstance().getRecommedPetList(me(), false, 0, 0, recommended);
        assertFalse(Arrays.stream(ids(recommended.get().hotLikes)).anyMatch(id -> id == second.id));
        assertEquals(first.id, recommended.get().newPets.get(0).id);
        assertEquals(first.user.uid, recommended.get().starPets.get(0).uid);

        // following: my own and (nobody followed yet) no one else's
        ShareBean mine = publish("我的", null);
        Answer<AttentionSharesBean> following = new Answer<>();
        ShareController.getInstance().getAttentionShares(me(), false, 0, 20, following);
        assertArrayEquals(new long[]{mine.id}, ids(following.get().shares));

        // choice (the shares others liked), twenty a page: the oldest comes with the next page, on scroll
        mScreens.openApp();
        mScreens.click("shared");
        mScreens.click("tip_layout_share");
        assertTrue(mScreens.has("第21张"));
        // a share liked since the list was shown comes with a pull
        like(published.get(2));
        mScreens.pull("pull_to_refresh");
        boolean liked = false;
        for (int i = 0; i < 30 && !mScreens.has("第0张"); i++) {
            liked |= mScreens.has("第2张");
            mScreens.scroll("choice_shares_list_view");
        }
        assertTrue(mScreens.has("第0张"));
        assertTrue(liked);
    }

    @Test
    public void followingFeedPagesOnScrollPastItsSecondPage() throws Exception {
        signUp("13800200014", "secret14");
        // my own shares, twenty a page: the oldest comes with the third page, on scroll
        for (int i = 0; i < 41; i++) {
            publish("第" + i + "张", null);
        }
        mScreens.openApp();
        mScreens.click("shared");
        mScreens.click("tip_layout_share");
        mScreens.swipeLeft("view_pager_shared");
        mScreens.swipeLeft("view_pager_shared");
        assertTrue(mScreens.has("第40张"));
        for (int i = 0; i < 60 && !mScreens.has("第0张"); i++) {
            mScreens.scroll("choice_shares_list_view");
        }
        assertTrue(mScreens.has("第0张"));
    }

    @Test
    public void detailShowsThePhotoTextLikesAndComments() throws Exception {
        signUp("13800200005", "secret5");
        ShareBean share = publish("午后的小白", null);
        logOut();
        long fan = signUp("13800200006", "secret6").user.uid;
        like(share);
        Answer<IdBean> commented = new Answer<>();
        ShareController.getInstance().reviewShare(me(), share, 1, null, "好可爱", commented);
        commented.get();

        ShareBean detail = detail(share.id);
        assertEquals("午后的小白", detail.content);
        assertEquals(share.url, detail.url);
        assertEquals(1, detail.likeNum);
        assertEquals(fan, detail.likes.getFirst().uid);
        assertTrue(detail.isLike());
        assertEquals(1, detail.reviewNum);
        assertEquals("好可爱", reviews(share.id).reviews.get(0).content);
    }

    @Test
    public void likeAndUnlikeShowInTheLikersAndTheOwnerSeesTheLike() throws Exception {
        signUp("13800200007", "secret7");
        ShareBean share = publish("求赞", null);
        logOut();
        long fan = signUp("13800200008", "secret8").user.uid;
        like(share);
        like(share);
        Answer<GetShareLikesBean> likers = new Answer<>();
        ShareController.getInstance().getShareLikes(me(), false, share.id, 0, 20, likers);
        assertEquals(1, likers.get().likes.size());
        assertEquals(fan, likers.get().likes.get(0).uid);
        Answer<Boolean> unliked = new Answer<>();
        ShareController.getInstance().unlikeShare(me(), share, unliked);
        unliked.get();
        assertEquals(0, detail(share.id).likeNum);
        assertFalse(detail(share.id).isLike());
        like(share);

        // the owner, offline meanwhile, gets the like pushed at login and sees who liked what
        switchTo("13800200007", "secret7");
        assertTrue(notice(-1000).endsWith("赞了你的分享"));
        Answer<GetLikeUsersBean> messages = new Answer<>();
        ShareController.getInstance().userLikesMessage(me(), false, 0, 20, messages);
        assertEquals(fan, messages.get().likes.get(0).user.uid);
        assertEquals(share.id, messages.get().likes.get(0).shares.get(0).id);
    }

    @Test
    public void theLikersScreenShowsOneListAfterItIsRecreated() throws Exception {
        signUp("13800200015", "secret15");
        ShareBean share = publish("转一转", null);
        ActivityController<ShareLikesActivity> likes = Robolectric.buildActivity(ShareLikesActivity.class,
                new Intent(app, ShareLikesActivity.class).putExtra("shareId", share.id)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        likes.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int lists = 0;
        for (Fragment fragment : likes.get().getSupportFragmentManager().getFragments()) {
            lists += fragment instanceof UsersListFragment ? 1 : 0;
        }
        assertEquals(1, lists);
    }

    @Test
    public void commentReplyAndDeleteAComment() throws Exception {
        long ownerUid = signUp("13800200009", "secret9").user.uid;
        ShareBean share = publish("看我", null);
        logOut();
        signUp("13800200010", "secret10");
        UserBean fan = me().makeUserBean();
        Answer<IdBean> commented = new Answer<>();
        ShareController.getInstance().reviewShare(me(), share, 1, null, "真好看", commented);
        long comment = commented.get().id;

        switchTo("13800200009", "secret9");
        assertTrue(notice(-999).endsWith("真好看"));
        Answer<IdBean> replied = new Answer<>();
        ShareController.getInstance().reviewShare(me(), share, 2, fan, "谢谢", replied);
        long reply = replied.get().id;
        GetShareReviewsBean reviews = reviews(share.id);
        assertEquals(2, reviews.count);
        ShareReviewBean answer = reviews.reviews.get(1);
        assertEquals("谢谢", answer.content);
        assertEquals(fan.uid, answer.atUser.uid);
        assertEquals(ownerUid, answer.user.uid);

        // the one replied to sees it; they may delete their own comment, not the owner's reply
        switchTo("13800200010", "secret10");
        assertTrue(notice(-999).endsWith("谢谢"));
        ShareReviewBean theirs = new ShareReviewBean();
        theirs.id = reply;
        Answer<Boolean> refused = new Answer<>();
        ShareController.getInstance().deleteShareReview(me(), share, theirs, refused);
        assertEquals("您无权删除该评论", refused.error().getDetail());
        ShareReviewBean mine = new ShareReviewBean();
        mine.id = comment;
        Answer<Boolean> deleted = new Answer<>();
        ShareController.getInstance().deleteShareReview(me(), share, mine, deleted);
        deleted.get();
        assertEquals(1, reviews(share.id).reviews.size());
        assertEquals(reply, reviews(share.id).reviews.get(0).id);
    }

    @Test
    public void deleteMineIgnoreAndReportAnothers() throws Exception {
        signUp("13800200011", "secret11");
        ShareBean kept = publish("留着", null);
        ShareBean gone = publish("删掉", null);
        Answer<Boolean> deleted = new Answer<>();
        ShareController.getInstance().deleteShare(me(), gone, deleted);
        deleted.get();
        Answer<ShareBean> missing = new Answer<>();
        ShareController.getInstance().getShareDetail(me(), false, gone.id, missing);
        assertEquals("您查看的内容已被删除了", missing.error().getDetail());
        logOut();

        signUp("13800200012", "secret12");
        Answer<Boolean> refused = new Answer<>();
        ShareController.getInstance().deleteShare(me(), kept, refused);
        assertEquals("您无权删除该分享", refused.error().getDetail());
        Answer<Boolean> reported = new Answer<>();
        BusinessControllers.getInstance().reportShare(me(), kept.id, "", reported);
        assertTrue(reported.get());
        Answer<Boolean> ignored = new Answer<>();
        ShareController.getInstance().ignore(me(), kept.id, ignored);
        ignored.get();
        Answer<GetNewSharesBean> latest = new Answer<>();
        ShareController.getInstance().getNewShares(me(), false, 0, 20, latest);
        assertFalse(Arrays.stream(ids(latest.get().latest)).anyMatch(id -> id == kept.id));
        assertEquals(kept.id, detail(kept.id).id);
    }

    @Test
    public void publishToAPartyFromItsPageAndSubscribe() throws Exception {
        signUp("13800200013", "secret13");
        mScreens.openApp();
        mScreens.photo(photo("party"));
        mScreens.click("shared");
        mScreens.click("tip_layout_share");
        mScreens.swipeLeft("view_pager_shared");
        mScreens.click("热门活动");
        mScreens.waitFor(SharePartyActivity.class);
        // a party for higher levels says so
        mScreens.click("宠物的第一次洗澡");
        mScreens.waitFor(SharePartyDetailAcivity.class);
        mScreens.click("add_share");
        assertTrue(mScreens.describe().contains("Toast: \"用户等级达到Lv3才能发布哦\""));
        mScreens.back();
        mScreens.waitFor(SharePartyActivity.class);
        mScreens.click("晒晒我家的萌宠");
        mScreens.waitFor(SharePartyDetailAcivity.class);
        mScreens.click("订阅");
        mScreens.click("add_share");
        mScreens.click("album_icon");
        mScreens.waitFor(MultiImageSelectorActivity.class);
        mScreens.click("ImageView");
        mScreens.waitFor(PhotoPrettifyActivity.class);
        mScreens.click("下一步");
        mScreens.waitFor(SharePublishActivity.class);
        assertTrue(mScreens.has("#晒晒我家的萌宠#"));
        mScreens.type("editText", "参加活动");
        mScreens.click("发布");
        mScreens.waitFor(SharePartyDetailAcivity.class);
        assertTrue(mScreens.has("已订阅"));

        Answer<AllPartyListBean> parties = new Answer<>();
        PartyController.getInstance().getAllPartyList(me(), false, 0, 2, parties);
        assertEquals(3, parties.get().count);
        PartyBean party = parties.get().activitys.get(1);
        assertEquals("晒晒我家的萌宠", party.title);
        Answer<GetPartyShareListBean> partyShares = new Answer<>();
        ShareController.getInstance().getPartyShares(me(), false, party.id, 1, 0, 1, 20, partyShares);
        ShareBean shown = partyShares.get().shares.get(0);
        assertEquals("参加活动", shown.content);
        assertEquals(party.id, shown.activity.id);
        Answer<FeedPartyListBean> subscribed = new Answer<>();
        PartyController.getInstance().getFeedPartyList(me(), false, 0, 20, subscribed);
        PartyBean mine = subscribed.get().activitys.get(0);
        assertEquals(party.id, mine.id);
        assertTrue(mine.isSubscribe());
        assertEquals(shown.id, mine.shares.get(0).id);
        Answer<Boolean> cancelled = new Answer<>();
        PartyController.getInstance().cancelSubscribe(me(), mine, cancelled);
        cancelled.get();
        Answer<FeedPartyListBean> none = new Answer<>();
        PartyController.getInstance().getFeedPartyList(me(), false, 0, 20, none);
        assertTrue(none.get().activitys.isEmpty());
    }

    @Test
    public void aPartysSharesAreReadBackFromTheCacheTheirFirstFetchKept() {
        signUp("13800200054", "secret54");
        Answer<GetPartyShareListBean> fetched = new Answer<>();
        ShareController.getInstance().getPartyShares(me(), true, 1, 1, 0, 0, 20, fetched);
        fetched.get();
        mScreens.run(100);
        List<GetPartyShareListBean> cached = new ArrayList<>();
        Answer<GetPartyShareListBean> again = new Answer<GetPartyShareListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPartyShareListBean result, Object... otherResults) {
                cached.add(result);
            }
        };
        ShareController.getInstance().getPartyShares(me(), true, 1, 1, 0, 0, 20, again);
        again.get();
        assertEquals(1, cached.size());
    }
}
