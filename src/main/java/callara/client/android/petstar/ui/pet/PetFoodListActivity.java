package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

/**
 * The pet foods for a race; the chosen food is returned as "result" with RESULT_OK.
 */
public class PetFoodListActivity extends PetstarActivity {

    private static final String EXTRA_RACE_ID = "raceId";

    private final List<PetFoodBean> mFoods = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private LoadingView mLoadingView;
    private int mRaceId;

    public static void launchForChoice(Activity activity, int raceId, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetFoodListActivity.class)
                    .putExtra(EXTRA_RACE_ID, raceId), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_food_list);
        mRaceId = getIntent().getIntExtra(EXTRA_RACE_ID, 0);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getString(R.string.pet_food_list_title));
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
            @Override
            public void onClickFailView() {
                loadFoods();
            }
        });
        ListView listView = (ListView) findViewById(R.id.food_list);
        mAdapter = new ArrayAdapter<>(this, R.layout.pet_food_list_item, R.id.name);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("result", mFoods.get(position)));
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadFoods();
    }

    private void loadFoods() {
        PetController.getInstance().getPetFoodList(getLoginAccount(), mRaceId, new Listener<GetPetFoodListBean>() {
            @Override
            public void onStart(Controller controller) {
                if (mFoods.isEmpty()) {
                    mLoadingView.setLoading(true);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetPetFoodListBean result, Object... otherResults) {
                showFoods(result);
            }

            @Override
            public void onNext(Controller controller, GetPetFoodListBean result, Object... otherResults) {
                showFoods(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (mFoods.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                }
            }
        });
    }

    private void showFoods(GetPetFoodListBean result) {
        mFoods.clear();
        if (result.foods != null) {
            mFoods.addAll(result.foods);
        }
        mAdapter.clear();
        for (PetFoodBean food : mFoods) {
            mAdapter.add(food.name);
        }
        if (mFoods.isEmpty()) {
            mLoadingView.setNoDataVisible(getString(R.string.pet_food_list_empty));
        } else {
            mLoadingView.setLoading(false);
        }
    }
}
