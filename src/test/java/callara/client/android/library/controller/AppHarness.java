package callara.client.android.library.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarApplication;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.server.AppServer;

/** Starts the app (PetstarApplication under Robolectric) against the server stand-in, started once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected AppServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // The server stand-in binds the test fork's address (pom.xml): -Dserver.address's, N-1 above it for fork N.
        String base = System.getProperty("server.base", System.getProperty("server.address", "127.0.0.1"));
        int fork = Integer.parseInt(System.getProperty("server.fork", "1"));
        String last = base.substring(base.lastIndexOf('.') + 1);
        System.setProperty("server.address", base.substring(0, base.length() - last.length()) + (Integer.parseInt(last) + fork - 1));
        server = AppServer.start();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager gives the app's package no signature: it gets the one the build names.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(System.getProperty("app.signature"))};
        // Robolectric keeps static state from one test to the next, where a device starts each app
        // afresh: the push controller, made by the first test's app, is handed this test's app, and
        // the earlier tests' screens are no longer the app's open screens, nor is their last place
        // in its memory.
        ReflectionHelpers.setField(MessagePushController.getInstance(), "mMessagingApplication", app);
        ((List<?>) ReflectionHelpers.getField(ActivitiesHelper.getInstance(), "mActivities")).clear();
        ReflectionHelpers.setField(ClientLocationStore.getInstance(), "mLastClientLatLng", null);
        ReflectionHelpers.setField(ClientLocationStore.getInstance(), "mLastClientLocation", null);
    }

    /**
     * The next test's app starts as on a device after this one's files are gone: as a guest.
     * Robolectric keeps AccountManager's account, and the next app, as it starts, would sign it in
     * again (its relogin) and hand its session to the account that test signs up meanwhile (CI:
     * SharesTest's shares published under the previous test's user).
     */
    @After
    public void forgetAccount() {
        AccountManager.getInstance().clearLoginAccount();
    }

    /**
     * Signs up as the register screens do: an SMS code for the phone, then the code with the password; then waits for the app's
     * fetch of the new account's info that follows the sign-up (which would sign in again an account signed out before it ends).
     */
    protected LoginBean signUp(String phone, String password) {
        Answer<GetVerifyCodeBean> sent = new Answer<>();
        BusinessControllers.getInstance().getVerifyCode(AccountManager.getInstance().getLoginAccount(), "86", phone, 1, sent);
        sent.get();
        Synced synced = new Synced();
        EventBusUtil.getInstance().getCommonEventBus().register(synced);
        Answer<LoginBean> registered = new Answer<>();
        UserController.getInstance().register(Account.newAccount(0L), 1, phone, password, null, 0L, "",
                server.smsCode(phone), "86", "", "", 2, -1, registered);
        LoginBean login = registered.get();
        waitFor(() -> synced.done);
        EventBusUtil.getInstance().getCommonEventBus().unregister(synced);
        return login;
    }

    public static class Synced {
        volatile boolean done;

        public void onEvent(AccountInfoChangeEvent event) {
            done = true;
        }
    }

    /** Logs in as LoginActivity does. */
    protected Answer<Boolean> logIn(String phone, String password) {
        Answer<Boolean> answer = new Answer<>();
        UserController.getInstance().login(Account.newAccount(0L), 1, phone, password, "", 0, "86", answer);
        return answer;
    }

    /** Logs out as SettingActivity does. */
    protected void logOut() {
        Answer<Boolean> answer = new Answer<>();
        UserController.getInstance().logout(AccountManager.getInstance().getLoginAccount(), answer);
        PetstarApplication.app.logout(null);
        answer.get();
    }

    /** How long a wait lasts at most: long enough for a loaded two-core machine. */
    public static final long WAIT_MILLIS = 180000;

    /** Runs the main looper until the condition holds (WAIT_MILLIS at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    /**
     * Runs the main looper's due work, its clock standing, until no pool's thread is at work in the
     * app's code or the server stand-in's (a request, its answer), twice 20 ms apart (WAIT_MILLIS at
     * most: then it goes on, and says which are still at work).
     */
    public static void waitForThreads(Runnable settle) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        for (int quiet = 0; quiet < 2; sleep(20)) {
            settle.run();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> busy = busyThreads();
            if (System.currentTimeMillis() > end) {
                System.out.println("still at work after " + WAIT_MILLIS + " ms: " + busy);
                return;
            }
            quiet = busy.isEmpty() ? quiet + 1 : 0;
        }
    }

    private static List<String> busyThreads() {
        List<String> busy = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean pooled = false;
            boolean ours = false;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                pooled |= name.equals(ThreadPoolExecutor.class.getName()) && frame.getMethodName().equals("runWorker");
                ours |= name.startsWith("callara.") || name.startsWith("yourpet.server.") || name.startsWith("okhttp3.");
            }
            if (pooled && ours && thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                busy.add(thread.getKey().getName());
            }
        }
        return busy;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** What a controller call answers. */
    protected static class Answer<T> extends Listener<T> {
        private T mResult;
        private ClientException mError;
        private boolean mDone;

        @Override
        public void onNext(Controller controller, T result, Object... otherResults) {
            mResult = result;
        }

        @Override
        public void onComplete(Controller controller) {
            mDone = true;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            mError = error;
            mDone = true;
        }

        public T get() {
            waitFor(() -> mDone);
            if (mError != null) {
                throw mError;
            }
            return mResult;
        }

        public ClientException error() {
            waitFor(() -> mDone);
            assertNotNull("no error", mError);
            return mError;
        }
    }
}
