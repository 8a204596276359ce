// Host matter: the app closed and opened again from its icon (the start command's restart step) is a new process: a JVM of its own, with the app's files kept and nothing of its memory.
package yourpet.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * The first process hands over (handOver): where the app's data and the SD card are, the phone's
 * clock, the launcher's pinned shortcuts and where the steps go on; it then runs the test class
 * anew in a JVM started with its own class path and options (as ProcessPerTest does), prints what
 * that prints and keeps its server stand-in running for it. The new process copies the files in
 * and sets the clock (keepFiles, before its application is made) and pins the shortcuts (reopened).
 */
public final class Restart {
    private static final String PROPERTY = "start.restart";

    private Restart() {
    }

    /** Whether this process is the app opened anew. */
    public static boolean resumed() {
        return System.getProperty(PROPERTY) != null;
    }

    /** What the first process handed over. */
    public static Properties handedOver() throws Exception {
        Properties handed = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty(PROPERTY))) {
            handed.load(in);
        }
        return handed;
    }

    /**
     * Closes the app and opens it anew in a process of its own, which runs the test class's method
     * with these values handed over; fails when it fails.
     */
    public static void handOver(Application app, Class<?> testClass, String method, Properties handed) throws Exception {
        handed.setProperty("package", app.getPackageName());
        handed.setProperty("data", app.getDataDir().getAbsolutePath());
        handed.setProperty("sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
        handed.setProperty("clock", String.valueOf(SystemClock.uptimeMillis()));
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        handed.setProperty("shortcuts", String.valueOf(shortcuts.size()));
        for (int i = 0; i < shortcuts.size(); i++) {
            handed.setProperty("shortcut." + i + ".id", shortcuts.get(i).getId());
            handed.setProperty("shortcut." + i + ".label", String.valueOf(shortcuts.get(i).getShortLabel()));
            handed.setProperty("shortcut." + i + ".intent", shortcuts.get(i).getIntent().toUri(Intent.URI_INTENT_SCHEME));
        }
        File file = File.createTempFile("restart", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            handed.store(out, "handed over to the app's new process");
        }
        File failure = File.createTempFile("failure", ".txt");
        if (ProcessPerTest.runAlone(testClass, method, failure, PROPERTY + "=" + file.getAbsolutePath()) != 0) {
            throw new AssertionError("in the app's new process:\n" + new String(Files.readAllBytes(failure.toPath()), StandardCharsets.UTF_8));
        }
        file.delete();
        failure.delete();
    }

    /**
     * In the new process, before its application is made: the app's data and the SD card as the
     * last process left them, and the phone's clock going on from where it was.
     */
    public static void keepFiles() throws Exception {
        Properties handed = handedOver();
        SystemClock.setCurrentTimeMillis(Long.parseLong(handed.getProperty("clock")));
        copy(new File(handed.getProperty("data")).toPath(), RuntimeEnvironment.getTempDirectory().createIfNotExists(handed.getProperty("package") + "-dataDir"));
        copy(new File(handed.getProperty("sdcard")).toPath(), Environment.getExternalStorageDirectory().toPath());
    }

    /** In the new process: the launcher still has the shortcuts it had. */
    public static void reopened(Application app) throws Exception {
        Properties handed = handedOver();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(handed.getProperty("shortcuts")); i++) {
            app.getSystemService(ShortcutManager.class).requestPinShortcut(new ShortcutInfo.Builder(app, handed.getProperty("shortcut." + i + ".id"))
                    .setShortLabel(handed.getProperty("shortcut." + i + ".label"))
                    .setIntent(Intent.parseUri(handed.getProperty("shortcut." + i + ".intent"), Intent.URI_INTENT_SCHEME)).build(), null);
            labels.add(handed.getProperty("shortcut." + i + ".label"));
        }
        System.out.println("(the app's new process; the launcher's shortcuts: " + labels + ")");
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
