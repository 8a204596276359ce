/*
 * Drives the list on a user's profile page: a row at position 0 comes from the parent adapter,
 * position 1 is a tab bar, and the rows after it depend on the selected tab, which is shares, pets
 * or profile info. Share rows come from a list the host pushes in through setData, addData and
 * deleteData; pet and info rows are read from the user-info bean. Each tab keeps its own load
 * status, and when a tab has nothing to show it gets a single loading, no-data or failure row.
 * When the profile belongs to someone else, one extra footer row is added at the end. Tab taps are
 * passed back to the host through a listener. Row clicks open other screens and send statistics
 * events.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.OccupationBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.me.EditAffectiveActivity;
import callara.client.android.petstar.ui.person.me.EditHoroscopeActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.drawable.SelectDrawable;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltozoomview.RecyclerViewHeaderAdapter;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Shares are laid out as grid cells, while every other row type sets full-span staggered-grid
 * layout params so it stretches across all columns.
 */
public class UserSpaceInfoAdapter extends RecyclerViewHeaderAdapter<RecyclerView.ViewHolder> {
    /**
     * The view-type ids start at 2, and the parent adapter's type is used only for position 0.
     */
    public static final int TYPE_HEAD = 2;
    public static final int TYPE_SHARE = 3;
    public static final int TYPE_PET = 4;
    public static final int TYPE_INFO = 5;
    public static final int TYPE_EMPTY = 6;
    public static final int TYPE_FOOT = 7;

    /**
     * Held weakly, like the activity below, so the adapter does not keep the host alive; each use
     * checks get() first.
     */
    private WeakReference<OnSharesAdapterListener> mOnSharesAdapterListener;

    public interface OnSharesAdapterListener {

        void onClickShares();

        void onClickPets();

        void onClickInfo();
    }

    /**
     * Used to launch screens, parse breed colours, show the publish hover and retry loading; it is
     * null until setOnSharesAdapterListener runs.
     */
    private WeakReference<UserSpaceActivity> mPetstarActivity;
    private List<ShareBean> mShareBeans;

    private UserInfoBean mUserInfoBean;

    // tab type: 0 = shares, 1 = pets, 2 = info
    private int mTabType = 0;

    /**
     * Maps a tab index (0 shares, 1 pets, 2 info) to that tab's load status; LoadingViewHolder
     * reads the entry for the current tab.
     */
    private HashMap<Integer, Integer> mLoadStateMap = new HashMap<Integer, Integer>();

    /**
     * Set only in setOnSharesAdapterListener, so that method must run before any row is created or
     * onCreateContentView has no inflater.
     */
    private LayoutInflater mLayoutInflater;

    public UserSpaceInfoAdapter(Context context) {
        super(context);
    }

    private void setLoadStatus(int type, int status) {
        mLoadStateMap.put(type, status);
    }

    /**
     * The status is always stored, but the list is redrawn only if the info tab is showing; the
     * stored value is used when the user switches to that tab later.
     */
    public void notifyLoadingStateChangeOnInfo(int state) {
        setLoadStatus(2, state);
        if (mTabType == 2) {
            notifyDataSetChanged();
        }
    }

    public void notifyLoadingStateChangeOnPet(int state) {
        setLoadStatus(1, state);
        if (mTabType == 1) {
            notifyDataSetChanged();
        }
    }

