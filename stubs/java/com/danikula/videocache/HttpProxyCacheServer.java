// Stand-in for the video cache library: a local HTTP proxy that streams a video and keeps a full download in the cache.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");

    private final Config mConfig;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private ServerSocket mServerSocket;

    private HttpProxyCacheServer(Config config) {
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * The file URI of a fully cached video, else a URL of this local proxy for it, or the URL
     * itself when the proxy cannot listen.
     */
    public String getProxyUrl(String url) {
        File file = CacheUtils.getCacheFile(url, mConfig);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://127.0.0.1:" + start() + "/" + Uri.encode(url);
        } catch (IOException e) {
            Log.w(TAG, "proxy not started", e);
            return url;
        }
    }

    private synchronized int start() throws IOException {
        if (mServerSocket == null) {
            final ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            mServerSocket = serverSocket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = serverSocket.accept();
                            mExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            });
                        } catch (IOException e) {
                            Log.w(TAG, "accept failed", e);
                        }
                    }
                }
            }, TAG);
            thread.setDaemon(true);
            thread.start();
        }
        return mServerSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            long offset = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                Matcher matcher = RANGE.matcher(line);
                if (matcher.find()) {
                    offset = Long.parseLong(matcher.group(1));
                }
            }
            String[] parts = requestLine.split(" ");
            String url = Uri.decode(parts[1].substring(1));
            File file = CacheUtils.getCacheFile(url, mConfig);
            if (file.exists()) {
                serveFile(file, offset, socket.getOutputStream());
            } else {
                serveRemote(url, file, offset, socket.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    private void serveFile(File file, long offset, OutputStream out) throws IOException {
        long length = file.length();
        writeHeaders(out, offset > 0 ? 206 : 200, length - offset,
                offset > 0 ? "bytes " + offset + "-" + (length - 1) + "/" + length : null,
                URLConnection.guessContentTypeFromName(file.getName()));
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            input.seek(offset);
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
    }

    /** Relays the remote video; a whole download from the start is kept as the cache file. */
    private void serveRemote(String url, File file, long offset, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        Cache cache = new Cache(file, mConfig);
        try {
            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            writeHeaders(out, code, length, connection.getHeaderField("Content-Range"), connection.getContentType());
            boolean caching = code == 200;
            long total = 0;
            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
                if (caching) {
                    cache.append(buffer, read);
                }
                total += read;
                out.write(buffer, 0, read);
            }
            if (caching && total > 0 && (length < 0 || total == length)) {
                cache.complete();
            }
        } finally {
            cache.close();
            connection.disconnect();
        }
    }

    private static void writeHeaders(OutputStream out, int code, long length, String range, String type) throws IOException {
        StringBuilder headers = new StringBuilder("HTTP/1.1 ").append(code)
                .append(code == 206 ? " Partial Content" : code < 400 ? " OK" : " Error")
                .append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (length >= 0) {
            headers.append("Content-Length: ").append(length).append("\r\n");
        }
        if (range != null) {
            headers.append("Content-Range: ").append(range).append("\r\n");
        }
        headers.append("Content-Type: ").append(type == null ? "video/mp4" : type).append("\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    public static final class Builder {
        private File mCacheRoot;
        private FileNameGenerator mFileNameGenerator;
        private long mMaxCacheSize;

        public Builder(Context context) {
            mCacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            mCacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            mFileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            mMaxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(new Config(mCacheRoot, mFileNameGenerator, mMaxCacheSize));
        }
    }
}
