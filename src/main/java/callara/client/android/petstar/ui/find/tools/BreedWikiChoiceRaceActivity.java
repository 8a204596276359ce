package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetRaceBean;
import callara.client.android.petstar.ui.pet.ChoiceRaceActivity;
import callara.client.android.petstar.ui.pet.PetBreedChoiceThreeActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;

/**
 * 品种百科: the pet races; a race opens its breed list, and the picked breed opens its wiki page.
 * This list stays open so that another race can be looked up.
 */
public class BreedWikiChoiceRaceActivity extends ChoiceRaceActivity {

    private static final int REQUEST_CODE_CHOICE_BREED = 0x8101;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, BreedWikiChoiceRaceActivity.class));
        }
    }

    @Override
    protected String getTitleText() {
        return "品种百科";
    }

    @Override
    protected void onItemClick(int position) {
        PetRaceBean race = mRacesAdapter.getItem(position);
        PetBreedChoiceThreeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED, race.id, race.name, false, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK && data != null) {
            PetBreedBean breed = (PetBreedBean) data.getSerializableExtra("result");
            if (breed != null) {
                PublicWebViewActivity.launchBreedWiki(getActivity(), breed.id, breed.name);
            }
        }
    }
}
