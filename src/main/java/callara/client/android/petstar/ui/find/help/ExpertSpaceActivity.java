package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * An expert's page: icon, name and title, with ways to message the expert or open their space, and
 * the questions they answered (a tap opens one).
 */
public class ExpertSpaceActivity extends PetstarActivity {
    private long mUid;
    private UserAvatarView mIconView;
    private TextView mNameView;
    private TextView mTitleView;
    private ListView mHelpListView;
    private final List<ExpertHelpBean> mHelps = new ArrayList<>();

    public static void launch(Activity activity, long uid) {
        if (activity != null && uid > 0) {
            activity.startActivity(new Intent(activity, ExpertSpaceActivity.class).putExtra("uid", uid));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", -1);
        if (mUid <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_expert_space);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView("专家");
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightViewIsGone();

        mIconView = (UserAvatarView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mTitleView = (TextView) findViewById(R.id.content);
        mHelpListView = (ListView) findViewById(R.id.help_list_view);
        mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExpertHelpDetailActivity.launch(getActivity(), mHelps.get(position).id);
            }
        });
        findViewById(R.id.send_msg_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                UserMessageActivity.launch(getActivity(), mUid);
            }
        });
        findViewById(R.id.space_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                UserSpaceActivity.launch(getActivity(), mUid, null);
            }
        });

        FindHelpController.getInstance().getExpertDetail(getLoginAccount(), mUid, new Listener<ExpertBean>() {
            @Override
            public void onCacheComplete(Controller controller, ExpertBean result, Object... resultParams) {
                showExpert(result);
            }

            @Override
            public void onNext(Controller controller, ExpertBean result, Object... otherResults) {
                showExpert(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void showExpert(ExpertBean expert) {
        if (isDestroyedActivity() || expert == null) {
            return;
        }
        mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(expert.icon)), false, true);
        mNameView.setText(expert.name);
        mTitleView.setText(expert.title);
        mHelps.clear();
        List<String> titles = new ArrayList<>();
        if (expert.helps != null) {
            mHelps.addAll(expert.helps);
            for (ExpertHelpBean help : expert.helps) {
                titles.add(help.title);
            }
        }
        mHelpListView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_expert_help_search_list, R.id.search_item_view, titles));
    }
}
