package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;

import callara.client.android.library.bean.PetRaceBean;

/**
 * First step of the breed choice: the pet races. A race opens PetBreedChoiceTwoActivity, whose
 * chosen PetBreedBean ("result") is passed back as this page's result.
 */
public class PetBreedChoiceOneActivity extends ChoiceRaceActivity {

    private static final int REQUEST_CODE_CHOICE_TWO = 0x8001;

    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceOneActivity.class), requestCode);
        }
    }

    @Override
    protected String getTitleText() {
        return "宠物种族";
    }

    @Override
    protected void onItemClick(int position) {
        PetRaceBean race = mRacesAdapter.getItem(position);
        PetBreedChoiceTwoActivity.launch(getActivity(), REQUEST_CODE_CHOICE_TWO, (int) race.id, race.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_TWO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
