/*
 * Starts photo, gallery and video flows on the host activity and routes each result back by
 * request code in onActivityResult. Gallery and system-camera images first go through the business
 * controller's rotation step under a progress dialog. Avatar flows open PhotoCropActivity instead,
 * and the crop comes back under REQUEST_CODE_CROP. The only state kept between a launch and its
 * result is mLastCameraPicOutPath, which is set by makeLastCameraOutputFile, kept across
 * recreation by the save and restore callbacks, and cleared after each system-camera result.
 * Images go to PickerMediaModuleCallback until onActivityRelease drops it.
 */
package callara.client.android.petstar.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoMainActivity;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.video.ui.RecordMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

public class PickerModule extends BaseModule {

    /**
     * Request codes that onActivityResult matches on; each is distinct so one branch handles each
     * flow. REQUEST_CODE_PICKER_SINGLE is used both by launchPickerForResult and by the picker
     * share launchers, so their results go through the same branch.
     */
    public static final int REQUEST_CODE_CAMERA = 64000;
    public static final int REQUEST_CODE_PICKER_SINGLE = 64002;
    public static final int REQUEST_CODE_PICKER_MULTI = 64003;
    public static final int REQUEST_CODE_SYSTEM_CAMERA = 64004;
    public static final int REQUEST_CODE_SYSTEM_CAMERA_AND_CROP_AVATAR = 64005;
    public static final int REQUEST_CODE_PICKER_SINGLE_AND_CROP_AVATAR = 64006;
    public static final int REQUEST_CODE_CROP = 64007;

    /**
     * Gives access to the host activity (for launching and toasts) and to the dialog module that
     * shows and hides the progress dialog.
     */
    private ModuleManager mModuleManager;
    /**
     * Set to null by onActivityRelease, so every delivery checks it first; async listeners may
     * finish after release.
     */
    private PickerMediaModuleCallback mPickerMediaModuleCallback;

    /**
     * Absolute path of the file the system camera was told to write to. The camera result is read
     * from this file rather than from the result Intent, so the path has to survive until the
     * result arrives.
     */
    private String mLastCameraPicOutPath;

    public PickerModule(ModuleManager moduleManager, PickerMediaModuleCallback callback) {
        mModuleManager = moduleManager;
        mPickerMediaModuleCallback = callback;
    }

