/*
 * Abstract base for chat screens that switches audio between speaker and earpiece using the
 * proximity sensor, and routes picker results to hooks that subclasses override. The sensor
 * listener is registered in onResume only when the device has a proximity sensor and is removed in
 * onPause. Each reading is passed to the subclass's setSpeakerphoneOn. onDestroy puts back
 * speakerphone, normal audio mode and the original volume stream. The MessageBar and AddPanel
 * callbacks here are empty defaults.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.entity.Location;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.message.bar.AddPanel;
import callara.client.android.petstar.ui.message.bar.MessageBar;

public abstract class ChatActivity extends PetstarActivity implements MessageBar.MessageBarListener,AddPanel.AddPanelListener, SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mDefaultVolumeControlStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Saved so onDestroy can restore the stream that was in effect before the chat screen
        // changed it.
        mDefaultVolumeControlStream = getVolumeControlStream();
    }

    /**
     * Subclasses route playback to the speaker when true and to the earpiece when false;
     * onSensorChanged decides which.
     */
    protected abstract void setSpeakerphoneOn(boolean isSpeaker);

    @Override
    protected void onResume() {
        // mSensor is null on devices with no proximity sensor, in which case no listener is
        // registered and speaker switching never happens.
        if(mSensor != null) {
            mSensorManager.registerListener(this,mSensor,SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets shared audio state that the speaker and earpiece switching may have changed while
        // the screen was open.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(mDefaultVolumeControlStream);
    }

    // *************************UI事件回调*******************************//
    @Override
    public void onTouchVoiceRecorder() {

    }

    @Override
    public void onInputVoice(Uri uri, long timeLength) {

    }

    @Override
    public void onInputMessage(CharSequence content) {

    }

    @Override
    public void onChoosePictures(Uri... uris) {

    }

    @Override
    public void onChooseVideo(String pathFile) {

    }

    protected void onChoiceLocation(Location location) {

    }

    protected void onChoicePet(PetBean pet) {

    }

    // *************************系统回调*******************************//

    @Override
    public void onSensorChanged(SensorEvent event) {
        //当听筒有物理接近时启用听筒模式
        if(mSensor != null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With a wired headset plugged in, the current routing is left as is.
            if(audioManager.isWiredHeadsetOn()){
                return;
            }
            float[] its = event.values;
            // A reading at or above the sensor's maximum range means nothing is near. For example,
            // with maximum range 5.0, a reading of 5.0 selects the speaker and 0.0 selects the
            // earpiece.
            if (its[0] >= mSensor.getMaximumRange()) {//手机离耳朵
                setSpeakerphoneOn(true);
            } else {//手机放耳朵处
                setSpeakerphoneOn(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Request codes that subclasses pass when starting the pickers; onActivityResult matches on
     * these same values.
     */
    public static final int REQUEST_CODE_CHOICE_LOCATION = 0xFB01;
    public static final int REQUEST_CODE_CHOICE_PET = 0xFB02;
    public static final int REQUEST_CODE_CHOICE_VIDEO = 0xFB03;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs RESULT_OK and non-null data. Location and video are read from the
        // "data" extra and the pet from "result_from_choose"; a null object or an empty video path
        // is ignored.
        if(requestCode == REQUEST_CODE_CHOICE_LOCATION && resultCode == Activity.RESULT_OK && data != null){
            Location location = (Location) data.getSerializableExtra("data");
            if(location != null) {
                onChoiceLocation(location);
            }
        }else if(requestCode == REQUEST_CODE_CHOICE_PET && resultCode == Activity.RESULT_OK && data != null){
            PetBean pet = (PetBean) data.getSerializableExtra("result_from_choose");
            if(pet != null) {
                onChoicePet(pet);
            }
        }else if(requestCode == REQUEST_CODE_CHOICE_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            String pathFile = data.getStringExtra("data");
            if(!TextUtils.isEmpty(pathFile)) {
                onChooseVideo(pathFile);
            }
        }
    }
}
