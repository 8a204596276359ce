package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.HelpCategoryItem;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.title.TitleBar;

import java.io.Serializable;
import java.util.List;

/**
 * Every help category in a grid; a tap opens that category's posts.
 */
public class CategoryListActivity extends PetstarActivity {

    public static void launch(Activity activity, List<HelpCategoryBean> categoryList) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CategoryListActivity.class)
                    .putExtra("categoryList", (Serializable) categoryList));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_category_list);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("全部分类");
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        List<HelpCategoryBean> categoryList = (List<HelpCategoryBean>) getIntent().getSerializableExtra("categoryList");
        ((GridView) findViewById(R.id.gridview)).setAdapter(new CommonAdapter<HelpCategoryBean>(categoryList) {
            @Override
            public AdapterItem<HelpCategoryBean> onCreateItem(int viewType) {
                return new HelpCategoryItem() {
                    @Override
                    public void onClickItem(HelpCategoryBean model, int position) {
                        ExpertHelpClassifyActivity.launch(getActivity(), model.type);
                    }
                };
            }
        });
    }
}
