package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

/**
 * Chooses whom a message is forwarded to: by search, or from friends, followed users or fans.
 * The chosen screen's result ("user" and "messageModelId") is returned as this screen's result.
 */
public class ForwardContactsActivity extends PetstarActivity {
    private static final int REQUEST_CODE_CHOICE_USER = 2449;

    private long mMessageModelId;
    private String mMessagePreview;

    public static void launchForResult(Activity activity, int requestCode, long messageModelId, String messagePreview) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ForwardContactsActivity.class)
                    .putExtra("messageModelId", messageModelId)
                    .putExtra("messagePreview", messagePreview), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageModelId = getIntent().getLongExtra("messageModelId", -1);
        mMessagePreview = getIntent().getStringExtra("messagePreview");
        setContentView(R.layout.activity_forward_contacts);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView("选择联系人");
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightViewIsGone();

        findViewById(R.id.search_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ForwardMessageSearchUserActivity.launchForResult(getActivity(), REQUEST_CODE_CHOICE_USER, mMessageModelId, mMessagePreview);
            }
        });
        setUsersListClick(R.id.friends_view, ForwardMessageUsersListActivity.TYPE_FRIENDS);
        setUsersListClick(R.id.attentions_view, ForwardMessageUsersListActivity.TYPE_ATTENTION);
        setUsersListClick(R.id.fans_view, ForwardMessageUsersListActivity.TYPE_FANS);
    }

    private void setUsersListClick(int viewId, final int type) {
        findViewById(viewId).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ForwardMessageUsersListActivity.launchForResult(getActivity(), REQUEST_CODE_CHOICE_USER, type, mMessageModelId, mMessagePreview);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_USER && resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
