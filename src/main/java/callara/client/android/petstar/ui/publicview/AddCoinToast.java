/*
 * Shows a short, centered toast over the current top activity, built from a custom layout with a
 * message and a signed coin count. When there is no top activity, nothing is shown.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import callara.client.android.petstar.R;
import callara.client.android.utils.ActivitiesHelper;

public class AddCoinToast {

    private TextView mContentView;
    private TextView mCountView;
    private Activity mActivity;

    public void show(String string, int count){
        mActivity = ActivitiesHelper.getInstance().getTopActivity();
        if (mActivity != null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.view_add_coin_toast, null);

            mContentView = (TextView) view.findViewById(R.id.content);
            mCountView = (TextView) view.findViewById(R.id.count);

            mContentView.setText(string);
            // Zero and positive counts get a plus sign, so 5 gives +5 and 0 gives +0. Negatives
            // already carry their minus, so -3 gives -3.
            if (count >= 0)
                mCountView.setText("+"+count);
            else
                mCountView.setText(""+count);

            Toast toast = new Toast(mActivity);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }
    }

}
