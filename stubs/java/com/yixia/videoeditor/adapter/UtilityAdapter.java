// Stand-in for the video editor's native ffmpeg bridge: there is no ffmpeg (a codec) here; it joins recorded parts by copying their bytes and takes a blank frame as a thumbnail; no video info is known.
package com.yixia.videoeditor.adapter;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilityAdapter {

    public static void initFilterParser() {
    }

    public static void freeFilterParser() {
    }

    /**
     * Runs the two commands the app gives, as ffmpeg would end them: "-i concat:A|B ... OUT" writes
     * the parts one after another to OUT (transport stream parts join so); "-i IN ... -s WxH
     * -vframes 1 OUT" writes a frame of that size, blank as no decoder is here, when IN exists.
     * Returns 0 when done, else non-zero.
     */
    public static int FFmpegRun(String tag, String command) {
        List<String> args = new ArrayList<>();
        Matcher arg = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (arg.find()) {
            args.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
        }
        int in = args.indexOf("-i");
        if (in < 0 || in + 1 >= args.size() - 1) {
            return 1;
        }
        String input = args.get(in + 1);
        File output = new File(args.get(args.size() - 1));
        try {
            if (args.contains("-vframes")) {
                String[] size = args.get(args.indexOf("-s") + 1).split("x");
                if (!new File(input).isFile()) {
                    return 1;
                }
                Bitmap frame = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888);
                try (OutputStream out = new FileOutputStream(output)) {
                    return frame.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 0 : 1;
                }
            } else if (input.startsWith("concat:")) {
                try (OutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[8192];
                    for (String part : input.substring("concat:".length()).split("\\|")) {
                        try (InputStream partIn = new FileInputStream(part)) {
                            for (int n; (n = partIn.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                }
                return 0;
            }
        } catch (IOException | RuntimeException e) {
            output.delete();
        }
        return 1;
    }

    /** Null: no information. */
    public static String FFmpegVideoGetInfo(String path) {
        return null;
    }
}
