/*
 * Connects the socket layer to local storage. It receives MessagingApplication's
 * LongPollingListener callbacks, tracks socket login and heartbeat state, and queues outgoing chat
 * messages with retries. Each incoming socket message goes through onReceive to onPush, which
 * switches on the message ID. Simple cases post events on the calling thread, while IDs that read
 * or write the message, chat or notice stores run on the AsyncQueueExecutorWithDB queue. A sent
 * chat message moves through local statuses: 0 once sendSocketMessage accepts it, 3 after a
 * successful socket write, 1 or 5 on the server's reply, and -1 on failure. After login and after
 * each reply, rows still at 3 are resent or failed. init must run before getInstance, and isLogin
 * decides which messages writeable lets through.
 */
package callara.client.android.library.controller;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.MessagingApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.UserNoticeBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.db.dao.NoticeModel;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.library.events.AdminKickEvent;
import callara.client.android.library.events.ReceiveCoinEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.events.hardware.DeviceOnlineStatusEvent;
import callara.client.android.library.events.hardware.DeviceOverFenceEvent;
import callara.client.android.library.events.hardware.DevicePowerEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.message.ConnectMessageServiceEvent;
import callara.client.android.library.events.message.LoginMessageServiceEvent;
import callara.client.android.library.events.message.PassiveLogoutEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.events.message.ReceiveCommentEvent;
import callara.client.android.library.events.message.ReceiveLikeEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.message.ReceiveMessagesEvent;
import callara.client.android.library.events.message.ReceiveNoticeEvent;
import callara.client.android.library.events.message.ReceivePartyEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.events.message.UnReadPartyChangeEvent;
import callara.client.android.library.events.message.UpdateMessageEvent;
import callara.client.android.library.events.pet.notice.PetNoticeEvent;
import callara.client.android.library.exception.SocketException;
import callara.client.android.library.socket.bean.AdminkickMessageRequestBody;
import callara.client.android.library.socket.bean.LoginMessageResponseBody;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;
import callara.client.android.library.socket.bean.ReceiveHardwareNoticeRequestBody;
import callara.client.android.library.socket.bean.ReceiveHardwareOnlineStatusResponseBody;
import callara.client.android.library.socket.bean.ReceiveMessageArrayRequestBody;
import callara.client.android.library.socket.bean.ReceiveMessageRequestBody;
import callara.client.android.library.socket.bean.ReceiveMessageResponseBody;
import callara.client.android.library.socket.bean.ReceiveNoticeMessageResponseBody;
import callara.client.android.library.socket.bean.ReceivePetNoticeRequestBody;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.ReceiveUnReadPartyMessageRequestBody;
import callara.client.android.library.socket.bean.ReceiveUserNoticeRequestBody;
import callara.client.android.library.socket.bean.SendMessageResponseBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutorWithDB;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;

/**
 * 消息推送管理
 */
public class MessagePushController extends BaseControllers implements MessagingApplication.LongPollingListener {

    /**
     * Log tag used by every LogUtils call in this class.
     */
    public static final String TAG = "MessagePusherManager";
    //心跳超时次数
    private final AtomicInteger mHeartTimeOutCounter = new AtomicInteger(0);
    /**
     * Connection owner passed to init. All socket writes, disconnects and queued chat sends go
     * through it.
     */
    private MessagingApplication mMessagingApplication;
    /**
     * Set once by init and never cleared. getInstance and init both read it while holding the
     * class lock.
     */
    private static MessagePushController sInstance;
    /**
     * Socket login state. It becomes true only when the 82001 push is handled on the DB queue. It
     * is cleared by reset, onDisConnect, a heartbeat timeout and the 83001, 81006, 81008, 81011
     * and 81017 pushes. writeable uses it to hold back ordinary messages until login.
     */
    private boolean isLogin = false;

    /**
     * Private, so init is the only place an instance is created.
     */
    private MessagePushController(MessagingApplication messagingApplication) {
        mMessagingApplication = messagingApplication;
    }

    public static synchronized MessagePushController getInstance() {
        if (sInstance == null) {
            // Throws instead of creating the instance lazily, because construction needs the
            // MessagingApplication that only init receives.
            throw new ClientException("must befor call init()");
        }
        return sInstance;
    }

    /**
     * The first call creates the instance. Later calls return it unchanged and ignore their
     * argument. Because the method is synchronized on the class, it cannot race with getInstance.
     */
    public static synchronized MessagePushController init(MessagingApplication messagingApplication) {
        if (sInstance == null) {
            sInstance = new MessagePushController(messagingApplication);
        }
        return sInstance;
    }

    /**
     * Clears login and heartbeat state but leaves the connection alone. Afterwards writeable again
     * passes only 81001 and 81004 until the next 82001 push is handled.
     */
    public void reset() {
        isLogin = false;
        mHeartTimeOutCounter.set(0);
    }

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Hands a control message straight to MessagingApplication on the caller's thread, with no
     * retry and no status tracking. Socket login, heartbeats and receipts all go out this way.
     */
    public void sendControllerMessage(SocketMessage socketMessage) {
        LogUtils.d(TAG, "加入发送队列:" + socketMessage.getContentBody());
        mMessagingApplication.sendControllerSocketMessage(socketMessage);
    }

    public void sendChatMessage(final Account account, final long messageFlag, final SocketMessage socketMessage) {
        // Starts with a retry budget of 10. That gives up to 11 attempts, one second apart:
        // budgets 10 down to 0. The message is marked -1 one second after the attempt with budget
        // 0 fails.
        sendChatMessage(10, account, messageFlag, socketMessage);
    }

