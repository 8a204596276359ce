/*
 * Handles callbacks from the Tencent XG push SDK. When registration yields a token that differs
 * from the last stored one, the token is uploaded for the login account. Pass-through text
 * messages are reposted on the common event bus as ReceivePushMessageEvent. The other callbacks
 * are empty overrides.
 */
package callara.client.android.library.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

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

public class XGPushReceiver extends XGPushBaseReceiver {

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onRegisterResult(Context context, int code, XGPushRegisterResult result) {
        // Handling depends only on comparing the token with the stored one. When nothing is
        // stored, equals returns false and the token is uploaded with the value 1, where
        // XiaoMiPushReceiver uses 2.
        final String token = result.getToken();
        String lastToken = LocalSystemStore.getInstance().getLastUpdatePushToken(BaseApplication.app);
        if (!token.equals(lastToken)) {
            Account account = AccountManager.getInstance().getLoginAccount();
            UserController.getInstance().updatePushToken(account, token, 1, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... params) {
                    if (result) {
                        LogUtils.d("XGPushReceiver", "提交信鸽Push token成功:" + token);
                    } else {
                        LogUtils.d("XGPushReceiver", "提交信鸽Push token失败");
                    }
                }

                @Override
                public void onComplete(Controller controller) {
                    // The token is saved only in onComplete, so a finished upload is not repeated
                    // on the next registration. onError itself only logs and leaves the stored
                    // value unchanged.
                    LocalSystemStore.getInstance().saveLastUpdatePushToken(BaseApplication.app, token);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    LogUtils.d("XGPushReceiver", "提交信鸽Push token失败:" + e.getDetail());
                }
            });
        }
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        LogUtils.d("XGPushReceiver", "onTextMessage");
        // A null context or message is dropped without posting. Title and content are passed on
        // exactly as delivered.
        if (context == null || message == null) {
            return;
        }
        LogUtils.d("XGPushReceiver", "onTextMessage +++");
        String title = message.getTitle();
        String content = message.getContent();
        LogUtils.d("XGPushReceiver", "post ReceivePushMessageEvent");
        EventBusUtil.getInstance().getCommonEventBus().post(new ReceivePushMessageEvent(title, content));
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
    }
}
