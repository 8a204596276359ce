/*
 * Keeps one long-lived socket connection to a session server open for a logged-in account, reading
 * incoming messages on a daemon thread and writing outgoing ones on a pooled executor, with a
 * periodic heartbeat. A static generation key, renewed on each restart, ties every reader and
 * callback to the restart that created it; readers and callbacks from an older generation stop or
 * go silent. Outgoing writes look up the current reader through a callback object and take a
 * shared lock, so writes on different pool threads do not interleave on the channel. Heartbeats
 * come from a Timer task, rescheduled by a broadcast that an RTC_WAKEUP alarm keeps re-sending.
 * All connection events are reported to one listener obtained from the push controller after
 * creation.
 */
package callara.client.android.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.socket.SocketMessageParser;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.java.SocketChannelUtils;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses get the socket lifecycle on top of BaseApplication; setupMessageReadThreadPre must
 * run before sends can succeed or disConnect can be called.
 */
public abstract class MessagingApplication extends BaseApplication {
    public static final String TAG = "MessagingApplication";

    /**
     * Handles every ACTION_HEART broadcast, whether it comes from onPostCreate or from the wake-up
     * alarm.
     */
    private MessageHeartCheckReceiver mMessageHeartReceiver = new MessageHeartCheckReceiver();

    /**
     * Non-null only when the last heart broadcast came from the alarm; resetHeartCounter adds 295
     * s to it to get the next alarm time.
     */
    private Calendar mLastHeartCalendar = null;
    // 心跳的时间
    private Timer mTimer = new Timer();
    /**
     * The one heartbeat task currently scheduled on mTimer; it is cancelled and replaced on every
     * heart broadcast.
     */
    private TimerTask mTimerTask;
    /**
     * Period of the in-process heartbeat task, in milliseconds (60 s).
     */
    private static final long HEART_TIME = 60000L;
    /**
     * Delay before the wake-up alarm re-sends the heart broadcast, in milliseconds; divided by
     * 1000 it becomes 295 seconds for Calendar.add.
     */
    private static final long ALARM_TIME = 295000L;
    private static final int REQUEST_CODE_HEART_ALARM = 0x00009588;
    private static final String ACTION_HEART = "com.callara.client.android.ippush.heart";
    /**
     * Sleep between connection attempts and between reachability checks in ReadRunnable, in
     * milliseconds.
     */
    private static final int RETRY_CONNECT_TIME = 6000;
    /**
     * Sleep between write attempts in WriteRunnable, in milliseconds.
     */
    private static final int RETRY_WRITE_TIME = 3000;

    /**
     * Retries for sendSocketMessage: with 40 retries a message gets up to 41 attempts, with about
     * 40 × 3 s = 120 s of sleeping before it is reported as failed.
     */
    private static final int SEND_RETRY_MAX_COUNT = 40;

