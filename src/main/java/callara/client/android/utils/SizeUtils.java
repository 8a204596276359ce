/*
 * Turns a byte count into a size string, using the largest unit of B, KB, MB or GB that keeps the
 * value at least 1.
 */
package callara.client.android.utils;

import java.text.DecimalFormat;

public class SizeUtils {

    /**
     * 转换文件大小
     */
    public static String formetFileSize(long fileS) {
        // The pattern always shows two decimals, so 512 gives "512.00B" and 1536 gives "1.50KB". A
        // negative size falls into the bytes branch.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0B";
        if (fileS == 0) {
            return fileSizeString;
        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }
}
