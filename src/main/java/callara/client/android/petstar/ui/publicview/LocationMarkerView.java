package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.petstar.R;

/**
 * A map marker bubble with a place's name and address, drawn into a bitmap for the map's marker
 * icon.
 */
public class LocationMarkerView extends LinearLayout {

    private final TextView mTitleView;
    private final TextView mAddressView;

    public LocationMarkerView(Context context) {
        super(context);
        inflate(context, R.layout.view_location_marker, this);
        mTitleView = (TextView) findViewById(R.id.location_marker_title);
        mAddressView = (TextView) findViewById(R.id.location_marker_address);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setAddress(String address) {
        mAddressView.setText(address);
    }

    /**
     * Lays the view out at its natural size and draws it.
     */
    public Bitmap getBitmap() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getMeasuredWidth()), Math.max(1, getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
