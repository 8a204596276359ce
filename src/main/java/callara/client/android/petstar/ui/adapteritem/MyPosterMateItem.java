/*
 * Renders one pairing entry of the user's poster list from the MateDetailBean inside a PosterBean.
 * It reuses the adoption row layout, so it fills the same views. onBindViews finds the views and
 * caps the name and content widths. onUpdateViews sets the type label, pet icon, name, age, sex
 * drawable, breed tag, time, first image, content and a status marker. Unlike the adoption row,
 * only statuses 1 and 3 produce a marker. Clicks are accepted and ignored.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.MateDetailBean;
import callara.client.android.library.bean.PosterBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MyPosterMateItem extends AdapterItem<PosterBean> {
    private SimpleDraweeView mIcon;
    private SimpleDraweeView mImage;
    private TextView mName;
    private TextView mAge;
    private RoundLetterView mType;
    private TextView mTyptName;
    private TextView mContent;
    private TextView mTime;
    private ImageView mStatusIcon;
    private TextView mVerify;

    @Override
    public int getLayoutResId() {
        // This is the same layout resource as the adoption row, so every id looked up below must
        // exist in it.
        return R.layout.my_poster_list_item_adopt;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mIcon = (SimpleDraweeView) root.findViewById(R.id.icon);
        mImage = (SimpleDraweeView) root.findViewById(R.id.image);
        mName = (TextView) root.findViewById(R.id.nickname);
        // The width cap is the screen width minus 180 dp. For example, a 1080 px screen where 180
        // dp is 540 px leaves 540 px for the name and its right-side sex drawable.
        mName.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app,180));
        mAge = (TextView) root.findViewById(R.id.age);
        mType = (RoundLetterView) root.findViewById(R.id.type);
        mTyptName = (TextView) root.findViewById(R.id.type_name);
        mContent = (TextView) root.findViewById(R.id.content);
        mContent.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app,180));
        mTime = (TextView) root.findViewById(R.id.time);
        mStatusIcon = (ImageView) root.findViewById(R.id.status_icon);
        mVerify = (TextView) root.findViewById(R.id.verify);
    }

    @Override
    public void onUpdateViews(PosterBean model, int position) {
        super.onUpdateViews(model, position);
        MateDetailBean data = model.getMateDetailBean();
        // Missing mate detail leaves every view as it was after the previous bind.
        if (data != null) {
            mTyptName.setText("配对");
            String url = data.pet.icon;
            // Only values starting with "http" get the 160 WebP rewrite. Others pass to parseUri
            // as they are.
            if (!TextUtils.isEmpty(url) && url.indexOf("http") == 0) {
                url = ImageDisplayer.getWebP160PicUrl(url);
            }
            mIcon.setImageURI(UriUtils.parseUri(url));
            mName.setText(data.pet.name);
            mAge.setText(TimeUtils.getPetAge(data.pet.birthday));
            ViewUtils.setRightDrawable(mName, data.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);

            if (data.pet.breed != null) {
                mType.setVisibility(View.VISIBLE);
                mType.setTitleText(data.pet.breed.name);
                // R.color.vi is the fallback for both the tag background and the title color.
                mType.setBackgroundColor(Helper.parseColor(data.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
                mType.setTitleColor(Helper.parseColor(data.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            } else {
                mType.setVisibility(View.GONE);
            }
            mTime.setText(TimeUtils.timeFormat(data.createTime));
            // Only index 0 is shown, and it goes straight to the WebP rewrite. A null or empty
            // list uses the default picture.
            if (data.imageUrls != null && data.imageUrls.size() > 0) {
                url = ImageDisplayer.getWebP160PicUrl(data.imageUrls.get(0));
                mImage.setImageURI(UriUtils.parseUri(url));
            } else {
                mImage.setImageResource(R.drawable.default_pic_middle);
            }
            mContent.setText(data.content);
            // Both status views are set in each branch so that reused rows reset. Status 4 has no
            // branch here, so it falls to the last branch and hides both views.
            if (data.status == 1) {
                mVerify.setVisibility(View.VISIBLE);
                mStatusIcon.setVisibility(View.GONE);
            } else if (data.status == 3) {
                mVerify.setVisibility(View.GONE);
                mStatusIcon.setBackgroundResource(R.drawable.adopt_in_review_fail);
                mStatusIcon.setVisibility(View.VISIBLE);
            } else {
                mVerify.setVisibility(View.GONE);
                mStatusIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClickItem(PosterBean model, int position) {

    }

    @Override
    public void onLongClickItem(PosterBean model, int position) {

    }
}