    /**
     * Generation token set to System.nanoTime() on each restart; a ReadRunnable whose own key
     * differs treats itself as stale, stops looping and hides its channel. Volatile so the reader
     * and writer threads see a new value.
     */
    private static volatile long sApplicationKey;
    /**
     * Held only while a heartbeat is being sent; null at all other times.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Reader of the current generation; null between onStart of a restart and the creation of the
     * new reader.
     */
    private ReadRunnable mReadRunnable;
    private ExecutorService mWriteExecutor;
    /**
     * Shared by every WriteRunnable so that only one thread writes to the socket channel at a
     * time.
     */
    private ReentrantLock mWriteReentrantLock = new ReentrantLock();
    /**
     * Set in onPostCreate and used by every reader and writer created after it.
     */
    private LongPollingListener mLongPollingListener;

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        MessagePushController.init(this);
        mLongPollingListener = MessagePushController.getInstance();
        // The receiver must be registered before the first broadcast, or the first heartbeat
        // schedule and alarm would never be set up.
        initBroadListener();
        // Sent with no Alarm extra, so the receiver clears mLastHeartCalendar, sends a heartbeat
        // at once and sets the first alarm at now + 295 s.
        sendBroadcast(new Intent(ACTION_HEART));
    }

    @Override
    public void logout(String reason) {
        super.logout(reason);
        // Requires an existing reader: disConnect dereferences mReadRunnable without a null check,
        // so calling it before the first setup throws NullPointerException.
        disConnect("注销账号,关闭Socket连接");
        // Restarts under a new generation key, so the closed reader's callbacks go silent and a
        // fresh reader waits for the next login.
        setupMessageReadThreadPre();
    }

    /**
     * Returns true only if the task was queued on a live write executor; a later send failure is
     * reported through onSendMessageFail, not through this result.
     */
    public boolean sendSocketMessage(long messageFlag, SocketMessage socketMessage) {
        boolean isSended = false;
        WriteRunnable writeRunnable = new WriteRunnable(messageFlag, socketMessage, SEND_RETRY_MAX_COUNT,
                mMessagingApplicationCallBack, mLongPollingListener);
        isSended = executeToWriteExecutor(writeRunnable);
        return isSended;
    }

    // 控制器发出的消息,避免线程阻塞,运行会自动重试消息
    public void sendControllerSocketMessage(final SocketMessage socketMessage) {
        // Zero retries, so a write that fails once is reported as failed at once; the retry named
        // above is the one-second wait for the executor inside executeToWriteExecutorAutoRetry.
        final WriteRunnable writeRunnable = new WriteRunnable(0, socketMessage, 0,
                mMessagingApplicationCallBack, mLongPollingListener);
        executeToWriteExecutorAutoRetry(writeRunnable);
    }

    /**
     * When no executor is running, for example during a restart, one more attempt is posted to the
     * main thread 1000 ms later; its boolean result is not checked.
     */
    private void executeToWriteExecutorAutoRetry(final WriteRunnable writeRunnable) {
        if (mWriteExecutor == null || mWriteExecutor.isShutdown()) {
            MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    executeToWriteExecutor(writeRunnable);
                }
            }, 1000);
        } else {
            mWriteExecutor.execute(writeRunnable);
        }
    }

    /**
     * Queues the task only on a live executor and reports whether it did; nothing is queued or
     * retried otherwise.
     */
    private boolean executeToWriteExecutor(WriteRunnable writeRunnable) {
        boolean isSended = false;
        if (mWriteExecutor != null && !mWriteExecutor.isShutdown()) {
            mWriteExecutor.execute(writeRunnable);
            isSended = true;
        }
        return isSended;
    }

    /**
     * Closes the current channel and fires onDisConnect; the reader loop notices the closed
     * channel and reconnects after its 6 s pause.
     */
    public void disConnect(String reason) {
        mReadRunnable.disConnect(reason);
    }

    /**
     * Synchronized so that two restarts cannot interleave their key change and teardown.
     */
    public synchronized void setupMessageReadThreadPre() {
        // The new key is set before teardown, so the old reader's next key check fails and no
        // callback of the old generation passes the key guard from here on.
        sApplicationKey = System.nanoTime();
        MessagingController.getInstance().resetSendingMessageStatus(AccountManager.getInstance().getLoginAccount(),
                new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // shutdownNow interrupts pooled writers; one sleeping between retries
                        // catches the interrupt and returns without reporting success or failure.
                        if (mWriteExecutor != null) {
                            mWriteExecutor.shutdownNow();
                        }

                        if (mReadRunnable != null) {
                            mReadRunnable.stop();
                            mReadRunnable = null;
                        }

                        // Starts the push controller from a clean state before the new generation
                        // connects.
                        MessagePushController.getInstance().reset();
                    }

                    @Override
                    public void onComplete(Controller controller) {
                        // onComplete and onError both start the new threads, so a failure to reset
                        // sending status does not leave the app without a connection.
                        setupMessageReadThread();
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        setupMessageReadThread();
                    }
                });
    }

    /**
     * Only called from the restart callbacks, after the old executor and reader have been shut
     * down.
     */
    private void setupMessageReadThread() {
        // 写入的线程池，有数据就写不需要再创建线程阻塞
        mWriteExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                // Each pooled thread drops to background priority before running its write task.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    }
                }, "MessagingApplication Write Thread. CreateTime:+ System.currentTimeMillis()"
                        + System.currentTimeMillis());
                return thread;
            }
        });

        // The reader captures the key current at creation; getSocketChannel and the callback
        // guards compare against it.
        mReadRunnable = new ReadRunnable(sApplicationKey, mLongPollingListener);
        Thread thread = new Thread(mReadRunnable);
        thread.setName("MessagingApplication Read Thread. CreateTime:" + System.currentTimeMillis());
        thread.setPriority(Thread.NORM_PRIORITY);
        // Daemon, so the blocking read loop does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private void initBroadListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_HEART);
        registerReceiver(mMessageHeartReceiver, intentFilter);
    }

    /**
     * Each broadcast restarts the heartbeat: it cancels the running task, sends a heartbeat at
     * once, then sends one every 60 s and re-arms the alarm.
     */
    private class MessageHeartCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "收到心跳广播");
            String action = intent.getAction();
            if (ACTION_HEART.equals(action)) {
                // Group is the alarm's set time in millis; -1 means the broadcast did not come
                // from the alarm. It is only logged by the task.
                long alarmGroup = intent.getLongExtra("Group", -1);
                boolean isAlarm = intent.getBooleanExtra("Alarm", false);
                // An alarm broadcast records now as the base for the next alarm; any other
                // broadcast clears the base, so the next alarm is measured from the current clock.
                if (isAlarm) {
                    mLastHeartCalendar = Calendar.getInstance();
                } else {
                    mLastHeartCalendar = null;
                }
                try {
                    // 取消旧的心跳任务，重新开始定时心跳
                    if (mTimerTask != null) {
                        mTimerTask.cancel();
                        mTimerTask = null;
                    }
                    // Delay 0 means the new task sends a heartbeat at once, then every HEART_TIME.
                    mTimerTask = new MyCountDownTimer(alarmGroup);
                    // Timer.schedule throws IllegalStateException if the timer was cancelled; the
                    // empty catch below swallows that and any other exception, leaving the alarm
                    // unset.
                    mTimer.schedule(mTimerTask, 0L, HEART_TIME);
                    // Re-arms the alarm, so the broadcast keeps recurring even when the Timer
                    // thread is not run while the device sleeps.
                    resetHeartCounter();
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Sends one heartbeat on each run of the timer.
     */
    private class MyCountDownTimer extends TimerTask {
        private long alarmGroup;

        public MyCountDownTimer(long alarmGroup) {
            this.alarmGroup = alarmGroup;
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "alarmGroup---" + alarmGroup);
            sendHeartPackage();
        }
    }

    /**
     * Example: an alarm broadcast at 10:00:00 sets the base to 10:00:00; adding 295 s sets the
     * next alarm for 10:04:55. Without a base it fires at current millis + 295000.
     */
    private void resetHeartCounter() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ACTION_HEART).putExtra("Alarm", true).putExtra("Group",
                System.currentTimeMillis());
        // Same request code and action each time; FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent, so the new one carries the new Group value.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_HEART_ALARM, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any pending alarm so that no more than one heart alarm is set from here.
        alarmMgr.cancel(alarmIntent);

        if (mLastHeartCalendar != null) {
            // 上次触发时间+ALARM_TIME,到达该点后将会立刻触发
            mLastHeartCalendar.add(Calendar.SECOND, (int) (ALARM_TIME / 1000L));
            // RTC_WAKEUP wakes the device at that wall-clock time; a time already past fires
            // immediately.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, mLastHeartCalendar.getTimeInMillis(), alarmIntent);
        } else {
            // 当前时间加上ALARM_TIME，毫秒
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_TIME, alarmIntent);
        }
        LogUtils.d(TAG, "设置心跳时间：" + ALARM_TIME);
    }

    /**
     * The wake lock keeps the CPU running while the listener sends the heartbeat and is released
     * even if the callback throws.
     */
    private void sendHeartPackage() {
        try {
            acquireWakeLock();
            // 回调心跳包，发送心跳包
            callOnHeartTime(mLongPollingListener);
        } finally {
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        // Only acquires when none is held, so nested calls share one lock and a single release
        // clears it.
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
        }
    }

    /**
     * Sets the field back to null so the next heartbeat creates and acquires a fresh lock.
     */
    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Static, so it holds no direct reference to the application; it reaches the current reader
     * and write lock only through the callback object.
     */
    private static class WriteRunnable implements Runnable {
        private int mRetryCount;
        private long mMessageFlag;
        private SocketMessage mSocketMessage;
        private LongPollingListener mLongPollingListener;
        private MessagingApplicationCallBack mMessagingApplicationCallBack;

        /**
         * maxTryCount is stored as the number of retries and negative values become 0; the first
         * attempt is not counted.
         */
        public WriteRunnable(long messageFlag, SocketMessage socketMessage, int maxTryCount,
                MessagingApplicationCallBack messagingApplicationCallBack,
                LongPollingListener longPollingListener) {
            this.mMessageFlag = messageFlag;
            this.mSocketMessage = socketMessage;
            this.mMessagingApplicationCallBack = messagingApplicationCallBack;
            this.mLongPollingListener = longPollingListener;
            // 重试的参数
            mRetryCount = Math.max(0, maxTryCount);
        }

        public long getMessageFlag() {
            return mMessageFlag;
        }

        /**
         * Loops until the message is sent or given up, each leaving mSocketMessage null; an
         * interrupt during a retry sleep ends the task early without either callback.
         */
        @Override
        public void run() {
            // Each pass is one attempt; a failed attempt with retries left sleeps 3 s and loops.
            while (mSocketMessage != null) {
                // 确定是否联网，如果没有联网等待网络恢复 或 读取服务器通道线程已经终止，放弃此次消息发送
                if (NetworkUtils.isNetworkAvailable(BaseApplication.app)
                        && mMessagingApplicationCallBack.getReadRunnable() != null) {
                    try {
                        // 在回调中过滤发送消息,true为允许发送
                        boolean isSend = false;
                        // With no listener, isSend stays false and the attempt fails through the
                        // exception below, so no message is sent without a listener.
                        if (mLongPollingListener != null) {
                            isSend = mLongPollingListener.writeable(mSocketMessage);
                        }
                        // Read freshly each attempt, so a retry after a restart uses the new
                        // reader's channel; a stale reader returns null here.
                        SocketChannel socketChannel = mMessagingApplicationCallBack.getReadRunnable()
                                .getSocketChannel();
                        // Both a refusal by the listener and a missing channel end up in the same
                        // failure path below.
                        if (isSend && socketChannel != null) {
                            try {
                                // Taken inside the try so that the finally always unlocks; if
                                // lock() itself threw, that unlock would throw
                                // IllegalMonitorStateException, which the outer catch swallows.
                                mMessagingApplicationCallBack.getWriteReentrantLock().lock();
                                LogUtils.d(TAG, "write mSocketChannel:" + socketChannel.hashCode());
                                socketChannel.write(ByteBuffer.wrap(mSocketMessage.getBytes()));
                                LogUtils.d(TAG, "发送数据成功:" + mSocketMessage.getContentBody());
                                callonSendMessageSuccess(mLongPollingListener, mSocketMessage);
                                mSocketMessage = null;
                            } finally {
                                mMessagingApplicationCallBack.getWriteReentrantLock().unlock();
                            }
                        } else {
                            // Caught by the catch below, which retries or reports failure like any
                            // other write error.
                            throw new ClientException("channel is null");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // No retries left: reports the failure, fires onDisConnect for the
                        // reader's generation if it is current, and drops the message.
                        if (mRetryCount == 0) {
                            LogUtils.d(TAG, "连接异常 发送数据失败:" + mSocketMessage.getContentBody());
                            callonSendMessageFail(mLongPollingListener, mSocketMessage);
                            // 写通道遇到异常关闭
                            ReadRunnable readRunnable = mMessagingApplicationCallBack.getReadRunnable();
                            if (readRunnable != null) {
                                callOnDisConnect(readRunnable.getApplicationKey(), mLongPollingListener);
                            }
                            mSocketMessage = null;
                        } else {
                            LogUtils.d(TAG, "连接异常 发送数据失败，稍候重试:" + mSocketMessage.getContentBody());
                            // Retry count goes down once per failed attempt, so a count of n
                            // allows n + 1 attempts.
                            mRetryCount--;
                            // 发送失败，等待重试
                            try {
                                Thread.sleep(RETRY_WRITE_TIME);
                            } catch (InterruptedException e1) {
                                // Restores the interrupt flag before returning, so the pool thread
                                // still sees the interrupt from shutdownNow.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                } else {
                    // Same handling as a failed write, for the case with no network or no reader
                    // at all.
                    if (mRetryCount == 0) {
                        LogUtils.d(TAG, "无网络 发送数据失败:" + mSocketMessage.getContentBody());
                        callonSendMessageFail(mLongPollingListener, mSocketMessage);
                        if (mMessagingApplicationCallBack.getReadRunnable() != null) {
                            // 读服务器线程遇到异常关闭
                            callOnDisConnect(mMessagingApplicationCallBack.getReadRunnable().getApplicationKey(),
                                    mLongPollingListener);
                        }
                        mSocketMessage = null;
                    } else {
                        LogUtils.d(TAG, "无网络 发送数据失败，稍候重试:" + mSocketMessage.getContentBody());
                        mRetryCount--;
                        // 发送失败，等待重试
                        try {
                            Thread.sleep(RETRY_WRITE_TIME);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Owns the socket channel of one generation: it connects, reads messages until the link
     * breaks, and reconnects after a pause until its key no longer matches.
     */
    private static class ReadRunnable implements Runnable {
        private SocketChannel mSocketChannel;
        private long mApplicationKey;
        private LongPollingListener mLongPollingListener;

        public ReadRunnable(long applicationKey, LongPollingListener longPollingListener) {
            this.mApplicationKey = applicationKey;
            this.mLongPollingListener = longPollingListener;
        }

        /**
         * Hides the channel from writers once this reader is stale, so writes cannot go to a
         * channel of an old generation.
         */
        public SocketChannel getSocketChannel() {
            return mApplicationKey == sApplicationKey ? mSocketChannel : null;
        }

        public long getApplicationKey() {
            return mApplicationKey;
        }

        /**
         * Each connection cycle waits for a usable account and network, connects, then reads until
         * failure; every sleep is followed by a key check so a stale reader exits within about 6
         * s.
         */
        @Override
        public void run() {
            LogUtils.d(TAG, "开启新的ReadRunnable:" + mApplicationKey);
            // The loop ends once stop() sets the key to 0 or a restart sets a new global key.
            while (this != null && mApplicationKey == sApplicationKey) {
                // 确保需要连接时网络正常
                while (AccountManager.getInstance().getLoginAccount().isVistor()
                        || AccountManager.getInstance().getLoginAccount().isExpire()
                        || !NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                    try {
                        // 等候
                        LogUtils.d(TAG, "连接Socket服务器时网络不可用 或 无可用的账号，等候:6s");
                        // Polls every 6 s while the account is a visitor or expired or the network
                        // is down.
                        Thread.sleep(RETRY_CONNECT_TIME);
                        // A restart during the wait ends this reader before it connects.
                        if (mApplicationKey != sApplicationKey) {
                            LogUtils.d(TAG, "应用已重启 不再连接");
                            SocketChannelUtils.closeSocketChannel(mSocketChannel);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // A successful connect fires onConnected; any Throwable, including a bad host
                // string, closes the channel and waits before the next try.
                try {
                    // 有网络而且已登录,连接一次
                    LogUtils.d(TAG, "开始连接Socket服务器");
                    connect();
                    LogUtils.d(TAG, "连接Socket服务器成功");
                    callOnConnected(mApplicationKey, mLongPollingListener);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    // 连接异常
                    SocketChannelUtils.closeSocketChannel(mSocketChannel);
                    LogUtils.d(TAG, "连接Socket服务器时发生异常:" + e1.getMessage());
                    try {
                        // Interruption of this sleep is swallowed, so a retry can start before the
                        // 6 s pass.
                        Thread.sleep(RETRY_CONNECT_TIME);
                    } catch (Exception e) {

                    }
                    // 应用已重启,不再连接
                    if (mApplicationKey != sApplicationKey) {
                        LogUtils.d(TAG, "应用已重启 不再连接");
                        return;
                    }
                    // Goes back to the account and network wait before the next connection
                    // attempt.
                    continue;
                }

                // 服务器异常，重置资源后继续监听等待
                try {
                    // 读取服务器数据
                    while (SocketChannelUtils.isConnect(mSocketChannel)
                            && NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                        if (mApplicationKey != sApplicationKey) {
                            LogUtils.d(TAG, "应用已重启 终止接收数据");
                            SocketChannelUtils.closeSocketChannel(mSocketChannel);
                            return;
                        } else {
                            LogUtils.d(TAG, "Socket连接正常,开始监听数据读取通道...");
                            LogUtils.d(TAG, "read mSocketChannel:" + mSocketChannel.hashCode());
                            // Each call returns one parsed message from the channel; an ID of 0 or
                            // below is treated as a broken stream and sent to the reconnect path.
                            SocketMessage socketMessage = SocketMessageParser
                                    .parserBytesToSocketMessage(mSocketChannel);
                            // 消息ID无效时抛出异常
                            if (socketMessage.getMessageID() > 0) {
                                callOnReceive(mApplicationKey, mLongPollingListener, socketMessage);
                            } else {
                                // Any read failure, including this one, falls into the catch,
                                // which disconnects and pauses before reconnecting.
                                throw new ClientException("SocketChannel 读取数据异常!");
                            }
                        }
                    }
                    // 跳出该循环，说明网络不可用，SocketChannel 没有
                    // 连接，或者网络继续，但是SocketChannel 没有连接.重新连接
                    throw new ClientException("SocketChannel 失去连接!");
                } catch (Throwable e) {
                    // Closes the channel and fires onDisConnect if this generation is still
                    // current, then waits 6 s before the outer loop reconnects.
                    try {
                        disConnect("读取服务器数据时发生异常");
                        // 休眠一定时间后尝试重新连接
                        Thread.sleep(RETRY_CONNECT_TIME);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        /**
         * HOST_SESSION must be exactly host:port; an empty value, a value without a colon, or one
         * with extra colons such as an IPv6 literal throws ClientException.
         */
        private void connect() throws Throwable {
            if (TextUtils.isEmpty(BaseApplication.HOST_SESSION)) {
                throw new ClientException("sessionHost or sessionPort is error");
            }
            // Example: "h:8080" splits into ["h", "8080"], giving host h and port 8080.
            String[] sessionStrs = BaseApplication.HOST_SESSION.split(":");
            if (sessionStrs.length != 2) {
                throw new ClientException("sessionHost or sessionPort is error");
            }
            String sessionHost = sessionStrs[0];
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which run()
            // handles like any connect failure.
            int sessionPort = Integer.valueOf(sessionStrs[1]);
            mSocketChannel = SocketChannelUtils.connect(sessionHost, sessionPort);
            LogUtils.d(TAG, "new mSocketChannel:" + mSocketChannel.hashCode());
        }

        /**
         * A key of 0 no longer matches the global key, so the loop exits and getSocketChannel
         * returns null; the channel is closed at once.
         */
        public void stop() {
            mApplicationKey = 0;
            SocketChannelUtils.closeSocketChannel(mSocketChannel);
        }

        /**
         * onDisConnect fires only if this reader is still current; any exception from closing or
         * from the callback is swallowed.
         */
        public void disConnect(String reason) {
            try {
                LogUtils.i(TAG, "断开Socket连接:" + reason);
                SocketChannelUtils.closeSocketChannel(mSocketChannel);
                // 调用断开成功的回调
                callOnDisConnect(mApplicationKey, mLongPollingListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * writeable acts as a send filter: true lets a message be written, false makes that attempt
     * fail and use up a retry.
     */
    public interface LongPollingListener {
        boolean writeable(SocketMessage socketMessage);

        void onReceive(SocketMessage socketMessage);

        void onHeartTime();

        void onSendMessageSuccess(SocketMessage socketMessage);

        void onSendMessageFail(SocketMessage socketMessage);

        void onDisConnect();

        void onConnected();
    }

    /**
     * Fires only for the current generation; listener exceptions are swallowed so they cannot stop
     * the reader or writer thread.
     */
    private static void callOnDisConnect(long applicationKey, LongPollingListener listener) {
        try {
            if (applicationKey == sApplicationKey && listener != null) {
                listener.onDisConnect();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Runs asynchronously after 50 ms and checks the key at run time, so a restart within that
     * window suppresses the callback.
     */
    private static void callOnConnected(final long applicationKey, final LongPollingListener listener) {
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (applicationKey == sApplicationKey && listener != null) {
                        listener.onConnected();
                    }
                } catch (Throwable t) {
                }
            }
        }, 50);
    }

    /**
     * Called on the reader thread for each valid message; a listener exception is swallowed so
     * reading continues.
     */
    private static void callOnReceive(long applicationKey, LongPollingListener listener, SocketMessage socketMessage) {
        try {
            if (applicationKey == sApplicationKey && listener != null) {
                listener.onReceive(socketMessage);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * No generation check: heartbeats go to the listener whatever the connection state.
     */
    private static void callOnHeartTime(LongPollingListener listener) {
        if (listener != null) {
            try {
                listener.onHeartTime();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * No generation check, so a message dropped after a restart is still reported as failed.
     */
    private static void callonSendMessageFail(LongPollingListener listener, SocketMessage socketMessage) {
        if (listener != null) {
            try {
                listener.onSendMessageFail(socketMessage);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private static void callonSendMessageSuccess(LongPollingListener listener, SocketMessage socketMessage) {
        if (listener != null) {
            try {
                listener.onSendMessageSuccess(socketMessage);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Gives static writer tasks live access to the current reader and the shared lock without
     * holding the application itself.
     */
    private final MessagingApplicationCallBack mMessagingApplicationCallBack = new MessagingApplicationCallBack() {

        @Override
        public ReadRunnable getReadRunnable() {
            return mReadRunnable;
        }

        @Override
        public ReentrantLock getWriteReentrantLock() {
            return mWriteReentrantLock;
        }

    };

    /**
     * Private contract between the application and WriteRunnable, implemented once by the field
     * above.
     */
    interface MessagingApplicationCallBack {
        ReentrantLock getWriteReentrantLock();
        ReadRunnable getReadRunnable();
    }
}
