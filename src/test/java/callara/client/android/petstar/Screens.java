package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import callara.client.android.library.controller.AppHarness;

/**
 * The phone the app's screens run on: it starts the activities the app starts (the launcher's from
 * the manifest), keeps them in a back stack, and takes a person's clicks and typing on the screen
 * on top. It also tells what that screen shows: its views' ids and texts, and a picture.
 */
public class Screens {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private int mToasts;

    /** Starts the app as its launcher icon does: the MAIN/LAUNCHER activity of the manifest, on a screen showing nothing of it. */
    public void launch() {
        shadowOf(mApp).clearNextStartedActivities();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(main, 0);
        assertEquals("one launcher activity", 1, found.size());
        start(main.setClassName(mApp, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Lets the app run for this long (its timers, and its threads' answers from the server). */
    public void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        AppHarness.waitFor(() -> {
            settle();
            return SystemClock.uptimeMillis() >= end;
        });
    }

    /** Runs the app until the screen on top is of this class (20 s at most). */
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
        for (View root : roots()) {
            if (find(root, idOrText) != null) {
                return true;
            }
        }
        return false;
    }

    /** The view on the top screen (or its dialog) whose id name or text is this. */
    public View find(String idOrText) {
        for (View root : roots()) {
            View found = find(root, idOrText);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view '" + idOrText + "' on " + top().getClass().getSimpleName() + "\n" + describe());
    }

    public void click(String idOrText) {
        View view = find(idOrText);
        System.out.println("> tap " + name(view));
        assertTrue(idOrText + " is not enabled", view.isEnabled());
        // a tap waits as a person does: the app ignores a second tap in quick succession
        run(1000);
        assertTrue(idOrText + " takes no click", view.performClick());
        run(300);
    }

    /** Swipes a finger from right to left across the view (a pager's next page). */
    public void swipeLeft(String idOrText) {
        View view = find(idOrText);
        System.out.println("> swipe left on " + name(view));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, at[0] + view.getWidth() * (0.9f - 0.08f * i), y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        // the pager settles on its page as the display draws frames (Robolectric's LEGACY graphics draws none)
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && view.getScrollX() % view.getWidth() != 0; i++) {
            root.draw(new Canvas(frame));
            run(16);
        }
        run(500);
    }

    /** Types into a field (emptied first) as a keyboard does, one character after another. */
    public void type(String id, String text) {
        EditText field = (EditText) find(id);
        System.out.println("> type \"" + text + "\" into " + name(field));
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
        out.append("Screen: ").append(top.getClass().getName()).append('\n');
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.append("Dialog on top:\n");
            }
            describe(roots.get(i), 1, out);
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            out.append("Toast: \"").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(mToasts)), "text")).append("\"\n");
        }
        return out.toString();
    }

    /** Saves a picture of the top screen with its dialogs (needs NATIVE graphics). */
    public void savePng(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View dialog : roots().subList(1, roots().size())) {
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private View find(View view, String idOrText) {
        if (!shown(view)) {
            return null;
        }
        if (idOrText.equals(idName(view)) || view instanceof TextView && idOrText.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth, out);
            }
        }
    }

    /** Shown: visible, with its parents, and at least partly on the screen. */
    private static boolean shown(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** #id, or the text it shows. */
    private String name(View view) {
        return idName(view) != null ? "#" + idName(view) : "\"" + ((TextView) view).getText() + "\"";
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

    /** Starts what the app asked for, closes what it finished, and resumes the screen left on top. */
    private void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands the started intents back newest first
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            for (Intent intent : started) {
                start(intent);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = mStack.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == mStack.size() - 1;
                    mStack.remove(i);
                    if (wasTop) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    if (wasTop && !mStack.isEmpty()) {
                        mStack.get(mStack.size() - 1).restart().resume().topActivityResumed(true);
                    }
                    changed = true;
                }
            }
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(the app asks another app for: " + intent + ")");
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
        for (int i = mStack.size() - 1; i >= 0; i--) {
            boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == mStack.size() - 1;
            if (mStack.get(i).get().getClass() == screen && !mStack.get(i).get().isFinishing() && single) {
                for (int j = mStack.size() - 1; j > i; j--) {
                    mStack.get(j).get().finish();
                }
                settle();
                mStack.get(i).pause().newIntent(intent).resume();
                return;
            }
        }
        if (top() != null) {
            mStack.get(mStack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).stop();
        }
        mStack.add(controller);
    }
}
