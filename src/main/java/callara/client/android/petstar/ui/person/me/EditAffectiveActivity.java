/*
 * Lets the user choose an affective status from a fixed list of seven labels and saves the choice
 * when the screen pauses. onCreate reads the account's current value into mAffcetive, which is
 * 1-based, so the first label is 1. A tap sets it to position + 1, redraws the list and finishes.
 * onPause compares the value with the account's and calls UserController.updateAffective only when
 * they differ, showing a toast if that fails.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

public class EditAffectiveActivity extends PetstarActivity {
    /**
     * Index i is shown for stored value i + 1, so the order of this array decides the value sent.
     * Example: the fourth entry, index 3, is sent as 4.
     */
    public static final String[] sAffectiveStr = { "单身", "恋爱", "貌似恋爱", "已婚","分居","离异","保密"};
    private LayoutInflater mLayoutInflater;
    private AffectiveAdapter mAdappter = new AffectiveAdapter();
    private TitleBar mTitleBar;
    private ListView mListView;
    /**
     * The selected value, 1-based; 0 or any value above 7 marks no row.
     */
    private int mAffcetive;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditAffectiveActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_affective);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mAffcetive = getLoginAccount().getAffective();
        mListView = (ListView) findViewById(R.id.recycler_view);
        mListView.setAdapter(mAdappter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("情感状态");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including the one caused by finish after a tap, so a changed choice
        // is sent once the screen leaves the foreground. An unchanged value sends no request.
        if(mAffcetive != getLoginAccount().getAffective()){
            UserController.getInstance().updateAffective(getLoginAccount(), mAffcetive, new Listener<Boolean>() {
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(getActivity(), error.getDetail());
                }
            });
        }
    }

    private class AffectiveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sAffectiveStr.length;
        }

        @Override
        public String getItem(int position) {
            return sAffectiveStr[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_affective_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String name = getItem(position);
            viewHolder.name.setText(name);
            // Shows the check icon only on the row whose 1-based position equals the stored value.
            if(mAffcetive == position+1){
                viewHolder.chooseIcon.setVisibility(View.VISIBLE);
            }else{
                viewHolder.chooseIcon.setVisibility(View.GONE);
            }
            // The listener is set on each bind, because it captures this row's position and the
            // view may be reused for another row.
            viewHolder.chooseLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    mAffcetive = position+1;
                    // The list is redrawn before finishing so that the check moves to the tapped
                    // row; onPause then sends the new value.
                    notifyDataSetChanged();
                    finish();
                }
            });
            return convertView;
        }
    }
    
    private  class ViewHolder {
        public TextView name;
        public RelativeLayout chooseLayout;
        public ImageView chooseIcon;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            chooseIcon = (ImageView) view.findViewById(R.id.choose_icon);
            chooseLayout = (RelativeLayout) view.findViewById(R.id.choose_layout);
        }
    }
}
