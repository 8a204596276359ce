/*
 * Builds the attachment panel of the chat input bar: six image buttons that launch pickers for
 * photos, the camera, video recording, a location, a pet card and a chat background. Each launcher
 * acts only when the panel's context is a PetstarActivity, because every picker is started on that
 * activity. The results come back through the public onChoice methods, which drop null or empty
 * input and pass the rest to the AddPanelListener. setTarget supplies the chat target, which only
 * the background picker reads.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.entity.Location;
import callara.client.android.library.entity.PetCard;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.ui.location.ChoiceLocationActivity;
import callara.client.android.petstar.ui.message.ChatActivity;
import callara.client.android.petstar.ui.message.ChoiceChatBackgroundActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.video.ui.FloatRecordActivity;

import java.io.File;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

public class AddPanel extends FrameLayout {

    private ImageView mPicture;
    private ImageView mCamera;
    private ImageView mVideo;
    private ImageView mPetCard;
    private ImageView mLocation;
    private ImageView mChatTheme;

    /**
     * This is null until setListener runs and null again after release. Every onChoice method
     * checks it, so a result that arrives while it is null is dropped without notice.
     */
    private AddPanelListener mListener;

    /**
     * These stay 0 until setTarget is called and are read only when the chat background picker
     * opens.
     */
    private int mTargetType;
    private long mTargetId;

    public interface AddPanelListener {
        void onChoosePictures(Uri... uris);
        void onChooseVideo(String videoFile);
        void onChooseLocation(Location location);
        void onChoosePetCard(PetCard petCard);
    }

    public AddPanel(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar_add_layout, this);

        mPicture = (ImageView) findViewById(R.id.picture);
        mCamera = (ImageView) findViewById(R.id.camera);
        mVideo = (ImageView) findViewById(R.id.video);
        mLocation = (ImageView) findViewById(R.id.location);
        mPetCard = (ImageView) findViewById(R.id.petcard);
        mChatTheme = (ImageView) findViewById(R.id.chattheme);

        mPicture.setOnClickListener(mOnClickListener);
        mCamera.setOnClickListener(mOnClickListener);
        mVideo.setOnClickListener(mOnClickListener);
        mLocation.setOnClickListener(mOnClickListener);
        mPetCard.setOnClickListener(mOnClickListener);
        mChatTheme.setOnClickListener(mOnClickListener);
    }

    public void release() {
        mListener = null;
    }

    public void setListener(AddPanelListener listener) {
        mListener = listener;
    }

    public void setTarget(int targetType, long targetId) {
        mTargetType = targetType;
        mTargetId = targetId;
    }

    public void onChoiceImage(Uri uri) {
        if (uri != null && mListener != null) {
            mListener.onChoosePictures(uri);
        }
    }

    public void onChoiceImages(List<Uri> list) {
        if (list != null && !list.isEmpty() && mListener != null) {
            // The list is copied into an array for the varargs callback, so one call carries every
            // chosen image. onChoiceImage uses the same callback with a single element.
            mListener.onChoosePictures(list.toArray(new Uri[]{}));
        }
    }

    public void onChoiceLocation(Location location) {
        if (location != null && mListener != null) {
            mListener.onChooseLocation(location);
        }
    }

    public void onChoicePet(PetBean pet) {
        if (pet != null && mListener != null) {
            // The listener receives a new PetCard whose only field set here is pet.
            PetCard petCard = new PetCard();
            petCard.pet = pet;
            mListener.onChoosePetCard(petCard);
        }
    }

    protected void openCamera() {
        if (getContext() instanceof PetstarActivity) {
            PetstarActivity activity = (PetstarActivity) getContext();
            // The PickerModule provides the camera output file. A null file means none could be
            // made, and a short toast is shown instead of launching anything.
            File file = activity.getPickerModule().makeLastCameraOutputFile();
            if (file != null) {
                Intent intent = IntentUtils.photoCapture(file.getAbsolutePath());
                // The intent is checked first so that a device with no camera app gets a long
                // toast, not a start call with no activity to handle it. The photo is written to
                // the given path, and the result returns to the activity under
                // REQUEST_CODE_SYSTEM_CAMERA.
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    activity.startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                } else {
                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
            }
        }
    }

    protected void openPhoto() {
        if (getContext() instanceof PetstarActivity) {
            // The check is against PetstarActivity, but the cast is to BaseActivity, the type this
            // launcher is given. The selection result returns to the activity under
            // REQUEST_CODE_PICKER_MULTI.
            MultiImageSelectorActivity.launchMultiForResult((BaseActivity)getContext(), 9, null, PickerModule.REQUEST_CODE_PICKER_MULTI);
        }
    }

    protected void openVideo() {
        if (getContext() instanceof PetstarActivity) {
            FloatRecordActivity.launchForResult((PetstarActivity) getContext(), ChatActivity.REQUEST_CODE_CHOICE_VIDEO);
        }
    }

    protected void openChooiceLocation() {
        if (getContext() instanceof PetstarActivity) {
            ChoiceLocationActivity.launch((PetstarActivity)getContext(), ChatActivity.REQUEST_CODE_CHOICE_LOCATION);
        }
    }

    protected void openChooicePetCard() {
        if (getContext() instanceof PetstarActivity) {
            // The result returns to the activity under REQUEST_CODE_CHOICE_PET. A chosen PetBean
            // is then turned into a card by onChoicePet.
            MyPetListActivity.launchToChoice((PetstarActivity)getContext(), 0L, ChatActivity.REQUEST_CODE_CHOICE_PET);
        }
    }

    protected void openSettingChatTheme() {
        if (getContext() instanceof PetstarActivity) {
            // Uses the target from setTarget. Without that call, the picker opens with type 0 and
            // id 0.
            ChoiceChatBackgroundActivity.launch((PetstarActivity)getContext(), mTargetType, mTargetId);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each of the six buttons maps to its launcher. Any other id falls through the switch
            // and does nothing.
            switch (v.getId()) {
            case R.id.picture:
                openPhoto();
                break;
            case R.id.camera:
                openCamera();
                break;
            case R.id.video:
                openVideo();
                break;
            case R.id.petcard:
                openChooicePetCard();
                break;
            case R.id.location:
                openChooiceLocation();
                break;
            case R.id.chattheme:
                openSettingChatTheme();
                break;
            }
        }
    };

}
