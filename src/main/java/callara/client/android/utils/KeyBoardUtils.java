package callara.client.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** The soft keyboard: show, hide, and watching it open and close in a window. */
public class KeyBoardUtils {
    private static final Map<View, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>> sListeners = new WeakHashMap<>();

    public interface OnKeyBoardListener {
        void onKeyBoardShow(int keyBoardHeight);

        void onKeyBoardHide();
    }

    public static void showSoftInput(Context context, EditText editText) {
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, EditText editText) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The activity's own content view (the one given to setContentView). */
    public static View getActivityRoot(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Tells the listener when the keyboard opens (with its height in pixels) and closes, judged by
     * how much of the window the keyboard covers. One listener per window: a new one replaces it.
     */
    public static void listenKeyBoard(final View root, final OnKeyBoardListener listener) {
        clearKeyBoardListener(root);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int mLastHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int height = root.getRootView().getHeight() - r.bottom;
                int keyBoardHeight = height > root.getRootView().getHeight() / 5 ? height : 0;
                if (keyBoardHeight == mLastHeight) {
                    return;
                }
                mLastHeight = keyBoardHeight;
                if (keyBoardHeight > 0) {
                    listener.onKeyBoardShow(keyBoardHeight);
                } else {
                    listener.onKeyBoardHide();
                }
            }
        };
        sListeners.put(root.getRootView(), new WeakReference<>(layoutListener));
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** Stops the keyboard listener of the window that holds view. */
    public static void clearKeyBoardListener(View view) {
        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutListener = sListeners.remove(view.getRootView());
        if (layoutListener != null) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener.get());
        }
    }
}
