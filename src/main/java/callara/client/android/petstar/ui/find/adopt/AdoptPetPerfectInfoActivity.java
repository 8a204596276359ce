/*
 * Collects the health details and a free-text description for a pet being put up for adoption,
 * then forwards them to AdoptPublishActivity. It runs in one of two modes, chosen by the
 * "jumpType" extra: publish, which starts from a PetBean, or update, which starts from an existing
 * AdoptDetailBean. onCreate reads the bean, then initData fills the pet summary and pre-selects
 * the sterilization, immunity and deworming options. Each option group is three mutually exclusive
 * TextViews whose selected state mirrors an int field. Tapping the title bar's right button hands
 * those ints and the description to the next screen.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarEditText;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdoptPetPerfectInfoActivity extends PetstarActivity {
    /**
     * Intent extra keys for the serialized bean; the mode itself travels under the literal key
     * "jumpType", not under a constant.
     */
    public static final String PET_BEAN = "pet_bean";
    public static final String ADOPT_DETAIL_BEAN = "adopt_detail_bean";

    /**
     * Values stored under "jumpType"; any value other than TYPE_PUBLISH is handled as an update.
     */
    public static final int TYPE_PUBLISH = 1;
    public static final int TYPE_UPDATE  = 2;

    /**
     * Codes shared by all three option groups: 1 means no, 2 means yes and 3 means unknown.
     */
    private static final int STERILIZATION_Y = 2;
    private static final int STERILIZATION_N = 1;
    private static final int STERILIZATION_UNKNOWN = 3;

    private static final int IMMUNE_Y = 2;
    private static final int IMMUNE_N = 1;
    private static final int IMMUNE_UNKNOWN = 3;

    private static final int WORMS_Y = 2;
    private static final int WORMS_N = 1;
    private static final int WORMS_UNKNOWN = 3;

    /**
     * Current choice per group, using the codes above; 0 means nothing is chosen yet, and that 0
     * is still passed on by next() if the user never taps an option.
     */
    private int mSterilization = 0;
    private int mImmune = 0;
    private int mWorms = 0;

    private int mJumpType;
    private PetBean mPetBean;
    private AdoptDetailBean mAdoptDetailBean;

    /**
     * Set by initImmune from cached pet notices in publish mode and read afterwards by
     * initInsectRepellent, so the two must run in that order.
     */
    private boolean isImmune = false;
    private boolean isWorms = false;

    private TitleBar mTitleBar;
    private TextView mSterilizationY;
    private TextView mSterilizationN;
    private TextView mSterilizationUnknown;
    private TextView mImmuneY;
    private TextView mImmuneN;
    private TextView mImmuneUnknown;
    private TextView mWormsY;
    private TextView mWormsN;
    private TextView mWormsUnknown;
    private PetstarEditText mDescriptionEdit;

    /**
     * Publish entry point; does nothing when the caller is null. A null petBean still starts the
     * activity, which then finishes itself in onCreate.
     */
    public static void launchToPublish(Activity from, PetBean petBean) {
        if (null != from) {
            Intent intent = new Intent(from, AdoptPetPerfectInfoActivity.class);
            intent.putExtra(PET_BEAN, petBean);
            intent.putExtra("jumpType", TYPE_PUBLISH);
            from.startActivity(intent);
        }
    }

    /**
     * Update entry point; a null adoptDetailBean likewise makes onCreate finish at once.
     */
    public static void launchToUpdate(Activity from, AdoptDetailBean adoptDetailBean) {
        if (null != from) {
            Intent intent = new Intent(from, AdoptPetPerfectInfoActivity.class);
            intent.putExtra(ADOPT_DETAIL_BEAN, adoptDetailBean);
            intent.putExtra("jumpType", TYPE_UPDATE);
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adopt_pet_perfect_info);
        // A missing mode extra falls back to publish, so a bare Intent needs PET_BEAN to avoid
        // finishing immediately.
        mJumpType = getIntent().getIntExtra("jumpType", TYPE_PUBLISH);
        if (mJumpType == TYPE_PUBLISH) {
            mPetBean = (PetBean) this.getIntent().getSerializableExtra(PET_BEAN);
            // Returning right after finish() keeps the init steps from dereferencing a null bean.
            if (mPetBean == null) {
                finish();
                return;
            }
        } else {
            mAdoptDetailBean = (AdoptDetailBean) this.getIntent().getSerializableExtra(ADOPT_DETAIL_BEAN);
            if (mAdoptDetailBean == null) {
                finish();
                return;
            }
        }
        // initData must run after initView and the title bar setup, because it looks up the option
        // views and the description editor that next() later reads.
        initTitleBar();
        initView();
        initData();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Reports a fixed event id to the statistics service once creation has completed.
        ServicesStatistics.addStatisticEvent(14029);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("完善资料");
        mTitleBar.setRightView("下一步");
        // The right-hand title button is the only way forward to the publish screen; the left one
        // just closes this screen.
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                next();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        /** 监听键盘是否弹出 */
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Resizes the scroll view so its content stays reachable above the soft keyboard.
        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(AdoptPetPerfectInfoActivity.this), new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int softkeyHeight) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView
                        .getLayoutParams();
                // Visible height is screen height minus keyboard height minus the title bar's
                // bottom edge; for example 1920 - 800 - 200 gives 920.
                lp.height = ScreenUtils.getScreenHeight(AdoptPetPerfectInfoActivity.this)
                        - softkeyHeight - mTitleBar.getBottom();
                scrollView.setLayoutParams(lp);
            }

            @Override
            public void onKeyBoardHide() {
                // On hide the height goes back to the full screen height rather than to the
                // layout's original value.
                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView
                        .getLayoutParams();
                lp.height = ScreenUtils.getScreenHeight(AdoptPetPerfectInfoActivity.this);
                scrollView.setLayoutParams(lp);
            }
        });
    }

    private void initData() {
        if (mJumpType == TYPE_PUBLISH) {
            initBasicInfo(mPetBean);
        } else {
            // In update mode the summary comes from the pet embedded in the adoption record.
            initBasicInfo(mAdoptDetailBean.pet);
        }
        initOtherInfo();
    }

    private void next() {
        // The description is trimmed here and then passed through StringUtils.filterSpace before
        // being forwarded.
        String text = mDescriptionEdit.getText().toString().trim();
        if (mJumpType == TYPE_PUBLISH) {
            if (mPetBean != null) {
                // Publish mode forwards only the pet id, while update mode below forwards the
                // whole adoption record.
                AdoptPublishActivity.launchToPublish(getActivity(), mPetBean.id, mSterilization, mImmune, mWorms, StringUtils.filterSpace(text));
            }
        } else {
            if (mAdoptDetailBean != null) {
                AdoptPublishActivity.launchToUpdate(getActivity(), mAdoptDetailBean, mSterilization, mImmune, mWorms, StringUtils.filterSpace(text));
            }
        }
    }

    private void initBasicInfo(PetBean petBean) {
        SimpleDraweeView icon = (SimpleDraweeView) findViewById(R.id.icon);
        TextView name = (TextView) findViewById(R.id.name_tv);
        TextView breed = (TextView) findViewById(R.id.breed_tv);
        TextView gender = (TextView) findViewById(R.id.gender_tv);
        TextView age = (TextView) findViewById(R.id.age_tv);
        String avatar = petBean.icon;
        // Only URLs that begin with "http" are rewritten to the 160-pixel WebP variant; any other
        // non-empty value is parsed as a URI unchanged.
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        icon.setImageURI(UriUtils.parseUri(avatar));
        name.setText(petBean.name);
        breed.setText(petBean.breed.name);
        // Gender code 1 shows "GG"; every other value, including unset ones, shows "MM".
        gender.setText(petBean.gender == 1 ? "GG" : "MM");
        age.setText(TimeUtils.getPetAge(petBean.birthday));
    }

    private void initOtherInfo() {
        mSterilizationY = (TextView) findViewById(R.id.sterilization_y);
        mSterilizationN = (TextView) findViewById(R.id.sterilization_n);
        mSterilizationUnknown = (TextView) findViewById(R.id.sterilization_unknown);
        mImmuneY = (TextView) findViewById(R.id.immune_y);
        mImmuneN = (TextView) findViewById(R.id.immune_n);
        mImmuneUnknown = (TextView) findViewById(R.id.immune_unknown);
        mWormsY = (TextView) findViewById(R.id.worms_y);
        mWormsN = (TextView) findViewById(R.id.worms_n);
        mWormsUnknown = (TextView) findViewById(R.id.worms_unknown);
        mDescriptionEdit = (PetstarEditText) findViewById(R.id.description_edit);
        // In update mode the editor is pre-filled with the saved introduction when it has one.
        if (mJumpType == TYPE_UPDATE && mAdoptDetailBean != null && !TextUtils.isEmpty(mAdoptDetailBean.introduce)) {
            mDescriptionEdit.setText(mAdoptDetailBean.introduce);
        }
        // Order matters: initImmune sets isWorms, which initInsectRepellent reads.
        initSterilization();
        initImmune();
        initInsectRepellent();
    }

    private void initSterilization() {
        if (mJumpType == TYPE_PUBLISH) {
            // In publish mode a pet value of 2 selects yes and 1 selects no; any other value
            // leaves the group unselected with mSterilization at 0.
            if (mPetBean.sterilization == IMMUNE_Y) {
                mSterilization = STERILIZATION_Y;
                mSterilizationY.setSelected(true);
            } else if (mPetBean.sterilization == IMMUNE_N) {
                mSterilization = STERILIZATION_N;
                mSterilizationN.setSelected(true);
            }
        } else {
            // In update mode the stored code is copied as is, so a value outside 1 to 3 is kept in
            // the field while no view is highlighted.
            mSterilization = mAdoptDetailBean.sterilization;
            if (mAdoptDetailBean.sterilization == STERILIZATION_N) {
                mSterilizationN.setSelected(true);
            } else if (mAdoptDetailBean.sterilization == STERILIZATION_Y) {
                mSterilizationY.setSelected(true);
            } else if (mAdoptDetailBean.sterilization == STERILIZATION_UNKNOWN) {
                mSterilizationUnknown.setSelected(true);
            }
        }
        // Each tap changes state only if the choice differs, then highlights the tapped view and
        // clears the other two.
        mSterilizationY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mSterilization != STERILIZATION_Y) {
                    mSterilization = STERILIZATION_Y;
                    setViewSelChange(mSterilizationY, mSterilizationN, mSterilizationUnknown);
                }
            }
        });
        mSterilizationN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mSterilization != STERILIZATION_N) {
                    mSterilization = STERILIZATION_N;
                    setViewSelChange(mSterilizationN, mSterilizationUnknown, mSterilizationY);
                }
            }
        });
        mSterilizationUnknown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mSterilization != STERILIZATION_UNKNOWN) {
                    mSterilization = STERILIZATION_UNKNOWN;
                    setViewSelChange(mSterilizationUnknown, mSterilizationY, mSterilizationN);
                }
            }
        });
    }

    private void initImmune() {
        if (mJumpType == TYPE_PUBLISH) {
            // Publish mode infers immunity and deworming from the pet detail cached in the
            // logged-in account's local store, not from the PetBean.
            CacheResult<GetPetDetailBean> mCacheResult = getLoginAccount().getLocalPetStore().getPetDetail(mPetBean.id);
            // A missing cache entry, detail or notice list, or an empty list, leaves both flags
            // false.
            if (mCacheResult != null && mCacheResult.result != null && mCacheResult.result.notices != null && !mCacheResult.result.notices.isEmpty()) {
                for (PetNoticeBean notice : mCacheResult.result.notices) {
                    // A notice of type 1 marks the pet as immunized and type 2 as dewormed; other
                    // types are ignored, and several notices can set both flags.
                    if (notice.type == 1) {
                        isImmune = true;
                    } else if (notice.type == 2) {
                        isWorms = true;
                    }
                }
            }
            // Notices can only pre-select yes; without a matching notice the group stays at 0 with
            // nothing highlighted.
            if (isImmune) {
                mImmune = IMMUNE_Y;
                mImmuneY.setSelected(true);
            }
        } else {
            // Update mode copies the stored immunity code and highlights the matching view,
            // exactly as for sterilization.
            mImmune = mAdoptDetailBean.immunity;
            if (mAdoptDetailBean.immunity == IMMUNE_N) {
                mImmuneN.setSelected(true);
            } else if (mAdoptDetailBean.immunity == IMMUNE_Y) {
                mImmuneY.setSelected(true);
            } else if (mAdoptDetailBean.immunity == IMMUNE_UNKNOWN) {
                mImmuneUnknown.setSelected(true);
            }
        }
        mImmuneY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mImmune != IMMUNE_Y) {
                    mImmune = IMMUNE_Y;
                    setViewSelChange(mImmuneY, mImmuneN, mImmuneUnknown);
                }
            }
        });
        mImmuneN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mImmune != IMMUNE_N) {
                    mImmune = IMMUNE_N;
                    setViewSelChange(mImmuneN, mImmuneUnknown, mImmuneY);
                }
            }
        });
        mImmuneUnknown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mImmune != IMMUNE_UNKNOWN) {
                    mImmune = IMMUNE_UNKNOWN;
                    setViewSelChange(mImmuneUnknown, mImmuneY, mImmuneN);
                }
            }
        });
    }

    private void initInsectRepellent() {
        if (mJumpType == TYPE_PUBLISH) {
            // Publish mode mirrors immunity: a type 2 notice pre-selects yes, otherwise nothing is
            // selected.
            if (isWorms) {
                mWorms = WORMS_Y;
                mWormsY.setSelected(true);
            }
        } else {
            // Update mode takes the saved deworming code from the adoption record's
            // inDisinfestation field.
            mWorms = mAdoptDetailBean.inDisinfestation;
            if (mAdoptDetailBean.inDisinfestation == WORMS_N) {
                mWormsN.setSelected(true);
            } else if (mAdoptDetailBean.inDisinfestation == WORMS_Y) {
                mWormsY.setSelected(true);
            } else if (mAdoptDetailBean.inDisinfestation == WORMS_UNKNOWN) {
                mWormsUnknown.setSelected(true);
            }
        }
        mWormsY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mWorms != WORMS_Y) {
                    mWorms = WORMS_Y;
                    setViewSelChange(mWormsY, mWormsN, mWormsUnknown);
                }
            }
        });
        mWormsN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mWorms != WORMS_N) {
                    mWorms = WORMS_N;
                    setViewSelChange(mWormsN, mWormsUnknown, mWormsY);
                }
            }
        });
        mWormsUnknown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mWorms != WORMS_UNKNOWN) {
                    mWorms = WORMS_UNKNOWN;
                    setViewSelChange(mWormsUnknown, mWormsY, mWormsN);
                }
            }
        });
    }

    /**
     * Marks the first view selected and the other two unselected; the order of the last two
     * arguments does not matter.
     */
    private void setViewSelChange(TextView viewClick, TextView viewOther1, TextView viewOther2) {
        viewClick.setSelected(true);
        viewOther1.setSelected(false);
        viewOther2.setSelected(false);
    }
}
