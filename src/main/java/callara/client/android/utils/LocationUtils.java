/*
 * Formats distances in metres as short strings and computes the distance between two
 * latitude/longitude points, rounded to whole metres.
 */
package callara.client.android.utils;

public class LocationUtils {
    public static final double EARTH_RADIUS = 6378137.0;

    private LocationUtils() {
    }

    /**
     * Negative input gives "", 0 gives "1m" and 999 gives "999m". From 1000 up, it rounds to
     * hundreds of metres: 1250 becomes 12.5, which rounds to 13, then 1.3, giving "1.3km", while
     * 1000 gives "1.0km".
     */
    public static String covertSelfDistance(int meterDistance) {
        if (meterDistance < 0) {
            return "";
        } else if (meterDistance < 1) {
            return "1m";
        } else if (meterDistance < 1000) {
            return meterDistance + "m";
        } else {
            //四舍五入到百米
            float dis = (float)Math.round((float)meterDistance/100)/10;
            return dis + "km";
        }
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Returns null when any coordinate is outside ±90 latitude or ±180 longitude. Otherwise the
     * haversine formula gives the central angle, times the radius in metres.
     */
    public static Integer calculateDistance(double lat1Value, double lng1Value, double lat2Value, double lng2Value) {
        Integer distance = null;
        if (Math.abs(lat1Value) > 90
                || Math.abs(lng1Value) > 180
                || Math.abs(lat2Value) > 90
                || Math.abs(lng2Value) > 180) {
            return distance;
        }
        try {
            double radLat1 = rad(lat1Value);
            double radLat2 = rad(lat2Value);
            double a = radLat1 - radLat2;
            double b = rad(lng1Value) - rad(lng2Value);

            double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                    Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
            s = s * EARTH_RADIUS;
            // Math.round returns a long, so dividing by the long 10000 cuts the fraction off:
            // 1234.56 m becomes 1234.
            s = Math.round(s * 10000) / 10000;
            distance = (int)s;
        } catch (Exception e) {
            return distance;
        }
        return distance;
    }
}
