package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

/**
 * Shows one pet food, loaded by its id. isMyPet names it as the food of the user's own pet.
 */
public class PetFoodDetailActivity extends PetstarActivity {

    private int mFoodId;
    private TextView mNameView;
    private LoadingView mLoadingView;
    private Controller mLastController;

    public static void launch(Activity activity, int raceId, int foodId, boolean isMyPet) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetFoodDetailActivity.class)
                    .putExtra("foodId", foodId)
                    .putExtra("isMyPet", isMyPet));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_food_detail);
        mFoodId = getIntent().getIntExtra("foodId", 0);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getIntent().getBooleanExtra("isMyPet", false) ? "我家的主粮" : "主粮详情");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mNameView = (TextView) findViewById(R.id.name);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadData();
    }

    private void loadData() {
        mLastController = PetController.getInstance().getPetFoodDetail(getLoginAccount(), mFoodId, new Listener<PetFoodBean>() {
            @Override
            public void onCacheComplete(Controller controller, PetFoodBean result, Object... params) {
                mNameView.setText(result.name);
                mLoadingView.setLoading(false);
            }

            @Override
            public void onCacheFail(Controller controller) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, PetFoodBean result, Object... params) {
                mNameView.setText(result.name);
                mLoadingView.setLoading(false);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                mLoadingView.setLoadFailVisible(e.getDetail());
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadData();
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }
}
