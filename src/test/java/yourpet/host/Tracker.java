// Device stand-in: a pet tracker (有宠贝贝), the device a person binds to a pet. It reports to the server as a tracker does, on its own link to the device host, and over Bluetooth it answers the phone's connection (Robolectric's Bluetooth) as the device does.
package yourpet.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

/**
 * One tracker of those made (the devices of the server's data/hardware.json, by terminal id: it
 * knows its own Bluetooth address from there). Each report is a JSON POST to /tracker on the device
 * host: its id, where it is, its battery, and the activity (normal, violent: ms; steps) and sleep
 * (deep, shallow: ms) it measured since its last report. While on it also listens on the link for
 * its settings, which the server sends on as they change. It works as they say: it powers down when
 * told to ("off"), and its Bluetooth is on while they say so. While on, in the phone's range and
 * with Bluetooth on, it takes the phone's GATT connection (one the phone is still trying when its
 * Bluetooth comes on); gone out of range, it drops it. It reports when something happens to it
 * (steps of a person: tracker ID ACTION ...).
 */
public class Tracker {
    private static final String LINK = "https://api.example/tracker";
    private static final Map<Long, Tracker> sMade = new HashMap<>();

    private final long mId;
    private final String mAddress;
    private boolean mOn;
    private boolean mBluetooth;
    private boolean mNear = true;
    private Double mLat;
    private Double mLng;
    private int mBattery = 100;
    private long mNormal;
    private long mViolent;
    private long mSteps;
    private long mDeep;
    private long mShallow;
    /** The phone's GATT connection: trying (not yet taken) or taken. */
    private BluetoothGatt mGatt;
    private boolean mConnected;
    private long mVersion = -1;
    private Thread mListener;

    private Tracker(long id, String mac) {
        mId = id;
        mAddress = mac.replaceAll("(..)(?!$)", "$1:");
    }

    /** The tracker of this terminal id, as it was made. */
    public static synchronized Tracker of(long id) throws Exception {
        Tracker tracker = sMade.get(id);
        if (tracker == null) {
            File data = new File(System.getProperty("server.data", "stubs/server/data"), "hardware.json");
            try (Reader in = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
                for (JsonElement device : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("devices")) {
                    if (device.getAsJsonObject().get("id").getAsLong() == id) {
                        tracker = new Tracker(id, device.getAsJsonObject().get("mac").getAsString());
                    }
                }
            }
            if (tracker == null) {
                throw new IllegalArgumentException("no tracker " + id + " was made");
            }
            sMade.put(id, tracker);
        }
        return tracker;
    }

