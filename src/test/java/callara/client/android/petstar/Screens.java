package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import callara.client.android.library.controller.AppHarness;
import callara.client.android.petstar.ui.guide.GuideActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import yourpet.host.ContactsProvider;
import yourpet.host.MediaProvider;
import yourpet.host.PhoneDevices;
import yourpet.host.ShadowAMapLocationClient;
import yourpet.host.ShadowDeviceWebView;

/**
 * The phone the app's screens run on: it starts the activities the app starts (the launcher's from
 * the manifest), keeps them in a back stack, and takes a person's clicks and typing on the screen
 * on top (or on a dialog or popup over it), and hands a screen's result to the one that asked for
 * it. It also tells what that screen shows: its views' ids and texts, and a picture. Its gallery
 * (MediaStore) is the host's {@link MediaProvider}, its contacts the host's {@link ContactsProvider}.
 */
public class Screens {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /** The screens started for a result: the screen that asked, and its request code. */
    private final Map<Activity, Pair<Activity, Integer>> mRequests = new HashMap<>();
    private int mToasts;
    private long mLastPhoto;
    private Intent mOtherApp;
    /**
     * The page each web view shows: the last web address it loaded (a javascript: call leaves the
     * page as it is) and the server's answer there, fetched once for each load of it.
     */
    private final Map<WebView, String[]> mPages = new HashMap<>();
    /** The phone's home screen is over the app (its screens stopped: the app in the background). */
    private boolean mHome;