    @Override
    public void onActivityCreateView(View contentView) {

    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
        // The bundle is null on a fresh create; otherwise the path comes back so a camera result
        // that arrives after the activity was recreated still finds its file.
        if (savedInstanceState != null) {
            mLastCameraPicOutPath = savedInstanceState.getString("LastCameraPicOutPath");
        }
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityFinish() {
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // Saved under the same key that onActivityRestoreInstanceState reads; a null path is
        // stored as null and restored as null.
        if (outState != null) {
            outState.putString("LastCameraPicOutPath", mLastCameraPicOutPath);
        }
    }

    @Override
    public void onActivityRelease() {
        // After this, listener callbacks still dismiss the dialog but deliver nothing, because
        // each delivery checks for null.
        mPickerMediaModuleCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The in-app photo screen returns its image URI in the Intent data, and it is delivered
        // without the rotation step.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK && data != null) {
            Uri photoUri = data.getData();
            if (photoUri != null && mPickerMediaModuleCallback != null) {
                mPickerMediaModuleCallback.onChoiceImage(photoUri);
            }
            return;
        }

        // Single pick: only the first entry of the "select_result" list is used, and any others
        // are ignored.
        if (requestCode == REQUEST_CODE_PICKER_SINGLE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> uris = data.getStringArrayListExtra("select_result");
            if (uris != null && !uris.isEmpty()) {
                Uri photoUri = UriUtils.parseUri(uris.get(0));
                if (photoUri != null) {
                    Account account = AccountManager.getInstance().getLoginAccount();
                    // photoUri.getPath() is treated as a local file path, so this only reaches a
                    // real file when the picker returns file paths or file-scheme URIs.
                    BusinessControllers.getInstance().rotationPicReturnFile(account, new File(photoUri.getPath()), new Listener<File>() {
                        @Override
                        public void onStart(Controller controller) {
                            // The false argument is passed on every show call here, and the dialog
                            // stays up until onNext or onError dismisses it.
                            mModuleManager.getDialogModule().showProgressDialog("请稍候...", false);
                        }

                        @Override
                        public void onNext(Controller controller, File result, Object... results) {
                            mModuleManager.getDialogModule().dismissDialog();
                            // Delivered only when FileUtils.checkFile accepts the rotated file; if
                            // it fails, the dialog closes and the callback hears nothing.
                            if (FileUtils.checkFile(result) && mPickerMediaModuleCallback != null) {
                                mPickerMediaModuleCallback.onChoiceImage(Uri.fromFile(result));
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // On error the dialog closes and no callback is made, so the host is
                            // not told the pick failed.
                            mModuleManager.getDialogModule().dismissDialog();
                        }
                    });
                }
            }
            return;
        }

        // Multi pick: entries that UriUtils.parseUri cannot parse are skipped. For example, three
        // strings with one unparseable send two files. If every entry is skipped, an empty list is
        // still passed to the controller.
        if (requestCode == REQUEST_CODE_PICKER_MULTI && resultCode == Activity.RESULT_OK && data != null) {
            List<String> uriStrs = data.getStringArrayListExtra("select_result");
            if (uriStrs != null && !uriStrs.isEmpty()) {
                List<File> files = new ArrayList<>();
                for (int i = 0; i < uriStrs.size(); i++) {
                    Uri photoUri = UriUtils.parseUri(uriStrs.get(i));
                    if (photoUri != null) {
                        files.add(new File(photoUri.getPath()));
                    }
                }
                Account account = AccountManager.getInstance().getLoginAccount();
                BusinessControllers.getInstance().rotationPicReturnFiles(account, files, new Listener<List<File>>() {
                    @Override
                    public void onStart(Controller controller) {
                        mModuleManager.getDialogModule().showProgressDialog("请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, List<File> result, Object... results) {
                        mModuleManager.getDialogModule().dismissDialog();

                        List<Uri> uris = new ArrayList<>();

                        // Unlike the single-image branches, the rotated files are not checked with
                        // FileUtils.checkFile; each one becomes a file URI, in the order the
                        // controller returns them.
                        for (int i = 0; i < result.size(); i++) {
                            Uri photoUri = Uri.fromFile(result.get(i));
                            uris.add(photoUri);
                        }

                        if (mPickerMediaModuleCallback != null) {
                            mPickerMediaModuleCallback.onChoiceImages(uris);
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mModuleManager.getDialogModule().dismissDialog();
                    }
                });
            }
            return;
        }

        // There is no data check because the capture is read from mLastCameraPicOutPath. No method
        // here launches with this code, so the branch only finds a file if
        // makeLastCameraOutputFile ran before the capture was started.
        if (requestCode == REQUEST_CODE_SYSTEM_CAMERA) {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mLastCameraPicOutPath)) {

                Account account = AccountManager.getInstance().getLoginAccount();
                BusinessControllers.getInstance().rotationPicReturnFile(account, new File(mLastCameraPicOutPath), new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        mModuleManager.getDialogModule().showProgressDialog("请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, File result, Object... results) {
                        mModuleManager.getDialogModule().dismissDialog();
                        if (FileUtils.checkFile(result) && mPickerMediaModuleCallback != null) {
                            mPickerMediaModuleCallback.onChoiceImage(Uri.fromFile(result));
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mModuleManager.getDialogModule().dismissDialog();
                    }
                });

            }
            // Cleared whatever the result code was, so a cancelled capture leaves no stale path
            // for a later result. This is safe while rotation is pending because the File was
            // already built from the path.
            mLastCameraPicOutPath = null;

            return;
        }

        // Avatar camera: the captured file goes straight to cropping with no rotation step. The
        // cropped image returns under REQUEST_CODE_CROP.
        if (requestCode == REQUEST_CODE_SYSTEM_CAMERA_AND_CROP_AVATAR) {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mLastCameraPicOutPath)) {
                PhotoCropActivity.launchForResult(mModuleManager.getActivity(), Uri.fromFile(new File(mLastCameraPicOutPath)), REQUEST_CODE_CROP);
            }
            mLastCameraPicOutPath = null;
            return;
        }

