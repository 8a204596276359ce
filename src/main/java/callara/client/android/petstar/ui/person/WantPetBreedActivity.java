package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.PetBreedChoiceOneActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

/**
 * The breeds the login user would like to keep. "添加" picks one more through the breed choice,
 * a tap on a row removes it; every change is saved at once.
 */
public class WantPetBreedActivity extends PetstarActivity {

    private static final int REQUEST_CODE_CHOICE_BREED = 0x3002;

    private final List<PetBreedBean> mBreeds = new ArrayList<>();
    private final BreedsAdapter mAdapter = new BreedsAdapter();
    private View mEmptyView;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, WantPetBreedActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_want_pet_breed);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("想养的宠物");
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightView("添加");
        titleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });
        mEmptyView = findViewById(R.id.empty);
        ListView listView = (ListView) findViewById(R.id.want_breed_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBreeds.remove(position);
                save();
            }
        });
        if (getLoginAccount().getWantBreedIds() != null) {
            mBreeds.addAll(getLoginAccount().getWantBreedIds());
        }
        refresh();
    }

    private void refresh() {
        mEmptyView.setVisibility(mBreeds.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void save() {
        refresh();
        UserController.getInstance().updateWantBreeds(getLoginAccount(), new ArrayList<>(mBreeds), new Listener<Boolean>() {
            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK && data != null) {
            PetBreedBean breed = (PetBreedBean) data.getSerializableExtra("result");
            for (PetBreedBean bean : mBreeds) {
                if (bean.id == breed.id) {
                    return;
                }
            }
            mBreeds.add(breed);
            save();
        }
    }

    private class BreedsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBreeds.size();
        }

        @Override
        public PetBreedBean getItem(int position) {
            return mBreeds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.space_edit_location_list_item, parent, false);
                ((TextView) convertView.findViewById(R.id.point)).setText("移除");
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).name);
            return convertView;
        }
    }
}
