// Host stand-in: Robolectric connects FileDownloader's bindService with no binder, on which the library fails; it connects to the download service's own binder, as the phone does.
package yourpet.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.BaseFileServiceUIGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BaseFileServiceUIGuard.class)
public class ShadowFileServiceUIGuard {
    @RealObject
    private BaseFileServiceUIGuard<?, ?> mRealGuard;

    /** The service started in this process (FileDownloadService), whose binder the library talks to. */
    @Implementation
    protected void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            Class<? extends android.app.Service> serviceClass = ReflectionHelpers.getField(mRealGuard, "serviceClass");
            service = Robolectric.buildService(serviceClass).create().get()
                    .onBind(new Intent(RuntimeEnvironment.getApplication(), serviceClass));
        }
        reflector(GuardReflector.class, mRealGuard).onServiceConnected(name, service);
    }

    @ForType(BaseFileServiceUIGuard.class)
    interface GuardReflector {
        @Direct
        void onServiceConnected(ComponentName name, IBinder service);
    }
}
