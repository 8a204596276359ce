// Stand-in for the video editor's native ffmpeg bridge: there is no ffmpeg here, so runs fail and no video info is known.
package com.yixia.videoeditor.adapter;

public class UtilityAdapter {

    public static void initFilterParser() {
    }

    public static void freeFilterParser() {
    }

    /** Returns a non-zero code: the command cannot run. */
    public static int FFmpegRun(String tag, String command) {
        return -1;
    }

    /** Null: no information. */
    public static String FFmpegVideoGetInfo(String path) {
        return null;
    }
}
