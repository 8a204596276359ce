package callara.client.android.jni;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Native symbols follow this package, class and method names; renaming any of them breaks linking.
 */
public class NativeLibUtil {

    static {
        System.loadLibrary("yourpetsign");
    }

    public native String aaa(Context context, PackageInfo pkg);

    public native String bbb(Context context, PackageInfo pkg);

    public native String ccc(Context context, PackageInfo pkg);

}
