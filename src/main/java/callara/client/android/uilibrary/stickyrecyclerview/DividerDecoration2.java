package callara.client.android.uilibrary.stickyrecyclerview;

import android.content.Context;

/**
 * A divider of the given height in dp and colour under every row of a vertical list.
 */
public class DividerDecoration2 extends DividerDecoration {

    public DividerDecoration2(Context context, int heightDp, int color) {
        super(color, Math.round(heightDp * context.getResources().getDisplayMetrics().density));
    }
}
