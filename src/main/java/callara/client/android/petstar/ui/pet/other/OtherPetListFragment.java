/*
 * Shows one user's pets in a pull-to-refresh list and opens a pet's space page on tap. The uid
 * comes from the arguments set by newUserPetsInstance and is read in onActivityCreated, which
 * starts the first load with the cache allowed; later pulls load without it. Each load asks
 * UserController for the user info, and setData copies the returned user and pets into the fields
 * that the adapter and the click handler read. An optional callback, when set before the view is
 * created, attaches a sticky header animation to the list.
 */
package callara.client.android.petstar.ui.pet.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class OtherPetListFragment extends PetstarFragment {
    private ListView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    private LayoutInflater mLayoutInflater;
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;

    /**
     * Must be set through setGetStikkyAnimationViewCallBack before onViewCreated runs, because
     * that is the one place it is read.
     */
    private StikkyViewUtils.GetStikkyAnimationViewCallBack mGetStikkyAnimationViewCallBack;
    private StikkyViewUtils mStikkyViewUtils;

    private long mUid;

    private UserInfoBean mUserInfoBean;

    /**
     * Null until the first result arrives, and taps on rows are ignored while it is null.
     */
    private UserBean mUserBean;
    /**
     * Final so the adapter keeps reading the same list; setData refills it in place rather than
     * replacing it.
     */
    private final List<PetBean> mPetBeans = new ArrayList<>();

    public static OtherPetListFragment newUserPetsInstance(long uid) {
        OtherPetListFragment instance = new OtherPetListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("uid", uid);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_other_pet_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (ListView)view.findViewById(R.id.pets_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns items from mPetBeans, so the cast to PetBean holds.
                PetBean petBean = (PetBean)parent.getAdapter().getItem(position);
                if (petBean != null && mUserBean != null) {
                    PetSpaceActivity.launch(getActivity(), petBean.id, mUid, mUserBean, true);
                }
            }
        });
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);

        mLoadingView = (LoadingView)view.findViewById(R.id.loadingView);
        // With no callback set, no sticky animation is built and mStikkyViewUtils stays null,
        // which resetHeaderAnim checks for.
        if (mGetStikkyAnimationViewCallBack != null) {
            mStikkyViewUtils = StikkyViewUtils.stickTo(mRecyclerView)
                    .listener(mGetStikkyAnimationViewCallBack.listener())
                    .scale(mGetStikkyAnimationViewCallBack.scale())
                    .alpha(mGetStikkyAnimationViewCallBack.alpha())
                    .translation(mGetStikkyAnimationViewCallBack.translation())
                    .translationHeight(mGetStikkyAnimationViewCallBack.translationHeight());
            mStikkyViewUtils.build();
        }
        mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false makes the listener ignore the cached result, so a pull shows only
                // the network answer.
                refreshData(false);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle argument = getArguments();
        // The first load needs the uid, so refreshData must not run before this assignment.
        mUid = argument.getLong("uid");
        refreshData(true);
    }

    /**
     * Restores the header animation and scrolls the list back to the first row, and does nothing
     * for members not yet created.
     */
    public void resetHeaderAnim() {
        if (mStikkyViewUtils != null) {
            mStikkyViewUtils.reset();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setSelection(0);
        }
    }

    public void setGetStikkyAnimationViewCallBack(StikkyViewUtils.GetStikkyAnimationViewCallBack callBack) {
        mGetStikkyAnimationViewCallBack = callBack;
    }

    private void refreshData(final boolean isNeedCache) {
        // When isNeedCache is set, the cached result, if any, is shown first. onNext then replaces
        // it with the network result and ends the pull-to-refresh state.
        UserController.getInstance().getUserInfo(getLoginAccount(), mUid, new Listener<UserInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, UserInfoBean result, Object... otherResults) {
                // Only the first load, which passes true, shows cached data.
                if (!isNeedCache) {
                    return;
                }
                mUserInfoBean = result;
                setData(mUserInfoBean.user, mUserInfoBean.pets);
            }

            @Override
            public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                mUserInfoBean = result;
                setData(mUserInfoBean.user, mUserInfoBean.pets);
                // Ends the pull indicator after each successful network result, whether the load
                // came from the first call or a pull.
                mPullToRefreshView.setRefreshComplete();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // An HttpException supplies its own detail text for the toast, and any other
                // failure shows a generic load-failed message.
                if (error instanceof HttpException) {
                    ToastUtils.show(getContext(), error.getDetail());
                } else {
                    ToastUtils.show(getContext(), "加载失败");
                }
                mPullToRefreshView.setRefreshFail();
            }
        });
    }

    private void setData(UserBean userBean, List<PetBean> petBeans) {
        this.mUserBean = userBean;
        // Clearing before adding means a null pet list empties the rows instead of keeping the old
        // ones.
        mPetBeans.clear();
        if (petBeans != null) {
            mPetBeans.addAll(petBeans);
        }
        mPetsRecyclerAdapter.notifyDataSetChanged();

        // A non-empty list hides the loading view, and an empty one turns it into the no-pets
        // message.
        if (!mPetBeans.isEmpty()) {
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setNoDataVisible("TA还没有添加宠物哦~");
        }
    }

    private class PetViewHolder {
        public int id;
        public SimpleDraweeView icon;
        public TextView name;
        public TextView age;
        public RoundLetterView type;

        public PetViewHolder(View view) {
            icon = (SimpleDraweeView)view.findViewById(R.id.icon);
            name = (TextView)view.findViewById(R.id.nickname);
            age = (TextView)view.findViewById(R.id.age);
            type = (RoundLetterView)view.findViewById(R.id.type);
        }
    }

    /**
     * Rows are bound straight from mPetBeans, so every change to that list must be followed by
     * notifyDataSetChanged, as setData does.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPetBeans.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPetBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder viewHolder;
            // A new row is inflated and its holder stored as the tag, while a recycled row reuses
            // its holder. For that reason every field is set again below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_list_item, null);
                viewHolder = new PetViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PetViewHolder)convertView.getTag();
            }
            PetBean petBean = mPetBeans.get(position);
            viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petBean.icon)));
            viewHolder.name.setText(petBean.name);
            // The drawable to the right of the name is the boy icon when isBoy is true and the
            // girl icon otherwise.
            ViewUtils.setRightDrawable(viewHolder.name, petBean.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            viewHolder.age.setText(TimeUtils.getPetAge(petBean.birthday));

            // Breed is optional, and without it the type badge is hidden.
            if (petBean.breed != null) {
                // Set explicitly because a recycled row may have had the badge hidden for an
                // earlier pet without a breed.
                viewHolder.type.setVisibility(View.VISIBLE);
                viewHolder.type.setTitleText(petBean.breed.name);
                // The background and the title text both take the same breed color, parsed by the
                // UI module.
                viewHolder.type.setBackgroundColor(getUIModule().parseColor(petBean.breed.color));
                viewHolder.type.setTitleColor(getUIModule().parseColor(petBean.breed.color));
            } else {
                viewHolder.type.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
