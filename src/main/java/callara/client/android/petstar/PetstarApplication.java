/*
 * An Application subclass that, after base setup, starts crash reporting, sharing and payment
 * hooks, checks the stored login, and then listens on the message and common event buses for the
 * whole process. Chat messages beep in the foreground and background, and their system
 * notifications are posted from the background; notices, likes, comments and push messages become
 * notifications only in the background. Device events for power, geofence and Bluetooth become
 * blocking dialogs on the top activity in the foreground, or notifications in the background. The
 * fence and Bluetooth paths first fetch the account's device pet list to choose between a walk
 * screen carrying the listed pets and the hardware main screen. The dialog and beep fields are
 * shared across handlers: a showing fence dialog blocks and dismisses a Bluetooth dialog, and each
 * beep player is created on first use and stopped by a dialog button or the public stop methods.
 */
package callara.client.android.petstar;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.minevio.pay.handle.PayHandlerManager;
import com.minevio.pay.lib.PayHandler;
import com.tencent.bugly.crashreport.CrashReport;

import callara.client.android.FrescoUtils;
import callara.client.android.library.MessagingApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.bean.PictureTextInfoBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.PictureTextMessage;
import callara.client.android.library.events.AdminKickEvent;
import callara.client.android.library.events.DownloadChatBackgroundEvent;
import callara.client.android.library.events.DownloadCommonChatBackgroundEvent;
import callara.client.android.library.events.DownloadFaceEvent;
import callara.client.android.library.events.DownloadIndexBackgroundEvent;
import callara.client.android.library.events.DownloadUserInfoBackgroundEvent;
import callara.client.android.library.events.FaceUpdateEvent;
import callara.client.android.library.events.ReceiveCoinEvent;
import callara.client.android.library.events.ShowNotifycationEvent;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.events.hardware.DeviceBluetoothConnectedEvent;
import callara.client.android.library.events.hardware.DeviceBluetoothDisConnectEvent;
import callara.client.android.library.events.hardware.DeviceOverFenceEvent;
import callara.client.android.library.events.hardware.DevicePowerEvent;
import callara.client.android.library.events.message.PassiveLogoutEvent;
import callara.client.android.library.events.message.ReceiveCommentEvent;
import callara.client.android.library.events.message.ReceiveLikeEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.message.ReceiveMessagesEvent;
import callara.client.android.library.events.message.ReceiveNoticeEvent;
import callara.client.android.library.events.person.CoverUpdateEvent;
import callara.client.android.library.events.pet.notice.PetNoticeEvent;
import callara.client.android.library.events.push.ReceivePushMessageEvent;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;
import callara.client.android.pay.evnet.PayFailEvent;
import callara.client.android.pay.evnet.PaySuccessEvent;
import callara.client.android.petstar.ui.event.ChangeChatBackgroundEvent;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.hardware.HardWareWalkActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.message.MessagesActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.publicview.AddCoinToast;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.BeepManagerUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Gets events from both buses only after onPostCreate registers it, so every onEventMainThread
 * method below depends on that registration.
 */
public class PetstarApplication extends MessagingApplication {
    /**
     * Counts complete-level background trims; it is never reset, so it limits the low-memory service to
     * a few starts per process.
     */
    private int mTrimMemoryCount = 0;

    /**
     * Hold the dialog most recently shown for each device alert. Handlers check isShowing() on
     * them so that alerts do not stack, and code that dismisses one also nulls its field so the
     * stale dialog is not checked again.
     */
    private MaterialDialog mHardwareOverFenceMaterialDialog;
    private MaterialDialog mHardwareOverBlueMaterialDialog;
    private MaterialDialog mHardwarePowerLowMaterialDialog;

    /**
     * Beep players, one per alert sound, each built on first use from its raw resource and then
     * reused. The dialog buttons, the notification paths and the public stop methods all share the
     * same instance, so stopAll on a field stops that alert's sound whichever path started it.
     */
    private BeepManagerUtils mBluetoothFenceBeepManagerUtils;
    private BeepManagerUtils mGPSFenceBeepManagerUtils;
    private BeepManagerUtils mDeviceLowPowerBeepManagerUtils;

    /**
     * Assigned in onPostCreate before the buses are registered, so the message handlers find it
     * already set.
     */
    private BeepManagerUtils mMessageBeepManagerUtils;