        // Avatar pick: the first selected entry is cropped directly, with no rotation step.
        if (requestCode == REQUEST_CODE_PICKER_SINGLE_AND_CROP_AVATAR && resultCode == Activity.RESULT_OK && data != null) {
            List<String> uris = data.getStringArrayListExtra("select_result");
            if (uris != null && !uris.isEmpty()) {
                Uri photoUri = UriUtils.parseUri(uris.get(0));
                if (photoUri != null) {
                    PhotoCropActivity.launchForResult(mModuleManager.getActivity(), photoUri, REQUEST_CODE_CROP);
                }
            }
            return;
        }

        // Both avatar routes end here, and the crop result's URI is handed to onChoiceImage
        // unchanged.
        if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && mPickerMediaModuleCallback != null) {
                mPickerMediaModuleCallback.onChoiceImage(uri);
            }
            return;
        }
    }

    @Override
    public String getModuleName() {
        return "PickerModule";
    }

    /**
     * makeLastCameraOutputFile records the output path before the capture Intent is built. A null
     * file means no output location, which is reported as an unusable SD card. If no app can
     * handle the Intent, a long toast suggests picking from the album instead.
     */
    public void launchCameraToAvatarForResult() {
        File lastCameraOutputFile = makeLastCameraOutputFile();
        if (lastCameraOutputFile != null) {
            Intent intent = IntentUtils.photoCapture(lastCameraOutputFile.getAbsolutePath());
            if (IntentUtils.isIntentAvailable(mModuleManager.getActivity(), intent)) {
                mModuleManager.getActivity().startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA_AND_CROP_AVATAR);
            } else {
                ToastUtils.show(mModuleManager.getActivity(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.show(mModuleManager.getActivity(), "SD卡不可用，无法调用系统相机");
        }
    }

    /**
     * The result lands in the REQUEST_CODE_PICKER_SINGLE branch: it is rotated and then delivered
     * through onChoiceImage.
     */
    public void launchPickerForResult() {
        MultiImageSelectorActivity.launchSingleForResult(mModuleManager.getActivity(), false, REQUEST_CODE_PICKER_SINGLE);
    }

    /**
     * The result lands in the REQUEST_CODE_PICKER_SINGLE_AND_CROP_AVATAR branch, which opens the
     * cropper.
     */
    public void launchPickerToAvatarForResult() {
        MultiImageSelectorActivity.launchSingleForResult(mModuleManager.getActivity(), false, REQUEST_CODE_PICKER_SINGLE_AND_CROP_AVATAR);
    }

    /**
     * The shorter overloads chain down to the three-argument form, with pet id 0 and
     * isNotChangePet false.
     */
    public void launchCameraToShareForResult(boolean jumpToAttention) {
        launchCameraToShareForResult(jumpToAttention, 0);
    }

    public void launchPickerToShareForResult(boolean jumpToAttention) {
        launchPickerToShareForResult(jumpToAttention, 0);
    }

    public void launchRecorderToShare(boolean jumpToAttention) {
        launchRecorderToShare(jumpToAttention, 0);
    }

    public void launchCameraToShareForResult(boolean jumpToAttention, long publicPetId) {
        launchCameraToShareForResult(jumpToAttention, publicPetId, false);
    }

    public void launchPickerToShareForResult(boolean jumpToAttention, long publicPetId) {
        launchPickerToShareForResult(jumpToAttention, publicPetId, false);
    }

    public void launchRecorderToShare(boolean jumpToAttention, long publicPetId) {
        launchRecorderToShare(jumpToAttention, publicPetId, false);
    }

    /**
     * The keys "jumpToAttention", "isNotChangePet" and "defaultPetId" are read by the launched
     * screen. The result returns under REQUEST_CODE_CAMERA and is taken from the Intent data.
     */
    public void launchCameraToShareForResult(boolean jumpToAttention, long publicPetId, boolean isNotChangePet) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putBoolean("isNotChangePet", isNotChangePet);
        params.putLong("defaultPetId", publicPetId);
        PhotoMainActivity.launchToShareForResult(mModuleManager.getActivity(), REQUEST_CODE_CAMERA, params);
    }

    /**
     * Same parameters, but the picker result uses REQUEST_CODE_PICKER_SINGLE, so only the first
     * selected image is rotated and delivered.
     */
    public void launchPickerToShareForResult(boolean jumpToAttention, long publicPetId, boolean isNotChangePet) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putBoolean("isNotChangePet", isNotChangePet);
        params.putLong("defaultPetId", publicPetId);
        MultiImageSelectorActivity.launchToShareForResult(mModuleManager.getActivity(), REQUEST_CODE_PICKER_SINGLE, params);
    }

    /**
     * The recorder is started without a request code, so this module receives no result for it.
     */
    public void launchRecorderToShare(boolean jumpToAttention, long publicPetId, boolean isNotChangePet) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putBoolean("isNotChangePet", isNotChangePet);
        params.putLong("defaultPetId", publicPetId);
        RecordMainActivity.launchToShare(mModuleManager.getActivity(), params);
    }

    /**
     * The party variants pass "partyId" and "partyTitle" instead of "defaultPetId" and
     * "isNotChangePet", and return through the same request codes as the pet variants.
     */
    public void launchCameraToShareForResult(boolean jumpToAttention, long partyId, String partyTitle) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putLong("partyId", partyId);
        params.putString("partyTitle", partyTitle);
        PhotoMainActivity.launchToShareForResult(mModuleManager.getActivity(), REQUEST_CODE_CAMERA, params);
    }

    public void launchPickerToShareForResult(boolean jumpToAttention, long partyId, String partyTitle) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putLong("partyId", partyId);
        params.putString("partyTitle", partyTitle);
        MultiImageSelectorActivity.launchToShareForResult(mModuleManager.getActivity(), REQUEST_CODE_PICKER_SINGLE, params);
    }

    public void launchRecorderToShare(boolean jumpToAttention, long partyId, String partyTitle) {
        Bundle params = new Bundle();
        params.putBoolean("jumpToAttention", jumpToAttention);
        params.putLong("partyId", partyId);
        params.putString("partyTitle", partyTitle);
        RecordMainActivity.launchToShare(mModuleManager.getActivity(), params);
    }

    /**
     * Index 0 ("拍照") starts the camera-to-crop flow and index 1 ("手机相册选取") starts the pick-to-crop
     * flow. Dismissing the sheet does nothing.
     */
    public void showAvatarActionMenu() {
        ActionSheet.createBuilder(mModuleManager.getActivity(), mModuleManager.getActivity().getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "手机相册选取")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    launchCameraToAvatarForResult();
                } else if (index == 1) {
                    launchPickerToAvatarForResult();
                }
            }
        }).show();
    }

    /**
     * Index 0 opens the photo screen, 1 the recorder and 2 the gallery picker. All three use pet
     * id 0 and do not jump to attention.
     */
    public void showShareActionMenu() {
        ActionSheet.createBuilder(mModuleManager.getActivity(), mModuleManager.getActivity().getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "视频", "相册")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    launchCameraToShareForResult(false);
                } else if (index == 1) {
                    launchRecorderToShare(false);
                } else if (index == 2) {
                    launchPickerToShareForResult(false);
                }
            }
        }).show();
    }

    /**
     * Passes petId with isNotChangePet set to true. After each launch a statistics event is logged
     * under the caller's eventId, with "1" for camera and "2" for album.
     */
    public void showSharePhotoActionMenu(final long petId, final int eventId) {
        ActionSheet.createBuilder(mModuleManager.getActivity(), mModuleManager.getActivity().getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    launchCameraToShareForResult(false, petId, true);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(eventId, "1"));
                } else if (index == 1) {
                    launchPickerToShareForResult(false, petId, true);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(eventId, "2"));
                }
            }
        }).show();
    }

    /**
     * Sets mLastCameraPicOutPath as a side effect. A null file clears the path, so the
     * system-camera branches then skip delivery even if the result is RESULT_OK.
     */
    public File makeLastCameraOutputFile() {
        File file = BaseApplication.app.makeSystemCameraOutputFile();
        if (file != null) {
            mLastCameraPicOutPath = file.getAbsolutePath();
        } else {
            mLastCameraPicOutPath = null;
        }
        return file;
    }

    /**
     * onChoiceImage receives single results (photo screen, single pick, system camera, crop).
     * onChoiceImages receives the rotated multi-pick list, which may be empty.
     */
    public interface PickerMediaModuleCallback {

        void onChoiceImage(Uri uri);

        void onChoiceImages(List<Uri> uris);
    }
}
