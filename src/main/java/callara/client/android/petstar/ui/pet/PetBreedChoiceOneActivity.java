package callara.client.android.petstar.ui.pet;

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

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * First step of the breed choice: the pet races. A race opens PetBreedChoiceTwoActivity, whose
 * chosen PetBreedBean ("result") is passed back as this page's result.
 */
public class PetBreedChoiceOneActivity extends PetstarActivity {

    private static final int REQUEST_CODE_CHOICE_TWO = 0x8001;

    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<>();
    private final RacesAdapter mRacesAdapter = new RacesAdapter();
    private LayoutInflater mLayoutInflater;
    private Controller mLastController;

    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceOneActivity.class), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki_choice_pet_race);
        mLayoutInflater = LayoutInflater.from(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("宠物种族");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.breed_recycler_view);
        listView.setAdapter(mRacesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetRaceBean race = mRacesAdapter.getItem(position);
                PetBreedChoiceTwoActivity.launch(getActivity(), REQUEST_CODE_CHOICE_TWO, (int) race.id, race.name);
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        mLastController = PetController.getInstance().getPetRaces(getLoginAccount(), new Listener<GetPetRacesBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPetRacesBean result, Object... params) {
                setRaces(result);
            }

            @Override
            public void onNext(Controller controller, GetPetRacesBean result, Object... params) {
                setRaces(result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    private void setRaces(GetPetRacesBean result) {
        mPetRaceBeans.clear();
        if (result.races != null) {
            mPetRaceBeans.addAll(result.races);
        }
        mRacesAdapter.notifyDataSetChanged();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_TWO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class RacesAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.wiki_choice_pet_race_list_item, null);
            }
            PetRaceBean race = getItem(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.icon)).setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(race.icon)));
            ((TextView) convertView.findViewById(R.id.name)).setText(race.name);
            return convertView;
        }
    }
}
