package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A rating of 0 to 5 shown as filled and empty stars, e.g. the walk index of the weather.
 */
public class StarsView extends TextView {

    private static final int MAX_STARS = 5;

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStars(int stars) {
        int count = Math.max(0, Math.min(MAX_STARS, stars));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < MAX_STARS; i++) {
            text.append(i < count ? '\u2605' : '\u2606');
        }
        setText(text);
    }
}
