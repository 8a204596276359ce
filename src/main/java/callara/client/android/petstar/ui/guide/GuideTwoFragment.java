/*
 * Second guide page: it inflates a fixed layout and loads one picture from a bundled WebP asset
 * into its drawee view; it has no other behaviour.
 */
package callara.client.android.petstar.ui.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.FrescoUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;

public class GuideTwoFragment extends PetstarFragment {

    private SimpleDraweeView mSimpleDraweeView;

    public static GuideTwoFragment newInstance() {
        GuideTwoFragment guideTwoFragment = new GuideTwoFragment();
        return guideTwoFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the inflater does not apply the root's XML layout params.
        View view = inflater.inflate(R.layout.fragment_guide_2, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSimpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.guide_2_widget_3);
        // The asset name and view id are matched by hand, so both must change together.
        mSimpleDraweeView.setImageURI(FrescoUtils.getUriFromAsset(getContext(), "guide_2_widget_3.webp"));
    }
}
