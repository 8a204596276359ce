/*
 * Shows the signed-in user's profile and lets each field be edited, either by opening a per-field
 * editor screen or, for a few fields, by fetching data or uploading first. onCreate binds the
 * views and click handlers and subscribes to the common event bus, and onPostCreate fills the
 * screen from the account. The account and profile-completeness change events later refill the
 * screen or the progress bar. Avatar upload, address loading and authentication loading share one
 * in-flight controller field, and the progress dialog of each request cancels that controller when
 * the dialog is dismissed. The city picker returns through onActivityResult, which stores the
 * chosen location and sends a city update.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.OccupationBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AccountInfoCompletenessEvent;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.person.WantPetBreedActivity;
import callara.client.android.petstar.ui.publicview.ChoiceFeedMonthWindow;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.petstar.ui.webview.AuthConditionWebViewActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Each refresh reads the current login account afresh instead of caching profile values, so an
 * edit made elsewhere shows up once a refresh runs.
 */
public class AccountInfoActivity extends PetstarActivity {

    /** 选择市区 */
    private static final int REQUEST_CODE_CHOICE_CITY = 12289;

    private TitleBar mTitleBar;
    private SimpleDraweeView mIconImageView;
    private TextView mNickNameView;
    private TextView mUidView;
    private LevelView mLevelView;
    private TextView mGenderView;
    private TextView mLocationView;
    private TextView mAgeView;
    private TextView mSignView;
    private TextView mAuthenticationView;
    private TextView mAffectiveView; // 感情状态
    private TextView mOccupationView; // 职业
    private TextView mHoroscopeView; // 星座
    private TextView mHauntText; // 经常出没
    private TextView mInterestText; // 主人喜欢

    private View mIconLayout;
    private View mNickNameLayout;
    private View mGenderLayout;
    private View mSignLayout;
    private View mAgeLayout;
    private View mReceiveAddressLayout; // 收货地址
    private View mLocationLayout;
    private View mQrCodeLayout;
    private View mAuthenticationLayout;
    private View mAffectiveLayout;
    private View mOccupationLayout;
    private View mHoroscopeLayout;
    private View mHauntLayout;
    private View mInterestLayout;
    private View mProgressLayout;//资料信息完成度
    private ChoiceFeedMonthWindow mFeedMonthWindow; //养宠时长选择

    private ProgressBar mInfoCompleteProgress;//资料信息进度
    private TextView mInfoCompleteProgressText;//资料信息百分比
    private TextView mInfoCompleteProgressGold;//完善资料奖励

    /**
     * Province and city chosen or resolved for this screen; null until refreshCityView resolves
     * the account's city or the picker returns one, and passed to the location editor as its
     * starting value.
     */
    private ClientLocation mCurrentLocation;

    /**
     * The one request whose progress dialog is showing; the authentication and address paths
     * cancel the previous one before starting, and every dismiss listener cancels and clears it.
     */
    private Controller mLastController;