    public void notifyLoadingStateChangeOnShare(int state) {
        setLoadStatus(0, state);
        if (mTabType == 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Must be called before the adapter builds views, because it supplies the inflater and the
     * activity that the holders depend on.
     */
    public void setOnSharesAdapterListener(UserSpaceActivity petstarActivity, OnSharesAdapterListener listener) {
        this.mPetstarActivity = new WeakReference<UserSpaceActivity>(petstarActivity);
        this.mLayoutInflater = LayoutInflater.from(petstarActivity);
        this.mOnSharesAdapterListener = new WeakReference<OnSharesAdapterListener>(listener);
    }

    /**
     * A full refresh is needed because switching tabs changes both the row count and the row
     * types.
     */
    public void switchToShares() {
        setTabType(0);
        notifyDataSetChanged();
    }

    public void switchToPets() {
        setTabType(1);
        notifyDataSetChanged();
    }

    public void switchToInfo() {
        setTabType(2);
        notifyDataSetChanged();
    }

    /**
     * Only looks at the shares list; pets and info are not considered.
     */
    public boolean isEmpty() {
        return mShareBeans == null || mShareBeans.isEmpty();
    }

    public int dataSize() {
        return mShareBeans != null ? mShareBeans.size() : 0;
    }

    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.mUserInfoBean = userInfoBean;
    }

    private void setTabType(int type) {
        this.mTabType = type;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the adapter; null becomes
     * an empty list.
     */
    public void setData(List<ShareBean> shares) {
        if (shares == null) {
            mShareBeans = new LinkedList<ShareBean>();
        } else {
            mShareBeans = new LinkedList<ShareBean>(shares);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a new list from the old rows plus the new ones and then swaps the reference, so the
     * previous list object is never changed; null or empty input still triggers a redraw.
     */
    public void addData(List<ShareBean> shares) {
        List<ShareBean> newShares;
        if (mShareBeans == null) {
            newShares = new LinkedList<ShareBean>();
        } else {
            newShares = new LinkedList<ShareBean>(mShareBeans);
        }
        if (shares != null && !shares.isEmpty()) {
            newShares.addAll(shares);
        }
        mShareBeans = newShares;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts content rows for the current tab: shares on tab 0, pets on tab 1, and none on tab
        // 2, where the single info row comes from the minimum below.
        int itemCount = 0;
        if (mTabType == 0) {
            itemCount = mShareBeans == null ? 0 : mShareBeans.size();
        } else if (mUserInfoBean != null && mUserInfoBean.pets != null) {
            if (mTabType == 1) {
                itemCount = mUserInfoBean.pets.size();
            }
        }
        // At least one content row is kept for the empty or info row, plus one for the tab bar;
        // for example, 5 shares give 6, and an empty tab gives 2.
        itemCount = Math.max(1, itemCount) + 1;
        // Profiles of other users get one more row for the footer; for example, 5 shares on
        // someone else's profile give 7.
        if(mUserInfoBean != null && !mUserInfoBean.isMe()) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order: parent row, tab bar, footer, empty state, then the real content
        // type for the tab.
        if(position == 0) {
            return super.getItemViewType(position);
        }
        if(position == 1) {
            //position:1 sticky
            return TYPE_HEAD;
        }

        // The footer is matched at position == getCount(), the position just past the counted
        // rows.
        if(mUserInfoBean != null && !mUserInfoBean.isMe() && position == getCount()) {
            return TYPE_FOOT;
        }

        // An empty share list turns every remaining position on tab 0 into the single empty row.
        if ((mShareBeans == null || mShareBeans.isEmpty()) && mTabType == 0) {
            return TYPE_EMPTY;
        }
        // The info tab needs the user bean, and the pets tab needs a non-empty pet list; without
        // them the row falls back to TYPE_EMPTY, which shows the load status.
        if((mUserInfoBean == null && mTabType == 2)
                || ((mUserInfoBean == null || mUserInfoBean.pets == null || mUserInfoBean.pets.isEmpty()) && mTabType == 1)) {
            return TYPE_EMPTY;
        }
        if(mTabType == 0) {
            return TYPE_SHARE;
        } else if(mTabType == 1) {
            return TYPE_PET;
        }
        // Reached only on tab 2 with a user bean present, which gives the one info row.
        return TYPE_INFO;
    }

    public ShareBean getShareItem(int position) {
        // Subtracts one from the position, so position 1 maps to the first share; it returns null
        // only when the list itself is null.
        return mShareBeans == null ? null : mShareBeans.get(position - 1);
    }

    public PetBean getPetItem(int position) {
        // Uses the same position-minus-one mapping over the pet list, and returns null when there
        // is no user, no pet list or an empty one.
        return mUserInfoBean != null && mUserInfoBean.pets != null && !mUserInfoBean.pets.isEmpty() ? mUserInfoBean.pets.get(position - 1) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_HEAD) {
            View convertView = mLayoutInflater.inflate(R.layout.other_space_stiky_item, parent, false);
            viewHolder = new PinnedHolder(convertView);
        } else if (viewType == TYPE_SHARE) {
            View convertView = mLayoutInflater.inflate(R.layout.other_share_grid_item, parent, false);
            ShareViewHolder holder1 = new ShareViewHolder(convertView);
            // Makes each share thumbnail a square a quarter of the screen width; for example, on a
            // 1080-pixel-wide screen it is 270 by 270.
            holder1.icon1.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()) / 4, ScreenUtils.getScreenWidth(getContext()) / 4));
            holder1.itemView.setTag("item");
            // A second holder is built over the same inflated view, so the size and tag just set
            // on that view stay with it.
            viewHolder = new ShareViewHolder(convertView);
        } else if (viewType == TYPE_PET) {
            View convertView = mLayoutInflater.inflate(R.layout.other_pet_list_item, parent, false);
            viewHolder = new PetViewHolder(convertView);
        } else if (viewType == TYPE_INFO) {
            View convertView = mLayoutInflater.inflate(R.layout.other_userinfo_item, parent, false);
            viewHolder = new UserInfoViewHolder(convertView);
        } else if(viewType == TYPE_FOOT) {
            View view = mLayoutInflater.inflate(R.layout.user_info_empty_item, parent, false);
            viewHolder = new FootViewHolder(view);
        } else {
            // Used for TYPE_EMPTY: a plain LoadingView whose content is set from the load-state
            // map when it is bound.
            LoadingView loadingView = new LoadingView(getContext());
            viewHolder = new LoadingViewHolder(loadingView);
        }

        return viewHolder;
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class; the footer holder has nothing to bind.
        if (holder instanceof PinnedHolder) {
            ((PinnedHolder) holder).refreshState();
        } else if (holder instanceof ShareViewHolder) {
            ((ShareViewHolder) holder).bindData(position);
        } else if(holder instanceof PetViewHolder) {
            ((PetViewHolder) holder).bindData(position);
        }  else if(holder instanceof UserInfoViewHolder) {
            ((UserInfoViewHolder) holder).bindData();
        } else if(holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).refreshStateUI();
        }

    }

    /**
     * The tab bar row, whose selected highlight follows mTabType.
     */
    public class PinnedHolder extends RecyclerView.ViewHolder{
        private View tabSharesView;
        private View tabPetsView;
        private View tabInfoView;

        public PinnedHolder(View view) {
            super(view);
            tabSharesView = view.findViewById(R.id.tab_shares_layout);
            tabPetsView = view.findViewById(R.id.tab_pets_layout);
            tabInfoView = view.findViewById(R.id.tab_info_layout);

            // Each tab only forwards the tap to the host listener; the host decides whether to
            // call a switchTo method.
            tabSharesView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if(mOnSharesAdapterListener != null && mOnSharesAdapterListener.get() != null) {
                        mOnSharesAdapterListener.get().onClickShares();
                    }
                }
            });
            tabPetsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if(mOnSharesAdapterListener != null && mOnSharesAdapterListener.get() != null) {
                        mOnSharesAdapterListener.get().onClickPets();
                    }
                }
            });
            tabInfoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if(mOnSharesAdapterListener != null && mOnSharesAdapterListener.get() != null) {
                        mOnSharesAdapterListener.get().onClickInfo();
                    }
                }
            });
            // Full span keeps the tab bar across every grid column.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * Exactly one of the three backgrounds is marked selected, matching tab values 0, 1 and 2.
         */
        public void refreshState() {
            SelectDrawable.selectView(tabSharesView.findViewById(R.id.tab_shares_bg), mTabType == 0);
            SelectDrawable.selectView(tabPetsView.findViewById(R.id.tab_pets_bg), mTabType == 1);
            SelectDrawable.selectView(tabInfoView.findViewById(R.id.tab_info_bg), mTabType == 2);
        }
    }

    public class ShareViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView icon1;
        public ImageView play1;

        public ShareViewHolder(View itemView) {
            super(itemView);
            icon1 = (SimpleDraweeView) itemView.findViewById(R.id.icon1);
            play1 = (ImageView) itemView.findViewById(R.id.play1);
        }

        /**
         * Image shares use their url as the thumbnail and hide the play icon; video shares show
         * the attachment with the play icon; other types set neither.
         */
        public void bindData(final int position) {
            ShareBean shareBean = getShareItem(position);
            int type = shareBean.type;
            if (type == ShareBean.TYPE_IMAGE) {
                play1.setVisibility(View.GONE);
                icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.url)));
            } else if (type == ShareBean.TYPE_VIDEO) {
                play1.setVisibility(View.VISIBLE);
                icon1.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.attachment)));
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Passes every share id together with the tapped index, position minus one,
                    // which points at the same entry in getShareIds.
                    ShareListDetailActivity.launch(mPetstarActivity.get(), getShareIds(), position - 1);
                    if(mUserInfoBean != null && !mUserInfoBean.isMe()) {
                        // Records one statistics event for another user's profile and a different
                        // one for the viewer's own profile.
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13101));
                    } else {
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13024));
                    }
                }
            });
        }
    }

    /**
     * One full-width pet row, with the avatar, name and sex icon, age, and an optional breed tag.
     */
    private class PetViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup loadStatusLayout;
        public ViewGroup loadDataLayout;
        public SimpleDraweeView icon;
        public TextView name;
        public TextView age;
        public RoundLetterView type;

        public PetViewHolder(View itemView) {
            super(itemView);
            loadStatusLayout = (ViewGroup) itemView.findViewById(R.id.load_status_layout);
            loadDataLayout = (ViewGroup) itemView.findViewById(R.id.load_data_layout);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.nickname);
            age = (TextView) itemView.findViewById(R.id.age);
            type = (RoundLetterView) itemView.findViewById(R.id.type);

            // Limits the name to the screen width minus 100dp, the sum of 50+10+20+10+10.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 50 + 10 + 20 + 10 + 10));

            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            itemView.setLayoutParams(layoutParams);
        }

        public void bindData(int position) {
            loadStatusLayout.setVisibility(View.GONE);
            loadDataLayout.setVisibility(View.VISIBLE);

            final PetBean pet = getPetItem(position);

            // Icon strings that contain "file" are parsed as they are; other strings go through
            // the WebP 160 URL helper; an empty icon clears the image.
            if (!TextUtils.isEmpty(pet.icon)) {
                if(pet.icon.contains("file")) {
                    icon.setImageURI(UriUtils.parseUri(pet.icon));
                } else {
                    icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(pet.icon)));
                }
            } else {
                icon.setImageURI((Uri) null);
            }
            name.setText(pet.name);
            ViewUtils.setRightDrawable(name, pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            age.setText(TimeUtils.getPetAge(pet.birthday));

            if(pet.breed != null) {
                type.setVisibility(View.VISIBLE);
                type.setTitleText(pet.breed.name);
                // The breed colour is applied only while the activity is still alive; otherwise
                // the tag keeps whatever colour it had before.
                if(mPetstarActivity.get() != null) {
                    type.setBackgroundColor(mPetstarActivity.get().getUIModule().parseColor(pet.breed.color));
                    type.setTitleColor(mPetstarActivity.get().getUIModule().parseColor(pet.breed.color));
                }
            } else {
                type.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Opens the pet's space only when the owner's user data and the activity are
                    // available; the statistics event is sent only for other users' pets.
                    if (mUserInfoBean != null && mUserInfoBean.user != null && mPetstarActivity.get() != null) {
                        PetSpaceActivity.launch(mPetstarActivity.get(), pet.id, mUserInfoBean.user.uid, mUserInfoBean.user, false);
                        if(!mUserInfoBean.isMe()) {
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13104));
                        }
                    }
                }
            });
        }
    }

    /**
     * The single profile-info row; each field's layout is hidden when it has no value.
     */
    private class UserInfoViewHolder extends RecyclerView.ViewHolder {
        public View authenticationLayout;
        public View petNumLayout;
        public View nickNameLayout;
        public View genderLayout;
        public View ageLayout;
        public View affectiveLayout;
        public View occupationLayout;
        public View horoscopeLayout;
        public View generalLocationLayout;
        public View interestLayout;
        public View likePetsLayout;
        public View feedPetYearLayout;
        public View moreLineView;
        public View moreSpaceView;
        public View cityLayout;
        public TextView authenticationView;
        public TextView petNum;
        public TextView nickName;
        public TextView gender;
        public TextView ageView;
        public TextView city;
        public TextView affectiveView;
        public TextView occupationView;
        public TextView horoscopeView;
        public TextView generalLocation;
        public TextView interest;
        public TextView likePets;
        public TextView feedPetYear;

        /**
         * Set when any of the optional fields (haunts, interest, wanted breeds, pet years) has a
         * value; it chooses between the spacer and the divider line.
         */
        public boolean hasMoreInfo = false;

        public UserInfoViewHolder(View itemView) {
            super(itemView);
            authenticationLayout = itemView.findViewById(R.id.authentication_layout);
            ageLayout = itemView.findViewById(R.id.age_layout);
            affectiveLayout = itemView.findViewById(R.id.affective_layout);
            occupationLayout = itemView.findViewById(R.id.occupation_layout);
            horoscopeLayout = itemView.findViewById(R.id.horoscope_layout);
            generalLocationLayout = itemView.findViewById(R.id.general_location_layout);
            interestLayout = itemView.findViewById(R.id.interest_layout);
            likePetsLayout = itemView.findViewById(R.id.like_pets_layout);
            feedPetYearLayout = itemView.findViewById(R.id.pet_feed_year_layout);
            moreLineView = itemView.findViewById(R.id.more_line);
            moreSpaceView = itemView.findViewById(R.id.more_space);
            cityLayout = itemView.findViewById(R.id.city_layout);

            authenticationView = (TextView) itemView.findViewById(R.id.authentication);
            // Reads the activity through the weak reference when the row is created, so
            // setOnSharesAdapterListener must have run first.
            authenticationView.setMaxWidth(ScreenUtils.getScreenWidth(mPetstarActivity.get()) - ScreenUtils.dp2px(mPetstarActivity.get(), 120));
            petNum = (TextView) itemView.findViewById(R.id.pet_number);
            nickName = (TextView) itemView.findViewById(R.id.nickname);
            gender = (TextView) itemView.findViewById(R.id.gender);
            ageView = (TextView) itemView.findViewById(R.id.age);
            city = (TextView) itemView.findViewById(R.id.location);
            affectiveView = (TextView) itemView.findViewById(R.id.affective);
            occupationView = (TextView) itemView.findViewById(R.id.occupation);
            horoscopeView = (TextView) itemView.findViewById(R.id.horoscope);
            generalLocation = (TextView) itemView.findViewById(R.id.general_location);
            interest = (TextView) itemView.findViewById(R.id.interest);
            likePets = (TextView) itemView.findViewById(R.id.like_pets);
            feedPetYear = (TextView) itemView.findViewById(R.id.pet_feed_year);

            nickName.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 80));

            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            itemView.setLayoutParams(layoutParams);
        }

        public void bindData() {
            // Without the user bean or its user, the row is left as it was.
            if(mUserInfoBean != null &&  mUserInfoBean.user != null) {
                // Reset on every bind so a recycled row does not carry the previous result.
                hasMoreInfo = false;
                if(TextUtils.isEmpty(mUserInfoBean.authExplain)) {
                    authenticationLayout.setVisibility(View.GONE);
                } else {
                    authenticationView.setText(mUserInfoBean.authExplain);
                    authenticationLayout.setVisibility(View.VISIBLE);
                }
                petNum.setText(mUserInfoBean.user.uid + "");
                nickName.setText(mUserInfoBean.user.nickName);
                // Shows the male label when isBoy() is true and the female label otherwise.
                gender.setText(mUserInfoBean.user.isBoy() ? "男" : "女");
                // An age of 0 or less hides the age line; otherwise the number is shown with its
                // suffix.
                final int age = TimeUtils.getUserAge(mUserInfoBean.user.birthday);
                if (age <= 0) {
                    ageLayout.setVisibility(View.GONE);
                } else {
                    ageView.setText(age + "岁");
                    ageLayout.setVisibility(View.VISIBLE);
                }

                // A city is shown only when it has both a name and a positive id.
                if(!TextUtils.isEmpty(mUserInfoBean.user.cityName) && mUserInfoBean.user.cityId > 0) {
                    city.setText(mUserInfoBean.user.cityName);
                    cityLayout.setVisibility(View.VISIBLE);
                } else {
                    cityLayout.setVisibility(View.GONE);
                }

                // Stored values are 1-based; for example, 3 reads index 2 of the option array,
                // while 0 or values past the array hide the line, and index 6 is always hidden.
                final int affectiveIndex = mUserInfoBean.affective - 1;
                if (affectiveIndex >= 0 && affectiveIndex < EditAffectiveActivity.sAffectiveStr.length && affectiveIndex != 6) {
                    affectiveView.setText(EditAffectiveActivity.sAffectiveStr[affectiveIndex]);
                    affectiveLayout.setVisibility(View.VISIBLE);
                } else {
                    affectiveLayout.setVisibility(View.GONE);
                }

                // Uses the same 1-based mapping; for example, horoscope 1 shows the first entry.
                final int horoscopeIndex = mUserInfoBean.horoscope - 1;
                if (horoscopeIndex >= 0 && horoscopeIndex < EditHoroscopeActivity.sHoroscopeStr.length) {
                    horoscopeView.setText(EditHoroscopeActivity.sHoroscopeStr[horoscopeIndex]);
                    horoscopeLayout.setVisibility(View.VISIBLE);
                } else {
                    horoscopeLayout.setVisibility(View.GONE);
                }

                final int occupationId = mUserInfoBean.occupation;
                final UserInfoViewHolder holder =  this;
                // The occupation name is fetched asynchronously, and the captured holder is
                // updated in the callback: it is shown on success and hidden on error.
                BusinessControllers.getInstance().getOccupationById(AccountManager.getInstance().getLoginAccount(), occupationId, new Listener<OccupationBean>() {
                    @Override
                    public void onNext(Controller action, OccupationBean result, Object... others) {
                        super.onNext(action, result, others);
                        holder.occupationView.setText(result.name);
                        holder.occupationLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Controller action, ClientException error) {
                        super.onError(action, error);
                        holder.occupationLayout.setVisibility(View.GONE);
                    }
                });
                if(TextUtils.isEmpty(mUserInfoBean.haunts)) {
                    generalLocationLayout.setVisibility(View.GONE);
                } else {
                    hasMoreInfo = true;
                    generalLocation.setText(mUserInfoBean.haunts);
                    generalLocationLayout.setVisibility(View.VISIBLE);
                }

                if(TextUtils.isEmpty(mUserInfoBean.interest)) {
                    interestLayout.setVisibility(View.GONE);
                } else {
                    hasMoreInfo = true;
                    interest.setText(mUserInfoBean.interest);
                    interestLayout.setVisibility(View.VISIBLE);
                }

                if(mUserInfoBean.wantBreeds != null && !mUserInfoBean.wantBreeds.isEmpty()) {
                    hasMoreInfo = true;
                    StringBuilder stringBuilder = new StringBuilder();
                    // Joins the wanted breed names with commas and no trailing comma; for example,
                    // two breeds A and B give "A,B".
                    for(int i=0; i<mUserInfoBean.wantBreeds.size(); i++) {
                        stringBuilder.append(mUserInfoBean.wantBreeds.get(i).name);
                        if(i < mUserInfoBean.wantBreeds.size() - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    likePets.setText(stringBuilder);
                    likePetsLayout.setVisibility(View.VISIBLE);
                } else {
                    likePetsLayout.setVisibility(View.GONE);
                }

                // petLife is treated as months; 0 or less hides the line.
                if(mUserInfoBean.petLife <= 0) {
                    feedPetYearLayout.setVisibility(View.GONE);
                } else {
                    hasMoreInfo = true;
                    // From 12 months upward only whole years are shown, using integer division: 30
                    // shows 2 with the year suffix, while 8 shows 8 with the month suffix.
                    String lifeStr = mUserInfoBean.petLife >= 12 ? (mUserInfoBean.petLife / 12) + "年" : mUserInfoBean.petLife + "个月";
                    feedPetYear.setText(lifeStr);
                    feedPetYearLayout.setVisibility(View.VISIBLE);
                }

                // The spacer appears when optional fields exist, and the divider line appears when
                // they do not; the two are never shown together.
                moreSpaceView.setVisibility(hasMoreInfo ? View.VISIBLE : View.GONE);
                moreLineView.setVisibility(!hasMoreInfo ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);

            // The height is the screen height minus 306dp, so the empty-state view fills the area
            // below the page's upper rows.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.getScreenHeight(getContext())- ScreenUtils.dp2px(getContext(), 306));
            layoutParams.setFullSpan(true);
            itemView.setLayoutParams(layoutParams);
        }

        public void refreshStateUI() {
            // With no status recorded for the current tab, the view is left as it is.
            Integer status = mLoadStateMap.get(mTabType);
            if (status != null) {
                LoadingView loadingView = (LoadingView) itemView;
                // Compares the profile uid with the logged-in account's uid to choose between the
                // second-person wording and "TA", and to decide whether to offer an action button.
                boolean isMe = mUserInfoBean != null && mUserInfoBean.user.uid == AccountManager.getInstance().getLoginAccount().getUid();
                // load state: 0 = loading, 1 = loaded without data, 2 = load failed
                if (status == UserSpaceActivity.LOAD_STATUS_LOADING) {
                    loadingView.setLoading("正在载入中,请稍候...");
                } else if (status == UserSpaceActivity.LOAD_STATUS_NODATA) {
                    // On the info tab neither branch below runs, so the no-data view shows an
                    // empty string.
                    String text = "";
                    if (mTabType == 0) {
                        loadingView.setNoDataDrawable(R.drawable.no_data_icon);
                        text = (isMe ? "您" : "TA") + "还没有发布过分享哦~";
                        if(isMe) {
                            loadingView.setNoDataButtonVisible("发布分享", 0xff507daf, R.drawable.corners_507daf_stroke_bg);
                            loadingView.setOnNoDataViewListener(new LoadingView.OnLoadingViewClickNoDataListener() {
                                @Override
                                public void onClickNoData() {
                                    // Publishing opens the activity's hover panel only when
                                    // InterceptUtils.interceptAvatar() returns false.
                                    if (!InterceptUtils.interceptAvatar()) {
                                        mPetstarActivity.get().showHover();
                                    }
                                }
                            });
                        }
                    } else if (mTabType == 1) {
                        text = (isMe ? "您" : "TA") + "还没有添加宠物哦~";
                        loadingView.setNoDataDrawable(R.drawable.no_data_icon);
                        if(isMe) {
                            loadingView.setNoDataButtonVisible("马上添加", 0xff507daf, R.drawable.corners_507daf_stroke_bg);
                            loadingView.setOnNoDataViewListener(new LoadingView.OnLoadingViewClickNoDataListener() {
                                @Override
                                public void onClickNoData() {
                                    AddPetActivity.launch(mPetstarActivity.get());
                                }
                            });
                        }
                    }
                    loadingView.setNoDataVisible(text);
                } else if (status == UserSpaceActivity.LOAD_STATUS_FAIL) {
                    // Tapping the failure view reloads only the shares on tab 0 and reloads the
                    // whole page on the other tabs.
                    loadingView.setLoadFailVisible("咦，网络不给力~\n点击图片，重新加载");
                    loadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            if (mTabType == 0) {
                                mPetstarActivity.get().refreshSharesData();
                            } else {
                                mPetstarActivity.get().refreshData();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * An empty full-width row added after the content when the profile belongs to another user.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View view) {
            super(view);

            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Lists share ids in the same order as the rows, so the index passed from a share click lines
     * up with these ids.
     */
    public long[] getShareIds() {
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    /**
     * Removes the share by id from a fresh copy and swaps the reference; if no id matches, the
     * copy is unchanged but the list still redraws.
     */
    public void deleteData(ShareBean share) {
        List<ShareBean> newShares;
        if (mShareBeans == null) {
            newShares = new LinkedList<ShareBean>();
        } else {
            newShares = new LinkedList<ShareBean>(mShareBeans);
        }
        Iterator<ShareBean> newShareBeanIterator = newShares.iterator();
        while (newShareBeanIterator.hasNext()) {
            ShareBean item = newShareBeanIterator.next();
            // Only the first share with a matching id is removed; duplicates after it stay.
            if (item.id == share.id) {
                newShareBeanIterator.remove();
                break;
            }
        }
        mShareBeans = newShares;
        notifyDataSetChanged();
    }
}
