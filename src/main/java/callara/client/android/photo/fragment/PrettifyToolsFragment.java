/*
 * Shows a four-tab tool bar (filters, stickers, bubbles, tags) for editing a photo, in a tall or
 * short layout chosen by a flag passed through newInstance. A tap on a tab is first reported to
 * PrettifyToolsFragmentListener and then refreshButtons restyles the tabs so that only the tapped
 * one looks pressed. The filters tab is highlighted when the view is created. The highlighting
 * happens only in high-screen mode; in the other layout, taps are still reported but the tabs keep
 * their look.
 */
package callara.client.android.photo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;

import yourpet.client.android.R;

public class PrettifyToolsFragment extends PetstarFragment {
    private View mFiltersLayout;
    private View mStickersLayout;
    private View mBubblesLayout;
    private View mTagsLayout;
    private ImageView mFiltersIconView;
    private ImageView mStickersIconView;
    private ImageView mBubblesIconView;
    private ImageView mTagsIconView;
    private TextView mFiltersView;
    private TextView mStickersView;
    private TextView mBubblesView;
    private TextView mTagsView;

    private PrettifyToolsFragmentListener mPrettifyToolsFragmentListener;

    /**
     * Read from the arguments in onCreateView; it chooses the layout and whether refreshButtons
     * restyles anything.
     */
    private boolean isHighScreenMode;

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if (v.getId() == R.id.filters_layout) {
                if (mPrettifyToolsFragmentListener != null) {
                    mPrettifyToolsFragmentListener.onClickFilters();
                }
            } else if (v.getId() == R.id.stickers_layout) {
                if (mPrettifyToolsFragmentListener != null) {
                    mPrettifyToolsFragmentListener.onClickStickers();
                }
            } else if (v.getId() == R.id.bubbles_layout) {
                if (mPrettifyToolsFragmentListener != null) {
                    mPrettifyToolsFragmentListener.onClickBubbles();
                }
            } else if (v.getId() == R.id.tags_layout) {
                if (mPrettifyToolsFragmentListener != null) {
                    mPrettifyToolsFragmentListener.onClickTags();
                }
            }

            // Runs after the listener call, so the host reacts to the tap before the tabs change
            // their appearance.
            refreshButtons(v.getId());
        }
    };

    /**
     * The flag travels in the arguments bundle under "isHighScreenMode", so onCreateView can read
     * it again when the fragment is recreated; building the fragment another way leaves
     * getArguments() null.
     */
    public static PrettifyToolsFragment newInstance(boolean isHighScreenMode) {
        PrettifyToolsFragment instance = new PrettifyToolsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHighScreenMode", isHighScreenMode);
        instance.setArguments(bundle);
        return instance;
    }

    public PrettifyToolsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");
        // The tall and short layouts must both define the same view ids, because onViewCreated
        // looks them up without checking which layout was inflated.
        return isHighScreenMode ? inflater.inflate(R.layout.fragment_prettify_high_tools, null) : inflater.inflate(R.layout.fragment_prettify_low_tools, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFiltersLayout = view.findViewById(R.id.filters_layout);
        mStickersLayout = view.findViewById(R.id.stickers_layout);
        mBubblesLayout = view.findViewById(R.id.bubbles_layout);
        mTagsLayout = view.findViewById(R.id.tags_layout);

        mFiltersIconView = (ImageView) view.findViewById(R.id.filters_icon);
        mStickersIconView = (ImageView) view.findViewById(R.id.stickers_icon);
        mBubblesIconView = (ImageView) view.findViewById(R.id.bubbles_icon);
        mTagsIconView = (ImageView) view.findViewById(R.id.tags_icon);

        mFiltersView = (TextView) view.findViewById(R.id.filters);
        mStickersView = (TextView) view.findViewById(R.id.stickers);
        mBubblesView = (TextView) view.findViewById(R.id.bubbles);
        mTagsView = (TextView) view.findViewById(R.id.tags);

        mFiltersLayout.setOnClickListener(mOnClickListener);
        mStickersLayout.setOnClickListener(mOnClickListener);
        mBubblesLayout.setOnClickListener(mOnClickListener);
        mTagsLayout.setOnClickListener(mOnClickListener);

        // Starts with the filters tab selected, so in high-screen mode the bar opens with filters
        // pressed and the other three tabs normal.
        refreshButtons(R.id.filters_layout);
    }

    /**
     * Every branch sets all four icons and labels, so exactly one tab shows its pressed drawable
     * and the "vi" colour while the rest are normal and white. For example, tapping the bubbles
     * tab sets icon_bubbles_pressed on it and normal icons on filters, stickers and tags. An id
     * that matches no tab changes nothing.
     */
    private void refreshButtons(int id) {
        // In low-screen mode the method does nothing, so the icons stay as the layout defines
        // them.
        if (isHighScreenMode) {
            if (id == R.id.filters_layout) {
                mFiltersIconView.setImageResource(R.drawable.icon_filters_pressed);
                mFiltersView.setTextColor(getResources().getColor(R.color.vi));
                mStickersIconView.setImageResource(R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));
                mBubblesIconView.setImageResource(R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));
                mTagsIconView.setImageResource(R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.stickers_layout) {
                mFiltersIconView.setImageResource(R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));
                mStickersIconView.setImageResource(R.drawable.icon_stickers_pressed);
                mStickersView.setTextColor(getResources().getColor(R.color.vi));
                mBubblesIconView.setImageResource(R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));
                mTagsIconView.setImageResource(R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.bubbles_layout) {
                mFiltersIconView.setImageResource(R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));
                mStickersIconView.setImageResource(R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));
                mBubblesIconView.setImageResource(R.drawable.icon_bubbles_pressed);
                mBubblesView.setTextColor(getResources().getColor(R.color.vi));
                mTagsIconView.setImageResource(R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.tags_layout) {
                mFiltersIconView.setImageResource(R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));
                mStickersIconView.setImageResource(R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));
                mBubblesIconView.setImageResource(R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));
                mTagsIconView.setImageResource(R.drawable.icon_tags_pressed);
                mTagsView.setTextColor(getResources().getColor(R.color.vi));
            }
        }
    }

    /**
     * May be set before or after the view exists; clicks that arrive while it is null still
     * refresh the tabs but report nothing.
     */
    public void setPrettifyToolsFragmentListener(PrettifyToolsFragmentListener prettifyToolsFragmentListener) {
        mPrettifyToolsFragmentListener = prettifyToolsFragmentListener;
    }

    public interface PrettifyToolsFragmentListener {
        public void onClickFilters();
        public void onClickStickers();
        public void onClickBubbles();
        public void onClickTags();
    }
}
