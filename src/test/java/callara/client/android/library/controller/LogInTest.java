package callara.client.android.library.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import callara.client.android.library.account.AccountManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LogInTest extends AppHarness {
    @Test
    public void logInWithPhoneAndPassword() {
        long uid = signUp("13800000002", "secret2").user.uid;
        logOut();

        assertTrue(logIn("13800000002", "secret2").get());
        assertEquals(uid, AccountManager.getInstance().getLoginAccount().getUid());
        // the chat connection logs in, and its heartbeat alarm gets an answer
        waitFor(() -> MessagePushController.getInstance().isLogin());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> server.find("chats", "uid", uid).get("heartbeats").getAsInt() > 0);
    }
}
