/*
 * Shows a detail screen whose only runtime data is an avatar URL passed as the intent extra
 * "icon". launch writes the extra, and onCreate reads it, sets the layout, configures the title
 * bar, binds the views and loads the avatar. The name, introduction and content views are bound,
 * but nothing shown here fills them.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.UriUtils;

public class AdminSpaceActivity extends PetstarActivity {

    private TextView mContentView;
    private UserAvatarView mIconView;
    private TextView mIntroduceView;
    private TextView mNameView;
    private TitleBar mTitleBar;

    /**
     * A null activity is ignored silently. The URL may be null, in which case onCreate reads back
     * a null string.
     */
    public static void launch(Activity activity,String iconUrl) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AdminSpaceActivity.class)
                    .putExtra("icon",iconUrl));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in launch; with a different key the avatar receives a
        // null URL string.
        String iconUrl = getIntent().getStringExtra("icon");
        setContentView(R.layout.activity_admin_space);
        initTitleBar();
        mIconView = findViewById(R.id.icon);
        mNameView = findViewById(R.id.name);
        mIntroduceView = findViewById(R.id.introduce);
        mContentView = findViewById(R.id.content);
        // The URL goes through UriUtils.parseUri before loading, and the view's own setImageURI
        // takes two extra boolean flags.
        mIconView.setImageURI(UriUtils.parseUri(iconUrl),false,true);
    }

    /**
     * 初始化头部
     */
    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        // Unlike the registration screen, this one shows a back control on the left, and tapping
        // it finishes the activity.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

}
