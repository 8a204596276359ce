/*
 * Renders one PetBean as a row with avatar, name plus a sex drawable, age and an optional breed
 * badge. onBindViews looks the child views up once, and onUpdateViews refills them on every bind,
 * so the view fields stay null until onBindViews has run. After the shared views are filled, the
 * bean and position go to the abstract checkAdopted for the subclass's own per-row state.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PetBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class AdoptChoicePetItem extends AdapterItem<PetBean> {

    public SimpleDraweeView icon;
    public TextView name;
    public TextView age;
    public RoundLetterView type;

    public AdoptChoicePetItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.adopt_choice_pet_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
        age = (TextView) root.findViewById(R.id.age);
        type = (RoundLetterView) root.findViewById(R.id.type);
    }

    @Override
    public void onUpdateViews(PetBean model, int position) {
        super.onUpdateViews(model, position);
        String urlAvatar = model.icon;
        // Only an avatar that begins with http is rewritten through getWebP160PicUrl; an empty
        // value, or one starting with anything else such as a local path, reaches parseUri
        // unchanged.
        if(!TextUtils.isEmpty(urlAvatar) && urlAvatar.indexOf("http") == 0) {
            urlAvatar = ImageDisplayer.getWebP160PicUrl(urlAvatar);
        }
        icon.setImageURI(UriUtils.parseUri(urlAvatar));
        name.setText(model.name);
        age.setText(TimeUtils.getPetAge(model.birthday));
        // Any pet whose isBoy is false gets the girl drawable.
        ViewUtils.setRightDrawable(name, model.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
        // Setting VISIBLE explicitly matters because the same item may earlier have been bound to
        // a pet without a breed and left the badge GONE.
        if(model.breed != null) {
            type.setVisibility(View.VISIBLE);
            type.setTitleText(model.breed.name);
            // Background and title share one colour: the breed's colour string, with R.color.vi
            // passed as the second argument of parseColor.
            type.setBackgroundColor(Helper.parseColor(model.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            type.setTitleColor(Helper.parseColor(model.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
        } else {
            type.setVisibility(View.GONE);
        }

        checkAdopted(model, position);
    }

    public abstract void checkAdopted(PetBean model, int position);

    @Override
    public void onClickItem(PetBean model, int position) {

    }

    @Override
    public void onLongClickItem(PetBean model, int position) {

    }

}
