/*
 * Lists the user's pets in a ListView, with one extra "add pet" row at the end. Arguments select
 * one of two modes. In browse mode, tapping a pet opens its pet space. In choose mode, the tapped
 * pet gets a checkmark, is returned to the host activity as "result_from_choose" with RESULT_OK,
 * and the host finishes. The host supplies data through setData. This must happen after
 * onViewCreated, because setData notifies the adapter created there. In choose mode with no pets,
 * setData inserts a placeholder pet, which the adapter draws with a separate layout.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MyPetListFragment extends PetstarFragment {
    private LayoutInflater mLayoutInflater;
    /**
     * The click handler and the adapter both read this one list. setData replaces its contents in
     * place rather than swapping the reference.
     */
    private final List<PetBean> mPetBeans = new ArrayList<>();
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    private ListView mRecyclerView;
    private UserBean mUserBean;
    private boolean mIsChoose;
    /**
     * In choose mode, the pet row whose id equals this value shows the checkmark. It stays 0 when
     * no arguments were given.
     */
    private long mDefaultChoicePetId;

    public static MyPetListFragment newMyPetsInstance(boolean isChoose, long defualtChoicePetId) {
        MyPetListFragment myPetListFragment = new MyPetListFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_choose", isChoose);
        args.putLong("pet_id", defualtChoicePetId);
        myPetListFragment.setArguments(args);
        return myPetListFragment;
    }

    /**
     * This factory sets no arguments, so mIsChoose stays false and the list runs in browse mode.
     */
    public static MyPetListFragment newMyPetsInstance() {
        MyPetListFragment myPetListFragment = new MyPetListFragment();
        return myPetListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_my_pet_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here rather than in onCreate. A fragment built by the no-argument
        // factory keeps the defaults false and 0.
        if (getArguments() != null) {
            mIsChoose = getArguments().getBoolean("is_choose");
            mDefaultChoicePetId = getArguments().getLong("pet_id");
        }

        mRecyclerView = (ListView) view.findViewById(R.id.pets_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getCount adds one row, so the position equal to the list size is the add row.
                // With 2 pets, positions 0 and 1 are pets and position 2 opens AddPetActivity.
                if (position == mPetBeans.size()) {
                    AddPetActivity.launch(getActivity());
                } else {
                    final PetBean pet = mPetBeans.get(position);
                    // The id and the redraw update the checkmark before the result is set and the
                    // host finishes. If only the placeholder is listed, tapping it returns that
                    // placeholder bean.
                    if (mIsChoose) {
                        mDefaultChoicePetId = pet.id;
                        mPetsRecyclerAdapter.notifyDataSetChanged();
                        Intent intent = new Intent();
                        intent.putExtra("result_from_choose", pet);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        // In browse mode the pet space opens with the logged-in account's uid and
                        // user bean, and the final argument is false.
                        PetSpaceActivity.launch(getActivity(), pet.id,
                                getLoginAccount().getUid(),
                                getLoginAccount().makeUserBean(), false);
                    }
                }
            }
        });

        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    /**
     * ArrayList.addAll throws on a null list, so callers must pass an empty list when there are no
     * pets. The mode must already be known, which is another reason this must run after
     * onViewCreated.
     */
    public void setData(UserBean userBean, List<PetBean> petBeans) {
        mUserBean = userBean;
        mPetBeans.clear();
        mPetBeans.addAll(petBeans);
        if (mIsChoose) {
            if (mPetBeans.isEmpty()) {
                PetBean petBean = new PetBean();
                // The adapter recognizes this bean by its id of 0 being the only entry in choose
                // mode. Only its name is set here.
                petBean.name = "无宠";
                mPetBeans.add(petBean);
            }
        }
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra count is the trailing add row, which has no PetBean behind it.
            return mPetBeans.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values. Both the click handler and getView index
            // mPetBeans directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // This must cover every value returned by getItemViewType (0, 1 and 2). Otherwise
            // ListView could hand getView a recycled row of the wrong layout.
            return 3;
        }

        // 0: pet row, 1: trailing "add pet" row, 2: placeholder row when choosing without any pets
        @Override
        public int getItemViewType(int position) {
            if (position == mPetBeans.size()) {
                return 1;
            } else {
                // The placeholder type applies only when choose mode holds a single entry with id
                // 0, which is the shape setData creates for an empty pet list.
                if (mIsChoose && mPetBeans.size() == 1 && mPetBeans.get(0).id == 0) {
                    return 2;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep the holder stored in their tag. Because ListView recycles per
            // view type, the tag's holder class matches the row type computed here.
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                if (type == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.pet_add_list_item, null);
                    viewHolder = new AddPetViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else if (type == 2) {
                    convertView = mLayoutInflater.inflate(R.layout.pet_list_item_no_pet, null);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.pet_list_item, null);
                    viewHolder = new PetViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only pet rows are bound with data. The add row and the placeholder show their
            // layouts unchanged.
            if (viewHolder instanceof PetViewHolder) {
                PetViewHolder holder = (PetViewHolder) viewHolder;
                PetBean bean = mPetBeans.get(position);

                String avatar = bean.icon;
                // Icons whose text starts with "http" are rewritten through
                // ImageDisplayer.getWebP160PicUrl. Empty or other values are parsed as they are.
                if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                    avatar = ImageDisplayer.getWebP160PicUrl(avatar);
                }
                holder.icon.setImageURI(UriUtils.parseUri(avatar));
                holder.name.setText(bean.name);
                // The drawable to the right of the name reflects isBoy(). Any non-boy pet gets the
                // girl drawable.
                ViewUtils.setRightDrawable(holder.name, bean.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
                holder.age.setText(TimeUtils.getPetAge(bean.birthday));
                // Breed may be null here, and the badge is then hidden.
                if (bean.breed != null) {
                    holder.type.setVisibility(View.VISIBLE);
                    holder.type.setTitleText(bean.breed.name);
                    holder.type.setBackgroundColor(getUIModule().parseColor(bean.breed.color));
                    holder.type.setTitleColor(getUIModule().parseColor(bean.breed.color));
                } else {
                    holder.type.setVisibility(View.GONE);
                }

                // In choose mode, only the row matching mDefaultChoicePetId shows the check
                // drawable. In browse mode, every row shows the other drawable.
                if (mIsChoose) {
                    if (mDefaultChoicePetId == bean.id) {
                        holder.rightIcon.setVisibility(View.VISIBLE);
                        holder.rightIcon.setBackgroundResource(R.drawable.space_gender_check_light);
                    } else {
                        holder.rightIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setBackgroundResource(R.drawable.icon_point_newpaget);
                }
            }

            return convertView;
        }
    }

    /**
     * A common base type lets getView cast every tag the same way. The placeholder row uses this
     * base directly, since it binds no views.
     */
    private class ViewHolder {

        public ViewHolder(View itemView) {

        }
    }

    private class PetViewHolder extends ViewHolder {
        public final SimpleDraweeView icon;
        public final TextView name;
        public final TextView age;
        public final RoundLetterView type;
        public final ImageView rightIcon;

        public PetViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.nickname);
            age = (TextView) itemView.findViewById(R.id.age);
            type = (RoundLetterView) itemView.findViewById(R.id.type);
            rightIcon = (ImageView) itemView.findViewById(R.id.right_point_icon);
            // The name is capped at the screen width minus 140dp. For example, if 140dp converts
            // to 420px on a 1080px-wide screen, the name is limited to 660px.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140.0F));
        }
    }

    private class AddPetViewHolder extends ViewHolder {
        public final TextView add;

        public AddPetViewHolder(View itemView) {
            super(itemView);
            add = (TextView) itemView.findViewById(R.id.add);
        }
    }
}
