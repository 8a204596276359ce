package callara.client.android.uilibrary.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout of two children: a header that always shows, and a content part below it that
 * starts hidden and is shown or hidden on demand.
 */
public class ExpandableLayout extends LinearLayout {

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getContentLayout().setVisibility(GONE);
    }

    public View getHeaderLayout() {
        return getChildAt(0);
    }

    public View getContentLayout() {
        return getChildAt(1);
    }

    public boolean isOpened() {
        return getContentLayout().getVisibility() == VISIBLE;
    }

    public void show() {
        getContentLayout().setVisibility(VISIBLE);
    }

    public void hide() {
        getContentLayout().setVisibility(GONE);
    }
}
