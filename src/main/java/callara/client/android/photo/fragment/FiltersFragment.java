package callara.client.android.photo.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.utils.ScreenUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import yourpet.client.android.R;

/**
 * Row of photo filters; a pick hands a new filter (null for the original) to the listener.
 */
public class FiltersFragment extends PetstarFragment {

    private static final String[] NAMES = {"原图", "黑白", "怀旧", "反色", "素描", "浮雕", "卡通", "暗角"};

    public interface FiltersFragmentListener {
        void onChoiseFilter(GPUImageFilter filter);

        void onCloseFilters();
    }

    private FiltersFragmentListener mFiltersFragmentListener;
    private TextView mSelectedView;

    public static FiltersFragment newInstance(boolean isHighScreenMode) {
        FiltersFragment fragment = new FiltersFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHighScreenMode", isHighScreenMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setFiltersFragmentListener(FiltersFragmentListener listener) {
        mFiltersFragmentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_filters, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!getArguments().getBoolean("isHighScreenMode")) {
            getUIModule().setViewVisibility(R.id.back, View.VISIBLE);
            getUIModule().setViewInertOnClickListener(view, R.id.back, new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mFiltersFragmentListener != null) {
                        mFiltersFragmentListener.onCloseFilters();
                    }
                }
            });
        }
        LinearLayout list = (LinearLayout) view.findViewById(R.id.filters_list);
        int size = ScreenUtils.dp2px(getContext(), 64);
        for (int i = 0; i < NAMES.length; i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(NAMES[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(0xFF464646);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    select((TextView) v);
                    if (mFiltersFragmentListener != null) {
                        mFiltersFragmentListener.onChoiseFilter(createFilter(index));
                    }
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
            if (i == 0) {
                select(item);
            }
        }
    }

    private void select(TextView view) {
        if (mSelectedView != null) {
            mSelectedView.setBackgroundColor(0);
        }
        mSelectedView = view;
        view.setBackgroundColor(0x335788FF);
    }

    private static GPUImageFilter createFilter(int index) {
        switch (index) {
            case 1:
                return new GPUImageGrayscaleFilter();
            case 2:
                return new GPUImageSepiaFilter();
            case 3:
                return new GPUImageColorInvertFilter();
            case 4:
                return new GPUImageSketchFilter();
            case 5:
                return new GPUImageEmbossFilter();
            case 6:
                return new GPUImageToonFilter();
            case 7:
                return new GPUImageVignetteFilter();
            default:
                return null;
        }
    }

    public void release() {
        mSelectedView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFiltersFragmentListener = null;
    }
}
