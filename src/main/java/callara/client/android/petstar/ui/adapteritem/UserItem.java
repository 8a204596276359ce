/*
 * Renders one UserBean as a list row: avatar with two auth flags, nickname with a gender icon,
 * level, an optional city, and a horizontal strip of pet icons. AdapterItem calls getLayoutResId
 * for the layout, onBindViews to look up the child views, onSetViews to cap the name width, and
 * onUpdateViews to fill them from each model. The pet strip is driven by the inner
 * UserPetsAdapter, which holds at most four pets. A tap on a pet goes through one shared listener
 * to the abstract onClickPet, so subclasses decide what a pet tap does; row clicks and long clicks
 * do nothing here.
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
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class UserItem extends AdapterItem<UserBean> {

	public UserAvatarView icon;
	public TextView name;
    public LevelView level;
	public TextView location;
	public SimpleListView horizontalPetListLayout;
	/**
	 * One listener is reused for every bind; it reads the inherited model field at tap time, so a
	 * tap reports whichever user was bound last, and the object it receives is cast to PetBean.
	 */
	private SimpleListView.OnItemClickListener onItemClickListener = new SimpleListView.OnItemClickListener() {

		@Override
		public void onItemClick(Object object, View view, int position) {
			// Skips the callback while no model has been bound yet.
			if(model != null) {
				onClickPet(model, (PetBean)object, position);
			}
		}

	};
	private LayoutInflater layoutInflater;
	
	public UserItem() {
		super();
		// Uses the application context; UserPetsAdapter inflates every pet and "more" icon with
		// this inflater.
		layoutInflater = LayoutInflater.from(BaseApplication.app);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.user_list_item;
	}

	@Override
	public void onBindViews(View rootView) {
		super.onBindViews(rootView);
		icon = (UserAvatarView) rootView.findViewById(R.id.icon);
		name = (TextView) rootView.findViewById(R.id.nickname);
		level = (LevelView) rootView.findViewById(R.id.level);
		location = (TextView) rootView.findViewById(R.id.location);
		horizontalPetListLayout = (SimpleListView) rootView.findViewById(R.id.horizontal_pet_list);
	}
	
	@Override
	public void onSetViews() {
		super.onSetViews();
		// Leaves 140dp of the screen width free of the name; for example, a 1080px screen at
		// density 3 gives 1080 - 420 = 660px.
		name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
	}

	@Override
	public void onUpdateViews(UserBean model, int position) {
		super.onUpdateViews(model, position);

		icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)),
				model.isAuthFlag(),model.isAuthFlagSpecial());
		name.setText(model.nickName);
		// isBoy true gives the boy icon; false gives the girl icon.
		ViewUtils.setRightDrawable(name, model.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);

		level.setLevel(model.level);
		
		// Both checks must pass, so a city name with cityId 0 is still hidden.
		if(!TextUtils.isEmpty(model.cityName) && model.cityId > 0) {
			location.setText(model.cityName);
			location.setVisibility(View.VISIBLE);
		} else {
			location.setVisibility(View.GONE);
		}

		// Clears the icons from the previous bind first, so a user without pets does not keep
		// another user's strip.
		horizontalPetListLayout.removeAllViews();
		if(model.pets != null && !model.pets.isEmpty()) {
			horizontalPetListLayout.setVisibility(View.VISIBLE);
			horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
			// A new adapter is built on every bind from the current model.
			horizontalPetListLayout.setAdapter(new UserPetsAdapter(model));
			horizontalPetListLayout.setOnItemClickListener(onItemClickListener);
		} else {
			horizontalPetListLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickItem(UserBean model, int position) {
	}

	@Override
	public void onLongClickItem(UserBean model, int position) {
	}
	
	/**
	 * Receives the bound user, the tapped pet and its position in the strip.
	 */
	public abstract void onClickPet(UserBean user, PetBean pet, int position);
	
	/**
	 * Copies at most four of the user's pets and turns the first three positions into icons and
	 * the fourth into a "more" icon.
	 */
	private class UserPetsAdapter extends BaseAdapter {
		private List<PetBean> pets;
		private UserBean user;

	    public UserPetsAdapter(UserBean user) {
	        if(pets != null) {
	        	pets.clear();
	        } else {
	        	pets = new ArrayList<PetBean>();
	        }
	        if(user != null) {
	        	this.user = user;
		        if(this.user.pets != null && !this.user.pets.isEmpty()) {
			        for(PetBean pet : this.user.pets) {
			        	pets.add(pet);
			        	// Stops at four pets; for example, a user with six pets yields the first
			        	// four, so getCount is 4.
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
		public long getItemId(int arg0) {
			// Every position reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			// Positions 0 to 2 show pet icons and position 3 shows the "more" icon. With four or
			// more pets, the fourth pet's own icon is never drawn; with three or fewer, no "more"
			// icon appears.
			if(position < 3) {
				// Inflated with no parent, so getLayoutParams can return null; the branch below
				// then builds fresh 26dp-sized params.
				SimpleDraweeView petIcon = (SimpleDraweeView) layoutInflater.inflate(R.layout.space_pet_list_item, null);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) petIcon.getLayoutParams();
				if(layoutParams == null) {
					layoutParams = new LinearLayout.LayoutParams(
							BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26),
							BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26));
				} else {
					layoutParams.width = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
					layoutParams.height = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
				}
				// Only pet icons get the right margin; the "more" icon gets none.
				layoutParams.rightMargin = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.margin_4);
				petIcon.setLayoutParams(layoutParams);
				String url = pets.get(position).icon;
				// Only URLs that start with "http" are rewritten to the WebP 160 form; any other
				// value is parsed as it is.
				if(!TextUtils.isEmpty(url) && url.indexOf("http") == 0) {
					url = ImageDisplayer.getWebP160PicUrl(url);
				}
				petIcon.setImageURI(UriUtils.parseUri(url));
				itemView = petIcon;
			} else {
				ImageView moreIcon = (ImageView) layoutInflater.inflate(R.layout.space_pet_list_item_more, null);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moreIcon.getLayoutParams();
				if(layoutParams == null) {
					layoutParams = new LinearLayout.LayoutParams(
							BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26),
							BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26));
				} else {
					layoutParams.width = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
					layoutParams.height = BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.img_size_26);
				}
				moreIcon.setLayoutParams(layoutParams);
				moreIcon.setImageResource(R.drawable.icon_more);
				itemView = moreIcon;
			}
			return itemView;
		}
		
	}

}