    /**
     * Null-safe entry point that opens this screen without expecting a result.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AccountInfoActivity.class));
        }
    }

    /**
     * Opens the screen for a result under the caller's request code and adds a boolean
     * "completeTask" extra set to true.
     */
    public static void launchCompleteTask(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, AccountInfoActivity.class).putExtra("completeTask", true), requestCode);
        }
    }

    private TextView mPetFeedYearsText;
    private TextView mWantBreedsText;
    private View mPetFeedYearsLayout;
    private View mWantBreedsLayout;

    /**
     * Visitor accounts are sent away at once, before any layout is set or the bus registration
     * happens, so the rest of setup runs only for signed-in users.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getLoginAccount().isVistor()) {
            finish();
        } else {
            setContentView(R.layout.activity_me_info);

            mProgressLayout = findViewById(R.id.progress_layout);
            mIconImageView = (SimpleDraweeView) findViewById(R.id.icon);
            mNickNameView = (TextView) findViewById(R.id.nickname);
            mUidView = (TextView) findViewById(R.id.uid);
            mLevelView = (LevelView) findViewById(R.id.level);
            mGenderView = (TextView) findViewById(R.id.gender);
            mLocationView = (TextView) findViewById(R.id.location);
            mSignView = (TextView) findViewById(R.id.sign);
            // Caps the signature width at the screen width minus 120dp so a long signature stays
            // inside the row; for example a 1080px-wide screen at density 3 gives 1080 - 360 =
            // 720px.
            mSignView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120));
            mAgeView = (TextView) findViewById(R.id.age);
            mAuthenticationView = (TextView) findViewById(R.id.authentication);
            // Same cap as the signature, for the authentication description.
            mAuthenticationView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120));

            mAffectiveView = (TextView) findViewById(R.id.affective);
            mOccupationView = (TextView) findViewById(R.id.occupation);
            mHoroscopeView = (TextView) findViewById(R.id.horoscope);

            // Must run before the feed-month window is wired, because that window's show call
            // anchors on mTitleBar.
            initTitleBar();

            mIconLayout = findViewById(R.id.icon_layout);
            mNickNameLayout = findViewById(R.id.name_layout);
            mGenderLayout = findViewById(R.id.gender_layout);
            mSignLayout = findViewById(R.id.sign_layout);
            mReceiveAddressLayout = findViewById(R.id.address_layout);
            mLocationLayout = findViewById(R.id.city_layout);
            mQrCodeLayout = findViewById(R.id.qrcode_layout);
            mHauntLayout = findViewById(R.id.haunt_layout);

            mInfoCompleteProgress = (ProgressBar) findViewById(R.id.info_complete_progress);
            mInfoCompleteProgressText = (TextView) findViewById(R.id.info_complete_progress_text);
            mInfoCompleteProgressGold = (TextView) findViewById(R.id.info_complete_progress_gold);

            mHauntText = (TextView) findViewById(R.id.haunt_text);
            mInterestText = (TextView) findViewById(R.id.my_interest_text);
            mPetFeedYearsText = (TextView) findViewById(R.id.pet_feed_year_text);
            mWantBreedsText = (TextView) findViewById(R.id.my_want_pet_text);
            mAuthenticationLayout = findViewById(R.id.authentication_layout);
            mAffectiveLayout = findViewById(R.id.affective_layout);
            mOccupationLayout = findViewById(R.id.occupation_layout);
            mAgeLayout = findViewById(R.id.age_layout);
            mHoroscopeLayout = findViewById(R.id.horoscope_layout);
            mInterestLayout = findViewById(R.id.my_interest_layout);
            mWantBreedsLayout = findViewById(R.id.my_want_pet_layout);
            mPetFeedYearsLayout = findViewById(R.id.pet_feed_year_layout);


            // The level row is wired through the UI module instead of a field, so it has no layout
            // field here and is handled only by its case in the click listener.
            getUIModule().setViewInertOnClickListener(R.id.level_layout, mOnClickListener);
            mIconLayout.setOnClickListener(mOnClickListener);
            mNickNameLayout.setOnClickListener(mOnClickListener);
            mGenderLayout.setOnClickListener(mOnClickListener);
            mSignLayout.setOnClickListener(mOnClickListener);
            mReceiveAddressLayout.setOnClickListener(mOnClickListener);
            mLocationLayout.setOnClickListener(mOnClickListener);
            mQrCodeLayout.setOnClickListener(mOnClickListener);
            mIconImageView.setOnClickListener(mOnClickListener);
            mAuthenticationLayout.setOnClickListener(mOnClickListener);
            mAffectiveLayout.setOnClickListener(mOnClickListener);
            mOccupationLayout.setOnClickListener(mOnClickListener);
            mAgeLayout.setOnClickListener(mOnClickListener);
            mHoroscopeLayout.setOnClickListener(mOnClickListener);
            mPetFeedYearsLayout.setOnClickListener(mOnClickListener);
            mWantBreedsLayout.setOnClickListener(mOnClickListener);
            mInterestLayout.setOnClickListener(mOnClickListener);
            mHauntLayout.setOnClickListener(mOnClickListener);

            // Lets the user pick how many months they have kept pets; the pick is sent as a month
            // count.
            mFeedMonthWindow = new ChoiceFeedMonthWindow(getContext());
            mFeedMonthWindow.setChoiceWeightListener(new ChoiceFeedMonthWindow.OnChoiceMothListener() {

                @Override
                public void onChoiceMonth(int feedMonth) {
                    // Dismisses first, then sends the update; only a failure is reported, as a
                    // toast of the error detail, and nothing here redraws the text on success.
                    mFeedMonthWindow.dismiss();
                    UserController.getInstance().updatePetLife(getLoginAccount(), feedMonth, new Listener<Boolean>() {

                        @Override
                        public void onError(Controller controller, ClientException clientException) {
                            super.onError(controller, clientException);
                            ToastUtils.show(getActivity(), clientException.getDetail());
                        }
                    });
                }
            });

            // Registered only for non-visitor accounts; finish() or onDestroy() unregisters.
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        }
    }

    /**
     * Runs the first fill after onCreate has bound every view, so the refresh methods can write to
     * them.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Fills every account-backed field; refreshCityView then overwrites the location text with
        // "province city" when a location is already known.
        refreshAccountInfo();
        refreshCityView();
    }

    /**
     * One listener serves every row; it dispatches on the clicked view's id across two switches
     * whose case ids do not overlap, so a click matches at most one case.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClickNotFast(View v) {
            switch (v.getId()) {
                case R.id.haunt_layout:
                    EditHauntsActivity.launch(AccountInfoActivity.this);
                    break;
                case R.id.my_interest_layout:
                    EditInterestActivity.launch(AccountInfoActivity.this);
                    break;
            }
            switch (v.getId()) {
                case R.id.icon:
                    // Tapping the avatar image opens a full image viewer, while tapping the
                    // surrounding row opens the avatar picker menu instead.
                    ShowImagesActivity.launch(getActivity(), getLoginAccount().getAvatar());
                    break;
                case R.id.gender_layout:
                    EditGenderActivity.launch(getActivity());
                    break;
                case R.id.age_layout:
                    EditAgeActivity.launch(getActivity());
                    break;
                case R.id.icon_layout:
                    // The picker hands the chosen image back through onChoiceImage.
                    getPickerModule().showAvatarActionMenu();
                    break;
                case R.id.name_layout:
                    EditNickNameActivity.launch(getActivity());
                    break;
                case R.id.qrcode_layout:
                    QRcodeActivity.launch(getActivity());
                    break;
                case R.id.address_layout:
                    gotoEditAddress();
                    break;
                case R.id.city_layout:
                    // Starts the location editor for a result with the current location as its
                    // starting point; the choice comes back under REQUEST_CODE_CHOICE_CITY.
                    EditLocationActivity.launch(getActivity(), mCurrentLocation, REQUEST_CODE_CHOICE_CITY);
                    break;
                case R.id.sign_layout:
                    EditSignActivity.launch(getActivity());
                    break;
                case R.id.affective_layout:
                    EditAffectiveActivity.launch(getActivity());
                    break;
                case R.id.occupation_layout:
                    EditOccupationActivity.launch(getActivity());
                    break;
                case R.id.horoscope_layout:
                    EditHoroscopeActivity.launch(getActivity());
                    break;
                case R.id.level_layout:
                    Account account = getLoginAccount();
                    // Builds the level page URL from the avatar URL run through getS100PicUrl, the
                    // nickname, the active-day count, today's activity value and the
                    // authentication flag.
                    String levelUrl = WebUrlConfig.getLevelUrl(ImageDisplayer.getS100PicUrl(account.getAvatar()), account.getNickName(), account.getActiveDay(), account.getTodayActive(), account.isAuthFlag());
                    PublicWebViewActivity.launch(getActivity(), levelUrl, "我的等级");
                    break;
                case R.id.authentication_layout:
                    gotoEditAuthInfo();
                    break;
                case R.id.my_want_pet_layout: {
                    WantPetBreedActivity.launch(AccountInfoActivity.this);
                    // The statistics event is recorded after the breed screen is started, on every
                    // tap of this row.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13039));
                }

                break;
                case R.id.pet_feed_year_layout: {
                    // Anchors the month window on the title bar and preselects the account's
                    // stored pet-life month count.
                    mFeedMonthWindow.show(mTitleBar, getLoginAccount().getPetLife());
                    break;
                }
            }
        }
    };

    /**
     * Fetches the user's authentication data and chooses the next screen from it, showing a
     * cancellable progress dialog while the request runs.
     */
    private void gotoEditAuthInfo() {
        // Cancels any earlier request so only one result can open a screen.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = UserController.getInstance().getAuthInfo(getLoginAccount(), new Listener<AuthInfoBean>() {

            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("加载认证信息...", new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog by hand cancels the request, so neither onNext nor
                        // onError runs afterwards.
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, AuthInfoBean result, Object... others) {
                // Clears the field before dismissing the dialog, so the dismiss listener finds
                // null and does not cancel the request that just finished.
                mLastController = null;
                getDialogModule().dismissDialog();
                // A null result, or one whose phone, real name, company and identity card are all
                // empty, counts as no data and leads to the conditions page; any one non-empty
                // field opens the editor prefilled with the result.
                if (result == null || (TextUtils.isEmpty(result.phone) && TextUtils.isEmpty(result.realName) && TextUtils.isEmpty(result.company) && TextUtils.isEmpty(result.identityCard))) {
                    AuthConditionWebViewActivity.launch(getActivity());
                } else {
                    EditAuthenticationActivity.launch(getActivity(), result);
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                mLastController = null;
                getDialogModule().dismissDialog();
                // This one error code still opens the authentication form, given the error detail
                // string instead of a bean; any other error only shows its detail as a toast.
                if (e.getCode() == 6303) {//直接进入认证填写页
                    EditAuthenticationActivity.launch(getActivity(),e.getDetail());
                } else {
                    ToastUtils.show(getActivity(), e.getDetail());
                }
            }
        });
    }

    /**
     * Records a statistics event, then loads the saved delivery address with the same
     * single-request and cancel-on-dismiss pattern as gotoEditAuthInfo.
     */
    private void gotoEditAddress() {
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13029));
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = UserController.getInstance().getDeliveryAddress(getLoginAccount(), new Listener<DeliveryAddressBean>() {

            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("加载收货地址...", new DialogInterface.OnDismissListener() {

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
            public void onNext(Controller controller, DeliveryAddressBean result, Object... others) {
                // Cleared before the dismiss so the finished request is not cancelled; the result
                // is passed to the editor as received, even when null.
                mLastController = null;
                getDialogModule().dismissDialog();
                EditReceiveAddressActivity.launch(getActivity(), result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                mLastController = null;
                getDialogModule().dismissDialog();
                // Any failure shows a fixed message instead of the error detail.
                ToastUtils.show(AccountInfoActivity.this, "加载收货地址失败");
            }
        });
    }

    @Override
    public void finish() {
        // Unregisters on finish() as well as in onDestroy, so no event refreshes the views once
        // the screen starts to close.
        super.finish();

        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Back arrow on the left closes the screen through finish(), the right view is hidden, and the
     * title text is set here.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("个人信息");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Copies every account field onto its view; for enum-like fields, out-of-range or unset values
     * become empty text instead of raising an error.
     */
    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        String smallIcon = account.getAvatar();
        // Only values starting with "http" are turned into a WebP 320 URL; anything else, such as
        // a local path, goes to the view unchanged.
        if (!TextUtils.isEmpty(smallIcon) && smallIcon.indexOf("http") == 0) {
            smallIcon = ImageDisplayer.getWebP320PicUrl(account.getAvatar());
        }
        mIconImageView.setImageURI(UriUtils.parseUri(smallIcon));
        mNickNameView.setText(account.getNickName());
        mUidView.setText(String.valueOf(account.getUid()));
        mLevelView.setLevel(account.getLevel());
        // Any account that is not a boy is shown as female; there is no unset case.
        mGenderView.setText(account.isBoy() ? "男" : "女");
        if (TextUtils.isEmpty(account.getSignText())) {
            mSignView.setText("未填写");
        } else {
            mSignView.setText(Helper.trimSpaceBetweenWrap(account.getSignText()));
        }
        // A city id of zero or below leaves the location text as it was.
        if (account.getCityId() > 0) {
            mLocationView.setText(account.getCityName());
        }
        // An age of zero or below, such as from a missing birthday, shows empty text instead of
        // "0岁".
        int age = TimeUtils.getUserAge(account.getBirthday());
        if (age > 0) {
            mAgeView.setText(age + "岁");
        } else {
            mAgeView.setText("");
        }
        if (TextUtils.isEmpty(account.getAuthExplain())) {
            mAuthenticationView.setText("");
        } else {
            mAuthenticationView.setText(account.getAuthExplain());
        }
        // Stored values are 1-based; for example a stored 1 selects index 0 of the editor's string
        // table, while a stored 0 gives -1 and shows empty text.
        int affective = account.getAffective() - 1;
        if (affective < 0 || affective >= EditAffectiveActivity.sAffectiveStr.length) {
            mAffectiveView.setText("");
        } else {
            mAffectiveView.setText(EditAffectiveActivity.sAffectiveStr[affective]);
        }
        int horoscope = account.getHoroscope() - 1;
        if (horoscope < 0 || horoscope >= EditHoroscopeActivity.sHoroscopeStr.length) {
            mHoroscopeView.setText("");
        } else {
            mHoroscopeView.setText(EditHoroscopeActivity.sHoroscopeStr[horoscope]);
        }
        // Run here as well as on the completeness event, so the bar matches the account on every
        // full refresh.
        refreshProgress();
        // The occupation name is looked up by id through a callback, so the text is set only when
        // the listener runs.
        BusinessControllers.getInstance().getOccupationById(getLoginAccount(), getLoginAccount().getOccupation(), new Listener<OccupationBean>() {

            @Override
            public void onNext(Controller controller, OccupationBean occupationBean, Object... others) {
                super.onNext(controller, occupationBean, others);
                mOccupationView.setText(occupationBean.name);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                mOccupationView.setText("");
            }
        });

        mInterestText.setText(account.getInterest());
        mHauntText.setText(account.getHaunts());
        // Joins the wanted breed names with "、"; for example three breeds A, B and C show as
        // "A、B、C". A null list leaves the text unchanged, and an empty list sets empty text.
        StringBuilder sb = new StringBuilder();
        if (account.getWantBreedIds() != null) {
            for (int i = 0; i < account.getWantBreedIds().size(); i++) {
                sb.append(account.getWantBreedIds().get(i).name);
                if (i < account.getWantBreedIds().size() - 1) {
                    sb.append("、");
                }
            }
            mWantBreedsText.setText(sb);
        }


        // Pet life is a month count: 0 shows empty, 12 or more shows whole years by integer
        // division, and anything else shows months. For example 30 gives 30 / 12 = 2, so "2年", and
        // 8 gives "8个月".
        int petLIfe = account.getPetLife();
        if (petLIfe == 0) {
            mPetFeedYearsText.setText("");
        } else {
            String petStr = "";
            if (petLIfe >= 12) {
                petStr = petLIfe / 12 + "年";
            } else {
                petStr = petLIfe + "个月";
            }
            mPetFeedYearsText.setText(petStr);
        }

    }

    /**
     * Resolves the account's city into a full ClientLocation only while none is known, and
     * afterwards shows the location as "province city".
     */
    private void refreshCityView() {
        if (mCurrentLocation == null) {
            Account account = getLoginAccount();
            BusinessControllers.getInstance().getCityById(account, account.getCityId(), new Listener<CityBean>() {

                @Override
                public void onNext(Controller controller, CityBean cityBean, Object... others) {
                    super.onNext(controller, cityBean, others);
                    // A city whose province cannot be found leaves mCurrentLocation null, so the
                    // location text keeps whatever refreshAccountInfo put there.
                    ProvinceBean provinceBean = BusinessControllers.getInstance().getProvinceByCityIdSync(cityBean.cityID);
                    ClientLocation clientLocation = new ClientLocation();
                    if (provinceBean != null) {
                        clientLocation.provinceName = provinceBean.provinceName;
                        clientLocation.provinceId = provinceBean.provinceID;
                        clientLocation.provincePosition = BusinessControllers.getInstance().getProvincePositionByNameSync(clientLocation.provinceName);
                        clientLocation.cityName = cityBean.name;
                        clientLocation.cityId = cityBean.cityID;
                        // Both picker positions are looked up by name so the location editor can
                        // open on this province and city.
                        clientLocation.cityPosition = BusinessControllers.getInstance().getCityPositionByNameSync(clientLocation.cityName);
                        mCurrentLocation = clientLocation;
                    }
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    super.onError(controller, e);

                }
            });
        }
        // Shows the text only when a location is already known when this check runs, either from
        // an earlier resolve or if the lookup listener ran before getCityById returned.
        if (mCurrentLocation != null) {
            mLocationView.setText(mCurrentLocation.provinceName + " " + mCurrentLocation.cityName);
        }
    }

    /**
     * Called by the common event bus on the main thread while this screen is registered; it
     * redraws every account field.
     */
    public void onEventMainThread(AccountInfoChangeEvent event) {
        refreshAccountInfo();
    }

    /**
     * Redraws only the completeness bar, for changes that affect the percentage alone.
     */
    public void onEventMainThread(AccountInfoCompletenessEvent event) {
        refreshProgress();
    }

    /**
     * Hides the completeness bar at exactly 100; any other value shows it with the same text,
     * reward coins and progress. For example 40 sets the text to "资料已完善40%，完善所有资料可获 ", the coin
     * count in its own view, and the bar to 40.
     */
    private void refreshProgress() {
        Account account = getLoginAccount();
        if (account.getcompleteness() == 100) {//资料完整 信息完成度隐藏
            mProgressLayout.setVisibility(View.GONE);
        } else if (account.getcompleteness() > 0) {//已经填写资料
            mProgressLayout.setVisibility(View.VISIBLE);
            mInfoCompleteProgressText.setText("资料已完善" + account.getcompleteness() + "%，完善所有资料可获 ");
            mInfoCompleteProgressGold.setText("" + account.getCompletenessCoin());
            mInfoCompleteProgress.setProgress(account.getcompleteness());
        } else {//资料没有填写
            mProgressLayout.setVisibility(View.VISIBLE);
            mInfoCompleteProgressText.setText("资料已完善" + account.getcompleteness() + "%，完善所有资料可获 ");
            mInfoCompleteProgressGold.setText("" + account.getCompletenessCoin());
            mInfoCompleteProgress.setProgress(account.getcompleteness());
        }
    }

    /**
     * Handles only the city picker result; a cancelled pick keeps the earlier location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CHOICE_CITY:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the location as a Serializable under "clientLocation",
                    // which replaces the current one before the update is sent.
                    mCurrentLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
                    // Sends only the city id, with a null listener, so neither success nor failure
                    // is reported here, and this method does not redraw the location text.
                    UserController.getInstance().updateCity(getLoginAccount(), mCurrentLocation.cityId, null);
                }
                break;
        }
    }

    /**
     * Receives the image picked from the avatar menu, uploads it, then saves the uploaded result
     * as the new avatar; a null uri does nothing.
     */
    @Override
    public void onChoiceImage(Uri uri) {
        if (uri != null) {
            // Stored in the shared controller field so that dismissing the upload dialog cancels
            // the upload.
            mLastController = UploadController.getInstance().uploadFile(getLoginAccount(), 1, uri.getPath(), new Listener<String>() {

                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("正在上传...", new DialogInterface.OnDismissListener() {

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
                public void onNext(Controller controller, String result, Object... others) {
                    // Cleared before the dismiss so the completed upload is not cancelled by the
                    // dismiss listener.
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    // Passes both the local path and the uploaded string to the avatar update,
                    // with a null listener, so only the upload's own errors are reported.
                    UserController.getInstance().updateAvatar(getLoginAccount(), uri.getPath(), result, null);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    // Shows a fixed failure message instead of the error detail.
                    ToastUtils.show(getContext(), "上传失败");
                }

            });
        }
    }
}
