/*
 * Text view that shows a like count followed by a fixed suffix, with a left-hand badge drawable
 * chosen from eight like-count bands. Every constructor calls init, which applies the styling once
 * and then renders a count of zero through setHonor.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;

public class HonorView extends TextView {
    public HonorView(Context context) {
        super(context);
        init(context);
    }

    public HonorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HonorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setTextColor(Color.parseColor("#64a9f5"));
        setCompoundDrawablePadding(ScreenUtils.dp2px(context, 4));

        setHonor(0);
    }

    /**
     * Bands are checked in ascending order, so 200 maps to the first badge and 201 to the second,
     * while 50000 passes every upper bound and takes the last. A negative count sets no drawable
     * and leaves the earlier badge in place, but the text is still updated.
     */
    public void setHonor(int likes) {
        if(likes>=0){
        if(likes<=200){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_1_200);
        }else if(likes<=1400){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_201_1400);
        }else if(likes<=4000){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_1401_4000);
        }else if(likes<=8600){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_4001_8600);
        }else if(likes<=15800){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_8601_15800);
        }else if(likes<=26200){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_15801_26200);
        }else if(likes<=40400){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_26201_40400);
        }else if(likes>=40401){
            ViewUtils.setLeftDrawable(this, R.drawable.honor_40401);
        }
        }

        setText(likes + "个赞");
    }
}
