/*
 * Pet location whose coordinates are stored as longs scaled by one million and exposed as degrees.
 */
package callara.client.android.library.http.bean;

public class PetLocationBean {
    public long petId;
    private long lng;
    private long lat;
    public String address;
    public int blueToothStatus;

    /**
     * Divides by 1e6, so a stored 31230416 yields 31.230416.
     */
    public double getLat() {
        return lat / 1e6;
    }

    public double getLng() {
        return lng / 1e6;
    }
}
