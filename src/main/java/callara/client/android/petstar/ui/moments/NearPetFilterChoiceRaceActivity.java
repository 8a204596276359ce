/*
 * Shows a list of pet races as a filter choice and returns the pick to the screen that started it.
 * Index 0 of mPetRaceBeans is a fixed placeholder row, and the rest come from PetController,
 * loaded by onCheckData only while the list is empty. Both the cache and network callbacks rebuild
 * the shared list that BreedsRecyclerAdapter reads. Picking row 0 returns at once with race_id 0.
 * Any other row opens PetBreedChoiceThreeActivity, and an OK result from it is passed back
 * unchanged. finish cancels the outstanding race request.
 */
package callara.client.android.petstar.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class NearPetFilterChoiceRaceActivity extends PetstarActivity {
    /**
     * Lets onActivityResult tell the breed chooser's result apart from any other result this
     * screen receives.
     */
    private static final int REQUEST_CODE_CHOICE_FILTER_BREED = 36881;
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private ListView mRecyclerView;

    /**
     * Kept so finish can cancel the request; each initData call replaces it with the newest
     * request.
     */
    private Controller mLastController;
    /**
     * Shared with the adapter. Once loaded, index 0 is always the placeholder, so the race at
     * data.races index i shows at list position i + 1.
     */
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<>();
    private final BreedsRecyclerAdapter mBreedsRecyclerAdapter = new BreedsRecyclerAdapter();

    /**
     * Does nothing for a null activity; the caller gets the chosen breed in its own
     * onActivityResult under requestCode.
     */
    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, NearPetFilterChoiceRaceActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki_choice_pet_race);
        initTitleBar();
        initView();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Fetches only while nothing is loaded, so an already filled list is not requested again.
        if (mPetRaceBeans == null || mPetRaceBeans.isEmpty()) {
            initData();
        }
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        mRecyclerView = (ListView) findViewById(R.id.breed_recycler_view);

        Drawable drawable = getResources().getDrawable(R.drawable.divider);
        mRecyclerView.setDivider(drawable);
        mRecyclerView.setAdapter(mBreedsRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetRaceBean petRaceBean = (PetRaceBean)parent.getAdapter().getItem(position);
                // Row 0 returns a PetBreedBean that carries only the placeholder's name, plus
                // race_id 0, and closes this screen.
                if (position == 0) {
                    PetBreedBean petBreedBean = new PetBreedBean();
                    petBreedBean.name = petRaceBean.name;

                    Intent intent = new Intent();
                    intent.putExtra("result", petBreedBean);
                    intent.putExtra("race_id", 0);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The race id, name and icon are passed on so the breed chooser can show that
                    // race; the result comes back under REQUEST_CODE_CHOICE_FILTER_BREED.
                    PetBreedChoiceThreeActivity.launch(getActivity(),
                            REQUEST_CODE_CHOICE_FILTER_BREED, petRaceBean.id, petRaceBean.name, petRaceBean.icon, true, true);
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every exit path: the back button, a row 0 pick, or a forwarded breed result.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        mLastController = PetController.getInstance().getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {
            @Override
            public void onCacheComplete(Controller ctrler, GetPetRacesBean data, Object... params) {
                // Clearing first means a cache hit followed by onNext rebuilds the list rather
                // than adding the races twice. For example, 3 cached races give 4 rows.
                mPetRaceBeans.clear();
                PetRaceBean bean = new PetRaceBean();
                bean.name = "不限";
                mPetRaceBeans.add(bean);
                // A null or empty race list leaves just the placeholder row.
                if (data.races != null && !data.races.isEmpty()) {
                    mPetRaceBeans.addAll(data.races);
                }
                mBreedsRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNext(Controller ctrler, GetPetRacesBean data, Object... params) {
                mPetRaceBeans.clear();
                PetRaceBean bean = new PetRaceBean();
                bean.name = "不限";
                mPetRaceBeans.add(bean);

                // Unlike the cache path, an empty list is added as is, which has the same effect.
                if (data.races != null) {
                    mPetRaceBeans.addAll(data.races);
                }
                mBreedsRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Controller ctrler, ClientException e) {
                // The list is left as it was. If nothing has loaded yet, a later onCheckData call
                // requests again because the list is still empty.
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("宠物种族");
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
        // Passes the breed chooser's intent straight to this screen's caller. A cancelled breed
        // choice leaves this screen open so another race can be picked.
        if (requestCode == REQUEST_CODE_CHOICE_FILTER_BREED && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Caches the row's view lookups and is stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class BreedViewHolder {
        public SimpleDraweeView icon;
        public TextView name;

        public BreedViewHolder(View itemView) {
            icon = (SimpleDraweeView)itemView.findViewById(R.id.icon);
            name = (TextView)itemView.findViewById(R.id.name);
        }
    }

    private class BreedsRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetRaceBeans.size();
        }

        @Override
        public PetRaceBean getItem(int position) {
            return mPetRaceBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler relies on position, never on id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BreedViewHolder holder = null;
            if (convertView == null) {
                // Inflated without a parent, so it is only attached when the ListView adds the
                // row.
                convertView = mLayoutInflater.inflate(R.layout.wiki_choice_pet_race_list_item, null);
                holder = new BreedViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BreedViewHolder)convertView.getTag();
            }

            PetRaceBean bean = mPetRaceBeans.get(position);
            // The placeholder row shows a bundled drawable. Passing the old controller lets Fresco
            // reuse the recycled view's controller when switching images.
            if (position == 0) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.all_breed_icon).build();
                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.icon.getController())
                        .build();
                holder.icon.setController(draweeController);
            } else {
                // Other rows load the 160-size WebP URL built from the race's icon field.
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.icon)));
            }
            holder.name.setText(bean.name);
            return convertView;
        }
    }
}
