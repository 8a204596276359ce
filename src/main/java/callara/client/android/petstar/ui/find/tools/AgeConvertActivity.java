/*
 * Lets the user pick dog or cat, enter a dog's size and age or a cat's age, and have the server
 * convert that age to a human age. Each picker stores its choice in an int field, where 0 means
 * nothing has been chosen yet, and shows its text in a label. The done button checks the fields
 * for the current pet type, sends them through FindController, and keeps the returned Controller
 * in mLastController so that closing the progress dialog cancels the request. On success it opens
 * AgeConvertResultActivity with the labels' text and the returned bean.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ChoicePetAgeWindow;
import callara.client.android.petstar.ui.publicview.ChoicePetWeightWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

public class AgeConvertActivity extends PetstarActivity {

    /** 犬 */
    public static final int PET_TYPE_DOG = 1;
    /** 猫 */
    public static final int PET_TYPE_CAT = 2;

    private TitleBar mTitleBar;
    private Controller mLastController;

    private TextView mDogChoiceView;
    private TextView mCatChoiceView;
    private TextView mDogWeightTextView;
    private TextView mDogAgeTextView;
    private TextView mCatAgeTextView;
    private Button mDoneButton;

    /**
     * Starts as dog, which matches the dog tab being the one shown on entry; the two tab listeners
     * below are the only places that change it.
     */
    private int mPetType = PET_TYPE_DOG;
    /**
     * The weight, dog month and cat month fields stay 0 until a picker reports a choice, and the
     * done button treats 0 as "not chosen".
     */
    private int mDefaultDogWeight;
    private int mDefaultDogMonth;
    private int mDefaultCatMonth;

    /**
     * A null activity is ignored, so the page simply does not open.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_convert);
        initTitleBar();
        mDogChoiceView = (TextView) findViewById(R.id.dog);
        mCatChoiceView = (TextView) findViewById(R.id.cat);
        mDogWeightTextView = (TextView) findViewById(R.id.dog_weight_txt);
        mDogAgeTextView = (TextView) findViewById(R.id.dog_age_txt);
        mCatAgeTextView = (TextView) findViewById(R.id.cat_age_txt);
        mDoneButton = (Button) findViewById(R.id.done);

        // The dog and cat tabs switch mPetType and the visible input panel together, so the done
        // button always validates the panel the user can see.
        mDogChoiceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mPetType = PET_TYPE_DOG;
                findViewById(R.id.dog_content).setVisibility(View.VISIBLE);
                findViewById(R.id.cat_content).setVisibility(View.GONE);
                mDogChoiceView.setTextColor(getResources().getColor(R.color.vi));
                mCatChoiceView.setTextColor(getResources().getColor(R.color.black));
            }
        });

        mCatChoiceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mPetType = PET_TYPE_CAT;
                findViewById(R.id.dog_content).setVisibility(View.GONE);
                findViewById(R.id.cat_content).setVisibility(View.VISIBLE);
                mDogChoiceView.setTextColor(getResources().getColor(R.color.black));
                mCatChoiceView.setTextColor(getResources().getColor(R.color.vi));
            }
        });

        // Each tap creates a new picker window and passes it the stored value, which is 0 on the
        // first open. The chosen int goes into the field used for the request, and the picker's
        // string goes into the label later sent to the result page.
        getUIModule().setViewInertOnClickListener(R.id.dog_weight_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoicePetWeightWindow window = new ChoicePetWeightWindow(getActivity());
                window.setOnChoiceWeightListener(new ChoicePetWeightWindow.OnChoiceWeightListener() {
                    @Override
                    public void onChoice(ChoicePetWeightWindow window, int weight, String weightString) {
                        mDefaultDogWeight = weight;
                        mDogWeightTextView.setText(weightString);
                    }
                });
                window.show(mTitleBar, mDefaultDogWeight);
            }
        });

        // The dog and cat age pickers share one window class but write to separate fields, so
        // switching tabs keeps each pet's choice.
        getUIModule().setViewInertOnClickListener(R.id.dog_age_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoicePetAgeWindow window = new ChoicePetAgeWindow(getActivity());
                window.setOnChoiceCityListener(new ChoicePetAgeWindow.OnChoiceBirthMonthListener() {
                    @Override
                    public void onChoice(ChoicePetAgeWindow window, int choiceAge, String ageText) {
                        mDogAgeTextView.setText(ageText);
                        mDefaultDogMonth = choiceAge;
                    }
                });
                window.show(mTitleBar, mDefaultDogMonth);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.cat_age_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoicePetAgeWindow window = new ChoicePetAgeWindow(getActivity());
                window.setOnChoiceCityListener(new ChoicePetAgeWindow.OnChoiceBirthMonthListener() {
                    @Override
                    public void onChoice(ChoicePetAgeWindow window, int choiceAge, String ageText) {
                        mCatAgeTextView.setText(ageText);
                        mDefaultCatMonth = choiceAge;
                    }
                });
                window.show(mTitleBar, mDefaultCatMonth);
            }
        });

        // Checks run in order and stop at the first missing value. For a dog, weight is checked
        // before month, so if both are unset only the size prompt appears. For a cat, only the
        // month is required.
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                if (mPetType == PET_TYPE_DOG) {
                    if (mDefaultDogWeight == 0) {
                        ToastUtils.show(getContext(), "请选择狗狗体型");
                        return;
                    } else if (mDefaultDogMonth == 0) {
                        ToastUtils.show(getContext(), "请选择狗狗年龄");
                        return;
                    }
                } else if (mPetType == PET_TYPE_CAT) {
                    if (mDefaultCatMonth == 0) {
                        ToastUtils.show(getContext(), "请选择猫猫年龄");
                        return;
                    }
                }
                // The dog weight is sent for both pet types. For a cat it is whatever the weight
                // picker last set, or 0. The month argument is chosen by pet type. The returned
                // Controller is stored so the dialog's dismiss listener can cancel it.
                mLastController = FindController.getInstance().ageConvert(
                        getLoginAccount(),
                        mPetType,
                        mDefaultDogWeight,
                        mPetType == PET_TYPE_DOG ? mDefaultDogMonth : mDefaultCatMonth,
                        new Listener<AgeConvertBean>() {
                            @Override
                            public void onStart(Controller controller) {
                                // When the progress dialog is dismissed, the stored request is
                                // cancelled and the field cleared, so a second dismissal does
                                // nothing more.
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
                            public void onNext(Controller controller, AgeConvertBean ageConvertBean, Object... optionalArgs) {
                                getDialogModule().dismissDialog();
                                if (mPetType == PET_TYPE_DOG) {
                                    AgeConvertResultActivity.launch(getActivity(), mPetType, mDogAgeTextView.getText().toString(), mDogWeightTextView.getText().toString(), ageConvertBean);
                                } else if (mPetType == PET_TYPE_CAT) {
                                    AgeConvertResultActivity.launch(getActivity(), mPetType, mCatAgeTextView.getText().toString(), ageConvertBean);
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException cause) {
                                getDialogModule().dismissDialog();
                                ToastUtils.show(getContext(), cause.getDetail());
                            }
                        }
                );
            }
        });
    }

    /**
     * The back button on the title bar closes this page, and the right-side view is hidden.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("年龄转换");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
    }
}
