/*
 * Renders a followed user as a row with avatar, nickname, level, optional city, a strip of up to
 * four pet thumbnails and an optional more area. onBindViews finds the views and attaches the
 * more-area listener, onSetViews caps the name width, and onUpdateViews refills everything from
 * model.user. The pet strip is rebuilt on every update with a fresh UserPetsAdapter, and taps on
 * it reach the abstract onClickPet through onItemClickListener. Whether the more area shows is
 * decided per position by isShowClickMoreCommon, and taps on it go to onClickMoreCommon.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class AttentionUserItem extends AdapterItem<AttentionUserBean> {

    public UserAvatarView icon;
    public TextView name;
    public LevelView level;
    public TextView location;
    public SimpleListView horizontalPetListLayout;
    public View moreLayout;

    /**
     * Created once per item from the application context and reused by UserPetsAdapter.getView for
     * every pet view it inflates.
     */
    private LayoutInflater layoutInflater;

    public AttentionUserItem() {
        layoutInflater = LayoutInflater.from(BaseApplication.app);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        icon = (UserAvatarView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
        level = (LevelView) root.findViewById(R.id.level);
        location = (TextView) root.findViewById(R.id.location);
        horizontalPetListLayout = (SimpleListView) root.findViewById(R.id.horizontal_pet_list);
        moreLayout = root.findViewById(R.id.more_layout);

        // onClickListener is a field, so every bind of this item attaches the same listener
        // instance.
        moreLayout.setOnClickListener(onClickListener);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();

        // Caps the name at screen width minus dp2px(140).
        name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
    }

    @Override
    public void onUpdateViews(AttentionUserBean model, int position) {
        super.onUpdateViews(model, position);

        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.user.icon))
                , model.user.isAuthFlag()
                , model.user.isAuthFlagSpecial()
        );
        name.setText(model.user.nickName);
        ViewUtils.setRightDrawable(name, model.user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        level.setLevel(model.user.level);
        // The city shows only when cityName is non-empty and cityId is positive; a name with
        // cityId 0 still hides the view.
        if(!TextUtils.isEmpty(model.user.cityName) && model.user.cityId > 0) {
            location.setText(model.user.cityName);
            location.setVisibility(View.VISIBLE);
        } else {
            location.setVisibility(View.GONE);
        }
        // Old pet views are removed first, so an item rebound to a user without pets shows none of
        // the previous user's pets.
        horizontalPetListLayout.removeAllViews();
        if(model.user.pets != null && !model.user.pets.isEmpty()) {
            horizontalPetListLayout.setVisibility(View.VISIBLE);
            horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
            // A new adapter is built on every update from the current bean, so the strip always
            // matches model.user.pets at bind time.
            horizontalPetListLayout.setAdapter(new UserPetsAdapter(model));
            horizontalPetListLayout.setOnItemClickListener(onItemClickListener);
        } else {
            horizontalPetListLayout.setVisibility(View.GONE);
        }

        // The subclass decides by position, so the same item can show or hide the area on
        // successive binds.
        if (isShowClickMoreCommon(position)) {
            moreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }

    public abstract boolean isShowClickMoreCommon(int position);

    /**
     * position here is the pet's index in the strip, from 0 to 3, not the row position.
     */
    public abstract void onClickPet(AttentionUserBean user, PetBean pet, int position);

    @Override
    public void onClickItem(AttentionUserBean model, int position) {

    }

    @Override
    public void onLongClickItem(AttentionUserBean model, int position) {

    }

    private SimpleListView.OnItemClickListener onItemClickListener = new SimpleListView.OnItemClickListener() {
        @Override
        public void onItemClick(Object item, View v, int position) {
            // The null check skips taps arriving before any bean is bound; item is the PetBean
            // that UserPetsAdapter.getItem returns, so the cast holds.
            if(model != null) {
                onClickPet(model, (PetBean) item, position);
            }
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            onClickMoreCommon();
        }
    };

    public abstract void onClickMoreCommon();

    /**
     * Adapter for the pet strip, holding the first four or fewer pets of the given user in its own
     * new list.
     */
    private class UserPetsAdapter extends BaseAdapter {

        private AttentionUserBean user;
        private List<PetBean> pets;

        public UserPetsAdapter(AttentionUserBean user) {
            if(pets != null) {
                pets.clear();
            } else {
                pets = new ArrayList<PetBean>();
            }

            // A null user leaves the list empty, so getCount returns 0 and the strip gets no
            // views.
            if(user != null) {
                this.user = user;
                if(this.user.user.pets != null && !this.user.user.pets.isEmpty()) {
                    // at most four pets: three avatars and a "more" icon
                    for(PetBean pet : this.user.user.pets) {
                        pets.add(pet);
                        if(pets.size() == 4) {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return pets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return pets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every call inflates a new view and ignores convertView; positions 0 to 2 show pet
         * avatars and position 3 shows the more icon. For example, a user with six pets gets three
         * avatars then the more icon, while a user with two pets gets two avatars and no icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if(position < 3) {
                // Inflating with a null parent leaves the layout params unset, which is why the
                // null branch builds new ones.
                SimpleDraweeView imageView = (SimpleDraweeView) layoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if(layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26), BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                // Only avatars get the right margin; the more icon at position 3 has none.
                layoutParams.rightMargin = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.margin_4);
                imageView.setLayoutParams(layoutParams);
                String urlAvatar = pets.get(position).icon;
                // Only an avatar starting with http is rewritten through getWebP160PicUrl before
                // parsing.
                if(!TextUtils.isEmpty(urlAvatar) && urlAvatar.indexOf("http") == 0) {
                    urlAvatar = ImageDisplayer.getWebP160PicUrl(urlAvatar);
                }
                imageView.setImageURI(UriUtils.parseUri(urlAvatar));
                view = imageView;
            } else {
                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if(layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26), BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                imageView.setLayoutParams(layoutParams);
                // The fourth pet's avatar is not drawn; this slot shows icon_more instead.
                imageView.setImageResource(R.drawable.icon_more);
                view = imageView;
            }
            return view;
        }
    }

}
