/*
 * Opens, checks and closes blocking TCP socket channels. connect validates the host and port,
 * turns off JVM DNS caching, then connects and tunes the socket; isConnect reports whether a
 * channel is still usable in both directions; closeSocketChannel releases it without throwing.
 */
package callara.client.android.utils.java;

import android.text.TextUtils;

import callara.client.android.utils.ClientException;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.Security;

import org.apache.commons.io.IOUtils;

public class SocketChannelUtils {
    private SocketChannelUtils() {
    }

    /**
     * Throws ClientException for a null or empty host or a port of zero or less; open(addr) blocks
     * until the connection succeeds or fails, and a failure propagates to the caller.
     */
    public static SocketChannel connect(String sessionHost, int sessionPort) throws Throwable {
        if (TextUtils.isEmpty(sessionHost) || sessionPort <= 0) {
            throw new ClientException("sessionHost or sessionPort is error");
        }
        // Both TTLs are process-wide security properties, so every later lookup in the JVM
        // resolves afresh instead of reusing cached hits or misses.
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        final InetSocketAddress addr = new InetSocketAddress(sessionHost, sessionPort);
        SocketChannel socketChannel = SocketChannel.open(addr);
        socketChannel.socket().setSoTimeout(5000);
        socketChannel.socket().setKeepAlive(true);
        socketChannel.socket().setTcpNoDelay(true);
        // Linger on with a timeout of 0 makes close reset the connection and drop any unsent data
        // instead of waiting.
        socketChannel.socket().setSoLinger(true, 0);
        socketChannel.configureBlocking(true);
        return socketChannel;
    }

    public static void closeSocketChannel(SocketChannel socketChannel) {
        if (socketChannel != null) {
            // Closes the socket and then the channel, swallowing exceptions from either; a null
            // channel is a no-op.
            IOUtils.closeQuietly(socketChannel.socket());
            IOUtils.closeQuietly(socketChannel);
        }
    }

    public static boolean isConnect(SocketChannel socketChannel) {
        boolean result = false;
        try {
            // All four socket checks must pass, and any exception while probing yields false
            // instead of propagating.
            if (socketChannel != null && socketChannel.socket() != null && socketChannel.socket().isConnected()
                    && !socketChannel.socket().isClosed()
                    && !socketChannel.socket().isInputShutdown()
                    && !socketChannel.socket().isOutputShutdown()) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
