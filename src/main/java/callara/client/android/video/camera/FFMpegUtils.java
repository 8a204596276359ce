/*
 * Runs ffmpeg command lines through the native UtilityAdapter, either to grab a thumbnail frame or
 * to remux recorded parts into an MP4, and reads video metadata from its JSON info string. Each
 * run frees and re-initialises the filter parser first and frees it again in finally, so a run
 * starts with a fresh parser and leaves none allocated. Runs report a boolean where only a zero
 * return code counts as success. Metadata reads fall back to a default supplied by the caller.
 */
package callara.client.android.video.camera;

import com.yixia.videoeditor.adapter.UtilityAdapter;

import callara.client.android.utils.StringUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FFMpegUtils {

    /**
     * Appended to commands so that ffmpeg logs to stdout at verbose level.
     */
    private static final String FFMPEG_COMMAND_LOG_LOGCATE = " -d stdout -loglevel verbose";

    public static String getLogCommand() {
        return FFMPEG_COMMAND_LOG_LOGCATE;
    }

    /**
     * 截取缩略图
     *
     * @param path       视频路径
     * @param vframe     输出图片路径
     * @param outputsize 输出尺寸
     */
    public static boolean captureThumbnail(String path, String vframe, String outputsize) {
        boolean result = true;
        try {
            UtilityAdapter.freeFilterParser();
            UtilityAdapter.initFilterParser();
            String cut = " -ss 0:0:0";

            // Clears any earlier file at the output path so the result reflects only this run;
            // ffmpeg then seeks to the start and writes a single frame scaled to outputsize.
            FileUtils.deleteQuietly(new File(vframe));
            String command = String.format("ffmpeg -d stdout -i \"%s\"%s -s %s -vframes 1 \"%s\"", path, cut, outputsize, vframe);
            int value = UtilityAdapter.FFmpegRun("", command);
            if (value != 0) {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            UtilityAdapter.freeFilterParser();
        }
        return result;
    }

    public static boolean concatVideoParts(String videoPartsYUV, String outputVideoPath) {
        boolean result = true;
        try {
            UtilityAdapter.freeFilterParser();
            UtilityAdapter.initFilterParser();
            // Streams are copied without re-encoding; aac_adtstoasc converts ADTS audio for the
            // MP4 container, and faststart places the index at the front of the file.
            String command = String.format("ffmpeg %s -i \"%s\" -vcodec copy -acodec copy -absf aac_adtstoasc -f mp4 -movflags faststart \"%s\"", getLogCommand(), videoPartsYUV, outputVideoPath);
            int value = UtilityAdapter.FFmpegRun("", command);
            if (value != 0) {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            UtilityAdapter.freeFilterParser();
        }
        return result;
    }

    /**
     * Keeps defaultValues when info is empty, errcode is non-zero, parsing throws, or the value is
     * missing or exactly 0.
     */
    public static double getVideoInfo(String path, String key, double defaultValues) {
        double result = defaultValues;
        String info = UtilityAdapter.FFmpegVideoGetInfo(path);
        if (StringUtils.isNotEmpty(info)) {
            try {
                JSONObject json = new JSONObject(info);
                if (json != null) {
                    // optInt yields 0 when errcode is absent, so info without that field is
                    // treated as success.
                    int errcode = json.optInt("errcode");
                    if (errcode == 0) {
                        double value = json.optDouble(key, 0);
                        if (value != 0) {
                            result = value;
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static int getVideoDuration(String path, int defaultValueInMillis) {
        // The default is converted to seconds for the lookup and the result back to milliseconds
        // with truncation: a default of 3000 becomes 3.0, and a reported duration of 2.5 comes
        // back as 2500.
        return (int) (getVideoInfo(path, "duration", defaultValueInMillis / 1000f) * 1000);
    }

    public static int getVideoFPS(String path, int defaultValues) {
        // The double is truncated toward zero, so 29.97 fps returns 29.
        return (int) getVideoInfo(path, "fps", defaultValues);
    }
}
