package callara.client.android.utils.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /** Whether file is an existing, non-empty file. */
    public static boolean checkFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /** Puts an empty ".nomedia" file into dir, so the gallery does not list its pictures. */
    public static void makeNoMediaFile(File dir) {
        File noMedia = new File(dir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                // the directory is not writable: the gallery may list it
            }
        }
    }

    /** The first 4 bytes of the file in upper-case hex ("" if unreadable). */
    public static String getFileHeader(String path) {
        byte[] head = new byte[4];
        int n;
        try {
            InputStream in = new FileInputStream(path);
            try {
                n = in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", head[i]));
        }
        return sb.toString();
    }

    /** The image type a header from getFileHeader shows: jpg, png, gif, tif or bmp (jpg when unknown). */
    public static String getImageFileType(String header) {
        if (header.startsWith("89504E47")) {
            return "png";
        } else if (header.startsWith("47494638")) {
            return "gif";
        } else if (header.startsWith("49492A00") || header.startsWith("4D4D002A")) {
            return "tif";
        } else if (header.startsWith("424D")) {
            return "bmp";
        }
        return "jpg";
    }
}
