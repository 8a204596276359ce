package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.bean.MedicineCalculateBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

/**
 * 用药计算: works out a dog's or cat's dose from its weight and the adult human dose. The title
 * bar's right view opens the medicine box of the chosen pet type.
 */
public class DrugsDosageActivity extends PetstarActivity {

    private Controller mLastController;
    private TextView mDogChoiceView;
    private TextView mCatChoiceView;
    private EditText mWeightEdit;
    private EditText mAdultDosageEdit;
    private TextView mResultView;
    private int mPetType = AgeConvertActivity.PET_TYPE_DOG;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, DrugsDosageActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drugs_dosage);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("用药计算");
        titleBar.setRightView("药箱");
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                DrugsListActivity.launch(getActivity(), mPetType);
            }
        });
        mDogChoiceView = (TextView) findViewById(R.id.dog);
        mCatChoiceView = (TextView) findViewById(R.id.cat);
        mWeightEdit = (EditText) findViewById(R.id.weight_edit);
        mAdultDosageEdit = (EditText) findViewById(R.id.adult_dosage_edit);
        mResultView = (TextView) findViewById(R.id.result);
        mDogChoiceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                setPetType(AgeConvertActivity.PET_TYPE_DOG);
            }
        });
        mCatChoiceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                setPetType(AgeConvertActivity.PET_TYPE_CAT);
            }
        });
        findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                calculate();
            }
        });
    }

    private void setPetType(int petType) {
        mPetType = petType;
        mResultView.setText("");
        mDogChoiceView.setTextColor(getResources().getColor(petType == AgeConvertActivity.PET_TYPE_DOG ? R.color.vi : R.color.black));
        mCatChoiceView.setTextColor(getResources().getColor(petType == AgeConvertActivity.PET_TYPE_CAT ? R.color.vi : R.color.black));
    }

    private void calculate() {
        float weight;
        float adultDosage;
        try {
            weight = Float.parseFloat(mWeightEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            weight = 0;
        }
        try {
            adultDosage = Float.parseFloat(mAdultDosageEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            adultDosage = 0;
        }
        if (weight <= 0) {
            ToastUtils.show(getContext(), "请输入宠物体重");
            return;
        } else if (adultDosage <= 0) {
            ToastUtils.show(getContext(), "请输入成人用量");
            return;
        }
        mLastController = FindController.getInstance().medicineCalculate(getLoginAccount(), weight, mPetType, adultDosage,
                new Listener<MedicineCalculateBean>() {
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
                    public void onNext(Controller controller, MedicineCalculateBean result, Object... otherResults) {
                        getDialogModule().dismissDialog();
                        if (result != null) {
                            mResultView.setText(String.format("建议用量：%.2fmg", result.dosage));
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
