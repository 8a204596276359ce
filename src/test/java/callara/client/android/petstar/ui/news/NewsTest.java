package callara.client.android.petstar.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.UserFlow;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.setting.NewsSettingActivity;
import callara.client.android.utils.ActivitiesHelper;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import yourpet.client.android.corelibrary.GsonUtils;

/** The news jobs: from the services tab through the news screens, against the server stand-in's data/news.json. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest extends UserFlow {

    /** The app's screens close at the end of each test, as when its process ends (the tests share one). */
    @After
    public void closeTheApp() {
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(1000);
    }

    @Test
    public void servicesTabOpensTheNewsWithMyCategoriesWhichIChangeAndKeep() throws Exception {
        openNews("13900270001");
        assertEquals(Arrays.asList("头条", "狗狗", "猫咪", "萌宠视频"), texts("tv_news_column_item"));
        assertTrue(mScreens.has("金毛的夏季护理要点") && mScreens.has("一组猫咪午睡的照片"));
        mScreens.click("狗狗");
        assertTrue(mScreens.has("金毛的夏季护理要点") && !mScreens.has("一组猫咪午睡的照片"));

        mScreens.click("img_add");
        show(NewsCategoryActivity.class);
        mScreens.click("养宠知识");
        assertTrue(mScreens.find("猫咪").performLongClick());
        mScreens.run(500);
        mScreens.click("猫咪 ×");
        mScreens.drag("养宠知识 ×", "狗狗 ×");
        mScreens.back();
        mScreens.back();
        show(NewsMainActivity.class);
        assertEquals(Arrays.asList("头条", "养宠知识", "狗狗", "萌宠视频"), texts("tv_news_column_item"));

        mScreens.back();
        mScreens.click("取消");
        show(MainActivity.class);
        mScreens.click("news_layout");
        show(NewsMainActivity.class);
        assertEquals(Arrays.asList("头条", "养宠知识", "狗狗", "萌宠视频"), texts("tv_news_column_item"));
    }

    @Test
    public void categoriesCachedEarlierTakeTheServersChanges() throws Exception {
        // as the category screen keeps them, with one the server has since dropped and two defaults it has since added
        signUpAccount("13900270016").getLocalNewsStore().saveNewsCates(GsonUtils.getInstance().parse(NewsCatesListBean.class,
                "{cateList:[{categoryId:7,categoryName:'头条'},{categoryId:1,categoryName:'狗狗'},{categoryId:6,categoryName:'宠物用品'}],"
                        + "defaultList:[{categoryId:7,categoryName:'头条'},{categoryId:6,categoryName:'宠物用品'},{categoryId:1,categoryName:'狗狗'}]}"));
        mScreens.openApp();
        mScreens.click("services");
        mScreens.click("news_layout");
        show(NewsMainActivity.class);
        assertEquals(Arrays.asList("头条", "狗狗", "猫咪", "萌宠视频"), texts("tv_news_column_item"));
    }

    @Test
    public void theHeadlinesPageOnAsTheyScrollAndATapOnTheirTabRefreshesThem() throws Exception {
        openNews("13900270013");
        for (int i = 0; i < 12 && !mScreens.has("猫咪开罐头的反应"); i++) {
            mScreens.scroll("recycler_view");
        }
        assertTrue(mScreens.has("猫咪开罐头的反应"));
        mScreens.click("头条");
        mScreens.click("头条");
        assertTrue(mScreens.has("金毛的夏季护理要点") && !mScreens.has("猫咪开罐头的反应"));
    }

    @Test
    public void theHeadlinesBannerOpensOnItsFirstItem() throws Exception {
        openNews("13900270015");
        waitFor(() -> !String.join("", texts("tv_ad_desc")).isEmpty());
        assertTrue(texts("tv_ad_desc").contains("金毛的夏季护理要点"));
    }

    @Test
    public void aCategoryPagesBackInTimeAndAFirstPageRefreshesIt() {
        Account account = signUpAccount("13900270002");
        NewsCateNewsBean first = cateNews(account, 7, 0);
        assertEquals(12, first.count);
        assertEquals(5, first.newsList.size());
        assertEquals("金毛的夏季护理要点", first.newsList.get(0).title);
        assertEquals(Arrays.asList("金毛的夏季护理要点", "猫咪为什么爱踩奶"), titles(first.banners));
        List<Long> seen = new ArrayList<>();
        for (NewsCateNewsBean page = first; !page.newsList.isEmpty(); page = cateNews(account, 7, page.time)) {
            for (NewsBean news : page.newsList) {
                assertFalse(seen.contains(news.newsId));
                seen.add(news.newsId);
            }
        }
        assertEquals(12, seen.size());
        assertEquals(first.newsList.get(0).newsId, cateNews(account, 7, 0).newsList.get(0).newsId);

        Answer<NewsCateNewsBean> recommended = answer();
        NewsController.getInstance().getNewsRecommend(account, 4, 1, 10, false, recommended);
        assertEquals(11, recommended.get().count);
        for (NewsBean news : recommended.get().newsList) {
            assertTrue(news.newsId != 4);
        }
    }

    @Test
    public void searchShowsWhatMatchesItsKeywordOrSaysNothingDoes() throws Exception {
        openNews("13900270003");
        mScreens.click("title_bar_right_image");
        show(NewsSearchActivity.class);
        mScreens.type("search_edit", "猫咪");
        mScreens.click("search_or_cancle_view");
        assertTrue(mScreens.has("共搜索到4篇文章") && mScreens.has("猫咪开罐头的反应"));
        mScreens.type("search_edit", "恐龙");
        mScreens.click("search_or_cancle_view");
        assertTrue(mScreens.has("没有搜到相关资讯"));
        mScreens.type("search_edit", "");
        assertEquals(Arrays.asList("恐龙", "猫咪"), texts("search_item_view"));
    }

    @Test
    public void anArticleFillsItsTemplateThenShowsItsReviewsAndRecommendations() throws Exception {
        openNews("13900270004");
        mScreens.click("金毛的夏季护理要点 2");
        show(NewsDetailActivity.class);
        String page = pageLoaded();
        assertTrue(page.contains("<h1>金毛的夏季护理要点</h1>") && page.contains("有宠编辑部") && page.contains("饮水和散步时间")
                && page.contains("<img id='<!--IMG#0-->'"));
        List<String> recommended = Arrays.asList("一组猫咪午睡的照片", "柯基第一次学游泳", "狗狗挑食怎么办");
        assertTrue(mScreens.has("还没有评论，快来抢沙发吧") && mScreens.has("相关推荐"));
        assertEquals(recommended, texts("tv_news_title"));

        mScreens.click("input_view");
        mScreens.type("message_edit", "   ");
        assertFalse(mScreens.find("done_input_text").isEnabled());
        mScreens.type("message_edit", "夏天少剪毛");
        mScreens.click("done_input_text");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(mScreens.has("热门评论") && mScreens.has("夏天少剪毛") && mScreens.has("1楼"));
        assertEquals(recommended, texts("tv_news_title"));
    }

    @Test
    public void aNewsItemSharedToQQReachesTheShareSdkWithItsTitleTextPictureAndLink() throws Exception {
        openNews("13900270038");
        mScreens.click("金毛的夏季护理要点 2");
        show(NewsDetailActivity.class);
        mScreens.click("分享");
        mScreens.click("action_share_qq");
        mScreens.run(500);
        Platform.ShareParams shared = ShareSDK.getPlatform("QQ").lastShare();
        assertEquals("我分享了有宠的宠物资讯", shared.getTitle());
        assertEquals("金毛的夏季护理要点", shared.getText());
        assertTrue(shared.getImageUrl(), shared.getImageUrl().startsWith("https://api.example/news/pic/pic1.jpg"));
        assertTrue(shared.getTitleUrl(), shared.getTitleUrl().startsWith("https://api.example/app/news/1.html?petShareFrom=3&"));
    }

    @Test
    public void aGalleryShowsItsPicturesOneByOne() throws Exception {
        openNews("13900270005");
        mScreens.click("一组猫咪午睡的照片");
        show(NewsImageTextActivity.class);
        assertEquals("1/3", text("page_number"));
        assertTrue(mScreens.has("午后阳光下的三只猫。"));
        mScreens.swipeLeft("view_pager");
        assertEquals("2/3", text("page_number"));
    }

    @Test
    public void playingAVideoCountsAtTheServerAndInTheList() throws Exception {
        Account account = openNews("13900270006");
        mScreens.click("萌宠视频");
        int before = Integer.parseInt(text("tv_video_watch_counts"));
        mScreens.click("img_video");
        mScreens.click("继续播放");
        assertEquals(String.valueOf(before + 1), text("tv_video_watch_counts"));
        assertTrue(mScreens.has("videoView"));
        assertEquals(before + 1, cateNews(account, 3, 0).newsList.get(0).video.videoPlayTimes);

        mScreens.click("边牧接飞盘慢动作");
        show(NewsVideoDetailActivity.class);
        assertTrue(mScreens.has("videoView") && mScreens.has("暂时没有评论哦~"));
        assertEquals(107, cateNews(account, 3, 0).newsList.get(1).video.videoPlayTimes);
    }

    @Test
    public void aReviewSentOnAVideoShowsOnItsReviewTab() throws Exception {
        openNews("13900270014");
        mScreens.click("萌宠视频");
        mScreens.click("边牧接飞盘慢动作");
        show(NewsVideoDetailActivity.class);
        mScreens.click("input_view");
        mScreens.type("message_edit", "边牧真聪明");
        mScreens.click("done_input_text");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // the no-data panel gives way to the review
        assertTrue(mScreens.describe(), mScreens.has("1楼") && !mScreens.has("暂时没有评论哦~"));
    }

    @Test
    public void theVideoScreenOfANewsItemWithoutAVideoShowsItsReviews() throws Exception {
        openNews("13900270017");
        NewsVideoDetailActivity.launch(mScreens.top(), 1, false);
        show(NewsVideoDetailActivity.class);
        assertTrue(mScreens.has("暂时没有评论哦~"));
    }

    @Test
    public void reviewsListHotAndNewestAndALikeCountsForItsReview() throws Exception {
        long firstReview = review(signUpAccount("13900270007"), 4, "第一条");
        Account second = openNews("13900270008");
        review(second, 4, "第二条");
        Answer<Boolean> liked = answer();
        NewsController.getInstance().likeReview(second, firstReview, liked);
        assertTrue(liked.get());

        Answer<NewsReviewListBean> hot = answer();
        NewsController.getInstance().getHotReviewList(second, false, 4, 1, 10, hot);
        assertEquals(Arrays.asList("第一条", "第二条"), contents(hot.get()));
        assertEquals(1, hot.get().reviews.get(0).likeNum);
        assertTrue(hot.get().reviews.get(0).isLiked());
        Answer<NewsReviewListBean> newest = answer();
        NewsController.getInstance().getNewestReviewList(second, false, 4, 0, 1, newest);
        assertEquals(Arrays.asList("第二条"), contents(newest.get()));
        assertEquals(2, newest.get().count);
        Answer<NewsReviewListBean> older = answer();
        NewsController.getInstance().getNewestReviewList(second, false, 4, newest.get().time, 1, older);
        assertEquals(Arrays.asList("第一条"), contents(older.get()));

        mScreens.click("狗狗");
        mScreens.click("狗狗挑食怎么办");
        show(NewsDetailActivity.class);
        mScreens.click("news_comment");
        show(NewsReviewsActivity.class);
        assertEquals(Arrays.asList("第一条", "第二条"), texts("receive_content"));
        assertEquals("点赞(1)", text("like"));
        mScreens.click("like");
        assertEquals("点赞(0)", text("like"));
        mScreens.click("like");
        assertEquals("点赞(1)", text("like"));
        mScreens.type("message_edit", "第三条");
        mScreens.click("done_input_text");
        assertEquals(Arrays.asList("第三条", "第二条", "第一条"), texts("receive_content"));
        assertTrue(mScreens.has("3楼"));
    }

    @Test
    public void aNewsItemGoesIntoMyFavouritesAndOut() throws Exception {
        openNews("13900270009");
        mScreens.click("猫咪");
        mScreens.click("猫咪为什么爱踩奶");
        show(NewsDetailActivity.class);
        mScreens.click("news_collected");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        mScreens.back();
        mScreens.click("猫咪为什么爱踩奶");
        show(NewsDetailActivity.class);
        assertEquals(R.drawable.news_detail_collected, shadowOf(mScreens.find("news_collected").getBackground()).getCreatedFromResId());
        mScreens.click("news_collected");
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStudyArticleOpensAsTheCodeOpensItAndIsCollected() throws Exception {
        openNews("13900270010");
        StudyDetailActivity.launch(mScreens.top(), 901);
        show(StudyDetailActivity.class);
        assertTrue(pageLoaded().contains("<h1>养宠学堂：幼犬的第一次洗澡</h1>"));
        mScreens.click("collect_view");
        assertEquals("已收藏", text("collect_icon"));
        mScreens.back();
        StudyDetailActivity.launch(mScreens.top(), 901);
        show(StudyDetailActivity.class);
        assertEquals("已收藏", text("collect_icon"));

        mScreens.back();
        StudyDetailActivity.launch(mScreens.top(), 999);
        show(StudyDetailActivity.class);
        assertTrue(mScreens.has("数据加载失败"));
    }

    @Test
    public void newsSettingsShowPushOnlyWhileNewsAreReceived() throws Exception {
        openNews("13900270011");
        mScreens.click("title_bar_right");
        show(NewsSettingActivity.class);
        if (((CompoundButton) mScreens.find("receive_news_cb")).isChecked()) {
            mScreens.click("receive_news_cb");
        }
        assertFalse(mScreens.has("push_news_cb"));
        mScreens.click("receive_news_cb");
        assertFalse(((CompoundButton) mScreens.find("push_news_cb")).isChecked());
    }

    @Test
    public void anUnknownNewsItemOrReviewIsRefusedWithTheServersMessage() {
        Account account = signUpAccount("13900270012");
        Answer<NewsDetailInfoBean> detail = answer();
        NewsController.getInstance().getNewsInfo(account, false, 999, detail);
        assertEquals("该资讯不存在", detail.error().getDetail());
        Answer<Boolean> like = answer();
        NewsController.getInstance().likeReview(account, 999, like);
        assertEquals("该评论已被删除", like.error().getDetail());
    }

    /** An answer to a controller call (the harness's Answer, made here in another package). */
    private static <T> Answer<T> answer() {
        return new Answer<T>() {
        };
    }

    private Account signUpAccount(String phone) {
        signUp(phone, "secret");
        return AccountManager.getInstance().getLoginAccount();
    }

    /** Signs up, starts the app (its first run's guide), and opens the news from the services tab. */
    private Account openNews(String phone) throws Exception {
        Account account = signUpAccount(phone);
        mScreens.openApp();
        mScreens.click("services");
        mScreens.click("news_layout");
        show(NewsMainActivity.class);
        return account;
    }

    private NewsCateNewsBean cateNews(Account account, int categoryId, long time) {
        Answer<NewsCateNewsBean> answer = answer();
        NewsController.getInstance().getNewsCateNews(account, false, categoryId, time, 5, answer);
        return answer.get();
    }

    private long review(Account account, long newsId, String content) {
        Answer<ReviewNewsBean> answer = answer();
        NewsController.getInstance().reviewNews(account, newsId, 0, 1, 0, content, answer);
        return answer.get().reviewId;
    }

    /** The page the detail's WebView was given; the test stands for the WebView, which tells its client the page is loaded. */
    private String pageLoaded() {
        WebView web = (WebView) mScreens.top().findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        mScreens.run(1000);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }


    /** The texts of the views of this id shown on the screen, in order. */
    private List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        collect(mScreens.top().getWindow().getDecorView(), mScreens.top().getResources().getIdentifier(id, "id", mScreens.top().getPackageName()), texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private static List<String> titles(List<callara.client.android.library.bean.NewsCateBannerBean> banners) {
        List<String> titles = new ArrayList<>();
        for (callara.client.android.library.bean.NewsCateBannerBean banner : banners) {
            titles.add(banner.title);
        }
        return titles;
    }

    private static List<String> contents(NewsReviewListBean list) {
        List<String> contents = new ArrayList<>();
        for (callara.client.android.library.bean.NewsReviewBean review : list.reviews) {
            contents.add(review.content);
        }
        return contents;
    }
}