    /**
     * A person's step with the tracker: ID on LAT LNG (switched on there), at LAT LNG (carried
     * there), walk MINUTES STEPS, run MINUTES STEPS, sleep DEEP SHALLOW (minutes), battery PERCENT,
     * off (its button), away and near (the phone's Bluetooth range).
     */
    public static void step(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Tracker tracker = of(Long.parseLong(words[0]));
        switch (words[1]) {
            case "on":
                tracker.on(Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                break;
            case "at":
                tracker.at(Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                break;
            case "walk":
                tracker.walk(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                break;
            case "run":
                tracker.run(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                break;
            case "sleep":
                tracker.sleep(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                break;
            case "battery":
                tracker.battery(Integer.parseInt(words[2]));
                break;
            case "off":
                tracker.off();
                break;
            case "away":
                tracker.away();
                break;
            case "near":
                tracker.near();
                break;
            default:
                throw new AssertionError("no such tracker step: " + line);
        }
    }

    /** Switched on (its button) at a place: it reports at once. */
    public synchronized JsonObject on(double lat, double lng) throws Exception {
        mOn = true;
        mLat = lat;
        mLng = lng;
        JsonObject answer = report();
        if (mListener == null || !mListener.isAlive()) {
            mListener = new Thread(this::listen, "tracker " + mId);
            mListener.setDaemon(true);
            mListener.start();
        }
        return answer;
    }

    public synchronized JsonObject at(double lat, double lng) throws Exception {
        mLat = lat;
        mLng = lng;
        return report();
    }

    public synchronized JsonObject walk(int minutes, int steps) throws Exception {
        mNormal += minutes * 60000L;
        mSteps += steps;
        return report();
    }

    public synchronized JsonObject run(int minutes, int steps) throws Exception {
        mViolent += minutes * 60000L;
        mSteps += steps;
        return report();
    }

    public synchronized JsonObject sleep(int deepMinutes, int shallowMinutes) throws Exception {
        mDeep += deepMinutes * 60000L;
        mShallow += shallowMinutes * 60000L;
        return report();
    }

    public synchronized JsonObject battery(int percent) throws Exception {
        mBattery = percent;
        return report();
    }

    /** Its button held: it says so and powers down. */
    public synchronized void off() throws Exception {
        JsonObject last = new JsonObject();
        last.addProperty("id", mId);
        last.addProperty("off", true);
        send(last);
        powerDown();
    }

    public boolean isOn() {
        return mOn;
    }

    /** Out of the phone's Bluetooth range: the phone's connection drops. */
    public synchronized void away() {
        mNear = false;
        if (mGatt != null && mConnected) {
            mConnected = false;
            shadowOf(mGatt).notifyDisconnection(mAddress);
        }
    }

    /** Back in the phone's range: the phone's attempt connects. */
    public synchronized void near() {
        mNear = true;
        answerPhone();
    }

    /** One report of what it measured since the last; the answer is what it is to do now. Nothing while it is off. */
    public synchronized JsonObject report() throws Exception {
        if (!mOn) {
            return null;
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", mId);
        if (mLat != null) {
            report.addProperty("lat", Math.round(mLat * 1e6));
            report.addProperty("lng", Math.round(mLng * 1e6));
        }
        report.addProperty("electricity", mBattery);
        report.addProperty("normal", mNormal);
        report.addProperty("violent", mViolent);
        report.addProperty("steps", mSteps);
        report.addProperty("deep", mDeep);
        report.addProperty("shallow", mShallow);
        JsonObject answer = send(report);
        mNormal = mViolent = mSteps = mDeep = mShallow = 0;
        apply(answer);
        return answer;
    }

    /** Works by the settings the server gives. */
    private void apply(JsonObject settings) {
        mVersion = settings.get("version").getAsLong();
        mBluetooth = settings.get("bluetooth").getAsBoolean();
        if (settings.get("off").getAsBoolean()) {
            powerDown();
        } else {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager.getAdapter().getRemoteDevice(mAddress)).setGattConnectionInterceptor(gatt -> {
                synchronized (this) {
                    mGatt = gatt;
                    mConnected = false;
                    answerPhone();
                }
            });
            answerPhone();
        }
    }

    private void powerDown() {
        mOn = false;
        away();
        mBluetooth = false;
        mNear = true;
    }

    /** Takes the phone's connection that is trying, while it is on, near and its Bluetooth on. */
    private void answerPhone() {
        if (mOn && mNear && mBluetooth && mGatt != null && !mConnected && !shadowOf(mGatt).isClosed()) {
            mConnected = true;
            shadowOf(mGatt).notifyConnection(mAddress);
        }
    }

    /** While on, waits on the link for its settings to change (the server answers then, or after a while). */
    private void listen() {
        while (true) {
            JsonObject question = new JsonObject();
            synchronized (this) {
                if (!mOn) {
                    return;
                }
                question.addProperty("id", mId);
                question.addProperty("listen", true);
                question.addProperty("version", mVersion);
            }
            try {
                JsonObject settings = send(question);
                synchronized (this) {
                    if (mOn) {
                        apply(settings);
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private static JsonObject send(JsonObject message) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(LINK).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseString(IOUtils.toString(in)).getAsJsonObject();
        }
    }
}
