/*
 * Holds one custom permission name as a compile-time string constant.
 */
package callara.client.android.petstar;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "yourpet.client.android.permission.MIPUSH_RECEIVE";
    }
}
