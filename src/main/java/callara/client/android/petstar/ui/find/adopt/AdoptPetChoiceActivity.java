/*
 * Lists the logged-in account's pets so the user can pick one to publish for adoption. On the
 * first data check it asks AdoptMateController for the pets this account has already published,
 * keeps them in mAdoptedList and refills mPetList from the account's own pets. The adapter reads
 * both lists while binding rows: a pet whose id matches a published one shows a toast on click,
 * and any other pet opens AdoptPetPerfectInfoActivity. The footer links to the adoption agreement
 * page and to adding a new pet. The activity joins the common event bus after creation, reloads on
 * AccountPetInfoChangeEvent and leaves the bus in onRelease.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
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
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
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

public class AdoptPetChoiceActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private RecyclerView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    /**
     * The account's pets shown as rows. This same list instance is handed to the adapter, and its
     * emptiness decides whether onCheckData starts a load.
     */
    private final List<PetBean> mPetList = new ArrayList<>();
    /**
     * Pets returned by the published-list request, used only to choose each row's click action. It
     * is cleared and refilled on each successful load, and left untouched when a load fails.
     */
    public ArrayList<PetBean> mAdoptedList = new ArrayList<>();

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AdoptPetChoiceActivity.class));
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
        // Registration must happen before onEventMainThread can receive events, and it is paired
        // with the unregister call in onRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    private void initTitleBar() {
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

    private void initView() {
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no data, so no pet rows appear until one of the load callbacks
        // calls setData.
        mPetsRecyclerAdapter = new PetsRecyclerAdapter(null);
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // A load starts only while no pets are shown, so later data checks do not refetch. If the
        // account has no pets, the list stays empty and every call fetches again.
        if(mPetList.isEmpty()) {
            getAdoptPublishedList();
        }
    }

    private void getAdoptPublishedList() {
        AdoptMateController.getInstance().getAdoptPublishedList(getLoginAccount(), new Listener<PetListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, PetListBean result, Object... otherResults) {
                setData(result);
            }

            // The account's pets are still shown. mAdoptedList keeps whatever the last successful
            // load put there, which is empty if none succeeded, so in that case every row opens
            // the publish screen.
            @Override
            public void onError(Controller controller, ClientException error) {
                mPetList.clear();
                mPetList.addAll(getLoginAccount().getPets());
                mPetsRecyclerAdapter.setData(mPetList);
                mLoadingView.setLoading(false);
                mPetsRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Both lists are filled before notifyDataSetChanged, so checkAdopted sees the new published
     * list when rows rebind.
     */
    private void setData(PetListBean result) {
        mAdoptedList.clear();
        mAdoptedList.addAll(result.pets);
        mPetList.clear();
        mPetList.addAll(getLoginAccount().getPets());
        mLoadingView.setLoading(false);
        mPetsRecyclerAdapter.setData(mPetList);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before the adapter exists, and clearing the
        // field drops the reference once it is released.
        if(mPetsRecyclerAdapter != null){
            mPetsRecyclerAdapter.release();
            mPetsRecyclerAdapter = null;
        }
    }

    private class PetsRecyclerAdapter extends CommonRcvAdapter<PetBean> {

        protected PetsRecyclerAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int itemViewType) {
            // onClickItem is left empty because checkAdopted sets the whole click behaviour on the
            // row root each time the row is bound.
            return new AdoptChoicePetItem(){
                @Override
                public void onClickItem(PetBean model, int position) {
                }

                @Override
                public void checkAdopted(final PetBean model, int position) {
                    if(model != null) {
                        // The default action is to open the publish screen. It is set on every
                        // bind so that a recycled row never keeps the toast listener left by an
                        // earlier pet.
                        root.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                            @Override
                            public void onClickNotFast(View v) {
                                AdoptPetPerfectInfoActivity.launchToPublish(AdoptPetChoiceActivity.this.getActivity(), model);
                            }
                        });
                        // For each published pet with the same id as this row's pet, the listener
                        // is replaced with a toast. For example, if the row's pet has id 7 and the
                        // published list contains id 7, clicking shows the toast instead of
                        // opening the publish screen.
                        if(mAdoptedList!=null&&!mAdoptedList.isEmpty()&&mPetList!=null&&!mPetList.isEmpty()) {
                            for (PetBean adoptedBean : mAdoptedList) {
                                if (adoptedBean.id == model.id )  {
                                    root.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                                        @Override
                                        public void onClickNotFast(View v) {
                                            ToastUtils.show(AdoptPetChoiceActivity.this.getContext(), model.name + " 今天已发布过领养,请选择其他宠物");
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
            // The footer is present even when there are no pets, so the add-pet link and the
            // agreement link stay reachable.
            return true;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new AdapterFootItem() {
                @Override
                public int getLayoutResId() {
                    return R.layout.adopt_choice_pet_footitem_agreement;
                }

                @Override
                public void onBindViews(View root) {
                    TextView tip = (TextView) root.findViewById(R.id.foot_hint);
                    tip.setText("发布领养,就表示您同意");
                    TextView agreementTextView = (TextView) root.findViewById(R.id.agreement_tv);
                    agreementTextView.setText("有宠用户领养协议");
                    // setFlags replaces every paint flag with underline alone, which is why
                    // anti-aliasing is switched back on in the next line.
                    agreementTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    agreementTextView.getPaint().setAntiAlias(true);
                    agreementTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            PublicWebViewActivity.launch(AdoptPetChoiceActivity.this.getActivity(), WebUrlConfig.ADOPT_USER_PROTOCOL_URL, "有宠用户领养协议");
                        }
                    });
                    TextView add = (TextView) root.findViewById(R.id.add);
                    add.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            AddPetActivity.launchToPublicAdopt(AdoptPetChoiceActivity.this.getActivity());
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

    /**
     * Called by the event bus on the main thread. It reloads both lists, for example after a pet
     * is added through the footer link. The current rows stay visible while the load runs.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        getAdoptPublishedList();
    }
}
