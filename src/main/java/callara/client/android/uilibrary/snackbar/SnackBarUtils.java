/*
 * Static helpers that build a Snackbar for an activity with a chosen mix of text, action, colours,
 * position, margin, line type and duration, then pass it to SnackbarManager to show. All but the
 * last method check their arguments first and show nothing, without error, when the activity is
 * null, a required string is null or empty, a listener is null or the resource id is not positive.
 * Colour arguments are strings parsed with Color.parseColor.
 */
package callara.client.android.uilibrary.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Window;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.Snackbar.SnackbarDuration;
import com.nispok.snackbar.Snackbar.SnackbarPosition;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.ActionSwipeListener;
import com.nispok.snackbar.listeners.EventListener;

public class SnackBarUtils {

	public static void show(Activity activity, String content) {
		// A null activity or a null or empty message means nothing is shown and nothing is
		// reported.
		if (activity != null && !TextUtils.isEmpty(content)) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content));
		}
	}

	/**
	 * The action label and listener are both required; if either is missing, no snackbar is shown
	 * at all, not even one without the action.
	 */
	public static void show(Activity activity, String content, String actionStr, ActionClickListener listener) {
		if (activity != null //
				&& !TextUtils.isEmpty(content) //
				&& !TextUtils.isEmpty(actionStr) //
				&& listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.actionLabel(actionStr)//
							.actionListener(listener));
		}
	}

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException for other text like "#FFF", which would escape this method.
	 */
	public static void show(Activity activity, String content, String actionStr, String actionColor, ActionClickListener listener) {
		if (activity != null //
				&& !TextUtils.isEmpty(content) //
				&& !TextUtils.isEmpty(actionStr) //
				&& !TextUtils.isEmpty(actionColor) //
				&& listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.actionLabel(actionStr)//
							.actionColor(Color.parseColor(actionColor))//
							.actionListener(listener));
		}
	}

	/**
	 * Same checks as the plain show, but the bar uses the multi-line type so long text can wrap.
	 */
	public static void showMultiLine(Activity activity, String content) {
		if (activity != null && !TextUtils.isEmpty(content)) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.type(SnackbarType.MULTI_LINE)//
							.text(content));
		}
	}

	public static void showMultiLine(Activity activity, String content, String actionStr, ActionClickListener listener) {
		if (activity != null //
				&& !TextUtils.isEmpty(content) //
				&& !TextUtils.isEmpty(actionStr) //
				&& listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.type(SnackbarType.MULTI_LINE)//
							.actionLabel(actionStr)//
							.actionListener(listener));
		}
	}

	public static void showMultiLine(Activity activity, String content, String actionStr, String actionColor, ActionClickListener listener) {
		if (activity != null //
				&& !TextUtils.isEmpty(content) //
				&& !TextUtils.isEmpty(actionStr) //
				&& !TextUtils.isEmpty(actionColor) //
				&& listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.type(SnackbarType.MULTI_LINE)//
							.actionLabel(actionStr)//
							.actionColor(Color.parseColor(actionColor))//
							.actionListener(listener));
		}
	}

	/**
	 * The int passed to margin is applied as given, with no check on its value.
	 */
	public static void show(Activity activity, String content, int margin) {
		if (activity != null && !TextUtils.isEmpty(content)) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.margin(margin)//
							.text(content));
		}
	}

	public static void showOnTop(Activity activity, String content) {
		if (activity != null && !TextUtils.isEmpty(content)) {
			// The top of the window's visible display frame is taken as the status bar height; if
			// it is 72 px, the bar is shown 72 px down so it sits below the status bar.
			Rect rectangle = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			int statusBarHeight = rectangle.top;
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.position(SnackbarPosition.TOP)//
							.margin(0, statusBarHeight, 0, 0)//
							.text(content));
		}
	}

	public static void showCustomBackground(Activity activity, String content, int backgroundResId) {
		// Rejects an id of 0 or below, so an unset resource id shows nothing.
		if (activity != null && !TextUtils.isEmpty(content) && backgroundResId > 0) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.backgroundDrawable(backgroundResId));
		}
	}

	/**
	 * All five strings and the listener are required; singleLine picks single- or multi-line type,
	 * and the duration is fixed at short whatever the text length.
	 */
	public static void showCustomStyle(Activity activity, String content, String textColor, String actionStr, String actionColor,
			String backgroundColor, boolean singleLine, ActionClickListener listener) {
		if (activity != null //
				&& !TextUtils.isEmpty(content) //
				&& !TextUtils.isEmpty(actionStr) //
				&& !TextUtils.isEmpty(textColor) //
				&& !TextUtils.isEmpty(actionColor) //
				&& !TextUtils.isEmpty(backgroundColor) //
				&& listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.text(content)//
							.textColor(Color.parseColor(textColor))//
							.actionLabel(actionStr)//
							.actionColor(Color.parseColor(actionColor))//
							.color(Color.parseColor(backgroundColor))//
							.type(singleLine ? SnackbarType.SINGLE_LINE : SnackbarType.MULTI_LINE)//
							.actionListener(listener)//
							.duration(SnackbarDuration.LENGTH_SHORT));
		}
	}

	/**
	 * Indefinite duration with swipe-to-dismiss off, so the bar has no timeout and cannot be
	 * swiped away.
	 */
	public static void showIndefinite(Activity activity, String content) {
		if (activity != null && !TextUtils.isEmpty(content)) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.type(SnackbarType.MULTI_LINE)//
							.duration(SnackbarDuration.LENGTH_INDEFINITE)//
                            .swipeToDismiss(false)//
                            .text(content));
		}
	}

	/**
	 * Swipe-to-dismiss is not turned off here, and the listener is told about swipes on the bar.
	 */
	public static void showIndefinite(Activity activity, String content, ActionSwipeListener listener) {
		if (activity != null && !TextUtils.isEmpty(content) && listener != null) {
			SnackbarManager.show(//
					Snackbar.with(activity)//
							.type(SnackbarType.MULTI_LINE)//
							.duration(SnackbarDuration.LENGTH_INDEFINITE)//
							.swipeListener(listener)//
							.text(content));
		}
	}

	/**
	 * Unlike the other helpers, the arguments go straight to the builder with no null or empty
	 * checks.
	 */
	public static void showHasEventListener(Activity activity, String content, EventListener listener) {
		SnackbarManager.show(//
				Snackbar.with(activity)//
						.text(content)//
						.eventListener(listener)//
		);
	}
}
