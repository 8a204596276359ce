/*
 * A relative layout kept square: after its superclass constructor, each constructor sets the ratio
 * with width as the datum and a 1:1 ratio. It does this however the layout is created.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.util.AttributeSet;

import callara.client.android.uilibrary.ratio.RatioDatumMode;
import callara.client.android.uilibrary.ratio.RatioRelativeLayout;

public class SquareLayout extends RatioRelativeLayout{


	public SquareLayout(Context context) {
		super(context);
		setRatio(RatioDatumMode.DATUM_WIDTH, 1f, 1f);
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRatio(RatioDatumMode.DATUM_WIDTH, 1f, 1f);
	}
	
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRatio(RatioDatumMode.DATUM_WIDTH, 1f, 1f);
	}
}
