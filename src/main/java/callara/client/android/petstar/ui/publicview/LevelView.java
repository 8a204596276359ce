package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import callara.client.android.petstar.R;

/**
 * A user's level as a small "Lv.N" tag in the app colour.
 */
public class LevelView extends TextView {

    public LevelView(Context context) {
        this(context, null);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.vi));
        background.setCornerRadius(6 * density);
        setBackground(background);
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setPadding((int) (4 * density), 0, (int) (4 * density), 0);
    }

    public void setLevel(int level) {
        setText(getResources().getString(R.string.level_format, level));
    }
}
