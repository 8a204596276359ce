// Host matter: Robolectric's Activity shadow ends a back press with its own finish, past the screens' finish() (which save or cancel what they hold); on a phone the screen's own finish() runs.
package yourpet.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBackKey extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
