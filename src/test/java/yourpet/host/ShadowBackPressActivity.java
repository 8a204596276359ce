// Host stand-in: the back key finishes a screen through its own finish() (which may hand a result back), as on a device; Robolectric's shadow finishes it past any override.
package yourpet.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBackPressActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
