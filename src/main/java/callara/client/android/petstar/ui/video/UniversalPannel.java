package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The box in the middle of the video that shows where a seeking drag will land.
 */
public class UniversalPannel extends TextView {

    public UniversalPannel(Context context) {
        this(context, null);
    }

    public UniversalPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setVisibility(GONE);
    }

    /** Shows "target / duration", both in m:ss. */
    public void show(int targetMs, int durationMs) {
        setText(UniversalMediaController.formatTime(targetMs) + " / " + UniversalMediaController.formatTime(durationMs));
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