    /**
     * Each attempt runs on the DB queue. A failed attempt schedules the next one a second later on
     * the same queue. messageFlag is the local key used to find the stored MessageModel.
     */
    public void sendChatMessage(final int retryCount, final Account account, final long messageFlag, final SocketMessage socketMessage) {
        // A negative budget does nothing. The recursive calls below never pass one, because they
        // stop once the budget reaches 0.
        if (retryCount < 0) {
            return;
        }
        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A true result is logged as the message joining the send queue. The socket write
                // result comes later through onSendMessageSuccess or onSendMessageFail, and the
                // server's verdict through an 82002 or 83002 push.
                boolean isSend = mMessagingApplication.sendSocketMessage(messageFlag, socketMessage);
                if (isSend) {
                    LogUtils.d(TAG, "加入发送队列:" + socketMessage.getContentBody());
                    // The row is looked up again by flag at this point, so a row removed in the
                    // meantime is skipped without error.
                    MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(messageFlag);
                    if (messageModel != null) {
                        // Status 0 is the only value that onSendMessageSuccess advances to 3, so a
                        // queued row has to carry it for that step to apply.
                        messageModel.setStatus(0);
                        account.getLocalMessageStore().updateMessage(messageModel);
                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                    }
                } else {
                    // Waits 1000 ms on the DB queue, then either gives up or tries again with a
                    // budget one lower.
                    AsyncQueueExecutorWithDB.getInstance().executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The attempt made with a budget of 0 has failed. The row is marked -1
                            // and listeners receive an UpdateMessageEvent. A row that no longer
                            // exists is skipped.
                            if (retryCount == 0) {
                                //发送失败
                                MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(messageFlag);
                                if (messageModel != null) {
                                    messageModel.setStatus(-1);
                                    account.getLocalMessageStore().updateMessage(messageModel);
                                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                                }
                            } else {
                                // The retry goes back through the public entry point, so a new
                                // attempt is queued rather than run inline.
                                sendChatMessage(retryCount - 1, account, messageFlag, socketMessage);
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * 推送接收
     */
    private void onPush(final SocketMessage pushMessage) {
        // A null push is ignored rather than dispatched.
        if (pushMessage == null) {
            return;
        }
        try {
            // Dispatches on the message ID. The branches up to 81022 run on the thread that
            // delivered the push and only change flags, post events or queue IO work. Any
            // exception here is printed and swallowed, so one bad push does not escape the receive
            // callback.
            if (pushMessage.getMessageID() == 83001) {
                LogUtils.d(TAG, "收到服务器消息: 登录失败 " + pushMessage.toString());
                isLogin = false;
                EventBusUtil.getInstance().getMessageEventBus().post(new LoginMessageServiceEvent(false));
            } else if (pushMessage.getMessageID() == 82004) {
                LogUtils.d(TAG, "收到服务器消息: 收到心跳答复 " + pushMessage.toString());
                // Any heartbeat reply resets the miss count that onHeartTime raises. The
                // connection is dropped only after three heartbeat ticks in a row with no reply.
                mHeartTimeOutCounter.set(0);
            } else if (pushMessage.getMessageID() == 81006) {
                LogUtils.d(TAG, "收到服务器消息: 未登录，重新进行socket登录 " + pushMessage.toString());
                isLogin = false;
                // Sends the socket login again with the account's session key, unless the account
                // is a visitor. isLogin stays false until an 82001 reply is handled.
                loginSocket();
            } else if (pushMessage.getMessageID() == 81008) {
                LogUtils.d(TAG, "收到服务器消息: 无权访问,重新登录，重新进行客户端登录 " + pushMessage.toString());
                isLogin = false;
                // Unlike 81006, no socket login is sent here. A TokenExpireEvent for the current
                // account goes out on the common bus rather than the message bus.
                Account account = AccountManager.getInstance().getLoginAccount();
                EventBusUtil.getInstance().getCommonEventBus().post(new TokenExpireEvent(account));
            } else if (pushMessage.getMessageID() == 81011) {
                LogUtils.d(TAG, "收到服务器消息: 已在其他地方登录 " + pushMessage.toString());
                isLogin = false;
                EventBusUtil.getInstance().getMessageEventBus().post(new PassiveLogoutEvent());
            } else if (pushMessage.getMessageID() == 81012) {
                LogUtils.d(TAG, "收到服务器消息: 广告推送" + pushMessage.toString());
                Account account = AccountManager.getInstance().getLoginAccount();
                // Splitting and storing the ads happens on the IO queue in receiveAdMessage, which
                // ignores a null body.
                ReceiveAdMessageRequestBody receiveAdMessageBody = pushMessage.getContentBody(ReceiveAdMessageRequestBody.class);
                receiveAdMessage(account, receiveAdMessageBody);
            } else if (pushMessage.getMessageID() == 81016) {
                LogUtils.d(TAG, "收到服务器消息: 推送积分消息" + pushMessage.toString());
                ReceiveCoinRequestBody receiveCoinRequestBody = pushMessage.getContentBody(ReceiveCoinRequestBody.class);
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveCoinEvent(receiveCoinRequestBody));
            } else if (pushMessage.getMessageID() == 81017) {
                LogUtils.d(TAG, "收到服务器消息: 被管理员踢下线 " + pushMessage.toString());
                AdminkickMessageRequestBody adminkickMessageRequestBody = pushMessage.getContentBody(AdminkickMessageRequestBody.class);
                isLogin = false;
                // The kick event carries only the body's content field, and login is cleared
                // before the event is posted.
                EventBusUtil.getInstance().getMessageEventBus().post(new AdminKickEvent(adminkickMessageRequestBody.content));
            } else if (pushMessage.getMessageID() == 81019) {
                LogUtils.d(TAG, "收到服务器消息: 未读活动消息 " + pushMessage.toString());
                ReceiveUnReadPartyMessageRequestBody unReadPartyMessageRequestBody = pushMessage.getContentBody(ReceiveUnReadPartyMessageRequestBody.class);
                receiveUnReadPartyMessage(unReadPartyMessageRequestBody);
            } else if (pushMessage.getMessageID() == 81020) {
                LogUtils.d(TAG, "收到服务器消息: 收到智能设备提醒" + pushMessage.toString());
                ReceiveHardwareNoticeRequestBody receiveHardwareNoticeRequestBody = pushMessage.getContentBody(ReceiveHardwareNoticeRequestBody.class);
                if (receiveHardwareNoticeRequestBody != null) {
                    // Type 1 posts DeviceOverFenceEvent. Type 2 posts DevicePowerEvent, which also
                    // carries electricity. Any other type, or a body that parses to null, posts
                    // nothing.
                    if (receiveHardwareNoticeRequestBody.type == 1) {
                        EventBusUtil.getInstance().getMessageEventBus().post(new DeviceOverFenceEvent(receiveHardwareNoticeRequestBody.petId, receiveHardwareNoticeRequestBody.content));
                    } else if (receiveHardwareNoticeRequestBody.type == 2) {
                        EventBusUtil.getInstance().getMessageEventBus().post(new DevicePowerEvent(receiveHardwareNoticeRequestBody.petId, receiveHardwareNoticeRequestBody.content, receiveHardwareNoticeRequestBody.electricity));
                    }
                }
            } else if (pushMessage.getMessageID() == 81021) {
                LogUtils.d(TAG, "收到服务器消息: 收到养护提醒" + pushMessage.toString());
                ReceivePetNoticeRequestBody receivePetNoticeRequestBody = pushMessage.getContentBody(ReceivePetNoticeRequestBody.class);
                if (receivePetNoticeRequestBody != null) {
                    EventBusUtil.getInstance().getMessageEventBus().post(new PetNoticeEvent(receivePetNoticeRequestBody.displayType, receivePetNoticeRequestBody.petId, receivePetNoticeRequestBody.type, receivePetNoticeRequestBody.content));
                }
            } else if (pushMessage.getMessageID() == 81022) {
                LogUtils.d(TAG, "收到服务器消息: 收到智能设备在线状态" + pushMessage.toString());
                ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody = pushMessage.getContentBody(ReceiveHardwareOnlineStatusResponseBody.class);
                if (receiveHardwareOnlineStatusResponseBody != null) {
                    EventBusUtil.getInstance().getMessageEventBus().post(new DeviceOnlineStatusEvent(receiveHardwareOnlineStatusResponseBody));
                }
            } else {
                // Store-touching IDs run as one runnable on the DB executor, the same executor
                // used by sendChatMessage attempts and the receive methods. An ID that matches
                // none of the inner branches is silently ignored.
                AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pushMessage.getMessageID() == 82001) {
                                LogUtils.d(TAG, "收到服务器消息: 登录成功 " + pushMessage.toString());
                                // Login counts as complete only here, once the DB queue reaches
                                // this push. Until then, writeable blocks everything except 81001
                                // and 81004.
                                isLogin = true;
                                EventBusUtil.getInstance().getMessageEventBus().post(new LoginMessageServiceEvent(true));
                                Account account = AccountManager.getInstance().getLoginAccount();
                                // Rows at status 3 were written to the socket but have had no
                                // server reply. After a new login, each one is either failed or
                                // resent. Unlike the reply branches below, no 45-second or flag
                                // filter applies here.
                                List<MessageModel> messageModels = account.getLocalMessageStore().getSendMessagesWithStatus(3);
                                for (MessageModel m : messageModels) {
                                    if (m == null) {
                                        continue;
                                    }
                                    // Age uses the device clock corrected by sysTimeDifference.
                                    // Example: a corrected now of 1,000,700,000 ms and a message
                                    // time of 1,000,000,000 ms give an age of 700,000 ms. That
                                    // exceeds the 600,000 ms limit, so the row is marked -1
                                    // instead of resent.
                                    if (System.currentTimeMillis() + BaseApplication.sysTimeDifference - m.getTime() > 10 * 60 * 1000) {
                                        //10分钟，认为已经失败
                                        m.setStatus(-1);
                                        account.getLocalMessageStore().updateMessage(m);
                                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                    } else {
                                        // getResendSocketMessage supplies the message to send
                                        // again. When it returns null the row cannot be resent and
                                        // is failed instead. A resend goes through sendChatMessage
                                        // with a fresh budget of 10.
                                        SocketMessage socketMessage = m.getResendSocketMessage();
                                        if (socketMessage != null) {
                                            sendChatMessage(account, m.getFlag(), socketMessage);
                                        } else {
                                            m.setStatus(-1);
                                            account.getLocalMessageStore().updateMessage(m);
                                            EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                        }
                                    }
                                }
                                // The session time from the login reply is saved only after
                                // pending rows are handled. A body that parses to null leaves the
                                // stored value unchanged.
                                LoginMessageResponseBody loginMessageResponseBody = pushMessage.getContentBody(LoginMessageResponseBody.class);
                                if (loginMessageResponseBody != null) {
                                    LocalSystemStore.getInstance().saveLoginSessionTime(BaseApplication.app, loginMessageResponseBody.loginSessionTime);
                                }
                            } else if (pushMessage.getMessageID() == 82002) {
                                LogUtils.d(TAG, "收到服务器消息: 发送消息成功 " + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                SendMessageResponseBody sendMessageResponseBody = pushMessage.getContentBody(SendMessageResponseBody.class);
                                // The flag in the reply is the local key sent inside the message
                                // content, which links the server result back to the stored row.
                                // msgid then records the server-side id.
                                MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(sendMessageResponseBody.flag);
                                messageModel.setMessageId(sendMessageResponseBody.msgid);
                                // A reply code of -300 stores status 5, and any other code stores
                                // 1. SendMessageEvent is posted in both cases.
                                if (sendMessageResponseBody.code == -300) {
                                    messageModel.setStatus(5);
                                } else {
                                    messageModel.setStatus(1);
                                }
                                account.getLocalMessageStore().updateMessage(messageModel);
                                EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel));
                                //消息发送成功，检查旧消息是否发送失败
                                List<MessageModel> messageModels = account.getLocalMessageStore().getSendMessagesWithStatus(3);
                                for (MessageModel m : messageModels) {
                                    if (m == null) {
                                        continue;
                                    }
                                    if (System.currentTimeMillis() + BaseApplication.sysTimeDifference - m.getTime() > 10 * 60 * 1000) {
                                        //10分钟，认为已经失败
                                        m.setStatus(-1);
                                        account.getLocalMessageStore().updateMessage(m);
                                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                    } else {
                                        // 45 * 1000 = 45,000 ms. A row written 30 seconds ago is
                                        // skipped in this sweep and stays at status 3.
                                        if (System.currentTimeMillis() + BaseApplication.sysTimeDifference - m.getTime() < 45 * 1000) {
                                            //45秒内的消息，等待处理
                                            continue;
                                        }
                                        // Only rows with a smaller flag than the one just answered
                                        // are retried. Example: after a reply for flag 500, a
                                        // pending row with flag 400 and age 60 s is resent, while
                                        // one with flag 600 is skipped.
                                        if (m.getFlag() >= messageModel.getFlag()) {
                                            //旧的消息，才处理
                                            continue;
                                        }
                                        SocketMessage socketMessage = m.getResendSocketMessage();
                                        if (socketMessage != null) {
                                            sendChatMessage(account, m.getFlag(), socketMessage);
                                        } else {
                                            m.setStatus(-1);
                                            account.getLocalMessageStore().updateMessage(m);
                                            EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                        }
                                    }
                                }
                            } else if (pushMessage.getMessageID() == 83002) {
                                LogUtils.d(TAG, "收到服务器消息: 发送消息失败 " + pushMessage.toString());
                                //发送消息出错
                                Account account = AccountManager.getInstance().getLoginAccount();
                                SendMessageResponseBody sendMessageResponseBody = pushMessage.getContentBody(SendMessageResponseBody.class);
                                MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(sendMessageResponseBody.flag);
                                // A server-side send failure marks the row -1. The reply's error
                                // text reaches listeners wrapped in a ClientException.
                                messageModel.setStatus(-1);
                                account.getLocalMessageStore().updateMessage(messageModel);
                                EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel, new ClientException(sendMessageResponseBody.error)));
                                //消息发送失败，检查旧消息是否发送失败
                                List<MessageModel> messageModels = account.getLocalMessageStore().getSendMessagesWithStatus(3);
                                for (MessageModel m : messageModels) {
                                    if (m == null) {
                                        continue;
                                    }
                                    if (System.currentTimeMillis() + BaseApplication.sysTimeDifference - m.getTime() > 10 * 60 * 1000) {
                                        //10分钟，认为已经失败
                                        m.setStatus(-1);
                                        account.getLocalMessageStore().updateMessage(m);
                                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                    } else {
                                        if (System.currentTimeMillis() + BaseApplication.sysTimeDifference - m.getTime() < 45 * 1000) {
                                            //45秒内的消息，等待处理
                                            continue;
                                        }
                                        if (m.getFlag() >= messageModel.getFlag()) {
                                            //旧的消息，才处理
                                            continue;
                                        }
                                        SocketMessage socketMessage = m.getResendSocketMessage();
                                        if (socketMessage != null) {
                                            sendChatMessage(account, m.getFlag(), socketMessage);
                                        } else {
                                            m.setStatus(-1);
                                            account.getLocalMessageStore().updateMessage(m);
                                            EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(m));
                                        }
                                    }
                                }
                            } else if (pushMessage.getMessageID() == 81003) {
                                LogUtils.d(TAG, "收到服务器消息: 收到推送消息 " + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                ReceiveMessageRequestBody receiveMessageBody = pushMessage.getContentBody(ReceiveMessageRequestBody.class);
                                receiveMessage(account, receiveMessageBody);
                                // Marks new content for the account right after receiveMessage is
                                // queued. The actual store write runs later on the DB queue.
                                MessagingController.getInstance().setHasNewMessage(account, true, null);
                            } else if (pushMessage.getMessageID() == 81010) {
                                LogUtils.d(TAG, "收到服务器消息: 收到批量推送消息 " + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                ReceiveMessageArrayRequestBody receiveMessageBodys = pushMessage.getContentBody(ReceiveMessageArrayRequestBody.class);
                                // A body that parses to null is ignored, so no batch receipt is
                                // sent for it.
                                if (receiveMessageBodys != null) {
                                    receiveMessages(account, receiveMessageBodys.messages);
                                    MessagingController.getInstance().setHasNewMessage(account, true, null);
                                }
                            } else if (pushMessage.getMessageID() == 81013) {
                                LogUtils.d(TAG, "收到服务器消息: 收到用户通知" + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                ReceiveUserNoticeRequestBody receiveUserNoticeRequestBody = pushMessage.getContentBody(ReceiveUserNoticeRequestBody.class);
                                if (receiveUserNoticeRequestBody != null) {
                                    receiveUserNotice(account, receiveUserNoticeRequestBody);
                                    MessagingController.getInstance().setHasNewMessage(account, true, null);
                                }
                            } else if (pushMessage.getMessageID() == 81014) {
                                LogUtils.d(TAG, "收到服务器消息: 收到未读消息数量" + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                ReceiveUnReadMessageCountRequestBody receiveUnReadMessageCountRequestBody = pushMessage.getContentBody(ReceiveUnReadMessageCountRequestBody.class);
                                if (receiveUnReadMessageCountRequestBody != null) {
                                    // The unread count lives as the lastMsg JSON of the chat row
                                    // with chater type 0 and id -999. When that row does not exist
                                    // yet, an earlier count may still be held in LocalSystemStore.
                                    ChatModel chat = account.getLocalChatStore().getChatByChaterId(0, -999);
                                    ReceiveUnReadMessageCountRequestBody oldReceiveUnReadMessageCountRequestBody = null;
                                    if (chat == null) {
                                        chat = new ChatModel();
                                        chat.setChaterType(0);
                                        chat.setChaterId(-999);
                                        //本地存储的未读评论数量
                                        oldReceiveUnReadMessageCountRequestBody = LocalSystemStore.getInstance().getUnReadCommentCountBean(BaseApplication.app);
                                        // When the row is first created, the count held in
                                        // LocalSystemStore is taken over and then cleared there.
                                        // Because of this, it is added into the row only once.
                                        LocalSystemStore.getInstance().clearUnReadCommentCountBean(BaseApplication.app);
                                    } else {
                                        oldReceiveUnReadMessageCountRequestBody = chat.getReceiveUnReadMessageCountRequestBody();
                                    }
                                    if (oldReceiveUnReadMessageCountRequestBody != null) {
                                        // Counts accumulate. An incoming num of 3 plus a stored
                                        // num of 2 gives 5. The incoming body itself is changed,
                                        // so the ReceiveCommentEvent below carries the merged
                                        // total.
                                        receiveUnReadMessageCountRequestBody.num += oldReceiveUnReadMessageCountRequestBody.num;
                                    }
                                    // The merged body is serialized into lastMsg and read back
                                    // through getReceiveUnReadMessageCountRequestBody on the next
                                    // push. The row's time takes the push's createTime.
                                    chat.setLastMsg(receiveUnReadMessageCountRequestBody.toJsonString());
                                    chat.setTime(receiveUnReadMessageCountRequestBody.createTime);
                                    account.getLocalChatStore().updateOrInsertChat(chat);
                                    EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveCommentEvent(receiveUnReadMessageCountRequestBody));
                                    EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                                    MessagingController.getInstance().setHasNewMessage(account, true, null);
                                }
                            } else if (pushMessage.getMessageID() == 81015) {
                                LogUtils.d(TAG, "收到服务器消息: 收到未读消息数量" + pushMessage.toString());
                                Account account = AccountManager.getInstance().getLoginAccount();
                                ReceiveUnReadMessageCountRequestBody receiveUnReadMessageCountRequestBody = pushMessage.getContentBody(ReceiveUnReadMessageCountRequestBody.class);
                                if (receiveUnReadMessageCountRequestBody != null) {
                                    // Same merge as 81014, but on the row with id -1000,
                                    // LocalSystemStore's like-count entry and a ReceiveLikeEvent.
                                    ChatModel chat = account.getLocalChatStore().getChatByChaterId(0, -1000);
                                    ReceiveUnReadMessageCountRequestBody oldReceiveUnReadMessageCountRequestBody = null;
                                    if (chat == null) {
                                        chat = new ChatModel();
                                        chat.setChaterType(0);
                                        chat.setChaterId(-1000);
                                        //本地存储的未读点赞数量
                                        oldReceiveUnReadMessageCountRequestBody = LocalSystemStore.getInstance().getUnReadLikeCountBean(BaseApplication.app);
                                        LocalSystemStore.getInstance().clearUnReadLikeCountBean(BaseApplication.app);
                                    } else {
                                        oldReceiveUnReadMessageCountRequestBody = chat.getReceiveUnReadMessageCountRequestBody();
                                    }
                                    if (oldReceiveUnReadMessageCountRequestBody != null) {
                                        receiveUnReadMessageCountRequestBody.num += oldReceiveUnReadMessageCountRequestBody.num;
                                    }
                                    chat.setLastMsg(receiveUnReadMessageCountRequestBody.toJsonString());
                                    chat.setTime(receiveUnReadMessageCountRequestBody.createTime);
                                    account.getLocalChatStore().updateOrInsertChat(chat);
                                    EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveLikeEvent(receiveUnReadMessageCountRequestBody));
                                    EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                                    MessagingController.getInstance().setHasNewMessage(account, true, null);

                                }
                            }
                        } catch (Exception e) {
                            // Errors inside the queued work are printed and dropped, and the push
                            // is not retried.
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginSocket() {
        Account account = AccountManager.getInstance().getLoginAccount();
        // Visitor accounts never send a socket login. For them isLogin stays false, and writeable
        // keeps blocking ordinary messages.
        if (!account.isVistor()) {
            // 发送Socket登录消息
            sendControllerMessage(SocketMessage.getLoginRequestMessage(account.getSessionKey()));
        }
    }

    private void receiveUserNotice(final Account account, final ReceiveUserNoticeRequestBody receiveUserNoticeRequestBody) {
        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // -1 means no non-null notice has been seen, and it guards the receipt below.
                long lastMsgId = -1;
                int lastMsgType = -1;
                List<NoticeModel> noticeModels = new ArrayList<NoticeModel>();
                for (UserNoticeBean noticeBean : receiveUserNoticeRequestBody.notices) {
                    if (noticeBean == null) {
                        continue;
                    }
                    // lastMsgId and lastMsgType come from every non-null notice, including ones
                    // already stored. The receipt therefore names the last notice in the push even
                    // when all of them are duplicates.
                    lastMsgId = noticeBean.id;
                    lastMsgType = noticeBean.type;
                    // A duplicate is detected by the notice id together with its createTime.
                    if (!account.getLocalMessageStore().hasNotice(noticeBean.id, noticeBean.createTime)) {
                        NoticeModel noticeModel = new NoticeModel();
                        noticeModel.setNoticeId(noticeBean.id);
                        noticeModel.setContent(noticeBean.content);
                        noticeModel.setTime(noticeBean.createTime);
                        noticeModel.setType(noticeBean.type);
                        // The common field is stored as the JSON string returned by
                        // GsonUtils.parseIfNull.
                        noticeModel.setCommon(GsonUtils.getInstance().parseIfNull(noticeBean.common));
                        if (noticeBean.user != null) {
                            noticeModel.setUser(noticeBean.user.toJsonString());
                        }
                        // Only a positive row id counts as saved. In that case the chat row with
                        // chater type 0 and id -1001 is updated to this notice, and the notice
                        // joins the event list.
                        long id = account.getLocalMessageStore().saveNotice(noticeModel);
                        if (id > 0) {
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(0, -1001);
                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(0);
                                chat.setChaterId(-1001);
                            }
                            chat.setLastMsg(noticeModel.toJsonString());
                            chat.setTime(noticeModel.getTime());
                            account.getLocalChatStore().updateOrInsertChat(chat);
                            noticeModels.add(noticeModel);
                        }
                    }
                }
                // Sends one receipt per push with the last notice's id and type, directly from
                // this DB queue thread.
                if (lastMsgId > 0) {
                    responseReceiveNoticeMessage(lastMsgId, lastMsgType);
                }
                // Both events are posted even when every notice was a duplicate. In that case
                // ReceiveNoticeEvent carries an empty list.
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveNoticeEvent(noticeModels));
                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
            }
        });
    }

    private void receiveUnReadPartyMessage(final ReceiveUnReadPartyMessageRequestBody unReadPartyMessageRequestBody) {
        // A null body is dropped with no save and no events.
        if (unReadPartyMessageRequestBody != null) {
            AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The whole body is saved through LocalSystemStore on the IO queue.
                    // ReceivePartyEvent and UnReadPartyChangeEvent are posted only after the save
                    // call returns.
                    LocalSystemStore.getInstance().saveUnReadPartyCount(BaseApplication.app, unReadPartyMessageRequestBody);
                    EventBusUtil.getInstance().getMessageEventBus().post(new ReceivePartyEvent());
                    EventBusUtil.getInstance().getMessageEventBus().post(new UnReadPartyChangeEvent());
                }
            });
        }
    }

    private void receiveAdMessage(final Account account, final ReceiveAdMessageRequestBody receiveMessageBody) {
        if (receiveMessageBody != null) {
            AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // One bucket per placement, each starting with a fresh empty list, so every
                    // bucket can be stored even when no ad matches it.
                    ReceiveAdMessageRequestBody choiceAds = new ReceiveAdMessageRequestBody();
                    choiceAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody findAds = new ReceiveAdMessageRequestBody();
                    findAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody expertHelpAds = new ReceiveAdMessageRequestBody();
                    expertHelpAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody IndexOneAds = new ReceiveAdMessageRequestBody();
                    IndexOneAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody IndexTwoAds = new ReceiveAdMessageRequestBody();
                    IndexTwoAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody IndexThreeAds = new ReceiveAdMessageRequestBody();
                    IndexThreeAds.ads = new ArrayList<AdBean>();
                    ReceiveAdMessageRequestBody momentAds = new ReceiveAdMessageRequestBody();
                    momentAds.ads = new ArrayList<AdBean>();
                    // placeType maps to store slots as follows: 1 to 1, 2 to 2, 4 to 3, 101 to 4,
                    // 102 to 5, 103 to 6, and 7 to 7. Ads with any other placeType are dropped.
                    for (AdBean ad : receiveMessageBody.ads) {
                        if (ad.placeType == 1) {
                            choiceAds.ads.add(ad);
                        } else if (ad.placeType == 2) {
                            findAds.ads.add(ad);
                        } else if (ad.placeType == 4) {
                            expertHelpAds.ads.add(ad);
                        } else if (ad.placeType == 101) {
                            IndexOneAds.ads.add(ad);
                        } else if (ad.placeType == 102) {
                            IndexTwoAds.ads.add(ad);
                        } else if (ad.placeType == 103) {
                            IndexThreeAds.ads.add(ad);
                        } else if (ad.placeType == 7) {
                            momentAds.ads.add(ad);
                        }
                    }
                    // All seven slots are rewritten on every ad push. A slot whose placement has
                    // no ads in this push is stored as an empty list, replacing what it held
                    // before.
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 1, choiceAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 2, findAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 3, expertHelpAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 4, IndexOneAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 5, IndexTwoAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 6, IndexThreeAds);
                    account.getLocalBusinessStore().saveAdvert(BaseApplication.app, 7, momentAds);
                    // Posted sticky on the message bus, so a subscriber that registers later can
                    // still get the latest split of ads.
                    EventBusUtil.getInstance().getMessageEventBus().postSticky(new ReceiveAdEvent(choiceAds, findAds, expertHelpAds, IndexOneAds, IndexTwoAds, IndexThreeAds, momentAds));
                }
            });
        }
    }

    private void receiveMessage(final Account account, final ReceiveMessageRequestBody receiveMessageBody) {
        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A type above 10 is dropped without a receipt, so the server gets no
                // acknowledgement for it.
                if (receiveMessageBody.type > 10) {
                    //无效的数据
                    return;
                }
                // A message already stored with the same msgid and datetime is still acknowledged
                // with type 1. A redelivered push therefore gets a receipt but no second copy and
                // no event.
                if (account.getLocalMessageStore().hasMessageWithMessageIdAndTime(receiveMessageBody.msgid, receiveMessageBody.datetime)) {
                    //此消息为旧的消息
                    responseReceiveMessage(receiveMessageBody.msgid, 1);
                    return;
                }
                MessageModel messageModel = new MessageModel();
                // The local flag comes from System.nanoTime, not from the server. It is the key
                // that getMessageByFlag uses for this row.
                messageModel.setFlag(System.nanoTime());
                messageModel.setMessageId(receiveMessageBody.msgid);
                messageModel.setAttachment(receiveMessageBody.attachment);
                messageModel.setTargetType(receiveMessageBody.msgtype);
                messageModel.setTime(receiveMessageBody.datetime);
                messageModel.setType(receiveMessageBody.type);
                if (receiveMessageBody.user != null) {
                    // The target id is set to the sender's uid only when msgtype is 1. For other
                    // msgtypes it is not set here.
                    if (messageModel.getTargetType() == 1) {
                        messageModel.setTargetId(receiveMessageBody.user.uid);
                    }
                    messageModel.setUser(receiveMessageBody.user.toJsonString());
                }
                // Types 1 to 3 store the content in its String.valueOf form, with null becoming an
                // empty string. Every other type stores it as JSON from GsonUtils.parseIfNull.
                if (messageModel.getType() == 1
                        || messageModel.getType() == 2
                        || messageModel.getType() == 3) {
                    messageModel.setMsg(receiveMessageBody.content == null ? "" : String.valueOf(receiveMessageBody.content));
                } else {
                    messageModel.setMsg(GsonUtils.getInstance().parseIfNull(receiveMessageBody.content));
                }
                // For type 3 with a voice URI and a network available, saving waits until
                // downloadVoideMessage calls the listener's onStart. Without a network or without
                // a voice URI, the message is saved at once and nothing is downloaded.
                if (messageModel.getType() == 3) {
                    VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                    if (voiceMessage != null && voiceMessage.voiceUri != null) {
                        if (NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                            MessagingController.getInstance().downloadVoideMessage(account, messageModel, new Listener<File>() {
                                @Override
                                public void onStart(Controller controller) {
                                    saveReceiveMessage(account, messageModel, receiveMessageBody);
                                }
                            });
                        } else {
                            //网络不可用，则直接存储消息内容
                            saveReceiveMessage(account, messageModel, receiveMessageBody);
                        }

                    } else {
                        saveReceiveMessage(account, messageModel, receiveMessageBody);
                    }
                } else {
                    saveReceiveMessage(account, messageModel, receiveMessageBody);
                }

            }
        });
    }

    /**
     * The chat row is keyed by receiveMessageBody.user's uid, so it is only updated when user is
     * non-null. The message is stored and acknowledged with type 1 before listeners are told.
     */
    private void saveReceiveMessage(final Account account, final MessageModel messageModel, final ReceiveMessageRequestBody receiveMessageBody) {
        // The store call comes first, so the type 1 receipt and the ReceiveMessageEvent follow
        // only after saveMessage returns.
        account.getLocalMessageStore().saveMessage(messageModel);
        responseReceiveMessage(receiveMessageBody.msgid, 1);
        EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveMessageEvent(messageModel));
        if (receiveMessageBody.user == null) {
            return;
        }
        ChatModel chat = account.getLocalChatStore().getChatByChaterId(1, receiveMessageBody.user.uid);
        if (chat == null) {
            chat = new ChatModel();
            chat.setChaterType(1);
            chat.setChaterId(receiveMessageBody.user.uid);
        }
        chat.setChaterName(receiveMessageBody.user.nickName);
        chat.setChaterIcon(receiveMessageBody.user.icon);
        chat.setChaterBody(messageModel.getUser());
        // The chater type copied from the message's msgtype replaces the 1 set on a new row. The
        // lookup above, however, always searches with type 1.
        chat.setChaterType(messageModel.getTargetType());
        // lastMsg holds the whole message as JSON, and the row time is the message's server
        // datetime. ChatRecordChangeEvent follows only when a chat row was written.
        chat.setLastMsg(messageModel.toJsonString());
        chat.setTime(messageModel.getTime());
        account.getLocalChatStore().updateOrInsertChat(chat);
        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
    }

    private void receiveMessages(final Account account, final List<ReceiveMessageRequestBody> receiveMessageBodys) {
        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // -1 means no message of type 10 or below was seen. The whole batch is
                // acknowledged once, at the end, with type 2.
                long lastMsgId = -1;
                List<MessageModel> messageModels = new ArrayList<MessageModel>();
                for (ReceiveMessageRequestBody receiveMessageBody : receiveMessageBodys) {
                    if (receiveMessageBody == null) {
                        continue;
                    }
                    // A message of type above 10 is skipped. No acknowledgement or event is sent
                    // for it.
                    if (receiveMessageBody.type > 10) {
                        //无效的数据
                        continue;
                    }
                    // Each message is handled inside its own try, so an exception in one message
                    // is swallowed and the loop moves on. Only messages that reach the end of the
                    // try are reported in ReceiveMessagesEvent.
                    try {
                        // Set before the duplicate check, so duplicates still move the
                        // acknowledged id forward. The receipt names the last message in list
                        // order whose type is 10 or below.
                        lastMsgId = receiveMessageBody.msgid;
                        if (account.getLocalMessageStore().hasMessageWithMessageIdAndTime(receiveMessageBody.msgid, receiveMessageBody.datetime)) {
                            //此消息为旧的消息
                            continue;
                        }
                        MessageModel messageModel = new MessageModel();
                        messageModel.setFlag(System.nanoTime());
                        messageModel.setMessageId(receiveMessageBody.msgid);
                        messageModel.setAttachment(receiveMessageBody.attachment);
                        messageModel.setTargetType(receiveMessageBody.msgtype);
                        messageModel.setTime(receiveMessageBody.datetime);
                        messageModel.setType(receiveMessageBody.type);
                        if (receiveMessageBody.user != null) {
                            if (messageModel.getTargetType() == 1) {
                                messageModel.setTargetId(receiveMessageBody.user.uid);
                            }
                            messageModel.setUser(receiveMessageBody.user.toJsonString());
                        }
                        if (messageModel.getType() == 1
                                || messageModel.getType() == 2
                                || messageModel.getType() == 3) {
                            messageModel.setMsg(receiveMessageBody.content == null ? "" : String.valueOf(receiveMessageBody.content));
                        } else {
                            messageModel.setMsg(GsonUtils.getInstance().parseIfNull(receiveMessageBody.content));
                        }
                        // Unlike receiveMessage, a batch stores type 3 messages without
                        // downloading their voice. It also sends no per-message receipt and posts
                        // no per-message ReceiveMessageEvent.
                        account.getLocalMessageStore().saveMessage(messageModel);
                        ChatModel chat = account.getLocalChatStore().getChatByChaterId(1, receiveMessageBody.user.uid);
                        if (chat == null) {
                            chat = new ChatModel();
                            chat.setChaterType(1);
                            chat.setChaterId(receiveMessageBody.user.uid);
                        }
                        chat.setChaterName(receiveMessageBody.user.nickName);
                        chat.setChaterIcon(receiveMessageBody.user.icon);
                        chat.setChaterBody(messageModel.getUser());
                        chat.setChaterType(messageModel.getTargetType());
                        chat.setLastMsg(messageModel.toJsonString());
                        chat.setTime(messageModel.getTime());
                        account.getLocalChatStore().updateOrInsertChat(chat);
                        messageModels.add(messageModel);
                    } catch (Exception e) {
                    }

                }
                // Receipt type 2 marks a batch, while receiveMessage uses type 1 for single
                // messages.
                if (lastMsgId > 0) {
                    responseReceiveMessage(lastMsgId, 2);
                }
                // Both events are posted even when the batch produced no new rows. In that case
                // ReceiveMessagesEvent carries an empty list.
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveMessagesEvent(messageModels));
                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
            }
        });
    }

    private void responseReceiveMessage(final long msgId, final int type) {
        // Receipts are handed off on AsyncExecutor, so the DB queue thread does not wait for the
        // socket hand-off. A ClientException while building or sending the receipt is dropped.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReceiveMessageResponseBody body = new ReceiveMessageResponseBody();
                    body.msgid = msgId;
                    body.type = type;
                    SocketMessage socketMessage = SocketMessage.getReceiveMessageResponseMessage(body);
                    sendControllerMessage(socketMessage);
                } catch (ClientException e) {
                }
            }
        });
    }

    /**
     * Builds the notice receipt and sends it on the caller's thread, unlike
     * responseReceiveMessage.
     */
    private void responseReceiveNoticeMessage(long msgId, int type) {
        ReceiveNoticeMessageResponseBody body = new ReceiveNoticeMessageResponseBody();
        body.msgid = msgId;
        body.type = type;
        SocketMessage socketMessage = SocketMessage.getReceiveNoticeMessageResponseMessage(body);
        sendControllerMessage(socketMessage);
    }

    /**
     * Entry point for every message the socket delivers. All dispatch happens in onPush.
     */
    @Override
    public final void onReceive(SocketMessage data) {
        onPush(data);
    }

    @Override
    public void onSendMessageFail(final SocketMessage socketMessage) {
        // A message with empty content is ignored before any work is queued.
        if (!TextUtils.isEmpty(socketMessage.getContentBody())) {
            AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The flag is read from the content JSON. optLong returns 0 when the key
                        // is missing, so messages without a flag fail the flag > 0 check and touch
                        // no row.
                        long flag = new JSONObject(socketMessage.getContentBody()).optLong("flag");
                        if (flag > 0) {
                            Account account = AccountManager.getInstance().getLoginAccount();
                            MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(flag);
                            if (messageModel != null) {
                                // A write failure marks the row -1 whatever its current status,
                                // and reports a SocketException to SendMessageEvent listeners.
                                messageModel.setStatus(-1);
                                account.getLocalMessageStore().updateMessage(messageModel);
                                EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel, new SocketException("服务器连接异常")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void onSendMessageSuccess(final SocketMessage socketMessage) {
        if (!TextUtils.isEmpty(socketMessage.getContentBody())) {
            AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        long flag = new JSONObject(socketMessage.getContentBody()).optLong("flag");
                        if (flag > 0) {
                            Account account = AccountManager.getInstance().getLoginAccount();
                            MessageModel messageModel = account.getLocalMessageStore().getMessageByFlag(flag);
                            // Moves a row from 0 to 3 only. A row already at 1, 5 or -1, because
                            // its server reply or a failure was handled first, keeps that status.
                            // Rows at 3 are the ones the login and reply sweeps in onPush resend
                            // or fail.
                            if (messageModel != null && messageModel.getStatus() == 0) {
                                messageModel.setStatus(3);
                                account.getLocalMessageStore().updateMessage(messageModel);
                                EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean writeable(SocketMessage socketMessage) {
        // IDs 81001 and 81004 can be written at any time. Every other message, including a null
        // one, can be written only while isLogin is true.
        if(socketMessage != null && (socketMessage.getMessageID() == 81001
                || socketMessage.getMessageID() == 81004)){
            return true;
        }
        return isLogin;
    }

    @Override
    public final void onHeartTime() {
        // Trace with no replies: the first two ticks raise the counter to 1 and 2, and each sends
        // a heartbeat. The third tick makes it 3, which is above 2, so the connection is dropped
        // instead. An 82004 reply, onConnected or reset sets it back to 0.
        if (mHeartTimeOutCounter.incrementAndGet() > 2) {
            isLogin = false;
            // The counter is not cleared here. onConnected resets it when the next connection
            // comes up.
            mMessagingApplication.disConnect("心跳超过2次没有答复,断开连接重连");
        } else {
            // 发送心跳消息
            sendControllerMessage(SocketMessage.getHeartRequestMessage());
        }
    }

    @Override
    public void onDisConnect() {
        // The same ConnectMessageServiceEvent type is posted on disconnect and on connect, so
        // listeners cannot tell the two apart from the event alone.
        isLogin = false;
        EventBusUtil.getInstance().getMessageEventBus().post(new ConnectMessageServiceEvent());
    }

    @Override
    public final void onConnected() {
        // The heartbeat count restarts for the new connection before the socket login is sent.
        // isLogin stays false until the server's 82001 reply is handled.
        mHeartTimeOutCounter.set(0);
        loginSocket();
        EventBusUtil.getInstance().getMessageEventBus().post(new ConnectMessageServiceEvent());
    }
}
