package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import callara.client.android.library.bean.KnowledgeBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.petstar.ui.pet.ChoiceRaceActivity;
import callara.client.android.petstar.ui.pet.IconNameAdapter;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;

/**
 * 疾病百科: without a race it lists the pet races, and a race opens this screen again for that
 * race, which lists its diseases; a disease opens its wiki page.
 */
public class DiseaseWikiChoiceRaceActivity extends ChoiceRaceActivity {

    private long mRaceId;
    private final IconNameAdapter<KnowledgeBean> mDiseasesAdapter = new IconNameAdapter<KnowledgeBean>() {
        @Override
        protected String getIcon(KnowledgeBean item) {
            return item.icon;
        }

        @Override
        protected String getName(KnowledgeBean item) {
            return item.name;
        }
    };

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
        mRaceId = getIntent().getLongExtra("raceId", 0);
        super.onCreate(savedInstanceState);
        if (mRaceId > 0) {
            mListView.setAdapter(mDiseasesAdapter);
        }
    }

    @Override
    protected String getTitleText() {
        return mRaceId > 0 ? getIntent().getStringExtra("raceName") + "疾病" : "疾病百科";
    }

    @Override
    protected void onItemClick(int position) {
        if (mRaceId > 0) {
            KnowledgeBean disease = mDiseasesAdapter.getItem(position);
            PublicWebViewActivity.launchDiseaseWiki(getActivity(), disease.redirectUrl, disease.name);
        } else {
            PetRaceBean race = mRacesAdapter.getItem(position);
            launch(getActivity(), race.id, race.name);
        }
    }

    @Override
    protected Controller loadItems() {
        if (mRaceId <= 0) {
            return super.loadItems();
        }
        return FindController.getInstance().getDiseaseList(getLoginAccount(), true, mRaceId, new ItemsListener<GetDiseasesBean>() {
            @Override
            protected void setItems(GetDiseasesBean result) {
                mDiseasesAdapter.setItems(result.diseases);
            }
        });
    }
}