    @Override
    protected void onPostCreate() {
        // Base setup runs first, before any module started here.
        super.onPostCreate();
        try {
            // Warms the bitmap cache with the launcher background through a res: URI built from
            // the drawable id. Any exception is swallowed, so a failed prefetch never stops the
            // rest of the setup.
            FrescoUtils.prefetchToBitmapCache(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.launcher_bg)).build().toString());
        } catch (Exception e) {
        }
        initBugly();
        mMessageBeepManagerUtils = new BeepManagerUtils(this, R.raw.message_beep);
        // Registration follows the creation of the message beep player and comes before
        // checkLogin, so events posted from the login check onward can reach these handlers.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initShareModule();
        initPayModule();
        // Runs last, once the share, pay and event wiring are in place.
        checkLogin();
    }

    private void initTinyDancer() {
    }

    private void initBugly() {
        // Tags crash reports with the channel, which is the decimal text of PACKET_ID.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppChannel(String.valueOf(PACKET_ID));
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    private void initShareModule() {
        ShareSDK.initSDK(this);
    }

    private void initPayModule() {
        // The same singleton gets the callback here and is registered with PayHandlerManager
        // below, so results from the registered handler end up on the bus.
        PayHandler payHandler = PayHandler.getInstance();
        
        payHandler.setPayHandlerCallback(new PayHandler.PayHandlerCallback() {
            
            @Override
            public void paySuccess(long payKey) {
                // Success and failure become common-bus events that carry the payKey, so a
                // listener can match a result to the payment that produced it.
                EventBusUtil.getInstance().getCommonEventBus().post(new PaySuccessEvent(payKey));
            }
            
            @Override
            public void payError(long payKey) {
                EventBusUtil.getInstance().getCommonEventBus().post(new PayFailEvent(payKey));
            }
        });
        // Registers the handler under key 1, and lookups in PayHandlerManager must use the same
        // key.
        PayHandlerManager.registerHandler(1, PayHandler.getInstance());
    }

    private void checkLogin() {
        // Visitor accounts skip relogin and only start message reading. A real account
        // re-authenticates through UserController.
        final Account currentAccount = AccountManager.getInstance().getLoginAccount();
        if(!currentAccount.isVistor()){
            UserController.getInstance().relogin(currentAccount, new Listener<Boolean>(){

                @Override
                public void onStart(Controller controller) {
                    LogUtils.d("login","checkLogin start!!!");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    // Only the listed error codes force a logout, and only while the logged-in uid
                    // still equals the uid that started the relogin. If the account changed while
                    // the request ran, the error is ignored, and any other code leaves the session
                    // as it is.
                    if((error.getCode() == 4102 || error.getCode() == 4103
                            || error.getCode() == 4101
                            || error.getCode() == 4105
                            || error.getCode() == 4117)&&AccountManager.getInstance().getLoginAccount().getUid() == currentAccount.getUid()){
                        logout(error.getDetail());
                    }
                }            
            });
        }else{
            // Only the visitor branch calls this from checkLogin.
            setupMessageReadThreadPre();
        }
    }

    /**
     * Starts from the top activity when there is one, so the new screen joins that task. Starting
     * from the application context requires FLAG_ACTIVITY_NEW_TASK on Android, which is why the
     * flag is added only in the fallback.
     */
    private void launchStartActivity(Intent intent){
        Activity activity = ActivitiesHelper.getInstance().getTopActivity();
        if(activity != null){
            activity.startActivity(intent);
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public String getTmpDirName() {
        return "youchong";
    }

    @Override
    public void logout(String tip) {
        LogUtils.d("demo", "logout tip:"+tip);
        // Base logout runs first, and the StartActivity launch and the activity cleanup follow it.
        super.logout(tip);
        // Skipped when StartActivity is already on top, so it is not stacked twice. An empty or
        // null tip picks the launch variant that carries no message.
        if (!(ActivitiesHelper.getInstance().getTopActivity() instanceof StartActivity)){
            if(TextUtils.isEmpty(tip)){
                StartActivity.launch(this);
            }else{
                StartActivity.launch(this, tip);
            }
        }
        // Runs after the launch and closes every tracked activity except StartActivity.
        ActivitiesHelper.getInstance().closeExcept(StartActivity.class);
    }

    /**
     * Public so that screens can silence the Bluetooth alert sound, and it does nothing if that
     * sound was never created.
     */
    public void stopBluetoothFenceBeepManager(){
        if(mBluetoothFenceBeepManagerUtils != null){
            mBluetoothFenceBeepManagerUtils.stopAll();
        }
    }
    
    /**
     * The fence-sound counterpart of the method above, with the same null check.
     */
    public void stopGPSFenceBeepManager(){
        if(mGPSFenceBeepManagerUtils != null){
            mGPSFenceBeepManagerUtils.stopAll();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the main process, whose name equals the package name, reacts. Other processes of
        // the app never start the service.
        if(getPackageName().equals(AndroidUtils.getCurProcessName(this))) {
            // Post-increment, so the counter passes at values 0 to 3 and this block runs at most
            // four times per process. The counter is bumped only after the level is checked, so
            // lower trim levels do not use up those four runs.
            if(isBackground() && level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE && mTrimMemoryCount++ <= 3) {
                // Starts LowMemoryService, then stops it again 5000 ms later through the
                // main-thread executor, so the service runs only briefly.
                Intent intent = new Intent(this, LowMemoryService.class);
                startService(intent);
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PetstarApplication.this, LowMemoryService.class);
                        stopService(intent);
                    }
                }, 5000);
            }
        }
    }
    
    /**
     * Another login took this account. The server session is ended through UserController with no
     * listener, and then the local logout shows a fixed tip.
     */
    public void onEventMainThread(PassiveLogoutEvent event){
        Account account = AccountManager.getInstance().getLoginAccount();
        UserController.getInstance().logout(account, null);
        logout("帐号已在其他地方登录");
    }
    

    /**
     * An admin kick shows the event text as a toast and also passes that text to logout as the
     * tip.
     */
    public void onEventMainThread(AdminKickEvent event){
        ToastUtils.show(this, event.content);
        Account account = AccountManager.getInstance().getLoginAccount();
        UserController.getInstance().logout(account, null);
        logout(event.content);
    }
    
    public void onEventMainThread(TokenExpireEvent event){
        final Account currentAccount = AccountManager.getInstance().getLoginAccount();
        // Relogins only when the expired token belongs to the current account; an event for
        // another uid is ignored.
        if(currentAccount.getUid() == event.account.getUid()){
            UserController.getInstance().relogin(currentAccount, new Listener<Boolean>(){

                @Override
                public void onError(Controller controller, ClientException error) {
                    // Same code list and uid recheck as in checkLogin, but without the start
                    // logging.
                    if((error.getCode() == 4102 || error.getCode() == 4103
                            || error.getCode() == 4101
                            || error.getCode() == 4105
                            || error.getCode() == 4117)&&AccountManager.getInstance().getLoginAccount().getUid() == currentAccount.getUid()){
                        logout(error.getDetail());
                    }
                }
            });
        }
    }

    public void onEventMainThread(ShowNotifycationEvent event){
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the fixed id 2201 with auto-cancel. A second event within the display time replaces
        // the first, because both use that id.
        nm.notify(2201,
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setTicker(event.ticker)
                        .setContentTitle(event.contentTitle)
                        .setContentText(event.contentText)
                        .setAutoCancel(true)
                        .build());
        // Cancels the same id 1500 ms later, so the notification shows only briefly.
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(2201);
                
            }
        },1500);
    }

    public void onEventMainThread(ReceiveMessagesEvent event){
        // A null or empty batch does nothing.
        if(event.messageModels == null || event.messageModels.isEmpty()){
            return;
        }
        // Only the newest message, the last element, is passed on, so a batch yields at most one
        // beep and one notification.
        MessageModel messageModel = event.messageModels.get(event.messageModels.size() - 1);
        if(messageModel == null){
            return;
        }
        onEventMainThread(new ReceiveMessageEvent(messageModel));
    }
    public void onEventMainThread(ReceiveMessageEvent event){
        Account account = AccountManager.getInstance().getLoginAccount();
        // Acts only when notices are on for the account and for the sender's user bean. A null
        // message or a null user bean makes the handler return without doing anything.
        if(account.isShowNotice() && event.messageModel != null && event.messageModel.getUserBean() != null && event.messageModel.getUserBean().isShowMessageNotice()){
            // In the background every message beeps with the account's choices: the sound argument
            // is 0 when sound is on and -1 when it is off, and the vibrate argument is 500 or -1.
            if(isBackground()){
                mMessageBeepManagerUtils
                .playBeepSoundAndVibrate(
                        account.isShowNoticeHasSound()?0:-1,
                        account.isShowNoticeHasVibrate()?500:-1);
            }else{
                // In the foreground the result differs only when the top screen is a chat whose
                // uid equals the sender's uid.
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if(activity != null && activity instanceof UserMessageActivity){
                    UserMessageActivity userMessageActivity = (UserMessageActivity)activity;
                    if(userMessageActivity.getUid() == event.messageModel.getUserBean().uid){
                        // Inside that chat only type 3 messages keep the sound setting. Other
                        // types pass -1 for sound but keep the vibrate choice.
                        if(event.messageModel != null && event.messageModel.getType() == 3){
                            mMessageBeepManagerUtils
                            .playBeepSoundAndVibrate(
                                    account.isShowNoticeHasSound()?0:-1,
                                            account.isShowNoticeHasVibrate()?500:-1);
                        }else{
                            mMessageBeepManagerUtils
                            .playBeepSoundAndVibrate(
                                    -1,
                                    account.isShowNoticeHasVibrate()?500:-1);
                        }
                    }else{
                        // A chat with a different uid uses the full sound and vibrate settings.
                        mMessageBeepManagerUtils
                        .playBeepSoundAndVibrate(
                                account.isShowNoticeHasSound()?0:-1,
                                account.isShowNoticeHasVibrate()?500:-1);
                    }
                }else {
                    // Any other top screen, or no top screen at all, also uses the full settings.
                    mMessageBeepManagerUtils
                    .playBeepSoundAndVibrate(
                            account.isShowNoticeHasSound()?0:-1,
                            account.isShowNoticeHasVibrate()?500:-1);
                }
            }
            // Fetches the unread count for the message's target asynchronously. The notification
            // follows only if that request reaches onNext.
            MessagingController.getInstance().getUnReadedCount(account, event.messageModel.getTargetId(), event.messageModel.getTargetType(), new Listener<Long>(){
                @Override
                public void onNext(Controller controller,Long result, Object... otherResults) {
                    // The background check is repeated here because the app may have come to the
                    // front while the count was loading.
                    boolean background = isBackground();
                    // Exceptions raised while building the text or posting the notification are
                    // swallowed, so that message yields no notification but no crash either.
                    try {
                        if(background){
                            // A null count is treated as 1, and getNotifycationLastMsg adds no
                            // count prefix for 1.
                            String lastmsg = getNotifycationLastMsg(account, (int)(result == null ? 1 : result), event.messageModel);
                            // The id is derived from the conversation, so each conversation keeps
                            // a single notification that its newer messages replace.
                            showMessageNotifycation(PetstarApplication.this.createNoticeId(event.messageModel.getTargetType(), event.messageModel.getTargetId()),lastmsg);
                        }
                    }catch (Exception e) {
                    }
                    
                }
            });
        }
    }

    public void onEventMainThread(ReceiveNoticeEvent event){
        // Background only, and only when account notices are on.
        if(isBackground()){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(account.isShowNotice()){
                try {
                    // Shows the content of the last notice under the fixed id 2304. An empty list
                    // throws inside the try, and then nothing is shown.
                    showMessageNotifycation(2304,event.noticeModels.get(event.noticeModels.size() - 1).getContent());
                }catch (Exception e) {
                }
            }
        }
    }

    public void onEventMainThread(ReceiveLikeEvent event){
        if(isBackground()){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(account.isShowNotice()){
                try {
                    // Likes use id 2305, so they keep a notification slot separate from notices
                    // and comments.
                    showMessageNotifycation(2305,event.receiveUnReadMessageCountRequestBody.content);
                }catch (Exception e) {
                }
            }
        }
    }

    public void onEventMainThread(ReceiveCommentEvent event){
        if(isBackground()){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(account.isShowNotice()){
                try {
                    // Comments use id 2306, distinct from likes and notices.
                    showMessageNotifycation(2306,event.receiveUnReadMessageCountRequestBody.content);
                }catch (Exception e) {
                }
            }
        }
    }
    
    public void onEventMainThread(ReceivePushMessageEvent event){
        if(isBackground()){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(account.isShowNotice()){
                // Push notifications carry their own title and use the fixed id 2320.
                showMessageNotifycation(event.title, 2320,event.content);
            }
        }
        // Runs on every push, in the foreground or the background, whether or not a notification
        // was shown.
        setupMessageReadThreadPre();
    }

    public void onEventMainThread(ReceiveCoinEvent event){
        // The coin toast appears only in the foreground and needs a non-null body.
        if(!isBackground()){
            ReceiveCoinRequestBody body = event.message;
            if(body != null){
                AddCoinToast toast = new AddCoinToast();
                toast.show(body.message, body.score);
            }
        }
        // Posted in every case, so SynTaskEvent listeners hear of every coin event even when no
        // toast appears.
        EventBusUtil.getInstance().getCommonEventBus().post(new SynTaskEvent());
    }
    
    /**
     * Builds the notification text. For example, unreadCount 3 with a type 1 message from A saying
     * hi gives [3条]A:hi. A count of 0 or 1 gives no prefix, so the same message with count 1 gives
     * A:hi.
     */
    public static String getNotifycationLastMsg(Account account,int unreadCount,MessageModel messageModel){
        String lastmsg;
        if(unreadCount <= 1){
            lastmsg = "";
        }else{
            lastmsg = "[" + unreadCount +"条]";
        }
        // With details on, the sender name and the content are shown. With details off, only a
        // count sentence is returned.
        if(account.isShowNoticeDetail()){
            // Each listed type appends the sender name and then either the text (type 1) or a
            // fixed bracketed placeholder. These branches read getUserBean() without a null check,
            // so callers must supply a user bean.
            if(messageModel.getType() == 1){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":" + messageModel.getMsg();
            }else if(messageModel.getType() == 2){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[图片]";
            }else if(messageModel.getType() == 3){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[语音]";
            }else if(messageModel.getType() == 4){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[视频]";
            }else if(messageModel.getType() == 5){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[位置]";
            }else if(messageModel.getType() == 6){
                // Type 6 replaces the whole string with the first news title, dropping the count
                // prefix. It falls back to a fixed placeholder when the news bean or its list is
                // missing or empty.
                if(messageModel.getNewsMessageBean() != null && messageModel.getNewsMessageBean().newsList != null && !messageModel.getNewsMessageBean().newsList.isEmpty()){
                    lastmsg = messageModel.getNewsMessageBean().newsList.get(0).title;
                }else{
                    lastmsg = "[资讯消息]";
                }
            }else if(messageModel.getType() == 7){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[名片]";
            }else if(messageModel.getType() == 9){
                // Type 9 reads its face bean name into the brackets, and that bean must be present
                // for this type.
                MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                lastmsg += messageModel.getUserBean().getDisplayName() + ":[" + mapFaceMessage.name +"]";
            }else if(messageModel.getType() == 8){
                // Type 8 works like type 6: the first article title replaces the whole string, and
                // an empty or null article list gives a fixed placeholder.
                PictureTextMessage pictureTextMessage = messageModel.getPictureTextMessageBean();
                List<PictureTextInfoBean> list = pictureTextMessage.articles;
                if(list != null && !list.isEmpty()){
                    lastmsg = list.get(0).title;
                }else{
                    lastmsg = "[图文消息]";
                }
            }else if(messageModel.getType() == 10){
                lastmsg += messageModel.getUserBean().getDisplayName() + ":我发布了新的分享，快来点赞吧！";
            }else{
                // Unknown types still work with a null user bean. The name part is left out, and a
                // fixed placeholder is appended.
                lastmsg += (messageModel.getUserBean() != null?messageModel.getUserBean().getDisplayName()+":":"") + "[未知消息(请升级应用版本支持此消息)]";
            }
        }else{
            // The count is clamped at zero, so unreadCount -2 prints 0. Any prefix built above is
            // discarded.
            lastmsg = "你收到[" + Math.max(0, unreadCount) + "条]有宠信息";
        }
        return lastmsg;
    }
    
    /**
     * Hashes the text targetType + "x" + targetId; for example, type 1 with id 42 hashes "1x42".
     * The separator keeps pairs such as 1/23 and 12/3 from giving the same text. The result serves
     * as both the notification id and the PendingIntent request code.
     */
    private int createNoticeId(int targetType,long targetId){
        return (targetType+"x"+targetId).hashCode();
    }

    /**
     * Message notifications use a fixed title. Push messages call the three-argument form directly
     * with their own title.
     */
    private void showMessageNotifycation(int noticeId, String lastmsg){
        showMessageNotifycation("有宠", noticeId, lastmsg);
    }

    private void showMessageNotifycation(final String title, final int noticeId, final String lastmsg){
        // Posts after 600 ms. These notifications are not set to auto-cancel, so tapping one does
        // not remove it.
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PetstarApplication.this).setContentTitle(title).setSmallIcon(R.drawable.ic_launcher);
                builder.setContentText(lastmsg);
                // Every message notification opens MessagesActivity through
                // NotifitionBridgeActivity, whichever conversation it came from.
                Intent resultIntent = callara.client.android.petstar.NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, MessagesActivity.class.getName());
                // The request code is the notice id, and FLAG_UPDATE_CURRENT updates an existing
                // matching PendingIntent for that code instead of creating another.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), noticeId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                nm.notify(noticeId, builder.build());        
            }
        },600);
    }

    public void onEventMainThread(DevicePowerEvent event){
        Account account = AccountManager.getInstance().getLoginAccount();
        // Low power alerts are sent even when no hardware session is running, unlike fence and
        // Bluetooth alerts.
        if(isBackground()){
            showHardwarePowerLowNotifycation(account, "提醒",event.content);
        }else{
            showHardwarePowerLowDialog(account, "提醒",event.content);
        }

    }

    public void onEventMainThread(DeviceOverFenceEvent event){
        // Fence alerts are dropped unless HardwareManager reports a running session.
        if(HardwareManager.getInstance().isRunning()){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(isBackground()){
                showHardwareOverFenceNotifycation(account, "提醒", event.content);
            }else{
                showHardwareOverFenceDialog(account, "提醒", event.content);
            }
        }
    }

    public void onEventMainThread(DeviceBluetoothConnectedEvent event){
        // Acts only during a running session and only once every device reports a Bluetooth
        // connection. A showing Bluetooth dialog is then closed and its field cleared.
        if(HardwareManager.getInstance().isRunning()&&HardwareManager.getInstance().isAllBluetoothConnected()){
            if(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing()){
                mHardwareOverBlueMaterialDialog.dismiss();
                mHardwareOverBlueMaterialDialog = null;
            }
            if(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing()){
                mHardwareOverBlueMaterialDialog.dismiss();
                mHardwareOverBlueMaterialDialog = null;
            }
        }
    }

    public void onEventMainThread(DeviceBluetoothDisConnectEvent event){
        // Only disconnects marked isNotify raise an alert, and the event's address is passed on as
        // bluetoothMac.
        if(HardwareManager.getInstance().isRunning()&&event.isNotify){
            Account account = AccountManager.getInstance().getLoginAccount();
            if(isBackground()){
                showHardwareOverBluetoothNotifycation(account, "提醒", event.address);
            }else{
                showHardwareOverBluetoothDialog(account, "提醒", event.address);
            }
        }
    }

    private void showHardwareOverBluetoothDialog(final Account account, final String title, final String bluetoothMac){
        // Shows at most one device dialog: nothing happens while either the fence dialog or the
        // Bluetooth dialog is showing.
        if((mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing())||(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing())){
            return;
        }
        // The pet list loads asynchronously, and the dialog is built only in the callbacks.
        HardwareController.getInstance().getDevicePetList(account,new Listener<PetListBean>(){

            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                // The guard is repeated because a dialog may have appeared while the list was
                // loading.
                if((mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing())||(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing())){
                    return;
                }
                List<PetBean> pets = new ArrayList<PetBean>();
                if(result != null){
                    List<PetBean> hardPetList = result.pets;
                    if(hardPetList != null && hardPetList.size() > 0){
                        for(PetBean bean: hardPetList){
                            // Keeps only pets that have device info and an onlineStatus other than
                            // 3. Pets without device info are skipped.
                            if(bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3){
                                pets.add(bean);
                            }
                        }
                    }
                }
                // With pets left, the button opens the walk screen with those pets. With none
                // left, the button opens the hardware main screen instead.
                if(!pets.isEmpty()){
                    Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    // Needs a top activity to host the dialog. Without one, no sound plays and
                    // nothing is shown.
                    if(activity != null){
                        if(mBluetoothFenceBeepManagerUtils == null){
                            mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                        }
                        // Both timing arguments are 20000, and the account's Bluetooth disconnect
                        // setting is passed as the third argument. The dialog button stops the
                        // sound with stopAll.
                        mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000,20000,account.isShowHardwareBluetoothDisConnectNotice());
                        
                        mHardwareOverBlueMaterialDialog = new MaterialDialog.Builder(activity)
                        .title(title)
                        .content("您有宠物超出蓝牙范围，请注意")
                        .positiveText("我知道了")
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if(mBluetoothFenceBeepManagerUtils != null){
                                    mBluetoothFenceBeepManagerUtils.stopAll();
                                }
                                Bundle bundle = new Bundle();
                                // The cast is needed because putSerializable takes a Serializable,
                                // and ArrayList implements it.
                                bundle.putSerializable("pets", (Serializable)pets);
                                // Opens the target through NotifitionBridgeActivity, naming the
                                // class rather than starting it directly.
                                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareWalkActivity.class.getName(), bundle);
                                launchStartActivity(resultIntent);
                            }
                        })
                        .show();
                    }
                }else{
                    Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    if(activity != null){
                        if(mBluetoothFenceBeepManagerUtils == null){
                            mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                        }
                        mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000,20000,account.isShowHardwareBluetoothDisConnectNotice());
                        mHardwareOverBlueMaterialDialog = new MaterialDialog.Builder(activity)
                        .title(title)
                        .content("您有宠物超出蓝牙范围，请注意")
                        .positiveText("我知道了")
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if(mBluetoothFenceBeepManagerUtils != null){
                                    mBluetoothFenceBeepManagerUtils.stopAll();
                                }
                                // With no online pets, the main hardware screen opens with no
                                // extras.
                                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                                launchStartActivity(resultIntent);
                            }
                        })
                        .show();
                    }
                }

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // A failed pet list request behaves like an empty list: the same guard, the same
                // sound, and a dialog that leads to the main hardware screen.
                if((mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing())||(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing())){
                    return;
                }
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if(activity != null){
                    if(mBluetoothFenceBeepManagerUtils == null){
                        mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                    }
                    mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000,20000,account.isShowHardwareBluetoothDisConnectNotice());
                    mHardwareOverBlueMaterialDialog = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content("您有宠物超出蓝牙范围，请注意")
                    .positiveText("我知道了")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mBluetoothFenceBeepManagerUtils != null){
                                mBluetoothFenceBeepManagerUtils.stopAll();
                            }
                            Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                            launchStartActivity(resultIntent);
                        }
                    })
                    .show();
                }
            }
        });
    }

    /**
     * The fence dialog outranks the Bluetooth dialog. Before loading, it checks only its own
     * dialog, and when it shows, it first dismisses a showing Bluetooth dialog.
     */
    private void showHardwareOverFenceDialog(final Account account, final String title, final String content){
        Activity activity = ActivitiesHelper.getInstance().getTopActivity();
        // Without a top activity the alert is dropped here, and no sound plays.
        if(activity == null){
            return;
        }
        if(mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing()){
            return;
        }
        HardwareController.getInstance().getDevicePetList(account,new Listener<PetListBean>(){
            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                // Rechecked after the asynchronous load, in case another fence event showed a
                // dialog meanwhile.
                if(mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing()){
                    return;
                }
                // Clears the Bluetooth dialog so that only the fence dialog remains on screen.
                if(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing()){
                    mHardwareOverBlueMaterialDialog.dismiss();
                    mHardwareOverBlueMaterialDialog = null;
                }
                List<PetBean> pets = new ArrayList<PetBean>();
                if(result != null){
                    List<PetBean> hardPetList = result.pets;
                    if(hardPetList != null && hardPetList.size() > 0){
                        for(PetBean bean: hardPetList){
                            if(bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3){
                                pets.add(bean);
                            }
                        }
                    }
                }
                if(!pets.isEmpty()){
                    Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    if(activity != null){
                        if(mGPSFenceBeepManagerUtils == null){
                            mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                        }
                        // Uses the fence sound and the account's fence setting. The text comes
                        // from the event rather than being fixed.
                        mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
                        mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(activity)
                        .title(title)
                        .content(content)
                        .positiveText("我知道了")
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if(mGPSFenceBeepManagerUtils != null){
                                    mGPSFenceBeepManagerUtils.stopAll();
                                }
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("pets", (Serializable)pets);
                                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareWalkActivity.class.getName(), bundle);
                                launchStartActivity(resultIntent);
                            }
                        })
                        .show();
                    }
                }else{
                    // With no online pets, the button leads to the main hardware screen.
                    Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    if(activity != null){
                        if(mGPSFenceBeepManagerUtils == null){
                            mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                        }
                        mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
                        mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(activity)
                        .title(title)
                        .content(content)
                        .positiveText("我知道了")
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if(mGPSFenceBeepManagerUtils != null){
                                    mGPSFenceBeepManagerUtils.stopAll();
                                }
                                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                                launchStartActivity(resultIntent);
                            }
                        })
                        .show();
                    }
                }

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The error path applies the same guard and Bluetooth dismissal as onNext, then
                // shows the main-screen variant.
                if(mHardwareOverFenceMaterialDialog != null && mHardwareOverFenceMaterialDialog.isShowing()){
                    return;
                }
                if(mHardwareOverBlueMaterialDialog != null && mHardwareOverBlueMaterialDialog.isShowing()){
                    mHardwareOverBlueMaterialDialog.dismiss();
                    mHardwareOverBlueMaterialDialog = null;
                }
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if(activity != null){
                    if(mGPSFenceBeepManagerUtils == null){
                        mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                    }
                    mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 20000, account.isShowHardwareOverFenceNotice());
                    mHardwareOverFenceMaterialDialog = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(content)
                    .positiveText("我知道了")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mGPSFenceBeepManagerUtils != null){
                                mGPSFenceBeepManagerUtils.stopAll();
                            }
                            Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                            launchStartActivity(resultIntent);
                        }
                    })
                    .show();
                }
            }
        });   
    }

    private void showHardwarePowerLowDialog(final Account account, String title, String content){
        Activity activity = ActivitiesHelper.getInstance().getTopActivity();
        if(activity == null){
            return;
        }
        // Low power dialogs replace each other: a showing one is dismissed before the new one is
        // built, so the newest content is the one shown.
        if(mHardwarePowerLowMaterialDialog != null && mHardwarePowerLowMaterialDialog.isShowing()){
            mHardwarePowerLowMaterialDialog.dismiss();
            mHardwarePowerLowMaterialDialog = null;
        }
        if(mDeviceLowPowerBeepManagerUtils == null){
            mDeviceLowPowerBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.power_low);
        }
        // Plays with arguments 0 and 500, depending on the account's low power setting.
        mDeviceLowPowerBeepManagerUtils.playBeepSoundAndVibrate(0,500,account.isShowHardwarePowerLowNotice());
        mHardwarePowerLowMaterialDialog = new MaterialDialog.Builder(activity)
        .title(title)
        .content(content)
        .cancelable(false)
        .positiveText("我知道了")
        .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // This button only stops the sound; it does not navigate anywhere.
                if(mDeviceLowPowerBeepManagerUtils != null){
                    mDeviceLowPowerBeepManagerUtils.stopAll();
                }
            }
        })
        .show();
    }

    private void showHardwareOverBluetoothNotifycation(final Account account,final String title,final String bluetoothMac){
        // Same pet filtering and screen choice as the dialog, but the result is posted as
        // notification 2336 and no top activity is needed.
        HardwareController.getInstance().getDevicePetList(account,new Listener<PetListBean>(){
            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                List<PetBean> pets = new ArrayList<PetBean>();
                if(result != null){
                    List<PetBean> hardPetList = result.pets;
                    if(hardPetList != null && hardPetList.size() > 0){
                        for(PetBean bean: hardPetList){
                            if(bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3){
                                pets.add(bean);
                            }
                        }
                    }
                }
                if(!pets.isEmpty()){
                    if(mBluetoothFenceBeepManagerUtils == null){
                        mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                    }
                    // With pets, the beep uses 3000 and 500. The other branches use 20000 and 500.
                    mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(3000,500,account.isShowHardwareBluetoothDisConnectNotice());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("pets", (Serializable)pets);
                    Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareWalkActivity.class.getName(), bundle);
                    // The text is fixed, matching the dialog, and the bluetoothMac argument is not
                    // part of it.
                    showHardwareNotifycation(title,2336, "您有宠物超出蓝牙范围，请注意",resultIntent);
                }else{
                    if(mBluetoothFenceBeepManagerUtils == null){
                        mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                    }
                    mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000,500,account.isShowHardwareBluetoothDisConnectNotice());
                    Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                    showHardwareNotifycation(title,2336, "您有宠物超出蓝牙范围，请注意",resultIntent);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if(mBluetoothFenceBeepManagerUtils == null){
                    mBluetoothFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.bluetooth_over);
                }
                mBluetoothFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareBluetoothDisConnectNotice());
                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                // On a list error the notification still goes out, pointing at the main hardware
                // screen.
                showHardwareNotifycation(title,2336, "您有宠物超出蓝牙范围，请注意",resultIntent);
            }
        });
    }

    private void showHardwareOverFenceNotifycation(final Account account,final String title,final String content){
        // Fence notifications also use id 2336, so a fence or Bluetooth alert posted later
        // replaces the earlier one.
        HardwareController.getInstance().getDevicePetList(account,new Listener<PetListBean>(){
            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                List<PetBean> pets = new ArrayList<PetBean>();
                if(result != null){
                    List<PetBean> hardPetList = result.pets;
                    if(hardPetList != null && hardPetList.size() > 0){
                        for(PetBean bean: hardPetList){
                            if(bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3){
                                pets.add(bean);
                            }
                        }
                    }
                }
                if(!pets.isEmpty()){
                    if(mGPSFenceBeepManagerUtils == null){
                        mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                    }
                    mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareOverFenceNotice());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("pets", (Serializable)pets);
                    Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareWalkActivity.class.getName(), bundle);
                    // The event text, rather than a fixed string, becomes the notification body.
                    showHardwareNotifycation(title,2336,content,resultIntent);
                }else{
                    if(mGPSFenceBeepManagerUtils == null){
                        mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                    }
                    mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000,500,account.isShowHardwareOverFenceNotice());
                    Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                    showHardwareNotifycation(title,2336,content,resultIntent);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if(mGPSFenceBeepManagerUtils == null){
                    mGPSFenceBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.fence_over);
                }
                mGPSFenceBeepManagerUtils.playBeepSoundAndVibrate(20000, 500, account.isShowHardwareOverFenceNotice());
                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, HardWareMainActivity.class.getName());
                showHardwareNotifycation(title,2336,content,resultIntent);
            }
        });
    }

    private void showHardwarePowerLowNotifycation(final Account account,String title,String content){
        // Low power needs no pet list: it beeps at once and posts id 2337.
        if(mDeviceLowPowerBeepManagerUtils == null){
            mDeviceLowPowerBeepManagerUtils = new BeepManagerUtils(getApplicationContext(),R.raw.power_low);
        }
        mDeviceLowPowerBeepManagerUtils.playBeepSoundAndVibrate(0, 500,account.isShowHardwarePowerLowNotice());
        // A null intent gives a notification with no click action.
        showHardwareNotifycation(title,2337,content,null);
    }

    private void showHardwareNotifycation(final String title, final int noticeId, final String content, final Intent intent){
        // Posts after 600 ms with auto-cancel, so tapping the notification removes it.
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PetstarApplication.this).setContentTitle(title).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true);
                builder.setContentText(content);
                // a notification without an intent simply has no click action
                if(intent != null){
                    // The notice id doubles as the request code, and FLAG_UPDATE_CURRENT updates
                    // an existing matching PendingIntent for that code.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                }
                nm.notify(noticeId, builder.build());
            }
        },600);
    }

    /**
     * Cancels a hardware notification after the same 600 ms delay that is used for posting.
     */
    private void dismissHardwareNotifycation(final int noticeId){
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(noticeId);
            }
        },600);
    }
    
    public void onEventMainThread(PetNoticeEvent event){
        // In the background the notice becomes notification 2400, titled with the app_name string.
        if(isBackground()){
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher);
            builder.setContentText(event.content);
            // displayType 1 opens DisplayNoticeActivity with petId and notice_type, and
            // displayType 2 opens the chat with the user from makeYourPetHelper. Any other value
            // gives a notification with no click action.
            if (event.displayType==1) {
                Bundle bundle = new Bundle();
                bundle.putLong("petId", event.petId);
                bundle.putInt("notice_type", event.type);
                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(this, DisplayNoticeActivity.class.getName(), bundle);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                        2400,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            } else if (event.displayType==2){
                UserBean user =  UserBean.makeYourPetHelper();
                Bundle bundle = new Bundle();
                // The helper user travels both as a serialized bean and as its uid under separate
                // keys.
                bundle.putSerializable("user", user);
                bundle.putLong("uid", user.uid);
                Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(this,UserMessageActivity.class.getName(),bundle);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                        2400,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            }
            // The fixed id means a newer pet notice replaces an older one.
            nm.notify(2400, builder.build());    
        }else{
            // In the foreground a dialog that cannot be cancelled is shown instead. Without a top
            // activity nothing happens.
            Activity activity = ActivitiesHelper.getInstance().getTopActivity();
            if(activity != null){
                new MaterialDialog.Builder(activity)
                .content(event.content)
                .positiveText("查看详情")
                .negativeText("知道了")
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only the positive button navigates, using the same targets per
                        // displayType as the notification. The negative button just closes the
                        // dialog.
                        if (event.displayType==1) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("petId", event.petId);
                            bundle.putInt("notice_type", event.type);
                            Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this, DisplayNoticeActivity.class.getName(), bundle);
                            launchStartActivity(resultIntent);
                        } else if (event.displayType==2){
                            UserBean user =  UserBean.makeYourPetHelper();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("user", user);
                            bundle.putLong("uid", user.uid);
                            Intent resultIntent = NotifitionBridgeActivity.getLauncherIntent(PetstarApplication.this,UserMessageActivity.class.getName(),bundle);
                            launchStartActivity(resultIntent);
                        }
                    }
                })
                .show();
            }
        }
    }

    public void onEventMainThread(DownloadChatBackgroundEvent event){
        // Ignores failed downloads and events without a bean.
        if(!event.isError&&event.chatBackgroundBean != null){
            Account account = AccountManager.getInstance().getLoginAccount();
            // Redraws only if the downloaded background is still the one chosen for that chat,
            // matched by id. An older choice that finishes downloading posts nothing.
            ChatBackgroundBean lastChoiceChatBackgroundBean = account.getLocalChatStore().getChatBackground(this, event.targetType, event.targetId);
            if(lastChoiceChatBackgroundBean.id == event.chatBackgroundBean.id){
                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent(event.targetType, event.targetId));
            }
        }
    }

    public void onEventMainThread(DownloadCommonChatBackgroundEvent event){
        if(!event.isError&&event.chatBackgroundBean != null){
            Account account = AccountManager.getInstance().getLoginAccount();
            // Same check against the common background shared by chats. The change event carries
            // no target.
            ChatBackgroundBean lastChoiceChatBackgroundBean = account.getLocalChatStore().getChatBackgroundComm(this);
            if(lastChoiceChatBackgroundBean.id == event.chatBackgroundBean.id){
                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent());
            }
        }
    }

    public void onEventMainThread(DownloadUserInfoBackgroundEvent event){
        if(!event.isError&&event.chatBackgroundBean != null){
            Account account = AccountManager.getInstance().getLoginAccount();
            // Cover downloads are matched by image URL rather than by id. A match with the
            // account's cover posts CoverUpdateEvent with kind 1.
            if(account.getCover().equals(event.chatBackgroundBean.bigImage)){
                EventBusUtil.getInstance().getCommonEventBus().post(new CoverUpdateEvent(1, event.chatBackgroundBean.bigImage));
            }
        }
    }
    public void onEventMainThread(DownloadIndexBackgroundEvent event){
        if(!event.isError&&event.chatBackgroundBean != null){
            Account account = AccountManager.getInstance().getLoginAccount();
            // The index cover uses the same URL match and posts kind 2.
            if(account.getIndexCover().equals(event.chatBackgroundBean.bigImage)){
                EventBusUtil.getInstance().getCommonEventBus().post(new CoverUpdateEvent(2, event.chatBackgroundBean.bigImage));
            }
        }
    }
    
    public void onEventMainThread(DownloadFaceEvent event){
        // Every successful face download posts FaceUpdateEvent, whatever was downloaded.
        if(!event.isError){
            EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
        }
    }
}
