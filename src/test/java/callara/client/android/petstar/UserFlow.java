package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;

import callara.client.android.library.controller.AppHarness;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.login.LoginActivity;
import callara.client.android.petstar.ui.login.RegisterActivity;
import callara.client.android.petstar.ui.login.StartActivity;
import callara.client.android.petstar.ui.login.VerificationCodeActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.qrcode.utils.QrcodeUtils;

import java.io.File;
import java.io.FileOutputStream;

import yourpet.host.ContactsProvider;
import yourpet.host.ShadowCamera;
import yourpet.host.Tracker;

/** The way a new user takes through the app's screens, from the launcher icon to the main screen, and a person's steps on them. */
public abstract class UserFlow extends AppHarness {
    protected final Screens mScreens = new Screens();

    /** Called when the app has come to this screen: waits for it to be on top. */
    protected void show(Class<? extends Activity> screen) throws Exception {
        mScreens.waitFor(screen);
    }

    /** A person's steps on the screens, to the screen they come to. */
    protected void steps(Class<? extends Activity> screen, String... lines) throws Exception {
        for (String line : lines) {
            step(line);
        }
        show(screen);
    }

    /** The text a view of this id shows. */
    protected String text(String id) {
        return ((TextView) mScreens.find(id)).getText().toString();
    }

    /**
     * Does one step of a person on the screen, printed as "> step" (README, Start): tap X, type X
     * TEXT, hold X MS, swipe X, scroll X, pull X, back, wait MS, sms PHONE X, photo FILE, camera FILE, place LAT LNG PROVINCE CITY
     * [DISTRICT], link TEXT, home, notice TEXT, boot, shortcut NAME, script NAME ARGS, drag X [onto] Y, date X YYYY-MM-DD,
     * contact NAME PHONE (restart: StartApp); X is #id or a shown text.
     */
    protected void step(String line) throws Exception {
        System.out.println("> " + line);
        String[] words = line.trim().split("\\s+", 2);
        // X (the rest of the line, or its first word before a TEXT) is a view's #id or its shown text
        String rest = words.length > 1 ? words[1] : "";
        String[] first = rest.split("\\s+", 2);
        switch (words[0]) {
            case "tap":
                mScreens.click(view(rest));
                break;
            case "type":
                mScreens.type(view(first[0]), first.length > 1 ? first[1] : "");
                break;
            case "hold":
                mScreens.hold(view(first[0]), first.length > 1 ? Long.parseLong(first[1]) : 1000);
                break;
            case "swipe":
                mScreens.swipeLeft(view(rest));
                break;
            case "scroll":
                mScreens.scroll(view(rest));
                break;
            case "pull":
                mScreens.pull(view(rest));
                break;
            case "back":
                mScreens.back();
                break;
            case "wait":
                mScreens.run(Long.parseLong(rest));
                break;
            // a finger dragging X onto Y's place; a date set on a date picker; a contact saved on the phone (NAME PHONE)
            case "drag":
                // X onto Y where X is more than one word
                String[] pair = rest.contains(" onto ") ? rest.split(" onto ", 2) : first;
                mScreens.drag(view(pair[0]), view(pair.length > 1 ? pair[1] : ""));
                break;
            case "date":
                mScreens.date(view(first[0]), first.length > 1 ? first[1] : "");
                break;
            case "contact":
                assertEquals("contact NAME PHONE", 2, first.length);
                ContactsProvider.save(app, first[0], first[1]);
                break;
            case "sms":
                // the code the server stand-in last sent to the phone, as a person reads it off the phone
                assertEquals("sms PHONE X", 2, first.length);
                assertNotNull("no SMS code sent to " + first[0], server.find("sms", "mobile", first[0]));
                mScreens.type(view(first[1]), server.smsCode(first[0]));
                break;
            case "photo":
                mScreens.photo(new File(rest));
                break;
            case "link":
                mScreens.link(rest);
                break;
            case "tracker":
                // what happens to a tracker (the device stand-in): ID on|at LAT LNG, walk|run MIN STEPS, sleep DEEP SHALLOW, battery N, off, away, near
                Tracker.step(rest);
                break;
            case "camera":
                // the picture (an image file) the phone's camera sees from now on
                ShadowCamera.sees(new File(rest));
                break;
            case "place":
                String[] place = rest.split("\\s+");
                assertTrue("place LAT LNG PROVINCE CITY [DISTRICT]", place.length == 4 || place.length == 5);
                mScreens.place(Double.parseDouble(place[0]), Double.parseDouble(place[1]), place[2], place[3], place.length > 4 ? place[4] : null);
                break;
            // the phone's home key and home screen (a notification, a shortcut), its boot, a page's script
            case "home":
                mScreens.home();
                break;
            case "notice":
                mScreens.notice(rest);
                break;
            case "boot":
                mScreens.boot();
                break;
            case "shortcut":
                mScreens.shortcut(rest);
                break;
            case "script":
                mScreens.script(first[0], first.length > 1 ? first[1].split("\\s+") : new String[0]);
                break;
            default:
                throw new AssertionError("no such step: " + line);
        }
    }

    /** Screens finds a view by its id name (#id here) or its text. */
    private static String view(String idOrText) {
        return idOrText.startsWith("#") ? idOrText.substring(1) : idOrText;
    }

    /**
     * Launcher, the guide of a first run (swiped to its last page, whose button closes it), the
     * start screen, then log in with this account, or sign up with it (the SMS code read from the
     * server, as from the phone; named "主人" and the phone's last four digits, no pet yet), to the
     * main screen.
     */
    protected void firstRun(String phone, String password, boolean signUp) throws Exception {
        mScreens.launch();
        show(LauncherActivity.class);
        show(GuideActivity.class);
        for (int page = 1; page < 4; page++) {
            step("swipe #guide_view_pager");
            show(GuideActivity.class);
        }
        step("tap #done");
        show(StartActivity.class);
        if (signUp) {
            step("tap #register_button");
            show(RegisterActivity.class);
            step("type #username_edit " + phone);
            step("type #password_edit " + password);
            show(RegisterActivity.class);
            step("tap #register_button");
            show(VerificationCodeActivity.class);
            step("sms " + phone + " #verify_edit");
            show(VerificationCodeActivity.class);
            step("tap #register_button");
            // the follow-up screens the server's settings ask of a new account: the owner's name, a first pet (left for later)
            show(SubmitAccountInfoActivity.class);
            step("type #nickname_edit 主人" + phone.substring(phone.length() - 4));
            step("tap #done_button");
            show(AddPetActivity.class);
            step("tap #cancel_button");
        } else {
            step("tap #login_button");
            show(LoginActivity.class);
            step("type #username_edit " + phone);
            step("type #password_edit " + password);
            show(LoginActivity.class);
            step("tap #login_button");
        }
        show(MainActivity.class);
    }

    /** A picture of the QR code of this text, as the app draws one. */
    protected static File qrcode(String text) throws Exception {
        File picture = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            QrcodeUtils.createQrcode(text).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }
}
