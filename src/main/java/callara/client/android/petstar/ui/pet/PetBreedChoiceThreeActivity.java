package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部品种选择页面: the breeds of one race (all of them, or only the hot ones). The picked
 * PetBreedBean goes back under "result". With hasRaceItem the list starts with the whole race
 * (breed id 0, the race's name and icon).
 */
public class PetBreedChoiceThreeActivity extends PetstarActivity {

    private int mRaceId;
    private String mRaceName;
    private String mRaceIcon;
    private boolean mHasRaceItem;
    private boolean mIsAll;

    private LoadingView mLoadingView;
    private final IconNameAdapter<PetBreedBean> mBreedsAdapter = new IconNameAdapter<PetBreedBean>() {
        @Override
        protected String getIcon(PetBreedBean item) {
            return item.icon;
        }

        @Override
        protected String getName(PetBreedBean item) {
            return item.name;
        }
    };
    private Controller mLastController;

    public static void launch(Activity from, int requestCode, long raceId, String raceName, boolean hasRaceItem, boolean isAll) {
        launch(from, requestCode, raceId, raceName, null, hasRaceItem, isAll);
    }

    public static void launch(Activity from, int requestCode, long raceId, String raceName, String raceIcon,
                              boolean hasRaceItem, boolean isAll) {
        if (from != null) {
            from.startActivityForResult(new Intent(from, PetBreedChoiceThreeActivity.class)
                    .putExtra("raceId", (int) raceId)
                    .putExtra("raceName", raceName)
                    .putExtra("raceIcon", raceIcon)
                    .putExtra("hasRaceItem", hasRaceItem)
                    .putExtra("isAll", isAll), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRaceId = getIntent().getIntExtra("raceId", 0);
        mRaceName = getIntent().getStringExtra("raceName");
        mRaceIcon = getIntent().getStringExtra("raceIcon");
        mHasRaceItem = getIntent().getBooleanExtra("hasRaceItem", false);
        mIsAll = getIntent().getBooleanExtra("isAll", true);
        setContentView(R.layout.activity_pet_breed_choice_three);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(TextUtils.isEmpty(mRaceName) ? "全部品种" : "全部" + mRaceName + "品种");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        ListView listView = (ListView) findViewById(R.id.breed_list_view);
        listView.setAdapter(mBreedsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("result", mBreedsAdapter.getItem(position)));
                finish();
            }
        });
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mBreedsAdapter.isEmpty()) {
            loadData();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void loadData() {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = PetController.getInstance().getPetBreeds(getLoginAccount(), mRaceId, mIsAll ? 0 : 1,
                new Listener<GetPetBreedsBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, GetPetBreedsBean result, Object... otherResults) {
                        setBreeds(result.breeds);
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        mLoadingView.setLoading("正在载入中,请稍候...");
                    }

                    @Override
                    public void onNext(Controller controller, GetPetBreedsBean result, Object... otherResults) {
                        setBreeds(result.breeds);
                        if (mBreedsAdapter.isEmpty()) {
                            mLoadingView.setNoDataVisible("还没有品种哦");
                        } else {
                            mLoadingView.setLoading(false);
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        if (mBreedsAdapter.isEmpty()) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    loadData();
                                }
                            });
                        } else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    private void setBreeds(List<PetBreedBean> breeds) {
        List<PetBreedBean> items = new ArrayList<>();
        if (breeds != null && !breeds.isEmpty()) {
            if (mHasRaceItem) {
                PetBreedBean race = new PetBreedBean();
                race.raceId = mRaceId;
                race.name = mRaceName;
                race.icon = mRaceIcon;
                items.add(race);
            }
            items.addAll(breeds);
        }
        mBreedsAdapter.setItems(items);
    }
}
