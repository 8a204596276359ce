/*
 * Filter screen for nearby pets that lets the user pick one gender and one breed and returns them
 * to the caller as Intent extras. launch opens it for a result. The breed row opens
 * NearPetFilterChoiceRaceActivity, whose result fills in the breed fields, and the three gender
 * buttons act as one exclusive choice. The right title button sends everything back with
 * RESULT_OK, while the left one just finishes. Fields that are never set keep their defaults, so a
 * caller can get breed id 0, a null name and gender -1.
 */
package callara.client.android.petstar.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class NearPetFilterActivity extends PetstarActivity {


    /**
     * Extra keys the caller uses to read the picks from the Intent set on confirm.
     */
    public static final String BREED_ID = "breed_id";
    public static final String BREED_NAME = "breed_name";
    public static final String GENDER_TYPE = "gender_type";
    public static final String RACE_ID = "race_id";


    private final static int REQUEST_CODE_CHOICE_BREED = 12290;

    /**
     * Values stored in mGender and returned under GENDER_TYPE.
     */
    private final static int GANDER_OTHER = 0;
    private final static int GANDER_BOY = 1;
    private final static int GANDER_GIRL = 2;

    private long mBreedId;
    private long mRaceId;
    private String mBreedName;
    private TitleBar mTitleBar;
    private TextView mSexboyView;
    private TextView mSexGrilView;
    private TextView mSexOtherView;
    private TextView mBreedNameView;
    private int mGender = -1;//-1 未选择；0 其他；1 男；2 女

    /**
     * A null Activity is ignored. The caller receives the picks in onActivityResult under the
     * requestCode it passed here.
     */
    public static void launch(Activity context, int requestCode) {
        if (context != null) {
            Intent intent = new Intent(context, NearPetFilterActivity.class);
            context.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_near_pet_fillter);
        initView();
    }

    private void initView() {
        initTitleBar();

        mSexboyView = (TextView) findViewById(R.id.sex_boy);
        mSexGrilView = (TextView) findViewById(R.id.sex_girl);
        mSexOtherView = (TextView) findViewById(R.id.sex_other);
        mBreedNameView = (TextView) findViewById(R.id.breed_name);

        // The chosen breed comes back through onActivityResult with REQUEST_CODE_CHOICE_BREED.
        getUIModule().setViewInertOnClickListener(R.id.breed_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NearPetFilterChoiceRaceActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        mSexboyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The clicked view goes first and the other two after it, so the clicked one is
                // highlighted and the rest are reset.
                sexViewOnClick(mSexboyView, mSexGrilView, mSexOtherView, GANDER_BOY);
            }
        });
        mSexGrilView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                sexViewOnClick(mSexGrilView, mSexOtherView, mSexboyView, GANDER_GIRL);
            }
        });
        mSexOtherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                sexViewOnClick(mSexOtherView, mSexboyView, mSexGrilView, GANDER_OTHER);
            }
        });
    }

    /**
     * Tapping the gender already selected does nothing, so a choice can be changed but never
     * cleared back to -1. Otherwise the clicked view gets white text on the highlighted
     * background, and the other two get black text on white.
     */
    private void sexViewOnClick(TextView viewClick, TextView viewOther1, TextView viewOther2, int gander) {

        if (mGender != gander) {
            mGender = gander;
            viewClick.setTextColor(getResources().getColor(R.color.ffffff));
            viewClick.setBackgroundResource(R.drawable.corners_507daf_bg);
            viewOther1.setTextColor(getResources().getColor(R.color.black));
            viewOther1.setBackgroundResource(R.drawable.corners_white_background);
            viewOther2.setTextColor(getResources().getColor(R.color.black));
            viewOther2.setBackgroundResource(R.drawable.corners_white_background);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("筛选");
        mTitleBar.setRightView("确定");

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // All four extras are sent even when unset; with only a gender picked, for
                // example, the caller gets breed id 0, race id 0 and a null name.
                Intent intent = new Intent();
                intent.putExtra(BREED_NAME, mBreedName);
                intent.putExtra(BREED_ID, mBreedId);
                intent.putExtra(RACE_ID, mRaceId);
                intent.putExtra(GENDER_TYPE, mGender);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Finishing without setResult leaves the result at RESULT_CANCELED, so the caller
                // receives no picks.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the breed chooser is handled. It must carry a PetBreedBean
        // under "result"; its name is shown, and its id, raceId and name are kept for the confirm
        // Intent.
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK) {
            PetBreedBean breedBean = (PetBreedBean) data.getSerializableExtra("result");
            mBreedNameView.setText(breedBean.name);
            mBreedId = breedBean.id;
            mRaceId = breedBean.raceId;
            mBreedName = breedBean.name;
        }
    }
}