    public Screens() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // a phone with Bluetooth LE, switched on (the tracker's walk connects to it)
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // the phone's SD card is in and writable; its cameras and media player
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneDevices.install();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // its dialer takes a tel: address to dial, call or view (printed as another app's, as the SMS app's)
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialerActivity");
        IntentFilter tel = new IntentFilter();
        for (String action : new String[]{Intent.ACTION_DIAL, Intent.ACTION_CALL, Intent.ACTION_VIEW}) {
            tel.addAction(action);
        }
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(dialer, tel);
    }

    /** Starts the app as its launcher icon does: the MAIN/LAUNCHER activity of the manifest, on a screen showing nothing of it. */
    public void launch() {
        shadowOf(mApp).clearNextStartedActivities();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(main, 0);
        assertEquals("one launcher activity", 1, found.size());
        start(main.setClassName(mApp, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
    }

    /** The app opened from its icon by the signed-in user: the guide of a first run swiped through, to the main screen (its tip tapped away). */
    public void openApp() {
        launch();
        waitFor(GuideActivity.class);
        for (int page = 1; page < 4; page++) {
            swipeLeft("guide_view_pager");
        }
        click("done");
        waitFor(MainActivity.class);
        click("index_tip_layout");
    }

    /** What the app last asked another app for (a message, a browser, a dialer). */
    public Intent otherApp() {
        return mOtherApp;
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Lets the app run for this long by its clock (its timers), then until its threads are done (the server's answers, however slow the machine). */
    public void run(long millis) {
        tick(millis);
        AppHarness.waitForThreads(this::settle);
    }

    /**
     * Lets the app run for this long by its clock (its timers), what its threads are at aside: in
     * steps of 50 ms, or of a 200th of a longer time, each with 20 ms of the wall clock for its
     * threads (half an hour passes in a few seconds).
     */
    private void tick(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        long step = Math.max(50, millis / 200);
        for (settle(); SystemClock.uptimeMillis() < end; settle()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, end - SystemClock.uptimeMillis())));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the app until the screen on top is of this class (AppHarness.WAIT_MILLIS at most). */
    public void waitFor(Class<? extends Activity> screen) {
        try {
            AppHarness.waitFor(() -> {
                settle();
                return top() != null && top().getClass() == screen;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + screen.getSimpleName() + " on top\n" + (top() == null ? "no screen" : describe()), e);
        }
        run(500);
    }

    public boolean has(String idOrText) {
        return lookUp(idOrText) != null;
    }

    /**
     * The view whose id name or text is this, on the top screen's dialog or popup on top first,
     * then on the screen; else the first shown view of this type as the screen prints it
     * ("ImageView"), or the n-th one ("ImageView 2", counted the same way), for views with
     * neither (a grid's pictures); "更多 2" or "more 2" is the second of that text or id.
     */
    public View find(String idOrText) {
        View found = lookUp(idOrText);
        if (found == null) {
            throw new AssertionError("no view '" + idOrText + "' on " + top().getClass().getSimpleName() + "\n" + describe());
        }
        return found;
    }

    private View lookUp(String idOrText) {
        List<View> views = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            shownViews(roots.get(i), views);
        }
        for (View view : views) {
            if (named(view, idOrText)) {
                return view;
            }
        }
        // "更多 2": the second view of that id or text
        Matcher nth = Pattern.compile("(.+) ([1-9]\\d*)").matcher(idOrText);
        int m = nth.matches() ? Integer.parseInt(nth.group(2)) : 0;
        for (View view : views) {
            if (m > 0 && named(view, nth.group(1)) && --m == 0) {
                return view;
            }
        }
        Matcher type = Pattern.compile("([A-Z]\\w*)(?: ([1-9]\\d*))?").matcher(idOrText);
        int n = type.matches() && type.group(2) != null ? Integer.parseInt(type.group(2)) : 1;
        for (View view : views) {
            if (type.matches() && view.getClass().getSimpleName().equals(type.group(1)) && --n == 0) {
                return view;
            }
        }
        return null;
    }

    /** Whether the view has this id name or shows this text. */
    private boolean named(View view, String idOrText) {
        return idOrText.equals(idName(view)) || view instanceof TextView && idOrText.contentEquals(((TextView) view).getText());
    }

    /**
     * Taps the view as a finger does: the first clickable view from it up through its parents
     * takes the click; a row of a list or grid (an AdapterView) gives the list's item click.
     */
    public void click(String idOrText) {
        // a tap waits as a person does: the app ignores a second tap in quick succession; then it
        // takes the view shown by then (a list that reloads meanwhile shows other rows in its views)
        run(1000);
        View view = find(idOrText);
        for (View target = view; ; target = (View) target.getParent()) {
            if (target.isClickable()) {
                assertTrue(name(target) + " is not enabled", target.isEnabled());
                assertTrue(name(target) + " takes no click", target.performClick() || target instanceof Checkable);
                break;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                assertTrue("row " + position + " of " + name(list) + " takes no click",
                        list.performItemClick(target, position, list.getItemIdAtPosition(position)));
                break;
            }
            assertTrue(idOrText + " takes no click", target.getParent() instanceof View);
        }
        run(300);
    }

    /**
     * Holds a finger still on the view for this long (by the clock on the wall, which a recording's
     * length is taken by), then lifts it: past the long-press time the view, or the row holding it,
     * takes its long click. A screen or a focusable window (a dialog, not a plain popup) that opens
     * over it meanwhile takes the focus from it, as on a device: its pressed view takes no click on the lift.
     */
    public void hold(String idOrText, long millis) {
        View view = find(idOrText);
        float[] at = center(view);
        View root = view.getRootView();
        boolean focused = true;
        int shown = roots().size();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, at);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            tick(50);
            List<View> windows = top() == null ? new ArrayList<>() : roots();
            if (focused && (!windows.contains(root) || windows.size() > shown && takesFocus(windows.get(windows.size() - 1)))) {
                root.dispatchWindowFocusChanged(focused = false);
            }
        }
        touch(root, down, MotionEvent.ACTION_UP, at);
        run(300);
    }

    /**
     * A finger drags the view X onto Y's place: put on X and held still past the long-press time
     * (a list that lifts its rows on a long press does so), moved to Y's middle in twenty moves, a
     * little past it (8 px, as a finger goes: a grid swaps a cell only once it is passed) and lifted
     * there; the views' own touch handling (a drag-sort list's, a RecyclerView's ItemTouchHelper) does the rest.
     */
    public void drag(String from, String to) {
        View view = find(from);
        float[] start = center(view);
        float[] end = center(find(to));
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, start);
        frames(600);
        for (int i = 1; i <= 20; i++) {
            touch(root, down, MotionEvent.ACTION_MOVE, new float[]{start[0] + (end[0] - start[0]) * i / 20, start[1] + (end[1] - start[1]) * i / 20});
            frames(20);
        }
        frames(300);
        float[] past = {end[0] + Math.signum(end[0] - start[0]) * 8, end[1] + Math.signum(end[1] - start[1]) * 8};
        touch(root, down, MotionEvent.ACTION_MOVE, past);
        touch(root, down, MotionEvent.ACTION_UP, past);
        frames(500);
        run(300);
    }

    /**
     * Runs the main thread's tasks for this long by the clock, one by one, each taking a millisecond
     * as on a device: an animation that posts its next frame at once (a drag-sort list's drop) goes
     * on to its end, where Robolectric's idle, whose clock stands still, would run it for ever.
     */
    private static void frames(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (Duration next; !(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; ) {
            main.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    /** The middle of the view in its window. */
    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A finger's touch event, now, at this point of the window whose root this is. */
    private static void touch(View root, long down, int action, float[] at) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Sets the date picker (YYYY-MM-DD) as a finger turning its wheels does: its listener hears the date. */
    public void date(String idOrText, String date) {
        View view = find(idOrText);
        assertTrue(name(view) + " is not a date picker", view instanceof DatePicker);
        assertTrue(name(view) + " is not enabled", view.isEnabled());
        String[] parts = date.split("-");
        assertEquals("date X YYYY-MM-DD", 3, parts.length);
        ((DatePicker) view).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        run(300);
    }

    /** Presses and holds the view as a finger does: the first view from it up through its parents that takes a long click. */
    public void longClick(String idOrText) {
        run(1000);
        View view = find(idOrText);
        while (!view.isLongClickable()) {
            assertTrue(idOrText + " takes no long click", view.getParent() instanceof View);
            view = (View) view.getParent();
        }
        view.performLongClick();
        run(300);
    }

    /** Presses the home key: the phone's home screen comes over the app, whose screen on top stops (the app in the background). */
    public void home() {
        if (!mHome) {
            mStack.get(mStack.size() - 1).pause().stop();
            mHome = true;
        }
        run(500);
    }

    /** Taps the notification the app shows with this text (in its title or text): its intent is sent, as the notification shade does. */
    public void notice(String text) throws Exception {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if ((shadowOf(notification).getContentTitle() + " " + shadowOf(notification).getContentText()).contains(text)) {
                assertTrue("the notification '" + text + "' opens nothing", notification.contentIntent != null);
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                System.out.println("(its intent goes to " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName() + ")");
                notification.contentIntent.send();
                run(500);
                return;
            }
        }
        throw new AssertionError("no notification '" + text + "'");
    }

    /** The phone's boot broadcast, which the system sends to the receivers that ask for it; the services the app starts then are printed. */
    public void boot() {
        int started = shadowOf(mApp).getAllStartedServices().size();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(500);
        List<Intent> services = shadowOf(mApp).getAllStartedServices();
        for (Intent service : services.subList(Math.min(started, services.size()), services.size())) {
            System.out.println("(the app starts its service " + service.getComponent().getClassName() + ")");
        }
    }

    /** Taps the app's shortcut of this name on the home screen (the home key first): its intent started as the launcher starts it. */
    public void shortcut(String name) {
        home();
        List<String> names = new ArrayList<>();
        for (ShortcutInfo shortcut : mApp.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            names.add(String.valueOf(shortcut.getShortLabel()));
            if (name.equals(String.valueOf(shortcut.getShortLabel()))) {
                start(new Intent(shortcut.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                run(500);
                return;
            }
        }
        throw new AssertionError("no shortcut '" + name + "' on the home screen: " + names);
    }

    /** Presses the back key: the dialog or popup on top takes it, else the screen. */
    public void back() {
        List<View> roots = roots();
        View window = roots.get(roots.size() - 1);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(500);
    }

    /**
     * Puts an image file into the phone's gallery as a picture the camera took earlier: a copy in
     * DCIM/Camera, with its MediaStore row, newer than the gallery's others.
     */
    public Uri photo(File image) throws Exception {
        assertTrue("no image file " + image, image.isFile());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File copy = new File(dir, image.getName());
        Files.copy(image.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        mLastPhoto = Math.max(System.currentTimeMillis() / 1000, mLastPhoto + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, copy.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, copy.getName());
        values.put(MediaStore.Images.Media.TITLE, copy.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
        values.put(MediaStore.Images.Media.SIZE, copy.length());
        values.put(MediaStore.Images.Media.DATE_TAKEN, image.lastModified());
        values.put(MediaStore.Images.Media.DATE_ADDED, mLastPhoto);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, mLastPhoto);
        return mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Taps the link with this text on the page the screen's web view shows: its address goes to the
     * web view's client, as a web view hands on a tapped link (loaded when the client leaves it).
     */
    public void link(String text) throws Exception {
        WebView web = webView();
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page(web));
        assertTrue("no link '" + text + "' on the page", link.find());
        String url = link.group(1).replace("&amp;", "&");
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        run(500);
    }

    /** The first web view shown on the top screen. */
    private WebView webView() {
        List<View> views = new ArrayList<>();
        shownViews(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        throw new AssertionError("no web view on " + top().getClass().getSimpleName());
    }

    /**
     * The page's script calls the method of this name of the app's JavaScript interface on the
     * screen's web view, with these words (a number where the method takes one), as the page does.
     */
    public void script(String name, String... args) throws Exception {
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView()), "javascriptInterfaces");
        for (Object bridge : interfaces.values()) {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length && method.isAnnotationPresent(JavascriptInterface.class)) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i])
                                : type == double.class ? Double.valueOf(args[i]) : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                    }
                    method.setAccessible(true);
                    method.invoke(bridge, values);
                    run(500);
                    return;
                }
            }
        }
        throw new AssertionError("the page's script has no method " + name + " of " + args.length + " arguments");
    }

    /**
     * The page the web view shows, as the server answers its address (Robolectric's web view loads
     * none), fetched once for each load (a load is a new address string given to the web view):
     * "status html".
     */
    private String page(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null && url.startsWith("http") && (mPages.get(web) == null || mPages.get(web)[0] != url)) {
            mPages.put(web, new String[]{url, ShadowDeviceWebView.fetch(url)});
        }
        return mPages.get(web) == null ? "" : mPages.get(web)[1];
    }

    /**
     * Puts the phone at a place, as its location services tell it: the GPS position (Robolectric's
     * location shadow, which the app's location client reads) and the address the geocoder that
     * client asks gives for it; the app may then locate itself.
     */
    public void place(double lat, double lng, String province, String city) {
        place(lat, lng, province, city, null);
    }

    /** The same, with the district (of a city that is its own province, the app looks the district up). */
    public void place(double lat, double lng, String province, String city, String district) {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(district);
        address.setAddressLine(0, province + city + (district == null ? "" : district));
        shadowOf(ShadowAMapLocationClient.geocoder(mApp)).setFromLocation(Collections.singletonList(address));
    }

    /** Swipes a finger from right to left across the view (a pager's next page). */
    public void swipeLeft(String idOrText) {
        View view = find(idOrText);
        drag(view, 0.9f, 0.5f, 0.1f, 0.5f, false);
        // the pager settles on its page as the display draws frames (Robolectric's LEGACY graphics draws none)
        View root = view.getRootView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && view.getScrollX() % view.getWidth() != 0; i++) {
            root.draw(new Canvas(frame));
            run(16);
        }
        run(500);
    }

    /**
     * Scrolls a list or scroll view (this one, or the one that holds this view) down by its
     * height: a finger drags its content up and stops before lifting (no fling).
     */
    public void scroll(String idOrText) {
        View view = find(idOrText);
        for (View holder = view; holder.getParent() instanceof View; holder = (View) holder.getParent()) {
            if (holder.canScrollVertically(1) || holder.canScrollVertically(-1)) {
                view = holder;
                break;
            }
        }
        drag(view, 0.5f, 0.95f, 0.5f, -0.05f, true);
        run(500);
    }

    /** Pulls the list or scroll view down from its top, as a finger does to refresh it, and lets go. */
    public void pull(String idOrText) {
        View view = find(idOrText);
        // Robolectric runs a view's animation to its end but, unlike a device's frame, doesn't tell the view: here the
        // refresh circle hears the end of its way down (the refresh starts) and of its way back (hidden)
        Set<Animation> told = new HashSet<>();
        List<View> views = new ArrayList<>();
        shownViews(view, views);
        views.forEach(shown -> told.addAll(shadowOf(shown).getAnimations()));
        drag(view, 0.5f, 0.05f, 0.5f, 0.95f, true);
        for (int frame = 0; frame < 30; frame++) {
            tick(16);
            views.clear();
            shownViews(view, views);
            for (View shown : views) {
                for (Animation animation : shadowOf(shown).getAnimations()) {
                    if (animation.hasEnded() && told.add(animation)) {
                        ReflectionHelpers.callInstanceMethod(View.class, shown, "onAnimationEnd");
                    }
                }
            }
        }
    }

    /** Drags a finger over the view between two points (fractions of its size) in ten moves, 20 ms apart; a stop holds it still before it lifts. */
    private void drag(View view, float fromX, float fromY, float toX, float toY, boolean stop) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // down, ten moves, (a stop: the last point again 300 ms later,) up
        for (int i = 0; i <= 12; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (i == 11 && !stop) {
                continue;
            }
            int step = Math.min(i, 10);
            float x = at[0] + view.getWidth() * (fromX + (toX - fromX) * step / 10);
            float y = at[1] + view.getHeight() * (fromY + (toY - fromY) * step / 10);
            MotionEvent event = MotionEvent.obtain(down, down + step * 20 + (i > 10 && stop ? 300 : 0), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Types into a field (emptied first) as a keyboard does, one character after another. */
    public void type(String id, String text) {
        EditText field = (EditText) find(id);
        field.requestFocus();
        field.getText().clear();
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        run(300);
    }

    /** The top screen's shown views, one a line: type, #id, "text", [hint], checked state; dialogs and new toasts below. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("Screen: ").append(top.getClass().getName()).append(mHome ? " (the home screen over it)" : "").append('\n');
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.append(popup(roots.get(i)) ? "Popup on top:\n" : "Dialog on top:\n");
            }
            describe(roots.get(i), 1, out);
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            String text = ReflectionHelpers.getField(shadowOf(toasts.get(mToasts)), "text");
            out.append("Toast: \"").append(text != null ? text : texts(toasts.get(mToasts).getView())).append("\"\n");
        }
        for (StatusBarNotification shown : ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            out.append("Notification: \"").append(shadowOf(shown.getNotification()).getContentTitle()).append("\" \"")
                    .append(shadowOf(shown.getNotification()).getContentText()).append("\"\n");
        }
        return out.toString();
    }

    /** The texts a toast's own layout shows, one after another. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return texts.toString();
    }

    /** Saves a picture of the top screen with its dialogs (needs NATIVE graphics). */
    public void savePng(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View window : roots().subList(1, roots().size())) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor((int) (params.dimAmount * 255) << 24);
            }
            Rect at = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.CENTER : params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, decor.getWidth(), decor.getHeight()), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The top screen's windows, bottom first: its own, then its dialogs and the popups (menus) over it or them. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        List<IBinder> tokens = new ArrayList<>();
        tokens.add(top().getWindow().getAttributes().token);
        tokens.add(roots.get(0).getWindowToken());
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != roots.get(0) && window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && tokens.contains(((WindowManager.LayoutParams) window.getLayoutParams()).token)) {
                roots.add(window);
                tokens.add(window.getWindowToken());
            }
        }
        return roots;
    }

    /** A window that takes the focus when it shows (a dialog, a focusable popup). */
    private static boolean takesFocus(View window) {
        return (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /** A sub-window of another (a popup or menu), not a dialog. */
    private static boolean popup(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    /** The shown views of a window, depth first. */
    private static void shownViews(View view, List<View> out) {
        if (!shown(view)) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void describe(View view, int depth, StringBuilder out) {
        if (!shown(view)) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence hint = view instanceof EditText ? ((EditText) view).getHint() : null;
        boolean leaf = !(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0;
        if (id != null || text != null && text.length() > 0 || leaf) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(view.getClass().getSimpleName());
            if (id != null) {
                line.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (hint != null && (text == null || text.length() == 0)) {
                line.append(" [hint: ").append(hint).append(']');
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " (checked)" : " (unchecked)");
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            out.append(line).append('\n');
            depth++;
        }
        if (view instanceof WebView) {
            describePage((WebView) view, depth, out);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth, out);
            }
        }
    }

    /**
     * The web view's last address, and the page it shows: its status, text (its head and comments
     * left out), links and pictures (#id and address); with no page from an address, the page it was
     * given by data.
     */
    private void describePage(WebView web, int depth, StringBuilder out) {
        String indent = new String(new char[2 * depth]).replace('\0', ' ');
        ShadowWebView.LoadDataWithBaseURL based = shadowOf(web).getLastLoadDataWithBaseURL();
        String data = based != null ? based.data : shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data : null;
        if (shadowOf(web).getLastLoadedUrl() == null && data == null) {
            return;
        }
        if (shadowOf(web).getLastLoadedUrl() != null) {
            out.append(indent).append("loaded ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
        }
        try {
            String page = page(web);
            if (page.isEmpty() && data != null) {
                out.append(indent).append("loaded data").append(based != null ? " at " + based.baseUrl : "").append('\n');
                page = data;
            }
            if (!page.isEmpty()) {
                String text = page.replaceAll("(?s)<head.*?</head>|(?<!['\"])<!--.*?-->", " ").replaceAll("<(?:[^>'\"]|'[^']*'|\"[^\"]*\")*>", " ");
                out.append(indent).append("page ").append(text.replace("&nbsp;", " ").replaceAll("\\s+", " ").trim()).append('\n');
                Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(page);
                while (link.find()) {
                    out.append(indent).append("link \"").append(link.group(2)).append("\" ").append(link.group(1).replace("&amp;", "&")).append('\n');
                }
                Matcher picture = Pattern.compile("<img id=['\"]([^'\"]*)['\"]\\s+src=['\"]([^'\"]*)['\"]").matcher(page);
                while (picture.find()) {
                    out.append(indent).append("picture #").append(picture.group(1)).append(' ').append(picture.group(2)).append('\n');
                }
            }
        } catch (Exception e) {
            out.append(indent).append("page not loaded: ").append(e).append('\n');
        }
    }

    /** Shown: visible, with its parents, and at least partly on the screen (a web view, which the host does not size, and a row of no height holding it: visible). */
    private static boolean shown(View view) {
        return view.isShown() && (view.getGlobalVisibleRect(new Rect()) || holdsWebView(view));
    }

    private static boolean holdsWebView(View view) {
        for (int i = 0; view instanceof ViewGroup && view.getHeight() == 0 && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holdsWebView(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return view instanceof WebView;
    }

    /** #id, or the text it shows, or its type. */
    private String name(View view) {
        return idName(view) != null ? "#" + idName(view)
                : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName();
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 != 0x7f) {
            return null;
        }
        try {
            return mApp.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts what the app asked for, closes what it finished (handing its result to the screen that asked), and resumes the screen left on top. */
    private void settle() {
        boolean changed = true;
        // Robolectric keeps the app's start requests in one list, read through any screen's shadow: the
        // last one closed when none is left (what a screen started as it finished, back on top, opens all the same)
        Activity closed = null;
        while (changed) {
            changed = false;
            // Robolectric hands the started intents back newest first
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            Activity screen = top() != null ? top() : closed;
            for (ShadowActivity.IntentForResult request; screen != null && (request = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
                started.add(0, request);
            }
            for (ShadowActivity.IntentForResult request : started) {
                start(request.intent, request.requestCode);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = mStack.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == mStack.size() - 1;
                    mStack.remove(i);
                    closed = controller.get();
                    if (wasTop) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    // a screen below that is finishing too is not brought back (closing all of them)
                    ActivityController<? extends Activity> below = wasTop && !mStack.isEmpty()
                            && !mStack.get(mStack.size() - 1).get().isFinishing() ? mStack.get(mStack.size() - 1) : null;
                    if (below != null) {
                        below.restart();
                    }
                    Pair<Activity, Integer> request = mRequests.remove(controller.get());
                    if (request != null && !request.first.isDestroyed()) {
                        shadowOf(request.first).internalCallDispatchActivityResult(null, request.second,
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    if (below != null) {
                        below.resume().topActivityResumed(true);
                    }
                    changed = true;
                }
            }
        }
    }

    /** Starts a screen; a request code of 0 or more asks for its result for the screen on top. */
    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            // the intent's text hides a tel: or sms address's digits: its data whole
            System.out.println("(the app asks another app for: " + intent + (intent.getData() != null ? " at " + intent.getData() : "") + ")");
            mOtherApp = intent;
            return;
        }
        Class<? extends Activity> screen;
        ActivityInfo info;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            info = mApp.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (Exception e) {
            throw new AssertionError("not an activity of the manifest: " + intent, e);
        }
        // over the home screen the app's screen on top has stopped already
        boolean home = mHome;
        mHome = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == mStack.size() - 1;
            if (mStack.get(i).get().getClass() == screen && !mStack.get(i).get().isFinishing() && single) {
                for (int j = mStack.size() - 1; j > i; j--) {
                    mStack.get(j).get().finish();
                }
                settle();
                (home && i == mStack.size() - 1 ? mStack.get(i).restart() : mStack.get(i).pause()).newIntent(intent).resume();
                return;
            }
        }
        if (top() != null && !home) {
            mStack.get(mStack.size() - 1).pause();
        }
        Activity caller = top();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        if (requestCode >= 0 && caller != null) {
            mRequests.put(controller.get(), Pair.create(caller, requestCode));
        }
        if (!mStack.isEmpty() && !home) {
            mStack.get(mStack.size() - 1).stop();
        }
        mStack.add(controller);
    }
}
