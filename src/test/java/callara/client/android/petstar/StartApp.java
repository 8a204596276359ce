package callara.client.android.petstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.bytecode.SandboxClassLoader;

import yourpet.host.Restart;
import yourpet.host.ShadowDeviceWebView;

/**
 * The start command (README, Start): runs the app from its launcher against the server stand-in
 * along the way a new user takes, and prints each screen (its views' ids and texts) and saves its
 * picture. -Dflow=login (default): an account the server holds already logs in on the login
 * screen; -Dflow=signup: a new account signs up on the register screens. -Dsteps=FILE: then a
 * person's steps, one a line (UserFlow.step; # comments and empty lines skipped), each followed by
 * the screen it comes to; a step that can't be done ends the command with a failure; restart: the
 * steps after it run in the app's new process (yourpet.host.Restart). -Dplace="LAT LNG PROVINCE
 * CITY": where the phone is from the start (the place step).
 */
@RunWith(StartApp.Runner.class)
// the app's location code (a fix's age, the five minutes between requests) reads the phone's clock as the code Robolectric
// instruments does: its own, which the wait step runs on; the application is made with the test, after a restart's files are in
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"callara.client.android.library.location.ClientLocationManager",
        "callara.client.android.petstar.module.LocationModule", "callara.client.android.petstar.ui.main.MainActivity"},
        shadows = ShadowDeviceWebView.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp extends UserFlow {
    private static final String PHONE = "13912345678";
    private static final String PASSWORD = "petlove1";
    /** The owner's name, given as the sign-up's follow-up screen asks of a new account. */
    private static final String NICKNAME = "主人" + PHONE.substring(PHONE.length() - 4);

    static {
        // in Robolectric's sandbox (where the app runs), before the test, and with it the application, is made
        if (Restart.resumed() && StartApp.class.getClassLoader() instanceof SandboxClassLoader) {
            try {
                Restart.keepFiles();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private final File mDir = new File(System.getProperty("start.dir", "target/start"));
    private int mShown;
    /** Whether the steps went on in the app's new process (restart). */
    private boolean mHandedOver;

    /** The app opened anew (Restart) uses the server stand-in of the first process. */
    @Override
    public void startApp() throws Exception {
        if (!Restart.resumed()) {
            super.startApp();
            return;
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(System.getProperty("app.signature"))};
    }

    @Test
    public void start() throws Exception {
        mDir.mkdirs();
        System.setErr(new PrintStream(new FileOutputStream(new File(mDir, "app.log"), Restart.resumed()), true));
        if (Restart.resumed()) {
            // the app closed and opened again from its icon, as a new process (the restart step)
            Properties handed = Restart.handedOver();
            mShown = Integer.parseInt(handed.getProperty("shown"));
            Restart.reopened(app);
            mScreens.launch();
            show(LauncherActivity.class);
            followSteps(new File(handed.getProperty("steps")), Integer.parseInt(handed.getProperty("line")));
        } else {
            toTheSteps();
        }
        if (!mHandedOver) {
            System.out.println(Runner.nativeGraphics() ? "\nPictures: " + mDir.getAbsolutePath()
                    : "\nNo pictures: Robolectric's NATIVE graphics exists for x86_64 only, not for " + System.getProperty("os.arch"));
        }
    }

    /** The first run's way to the main screen, its tabs, then the steps. */
    private void toTheSteps() throws Exception {
        System.out.println("(the app's error output goes to " + new File(mDir, "app.log").getAbsolutePath() + ")");
        if (System.getProperty("place") != null) {
            // where the phone is from the start, as its location services tell the app
            step("place " + System.getProperty("place"));
        }
        boolean signUp = "signup".equals(System.getProperty("flow"));
        if (!signUp) {
            signUp(PHONE, PASSWORD);
            Answer<Boolean> named = new Answer<Boolean>() { };
            UserController.getInstance().updateAccountInfo(AccountManager.getInstance().getLoginAccount(), NICKNAME, null, 0, named);
            named.get();
            logOut();
            System.out.println("(the server holds the account " + PHONE + ", password " + PASSWORD + ", named " + NICKNAME
                    + ", signed up earlier; the app is signed out)");
        }
        firstRun(PHONE, PASSWORD, signUp);
        tapTips();
        for (String tab : new String[]{"shared", "store", "services", "me"}) {
            step("tap #" + tab);
            show(MainActivity.class);
            tapTips();
        }
        if (System.getProperty("steps") != null) {
            followSteps(new File(System.getProperty("steps")), 0);
        }
    }

    /** A tab's tip on its first visit goes away with a tap on it. */
    private void tapTips() throws Exception {
        for (String tip : new String[]{"index_tip_layout", "tip_layout_share", "me_tip_layout"}) {
            if (mScreens.has(tip)) {
                step("tap #" + tip);
                show(MainActivity.class);
            }
        }
    }

    /**
     * The file's steps in order after this line, each followed by the screen it comes to; restart
     * closes the app, and the steps after it run in the app's new process.
     */
    private void followSteps(File steps, int after) throws Exception {
        int number = 0;
        for (String line : Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8)) {
            number++;
            if (number <= after || line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (line.trim().equals("restart")) {
                System.out.println("> restart");
                Properties handed = new Properties();
                handed.setProperty("steps", steps.getAbsolutePath());
                handed.setProperty("line", String.valueOf(number));
                handed.setProperty("shown", String.valueOf(mShown));
                mHandedOver = true;
                Restart.handOver(app, StartApp.class, "start", handed);
                return;
            }
            try {
                step(line.trim());
                mScreens.run(1000);
            } catch (Exception | AssertionError e) {
                String why = String.valueOf(e instanceof AssertionError ? e.getMessage() : e).split("\n")[0];
                System.out.println("! the step can't be done: " + why);
                print();
                throw new AssertionError(steps + ":" + number + ": " + line.trim() + ": " + why, e instanceof AssertionError ? null : e);
            }
            print();
        }
    }

    /** Prints the screen and saves its picture. */
    @Override
    protected void show(Class<? extends Activity> screen) throws Exception {
        super.show(screen);
        print();
    }

    private void print() throws Exception {
        if (mScreens.top() == null) {
            System.out.println("\n(no screen: the app has closed)");
            return;
        }
        String screen = mScreens.top().getClass().getSimpleName();
        String name = String.format("%02d-%s.png", ++mShown, screen);
        System.out.println("\n=== " + mShown + ". " + screen + (Runner.nativeGraphics() ? "  (picture " + name + ")" : ""));
        System.out.print(mScreens.describe());
        if (Runner.nativeGraphics()) {
            mScreens.savePng(new File(mDir, name));
        }
    }

    /** Robolectric with NATIVE graphics (for the pictures) where its native runtime exists: x86_64. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(graphics(testClass));
        }

        static boolean nativeGraphics() {
            return System.getProperty("os.arch").matches("amd64|x86_64");
        }

        private static Class<?> graphics(Class<?> testClass) {
            if (nativeGraphics()) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return testClass;
        }
    }
}
