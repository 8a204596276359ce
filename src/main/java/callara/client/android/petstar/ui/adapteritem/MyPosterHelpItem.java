/*
 * Binds the expert-help detail of a PosterBean into a row with title, content, review count and
 * formatted creation time. Views are looked up once in onBindViews and refilled in onUpdateViews,
 * and clicks do nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.PosterBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

public class MyPosterHelpItem extends AdapterItem<PosterBean> {
    public TextView title;
    public TextView content;
    public TextView reviewNum;
    public TextView time;

    @Override
    public int getLayoutResId() {
        return R.layout.my_poster_list_item_expert_help;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        title = (TextView) root.findViewById(R.id.title);
        content = (TextView) root.findViewById(R.id.content);
        reviewNum = (TextView) root.findViewById(R.id.reviewnum);
        time = (TextView) root.findViewById(R.id.time);
    }

    @Override
    public void onUpdateViews(PosterBean model, int position) {
        super.onUpdateViews(model, position);
        ExpertHelpBean data = model.getExpertHelpBean();
        // With no expert-help detail the row is left as it was last bound.
        if (data != null) {
            title.setText(data.title);
            content.setText(data.content);
            // String.valueOf is needed because TextView.setText(int) would treat the count as a
            // string resource id.
            reviewNum.setText(String.valueOf(data.reviewCount));
            time.setText(TimeUtils.timeFormat(data.createTime));
        }
    }

    @Override
    public void onClickItem(PosterBean model, int position) {

    }

    @Override
    public void onLongClickItem(PosterBean model, int position) {

    }
}
