/*
 * Shows the signed-in account's pets as a list so the user can pick one to publish a mate listing
 * for. When data is checked and the list is still empty, it asks AdoptMateController for the pets
 * already published. It keeps those in mAdoptedList and fills the rows from the account's own
 * pets. Each row's click either opens the publish screen for that pet id or, if the id is already
 * in mAdoptedList, only shows a toast. A footer offers adding a new pet, and an
 * AccountPetInfoChangeEvent received over the common event bus reloads both lists.
 */
package callara.client.android.petstar.ui.find.mate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.AdoptChoicePetItem;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class MatePetChoiceActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private RecyclerView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    /**
     * The account's pets shown as rows; being empty also tells onCheckData that nothing has loaded
     * yet, so it must fetch.
     */
    private final ArrayList<PetBean> mPetList = new ArrayList<>();
    /**
     * Pets returned by the published-list request; a row whose pet id equals one of these gets the
     * toast click instead of the publish click.
     */
    public  ArrayList<PetBean> mAdoptedList = new ArrayList<>();

    /**
     * A null activity is ignored, so nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MatePetChoiceActivity.class));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adopt_choice_pet_list);
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in onRelease, so onEventMainThread only receives events
        // between those two calls.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }


    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("选择宠物");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }


    private void initView(){
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with null data and shows rows only after setData supplies mPetList.
        mPetsRecyclerAdapter = new PetsRecyclerAdapter(null);
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Fetches only on first load; later checks with a filled list do not refetch, so reloads
        // come only through the pet change event.
        if(mPetList.isEmpty()){
            getMatePublishedList();
        }
    }


    private void getMatePublishedList(){
        AdoptMateController.getInstance().getMatePublishedList(getLoginAccount(), new Listener<PetListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                setData(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // On failure the rows still show the account's pets, but mAdoptedList keeps
                // whatever an earlier success stored (empty on the first load), so no row is
                // blocked unless a previous result did so.
                mPetList.clear();
                mPetList.addAll(getLoginAccount().getPets());
                mPetsRecyclerAdapter.setData(mPetList);
                mLoadingView.setLoading(false);
                mPetsRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * mAdoptedList is filled before notifyDataSetChanged because checkAdopted reads it while rows
     * bind; refreshing the rows first would bind them against the old list.
     */
    private void setData(PetListBean result){
        mAdoptedList.clear();
        mAdoptedList.addAll(result.pets);

        mPetList.clear();
        mPetList.addAll(getLoginAccount().getPets());

        mLoadingView.setLoading(false);
        mPetsRecyclerAdapter.setData(mPetList);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }


    private class PetsRecyclerAdapter extends CommonRcvAdapter<PetBean>{

        protected PetsRecyclerAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int itemViewType) {
            return new AdoptChoicePetItem(){
                @Override
                public void onClickItem(final PetBean model, int position) {
                }

                @Override
                public void checkAdopted(final PetBean model, int position) {
                    // The publish click is set first and is replaced below only on an id match;
                    // for example, with published ids {5, 9}, pet 9 gets the toast and pet 3 opens
                    // publishing.
                    if(model != null){
                        root.setOnClickListener( new OnClickListener(){
                            @Override
                            public void onClickNotFast(View v) {
                                MatePublishActivity.launchToPublish(getActivity(),model.id);
                            }
                        });
                        // Both lists must be non-empty for any blocking; the loop does not stop at
                        // a match, and a repeated id just sets the same toast listener again.
                        if(mAdoptedList!= null && !mAdoptedList.isEmpty() && mPetList!= null && !mPetList.isEmpty()){
                            for(PetBean adoptedBean :mAdoptedList){
                                if(adoptedBean.id == model.id){
                                    root.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClickNotFast(View v) {
                                            ToastUtils.show(getContext(),model.name + " 今天已发布过配对,请选择其他宠物");
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // The footer is always shown, even when the account has no pets, so adding a pet stays
            // reachable.
            return true;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new AdapterFootItem(){
                @Override
                public int getLayoutResId() {
                    return R.layout.adopt_choice_pet_footitem_agreement;
                }

                @Override
                public void onBindViews(View root) {
                    // Hides the foot_ly part of the footer layout, leaving the add entry in view.
                    root.findViewById(R.id.foot_ly).setVisibility(View.GONE);
                    TextView add = (TextView)root.findViewById(R.id.add);
                    add.setOnClickListener( new OnClickListener(){
                        @Override
                        public void onClickNotFast(View v) {
                            AddPetActivity.launchToPublicMate(getActivity());
                        }
                    });
                }

                @Override
                public void onSetViews() {
                }

                @Override
                public void onUpdateViews() {

                }
            };
        }

    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPetsRecyclerAdapter != null) {
            // Released and nulled here; nothing in this class uses the adapter again once the
            // activity is destroyed.
            mPetsRecyclerAdapter.release();
            mPetsRecyclerAdapter = null;
        }

    }

    /**
     * 添加或编辑宠物
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        // Fires after a pet is added or edited and reloads both lists, showing the loading view
        // again.
        getMatePublishedList();
    }
}
