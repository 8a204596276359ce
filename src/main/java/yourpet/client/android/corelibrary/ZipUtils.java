package yourpet.client.android.corelibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils {

    public static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] unGZip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    public static void unZipFolder(String zipFile, String outDir) throws IOException {
        InputStream in = new FileInputStream(zipFile);
        try {
            unZipFolder(in, outDir);
        } finally {
            in.close();
        }
    }

    /** Unpacks every entry of the archive below outDir (an entry that would land outside it is refused). */
    public static void unZipFolder(InputStream in, String outDir) throws IOException {
        File root = new File(outDir).getCanonicalFile();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File file = new File(root, entry.getName()).getCanonicalFile();
            String rootPath = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
            if (!file.equals(root) && !file.getPath().startsWith(rootPath)) {
                throw new IOException("bad zip entry " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copy(zip, out);
                } finally {
                    out.close();
                }
            }
        }
    }
}
