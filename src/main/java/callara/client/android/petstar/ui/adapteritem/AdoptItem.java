/*
 * Renders an AdoptInfoBean as a row in which adoptInfo.pet supplies avatar, name, sex drawable,
 * age and breed badge, while adoptInfo itself supplies the introduction, creation time and a
 * status marker. Views are looked up once in onBindViews and refilled on each onUpdateViews call,
 * so binding must come first. The distance view is left to the abstract showDistance, called after
 * the time text and before the status icon is set. A bound bean must carry a non-null adoptInfo
 * and pet, since both are dereferenced directly.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AdoptInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class AdoptItem extends AdapterItem<AdoptInfoBean> {

    public SimpleDraweeView icon;
    public TextView name;
    public TextView age;
    public RoundLetterView type;
    public PetstarTextView description;
    public TextView time;
    public TextView distance;
    public ImageView statusIcon;

    public AdoptItem() {
    }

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
    public void onUpdateViews(AdoptInfoBean model, int position) {
        super.onUpdateViews(model, position);
        String urlAvatar = model.adoptInfo.pet.icon;
        // Only an avatar beginning with http is rewritten through getWebP160PicUrl; empty values
        // and other non-empty values reach parseUri as they are.
        if(!TextUtils.isEmpty(urlAvatar) && urlAvatar.indexOf("http") == 0) {
            urlAvatar = ImageDisplayer.getWebP160PicUrl(urlAvatar);
        }
        icon.setImageURI(UriUtils.parseUri(urlAvatar));
        name.setText(model.adoptInfo.pet.name);
        age.setText(TimeUtils.getPetAge(model.adoptInfo.pet.birthday));
        ViewUtils.setRightDrawable(name, model.adoptInfo.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
        // A null breed hides the badge; the explicit VISIBLE restores it when this item was last
        // bound to a pet without a breed.
        if(model.adoptInfo.pet.breed != null) {
            type.setVisibility(View.VISIBLE);
            type.setTitleText(model.adoptInfo.pet.breed.name);
            type.setBackgroundColor(Helper.parseColor(model.adoptInfo.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            type.setTitleColor(Helper.parseColor(model.adoptInfo.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
        } else {
            type.setVisibility(View.GONE);
        }

        // An empty or null introduction hides the description view instead of leaving a blank text
        // line.
        if (!TextUtils.isEmpty(model.adoptInfo.introduce)) {
            description.setVisibility(View.VISIBLE);
            description.setText(model.adoptInfo.introduce);
        } else {
            description.setVisibility(View.GONE);
        }
        // The time text is written only when createTime is positive, else cleared.
        if (model.adoptInfo.createTime > 0) {
            time.setText(TimeUtils.timeFormat(model.adoptInfo.createTime));
        } else {
            time.setText("");
        }
        // The subclass fills the distance view and receives the position, so the result can differ
        // per row.
        showDistance(model, position);
        // The status icon appears only when status is exactly 4; any other value, for example 3 or
        // 5, hides it.
        if (model.adoptInfo.status == 4) {
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.GONE);
        }
    }

    public abstract void showDistance(AdoptInfoBean model, int position);

    @Override
    public void onClickItem(AdoptInfoBean model, int position) {

    }

    @Override
    public void onLongClickItem(AdoptInfoBean model, int position) {

    }

}
