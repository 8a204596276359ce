/*
 * Shows a numeric badge on a view and hides it again. The root view's tag holds the badge, so
 * repeated calls reuse a single badge per view. A badge is made only on the first setCount call
 * for that view.
 */
package callara.client.android.uilibrary.utils;

import android.view.Gravity;
import android.view.View;

import callara.client.android.uilibrary.R;
import callara.client.android.uilibrary.widget.BadgeView;

public class BadgeUtils {
    private BadgeUtils() {
    }

    /**
     * Does nothing if setCount has never put a badge on this view, or if the tag holds some other
     * object.
     */
    public static void clearCount(View viewBadgerRoot) {
        if (viewBadgerRoot.getTag() == null || !(viewBadgerRoot.getTag() instanceof BadgeView)) {
            return;
        }

        BadgeView badgeView = (BadgeView) viewBadgerRoot.getTag();
        badgeView.hide();
    }

    /**
     * The margins, text size and background are applied only when the badge is first made. Later
     * calls change only the text and visibility, so different margins passed later are ignored.
     */
    public static void setCount(View viewBadgerRoot, long count, int horizontalMargin, int verticalMargin) {
        BadgeView badgeView;
        if (viewBadgerRoot.getTag() != null && viewBadgerRoot.getTag() instanceof BadgeView) {
            badgeView = (BadgeView) viewBadgerRoot.getTag();
        } else {
            // Any other object already in the tag is replaced by the new badge.
            badgeView = new BadgeView(viewBadgerRoot.getContext(), viewBadgerRoot);
            badgeView.setBadgeMargin(horizontalMargin, verticalMargin);
            // 2: top-right position
            badgeView.setBadgePosition(2);
            badgeView.setTextSize(11);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setBackgroundResource(R.drawable.message_count_bg);
            viewBadgerRoot.setTag(badgeView);
        }

        if (count > 0) {
            // Counts over 99 are capped, so 150 shows "99+", 99 shows "99" and 0 or a negative
            // count hides the badge.
            if (count > 99) {
                badgeView.setText("99+");
            } else {
                badgeView.setText(String.valueOf(count));
            }
            badgeView.show();
        } else {
            badgeView.hide();
        }
    }
}
