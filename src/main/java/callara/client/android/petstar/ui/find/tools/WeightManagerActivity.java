package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.WeightTestBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.PetBreedChoiceOneActivity;
import callara.client.android.petstar.ui.publicview.ChoicePetAgeWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

/**
 * 体重管理: the user picks the breed, gender and age and enters the weight; the server's verdict is
 * shown below the button.
 */
public class WeightManagerActivity extends PetstarActivity {

    private static final int REQUEST_CODE_CHOICE_BREED = 0x8102;

    private TitleBar mTitleBar;
    private Controller mLastController;
    private TextView mBreedTextView;
    private TextView mBoyView;
    private TextView mGirlView;
    private TextView mAgeTextView;
    private EditText mWeightEdit;
    private TextView mResultView;

    private PetBreedBean mBreed;
    /** 1 公, 2 母; 0 until chosen. */
    private int mGender;
    /** Age in months; 0 until chosen. */
    private int mMonth;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, WeightManagerActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_manager);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("体重管理");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mBreedTextView = (TextView) findViewById(R.id.breed_txt);
        mBoyView = (TextView) findViewById(R.id.gender_boy);
        mGirlView = (TextView) findViewById(R.id.gender_girl);
        mAgeTextView = (TextView) findViewById(R.id.age_txt);
        mWeightEdit = (EditText) findViewById(R.id.weight_edit);
        mResultView = (TextView) findViewById(R.id.result);

        getUIModule().setViewInertOnClickListener(R.id.breed_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });
        mBoyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                setGender(1);
            }
        });
        mGirlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                setGender(2);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.age_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoicePetAgeWindow window = new ChoicePetAgeWindow(getActivity());
                window.setOnChoiceCityListener(new ChoicePetAgeWindow.OnChoiceBirthMonthListener() {
                    @Override
                    public void onChoice(ChoicePetAgeWindow window, int choiceAge, String ageText) {
                        mMonth = choiceAge;
                        mAgeTextView.setText(ageText);
                    }
                });
                window.show(mTitleBar, mMonth);
            }
        });
        findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                weightTest();
            }
        });
    }

    private void setGender(int gender) {
        mGender = gender;
        mBoyView.setTextColor(getResources().getColor(gender == 1 ? R.color.vi : R.color.black));
        mGirlView.setTextColor(getResources().getColor(gender == 2 ? R.color.vi : R.color.black));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK && data != null) {
            PetBreedBean breed = (PetBreedBean) data.getSerializableExtra("result");
            if (breed != null) {
                mBreed = breed;
                mBreedTextView.setText(breed.name);
            }
        }
    }

    private void weightTest() {
        float weight;
        try {
            weight = Float.parseFloat(mWeightEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            weight = 0;
        }
        if (mBreed == null) {
            ToastUtils.show(getContext(), "请选择品种");
            return;
        } else if (mGender == 0) {
            ToastUtils.show(getContext(), "请选择性别");
            return;
        } else if (mMonth == 0) {
            ToastUtils.show(getContext(), "请选择年龄");
            return;
        } else if (weight <= 0) {
            ToastUtils.show(getContext(), "请输入体重");
            return;
        }
        mLastController = FindController.getInstance().weightTest(getLoginAccount(), mBreed.raceId, mBreed.id, mGender, mMonth, weight,
                new Listener<WeightTestBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在处理中,请稍候...", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mLastController != null) {
                                    mLastController.cancelController();
                                    mLastController = null;
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(Controller controller, WeightTestBean result, Object... otherResults) {
                        getDialogModule().dismissDialog();
                        if (result != null) {
                            mResultView.setText(result.result);
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException cause) {
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), cause.getDetail());
                    }
                });
    }
}
