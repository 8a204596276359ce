/*
 * Shows a form in which the logged-in user enters real name, phone, ID card number, organisation,
 * position, an explanation and one proof image, then submits it for verification. The screen opens
 * either with an AuthInfoBean, which pre-fills the fields and records their starting values, or
 * with a pending text, which covers the form with a status message. Submitting checks each field
 * in turn and uploads a newly picked local image first when there is one. It then sends all values
 * and the image path through UserController, and on success returns to the main screen's Me page
 * and posts an AuthSuccessEvent. The recorded starting values and mImageUri are shared with
 * isEdited, which both back paths use to ask before discarding changes.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ContentBean;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.event.AuthSuccessEvent;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.MobileTextWatcher;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class EditAuthenticationActivity extends PetstarActivity {
    /**
     * Intent extra key for the AuthInfoBean that pre-fills the form.
     */
    private static final String AUTHINFOBEAN = "AuthInfoBean";
    /**
     * Request code for the image viewer opened in edit mode; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_CODE_EDIT_IMAGES = 0x7799;

    /**
     * Intent extra key for the pending status text; when present the form is covered by the
     * loading view and the title bar gains a right-hand button.
     */
    private static String USER_AUTH_PENDING_TEXT = "user_auth_is_pending_text";

    private TitleBar mTitleBar;
    private EditText mNameEditView;
    private EditText mIdentityCardEditView;
    private EditText mCompanyEditView;
    private EditText mPhoneEditView;
    private EditText mOccupationEditView;
    private EditText mAuthenticationEditView;
    private SimpleDraweeView mAuthenticationImg;
    private SimpleDraweeView mExamplesImg;
    /**
     * Locally picked proof image not yet uploaded; when non-null, save uploads it first and
     * isEdited reports a change.
     */
    private Uri mImageUri;
    private ScrollView mScrollView;
    private LoadingView mLoadingView;
    private AuthInfoBean mAuthInfoBean;
    private String mPendingText;

    /**
     * Starting values taken from the AuthInfoBean; each stays "" when the bean field is empty, so
     * an untouched empty field, trimmed to "", still compares equal in isEdited.
     */
    private String mInitName="";
    private String mInitPhone="";
    private String mInitIdentityCard="";
    private String mInitCompany="";
    private String mInitOccupation="";
    private String mInitAuthExplain="";
    /**
     * Server path of the first image in the bean; used as the image when no local one is picked
     * and cleared by setAuthenticationImgDefaul.
     */
    private String mInitHttpImageUri="";

    /**
     * Opens the form pre-filled from bean; does nothing when from is null.
     */
    public static void launch(Activity from, AuthInfoBean bean) {
        if (from != null) {
            from.startActivity(new Intent(from, EditAuthenticationActivity.class).putExtra(AUTHINFOBEAN, bean));
        }
    }

    /**
     * Opens the form covered by the pending status text; does nothing when from is null.
     */
    public static void launch(Activity from, String text) {
        if (from != null) {
            from.startActivity(new Intent(from, EditAuthenticationActivity.class).putExtra(USER_AUTH_PENDING_TEXT, text));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bean is read before the views exist, but initData, which uses it, runs only after
        // initView.
        mAuthInfoBean= (AuthInfoBean) getIntent().getSerializableExtra(AUTHINFOBEAN);
        setContentView(R.layout.activity_edit_authentication);
        // Must be read before initTitleBar, which checks it to decide whether to add the
        // right-hand button.
        mPendingText = getIntent().getStringExtra(USER_AUTH_PENDING_TEXT);
        initTitleBar();
        initView();
        if (!TextUtils.isEmpty(mPendingText)) {
            // With a pending text the loading view shows it with the pending icon, and its click
            // listener is removed so tapping it does nothing.
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.setNoDataVisible(mPendingText);
            mLoadingView.setNoDataDrawable(R.drawable.auth_pending_icon);
            mLoadingView.setOnClickListener(null);
        }
        // initData writes into the EditTexts, so it has to follow initView.
        if (mAuthInfoBean!=null){
            initData();
        }
        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(this), new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int hight) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                // Shrinks the scroll view to the space between the title bar and the keyboard,
                // e.g. 1920 screen height minus an 800 keyboard minus a title bar ending at 200
                // gives 920.
                params.height = ScreenUtils.getScreenHeight(getActivity()) - hight - mTitleBar.getBottom();
                mScrollView.setLayoutParams(params);
            }

            @Override
            public void onKeyBoardHide() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                // Once the keyboard hides, the height goes back to the layout's match_parent, the
                // space below the title bar.
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                mScrollView.setLayoutParams(params);
            }
        });
    }

    /**
     * Copies each non-empty bean field into its EditText and into the matching starting value that
     * isEdited compares against.
     */
    private void initData(){
        if (!TextUtils.isEmpty(mAuthInfoBean.realName)){
            mInitName = mAuthInfoBean.realName;
            mNameEditView.setText(mAuthInfoBean.realName);
        }
        if (!TextUtils.isEmpty(mAuthInfoBean.phone)){
            mInitPhone = mAuthInfoBean.phone;
            mPhoneEditView.setText(mAuthInfoBean.phone);
        }
        if (!TextUtils.isEmpty(mAuthInfoBean.identityCard)){
            mInitIdentityCard = mAuthInfoBean.identityCard;
            mIdentityCardEditView.setText(mAuthInfoBean.identityCard);
        }
        if (!TextUtils.isEmpty(mAuthInfoBean.company)){
            mInitCompany = mAuthInfoBean.company;
            mCompanyEditView.setText(mAuthInfoBean.company);
        }
        if (!TextUtils.isEmpty(mAuthInfoBean.occupation)){
            mInitOccupation = mAuthInfoBean.occupation;
            mOccupationEditView.setText(mAuthInfoBean.occupation);
        }
        if (!TextUtils.isEmpty(mAuthInfoBean.authExplain)){
            mInitAuthExplain = mAuthInfoBean.authExplain;
            mAuthenticationEditView.setText(mAuthInfoBean.authExplain);
        }
        // Only the first image is used, and only when the list exists, is non-empty and its first
        // entry is non-empty; the view shows the WebP 160 variant but the raw path is kept for
        // resubmission.
        if (mAuthInfoBean.images!=null&&!mAuthInfoBean.images.isEmpty()&&!TextUtils.isEmpty(mAuthInfoBean.images.get(0))){
            mAuthenticationImg.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mAuthInfoBean.images.get(0))));
            mInitHttpImageUri = mAuthInfoBean.images.get(0);
        }
    }

    private void initView() {
        mScrollView = (ScrollView) findViewById(R.id.scroll);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mNameEditView = (EditText) findViewById(R.id.name_edit);
        mPhoneEditView = (EditText) findViewById(R.id.mobile_edit);
        // The phone field gets MobileTextWatcher; save and isEdited strip spaces from its text
        // before using it.
        mPhoneEditView.addTextChangedListener(new MobileTextWatcher(mPhoneEditView));
        mIdentityCardEditView = (EditText) findViewById(R.id.identityCard_edit);
        mCompanyEditView = (EditText) findViewById(R.id.company_edit);
        mOccupationEditView = (EditText) findViewById(R.id.occupation_edit);
        mAuthenticationEditView = (EditText) findViewById(R.id.authentication_edit);
        mAuthenticationImg = (SimpleDraweeView) findViewById(R.id.img_authentication);
        mExamplesImg = (SimpleDraweeView) findViewById(R.id.img_examples);
        // Both image views are cleared before the example image gets its own controller below.
        mAuthenticationImg.setImageURI(null);
        mExamplesImg.setImageURI(null);
        setExamplesImgDefaul();
        // The submit button's handler is registered through the UI module rather than a view
        // listener.
        getUIModule().setViewInertOnClickListener(R.id.submit, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                save();
            }
        });

        mExamplesImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the large example image by passing a URI string with the res scheme and
                // the drawable's resource id as its path.
                ShowImagesActivity.launch(getActivity(), new Uri
                        .Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.authentication_example_img_big))
                        .build()
                        .toString());
            }
        });

        mAuthenticationImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // With neither a local nor a server image, a tap offers camera or gallery;
                // otherwise it opens the current image in the viewer.
                if (mImageUri==null&&TextUtils.isEmpty(mInitHttpImageUri)){
                    showChoiceImagesActionMenu();
                }else{
                    String[] uris=new String[1];
                    // A local pick takes precedence over the server image, matching the choice
                    // save makes.
                    if (mImageUri!=null){
                        uris[0]=mImageUri.toString();
                    }else {
                        uris[0]=mInitHttpImageUri;
                    }
                    // Opens the viewer in edit mode at index 0; its result comes back to
                    // onActivityResult under REQUEST_CODE_EDIT_IMAGES.
                    ShowImagesActivity.launchToEdit(getActivity(),REQUEST_CODE_EDIT_IMAGES,uris,0);
                }

            }
        });
    }

    /**
     * Checks the fields in screen order and stops at the first failure with a toast, so only one
     * message shows per tap.
     */
    private void save(){
        final String name = mNameEditView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(getActivity(), "请输入您的真实姓名");
            return;
        }

        // Spaces are removed before the checks, so "138 0013 8000" becomes "13800138000", which
        // has 11 digits, starts with 1 and passes.
        final String phone = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(getActivity(), "请输入手机号码");
            return;
        } else if (phone.length() != 11) {
            ToastUtils.show(getContext(), "手机号码位数不对");
            return;
        } else if (!phone.startsWith("1")) {
            ToastUtils.show(getContext(), "手机号码不可用");
            return;
        }

        final String identityCard = mIdentityCardEditView.getText().toString().trim();
        if (TextUtils.isEmpty(identityCard)) {
            ToastUtils.show(getActivity(), "请输入身份证号码");
            return;
        } else if (identityCard.length() != 15&&identityCard.length()!=18){
            ToastUtils.show(getActivity(), "身份证号码格式不对");
            return;
        }

        final String company = mCompanyEditView.getText().toString().trim();
        if (TextUtils.isEmpty(company)) {
            ToastUtils.show(getActivity(), "请输入单位/组织名称");
            return;
        }

        final String occupation = mOccupationEditView.getText().toString().trim();
        if (TextUtils.isEmpty(occupation)) {
            ToastUtils.show(getActivity(), "请输入职位/称号");
            return;
        }

        final String authentication = mAuthenticationEditView.getText().toString().trim();
        if (TextUtils.isEmpty(authentication)) {
            ToastUtils.show(getActivity(), "请填写认证说明");
            return;
        }

        // A proof image is required, but either a new local pick or the server image from the bean
        // is enough.
        if (mImageUri == null&&TextUtils.isEmpty(mInitHttpImageUri)) {
            ToastUtils.show(getActivity(), "请上传证明材料");
            return;
        }

        if (isEdited()){
        }

        // With a local image, the upload runs first and its result string becomes the image path
        // for updateAuthInfo; without one, the stored server path is sent unchanged.
        if (mImageUri!=null){
            UploadController.getInstance().uploadFile(getLoginAccount(), 1, mImageUri.getPath(), new Listener<String>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                    // The progress dialog is opened here for the whole upload-then-update
                    // sequence, which is why updateAuthInfo below is told not to open another.
                    getDialogModule().showProgressDialog("正在提交...",true);
                }

                @Override
                public void onNext(Controller controller, String result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    // Passes false because the upload's progress dialog is still showing;
                    // updateAuthInfo's callbacks dismiss it.
                    updateAuthInfo(false,name,phone,identityCard,company,occupation,authentication,result);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    // On upload failure the dialog is closed and the error detail shown; no update
                    // request is made.
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getActivity(),error.getDetail());
                }
            });
        }else{
            updateAuthInfo(true,name,phone,identityCard,company,occupation,authentication,mInitHttpImageUri);
        }
    }

    /**
     * Sends the validated values with imgPath; showProgessDialog is true only when no upload ran
     * before, so exactly one progress dialog is shown in either path.
     */
    private void updateAuthInfo(final boolean showProgessDialog, final String name, final String phone
            , final String identityCard, final String company, final String occupation
            , final String authentication, final String imgPath){
        UserController.getInstance().updateAuthInfo(getLoginAccount(), name, phone, identityCard, company, occupation, authentication
                , imgPath, new Listener<ContentBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (showProgessDialog){
                            getDialogModule().showProgressDialog("正在提交...",true);
                        }
                    }

                    @Override
                    public void onNext(Controller controller, ContentBean result, Object... otherResults) {
                        // The dialog is dismissed on every response, but the success dialog
                        // appears only when the result has non-empty content; otherwise the user
                        // stays on the form.
                        getDialogModule().dismissDialog();
                        if (result!=null&&!TextUtils.isEmpty(result.content)){
                            showAuthenticationSuccessDialog(result.content);
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        getDialogModule().dismissDialog();
                        // Failure closes the dialog and shows the error detail, leaving the form
                        // filled in for another try.
                        ToastUtils.show(getActivity(),error.getDetail());
                    }
                });
    }

    /**
     * The dialog cannot be cancelled, so leaving goes through the positive button, which opens the
     * Me page, posts AuthSuccessEvent and closes this screen.
     */
    private void showAuthenticationSuccessDialog(String content){
        new MaterialDialog.Builder(getActivity())
                .content(content)
                .cancelable(false)
                .positiveText("确定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        MainActivity.launchToMe(getActivity());
                        EventBusUtil.getInstance().getCommonEventBus().post(new AuthSuccessEvent());
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the image viewer is handled; an empty or missing uris array means
        // the user removed the image.
        if (requestCode==REQUEST_CODE_EDIT_IMAGES&&resultCode == Activity.RESULT_OK) {
            String[] uris = data.getStringArrayExtra("uris");
            // A non-empty result is ignored, so the current image stays as it was.
            if (uris == null || uris.length == 0) {
                setAuthenticationImgDefaul();
            }
        }
    }

    /**
     * Loads the small example drawable into a 64dp square, reusing the view's previous controller.
     */
    private void setExamplesImgDefaul(){
        final ImageRequest request = ImageRequestBuilder
                .newBuilderWithResourceId(R.drawable.authentication_example_img)
                .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                .build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(mExamplesImg.getController())
                .build();
        mExamplesImg.setController(draweeController);
    }
    /**
     * Clears both the local and the server image so save asks for new proof, and shows the add
     * placeholder at 64dp.
     */
    private void setAuthenticationImgDefaul() {
        mImageUri = null;
        mInitHttpImageUri = "";
        final ImageRequest request = ImageRequestBuilder
                .newBuilderWithResourceId(R.drawable.help_public_add_pet)
                .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                .build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(mAuthenticationImg.getController())
                .build();
        mAuthenticationImg.setController(draweeController);
    }

    /**
     * Stores the chosen image as the local one that save will upload, and shows it resized to
     * 64dp; a null URI clears the view instead.
     */
    private void setAuthenticationImgView(Uri imageUri){
        mImageUri = imageUri;
        if(mImageUri!=null){
            final ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(mImageUri)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(mAuthenticationImg.getController())
                    .build();
            mAuthenticationImg.setController(draweeController);
        }else{
            mAuthenticationImg.setImageURI(null);
        }
    }

    @Override
    public void onChoiceImages(List<Uri> uris) {
        if (uris != null && uris.size() > 0) {
            Uri imageUri = uris.get(0);
            setAuthenticationImgView(imageUri);
        }
    }

    @Override
    public void onChoiceImage(Uri uri) {
        if(uri!=null){
            setAuthenticationImgView(uri);
        }
    }

    private void showChoiceImagesActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从手机相册选择")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Index 0 is the take-photo button and index 1 the album button, in the
                        // order given to setOtherButtonTitles.
                        if (index == 0) {
                            File tempFile = getPickerModule().makeLastCameraOutputFile();
                            // A null output file is treated as unavailable external storage and
                            // reported instead of starting the camera.
                            if (tempFile != null) {
                                Intent cameraIntent = IntentUtils.photoCapture(tempFile.getAbsolutePath());
                                // The camera is started only if some activity can handle the
                                // capture intent; otherwise the user is told to take a photo
                                // separately and pick it from the album.
                                if (IntentUtils.isIntentAvailable(getContext(), cameraIntent)) {
                                    // onActivityResult here acts only on the edit-images code;
                                    // this code reaches the parent class through the super call
                                    // there.
                                    startActivityForResult(cameraIntent, 64004);
                                } else {
                                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", 1);
                                }
                            } else {
                                ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                            }
                        } else if (index == 1) {
                            getPickerModule().launchPickerForResult();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("有宠认证");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Title-bar back asks for confirmation only when isEdited reports a change;
                // otherwise it closes directly.
                if (isEdited()){
                    showBackDialog();
                }else{
                    finish();
                }
            }
        });
        // The right-hand button that opens the verification web page exists only in the
        // pending-text mode.
        if (!TextUtils.isEmpty(mPendingText)) {
            mTitleBar.setRightView("说明");
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    PublicWebViewActivity.launch(getActivity(),WebUrlConfig.AUTHENTICATION_URL,"说明");
                }
            });
        }
    }

    /**
     * Compares current trimmed values, with spaces stripped from the phone, against the starting
     * values; a newly picked local image also counts as a change, while the server image path is
     * not compared.
     */
    private boolean isEdited(){
        String name = mNameEditView.getText().toString().trim();
        String phone = mPhoneEditView.getText().toString().trim().replaceAll(" ", "");
        String identityCard = mIdentityCardEditView.getText().toString().trim();
        String company = mCompanyEditView.getText().toString().trim();
        String occupation = mOccupationEditView.getText().toString().trim();
        String authentication = mAuthenticationEditView.getText().toString().trim();

        if (mImageUri!=null||!name.equals(mInitName)||!phone.equals(mInitPhone)||!identityCard.equals(mInitIdentityCard)||!company.equals(mInitCompany)
                ||!occupation.equals(mInitOccupation)||!authentication.equals(mInitAuthExplain)){
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key asks for confirmation only when the isShowTipAndRecommentUser
        // extra is true, which it is by default when absent, and the form is edited; the event is
        // then consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK&&getIntent().getBooleanExtra("isShowTipAndRecommentUser", true)&&isEdited()){
            showBackDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The confirmation cannot be cancelled; the positive button closes the screen without saving,
     * and the negative button has no handler, so the screen stays open.
     */
    private void showBackDialog(){
        new MaterialDialog.Builder(getActivity())
                .content("确定要放弃此次编辑?")
                .cancelable(false)
                .positiveText("确定")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                })
                .show();
    }
}
