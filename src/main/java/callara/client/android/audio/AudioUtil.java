package callara.client.android.audio;

import android.content.Context;
import android.media.AudioManager;

/** Takes and gives back the audio focus while the app records or plays sound. */
public class AudioUtil {
    private static final AudioManager.OnAudioFocusChangeListener sFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public static void requestFocus(Context context) {
        getAudioManager(context).requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonAudioFocus(Context context) {
        getAudioManager(context).abandonAudioFocus(sFocusListener);
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
