package callara.client.android.petstar.ui.find.tools;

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

import callara.client.android.library.bean.KnowledgeBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 疾病百科: without a race it lists the pet races, and a race opens this screen again for that
 * race, which lists its diseases; a disease opens its wiki page.
 */
public class DiseaseWikiChoiceRaceActivity extends PetstarActivity {

    private long mRaceId;
    private final List<PetRaceBean> mPetRaceBeans = new ArrayList<>();
    private final List<KnowledgeBean> mDiseaseBeans = new ArrayList<>();
    private final ItemsAdapter mItemsAdapter = new ItemsAdapter();
    private LayoutInflater mLayoutInflater;
    private Controller mLastController;

    public static void launch(Activity activity) {
        launch(activity, 0, null);
    }

    private static void launch(Activity activity, long raceId, String raceName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, DiseaseWikiChoiceRaceActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("raceName", raceName));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRaceId = getIntent().getLongExtra("raceId", 0);
        setContentView(R.layout.activity_wiki_choice_pet_race);
        mLayoutInflater = LayoutInflater.from(this);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(mRaceId > 0 ? getIntent().getStringExtra("raceName") + "疾病" : "疾病百科");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.breed_recycler_view);
        listView.setAdapter(mItemsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mRaceId > 0) {
                    KnowledgeBean disease = mDiseaseBeans.get(position);
                    PublicWebViewActivity.launchDiseaseWiki(getActivity(), disease.redirectUrl, disease.name);
                } else {
                    PetRaceBean race = mPetRaceBeans.get(position);
                    launch(getActivity(), race.id, race.name);
                }
            }
        });
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mRaceId > 0 && mDiseaseBeans.isEmpty()) {
            mLastController = FindController.getInstance().getDiseaseList(getLoginAccount(), true, mRaceId, new Listener<GetDiseasesBean>() {
                @Override
                public void onCacheComplete(Controller controller, GetDiseasesBean result, Object... params) {
                    setDiseases(result);
                }

                @Override
                public void onNext(Controller controller, GetDiseasesBean result, Object... params) {
                    setDiseases(result);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            });
        } else if (mRaceId <= 0 && mPetRaceBeans.isEmpty()) {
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
    }

    private void setRaces(GetPetRacesBean result) {
        mPetRaceBeans.clear();
        if (result != null && result.races != null) {
            mPetRaceBeans.addAll(result.races);
        }
        mItemsAdapter.notifyDataSetChanged();
    }

    private void setDiseases(GetDiseasesBean result) {
        mDiseaseBeans.clear();
        if (result != null && result.diseases != null) {
            mDiseaseBeans.addAll(result.diseases);
        }
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private class ItemsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRaceId > 0 ? mDiseaseBeans.size() : mPetRaceBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return mRaceId > 0 ? mDiseaseBeans.get(position) : mPetRaceBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.wiki_choice_pet_race_list_item, parent, false);
            }
            String icon;
            String name;
            if (mRaceId > 0) {
                icon = mDiseaseBeans.get(position).icon;
                name = mDiseaseBeans.get(position).name;
            } else {
                icon = mPetRaceBeans.get(position).icon;
                name = mPetRaceBeans.get(position).name;
            }
            ((SimpleDraweeView) convertView.findViewById(R.id.icon)).setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(icon)));
            ((TextView) convertView.findViewById(R.id.name)).setText(name);
            return convertView;
        }
    }
}
