/*
 * Handles Xiaomi push callbacks. A successful register command binds the alias to the login
 * account's uid and uploads the regId when it differs from the last stored token. Pass-through
 * messages are reposted on the common event bus as ReceivePushMessageEvent, and command results
 * are logged.
 */
package callara.client.android.library.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.push.ReceivePushMessageEvent;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;

import yourpet.client.android.corelibrary.EventBusUtil;

public class XiaoMiPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Pass-through messages become the same ReceivePushMessageEvent that XGPushReceiver posts,
        // so subscribers handle both providers alike. A null context or message is dropped.
        LogUtils.d("XiaoMiPushReceiver", "onTextMessage");
        if (context == null || message == null) {
            return;
        }
        LogUtils.d("XiaoMiPushReceiver", "onTextMessage +++");
        String title = message.getTitle();
        String content = message.getContent();
        LogUtils.d("XiaoMiPushReceiver", "post ReceivePushMessageEvent");
        EventBusUtil.getInstance().getCommonEventBus().post(new ReceivePushMessageEvent(title, content));
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Only a register command with result code 0 is acted on; other commands and nonzero codes
        // fall through with nothing done here.
        String command = message.getCommand();
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                Account account = AccountManager.getInstance().getLoginAccount();
                // The alias is set to the login account's uid as a string before the regId is read
                // and compared.
                MiPushClient.setAlias(BaseApplication.app, String.valueOf(account.getUid()), null);
                final String regId = MiPushClient.getRegId(BaseApplication.app);
                // This reads the same stored token slot that XGPushReceiver uses, so the regId is
                // compared with whichever provider's token was saved last.
                String lastToken = LocalSystemStore.getInstance().getLastUpdatePushToken(BaseApplication.app);
                if (!regId.equals(lastToken)) {
                    // The regId is uploaded with the value 2, where the XG receiver uses 1. As
                    // there, it is stored only in onComplete, and onError only logs.
                    UserController.getInstance().updatePushToken(account, regId, 2, new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean result, Object... params) {
                            if (result) {
                                LogUtils.d("XiaoMiPushReceiver", "提交小米Push token成功:" + regId);
                            } else {
                                LogUtils.d("XiaoMiPushReceiver", "提交小米Push token失败");
                            }
                        }

                        @Override
                        public void onComplete(Controller controller) {
                            LocalSystemStore.getInstance().saveLastUpdatePushToken(BaseApplication.app, regId);
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            LogUtils.d("XiaoMiPushReceiver", "提交小米Push token失败:" + e.getDetail());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // The base handling runs first, then the command name and result code are logged for each
        // command result.
        super.onCommandResult(context, miPushCommandMessage);
        LogUtils.d("XiaoMiPushReceiver", "Command:" + miPushCommandMessage.getCommand() + "   Result=" + miPushCommandMessage.getResultCode());
    }
}
