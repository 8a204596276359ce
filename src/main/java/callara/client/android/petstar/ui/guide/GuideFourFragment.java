/*
 * Final guide page: it inflates a fixed layout, loads its picture from a bundled WebP asset
 * through Fresco, and gives a done button that closes the hosting activity. onCreateView only
 * inflates, and onViewCreated wires the image and the button.
 */
package callara.client.android.petstar.ui.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.FrescoUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;

public class GuideFourFragment extends PetstarFragment {

    private SimpleDraweeView mSimpleDraweeView;
    private Button mDoneView;

    public static GuideFourFragment newInstance() {
        GuideFourFragment guideFourFragment = new GuideFourFragment();
        return guideFourFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the inflater does not apply the root's XML layout params.
        View view = inflater.inflate(R.layout.fragment_guide_4, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSimpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.guide_4_widget_3);
        // The image comes from the app's assets through a Fresco URI, not from a drawable
        // resource.
        mSimpleDraweeView.setImageURI(FrescoUtils.getUriFromAsset(getContext(), "guide_4_widget_3.webp"));

        mDoneView = (Button) view.findViewById(R.id.done);
        mDoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Finishes the whole host activity, not just this page, which ends the guide.
                getActivity().finish();
            }
        });
    }
}
