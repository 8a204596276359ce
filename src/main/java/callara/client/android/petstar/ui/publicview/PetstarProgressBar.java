package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;

import callara.client.android.uilibrary.materialishprogress.ProgressWheel;

/**
 * The app's indeterminate loading spinner.
 */
public class PetstarProgressBar extends ProgressWheel {

    public PetstarProgressBar(Context context) {
        super(context);
    }

    public PetstarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
