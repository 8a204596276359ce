package callara.client.android.petstar.module;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;

/**
 * View helpers on the host's content view (the view handed to onActivityCreateView).
 */
public class UIModule extends BaseModule {

    private final ModuleManager mModuleManager;
    private View mContentView;

    public UIModule(ModuleManager moduleManager) {
        mModuleManager = moduleManager;
    }

    /**
     * Sets a click listener that ignores taps coming too fast after the last one.
     */
    public void setViewInertOnClickListener(int viewId, View.OnClickListener listener) {
        setViewInertOnClickListener(mContentView, viewId, listener);
    }

    public void setViewInertOnClickListener(View parent, int viewId, final View.OnClickListener listener) {
        View view = parent.findViewById(viewId);
        if (listener instanceof OnClickListener) {
            view.setOnClickListener(listener);
        } else {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    listener.onClick(v);
                }
            });
        }
    }

    public void setViewOnClickListener(int viewId, View.OnClickListener listener) {
        mContentView.findViewById(viewId).setOnClickListener(listener);
    }

    public void setViewVisibility(int viewId, int visibility) {
        mContentView.findViewById(viewId).setVisibility(visibility);
    }

    /**
     * Parses a colour such as "#ff8a3d" (the leading # may be left out); an empty or unreadable
     * colour gives the app colour.
     */
    public int parseColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                // falls through to the app colour
            }
        }
        return mModuleManager.getActivity().getResources().getColor(R.color.vi);
    }

    @Override
    public void onActivityCreateView(View contentView) {
        mContentView = contentView;
    }

    @Override
    public String getModuleName() {
        return "UIModule";
    }
}
