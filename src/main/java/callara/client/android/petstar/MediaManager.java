/*
 * Plays a voice clip through a given AudioPlayer and picks the source on a background task. A file
 * URI plays directly when the file exists; otherwise the backup URI is tried. An http URI plays
 * from a completed cache entry, or is downloaded through MessagingController and played when the
 * file arrives. Every path that cannot start playback reports onStopPlay to the player's listener,
 * apart from a null primary URI. One shared instance is reached through getInstance.
 */
package callara.client.android.petstar;

import android.net.Uri;

import com.danikula.videocache.Cache;
import com.danikula.videocache.CacheUtils;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.library.BaseActivity;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.io.File;

public class MediaManager extends BaseControllers {

    private MediaManager() {

    }

    /**
     * The holder class loads only on the first call, so the instance is created lazily. The JVM's
     * class-initialization locking creates it once even under concurrent calls.
     */
    public static MediaManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final MediaManager INSTANCE = new MediaManager();
    }

    /**
     * Returns at once, because the work is queued on AsyncExecutor. If uri is null, nothing plays
     * and the listener is not told.
     */
    public void playVoice(final AudioPlayer audioPlayer, final BaseActivity activity,
                          final Uri uri, final Uri backUpUri, final Object tag, final
                          boolean isSpeakerphoneOn, final int seekTo) {

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Ends whatever this player is already playing before a new source is chosen.
                    audioPlayer.stopPlaying();
                    Uri newUri = uri;
                    if (newUri != null) {
                        if ("file".equals(newUri.getScheme())) {
                            File file = new File(newUri.getPath());
                            if (file.exists()) {
                                audioPlayer.startPlaying(activity, newUri, tag, isSpeakerphoneOn, seekTo);
                                return;
                            } else {
                                // A missing local file falls back to backUpUri. The backup is then
                                // checked only for the http scheme, so a file-scheme backup ends
                                // in onStopPlay.
                                newUri = backUpUri;
                            }
                        }

                        // Only the exact scheme "http" reaches the cache path. A null backup or
                        // any other scheme goes to the else branch and stops.
                        if (newUri != null && "http".equals(newUri.getScheme())) {
                            mVideoCacheFile = null;
                            final String url = newUri.toString();
                            Cache cache = null;
                            try {
                                File cacheFile = CacheUtils.getCacheFile(url, BaseApplication.app.getVideoCacheProxy().getConfig());
                                cache = CacheUtils.getCache(cacheFile, BaseApplication.app.getVideoCacheProxy().getConfig());
                                // A fully cached entry plays from the local cache file without
                                // touching the network. A partial entry falls through to the
                                // network check.
                                if (cache.isCompleted()) {
                                    audioPlayer.startPlaying(activity, Uri.fromFile(cacheFile), tag, isSpeakerphoneOn, seekTo);
                                } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                                    if (audioPlayer.getOnAudioPlayerListener() != null) {
                                        audioPlayer.getOnAudioPlayerListener().onStopPlay();
                                    }
                                } else {
                                    // Playback starts in onNext with the downloaded file. This
                                    // listener overrides only onNext.
                                    MessagingController.getInstance().downloadVoiceFile(AccountManager.getInstance().getLoginAccount(), url, new Listener<File>() {

                                        @Override
                                        public void onNext(Controller controller, File result, Object... otherResults) {
                                            audioPlayer.startPlaying(activity, Uri.fromFile(result), tag, isSpeakerphoneOn, seekTo);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any exception while resolving or playing the cache entry becomes
                                // onStopPlay for the listener.
                                if (mVideoCacheFile != null) {
                                    mVideoCacheFile.delete();
                                }
                                if (audioPlayer.getOnAudioPlayerListener() != null) {
                                    audioPlayer.getOnAudioPlayerListener().onStopPlay();
                                }
                            } finally {
                                // The cache handle is closed on every path. An error from close is
                                // ignored, so it cannot replace the outcome above.
                                try {
                                    if (cache != null) {
                                        cache.close();
                                    }
                                } catch (Exception ce) {
                                }
                            }
                        } else {
                            if (audioPlayer.getOnAudioPlayerListener() != null) {
                                audioPlayer.getOnAudioPlayerListener().onStopPlay();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches failures outside the cache block, such as from stopPlaying or the
                    // file branch, and reports them as a stop.
                    if (audioPlayer.getOnAudioPlayerListener() != null) {
                        audioPlayer.getOnAudioPlayerListener().onStopPlay();
                    }
                }
            }
        });
    }

    private File mVideoCacheFile;
}
