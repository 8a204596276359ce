package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.R;

/**
 * Lists the installed bubble packs (folders under the cache's assets/bubbles, where the photo
 * editor reads them) and deletes the one tapped, after asking.
 */
public class BubbleManagerActivity extends PetstarActivity {

    private ArrayAdapter<String> mAdapter;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, BubbleManagerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble_manager);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getString(R.string.bubbles_manager));
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(mAdapter.getItem(position));
            }
        });
        refresh();
    }

    private File getBubblesDir() {
        return new File(new File(getCacheDir(), "assets"), "bubbles");
    }

    private void refresh() {
        mAdapter.clear();
        File[] files = getBubblesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !"__MACOSX".equals(file.getName())) {
                    mAdapter.add(file.getName());
                }
            }
        }
    }

    private void confirmDelete(final String name) {
        new MaterialDialog.Builder(getActivity())
                .content("删除气泡包“" + name + "”?")
                .positiveText("删除")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            FileUtils.deleteDirectory(new File(getBubblesDir(), name));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        refresh();
                    }
                })
                .show();
    }
}
