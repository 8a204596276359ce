/*
 * Lets the user pick a pet breed from a three-column grid of popular breeds for one race, and
 * hands the chosen breed back to the activity that started it. The race id and name come in as
 * Intent extras, and the page closes at once without a valid id. After creation, initData asks
 * PetController for the popular breeds; cached and fresh results both replace the shared
 * mPetBreedBeans list that the grid adapter reads. Tapping a cell returns that bean as the
 * "result" extra. The "all breeds" link opens PetBreedChoiceThreeActivity instead, and any breed
 * chosen there is passed straight back to the caller.
 */
package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 热门品种选择页面
 */
public class PetBreedChoiceTwoActivity extends PetstarActivity {

    /**
     * Request code that marks results coming back from the full breed list, so onActivityResult
     * can tell them apart from other results.
     */
    private static final int REQUEST_CODE_CHOICE_THREE = 0x8002;

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private GridView mRecyclerView;

    /**
     * Race name from the Intent, used in the "all breeds" label and passed on to the full list
     * page.
     */
    private String mRaceName;
    /**
     * Race id from the Intent; -1 when the extra is missing, which makes onCreate close the page.
     */
    private int mRaceId;

    /**
     * Backing data for the grid adapter. The cache and network callbacks clear and refill it in
     * place, so the adapter always sees the same list instance.
     */
    private final List<PetBreedBean> mPetBreedBeans = new ArrayList<>();

    private BreedsRecyclerAdapter mBreedsRecyclerAdapter;

    private LayoutInflater mLayoutInflater;

    /**
     * The pending breed request, kept so it can be cancelled before a new request starts or when
     * the page closes.
     */
    private Controller mLastController;
    private TextView mOtherBreedView;


    /**
     * Starts this page for a result. A null caller is silently ignored, and the caller receives
     * the picked breed under the "result" extra.
     */
    public static void launch(Activity from, int requestCode, int raceId, String raceName) {
        if (from != null) {
            from.startActivityForResult(new Intent(from, PetBreedChoiceTwoActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("raceName", raceName), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRaceName = getIntent().getStringExtra("raceName");
        mRaceId = getIntent().getIntExtra("raceId", -1);
        // Only a missing or negative race id ends up here; finish() runs before any views are set
        // up.
        if (mRaceId < 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pet_breed_choice_two);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);

        mOtherBreedView = (TextView) findViewById(R.id.other_breed);
        mOtherBreedView.setText("全部" + mRaceName + "品种");
        mOtherBreedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Opens the full breed list for the same race. Its result is handled in
                // onActivityResult rather than here.
                PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_THREE, mRaceId, mRaceName, false, true);
            }
        });

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (GridView) findViewById(R.id.breed_recycler_view);
        mRecyclerView.setNumColumns(3);
        mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads the item through the adapter, so the position indexes mPetBreedBeans
                // directly.
                PetBreedBean petBreedBean = (PetBreedBean) adapterView.getAdapter().getItem(position);
                if (petBreedBean != null) {
                    Intent intent = new Intent();
                    intent.putExtra("result", petBreedBean);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        initData();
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
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        if (mPetBreedBeans != null) {
            mPetBreedBeans.clear();
        }
    }

    private void initData() {

        // Cancels any earlier request so that, for example, a retry from the fail view never
        // leaves two requests writing into the same list.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        mLastController = PetController.getInstance().getHotPetRaces(getLoginAccount(),
                mRaceId,
                new Listener<GetHotPetBreedsBean>() {
                    @Override
                    public void onStart(Controller controller) {

                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetHotPetBreedsBean result, Object... params) {
                        mPetBreedBeans.clear();
                        mBreedsRecyclerAdapter.notifyDataSetInvalidated();
                        if (result.breeds != null) {
                            mPetBreedBeans.addAll(result.breeds);
                            mBreedsRecyclerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        mLoadingView.setLoading("正在载入中,请稍候...");
                    }

                    @Override
                    public void onNext(Controller controller, GetHotPetBreedsBean result, Object... params) {
                        mPetBreedBeans.clear();
                        mBreedsRecyclerAdapter.notifyDataSetInvalidated();
                        if (result.breeds != null) {
                            mPetBreedBeans.addAll(result.breeds);
                            mBreedsRecyclerAdapter.notifyDataSetChanged();
                        }
                        if (!mPetBreedBeans.isEmpty()) {
                            mLoadingView.setLoading(false);
                        } else {
                            mLoadingView.setNoDataVisible("还没有热门品种哦");
                        }

                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // With nothing on screen, the full fail view offers a retry that reruns
                        // initData. If cached breeds are already shown, they stay and only a toast
                        // reports the error.
                        if (mPetBreedBeans.isEmpty()) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {

                                @Override
                                public void onClickFailView() {
                                    initData();
                                }
                            });
                        } else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }


    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("热门品种");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_THREE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Grid adapter over mPetBreedBeans. Views are recycled through a BreedViewHolder stored in
     * each cell's tag.
     */
    private class BreedsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPetBreedBeans.size();
        }

        @Override
        public PetBreedBean getItem(int position) {
            return mPetBreedBeans.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder;
            // Inflates and tags a new cell only when no recycled view exists. The icon's 1:1
            // aspect ratio is set once here, because recycled cells keep it.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_choice_two_list_item, null);
                holder = new BreedViewHolder(convertView);
                holder.icon.setAspectRatio(1f);
                convertView.setTag(holder);
            } else {
                holder = (BreedViewHolder) convertView.getTag();
            }

            final PetBreedBean petBreedBean = mPetBreedBeans.get(position);

            // Loads the 320-pixel WebP version of the breed icon.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(petBreedBean.icon)));
            holder.name.setText(petBreedBean.name);

            return convertView;
        }

    }


    private class BreedViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public BreedViewHolder(View itemView) {
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
