/*
 * Shows a two-level picker for the user's occupation: a left list of groups and a right list of
 * the occupations in the highlighted group. onCreate wires both lists to adapters that read the
 * shared lists in this activity, then ininDate loads the groups and the saved choice from
 * BusinessControllers. Tapping a group replaces the right list's contents, and tapping an
 * occupation sends it through UserController and closes the screen. Three int fields are shared by
 * both adapters and decide which group is highlighted and where the check mark appears.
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

import callara.client.android.library.bean.OccupationBean;
import callara.client.android.library.bean.OccupationInfoBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.LinkedList;
import java.util.List;

public class EditOccupationActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private ListView mListView1;
    private ListView mListView2;

    /**
     * Index of the group highlighted in the left list; it changes whenever a group is tapped.
     */
    private int mInitPosition1;
    /**
     * Index of the group that holds the currently chosen occupation. Comparing it with
     * mInitPosition1 lets the right list show the check mark only while that group is open.
     */
    private int mInitPosition1_2;

    /**
     * Both adapters read the list fields below directly, so every change to those lists must be
     * followed by notifyDataSetChanged on the matching adapter.
     */
    private OccupationAdapter1 mAdappter1 = new OccupationAdapter1();
    private OccupationAdapter2 mAdappter2 = new OccupationAdapter2();

    /**
     * Left-list data: every group as returned by the server, each carrying its own occupations.
     */
    private LinkedList<OccupationInfoBean> mOccupationInfoList = new LinkedList<>();
    /**
     * Right-list data: a copy of the highlighted group's occupations, cleared and refilled on each
     * group change.
     */
    private LinkedList<OccupationBean> mOccupationList = new LinkedList<>();

    /**
     * Index of the chosen occupation inside its group. It starts at -1, which matches no row, so
     * no check mark shows until loading finishes.
     */
    private int  mInitPosition2 = -1;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditOccupationActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_occupation);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mListView1 = (ListView) findViewById(R.id.recycler_view_1);
        mListView1.setAdapter(mAdappter1);
        mListView2 = (ListView) findViewById(R.id.recycler_view_2);
        mListView2.setAdapter(mAdappter2);

        ininDate();
    }

    private void ininDate(){

        // otherResults carries two extra values: element 0 is the saved group index and element 1
        // is the saved occupation index within that group.
        BusinessControllers.getInstance().getOccupationList(getLoginAccount(), false, new Listener<List<OccupationInfoBean>>() {

            @Override
            public void onNext(Controller controller, List<OccupationInfoBean> result, Object... otherResults) {
                mOccupationInfoList.clear();
                mOccupationInfoList.addAll(result);

                // Both group indexes start at the saved group so that the highlight and the check
                // mark agree. For example, a saved choice of group 2, item 3 highlights left row 2
                // and checks right row 3.
                mInitPosition1_2 = (int) otherResults[0];
                mInitPosition1 = (int) otherResults[0];
                mInitPosition2 = (int) otherResults[1];
                mOccupationList.clear();
                // The right list is seeded from the saved group, so it opens already showing that
                // group's occupations.
                OccupationInfoBean infoBean = mOccupationInfoList.get(mInitPosition1);
                if(infoBean.occupations != null){
                    mOccupationList.addAll(infoBean.occupations);
                }

                // Both adapters are refreshed because both lists and all three indexes have just
                // changed.
                mAdappter1.notifyDataSetChanged();
                mAdappter2.notifyDataSetChanged();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getActivity(), error.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("职业");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                EditOccupationActivity.this.finish();
            }
        });
    }

    /**
     * Adapter for the left list of groups. Rows are recycled through ViewHolder tags, and each
     * row's click handler captures its own position and group bean.
     */
    private class OccupationAdapter1 extends BaseAdapter {

        @Override
        public int getCount() {
            return mOccupationInfoList.size();
        }

        @Override
        public OccupationInfoBean getItem(int position) {
            return mOccupationInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_occupation_list_item,
                        null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OccupationInfoBean infoBean=getItem(position);
            holder.name.setText(infoBean.groupName);

            // Only the row at mInitPosition1 gets the chosen background. Every other row is reset
            // explicitly because recycled views may still carry the old background.
            if (mInitPosition1 == position) {
                holder.layout.setBackgroundResource(R.drawable.occupation_item_choose_bg);
            } else {
                holder.layout.setBackgroundResource(R.drawable.occupation_item_bg);
            }

            holder.layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // The highlight moves first, then the right list is refilled from the tapped
                    // group. Neither mInitPosition1_2 nor mInitPosition2 changes, so the check
                    // mark reappears only when the user returns to the group that holds the
                    // choice.
                    mInitPosition1  =position;
                    mAdappter1.notifyDataSetChanged();
                    mOccupationList.clear();
                    if(infoBean.occupations != null){
                        mOccupationList.addAll(infoBean.occupations);
                    }
                   mAdappter2.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
    /**
     * Adapter for the right list, which shows the occupations of the highlighted group.
     */
    private class OccupationAdapter2 extends BaseAdapter {

        @Override
        public int getCount() {
            return mOccupationList.size();
        }

        @Override
        public OccupationBean getItem(int position) {
            return mOccupationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_occupation_list_item,
                        null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final OccupationBean bean = getItem(position);
            holder.name.setText(bean.name);

            holder.layout.setBackgroundResource(R.color.f4f4f4);

            // Both conditions must hold. For example, with a saved choice of group 2, item 3, if
            // the user opens group 0 then row 3 of group 0 shows no check, because mInitPosition1
            // (0) differs from mInitPosition1_2 (2).
            if (mInitPosition2 == position&&mInitPosition1 == mInitPosition1_2) {
                holder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                holder.chooseIcon.setVisibility(View.GONE);
            }

            holder.layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {

                    // Records the tapped group as the owner of the new choice before moving the
                    // check mark, so the check shows in the right place.
                    mInitPosition1_2 = mInitPosition1;
                    mInitPosition2  =position;
                    mAdappter2.notifyDataSetChanged();

                    // No listener is passed, so the outcome of the update is not reported on this
                    // screen, and the activity closes straight away.
                    UserController.getInstance().updateOccupation(getLoginAccount(), bean.id, null);
                    finish();

                }
            });
            return convertView;
        }
    }

    /**
     * A single holder type serves both lists because both inflate activity_occupation_list_item.
     * chooseIcon is only toggled by the right list's adapter.
     */
    private class ViewHolder {
        public RelativeLayout layout;
        public TextView name;
        public ImageView chooseIcon;

        public ViewHolder(View view) {
            layout = (RelativeLayout) view.findViewById(R.id.rl_layout);
            name = (TextView) view.findViewById(R.id.name);
            chooseIcon = (ImageView) view.findViewById(R.id.choose_icon);
        }
    }

}
