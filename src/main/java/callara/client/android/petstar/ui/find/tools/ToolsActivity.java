/*
 * Shows the pet handbook menu, where each tile opens another screen: breed wiki, disease wiki, age
 * conversion and weight management as native screens, and disease self-check and pet training as
 * web pages at URLs from WebUrlConfig. Every tap goes through OnClickListener.onClickNotFast, and
 * the title bar's back button closes the screen.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;

import java.io.Serializable;

/**
 * 宠物宝典
 */
public class ToolsActivity extends PetstarActivity {
    public enum LaunchMode implements Serializable {
        BreedWiki,
    }

    private View mBreedWikiLayout;

    private View mDiseaseWikiLayout;

    private View mAgeConvertLayout;

    private View mWeightCheckingLayout;

    private TitleBar mTitleBar;

    /**
     * Does nothing when activity is null; no extras are passed.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ToolsActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        initTitleBar();
        // Breed wiki, disease wiki, age conversion and weight management each launch their own
        // screen, given the current activity.
        mBreedWikiLayout = findViewById(R.id.breed_wiki_layout);
        mBreedWikiLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                BreedWikiChoiceRaceActivity.launch(getActivity());
            }
        });
        mDiseaseWikiLayout = findViewById(R.id.disease_wiki_layout);
        mDiseaseWikiLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                DiseaseWikiChoiceRaceActivity.launch(getActivity());
            }
        });
        // This tile and the training tile are wired by view id through the UI module instead of
        // through a stored view.
        getUIModule().setViewInertOnClickListener(R.id.check_disease_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the disease self-check URL in the shared web view screen, along with the
                // label text passed after it.
                PublicWebViewActivity.launch(ToolsActivity.this, WebUrlConfig.CHECK_DISEASE_URL, "疾病自查");
            }
        });
        mAgeConvertLayout = findViewById(R.id.age_convert_layout);
        mAgeConvertLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AgeConvertActivity.launch(getActivity());
            }
        });
        mWeightCheckingLayout = findViewById(R.id.weight_checking_layout);
        mWeightCheckingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                WeightManagerActivity.launch(getActivity());
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.train_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.TRAIN_URL, "宠物训练");
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The same title text is used by ToolsTypeActivity.
        mTitleBar.setTitleView("养宠宝典");
        // The right-hand view of the title bar is hidden because this screen has no action there.
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Back closes only this screen and returns to the one that launched it.
                finish();
            }
        });
    }

}
