package callara.client.android.library.entity;

import android.net.Uri;

/**
 * Voice chat message (type 3): the recording, its uploaded copy (null until uploaded) and its
 * length in seconds.
 */
public class VoiceMessage {
    public Uri voiceUri;
    public Uri voiceUriBackup;
    public int time;
}
