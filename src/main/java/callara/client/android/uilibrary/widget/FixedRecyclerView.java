package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that lays out with a vertical LinearLayoutManager until another is set, so it
 * never draws empty for want of a layout manager.
 */
public class FixedRecyclerView extends RecyclerView {

    public FixedRecyclerView(Context context) {
        this(context, null);
    }

    public FixedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new android.support.v7.widget.LinearLayoutManager(context));
    }
}
