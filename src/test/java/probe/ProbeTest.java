package probe;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("APP " + app.getClass());
        PackageInfo pi = app.getPackageManager().getPackageInfo("yourpet.client.android", PackageManager.GET_SIGNATURES);
        System.out.println("SIGS " + java.util.Arrays.toString(pi.signatures));
        try { System.out.println("AAA " + new callara.client.android.jni.NativeLibUtil().aaa(app, pi)); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
