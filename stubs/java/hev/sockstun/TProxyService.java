// Stand-in for the JNI entry points of the socks5 tunnel library (native code, not served here) that moves
// the TUN's packets to the core's socks inbound. It checks its arguments and keeps the running state only.
package hev.sockstun;

import java.io.File;

public final class TProxyService {
    private static boolean running;

    private TProxyService() {
    }

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (running) {
            throw new IllegalStateException("tunnel is already running");
        }
        if (fd < 0 || !new File(configPath).isFile()) {
            throw new IllegalArgumentException("tunnel needs a TUN fd and its config file");
        }
        running = true;
    }

    public static synchronized void TProxyStopService() {
        running = false;
    }
}
