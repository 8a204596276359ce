// Host stand-in: Robolectric connects FileDownloader's bindService with no binder, on which the library fails; it stays unconnected.
package yourpet.host;

import android.content.ComponentName;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.BaseFileServiceUIGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseFileServiceUIGuard.class)
public class ShadowFileServiceUIGuard {
    @Implementation
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
