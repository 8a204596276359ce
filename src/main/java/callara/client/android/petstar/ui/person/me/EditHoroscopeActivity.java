/*
 * Lets the user choose a zodiac sign from a list of twelve names. A sign's stored code is its list
 * position plus one. mHoroscope starts as the account's code. Tapping a row sets the new code,
 * redraws the check marks and closes the screen. onPause compares mHoroscope with the account
 * value and sends an update through UserController when they differ. Any pause triggers this
 * check, not only closing the screen.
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

/**
 * 星座编辑
 */
public class EditHoroscopeActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private ListView mListView;
    private HoroscopeAdapter mAdappter = new HoroscopeAdapter();
    /**
     * Selected sign code, 1 to 12 for a real choice. A stored value outside that range shows no
     * check mark.
     */
    private int mHoroscope;
    /**
     * The array order defines the codes. "水瓶座" at index 0 is code 1 and "摩羯座" at index 11 is code
     * 12.
     */
    public static final String[] sHoroscopeStr = new String[]{"水瓶座", "双鱼座", "白羊座", "金牛座",
            "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座",};
    private LayoutInflater mLayoutInflater;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditHoroscopeActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horosdcope);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mHoroscope = getLoginAccount().getHoroscope();
        mListView = ((ListView) findViewById(R.id.recycler_view));
        mListView.setAdapter(mAdappter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("星座");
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
        // Comparing with the account keeps an unchanged sign from being sent each time the screen
        // pauses. The account is read again at this point, not cached.
        if (mHoroscope != getLoginAccount().getHoroscope()) {
            UserController.getInstance().updateHoroscope(getLoginAccount(), mHoroscope, new Listener<Boolean>() {
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(EditHoroscopeActivity.this.getActivity(), error.getDetail());
                }
            });
        }
    }

    /**
     * Draws one row per name in sHoroscopeStr and puts the check mark on the row whose position
     * plus one equals mHoroscope.
     */
    private class HoroscopeAdapter extends BaseAdapter {

        public HoroscopeAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return sHoroscopeStr.length;
        }

        @Override
        public String getItem(int position) {
            return sHoroscopeStr[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the id 0. Rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_horoscope_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String horoscope = getItem(position);
            viewHolder.name.setText(horoscope);
            // For position 2 ("白羊座") the check mark shows when mHoroscope is 3. Every other row is
            // set to GONE, so a recycled row never keeps an old mark.
            if (mHoroscope == position + 1) {
                viewHolder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chooseIcon.setVisibility(View.GONE);
            }

            // The listener is set again on every bind because a recycled row may now show a
            // different position. The final position is captured by the new listener.
            viewHolder.chooseLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    mHoroscope = position + 1;
                    notifyDataSetChanged();
                    // Closing the screen leads to onPause, which sends the new code. No separate
                    // save step exists.
                    finish();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the row's name text, check icon and clickable layout so that rebinding a recycled row
     * skips the lookups.
     */
    private class ViewHolder {
        public TextView name;
        public ImageView chooseIcon;
        public RelativeLayout chooseLayout;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            chooseIcon = ((ImageView) view.findViewById(R.id.choose_icon));
            chooseLayout = ((RelativeLayout) view.findViewById(R.id.choose_layout));
        }
    }
}
