package callara.client.android.library.location;

import java.io.Serializable;

/** A position fix: coordinates and the time it was taken. */
public class ClientLatLng implements Serializable {
    public double latitude;
    public double longitude;
    public long time;
}
