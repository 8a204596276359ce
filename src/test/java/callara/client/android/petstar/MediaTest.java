package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.http.bean.UserWealthBean;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.mapface.FaceBuyListActivity;
import callara.client.android.petstar.ui.mapface.FaceCenterActivity;
import callara.client.android.petstar.ui.mapface.FaceDetailActivity;
import callara.client.android.petstar.ui.mapface.FaceManageActivity;
import callara.client.android.petstar.ui.message.bar.FacePanel;
import callara.client.android.petstar.ui.message.bar.MessageBar;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageDisplayActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.share.SharePublishActivity;
import callara.client.android.petstar.ui.share.VideoSharePreviewActivity;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.petstar.ui.video.UniversalVideoView;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoMainActivity;
import callara.client.android.photo.PhotoPrettifyActivity;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.video.ui.FloatRecordActivity;
import callara.client.android.video.ui.RecordMainActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Face packs, the photo editor, recording and playing videos, and the picture viewers, through the screens. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest extends UserFlow {

    @After
    public void closeScreens() {
        // the person logs out and leaves the app: its screens close
        logOut();
        mScreens.run(500);
        ActivitiesHelper.getInstance().closeAll();
        mScreens.run(500);
    }

    /** A finger's tap on the view's centre (for views that take touches, not clicks). */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            mScreens.run(50);
        }
        mScreens.run(1000);
    }

    /** Signs up through the app, then logs in on its screens to the main screen. */
    private void start(String phone) throws Exception {
        signUp(phone, "secret24");
        // the sign-up's follow-up answers (the user's info) arrive before the person signs out
        mScreens.run(2000);
        logOut();
        firstRun(phone, "secret24", false);
    }

    /** The chat's input bar (the chat screen's MessageBar) on the main screen, its face panel open. */
    private MessageBar chatBar() {
        // the height of the phone's keyboard, which the bar's panels take, as measured when it showed on the login screen
        LocalSystemStore.getInstance().saveSoftKeyBoardHeight(app, 600);
        MessageBar bar = new MessageBar(mScreens.top());
        mScreens.top().addContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScreens.run(500);
        mScreens.click("face_btn");
        return bar;
    }

    /** The packs the chat's face panel offers in its strip, after the emoji button. */
    private static List<Long> panelPacks(MessageBar bar) {
        List<Long> ids = new ArrayList<>();
        for (FaceSourceBean pack : ((FacePanel.MapFaceAdapter) ((RecyclerView) bar.findViewById(R.id.face_scroll_list)).getAdapter()).faceSourceBeans) {
            ids.add(pack.package_id);
        }
        return ids;
    }

    /** The view of this id in the row of a list that shows this text. */
    private View inRow(String list, String text, int id) {
        ViewGroup rows = (ViewGroup) mScreens.find(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (View view : texts(rows.getChildAt(i))) {
                if (text.contentEquals(((TextView) view).getText())) {
                    return rows.getChildAt(i).findViewById(id);
                }
            }
        }
        throw new AssertionError("no row " + text + "\n" + mScreens.describe());
    }

    private static List<View> texts(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Taps the download button of a pack's row in the face center (or the bought list). */
    private TextView getPack(String list, String name) {
        TextView button = (TextView) inRow(list, name, R.id.download_button);
        mScreens.run(1000);
        assertTrue(button.performClick());
        mScreens.run(1000);
        return button;
    }

    private void waitForText(TextView view, String text) {
        waitUntil(() -> text.contentEquals(view.getText()));
    }

    /** Lets the app run until the condition holds (AppHarness.WAIT_MILLIS at most). */
    private void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            mScreens.run(250);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int coins() {
        Answer<UserWealthBean> wealth = new Answer<UserWealthBean>() { };
        UserController.getInstance().getUserWealth(AccountManager.getInstance().getLoginAccount(), wealth);
        return wealth.get().coinCount;
    }

    @Test
    public void freePacksGotInTheFaceCenterShowInTheChatFacePanelInTheOrderSet() throws Exception {
        start("13800002401");
        MessageBar bar = chatBar();
        assertEquals(0, panelPacks(bar).size());
        mScreens.click("emojicon_button_add");
        mScreens.waitFor(FaceCenterActivity.class);
        assertTrue(mScreens.has("喵星人动起来") && mScreens.has("限免"));
        waitForText(getPack("face_list", "喵星人动起来"), "已获得");

        mScreens.click("汪星人日常");
        mScreens.waitFor(FaceDetailActivity.class);
        assertEquals("免费", ((TextView) mScreens.find("costs")).getText().toString());
        TextView get = (TextView) mScreens.find("download_button");
        mScreens.click("download_button");
        waitForText(get, "已获得");
        mScreens.back();
        mScreens.waitFor(FaceCenterActivity.class);
        assertEquals("已获得", ((TextView) inRow("face_list", "汪星人日常", R.id.download_button)).getText().toString());

        // the newest first; dragged below the other in the face manager
        mScreens.click("title_bar_right");
        mScreens.waitFor(FaceManageActivity.class);
        mScreens.click("排序");
        // the list's drop of a row dragged by its handle (the drag itself scrolls frame by frame, which the host doesn't draw)
        ((FaceManageActivity) mScreens.top()).drop(0, 1);
        mScreens.click("完成");
        assertTrue(mScreens.has("排序"));
        mScreens.back();
        mScreens.back();
        mScreens.waitFor(MainActivity.class);
        assertEquals(Arrays.asList(2L, 1L), panelPacks(bar));
    }

    @Test
    public void paidPackRefusedWithTooFewCoinsThenBoughtOnceAndGotAgainFree() throws Exception {
        start("13800002402");
        FaceCenterActivity.launch(mScreens.top());
        mScreens.waitFor(FaceCenterActivity.class);
        TextView button = getPack("face_list", "萌宠贺岁");
        assertTrue(mScreens.has("你将使用10宠币兑换该表情"));
        mScreens.click("确定");
        assertEquals("您的宠币不足，快去完成任务吧", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", button.getText().toString());

        Answer<Boolean> signed = new Answer<Boolean>() { };
        BusinessControllers.getInstance().daySign(AccountManager.getInstance().getLoginAccount(), signed);
        signed.get();
        getPack("face_list", "萌宠贺岁");
        mScreens.click("确定");
        waitForText(button, "已获得");
        assertEquals(0, coins());

        // removed in the face manager, then got again from the bought list without paying
        mScreens.click("title_bar_right");
        mScreens.waitFor(FaceManageActivity.class);
        tap(mScreens.find("移除"));
        mScreens.run(2000);
        assertFalse(mScreens.has("萌宠贺岁"));
        mScreens.click("表情购买记录");
        mScreens.waitFor(FaceBuyListActivity.class);
        TextView again = getPack("face_list", "萌宠贺岁");
        assertFalse(mScreens.has("确定"));
        waitForText(again, "已获得");
        assertEquals(0, coins());
    }

    @Test
    public void videoRecordedForAShareGoesToItsPreviewWhichPlaysIt() throws Exception {
        start("13800002403");
        mScreens.click("shared");
        mScreens.click("title_bar_right");
        mScreens.click("video_icon");
        mScreens.waitFor(RecordMainActivity.class);
        // a part too short to finish with, marked and then deleted
        mScreens.hold("video_record", 1500);
        assertFalse(mScreens.find("video_done").isEnabled());
        mScreens.click("回删");
        mScreens.click("确认删除");
        assertFalse(mScreens.has("video_done") || mScreens.has("video_delete"));

        mScreens.hold("video_record", 3500);
        assertTrue(mScreens.find("video_done").isEnabled());
        mScreens.click("video_done");
        mScreens.waitFor(SharePublishActivity.class);
        Intent publish = mScreens.top().getIntent();
        assertEquals(3, publish.getIntExtra("type", 0));
        File video = new File(((Uri) publish.getParcelableExtra("uri")).getPath());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        assertTrue(new File(((Uri) publish.getParcelableExtra("thumb")).getPath()).length() > 0);

        mScreens.click("tip_layout_share");
        mScreens.click("imageView");
        mScreens.waitFor(VideoSharePreviewActivity.class);
        mScreens.hold("play", 100);
        mScreens.run(1000);
        SinglePlayVideoView player = (SinglePlayVideoView) mScreens.find("video_hold_view");
        assertTrue(player.isPlaying() && !mScreens.has("thumb") && !mScreens.has("play"));
        assertEquals(video.length() / 188 * 40, player.getDuration());
        // a tap on the playing video stops it
        mScreens.hold("video_hold_view", 100);
        assertFalse(player.isPlaying());
        assertTrue(mScreens.has("play") && mScreens.has("thumb"));
    }

    @Test
    public void videoRecordedInTheChatIsHandedBackUnlessTooShort() throws Exception {
        start("13800002404");
        chatBar();
        mScreens.click("add_btn");
        mScreens.click("video");
        mScreens.waitFor(FloatRecordActivity.class);
        Activity recorder = mScreens.top();
        mScreens.hold("controller", 400);
        assertEquals("拍摄时间太短", ((TextView) mScreens.find("status_txt")).getText().toString());
        assertFalse(recorder.isFinishing());

        mScreens.hold("controller", 2000);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        String parts = shadowOf(recorder).getResultIntent().getStringExtra(FloatRecordActivity.RESULT_DATA);
        assertTrue(parts.startsWith("concat:"));
        for (String part : parts.substring("concat:".length()).split("\\|")) {
            assertTrue(new File(part).length() > 0);
        }
    }

    /** A picture file (a brown ball on green) of this size, as a camera would have taken. */
    private static File picture(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(new Color(0x8fbc8f));
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(new Color(0xcd853f));
        canvas.fillOval(width / 4, height / 4, width / 2, height / 2);
        File file = new File(Files.createTempDirectory("camera").toFile(), name);
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    /** The display draws the screen for a second, frame by frame (a sliding panel moves as frames are drawn). */
    private void frames() {
        View root = mScreens.top().getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            root.draw(new Canvas(frame));
            mScreens.run(16);
        }
    }

    /** A tap on a row of a list or grid, as Screens takes one. */
    private void tapRow(String list, int position) {
        ViewGroup rows = (ViewGroup) mScreens.find(list);
        mScreens.run(1000);
        View row = rows.getChildAt(position);
        if (rows instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) rows;
            assertTrue(adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position)));
        } else {
            assertTrue(row.performClick());
        }
        mScreens.run(1000);
    }

    @Test
    public void pictureEditedWithAStickerAndABubbleOfTextGoesToTheSharePublish() throws Exception {
        start("13800002405");
        mScreens.photo(picture("pet.jpg", 640, 480));
        mScreens.click("shared");
        mScreens.click("title_bar_right");
        mScreens.click("album_icon");
        mScreens.click("ImageView");
        mScreens.waitFor(PhotoPrettifyActivity.class);
        Uri picked = mScreens.top().getIntent().getParcelableExtra("data");
        // unedited, the picked file goes on as it is
        mScreens.click("下一步");
        mScreens.waitFor(SharePublishActivity.class);
        assertEquals(picked, mScreens.top().getIntent().getParcelableExtra("uri"));
        mScreens.back();
        mScreens.waitFor(PhotoPrettifyActivity.class);
        PhotoPrettifyActivity editor = (PhotoPrettifyActivity) mScreens.top();

        // the sticker groups and a group's stickers from the server (a sticker is placed as Fresco decodes it,
        // into a reused bitmap, which Robolectric's legacy graphics can't: the start command shows it)
        mScreens.click("贴纸");
        assertTrue(mScreens.has("节日"));
        mScreens.click("可爱");
        frames();
        assertEquals("猫耳朵、小爪子", ((TextView) mScreens.find("sticker_group_content")).getText().toString());
        assertEquals(3, ((RecyclerView) mScreens.find("sticker_group_item_gridView")).getAdapter().getItemCount());
        // a bubble of the app's asset pack
        mScreens.click("气泡");
        frames();
        tapRow("bubbles_recycler_view", 1);
        ViewGroup square = (ViewGroup) mScreens.find("squareLayout");
        waitUntil(() -> square.getChildCount() == 2);
        StickerView bubble = (StickerView) square.getChildAt(1);
        assertEquals("点击输入文字", bubble.getText());
        // the bubble's input control (a tap on its corner) opens the input bar
        editor.onInput(bubble);
        mScreens.run(500);
        mScreens.type("EditText", "出去玩");
        mScreens.click("完成");
        assertEquals("出去玩", bubble.getText());
        // a filter draws with OpenGL ES, which this host lacks: the picture stays unfiltered
        mScreens.click("滤镜");
        mScreens.click("黑白");

        mScreens.click("下一步");
        mScreens.waitFor(SharePublishActivity.class);
        Uri edited = mScreens.top().getIntent().getParcelableExtra("uri");
        assertEquals(1, mScreens.top().getIntent().getIntExtra("type", 0));
        assertFalse(picked.equals(edited));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edited.getPath(), size);
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
    }

    @Test
    public void picturesViewedFullScreenSwipeOneToAnotherAndTheShownOneIsSaved() throws Exception {
        start("13800002406");
        File first = picture("walk.jpg", 640, 480);
        File second = picture("nap.png", 300, 300);
        // as a chat's pictures open
        ShowImagesActivity.launchToPosition(mScreens.top(), new String[]{Uri.fromFile(first).toString(), Uri.fromFile(second).toString()}, 0);
        mScreens.waitFor(ShowImagesActivity.class);
        assertEquals("1/2", ((TextView) mScreens.find("title_bar_title")).getText().toString());
        mScreens.swipeLeft("viewPager");
        assertEquals("2/2", ((TextView) mScreens.find("title_bar_title")).getText().toString());

        mScreens.click("download");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存图片到:"));
        // a new picture in the phone's gallery, and the copy in the app's pictures
        try (Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, gallery.getCount());
        }
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "nap.png").isFile());
    }

    @Test
    public void pictureCroppedForAPetsIconGoesBackSquare() throws Exception {
        start("13800002407");
        mScreens.photo(picture("pet.jpg", 640, 480));
        mScreens.click("me");
        mScreens.click("我的宠物");
        mScreens.waitFor(AddPetActivity.class);
        mScreens.click("profile_image");
        mScreens.click("手机相册选取");
        mScreens.click("ImageView");
        mScreens.waitFor(PhotoCropActivity.class);
        Activity crop = mScreens.top();
        // the whole picture fitted in the square, then done
        mScreens.click("switch_mode");
        mScreens.click("完成");
        mScreens.waitFor(AddPetActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        File cropped = new File(shadowOf(crop).getResultIntent().getData().getPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        assertTrue(size.outWidth > 0);
        assertEquals(size.outWidth, size.outHeight);
    }

    @Test
    public void newsVideoPlaysInItsPlayerWithItsControls() throws Exception {
        start("13800002408");
        mScreens.click("services");
        mScreens.click("news_layout");
        mScreens.waitFor(NewsMainActivity.class);
        mScreens.click("萌宠视频");
        mScreens.click("边牧接飞盘慢动作");
        mScreens.waitFor(NewsVideoDetailActivity.class);
        mScreens.click("继续播放");
        mScreens.run(1000);
        UniversalVideoView video = (UniversalVideoView) mScreens.find("videoView");
        assertTrue(video.isPlaying() && mScreens.has("暂停"));
        // the controls hide while it plays; a tap on the picture shows them
        mScreens.run(3000);
        assertFalse(mScreens.has("暂停"));
        mScreens.hold("media_controller", 100);
        mScreens.click("暂停");
        assertFalse(video.isPlaying());
        assertTrue(mScreens.has("播放"));

        mScreens.click("全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mScreens.top().getRequestedOrientation());
        mScreens.click("退出全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mScreens.top().getRequestedOrientation());
        mScreens.click("播放");
        assertTrue(video.isPlaying());
        // played to its end
        waitUntil(() -> !video.isPlaying());
        assertTrue(mScreens.has("播放") && mScreens.has("0:10/0:10"));
    }

    @Test
    public void newsPictureTappedInTheArticleOpensFullScreenAndIsSaved() throws Exception {
        start("13800002409");
        mScreens.click("services");
        mScreens.click("news_layout");
        mScreens.waitFor(NewsMainActivity.class);
        mScreens.click("金毛的夏季护理要点 2");
        mScreens.waitFor(NewsDetailActivity.class);
        WebView web = (WebView) mScreens.top().findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        mScreens.run(1000);
        // the page's script, as the WebView runs it when its picture is tapped (showImageById)
        Object page = shadowOf(web).getJavascriptInterface("wst");
        ReflectionHelpers.callInstanceMethod(page, "clickOnAndroid", ReflectionHelpers.ClassParameter.from(String.class, "<!--IMG#0-->"),
                ReflectionHelpers.ClassParameter.from(String.class, "https://api.example/news/pic/pic2.jpg"));
        mScreens.waitFor(NewsImageDisplayActivity.class);
        assertEquals("1/1", ((TextView) mScreens.find("page_number")).getText().toString());
        mScreens.click("img_download");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存图片到"));
        try (Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, gallery.getCount());
        }
    }

    @Test
    public void photoTakenWithTheCameraGoesThroughTheEditorToTheSharePublishSquare() throws Exception {
        start("13800002410");
        mScreens.click("shared");
        mScreens.click("title_bar_right");
        mScreens.click("camera_icon");
        mScreens.waitFor(PhotoMainActivity.class);
        mScreens.click("tip_layout_share");
        mScreens.click("take_pic");
        mScreens.waitFor(PhotoPrettifyActivity.class);
        mScreens.click("下一步");
        mScreens.waitFor(SharePublishActivity.class);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((Uri) mScreens.top().getIntent().getParcelableExtra("uri")).getPath(), size);
        assertTrue(size.outWidth > 0);
        assertEquals(size.outWidth, size.outHeight);
    }
}
