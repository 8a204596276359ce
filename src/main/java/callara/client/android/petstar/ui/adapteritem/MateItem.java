package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.MateInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * List row for a mate post; it shares the adoption row layout. The distance text is left to the
 * subclass through showDistance.
 */
public abstract class MateItem extends AdapterItem<MateInfoBean> {

    public SimpleDraweeView icon;
    public TextView name;
    public TextView age;
    public RoundLetterView type;
    public PetstarTextView description;
    public TextView time;
    public TextView distance;
    public ImageView statusIcon;

    @Override
    public int getLayoutResId() {
        return R.layout.adopt_pet_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
        age = (TextView) root.findViewById(R.id.age);
        type = (RoundLetterView) root.findViewById(R.id.type);
        description = (PetstarTextView) root.findViewById(R.id.description_tv);
        time = (TextView) root.findViewById(R.id.time_tv);
        distance = (TextView) root.findViewById(R.id.distance_tv);
        statusIcon = (ImageView) root.findViewById(R.id.status_icon);
    }

    @Override
    public void onUpdateViews(MateInfoBean model, int position) {
        super.onUpdateViews(model, position);
        String urlAvatar = model.mateInfo.pet.icon;
        if (!TextUtils.isEmpty(urlAvatar) && urlAvatar.indexOf("http") == 0) {
            urlAvatar = ImageDisplayer.getWebP160PicUrl(urlAvatar);
        }
        icon.setImageURI(UriUtils.parseUri(urlAvatar));
        name.setText(model.mateInfo.pet.name);
        age.setText(TimeUtils.getPetAge(model.mateInfo.pet.birthday));
        ViewUtils.setRightDrawable(name, model.mateInfo.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
        if (model.mateInfo.pet.breed != null) {
            type.setVisibility(View.VISIBLE);
            type.setTitleText(model.mateInfo.pet.breed.name);
            type.setBackgroundColor(Helper.parseColor(model.mateInfo.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            type.setTitleColor(Helper.parseColor(model.mateInfo.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
        } else {
            type.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(model.mateInfo.content)) {
            description.setVisibility(View.VISIBLE);
            description.setText(model.mateInfo.content);
        } else {
            description.setVisibility(View.GONE);
        }
        if (model.mateInfo.createTime > 0) {
            time.setText(TimeUtils.timeFormat(model.mateInfo.createTime));
        } else {
            time.setText("");
        }
        showDistance(model, position);
        // The badge marks an adopted pet; a mate post has no such state.
        statusIcon.setVisibility(View.GONE);
    }

    public abstract void showDistance(MateInfoBean model, int position);

    @Override
    public void onClickItem(MateInfoBean model, int position) {
    }

    @Override
    public void onLongClickItem(MateInfoBean model, int position) {
    }
}
